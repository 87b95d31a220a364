/*
 * Keeps a node's traffic counters under the object's lock, both per neighbour key and in six
 * totals, and forwards each change to the registered GUI if one is set. Per-neighbour events
 * update the neighbour's count and the total, then push the new count and the totals to the GUI.
 * Duplicate counters notify the GUI, while the unknown, invalid and not-available counters are
 * only stored. Kilobyte totals are derived from the packet counts and the packet size.
 */
package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.gui.GUI;

import java.util.Hashtable;

/**
 * Counts what a node receives and sends, per neighbour ("ip:port") and in total, and passes
 * every change on to the GUI given by setGui.
 */
public class Statistic {

	// per neighbour counters, indexed by the constants below
	private static final int PACKETS_RECEIVED = 0, PACKETS_SENT = 1, REQUESTS_RECEIVED = 2, REQUESTS_SENT = 3,
			NOTIFICATIONS_RECEIVED = 4, NOTIFICATIONS_SENT = 5;

	/**
	 * Each key maps to a long[6] indexed by the kind constants; totals uses the same indices.
	 */
	private Hashtable<String, long[]> neighbourStats = new Hashtable<String, long[]>();
	private long[] totals = new long[6];
	private long duplicatePacketsReceived, duplicateNotificationsReceived, unknownPacketsReceived,
			unknownNotificationsReceived, invalidPacketsReceived, invalidNotificationsReceived, packetsNotAvailable;

	// bytes per packet; below 0 until the first packet sets it
	private int packetSize = -1;

	private GUI gui;

	public synchronized void setGui(GUI gui) {
		this.gui = gui;
	}

	/**
	 * A duplicate key keeps its existing counters, but the GUI is still asked to add the
	 * neighbour.
	 */
	public synchronized void addNeighbourStat(String key) {
		if (!neighbourStats.containsKey(key)) neighbourStats.put(key, new long[6]);
		if (gui != null) gui.addNeighbour(key);
	}

	/**
	 * The totals keep the events of a removed neighbour; only its own counters are dropped.
	 */
	public synchronized void removeNeighbourStat(String key) {
		neighbourStats.remove(key);
		if (gui != null) gui.removeNeighbour(key);
	}

	/**
	 * Counts one event of the given kind, for the neighbour when it is known and in the totals,
	 * and returns the neighbour's new count (the total's when the neighbour is unknown).
	 */
	private long inc(String key, int kind) {
		// Not synchronized itself: every caller is a synchronized method. The total counts even
		// for an unknown key. For example, if PACKETS_SENT is at 4 and the key has no entry, 5 is
		// returned and the GUI shows the total under that key.
		totals[kind]++;
		long[] n = neighbourStats.get(key);
		if (n == null) return totals[kind];
		return ++n[kind];
	}

	public synchronized void incPacketsReceivedFrom(String key) {
		long count = inc(key, PACKETS_RECEIVED);
		if (gui != null) { gui.updatePacketsReceived(key, count); gui.updateTotals(); }
	}

	public synchronized void incPacketsSentTo(String key) {
		long count = inc(key, PACKETS_SENT);
		if (gui != null) { gui.updatePacketsSent(key, count); gui.updateTotals(); }
	}

	public synchronized void incRequestsReceivedFrom(String key) {
		long count = inc(key, REQUESTS_RECEIVED);
		if (gui != null) { gui.updateRequestsReceived(key, count); gui.updateTotals(); }
	}

	public synchronized void incRequestsSentTo(String key) {
		long count = inc(key, REQUESTS_SENT);
		if (gui != null) { gui.updateRequestsSent(key, count); gui.updateTotals(); }
	}

	public synchronized void incNotificationsReceivedFrom(String key) {
		long count = inc(key, NOTIFICATIONS_RECEIVED);
		if (gui != null) { gui.updateNotificationsReceived(key, count); gui.updateTotals(); }
	}

	public synchronized void incNotificationsSentTo(String key) {
		long count = inc(key, NOTIFICATIONS_SENT);
		if (gui != null) { gui.updateNotificationsSent(key, count); gui.updateTotals(); }
	}

	public synchronized void incDuplicatePacketsReceived() {
		duplicatePacketsReceived++;
		if (gui != null) gui.updateDuplicatePacketsReceived(duplicatePacketsReceived);
	}

	public synchronized void incDuplicateNotificationsReceived() {
		duplicateNotificationsReceived++;
		if (gui != null) gui.updateDuplicateNotificationsReceived(duplicateNotificationsReceived);
	}

	/**
	 * This counter and the four below it are only stored and never reach the GUI.
	 */
	public synchronized void incUnknownPacketsReceived() {
		unknownPacketsReceived++;
	}

	public synchronized void incUnknownNotificationsReceived() {
		unknownNotificationsReceived++;
	}

	public synchronized void incInvalidPacketReceived() {
		invalidPacketsReceived++;
	}

	public synchronized void incInvalidNotificationReceived() {
		invalidNotificationsReceived++;
	}

	public synchronized void incPacketNotAvailable() {
		packetsNotAvailable++;
	}

	/**
	 * The RTT is passed to the GUI only and is not kept here.
	 */
	public synchronized void setRTTOf(String key, int rtt) {
		if (gui != null) gui.updateNeighbourRTT(key, rtt);
	}

	public synchronized int getPacketSize() {
		return packetSize;
	}

	public synchronized void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public synchronized long getTotalPacketsReceived() { return totals[PACKETS_RECEIVED]; }

	public synchronized long getTotalPacketsSent() { return totals[PACKETS_SENT]; }

	public synchronized long getTotalRequestsReceived() { return totals[REQUESTS_RECEIVED]; }

	public synchronized long getTotalRequestsSent() { return totals[REQUESTS_SENT]; }

	public synchronized long getTotalNotificationsReceived() { return totals[NOTIFICATIONS_RECEIVED]; }

	public synchronized long getTotalNotificationsSent() { return totals[NOTIFICATIONS_SENT]; }

	public synchronized long getDuplicatePacketsReceived() { return duplicatePacketsReceived; }

	public synchronized long getDuplicateNotificationsReceived() { return duplicateNotificationsReceived; }

	public synchronized long getTotalKBytesReceived() {
		// Integer division truncates. For example, 2048 packets of 1316 bytes give 2695168 / 1024
		// = 2632 KB. Before a packet size is set the result is 0.
		return packetSize < 0 ? 0 : totals[PACKETS_RECEIVED] * packetSize / 1024;
	}

	public synchronized long getTotalKBytesSent() {
		return packetSize < 0 ? 0 : totals[PACKETS_SENT] * packetSize / 1024;
	}

	/**
	 * Clears every counter and the packet size; the GUI stays registered.
	 */
	public synchronized void reset() {
		// Fresh objects replace the old table and array. The GUI gets only updateTotals, and its
		// neighbour entries are not removed here.
		neighbourStats = new Hashtable<String, long[]>();
		totals = new long[6];
		duplicatePacketsReceived = duplicateNotificationsReceived = unknownPacketsReceived = 0;
		unknownNotificationsReceived = invalidPacketsReceived = invalidNotificationsReceived = packetsNotAvailable = 0;
		packetSize = -1;
		if (gui != null) gui.updateTotals();
	}
}
