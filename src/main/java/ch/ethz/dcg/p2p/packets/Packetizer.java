package ch.ethz.dcg.p2p.packets;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.P2PPacketException;
import ch.ethz.dcg.p2p.peers.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to create packets with definite maximum size starting from a data feed
 * 
 * 
 */
public class Packetizer {

	/**
	 * Every packet emitted has exactly packetSize bytes. Trailing data below that stays buffered
	 * until later calls complete it.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/** Pointer to the first empty position in the buffer for the packet */
	private int bufferPos = 0;

	/**
	 * Maximum allowed size for the packets.
	 */
	private int packetSize = 16000;

	/** Temporary buffer to create packets */
	private byte[] buffer;

	/**
	 * Id of the last created packet. It is the component that distinguish a
	 * packet from another.
	 */
	private long lastPacketId = 1;

	/** Reference to the node sourcing this stream */
	private Source sourceNode;

	/**
	 * Constructor of the class with default setting of 16000 bytes for the
	 * maximum size of the packets.
	 * 
	 * @param sourceNode
	 *            Node sourcing this stream
	 */
	public Packetizer(Source sourceNode) {
		buffer = new byte[packetSize];
		this.sourceNode = sourceNode;
	}

	/**
	 * Constructor of the class that lets you set the maximum size of the
	 * packets.
	 * 
	 * @param packetSize
	 *            Maximum allowed size for packets (in bytes)
	 * @param sourceNode
	 *            Node sourcing this stream
	 */
	public Packetizer(int packetSize, Source sourceNode) {
		// packetSize must be positive. With zero, the emitting loop in addData never advances.
		this.packetSize = packetSize;
		buffer = new byte[packetSize];
		this.sourceNode = sourceNode;
	}

	/**
	 * Method to load some data in the internal buffer. It produces packets
	 * with the size of the packet set at the creation of this instance
	 * of Packetizer. When a packet is constructed it calls the addPacket method
	 * on the source node
	 * 
	 * @param data
	 *            Data to be loaded in the internal buffer
	 * @param dataSize
	 *            Size of this block of data (in bytes)
	 */
	public void addData(byte[] data, int dataSize) {
		// No new packet has to be created...
		if ((bufferPos + dataSize) < packetSize) {
			// Reached only while the buffer is still short of a full packet. Data that exactly
			// fills it takes the branch below and is emitted at once.
			System.arraycopy(data, 0, buffer, bufferPos, dataSize);
			bufferPos += dataSize;
		} else {
			// TODO: this part needs to be proofread!
			if (logger.isDebugEnabled()) {
				logger.debug("creating new packet (id = " + lastPacketId + ")");
			}
			P2PPacket p = new P2PPacket(lastPacketId, packetSize, null);
			byte[] tmp = new byte[packetSize];
			// Pending bytes from earlier calls start the first packet. For example, with
			// packetSize 16000, 10000 pending bytes and 40000 new bytes give three packets (6000 +
			// 16000 + 16000 new bytes) and leave 2000 in the buffer.
			System.arraycopy(buffer, 0, tmp, 0, bufferPos);
			int remainingData = dataSize;
			int dataPos = 0;
			while (remainingData + bufferPos >= packetSize) {
				int remainingSpace = packetSize - bufferPos;
				System.arraycopy(data, dataPos, tmp, bufferPos, remainingSpace);
				// Only the first packet is topped up from pending bytes. Later ones are filled
				// entirely from data.
				bufferPos = 0;
				dataPos += remainingSpace;
				remainingData -= remainingSpace;
				try {
					p.setData(tmp);
					// TODO: remove latency hardcoding
					sourceNode.addPacket(p, 0);
					sourceNode.setCurPacketId(lastPacketId);
					// The id advances only after addPacket succeeds. After an exception, the same
					// id, packet and array are reused for the next chunk.
					lastPacketId++;
					p = new P2PPacket(lastPacketId, packetSize, null);
					// each packet needs its own data array
					tmp = new byte[packetSize];
				} catch (P2PPacketException pe) {
					if (logger.isErrorEnabled()) {
						logger.error("cannot create p2p packet: " + pe.getMessage());
					}
				} catch (NodeNotConfiguredException e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage());
					}
				}
			}
			// The leftover is always less than packetSize here, so it fits the buffer.
			System.arraycopy(data, dataPos, buffer, 0, remainingData);
			bufferPos = remainingData;
		}
	}

	/**
	 * Returns the packet size being used
	 * 
	 * @return the packet size
	 */
	public int getPacketSize() {
		return packetSize;
	}

}
