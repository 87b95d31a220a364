/*
 * Checks the statistics replies of a small live network made of one entry point, one source and
 * one peer. Once the two nodes list each other as neighbours and the peer's link to the source is
 * given an RTT of 40, one query goes to the peer's port and one to port 65000. Each reply is read
 * field by field from the returned stream, so the asserted reads must follow the exact order in
 * which the handlers write them.
 */
package ch.ethz.dcg.p2p.handlers;

import static ch.ethz.dcg.p2p.handlers.HelloHandlerTest.has;
import static ch.ethz.dcg.p2p.handlers.HelloHandlerTest.send;
import static org.junit.Assert.*;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ReportStatisticHandlerTest {

	@Test
	public void nodeAndNepInfoMatchTheNetwork() throws Exception {
		NetworkEntryPoint nep = TestNet.startNep(3, 1, 6);
		Source s = null;
		Peer a = null;
		try {
			s = TestNet.startSource(61020, 100, 1000, (byte) 'q');
			a = TestNet.startPeer(61021, 200, 61053, 1);
			// s and a are assigned inside the try, so they are not effectively final and the
			// lambda below needs these copies.
			Source fs = s;
			Peer fa = a;
			TestNet.waitUntil("A and S neighbours", 5000, () -> has(fs, 61021) && has(fa, 61020));
			// The RTT is set by hand so the float in the peer's reply has a known value.
			a.getNeighbour(s.getIp(), 61020).updateRTT(40);

			DataInputStream in = send(61021, 64, -1);
			assertEquals(66, in.readByte());
			assertEquals(1, in.readInt());
			assertEquals(1000, in.readInt());
			assertEquals(40f, in.readFloat(), 0f);

			in = send(65000, 64, -1);
			assertEquals(65, in.readByte());
			assertEquals(3, in.readInt());
			assertEquals(6, in.readInt());
			assertEquals(1, in.readInt());
			assertEquals(1, in.readInt()); // levels
			assertEquals(100, in.readInt());
			assertEquals(2, in.readInt());
			// A set compares the two endpoints no matter in which order the entry point lists
			// them.
			Set<String> peers = new HashSet<String>();
			for (int i = 0; i < 2; i++)
				peers.add(Utilities.readIP(in).getHostAddress() + ":" + in.readInt());
			assertEquals(Set.of("127.0.0.1:61020", "127.0.0.1:61021"), peers);
			assertEquals(150f, in.readFloat(), 0f); // (100 + 200) / 2
			assertEquals(150f, in.readFloat(), 0f);
		} finally {
			TestNet.shutdown(nep, s, a);
		}
	}
}
