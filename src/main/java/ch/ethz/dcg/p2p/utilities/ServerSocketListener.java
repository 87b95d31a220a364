package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.adapters.input.Adapter;
import ch.ethz.dcg.p2p.peers.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Waits for the local media player on a port and publishes its stream in out; the adapter writes
 * to out and sets it to null when the player is gone. A newly connected player replaces the
 * previous one and makes the adapter send its content information again.
 */
public class ServerSocketListener extends Thread {

	private final Log logger = LogFactory.getLog(getClass());

	public volatile OutputStream out;

	private ServerSocket serverSocket;
	private Socket player;
	private Node node;
	private Adapter adapter;
	private volatile boolean running = true;

	public ServerSocketListener(int port, Node node, Adapter adapter) {
		super("ServerSocketListener");
		this.node = node;
		this.adapter = adapter;
		// bound here, so a player can connect as soon as the adapter exists
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			if (logger.isErrorEnabled()) logger.error("cannot listen for the media player on port " + port + " ( " + e.getMessage() + " )");
			if (node != null) node.write2gui("[ERROR] cannot listen for the media player on port " + port);
		}
	}

	public void run() {
		while (running && serverSocket != null) {
			try {
				Socket s = serverSocket.accept();
				if (player != null) try { player.close(); } catch (IOException e) {}
				player = s;
				adapter.resendContentInfo();
				out = s.getOutputStream();
				if (node != null) node.write2gui("media player connected from " + s.getInetAddress().getHostAddress());
			} catch (IOException e) {
				if (running && logger.isErrorEnabled()) logger.error("cannot accept the media player ( " + e.getMessage() + " )");
			}
		}
	}

	public void close() {
		running = false;
		out = null;
		try { serverSocket.close(); } catch (Exception e) {}
		try { player.close(); } catch (Exception e) {}
	}
}
