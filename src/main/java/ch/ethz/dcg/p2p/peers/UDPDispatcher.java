/*
 * Routes each received datagram to a handler by the first byte of its data, starting the handler
 * in its own thread together with the node. Unknown types are logged and the datagram is dropped;
 * the dispatcher keeps no state besides the node.
 */
package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.exceptions.DispatcherException;
import ch.ethz.dcg.p2p.handlers.NotificationHandler;
import ch.ethz.dcg.p2p.handlers.PacketHandler;
import ch.ethz.dcg.p2p.handlers.PacketNotAvailableHandler;
import ch.ethz.dcg.p2p.handlers.RequestHandler;

import java.net.DatagramPacket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPDispatcher {

	private final Log logger = LogFactory.getLog(getClass());
	
	private Node source;
	
	public UDPDispatcher(Node source) throws DispatcherException {
		this.source = source;
	}
	
	public void dispatchPacket(DatagramPacket p) {
		
		if (logger.isDebugEnabled()) logger.debug("UDP packet received from "+p.getAddress().getHostAddress()+":"+p.getPort());
		
		// getData returns the packet's whole buffer, and handlers receive that array without the
		// received length.
		byte[] data = p.getData();
		
		// get message type
		byte type = data[0];
		
		switch (type) {
		case 33:
			(new Thread(new RequestHandler(data, source),"RequestHandler")).start();
			break;
		case 32:
			(new Thread(new NotificationHandler(data, source),"NotificationHandler")).start();
			break;
		case 36:
			(new Thread(new PacketNotAvailableHandler(data, source),"PacketNotAvailableHandler")).start();
			break;
		case 35:
			(new Thread(new PacketHandler(data, source),"PacketHandler")).start();
			break;
		default:
			if (logger.isErrorEnabled()) logger.error("invalid message type received "+type);
		}
	}
}
