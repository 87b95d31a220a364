/*
 * Base for the node's runnable tasks, holding a logger and the source node, target neighbour and
 * socket fields that subclasses fill in. allNeighboursAvailable() pings each neighbour once with a
 * 3000 ms timeout and removes any that give no PONG. It returns false if one was removed, and true
 * when there is no source node.
 */
package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Task implements Runnable
{
	protected final Log logger = LogFactory.getLog(getClass());
	protected Node source = null;
	protected Neighbour target = null;
	protected Socket socket = null;
	private int pingTimeout = 3000;
	
	protected boolean allNeighboursAvailable() {
		boolean result = true;
		
		if (source == null)
			return true;
		
		try {
			// The loop keeps going after a failure, so every neighbour is pinged and every silent
			// one is removed.
			for (Neighbour curN : source.getNeighboursCopy()) {
				PingTask ping = new PingTask(curN, pingTimeout);
				
				if (!ping.sendPINGreceivePONG()) {
					if (logger.isDebugEnabled())
						logger.debug(curN.getIp() + " does not respond to PING");
					
					// remove suspect Neighbour
					source.removeNeighbour(curN);
					result = false;
				}
			}
		} catch (NodeNotConfiguredException e) {
			if (logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
		
		return result;
	}
}
