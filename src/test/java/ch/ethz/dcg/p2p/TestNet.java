package ch.ethz.dcg.p2p;

import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts a small network on 127.0.0.1 the way the windows start it: a NEP on port 65000, a source
 * and peers that start their dispatchers, request task and zombie killer and join.
 */
public final class TestNet {

	public static final String LOCAL = "127.0.0.1";

	private TestNet() {}

	/** A NEP with the given neighbour settings, accepting on port 65000 when this returns. */
	public static NetworkEntryPoint startNep(int nInit, int minNeighs, int maxNeighs) {
		new java.io.File("nep.state").delete();
		NetworkEntryPoint nep = new NetworkEntryPoint(LOCAL, nInit, minNeighs, maxNeighs, false);
		new Thread(nep, "NetworkEntryPoint").start();
		waitUntil("NEP accepts", 5000, () -> {
			try (Socket s = new Socket(LOCAL, 65000)) { s.getOutputStream().write(0); return true; } catch (Exception e) { return false; }
		});
		return nep;
	}

	/** A joined source of the given bitrate (its level) and packet size; no input adapter. */
	public static Source startSource(int port, int bitrate, int packetSize, byte streamType) throws Exception {
		Source s = new Source(LOCAL, port, bitrate, packetSize, LOCAL, streamType);
		s.initPacketizer(packetSize);
		return join(s);
	}

	/** A joined peer with the given upload speed, media port and DePacketizer threshold (s). */
	public static Peer startPeer(int port, int speed, int mediaPort, int startTh) throws Exception {
		Peer p = new Peer(LOCAL, port, speed, speed, LOCAL, startTh);
		p.setMediaPort(mediaPort);
		return join(p);
	}

	private static <T extends Node> T join(T n) throws Exception {
		n.startDispatchers();
		n.startRequestTask();
		n.unleashZombieKiller();
		n.joinNetwork();
		waitUntil(n.getPort() + " connected", 10000, () -> n.inStatus(Node.connected) || n.inStatus(Node.error));
		assertTrue(n.getPort() + " joined", n.inStatus(Node.connected));
		return n;
	}

	/** All nodes leave at once (each leave takes 3 s), then the NEP stops. */
	public static void shutdown(NetworkEntryPoint nep, Node... nodes) throws InterruptedException {
		List<Thread> leaving = new ArrayList<Thread>();
		for (Node n : nodes) {
			if (n == null) continue;
			Thread t = new Thread(n::leaveNetwork);
			t.start();
			leaving.add(t);
		}
		for (Thread t : leaving) t.join();
		if (nep != null) {
			nep.stop();
			waitUntil("NEP port free", 5000, () -> {
				try (ServerSocket s = new ServerSocket(65000)) { return true; } catch (Exception e) { return false; }
			});
		}
	}

	/** Runs the station stand-in (stubs/ShoutcastStation.java) on file and waits until it listens. */
	public static Process startStation(int port, File file, int kbps, boolean http) throws Exception {
		File stub = new File(System.getProperty("basedir", ".."), "stubs/ShoutcastStation.java");
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				stub.getPath(), "" + port, file.getPath(), "" + kbps));
		if (http) cmd.add("--http");
		Process station = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(station.getInputStream())).readLine();
		assertTrue("station started: " + line, line != null && line.contains("station on port " + port));
		return station;
	}

	/** The shown window with this title, or null. */
	public static JFrame window(String title) {
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && title.equals(f.getTitle())) return (JFrame) f;
		return null;
	}

	/** A private field of a window, as its own code sees it. */
	public static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static void waitUntil(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
