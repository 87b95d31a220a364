package ch.ethz.dcg.p2p.packets;

import ch.ethz.dcg.p2p.exceptions.P2PPacketException;
import ch.ethz.dcg.p2p.peers.Neighbour;

/**
 * Represents a data packet transferred between peers
 * 
 */
public class P2PPacket {

	/** Id of the packet */
	private long id;

	/** Size of the packet as number of bytes */
	private int size;

	/** Data for this packet */
	private byte[] data;

	/**
	 * Null for packets built locally by the Packetizer.
	 */
	private Neighbour receivedFrom;

	/**
	 * Creates a new P2PPacket starting from the announcement of its id and its
	 * size.
	 * 
	 * @param id
	 *            packet id
	 * @param size
	 *            size of the data
	 * @param receivedFrom
	 *            neighbour this packet was received from, or null
	 */
	public P2PPacket(long id, int size, Neighbour receivedFrom) {
		this.id = id;
		this.size = size;
		this.receivedFrom = receivedFrom;
	}

	/**
	 * Getter for the identifier of the packet.
	 * 
	 * @return the packet identifier
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the identifier of the packet.
	 * 
	 * @param id
	 *            the packet identifier
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Getter for the size of the packet.
	 * 
	 * @return the number of bytes of the data in the packet.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the size of the packet.
	 * 
	 * @param bytes
	 *            the number of bytes of the data in the packet.
	 */
	public void setSize(int bytes) {
		size = bytes;
	}

	/**
	 * Getter for the data of the packet.
	 * 
	 * @return the data carried in this packet
	 */
	public byte[] getData() {
		// Null until setData succeeds.
		return data;
	}

	/**
	 * Setter for the data of the packet.
	 * 
	 * @param data
	 *            the data carried by this packet.
	 */
	public void setData(byte[] data) throws P2PPacketException {
		// The array must hold exactly size bytes. It is stored by reference, not copied, so the
		// caller must not reuse it for another packet.
		if (size != data.length)
			throw new P2PPacketException("specified data size does not match packet data size");
		this.data = data;
	}

	/**
	 * This field stores from who this packet was received.
	 * 
	 * @return who u received this packet from
	 */
	public Neighbour getReceivedFrom() {
		return receivedFrom;
	}

	/**
	 * Uses the same "host:port" key as Notification. Returns an empty string when no sender is
	 * known.
	 */
	public String getReceivedFromKey() {
		if (receivedFrom != null)
			return receivedFrom.getIp().getHostAddress() + ":" + receivedFrom.getPort();
		else
			return "";
	}
}
