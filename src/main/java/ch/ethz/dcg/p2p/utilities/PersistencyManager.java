package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.exceptions.PersistencyManagerException;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Saves the state of the network entry point to a file in the working directory after each
 * change, and puts it back on recovery.
 */
public class PersistencyManager {

	private static final File STATE_FILE = new File("nep.state");

	private NetworkEntryPoint nep;

	public PersistencyManager(NetworkEntryPoint nep) {
		this.nep = nep;
	}

	/**
	 * Writes the levels with their nodes (a level's source is the node of type 15 in it), the
	 * neighbour settings, the stream type and the minimum speed.
	 */
	public void writeCurrentState() throws PersistencyManagerException {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STATE_FILE));
			try {
				synchronized (nep) {
					out.writeObject(nep.getLevels());
					out.writeInt(nep.getNInitNeighbours());
					out.writeInt(nep.getMinNeighs());
					out.writeInt(nep.getMaxNeighs());
					out.writeByte(nep.getStreamType());
					out.writeInt(nep.getMinSpeed());
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PersistencyManagerException("cannot write the state to " + STATE_FILE + " ( " + e.getMessage() + " )");
		}
	}

	/**
	 * Reads the whole saved state first, then hands it to the NEP, so the writes its setters make
	 * never see half a state.
	 */
	@SuppressWarnings("unchecked")
	public void recoverLastState() throws PersistencyManagerException {
		if (!recoveryPossible()) throw new PersistencyManagerException("no saved state in " + STATE_FILE);
		Hashtable<Integer, SortedNeighbourList> levels;
		int nInitNeighbours, minNeighs, maxNeighs, minSpeed;
		byte streamType;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(STATE_FILE));
			try {
				levels = (Hashtable<Integer, SortedNeighbourList>) in.readObject();
				nInitNeighbours = in.readInt();
				minNeighs = in.readInt();
				maxNeighs = in.readInt();
				streamType = in.readByte();
				minSpeed = in.readInt();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PersistencyManagerException("cannot read the state from " + STATE_FILE + " ( " + e.getMessage() + " )");
		} catch (ClassNotFoundException e) {
			throw new PersistencyManagerException("invalid state in " + STATE_FILE + " ( " + e.getMessage() + " )");
		}
		nep.setLevels(levels);
		for (SortedNeighbourList peers : levels.values()) {
			for (int i = 0; i < peers.size(); i++) {
				if (peers.elementAt(i).getNodeType() == 15) nep.insertSource(peers.elementAt(i));
			}
		}
		nep.setNInitNeighbours(nInitNeighbours);
		nep.setMinNeighs(minNeighs);
		nep.setMaxNeighs(maxNeighs);
		nep.setStreamType(streamType);
		nep.setMinSpeed(minSpeed);
	}

	public boolean recoveryPossible() {
		return STATE_FILE.isFile();
	}
}
