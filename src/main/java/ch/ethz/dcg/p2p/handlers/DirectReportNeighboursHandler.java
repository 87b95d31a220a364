/*
 * Replies on an accepted socket with this node's neighbour list without reading anything from the
 * request. The reply is byte 85, an int count, then one IP and int port per neighbour. I/O
 * failures and an unconfigured node are only logged.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

public class DirectReportNeighboursHandler extends Task {

	public DirectReportNeighboursHandler(Socket socket, Node source) {
		this.socket=socket;
		this.source=source;
	}
	
	@Override
	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("DirectReportNeighboursHandler started");
		try{
			// send NEIGHBOURS message
			DataOutputStream out=new DataOutputStream(socket.getOutputStream());
			out.write(85); //b01010101
			List<Neighbour> neighbours=source.getNeighboursCopy();
			// The count and the loop use the same list object, so the receiver can read exactly
			// size() IP/port pairs; an empty list sends a count of 0 and no pairs.
			out.writeInt(neighbours.size());
			for(Neighbour curN: neighbours){
				Utilities.writeIP(curN.getIp(), out);
				out.writeInt(curN.getPort());
			}
			out.flush();
			if(logger.isInfoEnabled())
				logger.info("DIRECTNEIGHBOURS message sent to "+socket.getInetAddress().getHostAddress());
		} catch (IOException e) {
			if(logger.isErrorEnabled())
				logger.error("cannot send DIRECTNEIGHBOURS message to "+socket.getInetAddress().getHostAddress());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
