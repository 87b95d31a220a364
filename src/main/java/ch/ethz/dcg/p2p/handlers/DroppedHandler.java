/*
 * Reads a DROPPED (address and port of the dropping node), then opens a new connection to that
 * address with DROPPEDCONFIRM, carrying this node's own address and port. The neighbour is removed
 * only on DROPPEDACK; a DROPPEDNACK leaves it in place. Read and connection errors are logged, and
 * the neighbour list is printed on every path.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.DroppedHandlerException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Handles DROPPED: asks the dropping node with DROPPEDCONFIRM and removes it only on DROPPEDACK.
 */
public class DroppedHandler extends Task {

	public DroppedHandler(Socket socket, Node source) {
		this.socket=socket;
		this.source=source;
	}

	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("DroppedHandler started");
		try {
			InetAddress dropIp;
			int dropPort;
			try {
				DataInputStream in=new DataInputStream(socket.getInputStream());
				dropIp=Utilities.readIP(in);
				dropPort=in.readInt();
			} catch (IOException e) {
				throw new DroppedHandlerException("cannot get DROPPED message from "+socket.getInetAddress().getHostAddress());
			}
			if(logger.isInfoEnabled())
				logger.info("DROPPED message received from "+dropIp.getHostAddress()+":"+dropPort);
			// Removal and the GUI message happen only when confirmed returns true; a thrown
			// exception skips both.
			if(confirmed(dropIp,dropPort)){
				source.removeNeighbour(dropIp,dropPort);
				source.write2gui("dropped by "+dropIp.getHostAddress()+":"+dropPort);
			}
		} catch (DroppedHandlerException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} finally {
			// Printed even when nothing changed or an error occurred.
			source.printNeighbours();
			try { socket.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Sends DROPPEDCONFIRM to the dropping node; true on DROPPEDACK.
	 */
	private boolean confirmed(InetAddress ip, int port) throws DroppedHandlerException {
		Socket s=null;
		try {
			s=new Socket(ip,port);
			DataOutputStream out=new DataOutputStream(s.getOutputStream());
			DataInputStream in=new DataInputStream(s.getInputStream());
			out.writeByte(12); //b00001100
			Utilities.writeIP(source.getIp(),out);
			out.writeInt(source.getPort());
			out.flush();
			byte answer=in.readByte();
			// Anything other than 13 or 14 counts as a wrong answer.
			if(answer!=13&&answer!=14)
				throw new DroppedHandlerException("wrong answer to DROPPEDCONFIRM from "+ip.getHostAddress()+":"+port+": "+answer);
			// the answering node's ip/port follow
			Utilities.readIP(in);
			in.readInt();
			if(logger.isInfoEnabled())
				logger.info((answer==13?"DROPPEDACK":"DROPPEDNACK")+" message received from "+ip.getHostAddress()+":"+port);
			return answer==13;
		} catch (IOException e) {
			throw new DroppedHandlerException("cannot confirm DROPPED with "+ip.getHostAddress()+":"+port+" ( "+e.getMessage()+" )");
		} finally {
			// s is null when the connect fails; that exception is ignored here.
			try { s.close(); } catch (Exception e) {}
		}
	}
}
