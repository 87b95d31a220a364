/*
 * Runs a real network on loopback ports and checks the bytes that reach a player. A station script
 * streams a seeded random song, and a source reads it through a ShoutCast or HTTP input adapter. A
 * NEP and a peer carry it on, and the peer serves it on its media port. Played bytes pass only if
 * they form one contiguous, possibly wrapping, run of the song. Smaller tests cover where a peer
 * starts buffering, how ICY header fields are relayed, and a VLC adapter with no listener. stopAll
 * closes the opened streams and sockets, then makes the nodes leave, then kills the station.
 */
package ch.ethz.dcg.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.adapters.input.InputAdapter;
import ch.ethz.dcg.p2p.adapters.input.ShoutCastAdapter;
import ch.ethz.dcg.p2p.adapters.input.VlcHttpAdapter;
import ch.ethz.dcg.p2p.adapters.output.FileWriterAdapter;
import ch.ethz.dcg.p2p.adapters.output.VlcAdapter;
import ch.ethz.dcg.p2p.packets.P2PPacket;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stream from a station stand-in (stubs/ShoutcastStation.java) through a source, the network
 * and a peer to a player reading the peer's media port.
 */
public class StreamEndToEndTest {

	/**
	 * The stream is 64 kbit/s in 1000-byte packets. PLAYED is how many player bytes are compared,
	 * a quarter of the song.
	 */
	private static final int KBPS = 64, PACKET = 1000, PLAYED = 12000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * At 64 kbit/s, or 8000 bytes/s, these 48000 bytes last 6 s before the station loops.
	 */
	private final byte[] song = new byte[48000];
	private File songFile;
	private Process station;
	private NetworkEntryPoint nep;
	private Source source;
	private Peer peer;
	/**
	 * Closed first in stopAll, in the order they were added, before any node leaves.
	 */
	private final List<AutoCloseable> open = new ArrayList<AutoCloseable>();

	@After
	public void stopAll() throws Exception {
		for (AutoCloseable c : open) c.close();
		TestNet.shutdown(nep, peer, source);
		if (station != null) station.destroy();
	}

	@Test
	public void shoutcastStationReachesPlayerOfPeer() throws Exception {
		startStation(61201, false);
		// The lambda receives the source so the adapter can be built with it. The adapter also
		// serves the stream on 61202, which the test reads as local.
		startNetwork(61210, 61220, 61221, (byte) 113, s -> new ShoutCastAdapter("http://127.0.0.1:61201/", 61202, s));
		Socket player = connect(61221);
		// The player is connected before the source starts, so it waits for the stream instead of
		// missing its start.
		source.start();
		Socket local = connect(61202);

		// Requires the relayed header to carry the name of the song file the station was given.
		assertTrue(header(local).contains("icy-name:" + songFile.getName()));
		assertTrue(header(player).startsWith("ICY 200 OK\r\n"));
		assertRunOfSong(read(player, PLAYED));
	}

	@Test
	public void httpStationReachesPlayerAndFileOfPeer() throws Exception {
		startStation(61203, true);
		startNetwork(61211, 61222, 61223, (byte) 114, s -> new VlcHttpAdapter("http://127.0.0.1:61203/"));
		File written = tmp.newFile("written");
		FileOutputStream out = new FileOutputStream(written);
		open.add(out);
		peer.addOutputAdapter(new FileWriterAdapter(out, peer));
		Socket player = connect(61223);
		source.start();

		assertTrue(header(player).startsWith("HTTP/1.0 200 OK\r\n"));
		byte[] played = read(player, PLAYED);
		assertRunOfSong(played);
		// The file writer can lag behind the player, so the test waits until the file holds PLAYED
		// bytes, then compares that prefix with what was played.
		TestNet.waitUntil("file written", 10000, () -> written.length() >= PLAYED);
		assertArrayEquals(played, Arrays.copyOf(Files.readAllBytes(written.toPath()), PLAYED));
	}

	@Test
	public void peerStartsBufferingAtTheLowestPacketHeld() throws Exception {
		// This peer is never joined. Packets are added to it directly with a start threshold of 1.
		peer = new Peer(TestNet.LOCAL, 61224, 100, 100, TestNet.LOCAL, 1);
		peer.startDispatchers();
		peer.setBitrate(KBPS);
		peer.setPacketSize(PACKET);
		// Ids 1 to 5 are contiguous, 6 is missing and 7 is held. Buffering from the lowest id
		// therefore stops at 5, which the wait below checks.
		for (long id : new long[] {1, 2, 3, 4, 5, 7}) {
			P2PPacket p = new P2PPacket(id, PACKET, null);
			p.setData(new byte[PACKET]);
			peer.addPacket(p, 0);
		}
		peer.initDePacketizer();
		TestNet.waitUntil("packets 1 to 5 buffered", 2000, () -> peer.getCurPacketId() == 5);
	}

