package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NeighbourUnavailableException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.WrongProtocolMessageException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * task which sends HELLO message to neighbour and establishes it as new neighbour, if possible
 */
public class HelloTask extends Task {

	/**
	 * Both streams are set only by openConnection, so sendHello and getAnswer must follow it on
	 * the same task.
	 */
	private DataOutputStream outStream = null;
	private DataInputStream inStream = null;

	/**
	 * HelloTask constructor
	 * @param s source, sending the HELLO
	 * @param t target, receiving the HELLO
	 */
	public HelloTask(Node s, Neighbour t) {
		source = s;
		target = t;
	}

	/**
	 * task functionality
	 * <ol>
	 * <li> open connection </li>
	 * <li> send HELLO message </li>
	 * <li> get answer </li>
	 * </ol>
	 */
	@Override
	public void run() {

		if (logger.isDebugEnabled()) {
			logger.debug("HelloTask started with target " + target.getIp());
		}

		try {
			// All three steps share one socket and must run in this order.
			openConnection(); // establish connection

			sendHello();	  // send HELLO

			Neighbour newNeigh = getAnswer(); // get answer on sent HELLO, ACCEPT or REDIRECT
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
			try {
				source.printNeighbours();
				socket.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * opens the connection to a neighbour
	 * @throws NeighbourUnavailableException
	 */
	public void openConnection() throws NeighbourUnavailableException {
		try {
			socket = new Socket(target.getIp(), target.getPort());

			inStream = new DataInputStream(socket.getInputStream());
			outStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			// The original IOException text is dropped; the message names only the target IP.
			throw new NeighbourUnavailableException("cannot connect to neighbour " + target.getIp());
		}
	}

	/**
	 * closes the connection to a neighbour
	 */
	public void closeConnection() {
		try {
			socket.close();
		} catch (Exception e) {}
	}

	/**
	 * sends a HELLO message containing this node's own address
	 * @throws IOException
	 */
	public void sendHello() throws IOException {
		try {
			// HELLO layout: type byte 5, own IP written by Utilities.writeIP, then own port as a
			// 4-byte int.
			outStream.writeByte(5); // HELLO message type

			Utilities.writeIP(source.getIp(), outStream);
			outStream.writeInt(source.getPort());
			outStream.flush();

			if (logger.isInfoEnabled()) {
				logger.info("HELLO message sent to " + target.getIp().getHostAddress() + ":" + target.getPort());
			}
		} catch (IOException e) {
			throw new IOException("cannot send HELLO message to " + target.getIp());
		}
	}

	/**
	 * gets the answer on a HELLO message, that is either ACCEPT or REDIRECT
	 * @return the new Neighbour
	 * @throws WrongProtocolMessageException
	 * @throws IOException
	 */
	public Neighbour getAnswer() throws WrongProtocolMessageException, IOException {
		try {
			byte type = inStream.readByte();

			switch (type) {
			case 6: // ACCEPT message type
				InetAddress remoteIp = Utilities.readIP(inStream);
				int remotePort = inStream.readInt();
				// ACCEPT and REDIRECT both carry IP, port, packet size and bitrate, in this order.
				int packetSize = inStream.readInt();
				int bitrate = inStream.readInt();

				// An ACCEPT counts only if the address inside it equals the target that was asked;
				// otherwise null is returned and nothing is added.
				if (remoteIp.equals(target.getIp()) && remotePort == target.getPort()) { // received ACCEPT from correct target
					if(logger.isInfoEnabled()) {
						logger.info("ACCEPT message received from " + remoteIp.getHostAddress() + ":" + remotePort);
					}

					// -1 means not set yet, so the first answer received fixes packet size and
					// bitrate and later answers never overwrite them.
					if (source.getPacketSize() == -1) {
						source.setPacketSize(packetSize);
					}
					if (source.getBitrate() == -1) {
						source.setBitrate(bitrate);
					}

					return new Neighbour(remoteIp, remotePort);
				}
				return null;
			case 7: // REDIRECT message type
				remoteIp = Utilities.readIP(inStream);
				remotePort = inStream.readInt();
				packetSize = inStream.readInt();
				bitrate = inStream.readInt();
				if(logger.isInfoEnabled()) {
					logger.info("REDIRECT message received from " + socket.getInetAddress().getHostAddress());
				}
				if(logger.isDebugEnabled()) {
					logger.debug(target.getIp().getHostAddress() + " has redirected me to be a direct neighbour of " + remoteIp.getHostAddress());
				}

				if (source.getPacketSize() == -1) {
					source.setPacketSize(packetSize);
				}
				if (source.getBitrate() == -1) {
					source.setBitrate(bitrate);
				}

				// REDIRECT returns the node named in the message rather than the target, and no
				// address check is made here.
				return new Neighbour(remoteIp, remotePort);
			default:
				throw new WrongProtocolMessageException("wrong message type received: " + type);
			}
		} catch (IOException e) {
			// Any read failure, including the stream ending early, is reported as this message
			// naming the target.
			throw new IOException("cannot get answer on HELLO message from " + target.getIp());
		}
	}
}
