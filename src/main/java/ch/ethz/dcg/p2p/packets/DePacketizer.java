package ch.ethz.dcg.p2p.packets;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.utilities.DePacketizerListener;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to reorder the packets that are streamed. At the beginning it reads the
 * first packet and waits a few packets before to actually start outputting the
 * stream. Implemented as a separate thread.
 * 
 */
public class DePacketizer implements Runnable {

	/**
	 * Runs on its own thread. Packets are read from the shared table strictly in id order,
	 * buffered, and forwarded in one-second blocks. Gaps are filled with zero bytes.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/** Map indexed on id that stores all available packets */
	private Hashtable<Long, P2PPacket> availablePackets;

	/**
	 * Parameter that sets when the stream has to actually start outputting
	 * data. It is measured in seconds of buffer content.
	 */
	private int startThreshold = 5;

	/**
	 * Boolean set to true when the stream has to actually start outputting
	 * data.
	 */
	private boolean streamStarted = false;

	/** Vector of listeners for this DePacketizer */
	private Vector<DePacketizerListener> dpls = new Vector<DePacketizerListener>();

	/** Node that is currently playing the stream */
	private Peer owner;

	/** Reference to a ring buffer to store data to be forwarded */
	private RingBuffer buffer;

	/**
	 * Parameter that makes the stream being split into blocks of data
	 * that then are forwarded to the listeners. It represents the time to wait
	 * between two consecutive data forwarding (measured in milliseconds).
	 */
	private int forwardInterval = 1000;

	/**
	 * Numbers of bytes that must be collected before the DePacketizer forwards
	 * them to the registered listeners.
	 */
	private int enoughDataToForward;

	/** indicates whether this depacketizer should keep running */
	private volatile boolean running = true;

	/**
	 * Constructor of the class.
	 * 
	 * @param availablePackets
	 *            Hashtable containing all the available packets
	 * @param startThreshold
	 *            Parameter that sets when the stream has to actually start
	 *            outputting data. It is measured in seconds of buffer content.
	 * @param owner
	 *            Node that is currently playing this stream
	 */
	public DePacketizer(Hashtable<Long, P2PPacket> availablePackets, int startThreshold, Peer owner) {
		this.availablePackets = availablePackets;
		// A non-positive startThreshold keeps the default of 5 seconds.
		if (startThreshold > 0)
			this.startThreshold = startThreshold;
		this.owner = owner;
		// set the buffer to twice the start threshold content
		buffer = new RingBuffer((2 * owner.getBitrate()) * 125 * this.startThreshold);
		// Bitrate is divided by 8 before scaling, so bitrate 128 gives 16 * 1000 = 16000 bytes.
		// For a bitrate not divisible by 8 this is lower than bitrate * 125: 100 gives 12000, not
		// 12500.
		enoughDataToForward = owner.getBitrate() / 8 * forwardInterval;
	}

