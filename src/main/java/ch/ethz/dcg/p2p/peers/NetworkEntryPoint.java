/*
 * Runs a network entry point that accepts TCP connections on port 65000 and hands each one to a
 * join/bye handler on a thread pool. It keeps known peers grouped into speed levels, allows one
 * source per level and keeps running speed averages per level. Handlers call the synchronized
 * insert, remove and lookup methods, and getInitNeighbours picks reachable peers from a joining
 * node's level as its first neighbours. Most changes to levels, sources and settings are saved
 * through the PersistencyManager, which the recovering constructors read back. run blocks in its
 * accept loop until stop closes the socket.
 */
package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.exceptions.PersistencyManagerException;
import ch.ethz.dcg.p2p.gui.NEPGUI;
import ch.ethz.dcg.p2p.handlers.NEPJoinByeHandler;
import ch.ethz.dcg.p2p.utilities.DummyNode;
import ch.ethz.dcg.p2p.utilities.PersistencyManager;
import ch.ethz.dcg.p2p.utilities.SortedNeighbourList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkEntryPoint implements Runnable {
	
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Possible values of status; nothing in this class sets status, so callers choose among them.
	 */
	public static final String idle = "idle";
	public static final String configured = "configured";
	public static final String connected = "connected";
	
	// indicates the current node's working mode
	protected String status = idle;
	
	/**
	 * The cached pool starts a new thread when none is idle, so every accepted connection gets its
	 * own handler right away.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	
	InetAddress nepIp = null;
	
	private ServerSocket serverSocket;
	
	/**
	 * Keyed by a level's minimum speed; each list holds the peers assigned to that level by
	 * findLevel.
	 */
	private Hashtable<Integer, SortedNeighbourList> levels = new Hashtable<Integer, SortedNeighbourList>();

	// to each level corresponds a source node
	private Hashtable<Integer, NEPNeighbour> sources = new Hashtable<Integer, NEPNeighbour>();
	/**
	 * Upper bound on how many peers getInitNeighbours returns.
	 */
	private int nInitNeighbours = 3;		// number of initial neighbours
	
	private int minNeighs = 2;
	private int maxNeighs = 6;
	
	private int pingTimeout = 3000;	// ping timeout
	
	// computation of average speeds attained
	private Hashtable<Integer, int[]> avgSpeeds = new Hashtable<Integer, int[]>();
	
	// streaming protocol; 112 until it has been set
	private byte streamType = 112;
	
	// minimum level among those available
	private int minSpeed = Integer.MAX_VALUE;
	
	// a node needs this factor times a level's speed to join that level
	private float capacityRequired = 1.3f;
	
	/**
	 * Volatile so that a stop call from another thread is seen by the accept loop in run.
	 */
	private volatile boolean running;
	
	// GUI specific
	private NEPGUI gui;
	
	private PersistencyManager persistencyManager;

	
	public NetworkEntryPoint(NEPGUI gui) {
		this.gui = gui;
		// Created first in every constructor because recover and writeStatePersistently both go
		// through it.
		persistencyManager = new PersistencyManager(this);
	}
	
	public NetworkEntryPoint(int nInitNeighbours, int minNeighs, int maxNeighs, boolean recover) {
		persistencyManager = new PersistencyManager(this);
		// A successful recovery returns early, so the recovered settings are kept and the
		// arguments are ignored.
		if (recover) {
			// returns true if some previous status has been recovered
			boolean success = recover();
			// if nothing recovered, continue as if recover was not required
			if (success) {
				return;
			}
		}
		this.nInitNeighbours = nInitNeighbours;
		this.minNeighs = minNeighs;
		this.maxNeighs = maxNeighs;
	}
	

	public NetworkEntryPoint(String ip, int nInitNeighbours, int minNeighs, int maxNeighs, boolean recover) {
		persistencyManager = new PersistencyManager(this);
		if (recover) {
			// returns true if some previous status has been recovered
			boolean success = recover();
			// if nothing recovered, continue as if recover was not required
			if (success) {
				return;
			}
		}
		// If the host cannot be resolved, all three neighbour counts keep their defaults and nepIp
		// stays null, so run listens on all local addresses.
		try {
			this.nepIp = InetAddress.getByName(ip);
			this.nInitNeighbours = nInitNeighbours;
			this.minNeighs = minNeighs;
			this.maxNeighs = maxNeighs;
		} catch (UnknownHostException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal("unknown host " + ip);
			}
		}
	}
	
	public void run() {
		try {
			if (nepIp != null) {
				// Backlog of 50 pending connections, bound only to the configured address.
				serverSocket = new ServerSocket(65000, 50, nepIp);
			} else {
				serverSocket = new ServerSocket(65000);
			}
		} catch (IOException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal("cannot open ServerSocket; stopping");
			}
			return;
		}
		running = true;
		if (logger.isDebugEnabled()) {
			logger.debug("NetworkEntryPoint running");
		}
		// Each accepted socket goes to a separate handler, so this thread returns to accept at
		// once. After stop closes the socket, accept throws, the error is logged and the loop ends
		// because running is false.
		while (running) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("waiting for incoming connections");
				}
				threadPool.execute(new NEPJoinByeHandler(serverSocket.accept(), this));
				if (logger.isDebugEnabled()) {
					logger.debug("new incoming connection accepted, handler started");
				}
			} catch (IOException e) {
				if (logger.isFatalEnabled()) {
					logger.fatal("cannot accept socket connection ( " + e.getMessage() + " )");
				}
			}
		}
	}
	
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Sources are keyed by their level, so a second source offering the same level is refused and
	 * false is returned.
	 */
	public synchronized boolean insertSource(NEPNeighbour newSource) {
		int sourceKey = newSource.getLevel();
		if (!sources.containsKey(sourceKey)) {
			sources.put(sourceKey, newSource);
			writeStatePersistently();
			return true;
		}
		return false;
	}
	
	private synchronized boolean removeSource(int level) {
		if (sources.containsKey(level)) {
			sources.remove(level);
			writeStatePersistently();
			return true;
		}
		return false;
	}
	
	public synchronized boolean containsSource(Integer level) {
		return sources.containsKey(level);
	}
	
	/**
	 * A node whose speed fits no level maps to 0, which has no list unless a level 0 was created,
	 * so it is refused.
	 */
	public synchronized boolean insertNEPNeighbour(NEPNeighbour n) {
		int levelSpeed = findLevel(n);
		if (levels.containsKey(levelSpeed)) {
			SortedNeighbourList peers = levels.get(levelSpeed);
			if (!peers.contains(n)) {
				boolean result = peers.insert(n);
				if (result) {
					// A source's speed is forced to Integer.MAX_VALUE, so its level is averaged in
					// place of its speed to keep the sums finite.
					if (n.getNodeType() == 15) {
						updateAvgSpeeds(levelSpeed, n.getLevel());
					} else {
						updateAvgSpeeds(levelSpeed, n.getSpeed());
					}
					if (logger.isDebugEnabled()) {
						logger.debug("NEPNeighbour " + n.getIp().getHostAddress() + ":" + n.getPort() + 
								" inserted at level " + levelSpeed);
					}
					writeStatePersistently();
				} else if (logger.isDebugEnabled()) {
					logger.debug("NEPNeighbour " + n.getIp().getHostAddress() + ":" + n.getPort() + 
							" has re-joined");					
				}
				return result;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Searches every level and removes only the first match; sources are left untouched.
	 */
	public synchronized boolean removeNEPNeighbour(InetAddress ip, int port) {
		for (SortedNeighbourList peers : levels.values()) {
			NEPNeighbour n = peers.contains(ip, port);
			if (n != null) {
				peers.remove(n);
				writeStatePersistently();
				if (logger.isDebugEnabled()) {
					logger.debug("NEPNeighbour " + ip.getHostAddress() + ":" + port + " removed");
				}
				return true;
			}
		}
		return false;
	}
	
	public synchronized NEPNeighbour containsNEPNeighbour(InetAddress ip, int port) {
		for (SortedNeighbourList peers : levels.values()) {
			NEPNeighbour n = peers.contains(ip, port);
			if (n != null) {
				return n;
			}
		}
		return null;
	}
	
	public synchronized NEPNeighbour containsNEPNeighbourAtLevel(InetAddress ip, int port, int level) {
		if (!levels.containsKey(level)) {
			return null;
		}
		SortedNeighbourList peers = levels.get(level);
		return peers.contains(ip, port);
	}
	
	/**
	 * Returns an empty list, never null. Each candidate is pinged while the lock is held, so other
	 * synchronized calls wait for the pings. Unreachable peers are removed from the cache.
	 */
	public synchronized Vector<Neighbour> getInitNeighbours(NEPNeighbour n) {
		Vector<Neighbour> result = new Vector<Neighbour>();
		int leftOut = 0;
		int levelSpeed = findLevel(n);
		if (levels.containsKey(levelSpeed)) {
			SortedNeighbourList peers = levels.get(levelSpeed);
			if (peers.size() == 0) {
				// never return null!
				return result;
			}
			// if source, select neighbours starting from the end of the list
			if (n.getNodeType() == 15) {
				NEPNeighbour next;
				// Walking down from the end of the list means that removing the element at i
				// leaves the lower indices, still to be visited, unchanged.
				for (int i = peers.size()-1; i >=0 && result.size() < nInitNeighbours; i--) {
					next = peers.elementAt(i);
					if (next.equals(n)) {
						// don't return the node itself as neighbour!
						continue;
					}
					if (next.isReachable(pingTimeout)) {
						result.add(peers.elementAt(i)); 
					} else {
						if (logger.isWarnEnabled()) {
							logger.warn("peer " + peers.elementAt(i).getIp().getHostAddress() + ":" +
									peers.elementAt(i).getPort() + " not reachable, he will be removed");
						}
						peers.remove(peers.elementAt(i));
					}
				}
				return result;
			}
			// if not a source, first select nodes with the same speed,
			// then alternately faster and slower ones
			int closest = peers.findClosest(n.getSpeed());
			int i = closest;
			NEPNeighbour next;
			while (i < peers.size() && result.size() < nInitNeighbours &&
					peers.elementAt(i).getSpeed() == n.getSpeed()) {
				next = peers.elementAt(i);
				if (next.equals(n)) {
					// don't return the node itself as neighbour!
					leftOut++;
					i++;
					continue;
				}
				if (next.isReachable(pingTimeout)) {
					result.add(peers.elementAt(i++));
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("peer " + peers.elementAt(i).getIp().getHostAddress() + ":" +
								peers.elementAt(i).getPort() + " not reachable, he will be removed");
					}
					// i is not advanced: after the removal the next peer shifts into index i.
					peers.remove(peers.elementAt(i));
				}
			}
			// then, select nodes with greater bandwidth
			closest--;
			NEPNeighbour faster, slower;
			// leftOut counts how often the node itself was skipped, so the loop stops once every
			// other peer has been taken.
			while (result.size() < nInitNeighbours && 
					result.size()+leftOut < peers.size()) {
				if (i < peers.size()) {
					faster = peers.elementAt(i);
					if (faster.equals(n)) {
						// don't return the node itself as neighbour!
						leftOut++;
						i++;
						continue;
					}
					if (faster.isReachable(pingTimeout)) {
						result.add(peers.elementAt(i++)); 
					} else {
						if (logger.isWarnEnabled()) {
							logger.warn("peer " + peers.elementAt(i).getIp() + ":" +
									peers.elementAt(i).getPort() + " not reachable");
						}
						peers.remove(peers.elementAt(i));
					}
				}
				// then, select nodes with smaller bandwidth
				if (closest >= 0 && result.size() < nInitNeighbours) {
					slower = peers.elementAt(closest);
					if (slower.equals(n)) {
						// don't return the node itself as neighbour!
						leftOut++;
						closest--;
						continue;
					}
					if (slower.isReachable(pingTimeout)) {
						result.add(peers.elementAt(closest--));
					} else {
						if (logger.isWarnEnabled()) {
							logger.warn("peer " + peers.elementAt(closest).getIp() + ":" +
									peers.elementAt(closest).getPort() + " not reachable");
						}
						// if unreachable, remove peer also from cache
						peers.remove(peers.elementAt(closest--));
						// Removing a slower peer below i shifts every faster peer down by one
						// index, so i is moved back to stay on the same peer.
						i--;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds one text listing every level and its peers, marks sources, and sends it to the GUI
	 * along with the peer count.
	 */
	public void printNeighbours() {
		int count = 0;
		String s = "Known hosts:";
		for(int levelSpeed : levels.keySet()) {
			s += "\nlevel [ " + levelSpeed + "kbps ]: ";
			SortedNeighbourList peers = levels.get(levelSpeed);
			NEPNeighbour n = null;
			for (int i = 0; i < peers.size(); i++) {
				n = peers.elementAt(i);
				s += "\n" + n.getIp().getHostAddress() + ":" + n.getPort();
				if (peers.elementAt(i).getNodeType() == 15) {
					s += " (SOURCE)";
				}
				count++;
			}
		}
		if (gui != null) {
			gui.updateNodes(s, count);
		}
		if (logger.isWarnEnabled()) {
			if (count == 0) {
				logger.warn("no nodes have joined so far");
			} else {
				logger.warn(s);
			}
		}
	}
	
	/**
	 * A node joins the highest level whose speed, multiplied by capacityRequired,
	 * does not exceed the node's own speed
	 * 
	 * @param n
	 * @return the level joined, 0 in case no level fits
	 */
	private int findLevel(NEPNeighbour n) {
		// if source return level == speed
		if (n.getNodeType() == 15) {
			return n.getLevel();
		}
		int nodeSpeed = n.getSpeed();
		int curLevel = 0;
		for (int levelSpeed : levels.keySet()) {
			// Example with levels 100, 300 and 500 and a node speed of 400: 130 and 390 are at
			// most 400 but 650 is not, so level 300 is chosen. A speed of 120 fits no level and
			// gives 0.
			if ((levelSpeed*capacityRequired) <= nodeSpeed && levelSpeed > curLevel) {
				curLevel = levelSpeed;
			}
		}
		return curLevel;
	}
	
	/**
	 * minSpeed only moves down here; removeLevel recomputes it when the smallest level disappears.
	 */
	public synchronized boolean createLevel(int speed) {
		if (levels.containsKey(speed)) return false;
		levels.put(speed, new SortedNeighbourList());
		if (speed < minSpeed) {
			minSpeed = speed;
		}
		writeStatePersistently();
		if (logger.isDebugEnabled()) {
			logger.debug("new level with minimum speed " + speed + " created");
		}
		return true;
	}
	
	/**
	 * Drops the level's source, peer list and averages together. If the smallest level is removed,
	 * the new minimum is searched among the rest, and it becomes Integer.MAX_VALUE when no level
	 * is left.
	 */
	public synchronized void removeLevel(int level) {
		removeSource(level);
		levels.remove(level);
		avgSpeeds.remove(level);
		writeStatePersistently();
		if (level == minSpeed) {
			int newMin = Integer.MAX_VALUE;
			for (int cur : levels.keySet()) {
				if (cur < newMin) {
					newMin = cur;
				}
			}
			setMinSpeed(newMin);
		}
	}
 
	/**
	 * Returns a snapshot holding only each peer's address and port, taken under the lock, so
	 * callers can walk it without holding the lock.
	 */
	public Hashtable<Integer, Vector<DummyNode>> copyLevels() {
		synchronized(this) {
			Hashtable<Integer, Vector<DummyNode>> copy = new Hashtable<Integer, Vector<DummyNode>>();
			for (int levelSpeed : levels.keySet()) {
				SortedNeighbourList origPeers = levels.get(levelSpeed);
				int nPeers = origPeers.size();
				Vector<DummyNode> copyPeers = new Vector<DummyNode>(nPeers);
				for (int i = 0; i < nPeers; i++) {
					Neighbour curN = origPeers.elementAt(i);
					copyPeers.add(new DummyNode(curN.getIp(), curN.getPort()));
				}
				copy.put(levelSpeed, copyPeers);
			}
			return copy;
		}
	}
	
	/**
	 * Write failures are logged and shown in the GUI instead of propagating. The GUI line is added
	 * only when error logging is enabled.
	 */
	private void writeStatePersistently() {
		try {
			persistencyManager.writeCurrentState();
		} catch (PersistencyManagerException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
				if (gui != null) {
					gui.addStatusLine("[ERROR] " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * On success, prints the restored peers so the GUI shows them. A failure is logged and
	 * reported as false.
	 */
	public boolean recover() {
		try {
			persistencyManager.recoverLastState();
			printNeighbours();
			return true;
		} catch (PersistencyManagerException e) {
			if (logger.isFatalEnabled()) {
				logger.fatal(e.getMessage());
			}
		}
		return false;
	}
	
	public boolean recoveryPossible() {
		return persistencyManager.recoveryPossible();
	}
	
	public void write2gui(String statusLine) {
		if (gui != null) {
			gui.addStatusLine(statusLine);
		}
	}
	
	public int getMinSpeed() {
		return minSpeed;
	}
	
	public int getNInitNeighbours() {
		return nInitNeighbours;
	}
	
	/**
	 * Non-positive values are ignored, but the state is still written.
	 */
	public void setNInitNeighbours(int initNeighbours) {
		if (initNeighbours > 0) {
			this.nInitNeighbours = initNeighbours;
		}
		writeStatePersistently();
	}
	
	public int getPingTimeout() {
		return pingTimeout;
	}

	/**
	 * Non-positive values are ignored. Unlike the other setters this one does not write state.
	 */
	public void setPingTimeout(int pingTimeout) {
		if (pingTimeout > 0) {
			this.pingTimeout = pingTimeout;
		}
	}
	
	public int getMaxNeighs() {
		return maxNeighs;
	}
	
	public void setMaxNeighs(int maxNeighs) {
		this.maxNeighs = maxNeighs;
		writeStatePersistently();
	}
	
	public int getMinNeighs() {
		return minNeighs;
	}
	
	public void setMinNeighs(int minNeighs) {
		this.minNeighs = minNeighs;
		writeStatePersistently();
	}
	
	public byte getStreamType() {
		return streamType;
	}
	
	public void setStreamType(byte streamType) {
		// 112 means unset, so the stream type can be set only once; later calls are ignored.
		if (this.streamType == 112) {
			this.streamType = streamType;
			writeStatePersistently();
		}
	}
	
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Hashtable<Integer, SortedNeighbourList> getLevels() {
		return levels;
	}

	/**
	 * Replaces the map as a whole. minSpeed and avgSpeeds are not recomputed here.
	 */
	public void setLevels(Hashtable<Integer, SortedNeighbourList> levels) {
		this.levels = levels;
	}
	
	public void setMinSpeed(int minSpeed) {
		this.minSpeed = minSpeed;
		writeStatePersistently();
	}
	
	public float getCapacityRequired() {
		return capacityRequired;
	}
	
	/**
	 * Each entry is {count, sum}. Example: speeds 400 and 600 give {2, 1000}, which
	 * getAvgSpeedForLevel turns into 500. Levels that do not exist get no entry.
	 */
	private boolean updateAvgSpeeds(int level, int newSpeed) {
		int[] avgSpeed = avgSpeeds.get(level);
		if (avgSpeed == null) {
			// if level doesn't exist, avgSpeed can't be initialized!
			if (levels.containsKey(level)) {
				avgSpeed = new int[2];
				avgSpeed[0] = 1;
				avgSpeed[1] = newSpeed;
				avgSpeeds.put(level, avgSpeed);
				return true;
			} else {
				return false;
			}
		} else {
			avgSpeed[1] += newSpeed;
			avgSpeed[0]++;
			return true;
		}
	}
	
	public float getAvgSpeedForLevel(int level) {
		if (avgSpeeds.containsKey(level)) {
			int[] avgSpeed = avgSpeeds.get(level);
			return (float)avgSpeed[1]/(float)avgSpeed[0];
		} else {
			return 0F;
		}
	}
	
	/**
	 * Weights every recorded speed equally across levels, not each level's average. With no
	 * entries, count is 0 and the float division gives NaN.
	 */
	public float getAvgOverallSpeed() {
		float sum = 0F;
		int count = 0;
		for (int[] cur : avgSpeeds.values()) {
			sum += cur[1];
			count += cur[0];
		}
		return sum/count;
	}
}
