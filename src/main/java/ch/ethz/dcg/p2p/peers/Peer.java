package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.adapters.output.Mp3Adapter;
import ch.ethz.dcg.p2p.adapters.output.OutputAdapter;
import ch.ethz.dcg.p2p.adapters.output.VlcAdapter;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.gui.PeerGUI;
import ch.ethz.dcg.p2p.packets.DePacketizer;
import ch.ethz.dcg.p2p.packets.P2PPacket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Peer represents a node in the p2p network
 * which receives a live stream and forwards it 
 * to the attached media player.
 *
 */
public class Peer extends Node {
	
	/**
	 * Kept in step with the DePacketizer's listener list: every adapter added here is also
	 * registered there and removed from there again.
	 */
	private Vector<OutputAdapter> adapters = new Vector<OutputAdapter>();
	
	private DePacketizer depacketizer;
	
	/**
	 * Read only when initDePacketizer creates the DePacketizer, so changing it afterwards does not
	 * affect a running instance.
	 */
	private int dePacketizerStartThreshold;
	private int mediaPort;
	
	/**
	 * Constructor. Set up following parameters:
	 * <ul>
	 * <li>ip address of current node</li>
	 * <li>port on which node listens via TCP</li>
	 * <li>bandwidths available at current node</li>
	 * <li>name&#47;IP address of Network Entry Point</li>
	 * <li>start threshold of the DePacketizer</li>
	 * </ul>
	 * @param ip			current node's IP address
	 * @param port			port on which current node listens
	 * @param maxUpload		bandwidth (in bps) available at current node
	 * @param maxDownload	bandwidth (in bps) available at current node
	 * @param neIp			name&#47;IP address of Network Entry Point
	 * @param startTh		start threshold of the DePacketizer
	 */
	public Peer(String ip, int port, int maxUpload, int maxDownload, String neIp, int startTh) throws UnknownHostException {
		super(InetAddress.getByName(ip), port, maxDownload, maxUpload, InetAddress.getByName(neIp));
		dePacketizerStartThreshold = startTh;
	}
	
	public Peer(PeerGUI guiFrame) {
		super(guiFrame);
	}
	
	public void configure(InetAddress ip, int port, int maxUpload, int maxDownload, InetAddress neIp, int startTh) {
		super.configure(ip, port, maxDownload, maxUpload, neIp);
		
		dePacketizerStartThreshold = startTh;
		write2gui("configured");
	}
	
	/**
	 * Creates at most one DePacketizer and runs it on its own thread. A second call only reports
	 * an error. leaveNetwork nulls the instance, so a new one can be started after leaving.
	 */
	public void initDePacketizer() throws NodeNotConfiguredException {
		if (!isConfigured())
			throw new NodeNotConfiguredException("cannot init DePacketizer on unconfigured node");
		
		if (depacketizer == null) {
			depacketizer = new DePacketizer(availablePackets, dePacketizerStartThreshold, this);
			(new Thread(depacketizer, "DePacketizer")).start();
		} else
			write2gui("[ERROR] DePacketizer instance present; cannot restart it");
	}

	/**
	 * Add a received stream packet.
	 * @param sp 			received packet
	 * @param receptionTime	time at which this packet has been received
	 */
	public void addPacket(P2PPacket sp, long receptionTime) throws NodeNotConfiguredException {
		super.addPacket(sp, receptionTime);
		
		// Wakes the DePacketizer waiting on its own monitor so it handles the new packet. Before
		// initDePacketizer this step is skipped.
		if (depacketizer != null)
			synchronized (depacketizer) {depacketizer.notify();}
	}
	
	/**
	 * Blocks until streamType leaves 112, which needs a notify on this Peer. initDePacketizer must
	 * have run first, because addOutputAdapter registers with the DePacketizer.
	 */
	public void initOutputAdapter() throws NodeNotConfiguredException {
		if (!isConfigured())
			throw new NodeNotConfiguredException("cannot init OutputAdapter on unconfigured node");
		
		// wait while stream type is unknown; checked under the lock, so a notify sent after the
		// check is not lost
		synchronized (this) {
			while (streamType == 112)
				// Interrupts are swallowed and the loop re-checks, so only a change of streamType
				// ends the wait.
				try {this.wait();} catch (InterruptedException e) {}
		}
		
		switch (streamType) {
			case 113:
				// mediaPort must be set through setMediaPort beforehand, otherwise it is 0.
				addOutputAdapter(new Mp3Adapter(mediaPort, this));
				write2gui("mp3 adapter started at port "+mediaPort);
				break;
			case 114:
				addOutputAdapter(new VlcAdapter(mediaPort, 50, this));
				write2gui("video adapter started at port "+mediaPort);
				break;
			default:
				write2gui("no appropriate adapter found");
		}
	}
	
	public Vector<OutputAdapter> getOutputAdapters() {
		return adapters;
	}
	
	/**
	 * Adapters equal to one already held are ignored, so no adapter is registered twice as a
	 * listener.
	 */
	public void addOutputAdapter(OutputAdapter adapter) {
		for (OutputAdapter cur : adapters)
			if (cur.equals(adapter))
				return;
		adapters.add(adapter);
		depacketizer.addDePacketizerListener(adapter);
	}
	
	public void removeOutputAdapter(OutputAdapter a) {
		adapters.remove(a);
		depacketizer.removeDePacketizerListener(a);
	}
	
	public void removeAllOutputAdapters() {
		for (OutputAdapter a : adapters) {
			a.close();
			depacketizer.removeDePacketizerListener(a);
		}
		adapters.removeAllElements();
	}
	
	/**
	 * Perform all action required for node's leaving the network.
	 * i.e. closing all output adapters, all open connections, stop
	 * listening threads and forwarding threads.
	 */
	public void leaveNetwork() {
		// removeAllOutputAdapters runs while depacketizer is still set, because it calls into it.
		// Nulling afterwards lets initDePacketizer create a new instance.
		super.leaveNetwork();
		removeAllOutputAdapters();
		if (depacketizer != null) {
			depacketizer.close();
			depacketizer = null;
		}
	}
	
	public int getMediaPort() {
		return mediaPort;
	}
	
	public void setMediaPort(int p) {
		mediaPort = p;
	}
	
	/**
	 * -1 leaves the size unchanged and is returned as is.
	 */
	public int setPacketSize(int s) {
		if (s != -1) {
			packetSize = s;
			write2gui(s+"byte packets");
			// The buffer holds half the max heap in packets, e.g. 268435456 / (2*16000) = 8388
			// packets.
			packetBufferSize = (Runtime.getRuntime().maxMemory()) / (2*packetSize);
		}
		
		return s;
	}
}