	/**
	 * code to read a P2PPackets from the holding tanks and forward them. in
	 * detail - wait until enough packets are available to start - then
	 * sequentially read packets, starting buffering them - after a startup
	 * delay, when we have enough packets to fill the buffer, it must forward
	 * them - if a packet is missing (not available), then simply skip it (and
	 * blame the peer that sent the previous packet) - if startup delay expires
	 * and we don' t even have enough packets to fill the buffer, pad the
	 * missing packet with nulls and move on.
	 */
	public void run() {
		// The wait() calls here have no timeout. Each one returns only when another thread calls
		// notify on this DePacketizer, as close() does.
		if (logger.isDebugEnabled()) {
			logger.debug("DePacketizer running");
		}
		// wait until we have enough packets to start
		while (availablePackets.size() < 5) {
			// wait for new packets to be collected
			synchronized (this) {
				// Returns only if close() cleared running. Otherwise it keeps waiting until at
				// least five packets are held.
				try {
					owner.write2gui("waiting for packets");
					wait();
					if (!running) // some problems... stop
						return;
				} catch (InterruptedException ignored) {
				} // shouldn' t been interrupted...
			}
		}
		// we have enough packets to start buffering...
		owner.write2gui("start buffering packets...");
		// Starts from the lowest id held.
		long firstId;
		synchronized (availablePackets) {
			firstId = Collections.min(availablePackets.keySet()).longValue();
		}
		owner.setStartPacketId(firstId);
		owner.setCurPacketId(firstId);

		P2PPacket nextPacket = availablePackets.get(firstId);
		buffer.put(nextPacket.getData(), 0, nextPacket.getSize());
		// lastForwardTime stays 0 until the first forward. That forward follows right after the
		// start, because the start level is at least one forward's worth.
		long lastForwardTime = 0;
		long startTime = System.currentTimeMillis();
		while (running) {
			// A gap stalls this loop until the packet arrives or is skipped below.
			long nextPacketId = owner.getCurPacketId() + 1;
			if (availablePackets.containsKey(nextPacketId)) {
				// next packet, start buffering
				owner.setCurPacketId(nextPacketId);
				nextPacket = availablePackets.get(nextPacketId);
				buffer.put(nextPacket.getData(), 0, nextPacket.getSize());
				if (!streamStarted) {
					// buffer not yet full, keep buffering
					if (buffer.size() >= (owner.getBitrate() * 125 * startThreshold)) {
						// buffer is full, time to start outputting
						streamStarted = true;
						owner.write2gui("...buffer full; starting the stream");
						owner.setStartTime(System.currentTimeMillis());
					}
				}
				if (streamStarted) {
					// the stream has started
					if (buffer.size() >= enoughDataToForward) {
						// getting enough data to forward
						lastForwardTime = System.currentTimeMillis();
						// At most one block is forwarded per arriving packet.
						forwardDataToListeners(buffer.get(enoughDataToForward));
					}
				}
				// give one vote to the peer who sent this packet
				owner.honorPeer(nextPacket.getReceivedFromKey());
			} else { // if packet not available
				// After the start, a packet is zero-filled and skipped if it is still missing 1.5
				// * forwardInterval (1500 ms by default) after the last forward.
				if (streamStarted
						&& System.currentTimeMillis() - lastForwardTime >= forwardInterval * 1.5) {
					// missed any kind of data...
					// TODO: let's try to blame the source, no other solutions
					// buffer a packet of nulls...
					buffer.put(new byte[owner.getPacketSize()], 0, owner.getPacketSize());
					if (buffer.size() >= enoughDataToForward) {
						forwardDataToListeners(buffer.get(enoughDataToForward));
						lastForwardTime = System.currentTimeMillis();
					}
					owner.setCurPacketId(nextPacketId);
					owner.write2gui("skipping packet " + nextPacketId);
					// The argument is the id of the packet just before the gap.
					owner.blamePeer(nextPacketId - 1);
				} else {
					// Before the start, the startup delay is twice startThreshold in seconds since
					// buffering began, 10 s by default. After that, a gap is zero-filled and
					// skipped at once.
					if (!streamStarted
							&& System.currentTimeMillis() - startTime >= 2
									* startThreshold * 1000) {
						/*
						 * stream not started and the startup delay expired!
						 * waited enough, skip the missing packet even if we
						 * don't have enough content in the buffers...
						 */
						// buffer a packet of nulls...
						buffer.put(new byte[owner.getPacketSize()], 0, owner.getPacketSize());
						// move on to the next packet
						owner.setCurPacketId(nextPacketId);
						// The id has already advanced. Once notified, the loop tries the following
						// id.
						synchronized (this) {
							try {
								// wait for next nextPacketId arrival
								wait();
							} catch (InterruptedException ignored) {
							} // thread interrupted
						}
					} else {
						// stream started or startup delay not expired and
						// packet not available. Move packet to notifications
						// and wait for next timeout
						synchronized (this) {
							try {
								// If this throws NodeNotConfiguredException, wait() is skipped and
								// the loop retries immediately.
								owner.moveToNotifications(nextPacketId);
								// wait for new packet or timeout expiration
								wait();
							} catch (InterruptedException ignored) { // thread
							} // interrupted
							catch (NodeNotConfiguredException ignored) {
							}
						}
					}
				}
			} // end if packet is available
		} // end while running
	}

	/**
	 * Private method to forward data to the listeners. Data are simply
	 * forwarded in broadcast to all the listeners.
	 */
	private void forwardDataToListeners(byte[] data) {
		// Every listener receives the same array, so a listener that changes it changes what the
		// later listeners see.
		if (!dpls.isEmpty()) {
			// TODO: check for more efficient solutions
			for (int i = 0; i < dpls.size(); i++)
				dpls.elementAt(i).dataAvailable(data, data.length);
		}
	}

	/**
	 * Add a listener to this dePacketizer so that it can receive the stream
	 * elabored for outputting.
	 * 
	 * @param dpl
	 *            DePacketizerListener to be added
	 */
	public void addDePacketizerListener(DePacketizerListener dpl) {
		dpls.add(dpl);
	}

	/**
	 * Remove a listener that is not interested any longer in receiving the
	 * stream.
	 * 
	 * @param dpl
	 *            DePacketizerListener to be removed
	 */
	public void removeDePacketizerListener(DePacketizerListener dpl) {
		dpls.remove(dpl);
	}

	/**
	 * Terminates the execution of this DePacketizer
	 */
	public void close() {
		// A thread blocked in wait() wakes through this notify. A busy thread stops when it next
		// checks running.
		running = false;
		synchronized (this) {
			// notify the waiting DePacketizer so that it can return...
			notify();
		}
	}

}
