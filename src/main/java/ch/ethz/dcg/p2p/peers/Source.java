package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.adapters.input.InputAdapter;
import ch.ethz.dcg.p2p.gui.SourceGUI;
import ch.ethz.dcg.p2p.packets.Packetizer;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Source represents a node outside the p2p network 
 * which owns a stream and splits it into packets
 * (on the fly or from a file) and send it to its neighbours.
 *
 */
public class Source extends Node {
	
	private Packetizer packetizer;
	private InputAdapter adapter;

	/**
	 * One value serves as upload, download and bitrate.
	 */
	public Source(String ip, int port, int maxUpDown, int packetSize, String neIp, byte streamType) throws UnknownHostException {
		super(InetAddress.getByName(ip), port, maxUpDown, maxUpDown, InetAddress.getByName(neIp));
		this.streamType = streamType;
		this.packetSize = packetSize;
		bitrate = maxUpDown;
	}
	
	public Source(SourceGUI sgui) {
		super(sgui);
	}
	
	public void configure(InetAddress ip, int port, int maxUpDown, InetAddress neIp, byte streamType) {
		super.configure(ip, port, maxUpDown, maxUpDown, neIp);
		
		this.streamType = streamType;
		bitrate = maxUpDown;
		
		write2gui("configured");
	}

	/**
	 * A size of 0 or below falls back to 16000 bytes. The return value is the size actually used,
	 * and the buffer gets half the max heap in packets.
	 */
	public int initPacketizer(int size) {
		if (size <= 0)
			packetSize = 16000;
		else
			packetSize = size;
		packetizer = new Packetizer(packetSize, this);
		packetBufferSize = (Runtime.getRuntime().maxMemory()) / (2*packetSize);
		return packetSize;
	}
	
	/**
	 * Start all threads, in particular the one responsible
	 * for getting stream and forwarding it (asynchronously).
	 */
	public void start() {
		(new Thread(adapter, "InputAdapter")).start();
		// Status changes as soon as the adapter thread is launched, not when data arrives.
		setStatus("started");
		write2gui("stream started with packets of size "+packetSize+"bytes");
	}
	
	/**
	 * Stop all threads, in particular the one responsible
	 * for sending stream.
	 */
	public void stop() {
		adapter.stop();
		setStatus("connected");
		write2gui("stream stopped");
	}
	
	/**
	 * Perform all action required for node's leaving the network.
	 * i.e. closing all open connections and stop all threads.
	 */
	public void leaveNetwork() {
		super.leaveNetwork();
		adapter.stop();
	}
	
	/**
	 * The packet size of a Source is set only through initPacketizer, and this always returns 0.
	 */
	public int setPacketSize(int s){return 0;}
	
	public int getPacketSize() {
		// Needs initPacketizer to have run, since the size is read from the packetizer.
		return packetizer.getPacketSize();
	}

	public InputAdapter getInputAdapter() {
		return adapter;
	}

	/**
	 * Binds the adapter to the current packetizer, so initPacketizer must come first. A later
	 * initPacketizer leaves the adapter on the old one.
	 */
	public void setInputAdapter(InputAdapter ia) {
		adapter = ia;
		ia.setTarget(packetizer);
	}
}
