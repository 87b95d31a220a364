package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.peers.NEPNeighbour;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

/**
 * The nodes of one level, kept sorted by speed, slowest first; a source, at Integer.MAX_VALUE,
 * sits last. Two entries are the same node when IP and port match.
 */
@SuppressWarnings("serial")
public class SortedNeighbourList implements Serializable {

	private Vector<NEPNeighbour> elements = new Vector<NEPNeighbour>();

	/**
	 * Inserts before the first entry that is faster, so among equal speeds the newest comes last.
	 * Returns false when the node is already in the list.
	 */
	public synchronized boolean insert(NEPNeighbour n) {
		if (contains(n)) return false;
		int i = 0;
		while (i < elements.size() && elements.elementAt(i).getSpeed() <= n.getSpeed()) i++;
		elements.insertElementAt(n, i);
		return true;
	}

	public synchronized boolean remove(NEPNeighbour n) {
		NEPNeighbour stored = contains(n.getIp(), n.getPort());
		return stored != null && elements.remove(stored);
	}

	public synchronized boolean contains(NEPNeighbour n) {
		return contains(n.getIp(), n.getPort()) != null;
	}

	public synchronized NEPNeighbour contains(InetAddress ip, int port) {
		for (NEPNeighbour curN : elements) {
			if (curN.equals(ip, port)) return curN;
		}
		return null;
	}

	public synchronized NEPNeighbour elementAt(int i) {
		return elements.elementAt(i);
	}

	public synchronized int size() {
		return elements.size();
	}

	/**
	 * Index of the first entry at least as fast as speed; the last index when none is, -1 when
	 * the list is empty.
	 */
	public synchronized int findClosest(int speed) {
		for (int i = 0; i < elements.size(); i++) {
			if (elements.elementAt(i).getSpeed() >= speed) return i;
		}
		return elements.size() - 1;
	}
}
