/*
 * Runs Diagnostics and the Logger against one live level that is started once for the whole class
 * and shared by every test. A breadth-first search over the nodes' own neighbour lists gives the
 * diameter that Diagnostics and the Logger must report. The Logger runs in a separate JVM inside a
 * temporary directory, and the tests poll its log files until the expected figures appear. Two
 * tests use hand-written servers that reply with fixed bytes instead of a real node or entry
 * point.
 */
package ch.ethz.dcg.p2p.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Diagnostics and the Logger against one level: a source and three peers. */
public class DiagnosticsTest {

	private static NetworkEntryPoint nep;
	/**
	 * Index 0 holds the source and indices 1 to 3 hold the peers; the tests rely on this level
	 * staying as it was started.
	 */
	private static Node[] nodes = new Node[4];
	private static InetAddress local;

	@BeforeClass
	public static void startLevel() throws Exception {
		local = InetAddress.getByName(TestNet.LOCAL);
		nep = TestNet.startNep(2, 1, 3);
		nodes[0] = TestNet.startSource(61100, 100, 1000, (byte) 113);
		for (int i = 1; i < nodes.length; i++) nodes[i] = TestNet.startPeer(61100 + i, 200, 61150 + i, 5);
		// The wait only requires every node to have at least one neighbour; it does not check that
		// the whole graph is connected.
		TestNet.waitUntil("neighbours", 10000, () -> {
			for (Node n : nodes) if (n.getNNeighbours() < 1) return false;
			return true;
		});
	}

	@AfterClass
	public static void stopLevel() throws Exception {
		TestNet.shutdown(nep, nodes);
	}

	/** Longest shortest path over the nodes' own neighbour lists. */
	private static int diameter() throws Exception {
		// Neighbour entries are looked up by port only, so this map leads each port back to its
		// node.
		Map<Integer, Node> byPort = new HashMap<Integer, Node>();
		for (Node n : nodes) byPort.put(n.getPort(), n);
		int max = 0;
		// A breadth-first search runs from every node, and max keeps the largest distance reached
		// from any start. For example, a chain 0-1-2-3 gives 3.
		for (Node start : nodes) {
			Map<Integer, Integer> dist = new HashMap<Integer, Integer>();
			ArrayDeque<Node> todo = new ArrayDeque<Node>();
			dist.put(start.getPort(), 0);
			todo.add(start);
			while (!todo.isEmpty()) {
				Node cur = todo.poll();
				max = Math.max(max, dist.get(cur.getPort()));
				for (Neighbour m : cur.getNeighboursCopy()) {
					// Ports that were already reached are skipped, so each node is queued at most
					// once per start.
					if (dist.containsKey(m.getPort())) continue;
					dist.put(m.getPort(), dist.get(cur.getPort()) + 1);
					todo.add(byPort.get(m.getPort()));
				}
			}
		}
		return max;
	}

	@Test
	public void connectedCountsAnsweringNodesAndDiameterFollowsNeighbours() throws Exception {
		Diagnostics diag = new Diagnostics(61190, 2000);
		// All four nodes answering meets a count of 4, while a count one above the number of nodes
		// must fail.
		assertTrue(diag.connected(local, local, 61102, 1, nodes.length));
		assertFalse(diag.connected(local, local, 61102, 2, nodes.length + 1));
		assertEquals(diameter(), diag.calcDiameter(local, 61101));
	}

	@Test
	public void answerOtherThanConnectivityAckIsNotCounted() throws Exception {
		try (ServerSocket fake = new ServerSocket(61199)) {
			// The fake node reads the flood request, connects back to the address and port it
			// names, and answers with type 83 rather than an acknowledgement, which connected must
			// not count.
			new Thread(() -> {
				try (Socket flood = fake.accept()) {
					DataInputStream in = new DataInputStream(flood.getInputStream());
					in.readByte();
					in.readInt();
					in.readByte();
					try (Socket back = new Socket(Utilities.readIP(in), in.readInt())) {
						DataOutputStream out = new DataOutputStream(back.getOutputStream());
						out.writeByte(83);
						Utilities.writeIP(local, out);
						out.writeInt(61199);
					}
				} catch (Exception e) {}
			}).start();
			assertFalse(new Diagnostics(61191, 1000).connected(local, local, 61199, 3, 1));
		}
	}

