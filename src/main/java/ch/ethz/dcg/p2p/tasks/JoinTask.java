package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.JoinException;
import ch.ethz.dcg.p2p.exceptions.NeighbourUnavailableException;
import ch.ethz.dcg.p2p.exceptions.NepUnavailableException;
import ch.ethz.dcg.p2p.exceptions.NoInitNeighboursException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.WrongProtocolMessageException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * task for sending a JOIN message to the p2p network entry point / introducer node
 */
public class JoinTask extends Task {

	private static final String VERSION = "0.2"; // software version

	DataInputStream inStream; // for reading from NEP
	DataOutputStream outStream; // for writing to NEP

	int speed;

	InetAddress nepAddress; // NetworkEntryPoint address
	byte nodeType;

	/**
	 * Default stream type. It is sent only when nodeType is 15.
	 */
	byte streamType = 112;

	Vector<Neighbour> candidates = new Vector<Neighbour>();

	/**
	 * JoinTask constructor
	 * @param source Node from which the JOIN message originates
	 * @param nepAddress network entry point address
	 * @param speed internet connection speed that node has
	 * @param nodeType (source/peer)
	 */
	public JoinTask (Node source, InetAddress nepAddress, int speed, byte nodeType) {
		this.source = source;
		this.nepAddress = nepAddress;
		this.speed = speed;
		this.nodeType = nodeType;
	}


	/**
	 * Same as the other constructor, but also sets the stream type written into JOIN when nodeType
	 * is 15.
	 */
	public JoinTask (Node source, InetAddress nepAddress, int speed, byte nodeType, byte streamType) {
		this.source = source;
		this.nepAddress = nepAddress;
		this.speed = speed;
		this.nodeType = nodeType;
		this.streamType = streamType;
	}

