package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

/**
 * Handles PACKETNOTAVAILABLE: the pending request goes back to the notifications, so the
 * RequestTask asks another holder.
 */
public class PacketNotAvailableHandler extends Task {

	private byte[] udpData;

	public PacketNotAvailableHandler(byte[] udpData, Node source) {
		this.udpData=udpData;
		this.source=source;
	}

	public void run() {
		long packetId=Utilities.getLong(this.udpData, 1, 8);
		if(logger.isInfoEnabled())
			logger.info("PACKETNOTAVAILABLE for packet "+packetId+" received");
		try {
			source.moveToNotifications(packetId);
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
