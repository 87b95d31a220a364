package ch.ethz.dcg.p2p.tasks;

import ch.ethz.dcg.p2p.exceptions.NeighbourUnavailableException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.WrongProtocolMessageException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Source;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * task which gets replacement or new neighbours in case a neighbour has closed connection
 */
public class GetNewNeighboursTask extends Task {

	/**
	 * Keyed by "ip:port", so a peer reported by several neighbours is stored and tried only once.
	 */
	private Hashtable<String, Neighbour> candidates = new Hashtable<String, Neighbour>(); // neighbours a node could possibly add
	private String sourceKey; // "ip:port" key of this node
	private String removedKey; // "ip:port" key of removed neighbour

	/**
	 * GetNewNeighboursTask constructor
	 * @param source this node
	 * @param leavingIp IP of leaving neighbour
	 * @param leavingPort port of leaving neighbour
	 */
	public GetNewNeighboursTask(Node source, InetAddress leavingIp, int leavingPort) {
		this.source = source;
		sourceKey = source.getIp().getHostAddress() + ":" + source.getPort();
		removedKey = leavingIp.getHostAddress() + ":" + leavingPort;
	}

	/**
	 * task functionality
	 * <ol>
	 * <li> for every neighbour: get its neighbours </li>
	 * <li> if new neighbours found and node has spare capacity: try them as new neighbours </li>
	 * <li> if still not enough neighbours: re-join the network </li>
	 * </ol>
	 */
	@Override
	public void run() {

		if (logger.isDebugEnabled()) {
			logger.debug("GetNewNeighboursTask started");
		}

		try {
			// A Source never probes candidates; it always re-joins at the NEP and stops here.
			if(source instanceof Source) { // source: re-join
				source.joinNetwork();
				source.write2gui("getting currently fastest neighbours from the Network Entry Point");
				return;
			}

			// Each neighbour is asked over its own connection. One that fails or answers wrongly
			// just adds no candidates.
			for(Neighbour curN : source.getNeighboursCopy()) { // for every neighbour get its neighbours
				getNeighboursOf(curN);
			}

			// Empty means no neighbour reported a peer other than this node or the one that left.
			if (candidates.isEmpty()) { // no candidates found => network is too small => re-join
				if (logger.isDebugEnabled()) {
					logger.debug("no new neighbours left; re-joining at the NetworkEntryPoint");
				}
				source.joinNetwork();
				return;
			}

			Iterator<Neighbour> it = candidates.values().iterator();
			// Probing stops as soon as hasSpareCapacity is false, leaving the remaining candidates
			// untried. The order follows Hashtable iteration, not the order in which candidates
			// were reported.
			while (it.hasNext() && source.hasSpareCapacity()) { // test candidates and check for readiness
				Neighbour curN = it.next();

				// send HELLO messages to candidates
				HelloTask hello = new HelloTask(source, curN);
				try {
					hello.openConnection();
					hello.sendHello();

					Neighbour newNeigh = hello.getAnswer();
					// Null means the ACCEPT named a different address than the one asked. A
					// REDIRECT yields the node named in it, and that node is added as returned.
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
				} finally {
					// Runs whether or not the exchange succeeded, so every candidate's socket is
					// closed before the next is tried.
					hello.closeConnection();
				}
			}

			// Checked after probing, so a node still short of neighbours falls back to a full
			// re-join.
			if (!source.hasEnoughNeighbours()) { // test if network is just too small => re-join
				if (logger.isDebugEnabled()) {
					logger.debug("not enough new neighbours found; re-joining at the NetworkEntryPoint");
				}
				source.joinNetwork();
			}
		} catch (NodeNotConfiguredException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * asks a neighbour for its neighbours
	 * @param n neighbour to ask
	 */
	private void getNeighboursOf(Neighbour n) {

		Socket socket = null;
		DataOutputStream out = null;
		DataInputStream in = null;

		try {
			socket = new Socket(n.getIp(), n.getPort());
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());

			out.writeByte(84); // DIRECTREPORTNEIGHBOURS message type
			out.flush();

			if (logger.isInfoEnabled()) {
				logger.info("DIRECTREPORTNEIGHBOURS message sent to " + n.getIp().getHostAddress() + ":" + n.getPort());
			}

			receiveNeighbours(in);
		} catch (IOException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal(e.getMessage());
			}
		} catch (WrongProtocolMessageException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * receives a DIRECTNEIGHBOURS message = get candidates
	 * @param in DataInputStream to read from
	 * @throws IOException
	 * @throws WrongProtocolMessageException
	 */
	private void receiveNeighbours(DataInputStream in) throws IOException, WrongProtocolMessageException {
		byte type = in.readByte();

		if(type != 85) { // DIRECTNEIGHBOURS
			throw new WrongProtocolMessageException("wrong message type received: " + type);
		}

		if (logger.isInfoEnabled()) {
			logger.info("DIRECTNEIGHBOURS message received");
		}

		int n = in.readInt();
		// The count is clamped before the sign check. For example, 10 reported with a maximum of 4
		// means only 4 pairs are read; the rest stay unread on a socket that is then closed.
		if (n > source.getMaxNeighs()) { // minimum of number of received neighbours and max neighs
			n = source.getMaxNeighs();
		}
		// A negative count rejects this neighbour's whole reply. Candidates already collected from
		// other neighbours are kept.
		if(n < 0) {
			throw new IOException("invalid number of neighbours received");
		}
		while(n > 0) {
			InetAddress neighbourIp = Utilities.readIP(in);
			int neighbourPort = in.readInt();

			addCandidate(neighbourIp, neighbourPort);
			n--;
		}
	}

	/**
	 * adds one possible neighbour to the list of candidates
	 * @param ip candidate IP
	 * @param port candidate port
	 */
	private void addCandidate(InetAddress ip, int port) {
		String key = ip.getHostAddress() + ":" + port;
		// Self, the neighbour that left and duplicates are filtered here, so every caller of
		// addCandidate gets the same rules.
		if (!key.equals(sourceKey)            // don't add myself
				&& !key.equals(removedKey)        // don't add the neighbour who just has left
				&& !candidates.containsKey(key)) { // don't add if candidate just previously registered

			candidates.put(key, new Neighbour(ip, port));

			if (logger.isDebugEnabled()) {
				logger.debug(ip.getHostAddress() + ":" + port + " added to possible new neighbours");
			}
		}
	}
}