	/**
	 * task functionality
	 * <ol>
	 * <li> open the connection to network entry point </li>
	 * <li> send the JOIN message </li>
	 * <li> get the answer (INITNEIGHBOURS / DUPLICATEHOST / TOOSLOW / SOFTWAREVERSIONMISMATCH) </li>
	 * <li> in case of INITNEIGHBOURS: say HELLO to all of them and add ACCEPTing ones as neighbours </li>
	 * </ol>
	 */
	@Override
	public
	void run() {

		if (logger.isDebugEnabled()) {
			logger.debug("JoinTask started");
		}

		try {
			openConnectionToNep();   // open a connection to the NetworkEntryPoint

			sendJOIN();              // send JOIN message

			// False means the NEP refused the join or INITNEIGHBOURS failed a check. True is
			// returned even if no later HELLO gets accepted.
			if(getAnswer()) {        // read and interpret answer from NetworkEntryPoint
				// if INITNEIGHBOURS: proceed with Hello task
				sayHelloToInitNeighbours(); // send HELLO message to initial neighbours

				// Only a Peer builds its depacketizer and output adapter, and only after the
				// initial neighbours have been tried.
				if(source instanceof Peer) {
					Peer p = (Peer) source;
					p.initDePacketizer();
					p.initOutputAdapter();
				}

				source.printNeighbours();
				// notify requires holding source's monitor. It wakes one thread waiting on source,
				// and only on the successful join path.
				synchronized(source) {
					source.notify();
				}
			}
		} catch (NepUnavailableException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal("NetworkEntryPoint unavailable ( " + e.getMessage() + " )");
			}
			source.setStatus("error");
			source.write2gui("[ERROR] network entry point unavailable ( " + e.getMessage() + " )");
		} catch (JoinException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal("join failed ( " + e.getMessage() + " )");
			}
			source.write2gui("[ERROR] join failed ( " + e.getMessage() + " )");
		} catch (WrongProtocolMessageException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal(e.getMessage());
			}
			source.setStatus("error");
			source.write2gui("[ERROR] " + e.getMessage());
		} catch (NoInitNeighboursException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal(e.getMessage());
			}
			// For a Source, an empty initial set is only logged; its status is left unchanged.
			if (!(source instanceof Source)) { // for peers this is an error
				source.setStatus("error");
				source.write2gui("[ERROR] " + e.getMessage());
			}
		} catch (Exception e) {
			if (logger.isFatalEnabled()) {
				logger.fatal("join failed (" + e.getMessage() + " )");
			}
			source.setStatus("error");
			source.write2gui("[ERROR] join failed ( " + e.getMessage() + " )");
		} finally {
			try {
				socket.close();
			} catch (Exception e) {}
		}
	}

	// open a connection to the NetworkEntryPoint
	private void openConnectionToNep() throws NepUnavailableException {
		try {
			// Same NEP port that ByeTask uses.
			socket = new Socket(nepAddress, 65000);

			inStream = new DataInputStream(socket.getInputStream());
			outStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			try {
				socket.close();
			} catch (Exception e1) {}
			throw new NepUnavailableException(e.getMessage());
		}
	}

	// send a JOIN message to NetworkEntryPoint
	private void sendJOIN() throws JoinException {
		try {
			// JOIN layout: type byte 1, own port int, speed int, node type byte, the stream type
			// byte only when nodeType is 15, then the version bytes with no length prefix or
			// terminator, encoded in the platform default charset.
			outStream.writeByte(1);       // JOIN byte
			outStream.writeInt(source.getPort());

			outStream.writeInt(speed);    // access speed to internet

			outStream.writeByte(nodeType); // source or peer
			if (nodeType == 15) {
				outStream.writeByte(streamType);
			}

			outStream.write(VERSION.getBytes());
			outStream.flush();

			if (logger.isInfoEnabled()) {
				logger.info("JOIN message sent to " + socket.getInetAddress().getHostAddress());
			}
		} catch (IOException e) {
			throw new JoinException(e.getMessage());
		}
	}

	// get the Network Entry Point's answer and interpret it
	private boolean getAnswer() throws WrongProtocolMessageException, JoinException, NoInitNeighboursException {

		try {
			byte type = inStream.readByte();

			switch (type) {
			case 2: // INITNEIGHBOURS
				if (logger.isInfoEnabled()) {
					logger.info("INITNEIGHBOURS message received from " + socket.getInetAddress().getHostAddress());
				}
				// Only "configured" becomes "connected". Any other status, such as "error", is
				// left as it is.
				if (source.getStatus().equals("configured")) {
					source.setStatus("connected");
				}

				source.write2gui("successfully (re-)connected to the p2p network");
				break;
			case 17: // DUPLICATEHOST
				if (logger.isFatalEnabled()) {
					logger.fatal("a source with this speed already exists; cannot join");
				}
				source.setStatus("error");
				source.write2gui("[ERROR] duplicate host; cannot join");
				return false;
			case 18: // TOOSLOW
				if (logger.isFatalEnabled()) {
					logger.fatal("too slow to join network; try again later");
				}
				source.setStatus("error");
				source.write2gui("[ERROR] too slow to join; try again later as speed requirements may vary");
				source.errorDialog("Your Internet connection is too slow for this stream.\nPlease try again later as speed requirements may vary.", "Connection too slow");
				return false;
			case 23: // SOFTWAREVERSIONMISMATCH
				byte[] v = new byte[255];
				// The version is whatever a single read returns, at most 255 bytes.
				int len = inStream.read(v);
				String version = new String(v, 0, len);

				if (logger.isFatalEnabled()) {
					logger.fatal("invalid software version: " + version + " is required for this network but this is " + VERSION);
				}
				source.setStatus("error");
				source.write2gui("invalid software version: " + version + " is required for this network but this is " + VERSION);
				source.errorDialog("Version " + version + " required (this is " + VERSION + ")\n\n Please install the required version to join this network.", "Software Version Mismatch");
				return false;
			default:
				throw new WrongProtocolMessageException("wrong message type received: " + type);
			}
		} catch (IOException e) {
			throw new JoinException(e.getMessage());
		}

		try {
			// INITNEIGHBOURS message received, continue
			InetAddress ip = null;
			int port = 0;

			// INITNEIGHBOURS body after the type byte: min int, max int, stream type byte, count
			// int, then count IP/port pairs.
			int minNeighs = inStream.readInt();
			int maxNeighs = inStream.readInt();

			// consistency check
			if (minNeighs < 0 || minNeighs > maxNeighs) {
				return false;
			}

			source.setMinNeighs(minNeighs);
			if (maxNeighs < 0) {
				return false;
			}
			source.setMaxNeighs(maxNeighs);

			// stream format check
			byte streamType = inStream.readByte();
			// Only 113 and 114 are accepted. Any other value returns false after the neighbour
			// limits have already been stored.
			switch(streamType) {
			case 113:
				source.setStreamType(streamType);
				break;
			case 114:
				source.setStreamType(streamType);
				break;
			default:
				return false;
			}

			// INITNEIGHBOURS message can contain neighbours
			int n = inStream.readInt();
			// Zero is checked before clamping, so an empty list raises NoInitNeighboursException.
			// With a maximum of 0 and a non-zero count, the count clamps to 0 and true is returned
			// with no candidates.
			if(n == 0) {
				throw new NoInitNeighboursException("set of initial neighbours is empty");
			}
			// For example, 8 received with a maximum of 5 means 5 pairs are read and the rest are
			// left unread.
			if (n > source.getMaxNeighs()) {
				n = source.getMaxNeighs(); // minimum of number of received neighbours and max neighs
			}
			if(n < 0) {
				throw new JoinException("invalid number of initial neighbours received");
			}
			for (int i = 0; i < n; i++) {
				ip = Utilities.readIP(inStream);
				port = inStream.readInt();

				candidates.add(new Neighbour(ip, port));
			}
		} catch (IOException e) {
			throw new JoinException(e.getMessage());
		}
		return true;
	}

	// try making connection with the initial neighbours
	private void sayHelloToInitNeighbours() throws NodeNotConfiguredException {
		for(Neighbour curN : candidates) { // test candidates and check for readiness
			// Skips this node itself and anyone already a neighbour. A failed HELLO is logged and
			// the loop goes on to the next candidate.
			if (!matchesSource(curN) && !source.hasNeighbour(curN.getIp(), curN.getPort())) {

				HelloTask hello = new HelloTask(source, curN);
				try {
					hello.openConnection();
					hello.sendHello();

					Neighbour newNeigh = hello.getAnswer();
					if (newNeigh != null) {
						source.addNeighbour(newNeigh);
					}
				} catch (NeighbourUnavailableException e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage());
					}
				} catch (IOException e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage());
					}
				} catch (WrongProtocolMessageException e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage());
					}
				} catch (NodeNotConfiguredException e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage());
					}
				} finally {
					hello.closeConnection();
				}
			}
		}
		source.printNeighbours();
	}

	// test if a Neighbour matches this node
	private boolean matchesSource(Neighbour n) {
		// Uses InetAddress equality plus port, so the node's own entry in the NEP's list is
		// recognised.
		if (n.getIp().equals(source.getIp()) && n.getPort() == source.getPort()) {
			return true;
		}
		return false;
	}
}
