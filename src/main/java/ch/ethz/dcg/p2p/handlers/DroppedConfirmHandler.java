/*
 * Decides whether to acknowledge a DROPPED notice. It reads the asker's IP and port from the
 * stream and answers 14 if that address is still one of this node's neighbours, 13 if not. In both
 * cases it appends this node's own IP and port and flushes once at the end.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class DroppedConfirmHandler extends Task {

	public DroppedConfirmHandler(Socket socket, Node source) {
		this.socket=socket;
		this.source=source;
	}

	@Override
	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("DroppedConfirmHandler started");
		try {
			DataInputStream in=new DataInputStream(socket.getInputStream());
			DataOutputStream out=new DataOutputStream(socket.getOutputStream());
			// The asker's address comes from the message body, not from the socket, so the
			// neighbour lookup uses the IP and port the asker announced.
			InetAddress askingIp=Utilities.readIP(in);
			int askingPort=in.readInt();
			if(logger.isInfoEnabled())
				logger.info("DROPPEDCONFIRM message received from "+askingIp.getHostAddress()+":"+askingPort);
			/** check if accept or reject DROPPED message */
			if(source.hasNeighbour(askingIp,askingPort)){
				// reject
				out.write(14); //b00001110
				if(logger.isInfoEnabled())
					logger.info("DROPPEDNACK message sent to "+askingIp.getHostAddress()+":"+askingPort);
			}
			else{
				// accept
				out.write(13); //b00001101
				if(logger.isInfoEnabled())
					logger.info("DROPPEDACK message sent to "+askingIp.getHostAddress()+":"+askingPort);
			}
			// source ip/port info is always sent
			Utilities.writeIP(source.getIp(),out);
			out.writeInt(source.getPort());
			out.flush();
		} catch (IOException e) {
			if(logger.isErrorEnabled())
				logger.error("cannot confirm DROPPEDCONFIRM message ( "+e.getMessage()+" )");
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
