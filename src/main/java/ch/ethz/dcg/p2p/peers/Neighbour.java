package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.tasks.PingTask;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Ordered by local ranking alone, so two different peers with equal ranking compare as 0.
 */
public class Neighbour implements Comparable, Serializable {

	private InetAddress ip ;
	private int port ;
	private int rtt  = -1;
	
	private long knownSince = System.currentTimeMillis();
	
	/**
	 * Used for (local) ranking of the peers.
	 */
	private int ranking = 0;
	
	/**
	 * Ranking stays within [-1000, 1000] through increaseRanking and decreaseRanking; setRanking
	 * is not bounded.
	 */
	private static int max_ranking = 1000;
	private static int min_ranking = -max_ranking;

	/**
	 * for creating a neighbour object I need at least its IP host name or 
	 * literal address (may work faster) and its port number
	 */

	public Neighbour(String ip, int port) throws UnknownHostException {
		this.ip = InetAddress.getByName(ip);
		this.port = port;
	}
	
	public Neighbour(InetAddress ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public InetAddress getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
	
	
	public int getRanking()
	{
		return ranking;
	}
	
	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
	
	/**
	 * Increases ranking with an upper bound ..
	 * @return the new ranking
	 */
	public int increaseRanking()
	{
		if (ranking < max_ranking)
			ranking ++ ;
		return ranking ;
	}
	
	
	/**
	 * Decreases ranking with a lower bound ..
	 * @return the new ranking
	 */
	public int decreaseRanking()
	{
		if (ranking > min_ranking)
			ranking -- ;
		return ranking;
	}

	public int compareTo(Object o) {
		Neighbour r = (Neighbour) o;
		
		if (this.ranking < r.ranking) return -1;
		else if (this.ranking > r.ranking) return 1;
		else return 0;
	}
	
	public boolean isReachable(int timeout) {
		PingTask ping = new PingTask(this, timeout);
		return ping.sendPINGreceivePONG();
	}
	
	/**
	 * Matches on address and port only; ranking, RTT and knownSince play no part.
	 */
	public boolean equals(Neighbour n) {
		if (n.ip.equals(this.ip) && n.port == this.port) return true;
		else return false;
	}
	
	public boolean equals(InetAddress ip, int port) {
		if (ip.equals(this.ip) && port == this.port) return true;
		else return false;
	}
	
	public int getRTT() {
		return rtt;
	}

	/**
	 * update current RTT as weighted average of old and new RTT values
	 * @param rtt new RTT
	 * @return new RTT value
	 */
	public int updateRTT(int rtt) {
		// -1 means no sample yet, so the first sample is taken as is. Example: old 100, new 200
		// gives (int)(20 + 90) = 110, truncated toward zero.
		if (this.rtt == -1) this.rtt = rtt;
		else this.rtt = (int)(rtt * .1 + this.rtt * .9);
		return this.rtt;
	}
	
	public long getKnownSince() {
		return knownSince;
	}
}
