package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.exceptions.DispatcherException;
import ch.ethz.dcg.p2p.exceptions.DispatcherNotRunningException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.UDPSocketManagerException;
import ch.ethz.dcg.p2p.gui.GUI;
import ch.ethz.dcg.p2p.packets.Notification;
import ch.ethz.dcg.p2p.packets.P2PPacket;
import ch.ethz.dcg.p2p.tasks.ByeTask;
import ch.ethz.dcg.p2p.tasks.GetNewNeighboursTask;
import ch.ethz.dcg.p2p.tasks.JoinTask;
import ch.ethz.dcg.p2p.tasks.NotificationTask;
import ch.ethz.dcg.p2p.tasks.RequestTask;
import ch.ethz.dcg.p2p.tasks.ZombieKiller;
import ch.ethz.dcg.p2p.utilities.Statistic;
import ch.ethz.dcg.p2p.utilities.UDPSocketManager;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This abstract class contains all the functionality of a peer.
 */
public abstract class Node {

	protected final Log logger = LogFactory.getLog(this.getClass());

	// possible states
	public final static String  idle = "idle", configured = "configured", connected = "connected", started = "started", error = "error";

	// basic node information
	protected String            status = idle, oldStatus = idle;
	protected InetAddress       ip;			// ip address of this node, must be unique
	protected int               port, inSpeed,  outSpeed;

	// neighbourhood information
	protected int               minNeighs = 2, maxNeighs = 6;
	protected InetAddress       nepAddress;
	/**
	 * Keyed by "ip:port" built from getHostAddress. All compound access goes through
	 * synchronized(neighbours).
	 */
	protected Hashtable<String,Neighbour> neighbours = new Hashtable<String, Neighbour>();
	protected ZombieKiller      zombieKiller;

	// packet information
	protected long              packetBufferSize = -1, lowestPacketId = Long.MAX_VALUE;
	/**
	 * Keyed by packet id. lowestPacketId starts at Long.MAX_VALUE so that the first stored packet
	 * sets it.
	 */
	protected Hashtable<Long,P2PPacket>  availablePackets = new Hashtable<Long, P2PPacket>();
	protected Hashtable<Long,Notification>notifications = new Hashtable<Long, Notification>();
	protected Hashtable<Long,Notification>requests = new Hashtable<Long, Notification>();

	// stream information
	protected RequestTask       requestTask;
	protected volatile byte     streamType = 0x70;
	protected int               packetSize = -1, bitrate = -1;
	/**
	 * curPacketId is read and written under lock through its accessors.
	 */
	protected long              startPacketId = -1, startTime = -1, curPacketId = -1; // packetSize is in bytes, bitrate in kbps
	private Object              lock = new Object();
	private Object notificationLock = new Object();

	// dispatcher information
	protected TCPDispatcher     tcpDispatcher;
	protected UDPDispatcher     udpDispatcher;
	protected UDPSocketManager  socketManager;
	protected Vector<Integer>   floodIds = new Vector<Integer>();

	// other stuff
	protected GUI               gui;

	/**
	 * This field is static, so one Statistic is shared by every Node in the JVM, and resetNode
	 * clears it for all of them.
	 */
	public static Statistic statistic = new Statistic();

	/**
	 * Creates a node without an ip address and without a port.
	 *
	 * Please note: You must configure() a node before using it.
	 *
	 * @param gui The graphical user interface that should be used by this node or null
	 */
	public Node(GUI gui){
		this.gui = gui;
	}
	/**
	 * Constructs and configures a node with a certain ip and port address.
	 *
	 * @param ip The ip address this node should work on
	 * @param port The port this node should work on
	 * @param inSpeed The inSpeed in kb or MTU
	 * @param outSpeed The outSpeed in kb or MTU
	 * @param nepAddress The IP address of the neighbour exchange point
	 */
	public Node(InetAddress ip, int port, int inSpeed, int outSpeed, InetAddress nepAddress) {
		this.configure(ip, port, inSpeed, outSpeed, nepAddress);
	}

	/**
	 * Configures this node.
	 *
	 * @param ip The ip address this node should work on
	 * @param port The port this node should work on
	 * @param inSpeed The inSpeed in kb or MTU
	 * @param outSpeed The outSpeed in kb or MTU
	 * @param nepAddress The IP address of the neighbour exchange point
	 */
	public void configure(InetAddress ip, int port, int inSpeed, int outSpeed, InetAddress nepAddress){
		this.ip = ip;
		this.port = port;
		this.inSpeed = inSpeed;
		this.outSpeed = outSpeed;
		this.nepAddress = nepAddress;
		this.setStatus(configured);
	}

