package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * task which sends BYE messages to all neighbours and to the network entry point
 * leaving the p2p network
 */
public class ByeTask extends Task {

	public ByeTask(Node source) {
		this.source = source;
	}

	/**
	 * sends BYE message to all neighbours and to the NEP
	 */
	@Override
	public void run() {

		// Only a configured node is a member of the network, so an unconfigured one returns before
		// its status or the GUI is touched.
		if (!source.isConfigured()) { // node not configured / setup
			return; // nothing to do
		}

		if (logger.isDebugEnabled()) {
			logger.debug("ByeTask started");
		}

		// Status goes back to "configured" so that a later JoinTask, which promotes only
		// "configured" to "connected", can mark the node connected again.
		source.setStatus("configured"); // change status
		source.write2gui("network left");
		try {
			InetAddress ip = source.getNepAddress();
			int port = 65000; // Network Entry Point port

			// The NEP is told first. Each send opens its own socket, so a target that cannot be
			// reached is only logged and the rest are still notified.
			sendByeTo(ip, port);

			// short pause before notifying the neighbours
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			for(Neighbour curN : source.getNeighboursCopy()) {
				sendByeTo(curN.getIp(), curN.getPort());
			}
		} catch (NodeNotConfiguredException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * sends BYE message to destination
	 * @param targetIp IP of target node
	 * @param targetPort port of target node
	 */
	public void sendByeTo(InetAddress targetIp, int targetPort) {
		try {
			socket = new Socket(targetIp, targetPort);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			// BYE layout: type byte 19, this node's IP written by Utilities.writeIP, then its
			// listening port as a 4-byte int.
			out.write(19); // BYE message type
			Utilities.writeIP(source.getIp(), out);
			out.writeInt(source.getPort());
			out.flush();

			if (logger.isInfoEnabled()) {
				logger.info("BYE message sent to " + targetIp.getHostAddress() + ":" + targetPort);
			}
		} catch (IOException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("cannot send BYE message to " + targetIp.getHostAddress() + ":" + targetPort);
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e) {}
		}
	}
}
