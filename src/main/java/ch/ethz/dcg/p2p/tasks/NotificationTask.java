/*
 * Tells neighbours that this node holds a given packet. run() looks the packet up by id on the
 * node and stops with a warning if it is gone. Otherwise it sends a 17-byte NOTIFICATION datagram
 * through the node's socket manager to every neighbour except the one the packet arrived from. A
 * failed send to one neighbour is logged and the loop carries on with the rest.
 */
package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.packets.P2PPacket;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.UDPSocketManager;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.DatagramPacket;

public class NotificationTask extends Task {
	private long packetId;
	private UDPSocketManager socketManager;
	
	public NotificationTask(Node source, long packetId) {
		this.source = source;
		this.packetId = packetId;
		socketManager = source.getSocketManager();
	}
	
	public void run() {
		if (logger.isDebugEnabled())
			logger.debug("NotificationTask started for packet " + packetId);
		
		try {
			// getPacket returns null once the node no longer holds this id; that case is handled
			// just below.
			P2PPacket packet = source.getPacket(packetId);
			
			if (packet == null) {
				if (logger.isWarnEnabled())
					logger.warn("trying to send notification for a packet that is not available anymore; abort");
				
				return;
			}
			
			// Null when the packet did not come from a neighbour, and then every neighbour is
			// notified.
			Neighbour receivedFrom = packet.getReceivedFrom();
			
			for (Neighbour curN : source.getNeighboursCopy()) {
				// The try sits inside the loop, so an IOException for one neighbour skips only
				// that neighbour.
				try {
					// send notification to all neighbours but the one the packet was received from
					if (receivedFrom == null || !curN.equals(receivedFrom))
						sendNotificationTo(curN);
				} catch (IOException e) {
					if (logger.isErrorEnabled())
						logger.error("cannot send NOTIFICATION message to "
								+ curN.getIp().getHostAddress() + ":" + curN.getPort());
				}
			}
		} catch (NodeNotConfiguredException e) {
			if (logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
	
	/**
	 * Layout: byte 0 is tag 32, bytes 1-8 the packet id, bytes 9-12 this node's address, bytes
	 * 13-16 its port. Only the first 4 address bytes are copied.
	 */
	private void sendNotificationTo(Neighbour n) throws IOException {
		byte[] buffer = new byte[17]; // tag (1) + packetid (8) + ip (4) + port (4) = 17
		
		// message tag
		buffer[0] = 32;
		
		// packetId
		System.arraycopy(Utilities.longToByteArray(packetId), 0, buffer, 1, 8);
		
		// source ip
		System.arraycopy(source.getIp().getAddress(), 0, buffer, 9, 4);
		
		// source port
		System.arraycopy(Utilities.intToByteArray(source.getPort()), 0, buffer, 13, 4);
		
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, n.getIp(), n.getPort());
		socketManager.sendPacket(packet);
		
		if (logger.isInfoEnabled())
			logger.info("NOTIFICATION message for packet " +
					packetId +
					" sent to " +
					n.getIp().getHostAddress() +
					":" +
					n.getPort());
		
		// Per-neighbour counter, keyed by the same "host:port" string the log line prints.
		Node.statistic.incNotificationsSentTo(n.getIp().getHostAddress() + ":" + n.getPort());
	}
}
