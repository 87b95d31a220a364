package ch.ethz.dcg.p2p.packets;

import ch.ethz.dcg.p2p.peers.Neighbour;

import java.util.Hashtable;

/**
 * Class to store the notification for the missing packets. Actually keep the
 * link between a packet id and the list of holders.
 * 
 */
public class Notification {

	/** Identifier of the notified packet */
	private long packetId;

	/** Holders of the notified packet */
	private Hashtable<String, Neighbour> holders = new Hashtable<String, Neighbour>();

	/**
	 * Neighbour that has to provide this packet
	 */
	private Neighbour provider;

	/**
	 * Time (in msec) when the notification has been created.
	 */
	private long startTime;

	/**
	 * Constructor of the class requiring the identifier of the packet and the
	 * first holder
	 * 
	 * @param packetId
	 *            Identifier of the notified packet
	 * @param holder
	 *            First holder
	 */
	public Notification(long packetId, Neighbour holder) {
		// The holder must be non-null, since its key is computed at once. startTime stays 0 until
		// setStartTime is called.
		this.packetId = packetId;
		holders.put(hashKey(holder), holder);
	}

	/** Private method to compute the hashkey for this neighbour */
	private String hashKey(Neighbour n) {
		// The key is "host:port", the same format as P2PPacket.getReceivedFromKey. Two objects
		// with equal address and port therefore count as one holder.
		return n.getIp().getHostAddress() + ":" + n.getPort();
	}

	/**
	 * Method set to add a holder for the notified packet
	 * 
	 * @return true if the holder was added, false if it was already a holder
	 */
	public boolean addHolder(Neighbour n) {
		// Duplicates are detected by key, not by object identity.
		String nKey = hashKey(n);
		if (holders.containsKey(nKey))
			return false;
		holders.put(nKey, n);
		return true;
	}

	/**
	 * Method to set the provider for the notification...
	 * @param n Provider for the notification.
	 */
	public void setProvider(Neighbour n) {
		// The provider is taken out of the holders so it is not counted again as an alternative.
		// If it was not a holder, the removal does nothing.
		provider = n;
		// remove provider as holder...
		holders.remove(hashKey(n));
	}

	/**
	 * Returns the neighbour that is expected to provide this packet
	 * @return Neighbour expected to provide the notified packet.
	 */
	public Neighbour getProvider() {
		return provider;
	}
	

	/**
	 * Removes the specified neighbour from the list of holders.
	 * 
	 * @param n
	 *            Neighbour to be removed
	 */
	public void removeHolder(Neighbour n) {
		holders.remove(hashKey(n));
	}

	/**
	 * Getter for the list of neighbours that can be used to satisfy this
	 * notification
	 * 
	 * @return list of holders for this packet
	 */
	public Hashtable<String, Neighbour> getHolders() {
		// Returns the live table, so changes made by the caller alter this notification.
		return holders;
	}

	/**
	 * Getter for the identifier of the notified packet
	 * 
	 * @return Identifier of the notified packet
	 */
	public long getPacketId() {
		return packetId;
	}

	/**
	 * Getter for start time.
	 * 
	 * @return Time (msec) when this notification was issued
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Setter for start time.
	 * 
	 * @param startTime
	 *            Time (msec) when this notification was issued
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
