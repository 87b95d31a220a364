/*
 * Sets up a NEP, a source and one peer that are each other's neighbours. One test checks that a
 * leaving peer, then a leaving source, vanish from its neighbour and from the NEP, and that the
 * source's level goes with it. The other sends leave messages about nodes that are still present
 * and checks that nothing changes.
 */
package ch.ethz.dcg.p2p.handlers;

import static ch.ethz.dcg.p2p.handlers.HelloHandlerTest.has;
import static ch.ethz.dcg.p2p.handlers.HelloHandlerTest.send;
import static org.junit.Assert.*;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.peers.Source;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ByeHandlerTest {

	private InetAddress ip;
	private NetworkEntryPoint nep;
	private Source s;
	private Peer a;

	@Before
	public void start() throws Exception {
		ip = InetAddress.getByName(TestNet.LOCAL);
		nep = TestNet.startNep(3, 1, 6);
		s = TestNet.startSource(61010, 100, 1000, (byte) 'q');
		a = TestNet.startPeer(61011, 200, 61052, 1);
		TestNet.waitUntil("A and S neighbours", 5000, () -> has(s, 61011) && has(a, 61010));
	}

	@After
	public void stop() throws Exception {
		TestNet.shutdown(nep, s, a);
	}

	@Test
	public void leavingNodesDisappearFromNeighboursAndNep() throws Exception {
		s.setMinNeighs(0); // no re-join while the test runs
		Peer left = a;
		a = null;
		// leaveNetwork returns only after leaving, so the checks below need no wait.
		left.leaveNetwork();
		assertFalse(s.hasNeighbour(ip, 61011));
		assertNull(nep.containsNEPNeighbour(ip, 61011));
		assertNotNull(nep.containsNEPNeighbour(ip, 61010));
		// a leaving source takes its level along
		Source leftSource = s;
		s = null;
		// A null NEP keeps the NEP running, so its levels can still be checked.
		TestNet.shutdown(null, leftSource);
		assertFalse(nep.containsSource(100));
		assertTrue(nep.getLevels().isEmpty());
	}

	@Test
	public void unconfirmedByeOrDroppedChangesNothing() throws Exception {
		// A has not left and S still has A, so the named nodes refuse to confirm
		send(61010, 19, 61011);
		send(65000, 19, 61011);
		send(61011, 11, 61010);
		assertTrue(has(s, 61011) && has(a, 61010));
		assertNotNull(nep.containsNEPNeighbour(ip, 61011));
	}
}
