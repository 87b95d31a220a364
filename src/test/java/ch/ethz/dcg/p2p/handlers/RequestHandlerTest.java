/*
 * Drives a node's UDP request path with hand-built datagrams sent from plain sockets that act as
 * other nodes. A source answers a request from a registered neighbour with the packet's id, length
 * and data and counts it, but it sends nothing back to a socket it does not know. A peer that
 * receives a type-36 datagram for an id it has requested puts that id back to pending. A packet
 * that arrives for a requested id after its holder has left is still stored and counted.
 */
package ch.ethz.dcg.p2p.handlers;

import static org.junit.Assert.*;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.packets.P2PPacket;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class RequestHandlerTest {

	/** Sends type, packet id, IP, port of the sender to the node's UDP port. */
	static void sendUdp(DatagramSocket from, int to, int type, long packetId) throws Exception {
		// The layout is 17 bytes: type at 0, the 8-byte id at 1 to 8, the sender's 4-byte address
		// at 9 to 12 and its port at 13 to 16. The address copy takes 4 bytes, so the socket must
		// be bound to an IPv4 address.
		byte[] b = new byte[17];
		b[0] = (byte) type;
		System.arraycopy(Utilities.longToByteArray(packetId), 0, b, 1, 8);
		System.arraycopy(from.getLocalAddress().getAddress(), 0, b, 9, 4);
		System.arraycopy(Utilities.intToByteArray(from.getLocalPort()), 0, b, 13, 4);
		from.send(new DatagramPacket(b, 17, from.getLocalAddress(), to));
	}

	@Test
	public void requestFromNeighbourIsAnsweredAndFromStrangerIsNot() throws Exception {
		InetAddress ip = InetAddress.getByName(TestNet.LOCAL);
		Source s = new Source(TestNet.LOCAL, 61030, 100, 3, TestNet.LOCAL, (byte) 'q');
		s.initPacketizer(3);
		s.startDispatchers();
		// Only friend is registered as the source's neighbour below; stranger never is.
		try (DatagramSocket friend = new DatagramSocket(61031, ip); DatagramSocket stranger = new DatagramSocket(61032, ip)) {
			P2PPacket p = new P2PPacket(5, 3, null);
			p.setData(new byte[] {1, 2, 3});
			s.addPacket(p, 0);
			s.addNeighbour(new Neighbour(ip, 61031));
			// Node.statistic is static and shared by every node in this JVM, so the test checks
			// the change in the count, not its absolute value.
			long before = Node.statistic.getTotalRequestsReceived();
			sendUdp(stranger, 61030, 33, 5);
			sendUdp(friend, 61030, 33, 5);

			friend.setSoTimeout(3000);
			DatagramPacket got = new DatagramPacket(new byte[100], 100);
			// Reply layout as read here: the id at offset 9, the length 3 at offset 17 and the
			// data from offset 21.
			do friend.receive(got); while (got.getData()[0] != 35); // skip NOTIFICATIONs
			assertEquals(5, Utilities.getLong(got.getData(), 9, 8));
			assertEquals(3, Utilities.getInt(got.getData(), 17, 4));
			assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(got.getData(), 21, 24));
			assertEquals(before + 1, Node.statistic.getTotalRequestsReceived());

			// A full second with no datagram is taken to mean the stranger's request was ignored.
			stranger.setSoTimeout(1000);
			try {
				stranger.receive(got);
				fail("stranger got an answer");
			} catch (SocketTimeoutException e) {}
		} finally {
			TestNet.shutdown(null, s);
		}
	}

	@Test
	public void packetNotAvailablePutsTheRequestBack() throws Exception {
		InetAddress ip = InetAddress.getByName(TestNet.LOCAL);
		Peer p = new Peer(TestNet.LOCAL, 61033, 500, 500, TestNet.LOCAL, 1);
		p.startDispatchers();
		try (DatagramSocket holder = new DatagramSocket(61034, ip)) {
			p.addNeighbour(new Neighbour(ip, 61034));
			// The id is first recorded as notified by the holder and then marked requested, which
			// is the state the type-36 datagram acts on.
			p.addNotification(9, ip, 61034);
			p.moveToRequested(9);
			sendUdp(holder, 61033, 36, 9);
			TestNet.waitUntil("request put back", 3000, () -> !p.hasRequestedPacket(9));
			// only a pending notification can be requested again
			p.moveToRequested(9);
			assertTrue(p.hasRequestedPacket(9));
		} finally {
			TestNet.shutdown(null, p);
		}
	}

	@Test
	public void requestedPacketFromAFormerNeighbourIsStoredAndCounted() throws Exception {
		InetAddress ip = InetAddress.getByName(TestNet.LOCAL);
		// No dispatchers are started here; the packet is handed straight to addPacket, so no
		// network is involved.
		Peer p = new Peer(TestNet.LOCAL, 61035, 500, 500, TestNet.LOCAL, 1);
		p.setPacketSize(1);
		Neighbour holder = new Neighbour(ip, 61036);
		p.addNeighbour(holder);
		p.addNotification(9, ip, 61036);
		p.moveToRequested(9);
		// The holder leaves after the request was made, so the packet comes from a node that is no
		// longer a neighbour.
		p.removeNeighbour(holder);
		P2PPacket packet = new P2PPacket(9, 1, holder);
		packet.setData(new byte[1]);
		long before = Node.statistic.getTotalPacketsReceived();
		p.addPacket(packet, 0);
		assertTrue(p.hasPacket(9));
		assertEquals(before + 1, Node.statistic.getTotalPacketsReceived());
	}
}
