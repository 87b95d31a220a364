/*
 * Runs a source through its window against a station script and a NEP. An invalid URL is rejected
 * before a valid one lets the source join at its 64 kbit/s level. Starting makes packets, and
 * stopping then leaving must remove that level from the NEP and enable Join again. The Go menu's
 * items are used by index: join, start, stop, leave.
 */
package ch.ethz.dcg.p2p.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.Test;

public class SourceGUITest {

	@Test
	public void setJoinStartLeave() throws Exception {
		File song = File.createTempFile("song", ".mp3");
		// A 20000-byte file of zeros is enough for the station to stream in a loop.
		Files.write(song.toPath(), new byte[20000]);
		Process station = TestNet.startStation(61430, song, 64, false);
		NetworkEntryPoint nep = TestNet.startNep(3, 1, 4);
		SourceGUI.main(null);
		TestNet.waitUntil("window open", 10000, () -> TestNet.window("Swistry - Source") != null);
		JFrame frame = TestNet.window("Swistry - Source");
		JMenu go = frame.getJMenuBar().getMenu(0);
		// the window's GUI object listens to its menu items
		GUI gui = (GUI) go.getItem(0).getActionListeners()[0];
		try {
			JLabel statusBar = (JLabel) TestNet.field(gui, "statusBar");
			JTextField url = (JTextField) TestNet.field(gui, "tfStreamURL");
			JButton set = (JButton) TestNet.field(gui, "bSet");
			String[][] config = { { "tfNepAddr", TestNet.LOCAL }, { "tfStreamBitRate", "64" },
					{ "tfPacketSize", "1000" }, { "tfIp", TestNet.LOCAL }, { "tfPort", "61431" } };
			for (String[] c : config) {
				JTextField tf = (JTextField) TestNet.field(gui, c[0]);
				TestNet.edt(() -> tf.setText(c[1]));
			}

			// the URL field still holds "http://"
			TestNet.edt(set::doClick);
			assertEquals(" invalid input stream url", statusBar.getText());
			TestNet.edt(() -> { url.setText("http://127.0.0.1:61430/"); set.doClick(); });
			TestNet.edt(go.getItem(0)::doClick);
			TestNet.waitUntil("joined", 10000, () -> " connected".equals(statusBar.getText()));
			// The NEP must list the source at the level of its bitrate, 64.
			assertNotNull(nep.containsNEPNeighbourAtLevel(InetAddress.getByName(TestNet.LOCAL), 61431, 64));

			TestNet.edt(go.getItem(1)::doClick);
			assertEquals(" started", statusBar.getText());
			JLabel packetId = (JLabel) TestNet.field(gui, "lpacketId");
			// The label holds the last packet id. Passing 2 shows the packetizer keeps making
			// packets after the first ones.
			TestNet.waitUntil("packets made", 10000, () -> Long.parseLong(packetId.getText()) > 2);

			// stop, then leave: the source says BYE and the NEP drops its level
			TestNet.edt(go.getItem(2)::doClick);
			TestNet.edt(go.getItem(3)::doClick);
			TestNet.waitUntil("level gone", 10000, () -> !nep.containsSource(64));
			assertTrue("can join again", go.getItem(0).isEnabled());
		} finally {
			// Clears the static statistics GUI so it no longer points at the window being
			// disposed.
			Node.statistic.setGui(null);
			frame.dispose();
			TestNet.shutdown(nep);
			station.destroy();
			song.delete();
		}
	}
}
