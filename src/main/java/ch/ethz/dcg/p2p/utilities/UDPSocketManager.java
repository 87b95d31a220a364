package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.peers.UDPDispatcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns the node's UDP socket: receives datagrams on its own thread and hands each to the
 * UDPDispatcher, and sends the datagrams of the tasks.
 */
public class UDPSocketManager extends Thread {

	private final Log logger = LogFactory.getLog(getClass());

	// type byte, IP, port, packet id and size (21 bytes) plus up to 60000 bytes of payload
	private static final int MAX_DATAGRAM = 21 + 60000;

	private DatagramSocket socket;
	private UDPDispatcher dispatcher;
	private volatile boolean running = true;

	public UDPSocketManager(int port, UDPDispatcher dispatcher) throws SocketException {
		super("UDPSocketManager");
		this.socket = new DatagramSocket(port);
		this.dispatcher = dispatcher;
	}

	public void run() {
		while (running) {
			// the dispatcher hands the whole array to a handler thread, so each datagram gets its own
			DatagramPacket p = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
			try {
				socket.receive(p);
				dispatcher.dispatchPacket(p);
			} catch (IOException e) {
				if (running && logger.isErrorEnabled()) logger.error("cannot receive UDP packet ( " + e.getMessage() + " )");
			}
		}
	}

	public void sendPacket(DatagramPacket p) throws IOException {
		socket.send(p);
	}

	public void close() {
		running = false;
		socket.close();
	}
}
