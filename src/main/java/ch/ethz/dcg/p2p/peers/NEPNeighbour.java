package ch.ethz.dcg.p2p.peers;

import java.net.InetAddress;

public class NEPNeighbour extends Neighbour {
	
	private int speed = 0;
	
	// level served by a source node, -1 for ordinary peers
	private int level = -1;
	// node type code; 15 marks a source
	private byte nodeType = 16;
	
	public NEPNeighbour(InetAddress ip, int port, byte nodeType, int speed) {
		super(ip, port);
		this.nodeType = nodeType;
		this.speed = speed;
		// For a source the speed argument carries the level it serves, and its own speed is then
		// raised to Integer.MAX_VALUE.
		if (nodeType == 15) {
			this.level = speed;
			setSourceSpeed();
		}
	}
	
	public int getSpeed() {
		return speed;
	}
	
	public int getLevel() {
		return level;
	}
	
	private int setSourceSpeed() {
		if (nodeType == 15) {
			speed = Integer.MAX_VALUE;
		}
		return speed;
	}
	
	public byte getNodeType() {
		return nodeType;
	}

}