	@Test
	public void loggerWritesTheLevelsFigures() throws Exception {
		Path dir = Files.createTempDirectory("logger");
		Process logger = startLogger(dir, "65000", "1000");
		try {
			TestNet.waitUntil("logs", 30000, () -> {
				try {
					String totals = read(dir, "LevelTotals.log"), level = read(dir, "Level100.log"), neighs = read(dir, "Level100Neighbours.log");
					// Key 7 must equal the diameter computed from the live neighbour lists at the
					// moment of each poll.
					if (!totals.contains("0:1,1:4,") || !level.contains("0:100,1:1000,2:4,") || !level.contains("6:true,7:" + diameter())) return false;
					for (Node n : nodes)
						for (Neighbour m : n.getNeighboursCopy())
							if (!neighs.matches("(?s).*\\{127\\.0\\.0\\.1:" + n.getPort() + ";[^}]*127\\.0\\.0\\.1:" + m.getPort() + ".*")) return false;
					return true;
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			// Waiting for the process to exit keeps it from writing into the directory while it is
			// being deleted.
			logger.destroy();
			logger.waitFor();
			for (File f : dir.toFile().listFiles()) f.delete();
			dir.toFile().delete();
		}
	}

	@Test
	public void loggerTakesALevelWithoutPeersAndClosesItsConnections() throws Exception {
		Path dir = Files.createTempDirectory("logger");
		try (ServerSocket fakeNep = new ServerSocket(61198)) {
			new Thread(() -> {
				// Every connection gets the same fixed reply whatever the request, and the loop
				// ends once the server socket is closed.
				while (true) try (Socket s = fakeNep.accept()) {
					s.getInputStream().read();
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeByte(65);
					// Two levels are described: level 300 lists no peers, and level 100 lists all
					// four nodes.
					for (int i : new int[] { 2, 3, 1, 2, 300, 0 }) out.writeInt(i);
					out.writeFloat(0);
					out.writeInt(100);
					out.writeInt(nodes.length);
					for (Node n : nodes) { Utilities.writeIP(local, out); out.writeInt(n.getPort()); }
					out.writeFloat(0);
					out.writeFloat(0);
				} catch (Exception e) { if (fakeNep.isClosed()) return; }
			}).start();
			Process logger = startLogger(dir, "61198", "2000");
			try {
				TestNet.waitUntil("logs", 30000, () -> {
					try {
						String neighs = read(dir, "Level100Neighbours.log");
						for (Node n : nodes) if (!neighs.contains("{127.0.0.1:" + n.getPort() + ";")) return false;
						return read(dir, "Level300.log").contains("0:300,1:0,2:0,");
					} catch (Exception e) {
						return false;
					}
				});
				// one round polled every node twice; fewer sockets than nodes are open now
				long sockets = Files.list(Path.of("/proc/" + logger.pid() + "/fd")).filter(f -> {
					try { return Files.readSymbolicLink(f).toString().startsWith("socket:"); } catch (Exception e) { return false; }
				}).count();
				assertTrue(sockets + " sockets open", sockets < nodes.length);
			} finally {
				logger.destroy();
				logger.waitFor();
				for (File f : dir.toFile().listFiles()) f.delete();
				dir.toFile().delete();
			}
		}
	}

	/**
	 * Starts the Logger in a new JVM with this test's classpath, in dir, so its logs land there
	 * and its output goes to out.txt.
	 */
	private static Process startLogger(Path dir, String nepPort, String floodId) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"ch.ethz.dcg.p2p.utilities.Logger", TestNet.LOCAL, nepPort, TestNet.LOCAL, floodId, "1")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	private static String read(Path dir, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		// A missing file reads as empty, so a poll simply fails until the file appears.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void loggerPrintsUsageForTooFewArguments() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			// Four arguments, one fewer than startLogger passes, are enough to make the Logger
			// print its usage text.
			Logger.main(new String[] { TestNet.LOCAL, "65000", TestNet.LOCAL, "1" });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("USAGE: java Logger"));
	}
}
