/*
 * Serves one TCP connection at the network entry point by reading its type byte, then admitting or
 * refusing a joining node, or running the BYE or info handler in this same thread. A JOIN is
 * checked first for software version. A source must then find its level free and any other node
 * must meet the speed floor. An admitted node is inserted and answered with the neighbour limits,
 * the stream type and its initial neighbours, and the socket is closed however handling ends.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.peers.NEPNeighbour;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Handles one connection to the network entry point: JOIN, BYE or an info request.
 */
public class NEPJoinByeHandler extends Task {

	/**
	 * A joining node's version bytes must equal this string exactly; otherwise it is answered with
	 * 23 followed by these bytes.
	 */
	private static final String VERSION = "0.2";

	private NetworkEntryPoint nep;

	public NEPJoinByeHandler(Socket socket, NetworkEntryPoint nep) {
		this.socket = socket;
		this.nep = nep;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte type = in.readByte();
			switch (type) {
			case 1: // JOIN
				handleJoin(in, new DataOutputStream(socket.getOutputStream()));
				break;
			case 19: // BYE
				// The delegate runs synchronously, so the finally below closes the socket only
				// after it returns.
				new ByeHandler(socket, null, nep).run();
				break;
			case 64: // info request
				new ReportStatisticHandler(socket, null, nep).run();
				break;
			default:
				if (logger.isErrorEnabled()) logger.error("invalid message type received " + type);
			}
		} catch (IOException e) {
			if (logger.isErrorEnabled()) logger.error("cannot handle connection from " + socket.getInetAddress().getHostAddress() + " ( " + e.getMessage() + " )");
		} finally {
			try { socket.close(); } catch (IOException e) {}
		}
	}

	private void handleJoin(DataInputStream in, DataOutputStream out) throws IOException {
		InetAddress ip = socket.getInetAddress();
		int port = in.readInt();
		int speed = in.readInt();
		byte nodeType = in.readByte();
		byte streamType = 112;
		// Only a source (type 15) sends a stream type byte; for other nodes the byte is absent
		// from the message.
		if (nodeType == 15) streamType = in.readByte();
		// the version bytes have neither length nor terminator: take what one read returns
		byte[] v = new byte[255];
		int len = in.read(v);
		String version = len > 0 ? new String(v, 0, len) : "";
		if (logger.isInfoEnabled()) logger.info("JOIN message received from " + ip.getHostAddress() + ":" + port);

		if (!VERSION.equals(version)) {
			out.writeByte(23); // SOFTWAREVERSIONMISMATCH
			out.write(VERSION.getBytes());
			out.flush();
			nep.write2gui("node " + ip.getHostAddress() + ":" + port + " refused: version " + version);
			return;
		}

		NEPNeighbour node = new NEPNeighbour(ip, port, nodeType, speed);
		if (nodeType == 15) {
			int level = node.getLevel();
			// a source re-joining its own level is admitted again
			NEPNeighbour known = nep.containsNEPNeighbourAtLevel(ip, port, level);
			// Refused only when the level already has a source and this ip:port is not a type-15
			// entry there; a source reconnecting is found with type 15 and passes, a source at a
			// new address gets DUPLICATEHOST.
			if (nep.containsSource(level) && (known == null || known.getNodeType() != 15)) {
				out.writeByte(17); // DUPLICATEHOST
				out.flush();
				nep.write2gui("source " + ip.getHostAddress() + ":" + port + " refused: level " + level + " has a source");
				return;
			}
			nep.createLevel(level);
			nep.insertSource(node);
			nep.setStreamType(streamType);
			nep.insertNEPNeighbour(node);
		} else {
			// Example: a minimum speed of 100 and a required capacity of 3 give a floor of 300, so
			// a peer announcing 250 gets TOOSLOW.
			if (speed < nep.getMinSpeed() * nep.getCapacityRequired()) {
				out.writeByte(18); // TOOSLOW
				out.flush();
				nep.write2gui("peer " + ip.getHostAddress() + ":" + port + " refused: too slow");
				return;
			}
			nep.insertNEPNeighbour(node);
		}

		// The reply is type 2, min and max neighbours, the stream type byte, the neighbour count,
		// then the IP and port of each neighbour.
		Vector<Neighbour> initNeighbours = nep.getInitNeighbours(node);
		out.writeByte(2); // INITNEIGHBOURS
		out.writeInt(nep.getMinNeighs());
		out.writeInt(nep.getMaxNeighs());
		out.writeByte(nep.getStreamType());
		out.writeInt(initNeighbours.size());
		for (Neighbour curN : initNeighbours) {
			Utilities.writeIP(curN.getIp(), out);
			out.writeInt(curN.getPort());
		}
		out.flush();
		if (logger.isInfoEnabled()) logger.info("INITNEIGHBOURS message sent to " + ip.getHostAddress() + ":" + port);
		nep.printNeighbours();
	}
}
