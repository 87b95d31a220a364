/*
 * Mutable record that Logger fills for one bitrate level: values read from the entry point,
 * per-peer sums accumulated later, and the connectivity and diameter results.
 */
package ch.ethz.dcg.p2p.utilities;

import java.util.Vector;

public class LevelStatistic
{
	int           bitrate;
	int           packetSize;
	int           nPeers;
	Vector<DummyNode> peers;
	
	/**
	 * Two-slot accumulators: index 0 counts samples and index 1 sums them.
	 */
	int[]         averageNeighbourCount;
	float         averageOutSpeed;
	float[]       averageRTT;
	
	boolean       connected;
	int           diameter;
	
	public LevelStatistic()
	{
		this.bitrate               = 0;
		this.packetSize            = 0;
		this.nPeers                = 0;
		this.peers                 = new Vector<DummyNode>();
				
		this.averageNeighbourCount = new int[2];
		this.averageOutSpeed       = 0f;
		this.averageRTT            = new float[2];
		
		this.connected             = true;
		this.diameter              = 0;
	}
}
