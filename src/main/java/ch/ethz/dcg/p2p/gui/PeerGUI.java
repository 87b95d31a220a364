package ch.ethz.dcg.p2p.gui;

import info.monitorenter.gui.chart.io.ADataCollector;
import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.traces.Trace2DLtd;

import ch.ethz.dcg.p2p.exceptions.DispatcherNotRunningException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.UDPSocketManagerException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Peer;
import ch.ethz.dcg.p2p.tasks.ByeTask;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;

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
 * the peer's GUI: joins a network, shows neighbours and statistics and hands the stream to a
 * media player on the media port
 */
public class PeerGUI extends GUI implements ActionListener {

	private JMenuBar menuBar;
	private JMenu menu;
	private JMenuItem menuItem;

	// applicable "Go!" menu entries by node status, indexed as built in createMenus: Join, Leave,
	// Exit
	private static final boolean[] EXIT = { false, false, true };
	private static final boolean[] JOIN_EXIT = { true, false, true };
	private static final boolean[] LEAVE_EXIT = { false, true, true };

	// tab indexes: 0 Neighbours, 1 Statistic, 2 Status, 3 Config
	private JTabbedPane tabbedPane;

	private JPanel pNeighbours;
	private TableLayout tlNeighbours;
	private JScrollPane sNeighbours;

	private Hashtable<String, JLabel[]> neighbours = new Hashtable<String, JLabel[]>();

	// columns of a neighbour row
	private final static int ID = 0;
	private final static int PACKETSRECEIVED = 1;
	private final static int PACKETSSENT = 2;
	private final static int REQUESTSRECEIVED = 3;
	private final static int REQUESTSSENT = 4;
	private final static int NOTIFICATIONSRECEIVED = 5;
	private final static int NOTIFICATIONSSENT = 6;
	private final static int RTT = 7;
	private final static int RANKING = 8;
	private final static int NNEIGHCOLS = 9;

	private JTextArea taStatus;
	private JScrollPane sStatus;

	private JPanel pStatistics;
	private ADataCollector downCollector;
	private ADataCollector upCollector;
	private JLabel lPackRcvSnd;
	private JLabel lNotiRcvSnd;
	private JLabel lReqRcvSnd;
	private JLabel ldupPack;
	private JLabel ldupNoti;
	private JLabel lpacketId;
	private JLabel lKByteTransfer;

	private JTabbedPane tpConfig;
	private JPanel pBasicConfig;
	private JPanel pAdvConfig;
	private JLabel lConfig;
	private JButton bSet;
	private JTextField tfNepAddr;
	private JTextField tfMaxUpload;
	private JTextField tfMaxDownload;
	private JTextField tfMediaPort;
	private JTextField tfIp;
	private JTextField tfPort;
	private JTextField tfStartTh;

	// status bar
	private JLabel statusBar;

	private Peer peer = new Peer(this);

