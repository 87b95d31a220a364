package ch.ethz.dcg.p2p.gui;

import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * GUI for the network entry point.
 * 
 */
public class NEPGUI extends GUI implements ActionListener {

	private JMenuBar menuBar;
	private JMenu menu;
	private JMenuItem menuItem;
	
	private JTabbedPane tabbedPane;

	// configuration tab panel
	private JPanel pConfig;
	private JTextField tfNNeighbours, tfPingTimeout, tfminNeighs, tfmaxNeighs;
	private JLabel lConfig;
	private JButton bSet;

	// connection status tab panel
	private JTextArea taStatus;
	private JScrollPane sStatus;
	
	// node list tab panel
	private JTextArea taNodes;
	private JScrollPane sNodes;
	
	private JLabel statusBar;
	
	/**
	 * Created in the constructor before createMenus and createConfigTab, which read its recovery
	 * flag and current settings, so it must exist first.
	 */
	private NetworkEntryPoint nep;

	/**
	 * Main method. Starts a new thread for creating and showing the GUI
	 */
	public static void main(String[] args) {
		// gets the event dispatch thread to show GUI
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Creates and shows GUI
	 */
	private static void createAndShowGUI() {
		// tell the JFrame that the decoration for the windows should be
		// provided by the current look and feel
		JFrame.setDefaultLookAndFeelDecorated(true);

		// create a new GUI
		new NEPGUI();
	}

	/**
	 * Constructor
	 */
	private NEPGUI() {

		// create network entry point
		nep = new NetworkEntryPoint(this);
		
		// create a new JFrame
		frame = new JFrame("Swistry - Network Entry Point");
		
		// try to set icon for frame
		ImageIcon logo = createImageIcon("images/swistry_icon.gif");
		if(logo != null)
			frame.setIconImage(logo.getImage());
		
		// exit if window is closed
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// prepare layout
		double size[][] = { 
				{ TableLayout.FILL },
				{ TableLayout.FILL, 15 } };
		// One column, two rows: row 0 fills for the tabs, row 1 is a fixed 15 px strip for the
		// status bar; cells "0,0" and "0,1" below refer to these.
		frame.setLayout(new TableLayout(size));
		
		// create menu bar
		createMenus();

		// create configuration tab panel
		createConfigTab();
		
		// create connection status tab panel
		createStatusTab();
		
		// create node list tab panel
		createNodesTab();
		
		// add tabbedPane to frame
		tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// Tab indices are fixed and used by number elsewhere: 0 nodes, 1 status, 2 config.
		// Reordering these calls breaks setSelectedIndex, setTitleAt and setEnabledAt.
		tabbedPane.addTab("Nodes (0)", sNodes);
		tabbedPane.addTab("Status", sStatus);
		tabbedPane.addTab("Config", pConfig);
		// Node list stays disabled until the entry point is started or recovered.
		tabbedPane.setEnabledAt(0, false);
		tabbedPane.setSelectedIndex(2);
	
		statusBar = new JLabel(" idle");
		statusBar.setFont(new Font(null, Font.PLAIN, 10));

		
		// add components to the JFrame
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(tabbedPane, "0,0");
		frame.getContentPane().add(statusBar, "0,1");
		
		// use preferred settings of the individual items below the JFrame
		frame.pack();

		// set overall minimum size
		frame.setSize(new Dimension(350, 350));

		// show JFrame
		frame.setVisible(true);
	}

	/**
	 * Creates menus.
	 */
	private void createMenus(){
		
		// create the menu bar
		menuBar = new JMenuBar();
		
		// build the first menu
		menu = new JMenu("Go!");
		menuBar.add(menu);
		
		// menu item for starting NEP
		menuItem = new JMenuItem("Start");
		// Item order in the first menu is relied on by actionPerformed through getMenuComponent: 0
		// Start, 1 Stop, 2 Recover.
		menuItem.setActionCommand("start");
		menuItem.addActionListener(this);
		// Start is enabled only after a successful Set; Stop only after Start or Recover.
		menuItem.setEnabled(false);
		menu.add(menuItem);
	
		// menu item for stopping NEP
		menuItem = new JMenuItem("Stop");
		menuItem.setActionCommand("stop");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);
		
		// menu item for recovering
		menuItem = new JMenuItem("Recover");
		menuItem.setActionCommand("recover");
		menuItem.addActionListener(this);
		// Recover is offered only when a persisted state exists at startup.
		menuItem.setEnabled(nep.recoveryPossible());
		menu.add(menuItem);
		
		// build the second menu
		menu = new JMenu("Help");
		menuBar.add(menu);
		
		// menu item "About Swistry"
		menuItem = new JMenuItem("About Swistry");
		menuItem.setActionCommand("about");
		menuItem.addActionListener(this);
		menuItem.setEnabled(true);
		menu.add(menuItem);
		
	}
	
