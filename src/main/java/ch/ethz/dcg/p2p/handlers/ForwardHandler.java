/*
 * Answers a FORWARD request that offers a new neighbour. It reads the offered IP and port, then
 * replies with byte 10 to reject or 9 to accept; either answer is followed by this node's IP and
 * port. On acceptance it adds the offered address as a neighbour. The neighbour list is printed on
 * every path, including errors.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.ForwardHandlerException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ForwardHandler extends Task {

	/**
	 * Set by getForward; run calls it before the checks that read these fields.
	 */
	private InetAddress forwardIp;
	private int forwardPort;
	
	public ForwardHandler(Socket socket, Node source) {
		this.socket=socket;
		this.source=source;
	}

	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("ForwardHandler started");
		try {
			// read IP and port from message
			getForward();
			/*** check if answer ***/
			// duplicate neighbour; reject
			if(source.hasNeighbour(this.forwardIp, this.forwardPort)){
				sendAnswer((byte) 10);
			}
			// already full of neighbours; reject
			else if (!source.hasSpareCapacity()&&allNeighboursAvailable()){
				sendAnswer((byte) 10);
			}
			else{ // accepted
				// The answer is sent before the neighbour is added; if sending throws,
				// addNeighbour is skipped, so the node does not keep a neighbour whose acceptance
				// was not delivered.
				sendAnswer((byte) 9);
				// add new neighbour to list
				source.addNeighbour(new Neighbour(forwardIp,forwardPort));
			}
		} catch (ForwardHandlerException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} finally {
			source.printNeighbours();
		}
	}

	private void getForward() throws ForwardHandlerException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			this.forwardIp=Utilities.readIP(in);
			this.forwardPort=in.readInt();
			if(logger.isInfoEnabled())
				logger.info("FORWARD message received from "+socket.getInetAddress().getHostAddress());
		} catch (IOException e) {
			throw new ForwardHandlerException("cannot get FORWARD message from "+socket.getInetAddress().getHostAddress());
		}
	}
	
	private void sendAnswer(byte answer) throws ForwardHandlerException {
		try {
			// send answer to starting Node
			DataOutputStream out=new DataOutputStream(socket.getOutputStream());
			out.writeByte(answer);
			Utilities.writeIP(source.getIp(),out);
			out.writeInt(source.getPort());
			out.flush();
			if(logger.isInfoEnabled()){
				if(answer==9)
					logger.info("ACCEPTFORWARD message sent to "+socket.getInetAddress().getHostAddress());
				else
					logger.info("REJECTFORWARD message sent to "+socket.getInetAddress().getHostAddress());
			}
		} catch (IOException e) {
			throw new ForwardHandlerException("cannot send answer to "+socket.getInetAddress().getHostAddress());
		}
	}
}
