/*
 * Drives the NEP window the way a user would, reaching its private widgets by reflection. An
 * invalid then a valid neighbour count is set, and dismissing the overwrite warning must leave the
 * saved value unchanged. The NEP is then started, and a raw JOIN from a source must list that
 * source in the Nodes tab. Finally the NEP is stopped until its port refuses connections. The
 * finally block stops the NEP and disposes of the window even if an assertion fails.
 */
package ch.ethz.dcg.p2p.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class NEPGUITest {

	@Test
	public void setStartJoinStop() throws Exception {
		// Deleting the saved NEP state stops an earlier run's configuration from changing what Set
		// does.
		new File("nep.state").delete();
		NEPGUI.main(new String[0]);
		TestNet.waitUntil("NEP window", 10000, () -> TestNet.window("Swistry - Network Entry Point") != null);
		JFrame frame = TestNet.window("Swistry - Network Entry Point");
		// the window's GUI object listens to its menu items
		GUI gui = (GUI) frame.getJMenuBar().getMenu(0).getItem(0).getActionListeners()[0];
		try {
			JTabbedPane tabs = (JTabbedPane) TestNet.field(gui, "tabbedPane");
			JButton set = (JButton) TestNet.field(gui, "bSet");
			JTextField nInit = (JTextField) TestNet.field(gui, "tfNNeighbours");
			JLabel statusBar = (JLabel) TestNet.field(gui, "statusBar");

			// edt waits for the task to finish, so the status bar read afterwards already reflects
			// the click.
			TestNet.edt(() -> { nInit.setText("x"); set.doClick(); });
			assertEquals(" invalid configuration", statusBar.getText());
			TestNet.edt(() -> { nInit.setText("3"); set.doClick(); });
			assertEquals("configured", statusBar.getText());
			// closing the overwrite warning keeps the saved state
			TestNet.edt(() -> nInit.setText("5"));
			// invokeLater is used because the warning is a modal dialog: clicking through
			// invokeAndWait would block until the dialog closed.
			SwingUtilities.invokeLater(set::doClick);
			Window[] warning = new Window[1];
			TestNet.waitUntil("warning", 5000, () -> {
				for (Window w : Window.getWindows())
					if (w.isVisible() && w instanceof Dialog && ((Dialog) w).getTitle().startsWith("Warning")) warning[0] = w;
				return warning[0] != null;
			});
			// A closing event dismisses the warning without choosing either answer.
			TestNet.edt(() -> warning[0].dispatchEvent(new WindowEvent(warning[0], WindowEvent.WINDOW_CLOSING)));
			// The empty task returns only after the events queued behind the closing have run.
			TestNet.edt(() -> {});
			assertEquals(3, ((NetworkEntryPoint) TestNet.field(gui, "nep")).getNInitNeighbours());
			TestNet.edt(frame.getJMenuBar().getMenu(0).getItem(0)::doClick);

			// a source joins
			TestNet.waitUntil("NEP accepts", 5000, () -> {
				try (Socket s = new Socket(TestNet.LOCAL, 65000)) {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeByte(1);
					out.writeInt(61420);
					out.writeInt(100);
					out.writeByte(15);
					out.writeByte(113);
					out.write("0.2".getBytes());
					s.setSoTimeout(5000);
					// An empty answer makes the index throw, which is caught and returns false, so
					// the join is retried.
					return s.getInputStream().readAllBytes()[0] == 2;
				} catch (Exception e) {
					return false;
				}
			});
			TestNet.waitUntil("node listed", 5000, () -> tabs.getTitleAt(0).startsWith("Nodes (1)"));
			assertTrue(((JTextArea) TestNet.field(gui, "taNodes")).getText().contains("127.0.0.1:61420 (SOURCE)"));

			TestNet.edt(frame.getJMenuBar().getMenu(0).getItem(1)::doClick);
			// The NEP counts as stopped once a connection to 65000 is refused.
			TestNet.waitUntil("NEP stopped", 5000, () -> {
				try (Socket s = new Socket(TestNet.LOCAL, 65000)) { return false; } catch (Exception e) { return true; }
			});
		} finally {
			((NetworkEntryPoint) TestNet.field(gui, "nep")).stop();
			frame.dispose();
		}
	}
}
