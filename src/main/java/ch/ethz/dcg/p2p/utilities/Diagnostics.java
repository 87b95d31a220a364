package ch.ethz.dcg.p2p.utilities;

import ch.ethz.dcg.p2p.exceptions.DiagnosticsHandlerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Network diagnostics for the Logger: whether a level is connected (a flooded connectivity token)
 * and its diameter (from the nodes' direct neighbour lists).
 */
public class Diagnostics
{
	private int listenPort;   // local TCP port the CONNECTIVITYACKs come back to (Logger: 10000)
	private int timeout;      // time in ms to wait for answers (Logger: 2000)
	
	
	/**
	 * @param listenPort the local TCP port on which the answers to a flood are received
	 * @param timeout the time in ms to wait for answers
	 */
	public Diagnostics(int listenPort, int timeout)
	{
		this.listenPort = listenPort;
		this.timeout    = timeout;
	}
	
	
	/**
	 * Floods a CONNECTIVITYTOKEN from the given node and collects the CONNECTIVITYACKs.
	 * 
	 * @return true if nPeers distinct nodes answered within the timeout
	 */
	public boolean connected(InetAddress myIp, InetAddress ip, int port, int floodId, int nPeers)
	{
		HashSet<String> answered = new HashSet<String>();
		ServerSocket server      = null;
		Socket s                 = null;
		long end                 = 0;
		
		try
		{
			// listen before flooding, so no answer is missed
			server = new ServerSocket(this.listenPort);
			
			s = new Socket(ip, port);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeByte(86);  // FLOOD
			out.writeInt(floodId);
			out.writeByte(80);  // CONNECTIVITYTOKEN
			Utilities.writeIP(myIp, out);
			out.writeInt(this.listenPort);
			out.flush();
			s.close();
			
			end = System.currentTimeMillis() + this.timeout;
			while (answered.size() < nPeers)
			{
				server.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				s = server.accept();
				
				try
				{ answered.add(this.readAck(s)); }
				catch (DiagnosticsHandlerException e)
				{ System.out.println(e.getMessage()); }
				finally
				{ s.close(); }
			}
		}
		catch (SocketTimeoutException e) {}
		catch (IOException e)
		{
			System.out.println("IOException in connectivity test: " + e.getMessage());
		}
		finally
		{
			try
			{ server.close(); }
			catch (Exception e) {}
		}
		
		return answered.size() >= nPeers;
	}
	
	
	/**
	 * @return "ip:port" of the node that sent the CONNECTIVITYACK
	 */
	private String readAck(Socket s) throws DiagnosticsHandlerException
	{
		try
		{
			s.setSoTimeout(this.timeout);
			DataInputStream in = new DataInputStream(s.getInputStream());
			
			int c = in.readByte();
			if (c != 81)    // CONNECTIVITYACK
			{
				throw new DiagnosticsHandlerException("invalid answer " + c + " to connectivity token from " + s.getInetAddress().getHostAddress());
			}
			
			return Utilities.readIP(in).getHostAddress() + ":" + in.readInt();
		}
		catch (IOException e)
		{
			throw new DiagnosticsHandlerException("cannot read CONNECTIVITYACK: " + e.getMessage());
		}
	}
	
	
	/**
	 * Collects the neighbour lists of all nodes reachable from the given one.
	 * 
	 * @return the largest shortest-path hop count between two of them
	 */
	public int calcDiameter(InetAddress ip, int port)
	{
		Hashtable<String, DummyNode> nodes = new Hashtable<String, DummyNode>();
		LinkedList<DummyNode> todo         = new LinkedList<DummyNode>();
		DummyNode first                    = new DummyNode(ip, port);
		int diameter                       = 0;
		
		nodes.put(this.key(first), first);
		todo.add(first);
		while (!todo.isEmpty())
		{
			DummyNode curN = todo.removeFirst();
			this.askNeighbours(curN);
			
			for (DummyNode n : curN.getNeighboursCopy())
			{
				if (nodes.containsKey(this.key(n))) continue;
				nodes.put(this.key(n), n);
				todo.add(n);
			}
		}
		
		// breadth first search from every node
		for (DummyNode start : nodes.values())
		{
			Hashtable<String, Integer> dist = new Hashtable<String, Integer>();
			dist.put(this.key(start), 0);
			todo.add(start);
			while (!todo.isEmpty())
			{
				DummyNode curN = nodes.get(this.key(todo.removeFirst()));
				int d          = dist.get(this.key(curN));
				diameter       = Math.max(diameter, d);
				
				for (DummyNode n : curN.getNeighboursCopy())
				{
					if (dist.containsKey(this.key(n))) continue;
					dist.put(this.key(n), d + 1);
					todo.add(n);
				}
			}
		}
		
		return diameter;
	}
	
	
	/**
	 * Fills in the node's neighbours from its DIRECTNEIGHBOURS answer; none if it does not answer.
	 */
	private void askNeighbours(DummyNode node)
	{
		Socket s = null;
		
		try
		{
			s = new Socket(node.getIp(), node.getPort());
			s.setSoTimeout(this.timeout);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in   = new DataInputStream(s.getInputStream());
			
			out.write(84);  // DIRECTREPORTNEIGHBOURS
			out.flush();
			if (in.readByte() != 85)    // DIRECTNEIGHBOURS
			{
				System.out.println("invalid neighbours answer from " + this.key(node));
				return;
			}
			
			int n = in.readInt();
			for (int i = 0; i < n; i++)
			{
				node.addNeighbour(Utilities.readIP(in), in.readInt());
			}
		}
		catch (IOException e)
		{
			System.out.println("cannot get neighbours of " + this.key(node) + ": " + e.getMessage());
		}
		finally
		{
			try
			{ s.close(); }
			catch (Exception e) {}
		}
	}
	
	
	private String key(DummyNode n)
	{
		return n.getIp().getHostAddress() + ":" + n.getPort();
	}

}