	/**
	 * Creates configuration tab panel.
	 */
	private void createConfigTab(){
		// prepare layout
		double size[][] = { 
				{ 60, 10, TableLayout.FILL },
				{ 20, 10, 20, 10, 20, 10, 20, 10, 20, 20, 20 } };
		// Column 0 (60 px) holds the fields, column 2 the labels; fields sit on even rows 0 to 6.
		// The button constraint spans columns 0 to 2 on row 10, left aligned, vertically centred.
		pConfig = new JPanel(new TableLayout(size));
		pConfig.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// number of init neighbour text field
		tfNNeighbours = new JTextField(String.valueOf(nep.getNInitNeighbours()), 2);
		pConfig.add(tfNNeighbours, "0,0,l,c");
		lConfig = new JLabel("number of initial neighbours");
		pConfig.add(lConfig, "2,0");

		// ping timeout text field
		tfPingTimeout = new JTextField(String.valueOf(nep.getPingTimeout()), 3);
		pConfig.add(tfPingTimeout, "0,2,l,c");
		lConfig = new JLabel("ping timeout [ms]");
		pConfig.add(lConfig, "2,2");

		// connection text field
		tfminNeighs = new JTextField(String.valueOf(nep.getMinNeighs()), 3);
		pConfig.add(tfminNeighs, "0,4,l,c");
		lConfig = new JLabel("minimum number of neighbours required");
		pConfig.add(lConfig, "2,4");
		
		tfmaxNeighs = new JTextField(String.valueOf(nep.getMaxNeighs()), 3);
		pConfig.add(tfmaxNeighs, "0,6,l,c");
		lConfig = new JLabel("maximum number of neighbours allowed");
		pConfig.add(lConfig, "2,6");
		
		// set button
		bSet = new JButton("Set");
		bSet.setActionCommand("set");
		bSet.addActionListener(this);
		pConfig.add(bSet, "0,10,2,10,l,c");
	}
	
	/**
	 * Creates status tab panel.
	 */
	private void createStatusTab(){
		taStatus = new JTextArea("[" + getTimeStamp()
				+ "] idle: configuration or recovery required\n");
		taStatus.setEditable(false);
		taStatus.setFont(new Font(null, Font.PLAIN, 10));
		sStatus = new JScrollPane(taStatus);
	}
	
	/**
	 * Creates node list tab panel.
	 */
	private void createNodesTab(){
		taNodes = new JTextArea();
		taNodes.setEditable(false);
		taNodes.setFont(new Font(null, Font.PLAIN, 10));
		sNodes = new JScrollPane(taNodes);
	}
	
	/**
	 * Enables/disables configuration panel components.
	 * 
	 * @param enabled true if components are enabled, otherwise false.
	 */
	private void setConfigEnabled(boolean enabled){
		tfNNeighbours.setEnabled(enabled);
		tfPingTimeout.setEnabled(enabled);
		tfminNeighs.setEnabled(enabled);
		tfmaxNeighs.setEnabled(enabled);
		bSet.setEnabled(enabled);
	}
	
	/**
	 * Adds a new neighbour to the connection status tab.
	 * 
	 * @param neighbourKey Address of the neighbour used as key value.
	 */
	public boolean addNeighbour(String neighbourKey) {
		// The entry point keeps no per-neighbour table, so this and the other counter callbacks do
		// nothing and report success.
		return true;
	}
	
	/**
	 * Removes a neighbour from the connection status tab.
	 * 
	 * @param neighbourKey Address of the neighbour used as key value.
	 */
	public boolean removeNeighbour(String neighbourKey) {
		return true;
	}
	
	/**
	 * Adds a status line to the status tab panel.
	 * 
	 * @param newStatus New status line.
	 */
	public void addStatusLine(String newStatus) {
		// New lines are prepended, so the newest entry appears at the top.
		if (taStatus != null)
			taStatus.setText("[" + getTimeStamp() + "] " + newStatus + "\n" + taStatus.getText());
		
		// update status bar
		updateStatus();
		
		// select status tab
		tabbedPane.setSelectedIndex(1);
	}
	
