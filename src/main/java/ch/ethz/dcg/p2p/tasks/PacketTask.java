/*
 * Sends the data of one stored packet to the neighbour that asked for it. run() fetches the packet
 * by id. If it is gone, run() logs an error, tells the GUI, counts it as not available and stops.
 * Otherwise it builds a datagram of a 21-byte header plus the payload, sends it to the target
 * through the node's socket manager and increments that target's sent counter. An IOException
 * during the send is logged and nothing is counted. A NodeNotConfiguredException from any step is
 * only logged.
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

public class PacketTask extends Task {
	private long packetId;
	private UDPSocketManager socketManager;
	
	public PacketTask(Node source, Neighbour target, long packetId) {
		this.source = source;
		this.target = target;
		this.packetId = packetId;
		socketManager = source.getSocketManager();
	}

	public void run() {
		if (logger.isDebugEnabled())
			logger.debug("PacketTask started for packet " + packetId);
		
		try {
			P2PPacket packet = source.getPacket(packetId);
			
			if (packet == null) {
				if (logger.isErrorEnabled())
					logger.error("P2PPACKET " +
							packetId +
							" not available; cannot send it to " +
							target.getIp().getHostAddress() +
							":" +
							target.getPort());
				source.write2gui("P2PPACKET " +
						packetId +
						" requested by " +
						target.getIp().getHostAddress() +
						":" +
						target.getPort() +
						" not available anymore");
				
				Node.statistic.incPacketNotAvailable();
				return;
			}
			
			// Header offsets differ from NOTIFICATION: tag 35 at 0, ip 1-4, port 5-8, packet id
			// 9-16, payload size 17-20, payload from 21. For example, a 100-byte packet gives a
			// 121-byte datagram.
			try {
				// tag (1) + ip (4) + port (4) + packetid (8) + size (4) + data
				byte[] bytebuffer = new byte[21 + packet.getSize()];
				
				// message tag
				bytebuffer[0] = 35;
				// source ip
				System.arraycopy(source.getIp().getAddress(), 0, bytebuffer, 1, 4);
				// source port
				System.arraycopy(Utilities.intToByteArray(source.getPort()), 0, bytebuffer, 5, 4);
				// packetId
				System.arraycopy(Utilities.longToByteArray(packetId), 0, bytebuffer, 9, 8);
				// data size and data
				System.arraycopy(Utilities.intToByteArray(packet.getSize()), 0, bytebuffer, 17, 4);
				// Copies exactly getSize() bytes, so getData() must be at least that long or
				// arraycopy throws IndexOutOfBoundsException.
				System.arraycopy(packet.getData(), 0, bytebuffer, 21, packet.getSize());
			
				DatagramPacket udpPacket = new DatagramPacket(bytebuffer, bytebuffer.length, target.getIp(), target.getPort());
				socketManager.sendPacket(udpPacket);
				
				if (logger.isInfoEnabled())
					logger.info("P2PPACKET " +
							packetId +
							" sent to " +
							target.getIp().getHostAddress() +
							":" +
							target.getPort());
				
				// Reached only after sendPacket returned without an exception.
				Node.statistic.incPacketsSentTo(target.getIp().getHostAddress()
						+ ":" + target.getPort());
			} catch (IOException e) {
				if (logger.isErrorEnabled())
					logger.error("IOException: cannot sent packet " +
							packetId +
							" to " +
							target.getIp().getHostAddress() +
							":" +
							target.getPort());
			}
		} catch (NodeNotConfiguredException e) {
			if (logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
