/*
 * Keeps Neighbour objects in a Vector ordered by ascending getRanking, with the order set only at
 * insertion, so index 0 holds the lowest-ranked entry that removeWorst takes. insert does a linear
 * scan to place each new element, while the contains methods and updateRTTOf match on IP and port.
 * The copy constructor makes a new Vector holding the same Neighbour objects.
 */
package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.peers.Neighbour;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class NeighbourHeap implements Iterable<Neighbour>
{
	Vector<Neighbour> elements;
	
	
	public NeighbourHeap(NeighbourHeap n)
	{ this.elements = new Vector<Neighbour>(n.elements); }
	
	
	public NeighbourHeap()
	{ this.elements = new Vector<Neighbour>(); }
	
	
	public boolean insert(Neighbour n)
	{
		// This duplicate check uses Neighbour.equals through Vector.contains, unlike the
		// IP-and-port contains methods below.
		if (this.elements.contains(n)) return false;
			
		if (this.elements.size() == 0)
		{ this.elements.add(n); return true; }
		
		for (int i = 0; i < this.elements.size(); i++)
		{
			// A new element goes before existing equal rankings: inserting 5 into [3, 5, 7] gives
			// [3, 5new, 5, 7].
			if (this.elements.elementAt(i).getRanking() >= n.getRanking())
			{ this.elements.insertElementAt(n, i); return true; }
		}
		
		this.elements.add(n);
		
		return true;
	}
	
	
	public boolean remove(Neighbour n)
	{ return this.elements.removeElement(n); }
	
	
	public Neighbour removeWorst()
	{
		if (this.elements.isEmpty()) return null;
		return this.elements.remove(0);
	}
	
	
	public int findClosest(int ranking)
	{
		for (int i = 0; i < this.elements.size(); i++)
		{
			if (this.elements.elementAt(i).getRanking() >= ranking) return i;
		}
		
		// If no ranking is at least as high, returns the last index; on an empty heap that is -1.
		return this.elements.size() - 1;
	}
	
	
	public int size()
	{ return this.elements.size(); }
	
	
	public Neighbour elementAt(int i)
	{ return this.elements.elementAt(i); }
	
	
	public boolean contains(Neighbour n)
	{
		for (Neighbour curN : this.elements)
		{
			if (n.getIp().equals(curN.getIp()) && n.getPort() == curN.getPort()) return true;
		}
		
		return false;
	}
	
	
	public boolean contains(InetAddress ip, int port)
	{
		for (Neighbour curN : this.elements)
		{
			if (curN.getIp().equals(ip) && curN.getPort() == port) return true;
		}
	
		return false;
	}
	
	
	public boolean isEmpty()
	{ return this.elements.isEmpty(); }
	
	
	@Override
	public Iterator<Neighbour> iterator()
	{ return this.elements.iterator(); }
	
	
	public int updateRTTOf(Neighbour toUpdate, int newRTT)
	{
		for (Neighbour curN : this.elements)
		{
			if (curN.getIp().equals(toUpdate.getIp()) && curN.getPort() == toUpdate.getPort())
			{ return curN.updateRTT(newRTT); }
		}
		
		return -1;
	}

}
