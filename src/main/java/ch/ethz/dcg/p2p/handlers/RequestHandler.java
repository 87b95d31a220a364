/*
 * Reads the packet id and the requester's address from a REQUEST datagram and looks the requester
 * up among the node's neighbours. A known neighbour is counted in the statistics, and the packet
 * is sent to it by running a PacketTask in this thread.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.PacketTask;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Handles a REQUEST: a neighbour gets the packet back, anyone else is ignored.
 */
public class RequestHandler extends Task {

	private byte[] udpData;

	public RequestHandler(byte[] udpData, Node source) {
		this.udpData=udpData;
		this.source=source;
	}

	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("RequestHandler started");
		try {
			// The packet id is read from bytes 1–8, the requester's IPv4 address from bytes 9–12
			// and its port from bytes 13–16; byte 0 is not read here.
			long packetId=Utilities.getLong(this.udpData, 1, 8);
			InetAddress ip=InetAddress.getByAddress(Utilities.subArray(this.udpData, 9, 4));
			int port=Utilities.getInt(this.udpData, 13, 4);
			// The requester is the address written in the payload, not the datagram's sender, and
			// it must match a current neighbour.
			Neighbour requester=source.getNeighbour(ip,port);
			if(requester==null){
				if(logger.isWarnEnabled())
					logger.warn("REQUEST for packet "+packetId+" from unknown neighbour "+ip.getHostAddress()+":"+port+"; dropping it");
				return;
			}
			if(logger.isInfoEnabled())
				logger.info("REQUEST for packet "+packetId+" received from "+ip.getHostAddress()+":"+port);
			Node.statistic.incRequestsReceivedFrom(ip.getHostAddress()+":"+port);
			new PacketTask(source,requester,packetId).run();
		} catch (UnknownHostException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