	/**
	 * Starts all dispatchers.
	 *
	 */
	public void startDispatchers() throws DispatcherNotRunningException, NodeNotConfiguredException, UDPSocketManagerException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot start Dispatcher on unconfigured node");
		try{
			// setup the TCP dispatcher
			this.tcpDispatcher = new TCPDispatcher(this);
			this.tcpDispatcher.start();
			// setup the UDP dispatcher
			this.udpDispatcher = new UDPDispatcher(this);
			// The UDP dispatcher must exist before the socket manager, which is constructed with
			// it.
			this.socketManager = new UDPSocketManager(this.port,udpDispatcher);
			this.socketManager.start();
		}
		catch (DispatcherException e) {
			// that is bad, something fatal happened
			throw new DispatcherNotRunningException(e.getMessage());
		} catch (SocketException e) {
			this.tcpDispatcher.close();
			throw new UDPSocketManagerException(e.getMessage());
		}
	}

	/**
	 * Starts the RequestTask.
	 *
	 */
	public void startRequestTask() throws NodeNotConfiguredException{
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot start RequestTask on unconfigured node");
		this.requestTask = new RequestTask(this, this.notifications);
		new Thread(requestTask, "RequestTask").start();
	}

	/**
	 * Joins this node to the P2P network by starting the JoinTask which
	 * contacts the neighbour exchange point to get a neigbour list.
	 *
	 */
	public void joinNetwork() throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot start JoinTask on unconfigured node");
		JoinTask jt;
		// A Source joins with its own type byte and also passes its streamType; a peer passes only
		// its type byte.
		if(this instanceof Source){
			jt = new JoinTask(this, this.nepAddress, this.outSpeed, (byte)0x0F, this.streamType);
		} else {
			jt = new JoinTask(this, this.nepAddress, this.outSpeed, (byte)0x10);
		}
		new Thread(jt, "JoinTask").start();
	}

	/**
	 * Initiates leaving the P2P newtwork. This should be called before the node is X-ed.
	 *
	 */
	public void leaveNetwork() {
		new Thread(new ByeTask(this), "ByeTask").start();
		// The pause gives ByeTask time to run before resetNode closes the socket manager and
		// dispatchers. If the sleep is interrupted, the reset happens at once.
		try{Thread.sleep(3000);} catch(InterruptedException e) {}
		this.resetNode();
	}

	/**
	 * Unleashes the ZombieKiller of this node which kills neighbours if
	 * they don't send keep alive messages anymore.
	 *
	 */
	public void unleashZombieKiller() throws NodeNotConfiguredException{
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot unleash ZombieKiller on unconfigured node");
		this.zombieKiller = new ZombieKiller(30 * 1000, 3, this);
		new Thread(this.zombieKiller, "ZombieKiller").start();
	}

	/**
	 * Adds a neighbour to this node. This is thread safe.
	 *
	 * Please note that two neighbours are equal if they have same ip address and port.
	 *
	 * @param n The neighbour to add.
	 */
	public boolean addNeighbour(Neighbour n) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot add neighbour to unconfigured node");
		synchronized(this.neighbours){
			// The node's own ip and port are never stored as a neighbour.
			if (n.getIp().equals(this.ip) && n.getPort() == this.port){
				if(this.logger.isDebugEnabled()) this.logger.debug("will not add myself as my neighbour");
				return false;
			}
			String nKey = n.getIp().getHostAddress()+":"+n.getPort();
			if(!neighbours.containsKey(nKey)){
				this.neighbours.put(nKey, n);
				statistic.addNeighbourStat(nKey);
				if(this.logger.isDebugEnabled()) this.logger.debug("node " + nKey + " added to neighbours");
				return true;
			}
		}
		if(this.logger.isDebugEnabled()) this.logger.debug("node " + n.getIp().getHostAddress() + ":" + n.getPort() + " is already a neighbour and will not be added");
		return false;
	}

	/**
	 * Removes a neighbour from this node. This is thread save.
	 *
	 * @param ip
	 * @param port
	 * @return true if the node was removed
	 */
	public boolean removeNeighbour(InetAddress ip, int port) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot remove neighbour from unconfigured node");
		String nKey = ip.getHostAddress()+":"+port;
		synchronized(this.neighbours){
			if(this.neighbours.containsKey(nKey)){
				this.neighbours.remove(nKey);
				statistic.removeNeighbourStat(nKey);
				if(this.logger.isDebugEnabled()) this.logger.debug("neighbour " + nKey + " removed");
				// if I fall under min neigh, get new ones
				if(!this.hasEnoughNeighbours()){
					new Thread(new GetNewNeighboursTask(this, ip, port), "GetNewNeighboursTask").start();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes a neighbour from this node. This is thread save.
	 *
	 * @param n
	 * @return true if the node was removed
	 */
	public boolean removeNeighbour(Neighbour n) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot remove neighbour from unconfigured node");
		String nKey = n.getIp().getHostAddress()+":"+n.getPort();
		synchronized(this.neighbours){
			if(this.neighbours.containsKey(nKey)){
				this.neighbours.remove(nKey);
				statistic.removeNeighbourStat(nKey);
				if(this.logger.isDebugEnabled()) this.logger.debug("neighbour " + nKey + " removed");
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the worst neighbour. In case of a tie, the neighbour with
	 * the smaller knownSince value is kicked out.
	 *
	 * @return the removed Neighbour (can be null) but node hasn't been informed yet
	 * @throws NodeNotConfiguredException
	 */
	public Neighbour removeWorstNeighbour() throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot remove worst neighbour from unconfigured node");
		synchronized(this.neighbours){
			Iterator<Neighbour> it = this.neighbours.values().iterator();
			Neighbour cur = null, worst = null;
			int worstRanking = Integer.MAX_VALUE;
			while(it.hasNext()){
				cur = it.next();
				// on a tie the smaller knownSince value counts as worse
				if(cur.getRanking() < worstRanking ||(cur.getRanking() == worstRanking && cur.getKnownSince() < worst.getKnownSince())){
					worstRanking = cur.getRanking();
					worst = cur;
				}
			}
			// With no neighbours nothing is removed and null is returned. The removed neighbour is
			// not told.
			if(worst != null){
				String worstKey = worst.getIp().getHostAddress()+":"+worst.getPort();
				this.neighbours.remove(worstKey);
				statistic.removeNeighbourStat(worstKey);
				if(this.logger.isDebugEnabled()){logger.debug("node " + worst.getIp().getHostAddress() + " removed because he is my worst neighbour");}
			}
			return worst;
		}
	}

	public boolean hasSpareCapacity() throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		synchronized(this.neighbours){
			return this.neighbours.size() < this.maxNeighs;
		}
	}

	public boolean hasEnoughNeighbours() throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		synchronized(this.neighbours){
			return this.neighbours.size() >= this.minNeighs;
		}
	}

	public boolean hasNeighbour(InetAddress ip, int port) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		String nKey = ip.getHostAddress()+":"+port;
		synchronized(this.neighbours){
			return this.neighbours.containsKey(nKey);
		}
	}

	/**
	 * Adds a P2PPacket to this node. If the packet is already in the
	 * map of requested packets it will be removed.
	 *
	 * @param packet
	 * @throws NodeNotConfiguredException
	 */
	public void addPacket(P2PPacket packet, long receptionTime) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot add packet to unconfigured node");
		synchronized(this.availablePackets){
			// Evicts from the lowest id upward until there is room for one more packet. With a
			// buffer size of 4 holding ids 10 to 13, id 10 is removed, lowestPacketId becomes 11
			// and the new packet fits. An id that is already absent is still stepped past, so each
			// pass moves lowestPacketId on by one whether or not anything was removed.
			while(this.availablePackets.size() >= (this.packetBufferSize)){
				this.availablePackets.remove(this.lowestPacketId);
				this.lowestPacketId++;
			}
			// A packet older than every buffered one becomes the new eviction start, so it is the
			// first to go next time.
			if(packet.getId() < this.lowestPacketId){
				this.lowestPacketId = packet.getId();
			}
			this.availablePackets.put(packet.getId(), packet);
		}
		Notification n = null;
		// An arriving packet clears its pending request, or failing that its notification, so it
		// is not asked for again.
		synchronized(this.notificationLock){
			if(this.requests.containsKey(packet.getId())){
				n = this.requests.remove(packet.getId());
			} else if(this.notifications.containsKey(packet.getId())){
				n = this.notifications.remove(packet.getId());
			}
		}

		// Round trip time is measured only on a node that is not a Source, and only if a
		// notification or request for this id was pending. It is receptionTime minus the
		// notification's start time, credited to the neighbour the packet came from while that
		// node is still a neighbour.
		if(!(this instanceof Source) && n != null){
			synchronized(this.neighbours){
				Neighbour from = this.neighbours.get(packet.getReceivedFromKey());
				if(from != null) statistic.setRTTOf(packet.getReceivedFromKey(), from.updateRTT((int)(receptionTime - n.getStartTime())));
			}
		}

		if(this.logger.isDebugEnabled()) this.logger.debug("packet " + packet.getId() + " added");
		// The statistic takes its packet size from the first packet added; a negative value means
		// it is not yet set.
		if(statistic.getPacketSize() < 0) statistic.setPacketSize(packet.getSize());
		statistic.incPacketsReceivedFrom(packet.getReceivedFromKey());
		// Every stored packet starts its own NotificationTask thread.
		new Thread(new NotificationTask(this, packet.getId()), "NotificationTask").start();
	}

	/**
	 * Returns the chunk with a certain id. If this chunk isn't
	 * available, null is returned.
	 *
	 * @param packetId
	 */
	public P2PPacket getPacket(long packetId) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot get packet from unconfigured node");
		P2PPacket packet;
		synchronized(this.availablePackets){
			packet = this.availablePackets.get(packetId);
		}
		return packet;
	}

	/**
	 * Returns true if this node has a certain packet.
	 *
	 * @param packetId
	 * @return true if has packet
	 * @throws NodeNotConfiguredException
	 */
	public boolean hasPacket(long packetId) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		return this.availablePackets.containsKey(packetId);
	}

	/**
	 * Adds a new notification to this node and notifies RequestTask.
	 *
	 * @param packetId
	 * @param holderIp
	 * @param holderPort
	 */
	public boolean addNotification(long packetId, InetAddress holderIp, int holderPort) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot add notification to unconfigured node");
		if(this.hasPacket(packetId)){
			return false;
		}
		// ignore packets older than the current packet
		if(packetId < this.curPacketId){
			return false;
		}
		Neighbour tmpNeigh = null;
		// Notifications are accepted only from current neighbours; others are counted and shown in
		// the GUI.
		if((tmpNeigh = this.getNeighbour(holderIp, holderPort)) == null){
			if(this.logger.isWarnEnabled()) this.logger.warn("will not add notification from unknown neighbour " + holderIp.getHostAddress() + ":" + holderPort);
			this.write2gui( "NOTIFICATION from " + holderIp.getHostAddress() + ":" + holderPort + " received which is NOT my neighbour" );
			statistic.incUnknownNotificationsReceived();
			return false;
		}
		// notifications and requests are guarded together by notificationLock, so a packet id is
		// never in both maps and moving an id between them is atomic.
		synchronized(this.notificationLock){
			// A repeated notice for a pending id only adds a holder. It is counted as a duplicate
			// even when the holder is new, and true is returned only if the holder was not yet
			// known.
			if(this.notifications.containsKey(packetId) || this.requests.containsKey(packetId)){
				Notification n = this.notifications.get(packetId);
				if(n == null) n = this.requests.get(packetId);
				statistic.incDuplicateNotificationsReceived();
				if(n.addHolder(tmpNeigh)){
					if(this.logger.isDebugEnabled()) this.logger.debug( holderIp.getHostAddress() + ":" + holderPort + " added as holder of packet " + packetId);
					return true;
				}
				if(this.logger.isDebugEnabled()) this.logger.debug( holderIp.getHostAddress() + ":" + holderPort + " already known as holder of packet " + packetId);
				return false;
			} else {
				// a new notification should be added
				this.notifications.put(packetId, new Notification(packetId, tmpNeigh));
			}
		}

		statistic.incNotificationsReceivedFrom(holderIp.getHostAddress()+":"+holderPort);
		if(this.logger.isDebugEnabled()) this.logger.debug("notification for packet " + packetId + " from " + holderIp.getHostAddress() + ":" + holderPort + " added");
		// inform RequestTask
		if(this.requestTask != null)
			synchronized(this.requestTask){
				this.requestTask.notify();
			}
		return true;
	}

	/**
	 * Moves a notification from the notifications to the requests list.
	 *
	 * @param packetId
	 * @throws NodeNotConfiguredException
	 */
	public void moveToRequested(long packetId) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		synchronized(this.notificationLock){
			if(this.notifications.containsKey(packetId)){
				this.requests.put(packetId, this.notifications.remove(packetId)); /* move notification */
			}
		}
	}

	/**
	 * Moves a request from the requests list back to the notifications list.
	 *
	 * @param packetId
	 * @throws NodeNotConfiguredException
	 */
	public void moveToNotifications(long packetId) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		synchronized(this.notificationLock){
			if(this.requests.containsKey(packetId)){
				this.notifications.put(packetId, this.requests.remove(packetId)); /* move notification */
			}
		}
		// inform RequestTask
		if(this.requestTask != null)
			synchronized(this.requestTask){
				this.requestTask.notify();
			}
	}
	
	public boolean hasRequestedPacket(long packetId) {
		synchronized (this.notificationLock) {
			return this.requests.containsKey(packetId);
		} 
	}

	/**
	 * Returns a snapshot list, so callers can iterate without holding the neighbours lock; the
	 * Neighbour objects themselves are shared.
	 */
	public ArrayList<Neighbour> getNeighboursCopy() throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot get neighbours copy on unconfigured node");
		ArrayList<Neighbour> list;
		synchronized(this.neighbours){
			list = new ArrayList<Neighbour>(this.neighbours.values());
		}
		return list;
	}

	public int getNNeighbours(){
		// Returns 0 instead of throwing when the node is not configured.
		if(!this.isConfigured()) return 0;
		synchronized(this.neighbours){
			return this.neighbours.size();
		}
	}

	public Neighbour getNeighbour(InetAddress ip, int port) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("cannot get neighbour from unconfigured node");
		Neighbour n;
		synchronized(this.neighbours){
			String nKey = ip.getHostAddress()+":"+port;
			n = this.neighbours.get(nKey);
		}
		return n;
	}

	/**
	 * Increases the ranking of a peer.
	 *
	 * @param nKey The node's unique key consisting of ip address and port: ip:port.
	 */
	public void honorPeer(String nKey){
		Neighbour n;
		synchronized(this.neighbours){
			n = this.neighbours.get(nKey);
		}
		if(n != null){
			n.increaseRanking();
			if(this.gui != null) this.gui.updateNeighbourRanking(nKey, n.getRanking());
		}
	}

	/**
	 * Decreases the ranking of the peer that was asked for a missing packet.
	 *
	 * @param missingPacket The id of the requested packet that did not arrive.
	 */
	public void blamePeer(long missingPacket){
		// Only packets still in requests are blamed. The lowered ranking goes to the
		// notification's provider, not to every holder, and the provider is read outside the lock.
		Notification notify = null;
		synchronized(this.notificationLock){
			if(!this.requests.containsKey(missingPacket)){
				return;
			}
			notify = this.requests.get(missingPacket);
		}
		Neighbour n = notify.getProvider();
		if(n != null){
			n.decreaseRanking();
			if(this.gui != null) this.gui.updateNeighbourRanking(n.getIp().getHostAddress()+":"+n.getPort(), n.getRanking());
		}
	}

	public void printNeighbours(){
		if(this.logger.isDebugEnabled()) {
			String s = "\nNeighbours of " + this.ip.getHostAddress() + ":" + this.port + " :";
			if(this.neighbours.isEmpty()){
				s += "\nno neighbours available";
			} else {
				try {
					// Iterates a copy so the neighbours lock is not held while the string is
					// built.
					for(Neighbour curN : this.getNeighboursCopy()){
						s += "\n" + curN.getIp().getHostAddress() + ":" + curN.getPort();
					}
				} catch (NodeNotConfiguredException e) {
					s += "\nno neighbours available (node not configured)";
				}
			}
			this.logger.debug(s);
		}
	}

	/**
	 * Configured, connected, error and started all count as configured; idle or any other string
	 * does not. The comparison ignores case.
	 */
	public boolean isConfigured(){
		if(this.status.equalsIgnoreCase(configured) || this.status.equalsIgnoreCase(connected) || this.status.equalsIgnoreCase(error) || this.status.equalsIgnoreCase(started)) return true;
		return false;
	}

	/**
	 * Reset the node. This involves stopping its tasks and emptying the neighbours,
	 * the packet buffers and the stream information.
	 *
	 */
	private void resetNode(){
		// Tasks and sockets are closed first, then the maps are replaced with new instances
		// instead of being cleared. The status is left unchanged.
		if(this.zombieKiller != null) this.zombieKiller.close();
		if(this.socketManager != null) this.socketManager.close();
		// empty statistic
		statistic.reset();
		// tcpDispatcher is null if startDispatchers never got to open it.
		if(this.tcpDispatcher != null) this.tcpDispatcher.close();
		if(this.requestTask != null) this.requestTask.close();
		// empty neighbours
		this.neighbours = new Hashtable<String, Neighbour>();
		// empty floodIds
		this.floodIds = new Vector<Integer>();
		// empty packet buffers
		this.lowestPacketId = Long.MAX_VALUE;
		this.availablePackets = new Hashtable<Long, P2PPacket>();
		this.notifications = new Hashtable<Long, Notification>();
		this.requests = new Hashtable<Long, Notification>();
		// reset stream type, packet size and bitrate
		this.streamType = 0x70;
		this.packetSize = -1;
		this.bitrate = -1;
		// set startPacketId, startTime and curPacketId to -1
		this.startPacketId = -1;
		this.startTime = -1;
		this.curPacketId = -1;
	}

	public void write2gui(String statusLine){
		if(this.gui != null) this.gui.addStatusLine(statusLine);
	}

	public void errorDialog(String message, String title){
		if(this.gui != null) this.gui.errorDialog(message, title);
	}

	/**
	 * Checks if a certain floodId is already in the Set of SeenFlood Ids
	 * @param id
	 * @return true if seen
	 * @throws NodeNotConfiguredException
	 */
	public boolean seenFloodId(int id) throws NodeNotConfiguredException {
		if(!this.isConfigured()) throw new NodeNotConfiguredException("node not configured");
		synchronized(this.floodIds){
			return this.floodIds.contains(id);
		}
	}

	/**
	 * Adds a SeenFloodId to the list of all already seen FloodIds
	 * @param id
	 * @return true if the id was not seen before
	 */
	public boolean addFloodId(int id){
		// The contains check stores each flood id only once; Vector lookups grow linearly with the
		// number of ids seen.
		synchronized(this.floodIds){
			if (!this.floodIds.contains(id))
				return this.floodIds.add(id);
		}
		return false;
	}

	public InetAddress getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public long getPacketBufferSize() {
		return this.packetBufferSize;
	}

	public InetAddress getNepAddress() {
		return nepAddress;
	}

	public int getMinNeighs() {
		return minNeighs;
	}

	public void setMinNeighs(int minNeighs) {
		this.minNeighs = minNeighs;
	}

	public int getMaxNeighs() {
		return maxNeighs;
	}

	public void setMaxNeighs(int maxNeighs) {
		this.maxNeighs = maxNeighs;
	}

	public byte getStreamType() {
		return streamType;
	}

	/**
	 * Set the streamType of this node.
	 */
	public void setStreamType(byte streamType) {
		this.streamType = streamType;
	}

	public String getStatus() {
		return status;
	}

	public String getOldStatus() {
		return oldStatus;
	}

	/**
	 * The previous status is kept in oldStatus before the GUI is refreshed.
	 */
	public void setStatus(String status) {
		this.oldStatus = this.status;
		this.status = status;

		if(this.gui != null) this.gui.updateStatus();
	}

	public boolean inStatus(String status){
		return this.status.equals(status);
	}

	public long getCurPacketId() {
		synchronized(lock){
			return curPacketId;
		}
	}

	/**
	 * The GUI refresh runs after the lock is released, so the lock is not held during the GUI
	 * call.
	 */
	public void setCurPacketId(long curPacketId) {
		synchronized(lock){
			this.curPacketId = curPacketId;
		}
		if(this.gui != null) this.gui.updateTotals();
	}

	public UDPSocketManager getSocketManager() {
		return socketManager;
	}

	public int getBitrate() {
		return this.bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
		this.write2gui(bitrate+ "kbps stream");
	}

	public int getPacketSize() {
		return this.packetSize;
	}

	public void setStartPacketId(final long startPacketId) {
		this.startPacketId = startPacketId;
	}

	/**
	 * Returns a suitable packet size for the current packet buffer
	 * size and the incoming stream's bitrate. Make sure the bitrate
	 * of the stream is set before calling this method.
	 */
	public abstract int setPacketSize(int packetSize);

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
