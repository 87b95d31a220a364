/*
 * Command-line monitor that repeatedly polls an overlay's entry point and its peers over TCP and
 * appends the results to log files. Each round in main runs getNEPInfos, which fills perLevelStats
 * with levels and their peers, then getLevelInfos, which queries each peer and runs the
 * connectivity and diameter checks, then printing, the totals and per-level file writes, and a
 * neighbour snapshot. reset then clears everything the round collected except floodId, which keeps
 * growing across rounds so later checks get fresh ids. All round state lives in instance fields
 * shared by these methods, so they must run in this order.
 */
package ch.ethz.dcg.p2p.utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Logger
{
	// the ip and port of the Network Entry Point
	private InetAddress nepIp;
	private int         nepPort;
	
	// global infos
	private int         nPeersTotal;
	private int         nLevels;
	/**
	 * Index 0 counts peers that answered and index 1 sums their reported neighbour counts;
	 * calcAverage turns the pair into a mean.
	 */
	private int[]       averageTotalNeighCount;
	private float       averageTotalOutSpeed;
	/**
	 * Index 0 counts peers that reported a positive RTT and index 1 sums those RTTs.
	 */
	private float[]     averageTotalRTT;
	
	private int         nInitNeighs;
	private int         minNeighs;
	private int         maxNeighs;
	
	// topological information for each level
	private Hashtable<Integer, LevelStatistic> perLevelStats;
	
	// helper objects
	private Diagnostics diag;         // helper object for network diagnostics
	private InetAddress myIp;         // my IP address
	private int         floodId;      // the next id to use for broadcast shortest requests
	
	// settings for logging
	private String fileEnding       = ".log";
	/**
	 * Per-level file names are this base plus the bitrate, so a level of 256 writes Level256.log
	 * and Level256Neighbours.log.
	 */
	private String baseNameLevel    = "Level";
	private String nameTotal        = "LevelTotals" + fileEnding;
	
	
	
	
	/**
	 * The main logger class for logging a peer levels overlay topology infos
	 * 
	 * @param nepIp the IP address of the Network Entry Point
	 * @param nepPort the port number of the Network Entry Point
	 * @param myIp the IP address on which the localhost is running on
	 * @param startFloodId the flood id to start with in a directed shortest path traversal (DSP)
	 *                     this value is increased whenever a DSP is used in the main logging
	 *                     loop. Peers ignore DSP packets with a duplicate id, and therefore 
	 *                     when using continuous logging, the increased flood id should be stored
	 *                     somewhere and reused whenever possible.
	 */
	public Logger(InetAddress nepIp, int nepPort, InetAddress myIp, int startFloodId)
	{
		this.nPeersTotal            = 0;
		this.nLevels                = 0;
		this.averageTotalNeighCount = new int[2];
		this.averageTotalOutSpeed   = 0f;
		this.averageTotalRTT        = new float[2];
		this.nInitNeighs            = 0;
		this.minNeighs              = 0;
		this.maxNeighs              = 0;
		this.perLevelStats          = new Hashtable<Integer, LevelStatistic>();
		this.nepIp                  = nepIp;
		this.nepPort                = nepPort;
		this.myIp                   = myIp;
		this.floodId                = startFloodId;
		this.diag                   = new Diagnostics(10000, 2000);
	}
	
	
	
	/**
	 * Main function for logging peer level topology info
	 */
	public static void main(String[] args)
	{
		// local variables and parsing parameters
		Logger        logger     = null;
		int           interval   = 0;
		Iterator<Integer> iter       = null;
		int           curLevelNo = 0;
		
		
		if (args.length < 5)
		{
			Logger.printUsage();
			return;
		}
		
		
		try
		{
			InetAddress nepIp        = InetAddress.getByName(args[0]);
			int         nepPort      = Integer.parseInt(args[1]);
			InetAddress localhostIp  = InetAddress.getByName(args[2]);
			int         startFloodId = Integer.parseInt(args[3]);
			interval                 = Integer.parseInt(args[4]);
			
			logger = new Logger(nepIp, nepPort, localhostIp, startFloodId);
		}
		catch (NumberFormatException e)
		{
			System.out.println(e.getMessage());
			Logger.printUsage();
			return;
		}
		catch (UnknownHostException e)
		{
			System.out.println(e.getMessage());
			Logger.printUsage();
			return;
		}
		
		
		// Each pass is one logging round ending in a sleep of interval seconds; the loop stops
		// only through System.exit or the process being killed.
		while (true)
		{
			System.out.println("*** LOGGING STARTED (every " + interval + "s) *********");
			
			// calculate NEP and all peer level infos
			try
			{ logger.getNEPInfos(); }
			catch (IOException e)
			{
				System.out.println("IOException at NEP: " + e.getMessage());
				// Without entry-point data there are no levels or peers to query, so the program
				// stops instead of logging an empty round.
				System.exit(-1);
			}
			// Must follow getNEPInfos, because it walks the peer lists that call just filled.
			logger.getLevelInfos();
			
			// print and write to files
			logger.printInfos();
			logger.writeTotals2File();
			
			// Hashtable iteration order is unspecified, so the level files may be written in any
			// order within a round.
			iter       = logger.perLevelStats.keySet().iterator();
			while (iter.hasNext())
			{
				curLevelNo = iter.next();
				logger.writeLevel2File(curLevelNo);
			}
			
			System.out.println("*** TAKING TOPOLOGY SNAPSHOT ************");
			logger.networkTopologySnapshot();
			System.out.println("*****************************************");
			
			
			// Runs only after every write and the snapshot, since those all read perLevelStats.
			logger.reset();
			
			// floodId was post-incremented once per level with peers, so this prints the last id
			// used; starting at 100 with two populated levels prints 101.
			System.out.println("*** LOGGING FINISHED (ID=" + (logger.floodId - 1) + ") ************\n");
			
			// sleep for the specified amount of time
			try
			{ Thread.sleep(interval * 1000); }
			catch (InterruptedException e) {}
		}
	}
	
	
	private static void printUsage()
	{
		System.out.println("USAGE: java Logger <NEP-IP> <NEP-Port> <Logger-IP> <firstFloodId> <interval>");
		System.out.println("<NEP-IP>: IP address of the Network Entry Point");
		System.out.println("<NEP-Port>: port number");
		System.out.println("<Logger-IP>: IP address of the host that is logging (this host)");
		System.out.println("<firstFloodId>: number that represents the first flood id; "+
						   "peers will drop connectivity- and diametermessages if they receive a duplicate flood id");
		System.out.println("<interval>: the interval in seconds between the logging");
	}
	
	
	/**
	 * Installs new zeroed arrays and a new table rather than clearing in place; floodId, the
	 * addresses and diag stay untouched.
	 */
	private void reset()
	{
		this.nPeersTotal            = 0;
		this.nLevels                = 0;
		this.averageTotalNeighCount = new int[2];
		this.averageTotalOutSpeed   = 0f;
		this.averageTotalRTT        = new float[2];
		this.nInitNeighs            = 0;
		this.minNeighs              = 0;
		this.maxNeighs              = 0;
		this.perLevelStats          = new Hashtable<Integer, LevelStatistic>();
	}
	
	
	/**
	 * Reads the reply as a fixed sequence of big-endian values: four general ints, then per level
	 * its bitrate, peer count, that many peers (address via Utilities.readIP, then an int port)
	 * and an average out speed, and finally one total out speed. The reads must stay in exactly
	 * this order to match the stream.
	 */
	private void getNEPInfos() throws IOException
	{
		Socket   s                     = null;
		OutputStream out                   = null;
		DataInputStream in             = null;
		int      c                     = 0;
		LevelStatistic ls              = null;
		
		
		s       = new Socket(nepIp, nepPort);
		// A silent entry point then raises SocketTimeoutException, an IOException, so main exits
		// instead of hanging.
		s.setSoTimeout(5000);
		out     = s.getOutputStream();
		out.write(64);  // info request
		
		in      = new DataInputStream(s.getInputStream());
		
		
		c       = in.readByte();
		if (c != 65)    // info answer of the NEP
		{
			System.out.println("invalid answer received from NEP - exiting");
			System.exit(-1);
		}
		
		
		// get general infos
		this.nInitNeighs = in.readInt();
		this.maxNeighs   = in.readInt();
		this.minNeighs   = in.readInt();
		this.nLevels     = in.readInt();
		
		// get Levels and peers on them
		for (int i = 0; i < this.nLevels; i++)
		{
			ls         = new LevelStatistic();
			// The bitrate read here becomes the table key, so a later level with the same bitrate
			// replaces the earlier entry.
			ls.bitrate = in.readInt();
			ls.nPeers  = in.readInt();
			
			// increment nPeersTotal
			this.nPeersTotal = this.nPeersTotal + ls.nPeers;
			
			// parse peers
			for (int j = 0; j < ls.nPeers; j++)
			{
				ls.peers.add(new DummyNode(Utilities.readIP(in), in.readInt()));
			}
			
			// set average packet sending speed
			ls.averageOutSpeed = in.readFloat();
			
			// add to hashtable
			this.perLevelStats.put(ls.bitrate, ls);
		}
		
		// set out average total packet sending speed
		this.averageTotalOutSpeed = in.readFloat();
		
		s.close();
	}
	
	
	/**
	 * Queries every listed peer of each level, then, if the level has peers, hands its first peer
	 * to diag for the connectivity check (consuming one floodId) and the diameter calculation. A
	 * peer whose query throws IOException is reported and skipped, so it adds nothing to the
	 * averages.
	 */
	private void getLevelInfos()
	{
		Iterator<Integer> iter   = this.perLevelStats.keySet().iterator();
		int           levelSpeed = 0;
		int           nPeers     = 0;
		LevelStatistic ls        = null;
		DummyNode     curN       = null;
		
		while (iter.hasNext())
		{
			levelSpeed = iter.next();
			ls         = this.perLevelStats.get(levelSpeed);
			nPeers     = ls.peers.size();
			
			for (int i = 0; i < nPeers; i++)
			{
				curN = ls.peers.elementAt(i);
				
				// get peer infos for every peer
				try
				{ this.getPeerInfos(curN.getIp(), curN.getPort(), this.perLevelStats.get(levelSpeed)); }
				catch (IOException e)
				{
					System.out.println("IOException: cannot get peer infos from " + curN.getIp().getHostAddress() + ":" + curN.getPort());
				}
			}
			
			// test connectivity and diameter; a level without peers keeps the defaults
			if (nPeers == 0) continue;
			// The last argument is the size of the parsed peer list; empty levels skip this line
			// and consume no flood id.
			ls.connected = this.diag.connected(this.myIp, ls.peers.firstElement().getIp(),
					 						   ls.peers.firstElement().getPort(), this.floodId++, nPeers);
			ls.diameter  = this.diag.calcDiameter(ls.peers.firstElement().getIp(),
												  ls.peers.firstElement().getPort());
		}
	}
	
	
	/**
	 * Reads one peer's neighbour count, packet size and average RTT and adds them to both the
	 * level's and the global accumulators. Peers reporting 3 and 5 neighbours leave
	 * averageNeighbourCount at {2, 8}, an average of 4.0.
	 */
	private void getPeerInfos(InetAddress ip, int port, LevelStatistic ls) throws IOException
	{
		Socket   s          = null;
		OutputStream out        = null;
		DataInputStream in  = null;
		int nNeighs         = 0;
		int packetSize      = 0;
		float averageRTT    = 0;
		int c               = 0;
		
		
		s   = new Socket(ip, port);
		try
		{
			// A timeout surfaces as an IOException that getLevelInfos catches and reports.
			s.setSoTimeout(4000);
			out = s.getOutputStream();
			out.write(64);  // info request
		
			in  = new DataInputStream(s.getInputStream());
		
		
			c  = in.readByte();
			if (c != 66)    // info answer of a peer
			{
				System.out.println("invalid answer received from peer " + ip.getHostAddress() + ":" + port + " - exiting");
				// An unexpected reply type ends the whole program, not just this peer's query.
				System.exit(-1);
			}
		
		
			// get peers infos
			nNeighs  = in.readInt();
		
			ls.averageNeighbourCount[1] += nNeighs;
			ls.averageNeighbourCount[0] += 1;
		
			this.averageTotalNeighCount[1] += nNeighs;
			this.averageTotalNeighCount[0] += 1;
		
			packetSize = in.readInt();
			// Keeps the first positive packet size seen on the level; later peers cannot change
			// it, and zero or negative values are ignored.
			if (packetSize > 0 && ls.packetSize == 0) ls.packetSize = packetSize;
		
			averageRTT = in.readFloat();
			// Only positive RTTs are counted, so peers without a measurement don't pull the
			// average toward zero.
			if (averageRTT > 0)
			{
				this.averageTotalRTT[1] += averageRTT;
				this.averageTotalRTT[0] += 1;
			
				ls.averageRTT[1] += averageRTT;
				ls.averageRTT[0] += 1;
			}
		}
		finally
		{
			// Runs on success and on any read failure, so the socket is closed before an exception
			// propagates.
			s.close();
		}
	}
	
	
	private void printInfos()
	{
		System.out.println("*** T O T A L S *************************");
		System.out.println("nLevels:                " + this.nLevels);
		System.out.println("nPeersTotal:            " + this.nPeersTotal);
		System.out.println("averageTotalNeighCount: " + this.calcAverage(this.averageTotalNeighCount));
		System.out.println("averageTotalOutSpeed:   " + this.averageTotalOutSpeed);
		System.out.println("averageTotalRTT:        " + this.calcAverage(this.averageTotalRTT));
		System.out.println("nInitNeighs:            " + this.nInitNeighs);
		System.out.println("minNeighs:              " + this.minNeighs);
		System.out.println("maxNeighs:              " + this.maxNeighs);
		System.out.println("*****************************************");
		
		
		// output some infos per level
		LevelStatistic ls      = null;
		
		Iterator<Integer> iter = this.perLevelStats.keySet().iterator();
		while (iter.hasNext())
		{
			int curLevel = iter.next();
			System.out.println("*** L E V E L  " + curLevel + " **********************");
			ls = this.perLevelStats.get(curLevel);
			
			System.out.println("bitrate [kbps]:         " + ls.bitrate);
			System.out.println("packetSize [bytes]:     " + ls.packetSize);
			
			System.out.println("nPeers:                 " + ls.nPeers);
			System.out.println("averageNeighbourCount:  " + this.calcAverage(ls.averageNeighbourCount));
			System.out.println("averageOutSpeed:        " + ls.averageOutSpeed);
			System.out.println("averageRTT:             " + this.calcAverage(ls.averageRTT));
			
			System.out.println("connected:              " + ls.connected);
			System.out.println("diameter:               " + ls.diameter);
			
			System.out.println("*****************************************");
		}
	}
	
	
	/**
	 * x holds {count, sum}; a zero count returns -1 instead of dividing, while {4, 12.0} gives
	 * 3.0.
	 */
	private float calcAverage(float[] x)
	{
		if (x[0] == 0f) return -1f;
		
		return x[1] / x[0];
	}
	
	
	/**
	 * The float cast avoids integer division: {2, 7} gives 3.5, not 3.
	 */
	private float calcAverage(int[] x)
	{
		if (x[0] == 0) return -1;
		
		return x[1] / (float) x[0];
	}
	
	
	/**
	 * Appends one timestamped row to the level's file, writing the column header first only if the
	 * file did not exist before; FileWriter in append mode creates a missing file and keeps
	 * earlier rows.
	 */
	private void writeLevel2File(int levelSpeed)
	{
		String fileName      = baseNameLevel + levelSpeed + fileEnding;
		File file            = new File(fileName);
		boolean fileExists   = file.exists();
		PrintWriter writer   = null;
		
		try
		{
			writer = new PrintWriter(new FileWriter(file, true));
			
			if (!fileExists) writer.println(this.getLevelSignature());
			writer.println(this.getTimeStamp() + this.getLevelLog(levelSpeed));
		}
		catch (IOException e)
		{
			System.out.println("Warning: Cannot write level " + levelSpeed + " to file!");
		}
		finally
		{
			try
			{ writer.close(); }
			catch (Exception e) {}
		}
	}
	
	
	private void writeTotals2File()
	{
		String fileName      = nameTotal;
		File file            = new File(fileName);
		boolean fileExists   = file.exists();
		PrintWriter writer   = null;
		
		try
		{
			writer = new PrintWriter(new FileWriter(file, true));
			
			if (!fileExists) writer.println(this.getTotalSignature());
			writer.println(this.getTimeStamp() + this.getTotalLog());
		}
		catch (IOException e)
		{
			System.out.println("Warning: Cannot write log of totals to file!");
		}
		finally
		{
			try
			{ writer.close(); }
			catch (Exception e) {}
		}
	}
	
	
	private String getLevelSignature()
	{
		return "[ TIMESTAMP ] - 0:bitrate,1:packetSize,2:nPeers,3:averageNeighbourCount,4:averageOutSpeed,5:averageRTT,6:connected,7:diameter";
	}
	
	
	private String getTotalSignature()
	{
		return "[ TIMESTAMP ] - 0:nLevels,1:nPeersTotal,2:averageTotalNeighCount,3:averageTotalOutSpeed,4:averageTotalRTT,5:nInitNeighs,6:minNeighs,7:maxNeighs";
	}
	
	
	private String getNeighboursSignature()
	{
		return "[ TIMESTAMP ] - [ID] - {peer;neighbour_1,neighbour_2,...,neighbour_n}";
	}
	
	
	/**
	 * Builds the row as index:value pairs in the header's column order, with -1 for averages that
	 * had no samples.
	 */
	private String getLevelLog(int levelSpeed)
	{
		LevelStatistic ls = this.perLevelStats.get(levelSpeed);
		String line       = "";
		
		line += "0:" + ls.bitrate + ",";
		line += "1:" + ls.packetSize + ",";
		line += "2:" + ls.nPeers + ",";
		line += "3:" + this.calcAverage(ls.averageNeighbourCount) + ",";
		line += "4:" + ls.averageOutSpeed + ",";
		line += "5:" + this.calcAverage(ls.averageRTT) + ",";
		line += "6:" + ls.connected + ",";
		line += "7:" + ls.diameter;
		
		return line;
	}
	
	
	private String getTotalLog()
	{
		String line       = "";
		
		line += "0:" + this.nLevels + ",";
		line += "1:" + this.nPeersTotal + ",";
		line += "2:" + this.calcAverage(this.averageTotalNeighCount) + ",";
		line += "3:" + this.averageTotalOutSpeed + ",";
		line += "4:" + this.calcAverage(this.averageTotalRTT) + ",";
		line += "5:" + this.nInitNeighs + ",";
		line += "6:" + this.minNeighs + ",";
		line += "7:" + this.maxNeighs;
		
		return line;
	}
	
	
	/**
	 * Formats the current time with Date.toString inside the bracket-and-dash prefix every log row
	 * starts with.
	 */
	private String getTimeStamp()
	{
		return "[ " + Calendar.getInstance().getTime().toString() + " ] - ";
	}
	
	
	/**
	 * Asks each peer of each level for its direct neighbours and appends one line per peer to that
	 * level's neighbour file. Every line of a round carries the current floodId, by now the next
	 * unused id, as its round label.
	 */
	private void networkTopologySnapshot()
	{
		Iterator<Integer> iter = this.perLevelStats.keySet().iterator();
		LevelStatistic ls      = null;
		int curLevel           = 0;
		DummyNode curP         = null;
		Vector<DummyNode> neighs   = null;
		
		while (iter.hasNext())
		{
			curLevel = iter.next();
			ls       = this.perLevelStats.get(curLevel);
			
			for (int i = 0; i < ls.peers.size(); i++)
			{
				curP   = ls.peers.elementAt(i);
				// An unreachable or misbehaving peer yields an empty list, so it still gets a line
				// with no neighbours.
				neighs = this.getNeighboursOf(curP);
				this.writeNeighbours2File(this.floodId, curLevel, curP, neighs);
			}
		}
	}
	
	
	/**
	 * try-with-resources closes the socket on every path, including the early return on a wrong
	 * reply code; any IOException, such as a three-second read timeout, yields an empty Vector,
	 * the same as a wrong reply.
	 */
	private Vector<DummyNode> getNeighboursOf(DummyNode p)
	{
		try (Socket socket = new Socket(p.getIp(), p.getPort()))
		{
			socket.setSoTimeout(3000);
			DataOutputStream out  = new DataOutputStream(socket.getOutputStream());
			DataInputStream in    = new DataInputStream(socket.getInputStream());
			
			int c                 = 0;
			int nNeighs           = 0;
			Vector<DummyNode> neighs  = null;
			
			
			out.write(84);  // direct neighbours request
			
			c                     = in.readByte();
			if (c != 85)    // direct neighbours answer
			{
				System.out.println("DIRECTNEIGHBOURS answer from " + p.getIp().getHostAddress() + ":" + p.getPort() + " invalid");
				
				return new Vector<DummyNode>(0);
			}
			
			
			// get neighbours
			nNeighs = in.readInt();
			neighs  = new Vector<DummyNode>();
			// A failure partway through the list discards the whole result through the catch
			// below.
			for (int i = 0; i < nNeighs; i++)
			{
				neighs.add(new DummyNode(Utilities.readIP(in), in.readInt()));
			}
			
			return neighs;
		}
		catch (IOException e) {}
		
		return new Vector<DummyNode>(0);
	}
	
	
	/**
	 * Line format: timestamp, then [iteration], then {peerIp:port;n1Ip:port,n2Ip:port}; with no
	 * neighbours the braces end right after the semicolon.
	 */
	private void writeNeighbours2File(int iteration, int levelSpeed, DummyNode node, Vector<DummyNode> neighs)
	{
		String fileName      = baseNameLevel + levelSpeed + "Neighbours" + fileEnding;
		File file            = new File(fileName);
		boolean fileExists   = file.exists();
		PrintWriter writer   = null;
		DummyNode curN       = null;
		String neighsString  = "";
		
		try
		{
			writer = new PrintWriter(new FileWriter(file, true));
			
			if (!fileExists) writer.println(this.getNeighboursSignature());
			
			// create string with neighbours
			neighsString = this.getTimeStamp() + "[" + iteration + "] - {" + node.getIp().getHostAddress() + ":" + node.getPort() + ";";
			
			for (int i = 0; i < neighs.size(); i++)
			{
				curN         = neighs.elementAt(i);
				neighsString += curN.getIp().getHostAddress() + ":" + curN.getPort();
				if (i < neighs.size() - 1) { neighsString += ","; }
			}
			
			neighsString += "}";
			
			writer.println(neighsString);
		}
		catch (IOException e)
		{
			System.out.println("Warning: Cannot write neighbours of  " + node.getIp().getHostAddress() + ":" + node.getPort() + " to file!");
		}
		finally
		{
			try
			{ writer.close(); }
			catch (Exception e) {}
		}
	}

}
