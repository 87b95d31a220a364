/*
 * Checks that an entry point's state survives in the file nep.state. Changes made on one instance
 * are stored, and a later instance built with true as its last argument loads them, replacing its
 * own constructor figures. Each test deletes the file first, so nothing from an earlier run can
 * leak in.
 */
package ch.ethz.dcg.p2p.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

public class NetworkEntryPointTest {

	@Test
	public void freshEntryPointRecoversWhatAnotherSaved() throws Exception {
		new File("nep.state").delete();
		// With no file present, recover reports false.
		assertFalse(new NetworkEntryPoint(3, 2, 6, true).recover());

		InetAddress local = InetAddress.getByName("127.0.0.1");
		NetworkEntryPoint saved = new NetworkEntryPoint(5, 1, 4, false);
		saved.createLevel(100);
		NEPNeighbour source = new NEPNeighbour(local, 61410, (byte) 15, 100);
		saved.insertSource(source);
		saved.setStreamType((byte) 113);
		// The source is also inserted as an ordinary entry-point neighbour, next to a second one
		// on port 61411.
		saved.insertNEPNeighbour(source);
		saved.insertNEPNeighbour(new NEPNeighbour(local, 61411, (byte) 16, 300));

		NetworkEntryPoint recovered = new NetworkEntryPoint(3, 2, 6, true);
		// The constructor's 3, 2 and 6 are replaced by the saved 5, 1 and 4.
		assertEquals(5, recovered.getNInitNeighbours());
		assertEquals(1, recovered.getMinNeighs());
		assertEquals(4, recovered.getMaxNeighs());
		assertEquals(113, recovered.getStreamType());
		assertEquals(100, recovered.getMinSpeed());
		assertTrue(recovered.containsSource(100));
		assertNotNull(recovered.containsNEPNeighbourAtLevel(local, 61411, 100));
	}

	@Test
	public void removedLevelStaysRemovedAfterRecoveryAndLosesItsAverage() throws Exception {
		new File("nep.state").delete();
		NetworkEntryPoint nep = new NetworkEntryPoint(3, 2, 6, false);
		nep.createLevel(100);
		nep.createLevel(200);
		nep.insertNEPNeighbour(new NEPNeighbour(InetAddress.getByName("127.0.0.1"), 61412, (byte) 16, 300));
		nep.removeLevel(200);
		// Once level 200 is removed, its average reads as 0 even though a neighbour was inserted
		// before the removal.
		assertEquals(0F, nep.getAvgSpeedForLevel(200), 0F);
		assertFalse(new NetworkEntryPoint(3, 2, 6, true).getLevels().containsKey(200));
	}
}