	/**
	 * Displays an error message in the status bar.
	 * 
	 * @param newStatus New error message.
	 */
	public void errorStatusBar(String newStatus) {
		statusBar.setForeground(Color.RED);
		statusBar.setText(" " + newStatus);
	}
	
	/**
	 * Displays an error message in a dialog window.
	 * 
	 * @param newStatus New error message.
	 * @param title Error title.
	 */
	public void errorDialog(String newStatus, String title) {
		JOptionPane.showMessageDialog(frame, newStatus, title, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Called automatically by the button and the menu items
	 */
	public void actionPerformed(ActionEvent e) {
		
		/* set button was clicked */
		if ("set".equals(e.getActionCommand())) {
			// The confirmation is shown only when a persisted state would be overwritten.
			if (nep.recoveryPossible()) {
				int n = JOptionPane.showConfirmDialog(frame,
						"All previously known peers will be lost.\n" +
						"Do you want to continue?",
						"Warning: Overwriting persistent state",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);

				// Only an explicit Yes proceeds with the overwrite; No or closing the dialog aborts.
				if (n != JOptionPane.YES_OPTION) {
					return;
				} 
			}
			
			int nNeighs, ping, minNeigh, maxNeigh;
			
			// try to parse the input data
			try {
				nNeighs = Integer.parseInt(tfNNeighbours.getText());
				ping = Integer.parseInt(tfPingTimeout.getText());
				minNeigh = Integer.parseInt(tfminNeighs.getText());
				maxNeigh = Integer.parseInt(tfmaxNeighs.getText());
				// Non-numeric text or min above max rejects the whole form; since the setters run
				// after this block, no value is applied.
				if(minNeigh > maxNeigh)
					throw new NumberFormatException();
			}
			
			// error: invalid configuration
			catch (NumberFormatException ex) {
				errorStatusBar("invalid configuration");
				return;
			}

			// parsing was successful, set values
			nep.setNInitNeighbours(nNeighs);
			nep.setPingTimeout(ping);
			nep.setMinNeighs(minNeigh);
			nep.setMaxNeighs(maxNeigh);

			// enable/disable menuItems
			menuBar.getMenu(0).getMenuComponent(0).setEnabled(true);
			// After configuring, Start becomes available and Recover is withdrawn.
			menuBar.getMenu(0).getMenuComponent(2).setEnabled(false);

			// update status bar
			nep.setStatus("configured");
			addStatusLine("configured");
		}

		/* start menu item was clicked */
		if ("start".equals(e.getActionCommand())) {

			// run NEP
			new Thread(nep, "NetworkEntryPoint").start();

			// disable config components and enable the menu item to stop
			setConfigEnabled(false);
			menuBar.getMenu(0).getMenuComponent(0).setEnabled(false);
			menuBar.getMenu(0).getMenuComponent(1).setEnabled(true);
			menuBar.getMenu(0).getMenuComponent(2).setEnabled(false);
			tabbedPane.setEnabledAt(0, true);

			// initialize nodes tab
			updateNodes("", 0);

			// update status tab panel
			nep.setStatus("connected");
			addStatusLine("connected; accepting incoming connections");
			// Lines are prepended, so "Version 0.2" ends up above "connected". The blue colour is
			// set after these calls because addStatusLine calls updateStatus, which resets it to
			// black.
			addStatusLine("Version 0.2");
			
			// update status bar
			statusBar.setForeground(Color.BLUE);
		}

		/* stop menu item was clicked */
		if ("stop".equals(e.getActionCommand())) {

			// stop NEP
			nep.stop();

			// enable config components and enable the menu item to start
			setConfigEnabled(true);
			menuBar.getMenu(0).getMenuComponent(0).setEnabled(true);
			menuBar.getMenu(0).getMenuComponent(1).setEnabled(false);
			menuBar.getMenu(0).getMenuComponent(2).setEnabled(true);

			// update status tab panel
			nep.setStatus("configured");
			addStatusLine("disconnected");

			// switch to status tab panel and clear node list tab panel
			// updateNodes selects tab 0, so the status tab is selected after it, before tab 0 is
			// disabled.
			updateNodes("", 0);
			tabbedPane.setSelectedIndex(1);
			tabbedPane.setEnabledAt(0, false);
		}

		/* recover menu item was clicked */
		if ("recover".equals(e.getActionCommand())) {

			// On failure the menus and config panel are left unchanged, so Set is still required.
			if (nep.recover()) {

				// configuration was successfully recovered, start NEP
				new Thread(nep, "NetworkEntryPoint").start();

				// disable config components and enable the menu item to stop
				setConfigEnabled(false);
				menuBar.getMenu(0).getMenuComponent(0).setEnabled(false);
				menuBar.getMenu(0).getMenuComponent(1).setEnabled(true);
				menuBar.getMenu(0).getMenuComponent(2).setEnabled(false);
				tabbedPane.setEnabledAt(0, true);
				tabbedPane.setEnabledAt(1, true);

				// update status tab panel
				nep.setStatus("connected");
				addStatusLine("last state successfully recovered");
				addStatusLine("connected; accepting incoming connections");
				
				// update status bar
				statusBar.setForeground(Color.BLUE);
			} else {

				// recovering failed, update status tab panel
				addStatusLine("recovering last state failed; reconfiguration required");
			}
		}

		/* about menu item was clicked */
		if ("about".equals(e.getActionCommand())) {
			showAboutDialog();
		}
		
	}

	/**
	 * Updates the status bar.
	 */
	public void updateStatus() {
		// Resets to black, replacing any red error or blue running colour; unlike errorStatusBar,
		// no leading space is added.
		statusBar.setForeground(Color.BLACK);
		statusBar.setText(nep.getStatus());
	}

	/**
	 * Updates the totals in the status bar tab.
	 */
	public void updateTotals() {
		
	}
	
	/**
	 * Updates the node list.
	 */
	public void updateNodes(String list, int count) {
		// A count of zero or less shows the placeholder and ignores the list text.
		if (count > 0)
			taNodes.setText(list);
		else
			taNodes.setText("No nodes available.");
		
		tabbedPane.setTitleAt(0, "Nodes ("+count+") ");
		// This runs on every call, including when the list is cleared with count zero.
		tabbedPane.setSelectedIndex(0); 
	}

	/**
	 * Updates the packets received counter for a neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour.
	 * @param received New value of received packets.
	 * @return true If value was updated.
	 */
	public boolean updatePacketsReceived(String neighbourKey, Long received) {
		return true;
	}

	/**
	 * Updates the packets sent counter for a neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour.
	 * @param sent New value of sent packets.
	 * @return true If value was updated.
	 */
	public boolean updatePacketsSent(String neighbourKey, Long sent) {
		return true;
	}
	/**
	 * Updates the requests received counter for a neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour.
	 * @param requests New value of received requests.
	 * @return true If value was updated.
	 */
	public boolean updateRequestsReceived(String neighbourKey, Long requests) {
		return true;
	}

	/**
	 * Updates the requests sent counter for a neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour.
	 * @param requests New value of sent requests.
	 * @return true If value was updated.
	 */
	public boolean updateRequestsSent(String neighbourKey, Long requests) {
		return true;
	}
	/**
	 * Updates the notification packets received counter for a neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour.
	 * @param notifications New value of received packets.
	 * @return true If value was updated.
	 */
	public boolean updateNotificationsReceived(String neighbourKey, Long notifications) {
		return true;
	}

	/**
	 * Updates the notification packets sent counter for a neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour.
	 * @param notifications New value of sent packets.
	 * @return true If value was updated.
	 */
	public boolean updateNotificationsSent(String neighbourKey, Long notifications) {
		return true;
	}
	
	/**
	 * Update duplicate packets received global counter.
	 * 
	 * @param dupPackets New value of received duplicates.
	 * @return true if value was updated.
	 */
	public boolean updateDuplicatePacketsReceived(Long dupPackets) {
		return true;
	}
	
	/**
	 * Update duplicate notifications received global counter.
	 * 
	 * @param dupNotifications New value of received duplicates.
	 * @return true if value was updated.
	 */
	public boolean updateDuplicateNotificationsReceived(Long dupNotifications) {
		return true;
	}

	/**
	 * Updates the RTT column for one neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour which should be updated.
	 * @param newDelay New RTT value.
	 * @return true if value was updated.
	 */
	public boolean updateNeighbourRTT(String neighbourKey, Integer newDelay) {
		return true;
	}

	/**
	 * Updates the ranking column for one neighbour.
	 * 
	 * @param neighbourKey Address of the neighbour which should be updated.
	 * @param newRanking New ranking value.
	 * @return true if value was updated.
	 */
	public boolean updateNeighbourRanking(String neighbourKey, Integer newRanking) {
		return true;
	}
}
