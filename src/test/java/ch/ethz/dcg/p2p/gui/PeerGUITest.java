/*
 * Configures and joins a peer only through its window, with a NEP and a joined source running in
 * the same JVM. A blank NEP address must be rejected before a valid one enables Join Network. Once
 * the source shows in the neighbour list, packets are fed straight into the source. The test waits
 * until the peer counts them, then checks that the media port sends an ICY header followed by
 * stream bytes. Components are found by walking the Swing tree and matching texts, and the finally
 * block leaves, disposes of the window, detaches the statistics GUI and shuts the network down.
 */
package ch.ethz.dcg.p2p.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.packets.P2PPacket;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Source;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.Test;

public class PeerGUITest {

	/**
	 * The text of the label that lists the source in the peer's neighbour view.
	 */
	private static final String SOURCE = TestNet.LOCAL + ":61301";

	@Test
	public void joinsThroughTheWindowAndPlaysTheStream() throws Exception {
		NetworkEntryPoint nep = TestNet.startNep(3, 1, 4);
		Source source = null;
		JFrame frame = null;
		try {
			source = TestNet.startSource(61301, 64, 1000, (byte) 113);
			PeerGUI.main(null);
			TestNet.waitUntil("window open", 5000, () -> window() != null);
			JFrame f = frame = window();
			// Basic: NEP, upload, download, media port; Advanced: IP, port, start threshold
			List<JTextField> fields = find(f, JTextField.class);
			// The values follow the depth-first order in which find returns the fields. The blank
			// NEP address is the one invalid value.
			String[] values = { "", "200", "200", "61302", TestNet.LOCAL, "61303", "1" };
			JMenuItem join = item(f, "Join Network");

			edt(() -> {
				for (int i = 0; i < values.length; i++)
					fields.get(i).setText(values[i]);
				button(f, "Set").doClick();
			});
			// A red foreground marks the rejected field, and Join stays disabled because nothing
			// was applied.
			assertEquals(Color.RED, fields.get(0).getForeground());
			assertFalse("nothing applied", join.isEnabled());

			edt(() -> {
				fields.get(0).setText(TestNet.LOCAL);
				button(f, "Set").doClick();
			});
			assertTrue("configured", join.isEnabled());
			edt(join::doClick);

			TestNet.waitUntil("source listed", 10000, () -> label(f, SOURCE) != null);
			Socket player = null;
			// Polls every 100 ms for up to 5 s until the peer's media port accepts a connection.
			for (long end = System.currentTimeMillis() + 5000; player == null; Thread.sleep(100))
				try {
					player = new Socket(TestNet.LOCAL, 61302);
				} catch (Exception e) {
					assertTrue("media port open", System.currentTimeMillis() < end);
				}

			try {
				// packets as the source's Packetizer makes them
				for (long id = 0; id < 40; id++) {
					P2PPacket p = new P2PPacket(id, 1000, null);
					p.setData(new byte[1000]);
					source.addPacket(p, 0);
					source.setCurPacketId(id);
					Thread.sleep(20);
				}

				// the column after the source's id counts the packets received from it
				TestNet.waitUntil("packets counted", 10000, () -> !"0".equals(nextTo(label(f, SOURCE)).getText()));

				player.setSoTimeout(10000);
				InputStream in = player.getInputStream();
				String header = "";
				// b starts at 0 and each step appends the byte just read, so the loop ends at the
				// blank line or, after appending one stray char, at end of stream.
				for (int b = 0; b >= 0 && !header.endsWith("\r\n\r\n"); header += (char) b)
					b = in.read();
				assertTrue(header, header.startsWith("ICY 200 OK\r\n") && header.endsWith("\r\n\r\n"));
				// Every packet holds only zero bytes, so the first stream byte after the header
				// must be 0.
				assertEquals("stream follows", 0, in.read());
			} finally {
				player.close();
			}
		} finally {
			if (frame != null) {
				JFrame f = frame;
				JMenuItem leave = item(f, "Leave Network");
				edt(() -> {
					// Leave is clicked only when the peer is still joined, which is when the item
					// is enabled.
					if (leave.isEnabled())
						leave.doClick(); // takes 3 s
					f.dispose();
				});
			}
			// The statistics object is static, so its GUI is cleared to stop it from updating the
			// disposed window in later tests.
			Node.statistic.setGui(null);
			TestNet.shutdown(nep, source);
		}
	}

	private static void edt(Runnable r) throws Exception {
		TestNet.edt(r);
	}

	private static JFrame window() {
		return TestNet.window("Swistry - Peer");
	}

	/** all components of a type below c, depth first */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component cur : c.getComponents()) {
			if (type.isInstance(cur))
				l.add(type.cast(cur));
			if (cur instanceof Container)
				l.addAll(find((Container) cur, type));
		}
		return l;
	}

	private static JButton button(JFrame f, String text) {
		for (JButton b : find(f, JButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	private static JMenuItem item(JFrame f, String text) {
		// Every menu component is cast to JMenuItem, so this only works on menus without
		// separators or other components.
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++)
			for (Component c : f.getJMenuBar().getMenu(i).getMenuComponents())
				if (text.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
		return null;
	}

	private static JLabel label(JFrame f, String text) {
		for (JLabel l : find(f, JLabel.class))
			if (text.equals(l.getText()))
				return l;
		return null;
	}

	/**
	 * Returns the component that follows l in its parent. Callers must ensure one exists and that
	 * it is a JLabel.
	 */
	private static JLabel nextTo(JLabel l) {
		Container p = l.getParent();
		for (int i = 0; i < p.getComponentCount(); i++)
			if (p.getComponent(i) == l)
				return (JLabel) p.getComponent(i + 1);
		return null;
	}
}