	/**
	 * starts the peer GUI
	 * 
	 * @param args
	 *            command line arguments. no arguments are used.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Convenience method to create the GUI
	 */
	private static void createAndShowGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);

		new PeerGUI();
	}

	/**
	 * Constructor, creates the GUI and its components
	 */
	private PeerGUI() {
		Node.statistic.setGui(this); // register as statistics observer
		frame = new JFrame("Swistry - Peer");

		ImageIcon icon = createImageIcon("images/swistry_icon.gif");
		if (icon != null)
			frame.setIconImage(icon.getImage());

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		// one column; the tabs fill row 0, the status bar takes row 1
		double size[][] = { { TableLayout.FILL }, { TableLayout.FILL, 15 } };
		frame.setLayout(new TableLayout(size));

		createMenus();
		createNeighboursTab();
		createStatisticsTab();
		createStatusTab();
		createConfigTab();

		tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		tabbedPane.addTab("Neighbours (0)", sNeighbours);
		tabbedPane.addTab("Statistic", pStatistics);
		tabbedPane.addTab("Status", sStatus);
		tabbedPane.addTab("Config", tpConfig);

		tabbedPane.setEnabledAt(0, false);
		tabbedPane.setEnabledAt(1, false);
		tabbedPane.setSelectedIndex(3);

		statusBar = new JLabel(" idle");
		statusBar.setFont(new Font(null, Font.PLAIN, 10));

		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(tabbedPane, "0,0");
		frame.getContentPane().add(statusBar, "0,1");

		frame.pack();
		frame.setSize(new Dimension(650, 400));
		frame.setVisible(true);
	}

	/**
	 * creates the two menus "Go!" and "Help"
	 */
	private void createMenus() {
		menuBar = new JMenuBar();

		menu = new JMenu("Go!");
		menuBar.add(menu);

		menuItem = new JMenuItem("Join Network");
		menuItem.setActionCommand("join");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);

		menuItem = new JMenuItem("Leave Network");
		menuItem.setActionCommand("leave");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);

		menuItem = new JMenuItem("Exit");
		menuItem.setActionCommand("exit");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu = new JMenu("Help");
		menuBar.add(menu);

		menuItem = new JMenuItem("About Swistry");
		menuItem.setActionCommand("about");
		menuItem.addActionListener(this);
		menu.add(menuItem);
	}

	/**
	 * creates the empty neighbours table: a header row and a separator row; the neighbour rows are
	 * added later on
	 */
	private void createNeighboursTab() {
		// the values go to the even columns, the odd ones are 5px gaps
		double size[][] = {
				{ 120, 5, 50, 5, 50, 5, 50, 5, 50, 5, 50, 5, 50, 5, 50, 5, 50, TableLayout.FILL },
				{ 20, 1 } };

		tlNeighbours = new TableLayout(size);

		pNeighbours = new JPanel(tlNeighbours);
		pNeighbours.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		JLabel l = new JLabel("Peer");
		l.setFont(new Font(null, Font.PLAIN, 12));
		pNeighbours.add(l, "0,0,c,c");

		String[] headers = { "pack. rcv", "pack. snd", "req. rcv", "req. snd", "noti. rcv",
				"noti. snd", "RTT [ms]", "ranking" };
		for (int i = 0; i < headers.length; i++)
			pNeighbours.add(createSmallLabel(headers[i]), (2 * (i + 1)) + ",0,c,c");

		// black segmentation line across the whole table
		l = new JLabel();
		l.setOpaque(true);
		l.setBackground(java.awt.Color.BLACK);
		pNeighbours.add(l, "0,1,17,1");

		sNeighbours = new JScrollPane(pNeighbours);
	}

	/**
	 * convenience method to create a label with the small font
	 * 
	 * @param text
	 *            the text to display
	 * @return a ready-to-use JLabel
	 */
	private JLabel createSmallLabel(String text) {
		JLabel l = new JLabel(text);
		l.setFont(new Font(null, Font.PLAIN, 10));

		return l;
	}

	/**
	 * Rebuilds the neighbours table after a neighbour was removed: the labels are taken out of the
	 * layout, the neighbour rows deleted and the remaining neighbours added again.
	 */
	private void rebuildNeighbourTable() {
		Iterator<JLabel[]> it = neighbours.values().iterator();
		while (it.hasNext())
			for (JLabel l : it.next())
				tlNeighbours.removeLayoutComponent(l);

		// rows 0 and 1 hold the header and the black line
		for (int i = (tlNeighbours.getNumRow() - 1); i >= 2; i--)
			tlNeighbours.deleteRow(i);

		it = neighbours.values().iterator();
		int rows = tlNeighbours.getNumRow();
		while (it.hasNext()) {
			// a 5px spacer row, then the label row
			tlNeighbours.insertRow(rows, 5);
			tlNeighbours.insertRow(rows + 1, 10);

			JLabel[] curL = it.next();
			for (int i = 0; i < NNEIGHCOLS; i++)
				pNeighbours.add(curL[i], (2 * i) + "," + (rows + 1) + ",c,c");

			rows += 2;
		}

		tabbedPane.setTitleAt(0, "Neighbours (" + neighbours.size() + ")");
		pNeighbours.revalidate();
		pNeighbours.repaint();
	}

	/**
	 * create the Status tab
	 */
	private void createStatusTab() {
		taStatus = new JTextArea();
		taStatus.setEditable(false);
		taStatus.setFont(new Font(null, Font.PLAIN, 10));
		addStatusLine("idle: configuration required");

		sStatus = new JScrollPane(taStatus);
	}

	/**
	 * creates the statistic labels, the load chart and its (not yet started) data collectors
	 */
	private void createStatisticsTab() {
		double size[][] = { { 200, TableLayout.FILL },
				{ 100, 20, 10, 10, 10, 10, 10, 20, 10, 10, 10, 20, 10, 20, 10 } };

		pStatistics = new JPanel(new TableLayout(size));
		pStatistics.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		Chart2D loadChart = new Chart2D();
		ITrace2D downTrace = new Trace2DLtd(100, "download [kbps]");
		ITrace2D upTrace = new Trace2DLtd(100, "upload [kbps]");
		downTrace.setColor(java.awt.Color.GREEN);
		upTrace.setColor(java.awt.Color.RED);
		loadChart.addTrace(downTrace);
		loadChart.addTrace(upTrace);
		pStatistics.add(loadChart, "0,0,1,0");

		pStatistics.add(createSmallLabel("packets received / sent: "), "0,2,l,c");
		lPackRcvSnd = createSmallLabel("0 / 0");
		pStatistics.add(lPackRcvSnd, "1,2,l,c");

		pStatistics.add(createSmallLabel("requests received / sent: "), "0,4,l,c");
		lReqRcvSnd = createSmallLabel("0 / 0");
		pStatistics.add(lReqRcvSnd, "1,4,l,c");

		pStatistics.add(createSmallLabel("notifications received / sent: "), "0,6,l,c");
		lNotiRcvSnd = createSmallLabel("0 / 0");
		pStatistics.add(lNotiRcvSnd, "1,6,l,c");

		pStatistics.add(createSmallLabel("duplicate packets received: "), "0,8,l,c");
		ldupPack = createSmallLabel(String.valueOf(Node.statistic.getDuplicatePacketsReceived()));
		pStatistics.add(ldupPack, "1,8,l,c");

		pStatistics.add(createSmallLabel("duplicate notifications received: "), "0,10,l,c");
		ldupNoti = createSmallLabel(String.valueOf(Node.statistic.getDuplicateNotificationsReceived()));
		pStatistics.add(ldupNoti, "1,10,l,c");

		pStatistics.add(createSmallLabel("current packet id: "), "0,12,l,c");
		lpacketId = createSmallLabel(String.valueOf(peer.getCurPacketId()));
		pStatistics.add(lpacketId, "1,12,l,c");

		pStatistics.add(createSmallLabel("kilobytes received / sent: "), "0,14,l,c");
		lKByteTransfer = createSmallLabel("0kB / 0kB");
		pStatistics.add(lKByteTransfer, "1,14,l,c");

		// started on join
		downCollector = new DownloadDataCollector(downTrace, 3000);
		upCollector = new UploadDataCollector(upTrace, 3000);
	}

	/**
	 * creates the configuration tab with its "Basic" and "Advanced" panes
	 */
	private void createConfigTab() {
		createBasicConfigTab();
		createAdvancedConfigTab();

		tpConfig = new JTabbedPane();
		tpConfig.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		tpConfig.add("Basic", pBasicConfig);
		tpConfig.add("Advanced", pAdvConfig);
	}

	/**
	 * builds the "Basic" config pane
	 */
	private void createBasicConfigTab() {
		double size[][] = { { 50, 5, 40, 10, 100, 10, TableLayout.FILL },
				{ 20, 20, 20, 10, 20, 10, 20, TableLayout.FILL } };

		pBasicConfig = new JPanel(new TableLayout(size));
		pBasicConfig.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		// NEP address
		tfNepAddr = new JTextField("", 10);
		pBasicConfig.add(tfNepAddr, "0,0,4,0");
		lConfig = new JLabel("IP address or hostname of the Network Entry Point");
		pBasicConfig.add(lConfig, "6,0,l,c");

		// maximum upload speed
		tfMaxUpload = new JTextField("", 4);
		pBasicConfig.add(tfMaxUpload, "0,2,l,c");
		pBasicConfig.add(createSmallLabel("Kbit/s"), "2,2,l,c");
		lConfig = new JLabel("maximum upload speed");
		pBasicConfig.add(lConfig, "4,2,6,2,l,c");

		// maximum download speed
		tfMaxDownload = new JTextField("", 4);
		pBasicConfig.add(tfMaxDownload, "0,4,l,c");
		pBasicConfig.add(createSmallLabel("Kbit/s"), "2,4,l,c");
		lConfig = new JLabel("maximum download speed");
		pBasicConfig.add(lConfig, "4,4,6,4,l,c");

		// media port
		tfMediaPort = new JTextField("8000", 4);
		pBasicConfig.add(tfMediaPort, "0,6,l,c");
		lConfig = new JLabel("media port (the player opens http://localhost:port)");
		pBasicConfig.add(lConfig, "4,6,6,6,l,c");

		bSet = new JButton("Set");
		bSet.setActionCommand("set");
		bSet.addActionListener(this);
		pBasicConfig.add(bSet, "0,7,2,7,l,b");
	}

	/**
	 * builds the "Advanced" config pane
	 */
	private void createAdvancedConfigTab() {
		double size[][] = { { 60, 10, 105, 10, TableLayout.FILL },
				{ 20, 5, 20, 5, 20 } };

		pAdvConfig = new JPanel(new TableLayout(size));
		pAdvConfig.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		// IP of this host, left empty if it could not be determined
		String myIp = "";
		try {
			myIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException uhe) {
		}
		tfIp = new JTextField(myIp, 8);
		pAdvConfig.add(tfIp, "0,0,2,0");
		lConfig = new JLabel("public IP address or hostname of this host");
		pAdvConfig.add(lConfig, "4,0,l,c");

		// peer port
		tfPort = new JTextField("65002", 4);
		pAdvConfig.add(tfPort, "0,2,l,c");
		lConfig = new JLabel("port [49152...65535]");
		pAdvConfig.add(lConfig, "2,2,4,2,l,c");

		// DePacketizer start threshold
		tfStartTh = new JTextField("5", 4);
		pAdvConfig.add(tfStartTh, "0,4,l,c");
		lConfig = new JLabel("seconds buffered before the stream starts");
		pAdvConfig.add(lConfig, "2,4,4,4,l,c");
	}

	/**
	 * enables/disables the config tab
	 * 
	 * @param b
	 *            true to enable
	 */
	private void setConfigEnabled(boolean b) {
		tfNepAddr.setEnabled(b);
		tfMaxUpload.setEnabled(b);
		tfMaxDownload.setEnabled(b);
		tfMediaPort.setEnabled(b);
		tfIp.setEnabled(b);
		tfPort.setEnabled(b);
		tfStartTh.setEnabled(b);
		bSet.setEnabled(b);
	}

	/**
	 * enables the menu entries of "Go!" given by b, one entry per menu item
	 */
	private void setMenuItemsEnabled(boolean[] b) {
		for (int i = 0; i < b.length; i++)
			menuBar.getMenu(0).getMenuComponent(i).setEnabled(b[i]);
	}

	/**
	 * enables tabs and menu entries for a status: true for connected, false for idle or
	 * configured
	 */
	private void setConnectedWidgets(boolean connected) {
		tabbedPane.setEnabledAt(0, connected); // Neighbours
		tabbedPane.setEnabledAt(1, connected); // Statistic
		setConfigEnabled(!connected);
	}

	/**
	 * Adds a neighbour row to the "Neighbours" tab.
	 * 
	 * @param id
	 *            the neighbour's "ip:port"
	 * @return false if there is already a neighbour with this id
	 */
	public boolean addNeighbour(String id) {
		if (neighbours.containsKey(id))
			return false;

		JLabel l[] = new JLabel[NNEIGHCOLS];
		l[ID] = createSmallLabel(id);
		l[ID].setForeground(java.awt.Color.BLUE);
		for (int i = 1; i < NNEIGHCOLS; i++)
			l[i] = createSmallLabel("0");
		l[RTT].setText("-");

		neighbours.put(id, l);

		// a 5px separator row and one for the labels
		int rows = tlNeighbours.getNumRow();
		tlNeighbours.insertRow(rows++, 5);
		tlNeighbours.insertRow(rows, 10);

		for (int i = 0; i < NNEIGHCOLS; i++)
			pNeighbours.add(l[i], (2 * i) + "," + rows + ",c,c");

		tabbedPane.setTitleAt(0, "Neighbours (" + neighbours.size() + ")");
		pNeighbours.revalidate();

		return true;
	}

	/**
	 * removes the row of the neighbour id
	 * 
	 * @return false if there is no neighbour with that id
	 */
	public boolean removeNeighbour(String id) {
		JLabel[] arr = neighbours.remove(id);
		if (arr == null)
			return false;

		for (JLabel curL : arr) {
			pNeighbours.remove(curL);
			tlNeighbours.removeLayoutComponent(curL);
		}

		rebuildNeighbourTable();
		return true;
	}

	/**
	 * sets one value of a neighbour's row
	 * 
	 * @return false if the neighbour is unknown
	 */
	private boolean setNeighbourValue(String id, int col, Object value) {
		JLabel[] l = neighbours.get(id);
		if (l == null)
			return false;

		l[col].setText(value.toString());
		return true;
	}

	/**
	 * prepends a new line to the status messages
	 */
	public void addStatusLine(String line) {
		if (taStatus != null)
			taStatus.setText("[" + getTimeStamp() + "] " + line + "\n" + taStatus.getText());
	}

	/**
	 * displays an error message in the status bar
	 */
	public void errorStatusBar(String s) {
		statusBar.setForeground(Color.RED);
		statusBar.setText(" " + s);
	}

	/**
	 * shows an error dialog
	 */
	public void errorDialog(String message, String title) {
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * marks a field red and shows the message; the field's config pane (0 Basic, 1 Advanced) is
	 * shown
	 */
	private void invalid(JTextField tf, String message, int pane) {
		tf.setForeground(Color.RED);
		errorStatusBar(message);
		tpConfig.setSelectedIndex(pane);
	}

	/**
	 * parses a number from tf between min and max
	 * 
	 * @return the number, or -1 if it is invalid
	 */
	private static int parse(JTextField tf, int min, int max) {
		try {
			int i = Integer.parseInt(tf.getText().trim());
			if (i >= min && i <= max)
				return i;
		} catch (NumberFormatException nfe) {
		}
		return -1;
	}

	/**
	 * parses a host name or IP address from tf
	 * 
	 * @return the address, or null if it is invalid
	 */
	private static InetAddress parseAddress(JTextField tf) {
		try {
			if (isValid(tf.getText()))
				return InetAddress.getByName(tf.getText());
		} catch (UnknownHostException e) {
		}
		return null;
	}

	/**
	 * the action dispatcher for the menu entries and the 'set' button
	 */
	public void actionPerformed(ActionEvent e) {

		if ("set".equals(e.getActionCommand())) {
			// fields are checked in order; the first bad one turns red and nothing is applied
			InetAddress nepAddress = parseAddress(tfNepAddr);
			if (nepAddress == null) {
				invalid(tfNepAddr, "invalid network entry point address", 0);
				return;
			}
			tfNepAddr.setForeground(Color.BLACK);

			int maxUpload = parse(tfMaxUpload, 1, Integer.MAX_VALUE);
			if (maxUpload < 0) {
				invalid(tfMaxUpload, "invalid upload speed", 0);
				return;
			}
			tfMaxUpload.setForeground(Color.BLACK);

			int maxDownload = parse(tfMaxDownload, 1, Integer.MAX_VALUE);
			if (maxDownload < 0) {
				invalid(tfMaxDownload, "invalid download speed", 0);
				return;
			}
			tfMaxDownload.setForeground(Color.BLACK);

			int mediaPort = parse(tfMediaPort, 0, 65535);
			if (mediaPort < 0) {
				invalid(tfMediaPort, "invalid media port", 0);
				return;
			}
			tfMediaPort.setForeground(Color.BLACK);

			InetAddress ip = parseAddress(tfIp);
			if (ip == null) {
				invalid(tfIp, "invalid IP address", 1);
				return;
			}
			tfIp.setForeground(Color.BLACK);

			int port = parse(tfPort, 0, 65535);
			if (port < 0) {
				invalid(tfPort, "invalid port", 1);
				return;
			}
			tfPort.setForeground(Color.BLACK);

			int startTh = parse(tfStartTh, 1, Integer.MAX_VALUE);
			if (startTh < 0) {
				invalid(tfStartTh, "invalid start threshold", 1);
				return;
			}
			tfStartTh.setForeground(Color.BLACK);

			if (peer.getStatus().equals("error"))
				reset();

			peer.configure(ip, port, maxUpload, maxDownload, nepAddress, startTh);
			peer.setMediaPort(mediaPort);
		}

		if ("join".equals(e.getActionCommand())) {
			// only 'exit' works until the join has an answer
			setMenuItemsEnabled(EXIT);

			if (peer.getStatus().equals("error"))
				reset();

			try {
				// the JoinTask builds the DePacketizer and the output adapter on the media port
				peer.startDispatchers();
				peer.startRequestTask();
				peer.unleashZombieKiller();
				peer.joinNetwork();
			} catch (DispatcherNotRunningException e1) {
				peer.setStatus("error");
				addStatusLine("[ERROR] " + e1.getMessage());
			} catch (NodeNotConfiguredException e1) {
				peer.setStatus("error");
				addStatusLine("[ERROR] " + e1.getMessage());
			} catch (UDPSocketManagerException e1) {
				peer.setStatus("error");
				addStatusLine("[ERROR] " + e1.getMessage());
			}

			downCollector.start();
			upCollector.start();

			tabbedPane.setSelectedIndex(0);
		}

		if ("leave".equals(e.getActionCommand()))
			reset();

		if ("exit".equals(e.getActionCommand()))
			exit();

		if ("about".equals(e.getActionCommand()))
			showAboutDialog();
	}

	/**
	 * sends BYE if the peer is in the network, then ends the program
	 */
	private void exit() {
		frame.dispose();
		try {
			if (peer.getStatus().equals("connected")) {
				new Thread(new ByeTask(peer), "ByeTask").start();
				Thread.sleep(3000); // needed to have bye messages sent
			}
		} catch (InterruptedException ie) {
		} finally {
			System.exit(0);
		}
	}

	/**
	 * leaves the network (takes 3 s) and clears neighbours and statistics so that the peer can
	 * join again
	 */
	private void reset() {
		peer.leaveNetwork();

		neighbours = new Hashtable<String, JLabel[]>();
		tabbedPane.remove(0);
		createNeighboursTab();
		tabbedPane.insertTab("Neighbours (0)", null, sNeighbours, null, 0);
		tabbedPane.setEnabledAt(0, false);

		downCollector.stop();
		upCollector.stop();
		tabbedPane.remove(1);
		createStatisticsTab();
		tabbedPane.insertTab("Statistic", null, pStatistics, null, 1);
		tabbedPane.setEnabledAt(1, false);

		tabbedPane.setSelectedIndex(2);
	}

	/**
	 * see interface
	 */
	@Override
	public void updateTotals() {
		lPackRcvSnd.setText(Node.statistic.getTotalPacketsReceived() + " / "
				+ Node.statistic.getTotalPacketsSent());
		lReqRcvSnd.setText(Node.statistic.getTotalRequestsReceived() + " / "
				+ Node.statistic.getTotalRequestsSent());
		lNotiRcvSnd.setText(Node.statistic.getTotalNotificationsReceived() + " / "
				+ Node.statistic.getTotalNotificationsSent());
		ldupPack.setText(String.valueOf(Node.statistic.getDuplicatePacketsReceived()));
		ldupNoti.setText(String.valueOf(Node.statistic.getDuplicateNotificationsReceived()));
		lpacketId.setText(String.valueOf(peer.getCurPacketId()));
		lKByteTransfer.setText(Node.statistic.getTotalKBytesReceived() + "kB / "
				+ Node.statistic.getTotalKBytesSent() + "kB");
	}

	/**
	 * see interface
	 */
	@Override
	public void updateStatus() {
		String status = peer.getStatus();
		statusBar.setForeground(Color.BLACK);

		if (status.equals("idle")) {
			setConnectedWidgets(false);
			setMenuItemsEnabled(EXIT);
		} else if (status.equals("configured")) {
			setConnectedWidgets(false);
			setMenuItemsEnabled(JOIN_EXIT);
		} else if (status.equals("connected")) {
			setConnectedWidgets(true);
			setMenuItemsEnabled(LEAVE_EXIT);
		} else if (status.equals("error")) {
			statusBar.setForeground(Color.RED);

			// widgets as before the error
			if (peer.getOldStatus().equals("configured")) {
				setConnectedWidgets(false);
				setMenuItemsEnabled(JOIN_EXIT);
			} else if (peer.getOldStatus().equals("connected")) {
				setConnectedWidgets(true);
				setMenuItemsEnabled(LEAVE_EXIT);
			}
			tabbedPane.setSelectedIndex(2); // show the status tab
		}

		statusBar.setText(" " + status);
	}

	@Override
	public boolean updatePacketsReceived(String neighbourKey, Long received) {
		return setNeighbourValue(neighbourKey, PACKETSRECEIVED, received);
	}

	@Override
	public boolean updatePacketsSent(String neighbourKey, Long sent) {
		return setNeighbourValue(neighbourKey, PACKETSSENT, sent);
	}

	@Override
	public boolean updateRequestsReceived(String neighbourKey, Long received) {
		return setNeighbourValue(neighbourKey, REQUESTSRECEIVED, received);
	}

	@Override
	public boolean updateRequestsSent(String neighbourKey, Long sent) {
		return setNeighbourValue(neighbourKey, REQUESTSSENT, sent);
	}

	@Override
	public boolean updateNotificationsReceived(String neighbourKey, Long received) {
		return setNeighbourValue(neighbourKey, NOTIFICATIONSRECEIVED, received);
	}

	@Override
	public boolean updateNotificationsSent(String neighbourKey, Long sent) {
		return setNeighbourValue(neighbourKey, NOTIFICATIONSSENT, sent);
	}

	@Override
	public boolean updateDuplicatePacketsReceived(Long dupPackets) {
		ldupPack.setText(dupPackets.toString());
		return true;
	}

	@Override
	public boolean updateDuplicateNotificationsReceived(Long dupNotifications) {
		ldupNoti.setText(dupNotifications.toString());
		return true;
	}

	@Override
	public boolean updateNeighbourRTT(String neighbourKey, Integer newDelay) {
		return setNeighbourValue(neighbourKey, RTT, newDelay);
	}

	@Override
	public boolean updateNeighbourRanking(String neighbourKey, Integer newRanking) {
		return setNeighbourValue(neighbourKey, RANKING, newRanking);
	}
}
