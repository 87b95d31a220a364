/*
 * Periodically removes neighbours that stop answering PING. Each pass pings every neighbour up to
 * retries times, stopping at the first PONG. A neighbour that never answers is removed and
 * reported to the GUI. The loop then sleeps for interval ms, and it ends for good on
 * NodeNotConfiguredException. close() clears the flag, so the loop exits only after the current
 * pass and sleep.
 */
package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;

public class ZombieKiller extends Task {
	private int interval = 30000;
	private volatile boolean running = false;
	private int pingTimeout = 3000; // ms
	private int retries = 2;
	
	/**
	 * Values of zero or less keep the defaults of 30000 ms and 2 retries.
	 */
	public ZombieKiller(int interval, int retries, Node source) {
		if (interval > 0)
			this.interval = interval;
		
		if (retries > 0)
			this.retries = retries;
		
		this.source = source;
	}
	
	public void run() {
		// Set here, so a close() made before run() starts is overwritten.
		running = true;
		
		if (logger.isDebugEnabled())
			logger.debug("ZombieKiller running");
		
		while (running) {
			if (logger.isDebugEnabled())
				logger.debug("ZombieKiller is killing zombies");
			
			try {
				for (Neighbour curN : source.getNeighboursCopy()) {
					boolean success = false;
					int i = 0;
					
					// do #retries tries to check neighbour
					for (; i < retries && !success; i++) {
						PingTask ping = new PingTask(curN, pingTimeout);
						success = ping.sendPINGreceivePONG();
					}
					
					// if no response after all tries kill neighbour
					if (!success) {
						source.removeNeighbour(curN);
						// i is the number of pings made; with retries 2 and no answer it reads 2.
						source.write2gui("ZombieKiller exterminated neighbour " +
								curN.getIp().getHostAddress() +
								":" +
								curN.getPort() +
								" after " +
								i +
								" retries");
					}
				}
				
				try {
					// An interrupt only ends this sleep early; the running flag still decides
					// whether another pass follows.
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// NOP
				}
			} catch (NodeNotConfiguredException e) {
				if (logger.isErrorEnabled())
					logger.error(e.getMessage());
		
				return;
			}
		}
	}
	
	public void close() {
		running = false;
	}
}
