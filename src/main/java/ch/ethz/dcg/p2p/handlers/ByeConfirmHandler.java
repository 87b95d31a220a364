/*
 * Answers a BYECONFIRM request on an accepted socket. It reads the asker's port and takes the
 * asker's IP from the socket's remote address. It then replies with one byte: 21 (logged as
 * BYEACK) when the node is in the "configured" status, and 22 (BYENACK) otherwise.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ByeConfirmHandler extends Task {

	public ByeConfirmHandler(Socket socket, Node source) {
		this.socket=socket;
		this.source=source;
	}

	@Override
	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("ByeConfirmHandler started");
		try {
			DataInputStream in=new DataInputStream(socket.getInputStream());
			DataOutputStream out=new DataOutputStream(socket.getOutputStream());
			InetAddress askingIp=socket.getInetAddress();
			// Only the port comes from the stream; no IP is read, so the logged address is the
			// socket peer's, not one the asker announced.
			int askingPort=in.readInt();
			if(logger.isInfoEnabled())
				logger.info("BYECONFIRM message received from "+askingIp.getHostAddress()+":"+askingPort);
			/** check if accept or reject BYE message */
			if(!source.inStatus("configured")){
				// reject
				out.write(22); //b00010110
				if(logger.isInfoEnabled())
					logger.info("BYENACK message sent to "+askingIp.getHostAddress()+":"+askingPort);
			}
			else{
				// accept
				out.write(21); //b00010101
				if(logger.isInfoEnabled())
					logger.info("BYEACK message sent to "+askingIp.getHostAddress()+":"+askingPort);
			}
			out.flush();
		} catch (IOException e) {
			if(logger.isErrorEnabled())
				logger.error("cannot confirm BYECONFIRM message ( "+e.getMessage()+" )");
		}
	}
}
