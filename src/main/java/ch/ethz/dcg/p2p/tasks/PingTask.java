/*
 * Sends one PING byte to a neighbour's TCP port and reports whether the first byte back is a PONG.
 * The same timeout bounds both the connect and the wait for the answer.
 */
package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.peers.Neighbour;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a neighbour is alive: PING to its TCP port, PONG back within the timeout.
 */
public class PingTask extends Task {

	private int timeout;

	public PingTask(Neighbour target, int timeout) {
		this.target = target;
		this.timeout = timeout;
	}

	public void run() {
		sendPINGreceivePONG();
	}

	public boolean sendPINGreceivePONG() {
		try {
			socket = new Socket();
			// The connect timeout applies to the connection; setSoTimeout on the next line bounds
			// the read.
			socket.connect(new InetSocketAddress(target.getIp(), target.getPort()), timeout);
			socket.setSoTimeout(timeout);
			socket.getOutputStream().write(3); // PING
			socket.getOutputStream().flush();
			// PONG
			return socket.getInputStream().read() == 4;
		} catch (IOException e) {
			if (logger.isDebugEnabled()) logger.debug("no PONG from " + target.getIp().getHostAddress() + ":" + target.getPort() + " ( " + e.getMessage() + " )");
			// A refused connection, a connect timeout or a read timeout all end here and count as
			// no PONG.
			return false;
		} finally {
			try { socket.close(); } catch (Exception e) {}
		}
	}
}
