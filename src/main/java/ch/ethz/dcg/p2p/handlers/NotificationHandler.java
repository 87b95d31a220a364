/*
 * Parses one NOTIFICATION datagram and records it with the node. The packet id is at bytes 1–8,
 * the holder IPv4 address at bytes 9–12 and the holder port at bytes 13–16; byte 0 is not read
 * here.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NotificationHandler extends Task {

	private long packetId;
	private InetAddress holderIp;
	private int holderPort;
	private byte[] udpData;

	public NotificationHandler(byte[] udpData, Node source) {
		this.udpData=udpData;
		this.source=source;
	}
	
	@Override
	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("NotificationHandler started");
		try {
			// read packet id and check for negative id
			this.packetId=Utilities.getLong(this.udpData, 1, 8);
			// A negative id is reported to the GUI, counted as an invalid notification and dropped
			// before the address is parsed.
			if(this.packetId < 0){
				if(logger.isWarnEnabled())
					logger.warn("NOTIFICATION for negative packet id received; dropping it");
				source.write2gui("NOTIFICATION with negative id received");
				Node.statistic.incInvalidNotificationReceived();
				return;
			}
			// read holder ip/port
			this.holderIp=InetAddress.getByAddress(Utilities.subArray(this.udpData, 9, 4));
			this.holderPort=Utilities.getInt(this.udpData, 13, 4);
			if(logger.isInfoEnabled())
				logger.info("NOTIFICATION for packet "+this.packetId+" received from "+this.holderIp.getHostAddress()+":"+this.holderPort);
			source.addNotification(this.packetId,this.holderIp,this.holderPort);
		} catch (UnknownHostException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
