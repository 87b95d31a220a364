/*
 * Holds a peer's IP address and port plus a table of neighbour entries keyed by the text
 * "address:port", so adding the same endpoint twice keeps a single entry. Every access to the
 * table locks on it, and readers get a new list of the entries instead of the live table. Each
 * neighbour entry is itself a DummyNode whose own table starts empty.
 */
package ch.ethz.dcg.p2p.utilities;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

public class DummyNode
{
	private InetAddress ip;
	private int         port;
	private Hashtable<String, DummyNode> neighbours;
	
	
	public DummyNode(InetAddress ip, int port)
	{
		this.neighbours = new Hashtable<String, DummyNode>();
		this.ip         = ip;
		this.port       = port;
	}
	
	
	public void addNeighbour(InetAddress ip, int port)
	{
		synchronized (this.neighbours)
		{
			this.neighbours.put(this.hashKey(ip, port), new DummyNode(ip, port));
		}
	}
	
	
	public void removeNeighbour(InetAddress ip, int port)
	{
		synchronized (this.neighbours)
		{
			this.neighbours.remove(this.hashKey(ip, port));
		}
	}
	
	
	public boolean hasNeighbour(InetAddress ip, int port)
	{
		boolean containsKey;
		
		synchronized (this.neighbours)
		{
			containsKey = this.neighbours.containsKey(this.hashKey(ip, port));
		}
		
		return containsKey;
	}
	
	
	public ArrayList<DummyNode> getNeighboursCopy()
	{
		ArrayList<DummyNode> neighbourCopy;
		
		synchronized (this.neighbours)
		{
			neighbourCopy = new ArrayList<DummyNode>(this.neighbours.values());
		}
		
		return neighbourCopy;
	}
	
	
	/**
	 * getHostAddress gives the literal address, so a node created from a hostname and one created
	 * from its resolved IP produce the same key.
	 */
	private String hashKey(InetAddress ip, int port)
	{
		return ip.getHostAddress() + ":" + port;
	}
	
	
	public InetAddress getIp()
	{
		return this.ip;
	}
	
	
	public int getPort()
	{
		return this.port;
	}

}