	@Test
	public void unknownIcyFieldLosesNoOtherField() throws Exception {
		ServerSocket station = new ServerSocket(61204);
		open.add(station);
		station.setSoTimeout(5000);
		// The adapter connects to the ServerSocket opened above, which plays the station, and no
		// source is given.
		ShoutCastAdapter adapter = new ShoutCastAdapter("http://127.0.0.1:61204/", 61205, null);
		open.add(adapter::stop);
		new Thread(adapter).start();
		Socket in = station.accept();
		open.add(in);
		// icy-description comes before icy-br, so the later field must survive the one that
		// precedes it.
		in.getOutputStream().write("ICY 200 OK\r\nicy-description:x\r\nicy-br:99\r\n\r\n".getBytes());
		Socket player = connect(61205);
		// Each poll writes one more stream byte, so the adapter has data to relay until the player
		// sees the header.
		TestNet.waitUntil("header", 5000, () -> {
			try { in.getOutputStream().write(1); return player.getInputStream().available() > 0; } catch (Exception e) { return false; }
		});
		assertTrue(header(player).contains("icy-br:99\r\n"));
	}

	@Test
	public void vlcAdapterWithoutBufferTakesDataWhileNoPlayerListens() throws Exception {
		// The test passes if dataAvailable returns without blocking or throwing while no player is
		// connected.
		VlcAdapter adapter = new VlcAdapter(61206, 0, null);
		open.add(adapter::close);
		adapter.dataAvailable(new byte[10], 10);
	}

	/** Runs the stand-in on the song (seeded random bytes). */
	private void startStation(int port, boolean http) throws Exception {
		// Seed 7 makes the song the same on every run, so the station and assertRunOfSong see
		// identical bytes.
		new Random(7).nextBytes(song);
		songFile = tmp.newFile("song.mp3");
		Files.write(songFile.toPath(), song);
		station = TestNet.startStation(port, songFile, KBPS, http);
	}

	/** NEP, a source reading the station through adapter, and a peer with its output adapter. */
	private void startNetwork(int sourcePort, int peerPort, int mediaPort, byte type, Function<Source, InputAdapter> adapter) throws Exception {
		nep = TestNet.startNep(3, 1, 5);
		source = TestNet.startSource(sourcePort, KBPS, PACKET, type);
		source.setInputAdapter(adapter.apply(source));
		peer = TestNet.startPeer(peerPort, 100, mediaPort, 1);
		// The peer's output adapter may appear only after joining, so the test waits for it before
		// connecting a player.
		TestNet.waitUntil("peer output adapter", 10000, () -> !peer.getOutputAdapters().isEmpty());
	}

	private Socket connect(int port) throws Exception {
		// A one-element array lets the lambda hand back the socket it managed to open.
		Socket[] s = new Socket[1];
		TestNet.waitUntil("connect " + port, 5000, () -> {
			try { s[0] = new Socket(TestNet.LOCAL, port); return true; } catch (Exception e) { return false; }
		});
		// A 10 s read timeout makes a stalled stream fail the test instead of hanging it.
		s[0].setSoTimeout(10000);
		open.add(s[0]);
		return s[0];
	}

	private String header(Socket s) throws Exception {
		StringBuilder h = new StringBuilder();
		// Reads one byte at a time up to the blank line, so no stream bytes after the header are
		// consumed.
		while (!h.toString().endsWith("\r\n\r\n")) {
			int c = s.getInputStream().read();
			assertTrue("header ended", c >= 0);
			h.append((char) c);
		}
		return h.toString();
	}

	private byte[] read(Socket s, int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	/** Fails unless played equals the song's bytes from some offset on, looping. */
	private void assertRunOfSong(byte[] played) {
		// Each offset o is tried against the whole played array, with indices taken modulo the
		// song length. For example, o = 47000 compares played[1000] with song[0], so a run that
		// wraps past the end still matches.
		search: for (int o = 0; o < song.length; o++) {
			for (int i = 0; i < played.length; i++)
				if (played[i] != song[(o + i) % song.length]) continue search;
			return;
		}
		throw new AssertionError("played bytes are no contiguous run of the station's bytes");
	}
}
