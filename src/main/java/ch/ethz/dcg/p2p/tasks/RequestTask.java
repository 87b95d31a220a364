/*
 * Background loop that turns pending notifications into REQUEST messages. The notifications table
 * comes from the caller, and the node also adds and removes entries in it. The loop first blocks
 * until more than requestThreshold entries are pending; after that it only waits while the table
 * is empty. Each pass takes a key, picks a holder that is still a neighbour as provider and sends
 * a 17-byte request. On success it asks the node to moveToRequested that key. If no holder is
 * left, the notification is dropped. close() clears the running flag and wakes the waiting loop.
 */
package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NeighbourUnavailableException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.packets.Notification;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.UDPSocketManager;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class RequestTask extends Task {
	/**
	 * Keyed by packet id and changed by other code, so an entry can vanish between any two steps
	 * of the loop.
	 */
	private Hashtable<Long, Notification> notifications;
	private UDPSocketManager socketManager;
	private volatile boolean running = true;
	/**
	 * Requesting starts only when more than 3 notifications are pending, for example when a fourth
	 * arrives.
	 */
	private int requestThreshold = 3;
	/**
	 * Never reset once set, so the start-up gate applies only once per task.
	 */
	private boolean thresholdReached = false;
	
	public RequestTask(Node source, Hashtable<Long, Notification> notifications) {
		this.source = source;
		this.notifications = notifications;
		socketManager = source.getSocketManager();
	}
	
	public void run() {
		if (logger.isDebugEnabled())
			logger.debug("RequestTask running");
		
		try {
			while (running) {
				if (!thresholdReached) {
					// Sizes 0 to 3 lead to the wait below; size 4 sets the flag and restarts the
					// loop.
					if (notifications.size() > requestThreshold) {
						thresholdReached = true;
						continue;
					}
					else {
						// Locks the same monitor that close() notifies on, so running is rechecked
						// after any wakeup.
						synchronized (this) {
							try {
								// Sleeps until something notifies this task (close() does); the
								// checks run under the lock, so no notify is lost.
								while (running && notifications.size() <= requestThreshold)
									this.wait();
							} catch (InterruptedException e) {
								// NOP
							}
						}
						continue;
					}
				}
			
				// After the gate, the loop blocks only on an empty table and re-enters at the top
				// once woken.
				if (notifications.isEmpty()) {
					synchronized (this) {
						try {
							while (running && notifications.isEmpty())
								this.wait();
						} catch (InterruptedException e) {
							// NOP
						}
						continue;
					}
				}
			
				// Hashtable key order is unspecified, so this is not necessarily the lowest
				// pending id.
				Long nextKey = getNextPacketKey();
				
				// happens when notifications are deleted by the node
				if (nextKey == null)
					continue;
			
				Notification nextNotification = notifications.get(nextKey);
			
				// pick a neighbour holding the packet
				Neighbour provider;
			
				try {
					provider = getProvider(nextNotification);
				} catch (NeighbourUnavailableException e) {
					if (logger.isWarnEnabled())
						logger.warn(e);
				
					notifications.remove(nextKey);
				
					// If the dropped packet was the node's current packet id, the node's current
					// id moves forward by one.
					if (nextKey == source.getCurPacketId())
						source.setCurPacketId(source.getCurPacketId() + 1);
					
					continue;
				}
			
				// If the send fails, the notification stays in the table, so a later pass requests
				// it again.
				if (sendRequest(nextNotification, provider))
					// add the notification to the set of awaiting notifications for a reply
					source.moveToRequested(nextKey);
			}
		} catch (NodeNotConfiguredException e) {
			if (logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
	
	/**
	 * Returns null when the table is empty; next() throws NoSuchElementException, which is caught.
	 */
	private Long getNextPacketKey() {
		Long notId = null;
		
		try {
			notId = notifications.keySet().iterator().next();
		} catch (NoSuchElementException e) {
			// NOP
		}
		
		return notId;
	}
	
	/**
	 * Walks the holders in order, collecting each one the node no longer lists as a neighbour. The
	 * first listed one becomes the provider, and the collected ones are then removed from the
	 * notification. For example, holders [A, B] with A gone gives provider B, and A is removed. If
	 * the holders run out, NeighbourUnavailableException is thrown and nothing is removed. On
	 * NodeNotConfiguredException the holder under test is returned unchecked.
	 */
	@SuppressWarnings("unchecked")
	private Neighbour getProvider(Notification n)
			throws NeighbourUnavailableException {
		Neighbour provider = null;
		
		try {
			Enumeration<Neighbour> holders = n.getHolders().elements();
			
			// find possible zombies
			Vector<Neighbour> zombies = null;
			
			provider = holders.nextElement();
			
			while (!source.hasNeighbour(provider.getIp(), provider.getPort())) {
				if (zombies == null)
					zombies = new Vector<Neighbour>();
				
				zombies.add(provider);
				provider = holders.nextElement();
			}
			
			n.setProvider(provider);
			
			// remove possible zombies
			if (zombies != null)
				for (Neighbour zombie : zombies)
					n.removeHolder(zombie);
			
		} catch (NoSuchElementException e) {
			throw new NeighbourUnavailableException("no more Neighbours available for this Notification");
		} catch (NodeNotConfiguredException e) {
			// NOP
		}
		
		return provider;
	}
	
	private boolean sendRequest(Notification n, Neighbour target) {
		try {
			// Same 17-byte layout as NOTIFICATION, but with tag 33.
			byte[] buffer = new byte[17]; // tag (1) + packetid (8) + ip (4) + port (4) = 17
			
			// message tag
			buffer[0] = 33;
			
			// packetId
			System.arraycopy(Utilities.longToByteArray(n.getPacketId()), 0, buffer, 1, 8);
			
			// source ip
			System.arraycopy(source.getIp().getAddress(), 0, buffer, 9, 4);
			
			// source port
			System.arraycopy(Utilities.intToByteArray(source.getPort()), 0, buffer, 13, 4);
			
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, target.getIp(), target.getPort());
			// adjust the starting time for this request, before the packet can answer it
			n.setStartTime(System.currentTimeMillis());
			
			socketManager.sendPacket(packet);
			
			if (logger.isInfoEnabled())
				logger.info("REQUEST message for packet " +
						n.getPacketId() +
						" sent to " +
						target.getIp().getHostAddress() +
						":" +
						target.getPort());
			
			Node.statistic.incRequestsSentTo(target.getIp().getHostAddress() + ":" + target.getPort());
			
			return true;
		} catch (IOException e) {
			if (logger.isErrorEnabled())
				logger.error("sending REQUEST for packet " +
						n.getPacketId() +
						" to " +
						target.getIp().getHostAddress() +
						":" +
						target.getPort() +
						" failed");
		}
		
		return false;
	}
	
	/**
	 * Because running is volatile, the loop sees the change. notify() wakes a thread blocked in
	 * either wait, and its while condition then fails.
	 */
	public void close() {
		running = false;
		
		synchronized (this) {
			this.notify();
		}
	}
}
