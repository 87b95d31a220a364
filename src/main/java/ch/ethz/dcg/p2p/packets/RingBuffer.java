package ch.ethz.dcg.p2p.packets;

/**
 * Class implementing a ring buffer of bytes. Main methods are put and get to
 * add or read data in blocks. It is implemented as a ring buffer using a round
 * array; first/last pointers mark the positions to be read and where to put new
 * data.
 * 
 */
public class RingBuffer {

	/** Number of bytes that this ring buffer can store */
	private int capacity = 0;

	/** Position of the first valid data to be read */
	private int first = 0;

	/** Position where to put new data */
	private int last = 0;

	/** Number of data available in the ring buffer */
	private int nElements = 0;

	/** Array containing the data */
	private byte[] buffer;

	/**
	 * Constructor of the class.<br>
	 * It sets the size of the internal buffer. If an invalid capacity is set it
	 * is set to a default value of 65.000 bytes.
	 * 
	 * @param capacity
	 *            Size of the buffer in bytes
	 */
	public RingBuffer(int capacity) {
		// A non-positive capacity falls back to 65000 bytes.
		if (capacity > 0)
			this.capacity = capacity;
		else
			this.capacity = 65000;
		buffer = new byte[this.capacity];
	}

	/**
	 * Method to put data in a ring buffer. If new data is larger than the
	 * remaining capacity of the buffer it overwrites old data (data not read
	 * yet).<br>
	 * The method basically automatically moves first/last pointers so it can
	 * move from one position to the latter in round starting from first=0,
	 * last=0 position.
	 * 
	 * @param data
	 *            Data to be put in the buffer
	 * @param offset
	 *            Position in data of the first byte to be added
	 * @param len
	 *            Length of data to be substantially added to the buffer
	 */
	public synchronized void put(byte[] data, int offset, int len) {
		// Never rejects data. Once full, it overwrites the oldest bytes, so the most recent
		// capacity bytes are kept. Rests past the array end or the free gap go through a recursive
		// call. For example, with capacity 10, putting 25 bytes into an empty buffer keeps bytes
		// 15..24, with first = last = 5.
		int copyLen;
		if (isEmpty()) {
			copyLen = Math.min(len, capacity);
			System.arraycopy(data, offset, buffer, 0, copyLen);
			// The modulo wraps last to 0 when the data exactly fills the buffer.
			last = copyLen % capacity;
			first = 0;
			nElements = copyLen;
			if (copyLen < len) // to be safe
				put(data, offset + copyLen, len - copyLen);
		} else if (isFull()) {
			copyLen = Math.min(len, capacity - last);
			System.arraycopy(data, offset, buffer, last, copyLen);
			last = (last + copyLen) % capacity;
			// nElements stays at capacity. first follows last, so reading starts at the oldest
			// surviving byte.
			first = last;
			if (copyLen < len) // to be safe
				put(data, offset + copyLen, len - copyLen);
		} else if (first < last) {
			copyLen = Math.min(len, capacity - last);
			System.arraycopy(data, offset, buffer, last, copyLen);
			last = (last + copyLen) % capacity;
			nElements += copyLen;
			if (copyLen < len)
				put(data, offset + copyLen, len - copyLen);
		} else if (first > last) {
			// Writes only into the free gap. Filling it makes the buffer full, and any rest then
			// overwrites through the full branch.
			copyLen = Math.min(len, first - last);
			System.arraycopy(data, offset, buffer, last, copyLen);
			last = (last + copyLen) % capacity;
			nElements += copyLen;
			if (copyLen < len)
				put(data, offset + copyLen, len - copyLen);
		}
	}

	/**
	 * Method to read nBytes from the ring buffer. It also moves the first/last
	 * pointers to have that data marked as not available any longer.
	 * 
	 * @param nBytes
	 *            Number of bytes to be read
	 * @return The array containing the bytes
	 */
	public synchronized byte[] get(int nBytes) {
		// Returns fewer bytes than asked when less is stored. It returns an empty array when the
		// buffer is empty, because no branch matches then.
		int outLen = Math.min(nBytes, nElements);
		byte[] res = new byte[outLen];
		if (isFull()) {
			// Reads up to the array end first. first then wraps to 0, and the rest comes from the
			// start of the array.
			int outCopy = Math.min(nBytes, capacity - first);
			System.arraycopy(buffer, first, res, 0, outCopy);
			first = (first + outCopy) % capacity;
			nElements -= outCopy;
			if (outCopy < outLen) { // to be safe
				outLen -= outCopy;
				System.arraycopy(buffer, first, res, outCopy, outLen);
				first = (first + outLen) % capacity;
				nElements -= outLen;
			}
		} else if (first < last) {
			// All stored bytes lie contiguously between first and last.
			System.arraycopy(buffer, first, res, 0, outLen);
			first = (first + outLen) % capacity;
			nElements -= outLen;
		} else if (last < first) {
			int outCopy = Math.min(nBytes, capacity - first);
			System.arraycopy(buffer, first, res, 0, outCopy);
			first = (first + outCopy) % capacity;
			nElements -= outCopy;
			if (outCopy < outLen) { // to be safe
				outLen -= outCopy;
				System.arraycopy(buffer, first, res, outCopy, outLen);
				first = (first + outLen) % capacity;
				nElements -= outLen;
			}
		}
		return res;
	}

	/**
	 * Method to know if this ring buffer is empty or not. It checks whether
	 * no bytes are stored.
	 * 
	 * @return true if empty, false otherwise
	 */
	public synchronized boolean isEmpty() {
		if (nElements == 0)
			return true;
		return false;
	}

	/**
	 * Method to know if this ring buffer is full or not. It checks whether
	 * the number of stored bytes equals the capacity.
	 * 
	 * @return true if full, false otherwise
	 */
	public synchronized boolean isFull() {
		if (nElements == capacity)
			return true;
		return false;
	}

	/**
	 * Resets the buffer by setting first/last pointers and the number of
	 * stored bytes to 0.
	 */
	public synchronized void reset() {
		first = 0;
		last = 0;
		nElements = 0;
	}

	/**
	 * Getter for the capacity of the ring buffer
	 * 
	 * @return The maximum number of bytes that we can store in it
	 */
	public synchronized int getCapacity() {
		return capacity;
	}

	/**
	 * Getter for the size of the ring buffer
	 * 
	 * @return The number of bytes stored at the moment in it
	 */
	public synchronized int size() {
		return nElements;
	}

}
