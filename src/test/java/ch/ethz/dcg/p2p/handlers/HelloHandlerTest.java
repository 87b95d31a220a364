package ch.ethz.dcg.p2p.handlers;

import static org.junit.Assert.*;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;
import ch.ethz.dcg.p2p.tasks.HelloTask;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HelloHandlerTest {

	static final InetAddress IP = InetAddress.getLoopbackAddress(); // 127.0.0.1
	private NetworkEntryPoint nep;
	private Source s;
	private Peer a;

	/** Sends a message (with the address of 127.0.0.1:named unless named < 0) and returns everything read until the handler closes. */
	static DataInputStream send(int to, int type, int named) throws IOException {
		// readAllBytes returns only when the handler closes the connection, so the whole reply is
		// buffered before it is parsed.
		try (Socket sock = new Socket(TestNet.LOCAL, to)) {
			sock.setSoTimeout(15000);
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			out.writeByte(type);
			if (named >= 0) {
				Utilities.writeIP(InetAddress.getByName(TestNet.LOCAL), out);
				out.writeInt(named);
			}
			out.flush();
			return new DataInputStream(new ByteArrayInputStream(sock.getInputStream().readAllBytes()));
		}
	}

	/** x has 127.0.0.1:port as neighbour. */
	static boolean has(Node x, int port) {
		// The checked exception is wrapped so has can be used inside waitUntil lambdas.
		try { return x.hasNeighbour(IP, port); } catch (Exception e) { throw new RuntimeException(e); }
	}

	@Before
	public void start() throws Exception {
		nep = TestNet.startNep(3, 1, 6);
		s = TestNet.startSource(61000, 100, 1000, (byte) 'q');
		a = TestNet.startPeer(61001, 200, 61051, 1);
		TestNet.waitUntil("A and S neighbours", 5000, () -> has(s, 61001) && has(a, 61000));
	}

	@After
	public void stop() throws Exception {
		TestNet.shutdown(nep, s, a);
	}

	@Test
	public void nodeWithRoomAccepts() {
		// A said HELLO to S on joining; the ACCEPT carried the stream settings
		assertEquals(1000, a.getPacketSize());
		assertEquals(100, a.getBitrate());
		// Each side holds only the other, its one neighbour.
		assertEquals(1, s.getNNeighbours());
		assertEquals(1, a.getNNeighbours());
	}

	@Test
	public void fullNodeRedirectsToANeighbourThatTakesTheNewcomer() throws Exception {
		// With a maximum of 1, S is already full, since it holds A.
		s.setMaxNeighs(1);
		// a known neighbour is accepted again even when full
		assertEquals(6, send(61000, 5, 61001).readByte());
		// 61009 is a newcomer S does not know. The reply is type 7 with A's address and port, then
		// the packet size 1000 and bitrate 100 given to the source.
		DataInputStream in = send(61000, 5, 61009);
		assertEquals(7, in.readByte());
		assertEquals(IP, Utilities.readIP(in));
		assertEquals(61001, in.readInt());
		assertEquals(1000, in.readInt());
		assertEquals(100, in.readInt());
		// A answers ACCEPTFORWARD before it adds the newcomer
		TestNet.waitUntil("A takes the newcomer", 3000, () -> has(a, 61009));
		assertFalse(has(s, 61009));
		assertTrue(has(s, 61001) && has(a, 61000));
	}

	@Test
	public void fullNodeDropsItsWorstNeighbourWhenNoneTakesTheNewcomer() throws Exception {
		// A is full as well, and a minimum of 0 lets A give up S without trying to replace it.
		s.setMaxNeighs(1);
		a.setMaxNeighs(1);
		a.setMinNeighs(0);
		DataInputStream in = send(61000, 5, 61009);
		// The accept carries S's own address and port, 61000.
		assertEquals(6, in.readByte());
		assertEquals(IP, Utilities.readIP(in));
		assertEquals(61000, in.readInt());
		assertTrue(has(s, 61009));
		assertFalse(has(a, 61009));
		// S has made room by dropping A, its only other neighbour.
		assertFalse(has(s, 61001));
		// A confirms the DROPPED with S and lets S go
		TestNet.waitUntil("A drops S", 5000, () -> !has(a, 61000));
	}

	@Test
	public void pingIsAnsweredWithPongAndTheConnectionClosed() throws Exception {
		// A negative port sends the type byte alone, without an address.
		DataInputStream in = send(61000, 3, -1);
		assertEquals(4, in.readByte());
		// -1 means end of stream: the handler closed the socket after its one-byte answer.
		assertEquals(-1, in.read());
	}

	@Test
	public void helloTaskAddsTheNodeThatAccepts() throws Exception {
		// A drops S first, so the check below can only pass if HelloTask adds S back.
		a.removeNeighbour(new Neighbour(IP, 61000));
		new HelloTask(a, new Neighbour(IP, 61000)).run();
		assertTrue(has(a, 61000));
	}
}
