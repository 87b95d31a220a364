package ch.ethz.dcg.p2p.gui;

import info.monitorenter.gui.chart.io.ADataCollector;
import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.traces.Trace2DLtd;

import ch.ethz.dcg.p2p.adapters.input.InputAdapter;
import ch.ethz.dcg.p2p.adapters.input.ShoutCastAdapter;
import ch.ethz.dcg.p2p.adapters.input.VlcHttpAdapter;
import ch.ethz.dcg.p2p.exceptions.DispatcherNotRunningException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.UDPSocketManagerException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.peers.Source;
import ch.ethz.dcg.p2p.tasks.ByeTask;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
 * the main GUI class
 */
public class SourceGUI extends GUI implements ActionListener {

	private JMenuBar menuBar;
	private JMenu menu;
	private JMenuItem menuItem;

	// lists of applicable menu entries, depending on the node status
	private static final boolean[] EXIT = { false, false, false, false,
			true };
	/**
	 * Each array is indexed by position in the "Go!" menu as built in createMenus: Join, Start,
	 * Stop, Leave, Exit. Reordering or adding menu items shifts these meanings. An array longer
	 * than the menu makes setMenuItemsEnabled fail on the missing index.
	 */
	private static final boolean[] JOIN_EXIT = { true, false, false, false,
			true };
	private static final boolean[] START_LEAVE_EXIT = { false, true, false, true,
			true };

	private static final boolean[] STOP_EXIT = { false, false, true, false, true};

	private JTabbedPane tabbedPane;

	private JPanel pNeighbours;
	private TableLayout tlNeighbours;
	private JLabel lNeigh;
	private JScrollPane sNeighbours;

	private Hashtable<String, JLabel[]> neighbours = new Hashtable<String, JLabel[]>();

	private final static int ID = 0;
	private final static int PACKETSSENT = 1;
	private final static int NNEIGHCOLS = 2;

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
	private JTextField tfStreamURL;
	private JComboBox cbStreamTypes;
	private JTextField tfStreamBitRate;
	private JTextField tfPacketSize;
	private JTextField tfIp;
	private JTextField tfPort;

	// status bar
	private JLabel statusBar;

	private Source source = new Source(this); // one source to rule them all

	/**
	 * starts the main GUI
	 * 
	 * @param args
	 *            command line arguments. no arguments are used.
	 */
	public static void main(String[] args) {

		// The GUI is built on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Convenience method to create the main GUI
	 */
	private static void createAndShowGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);

		new SourceGUI();
	}

	/**
	 * Constructor, creates the main GUI object and its components
	 */
	private SourceGUI() {
		Node.statistic.setGui(this); // register as statistics observer
		frame = new JFrame("Swistry - Source");

		ImageIcon icon = createImageIcon("images/swistry_icon.gif"); // set title
																		// icon

		if (icon != null)
			frame.setIconImage(icon.getImage());

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The frame is disposed first so the window is gone during the wait below.
				frame.dispose();
				try {

					if (source.getStatus().equals("started")) {

						// A started source is stopped before the goodbyes are sent. A connected
						// one only sends them.
						source.stop();

						new Thread(new ByeTask(source), "ByeTask").start();

						// ByeTask runs on its own thread. The sleep gives it 3 seconds before
						// System.exit ends the JVM.
						Thread.sleep(3000); // needed to have bye messages sent
					} else if (source.getStatus().equals("connected")) {
						new Thread(new ByeTask(source), "ByeTask").start();

						Thread.sleep(3000); // needed to have bye messages sent
					}
				} catch (InterruptedException ie) {

				} finally {
					// This is in finally so the process exits even when the wait is interrupted or
					// the try block throws.
					System.exit(0);
				}
			}
		});

		// creates a table layout with one colum and two rows. the first row is
		// filled with the tabbed pane, the second with the status bar
		double size[][] = { { TableLayout.FILL }, // Columns
				{ TableLayout.FILL, 15 } }; // Rows

		frame.setLayout(new TableLayout(size));

		createMenus();
		createNeighboursTab(); // actually just creates empty placeholders
		createStatisticsTab(); // creates the statistic labels, chart and data collectors
		createStatusTab();
		createConfigTab();

		// creates the main tabbed pane
		tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// The tab indexes 0 Neighbours, 1 Statistic, 2 Status and 3 Config are hard-coded in the
		// setXEnabled methods, in reset and in several setSelectedIndex calls, so this order must
		// not change.
		tabbedPane.addTab("Neighbours (0)", sNeighbours);
		tabbedPane.addTab("Statistic", pStatistics);
		tabbedPane.addTab("Status", sStatus);
		tabbedPane.addTab("Config", tpConfig);

		// set valid beginning selections
		tabbedPane.setEnabledAt(0, false);
		tabbedPane.setEnabledAt(1, false);
		tabbedPane.setEnabledAt(2, true);
		tabbedPane.setEnabledAt(3, true);

		// show the config pane if Swistry is idle.
		tabbedPane.setSelectedIndex(3);

		// create status bar
		statusBar = new JLabel(" idle");
		// The null name gives the default font family.
		statusBar.setFont(new Font(null, Font.PLAIN, 10));

		frame.setJMenuBar(menuBar);
		// "0,0" and "0,1" are column,row cells of the frame's TableLayout. Tabs fill row 0, and
		// the status bar takes the 15px row 1.
		frame.getContentPane().add(tabbedPane, "0,0");
		frame.getContentPane().add(statusBar, "0,1");

		frame.pack();
		// setSize after pack overrides the packed size, so the window opens at 600 x 400.
		frame.setSize(new Dimension(600, 400));
		frame.setVisible(true);

	}

	/**
	 * creates the two menus "Go!" and "Help"
	 */
	private void createMenus() {

		// create the menu bar
		menuBar = new JMenuBar();

		// create the "Go!" menu
		menu = new JMenu("Go!");
		menuBar.add(menu);

		// create the given menu entries of "Go!" but disable, because the
		// source is still idle
		menuItem = new JMenuItem("Join Network");
		menuItem.setActionCommand("join");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);

		menuItem = new JMenuItem("Start Stream");
		menuItem.setActionCommand("start");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);

		menuItem = new JMenuItem("Stop Stream");
		menuItem.setActionCommand("stop");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);

		menuItem = new JMenuItem("Leave Network");
		menuItem.setActionCommand("leave");
		menuItem.addActionListener(this);
		menuItem.setEnabled(false);
		menu.add(menuItem);

		menuItem = new JMenuItem("Exit"); // allow always exit
		menuItem.setActionCommand("exit");
		menuItem.addActionListener(this);
		menuItem.setEnabled(true);
		menu.add(menuItem);

		// create "Help" menu
		menu = new JMenu("Help");
		menuBar.add(menu);

		menuItem = new JMenuItem("About Swistry");
		menuItem.setActionCommand("about");
		menuItem.addActionListener(this);
		menuItem.setEnabled(true);
		menu.add(menuItem);
	}

	/**
	 * creates the placeholder for the list of neighbours this is just the
	 * container, its layout and two general labels
	 */
	private void createNeighboursTab() {
		// the table starts with a header row and a separator row; the rows of
		// the neighbours are added later on

		double size[][] = { { 150, 5, 150, TableLayout.FILL }, // Columns
				{ 20, 1 } }; // Rows

		// Columns 0 and 2 hold the two neighbour values, column 1 is a 5px gap and column 3 takes
		// the rest. Row 0 is the header and row 1 the 1px black line.
		tlNeighbours = new TableLayout(size);

		pNeighbours = new JPanel(tlNeighbours);
		pNeighbours.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		// populate first row with column headers
		lNeigh = new JLabel("Peer");
		lNeigh.setFont(new Font(null, Font.PLAIN, 12));
		pNeighbours.add(lNeigh, "0,0,c,c");

		pNeighbours.add(createHeaderLabel("Packets sent"), "2,0,c,c");

		// add black segmentation line
		lNeigh = new JLabel();
		lNeigh.setOpaque(true);
		lNeigh.setBackground(java.awt.Color.BLACK);
		// Spans columns 0 to 3 of row 1, so the line runs across the whole table.
		pNeighbours.add(lNeigh, "0,1,3,1");

		sNeighbours = new JScrollPane(pNeighbours);
	}

	/**
	 * convenience method to create a header label, i.e. the labels in the
	 * first row of the neighbours table
	 * 
	 * @param text
	 *            the text to display
	 * @return a ready-to-use JLabel
	 */
	private JLabel createHeaderLabel(String text) {
		JLabel l = new JLabel(text);
		l.setFont(new Font(null, Font.PLAIN, 10));

		return l;
	}

	/**
	 * Updates the neighbours table if any neighbour was added or removed. All
	 * neighbour labels are taken out of the layout, the neighbour rows are
	 * deleted and then everything is added again.
	 */
	private void rebuildNeighbourTable() {

		// With no neighbours left, removeNeighbour has already detached the labels, so only rows
		// from index 2 up are deleted. Rows 0 and 1 hold the header and the black line.
		if (neighbours.size() == 0) { // no more neighbours -> just delete rows,
										// no need to re-add components
			for (int i = (tlNeighbours.getNumRow() - 1); i >= 2; i--)
				// don't erase first two rows
				tlNeighbours.deleteRow(i);

		} else { // there are still some neighbours left
			Iterator<JLabel[]> it = neighbours
					.values().iterator();

			// clear the table without deleting the labels themselves
			while (it.hasNext()) { // empty the whole table by removing its components from the layout
				JLabel[] curL = it.next();
				for (JLabel label : curL)
					tlNeighbours.removeLayoutComponent(label);
			}
			for (int i = (tlNeighbours.getNumRow() - 1); i >= 2; i--)
				// and now delete all the empty rows
				tlNeighbours.deleteRow(i);

			// now rebuild the table....
			it = neighbours.values().iterator();
			int rows = tlNeighbours.getNumRow();

			while (it.hasNext()) {
				// Each neighbour gets a 5px spacer row and then a 10px label row. After the two
				// fixed rows, the first neighbour uses rows 2 and 3, the second rows 4 and 5, and
				// its labels always sit in the second row of the pair.
				tlNeighbours.insertRow(rows, 5);
				tlNeighbours.insertRow(rows + 1, 10);

				JLabel[] curL = it.next();
				for (int i = 0; i < NNEIGHCOLS; i++) {
					// Labels go to columns 0 and 2 (2 * i), skipping the 5px gap column 1. This
					// must match the placement in addNeighbour.
					pNeighbours.add(curL[i], (2 * i) + ","
							+ (rows + 1) + ",c,c");
				}

				rows += 2;
			}
		}

		// update the tabbed pane title
		tabbedPane.setTitleAt(0, "Neighbours (" + neighbours.size() + ")");

		// show the neighbours pane
		tabbedPane.setSelectedIndex(0);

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
	 * creates all necessary GUI components and the data collector threads
	 */
	private void createStatisticsTab() {
		// Row 0 (100px) holds the chart across both columns. Statistic lines use the even rows 2
		// to 14, and the rows in between are spacing.
		double size[][] = { { 200, TableLayout.FILL }, // Columns
				{ 100, 20, 10, 10, 10, 10, 10, 20, 10, 10, 10, 20, 10, 20, 10 } }; // Rows

		pStatistics = new JPanel(new TableLayout(size));
		pStatistics.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		Chart2D loadChart = new Chart2D();
		ITrace2D downTrace, upTrace;
		// Each trace keeps at most 100 points.
		downTrace = new Trace2DLtd(100, "download [kbps]");
		upTrace = new Trace2DLtd(100, "upload [kbps]");

		downTrace.setColor(java.awt.Color.GREEN);
		upTrace.setColor(java.awt.Color.RED);
		loadChart.addTrace(downTrace);
		loadChart.addTrace(upTrace);

		pStatistics.add(loadChart, "0,0,1,0");

		pStatistics.add(createStatLabel("packets received / sent: "), "0,2,l,c");
		lPackRcvSnd = new JLabel("0 / 0");
		lPackRcvSnd.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(lPackRcvSnd, "1,2,l,c");

		pStatistics.add(createStatLabel("requests received / sent: "), "0,4,l,c");
		lReqRcvSnd = new JLabel("0 / 0");
		lReqRcvSnd.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(lReqRcvSnd, "1,4,l,c");

		pStatistics.add(createStatLabel("notifications received / sent: "),
				"0,6,l,c");
		lNotiRcvSnd = new JLabel("0 / 0");
		lNotiRcvSnd.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(lNotiRcvSnd, "1,6,l,c");

		pStatistics.add(createStatLabel("duplicate packets received: "),
				"0,8,l,c");
		ldupPack = new JLabel(String.valueOf(Node.statistic.getDuplicatePacketsReceived()));
		ldupPack.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(ldupPack, "1,8,l,c");

		pStatistics.add(
				createStatLabel("duplicate notifications received: "), "0,10,l,c");
		ldupNoti = new JLabel(String.valueOf(
				Node.statistic.getDuplicateNotificationsReceived()));
		ldupNoti.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(ldupNoti, "1,10,l,c");

		pStatistics.add(createStatLabel("latest available packet id: "),
				"0,12,l,c");
		lpacketId = new JLabel(String.valueOf(source.getCurPacketId()));
		lpacketId.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(lpacketId, "1,12,l,c");

		pStatistics.add(createStatLabel("kilobytes received / sent: "), "0,14,l,c");
		lKByteTransfer = new JLabel("0kB / 0kB");
		lKByteTransfer.setFont(new Font(null, Font.PLAIN, 10));
		pStatistics.add(lKByteTransfer, "1,14,l,c");

		// The collectors are only created here and do not run until the "start" action.
		downCollector = new DownloadDataCollector(downTrace, 3000);
		upCollector = new UploadDataCollector(upTrace, 3000);
	}

	/**
	 * convenience method to create statistic labels
	 * 
	 * @param text
	 *            the label test
	 * @return a JLabel with the text set
	 */
	private JLabel createStatLabel(String text) {
		JLabel l = new JLabel(text);
		l.setFont(new Font(null, Font.PLAIN, 10));

		return l;
	}

	/**
	 * creates the configuration tab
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

		double size[][] = { { 50, 5, 40, 10, 100, 10, TableLayout.FILL }, // Columns
				{ 20, 20, 20, 10, 20, 10, 20, 10, 20, // Rows
						TableLayout.FILL } };

		pBasicConfig = new JPanel(new TableLayout(size));
		pBasicConfig.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		// NEP address
		tfNepAddr = new JTextField("", 10);
		pBasicConfig.add(tfNepAddr, "0,0,4,0");
		lConfig = new JLabel("IP address or hostname of the Network Entry Point");
		pBasicConfig.add(lConfig, "6,0,l,c");

		// stream URL
		tfStreamURL = new JTextField("http://", 20);
		pBasicConfig.add(tfStreamURL, "0,2,4,2,l,c");

		lConfig = new JLabel("URL of the live input stream");
		pBasicConfig.add(lConfig, "6,2,l,c");

		// input stream type combo box
		String[] inputStreamTypes = { " Shoutcast ", " VLC " };

		cbStreamTypes = new JComboBox(inputStreamTypes);
		cbStreamTypes.setSelectedIndex(0);

		pBasicConfig.add(cbStreamTypes, "0,4,2,4,l,c");

		lConfig = new JLabel("stream type");
		pBasicConfig.add(lConfig, "4,4,6,4,l,c");

		// stream preferred bitrate
		tfStreamBitRate = new JTextField("", 4);
		pBasicConfig.add(tfStreamBitRate, "0,6,l,c");
		lConfig = new JLabel("Kbit/s");
		lConfig.setFont(new Font(null, Font.PLAIN, 12));
		pBasicConfig.add(lConfig, "2,6,l,c");

		lConfig = new JLabel("stream bitrate");
		pBasicConfig.add(lConfig, "4,6,6,6,l,c");

		// packet size
		tfPacketSize = new JTextField("16000", 4);
		pBasicConfig.add(tfPacketSize, "0,8,l,c");
		lConfig = new JLabel("bytes");
		lConfig.setFont(new Font(null, Font.PLAIN, 12));
		pBasicConfig.add(lConfig, "2,8,l,c");

		lConfig = new JLabel("packet size (payload only - max 60000)");
		pBasicConfig.add(lConfig, "4,8,6,8,l,c");

		// "set" button
		bSet = new JButton("Set");
		bSet.setActionCommand("set");
		bSet.addActionListener(this);
		// Row 9 is the FILL row, and "b" keeps the button at its bottom.
		pBasicConfig.add(bSet, "0,9,2,9,l,b");

	}

	/**
	 * builds the "Advanced" config pane
	 */
	private void createAdvancedConfigTab() {
		double size[][] = { { 60, 10, 105, 10, TableLayout.FILL }, // Columns
				{ 20, 5, 20, 20, 20 } }; // Rows

		pAdvConfig = new JPanel(new TableLayout(size));
		pAdvConfig.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		// source IP, left empty if it could not be determined
		InetAddress myIp = whatIsMyIp();
		// An empty field is left when no address was found. "set" then rejects it until the user
		// fills it in.
		tfIp = new JTextField(myIp != null ? myIp.getHostAddress() : "", 8);
		pAdvConfig.add(tfIp, "0,0,2,0");
		lConfig = new JLabel("public IP address or hostname of this host");
		pAdvConfig.add(lConfig, "4,0,l,c");

		// source port
		tfPort = new JTextField("65001", 4);
		pAdvConfig.add(tfPort, "0,2,l,c");

		lConfig = new JLabel("port [49152...65535]");
		pAdvConfig.add(lConfig, "2,2,4,2,l,c");

	}

	/**
	 * tries to determine the public IP address of this host by asking (nicely) www.whatismyip.com.
	 * 
	 * @return the public IP address of this host, a local guess if www.whatismyip.com is unreachable, or null
	 *         if no address could be found
	 */
	private InetAddress whatIsMyIp() {
		InetAddress ip = null;

		// the reader, and with it the page's stream, is closed on every path
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://www.whatismyip.com").openStream()))) {

			String curLine = in.readLine();

			// skip the HTML until the line with the IP addr. shows up
			while (curLine != null && !curLine.startsWith("<TITLE>")) {
				curLine = in.readLine();
			}

			// still not empty?
			if (curLine != null) {
				int begin = curLine.indexOf(" - ") + 3;
				int end = curLine.indexOf("</TITLE>");

				ip = InetAddress.getByName(curLine.substring(begin, end));
				return ip;
			} else
				return null; // result string contains no IP address
		} catch (MalformedURLException e) {
		} catch (IOException ioe) {
			// probably we are offline, make a local guess
			try {
				// When the page can't be read, the local host address is used. If that fails,
				// "localhost" is tried, and if both fail the method falls through to null.
				return InetAddress.getLocalHost();
			} catch (UnknownHostException uhe) {
				// this should never happen.
				try {
					return InetAddress.getByName("localhost");
				} catch (UnknownHostException UHE) {
				}
			}
		}
		// Reached when the URL is malformed or every local lookup has failed.
		return null;
	}

	/**
	 * enables/disables the config tab when the source has been configured
	 * 
	 * @param b
	 *            true if the source should be configured (=enable)
	 */
	private void setConfigEnabled(boolean b) {
		tfNepAddr.setEnabled(b);
		tfStreamURL.setEnabled(b);
		cbStreamTypes.setEnabled(b);
		tfStreamBitRate.setEnabled(b);
		tfPacketSize.setEnabled(b);
		tfIp.setEnabled(b);
		tfPort.setEnabled(b);
		bSet.setEnabled(b);
	}

	/**
	 * enables/disables the Status tab depending on the source state
	 * 
	 * @param b
	 *            true if the tab should be active (=enable)
	 */
	private void setStatusEnabled(boolean b) {
		tabbedPane.setEnabledAt(2, b);
	}

	/**
	 * enables/disables the Statistic tab depending on the source state
	 * 
	 * @param b
	 *            true if the tab should be active (=enable)
	 */
	private void setStatisticEnabled(boolean b) {
		tabbedPane.setEnabledAt(1, b);
	}

	/**
	 * enables/disables the neighbour tab depending on the source state
	 * 
	 * @param b
	 *            true if the tab should be active (=enable)
	 */
	private void setNeighboursEnabled(boolean b) {
		tabbedPane.setEnabledAt(0, b);
	}

	/**
	 * this method determines which menu entries in the "Go!" menu are available.
	 * 
	 * @param b
	 *            a boolean array with one entry per menu item specifying if this entry should be enabled; true means enabled, false disabled.
	 *            
	 */
	private void setMenuItemsEnabled(boolean[] b) {
		// Assumes menu 0 is "Go!" and that its items are in the order the state arrays expect.
		for (int i = 0; i < b.length; i++)
			menuBar.getMenu(0).getMenuComponent(i).setEnabled(b[i]);
	}

	/**
	 * Adds a new neighbour to the list of neighbours in the "Neighbours" tab.
	 * 
	 * @param id
	 *            a String with a unique identifier for this neighbour
	 * @return true if the neighbour could be added, false if there is already a neighbour with this id.
	 */
	public boolean addNeighbour(String id) {
		// Ids are unique keys. A duplicate leaves the table unchanged.
		if (neighbours.containsKey(id))
			return false;

		// there is a place for NNEIGHCOLS values for each peer.
		// this method puts the id and a default of '0' into the first and second columns
		// GUI updates are handled by the updatePacketsSent method
		JLabel l[] = new JLabel[NNEIGHCOLS];
		l[ID] = new JLabel(id);
		l[PACKETSSENT] = new JLabel("0");

		neighbours.put(id, l); // update the neighbours table. this is the actual
								// string ID indexed list of neighbours
		int rows = tlNeighbours.getNumRow();

		// add two new rows to the current table layout (a 5px separator and one for the labels)
		tlNeighbours.insertRow(rows++, 5);
		tlNeighbours.insertRow(rows, 10);

		// add the labels to the table layout
		for (int i = 0; i < NNEIGHCOLS; i++) {
			l[i].setFont(new Font(null, Font.PLAIN, 10));
			// Column 2 * i skips the gap column, so NNEIGHCOLS must stay in step with the
			// four-column layout.
			pNeighbours.add(l[i], (2 * i) + "," + rows + ",c,c");
		}

		l[ID].setForeground(java.awt.Color.BLUE);

		// finally change the "Neighbours" tab title so that it reflects the changed
		// neighbour list and show the neighbour table.
		tabbedPane.setTitleAt(0, "Neighbours (" + neighbours.size() + ")");
		tabbedPane.setSelectedIndex(0);

		return true;
	}

	/**
	 * removes a neighbour from the neighbours table identified by id
	 * 
	 * @param id
	 *            a String containing the ID of the neighbour to delete
	 * @return true if the neighbour was deleted, false if there is no neighbour with that ID
	 */
	public boolean removeNeighbour(String id) {

		if (!neighbours.containsKey(id))
			return false;
		else {
			// Removed from the map before rebuilding, because rebuildNeighbourTable re-adds every
			// label still in the map.
			JLabel[] arr = neighbours.remove(id); // remove the neighbour from the neighbour table

			// now remove all components of this neighbour from the panel and the table layout
			for (JLabel curL : arr) {
				pNeighbours.remove(curL);
				tlNeighbours.removeLayoutComponent(curL);
			}

			this.rebuildNeighbourTable(); // now rebuild the neighbours table
			return true;
		}
	}

	/**
	 * prepends a new line to the current list of status messages
	 * 
	 * @param line
	 *            a String containing the status message
	 */
	public void addStatusLine(String line) {
		// The newest line goes on top. Calls made before createStatusTab has built the text area
		// are dropped.
		if (taStatus != null)
			taStatus.setText("[" + getTimeStamp() + "] " + line + "\n"
					+ taStatus.getText());
	}

	/**
	 * displays a message in the status bar
	 * 
	 * @param s
	 *            a String containing the error message
	 */
	public void errorStatusBar(String s) {
		statusBar.setForeground(Color.RED);
		statusBar.setText(" " + s);
	}

	/**
	 * shows a simple JOptionPane with an error message
	 * 
	 * @param message
	 *            a String containing the error message
	 * @param title
	 *            a String containing the title bar
	 */
	public void errorDialog(String message, String title) {
		JOptionPane.showMessageDialog(frame, message, title,
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * the action dispatcher. this method must react on all user actions (i.e. menu clicks and the click
	 * on the 'set' button in the configuration tab)
	 */
	public void actionPerformed(ActionEvent e) {

		if ("set".equals(e.getActionCommand())) { // 'set' has been clicked

			// for variables and their default values
			InetAddress nepAddress = null;
			URL streamURL = null;
			InputAdapter adapter = null;
			byte streamType = 112; // raw input stream
			int streamBitRate = 0;
			int packetSize = 0;
			InetAddress ip = null;
			int port = 65001;

			String selected; // buffer for string comparisons

			// get the nep ip address from the tfNepAddr field
			// Check if the entry point address has a valid form, that is contains nothing more than a valid host
			// name or an IP address.
			try {
				// Fields are checked top to bottom and the first bad one ends the handler, so the
				// source is configured only when all of them pass. A bad field turns red and its
				// sub-tab (0 Basic, 1 Advanced) is shown. The red is cleared only once that field
				// passes.
				if (!isValid(tfNepAddr.getText())) {
					tfNepAddr.setForeground(Color.RED);
					errorStatusBar("invalid network entry point address");
					tpConfig.setSelectedIndex(0);
					return;
				} else
					nepAddress = InetAddress.getByName(tfNepAddr.getText());
			} catch (UnknownHostException uhe) { // the entry point address is owned by an unknown host. Could be a typo
													// or it's really unknown
				tfNepAddr.setForeground(Color.RED);
				errorStatusBar("invalid network entry point address");
				tpConfig.setSelectedIndex(0);
				return; // user must fix this himself if he wants
			}
			if (tfNepAddr.getForeground().equals(Color.RED))
				tfNepAddr.setForeground(Color.BLACK);

			// determine the streamURL by trying to construct one...
			try {
				streamURL = new URL(tfStreamURL.getText());
				if (tfStreamURL.getText().equalsIgnoreCase("http://")) // otherwise the constructor would
																		// accept the default prefilled text field...
					throw new MalformedURLException("empty url");
			} catch (MalformedURLException murl) { // can't be, user must
													// choose a correct url
				tfStreamURL.setForeground(Color.RED);
				errorStatusBar("invalid input stream url");
				tpConfig.setSelectedIndex(0);
				return;
			}
			if (tfStreamURL.getForeground().equals(Color.RED))
				tfStreamURL.setForeground(Color.BLACK);

			// this adapter swapping magic
			selected = (String) cbStreamTypes.getSelectedItem();
			// Items are compared with their surrounding spaces, so they must equal the strings
			// given to cbStreamTypes. If none matches, adapter stays null and streamType keeps
			// 112.
			if (selected.equalsIgnoreCase(" Shoutcast ")) {
				streamType = 113; // Shoutcast input stream
				adapter = new ShoutCastAdapter(streamURL, 3000, source);
			} else if (selected.equalsIgnoreCase(" VLC ")) {
				streamType = 114; // VLC input stream
				adapter = new VlcHttpAdapter(streamURL);
			}

			// stream Birate in Kb 
			try {
				streamBitRate = Integer.parseInt(tfStreamBitRate.getText());
				// Accepted values are 1 and above. On failure the field is rewritten to "0".
				if (streamBitRate <= 0) // negative bit rates are not allowed
					throw new NumberFormatException("stream bitrate <= 0");
			} catch (NumberFormatException nfe) {
				tfStreamBitRate.setForeground(Color.RED);
				tfStreamBitRate.setText("0");
				errorStatusBar("invalid stream bitrate");
				tpConfig.setSelectedIndex(0);
				return;
			}
			if (tfStreamBitRate.getForeground().equals(Color.RED))
				tfStreamBitRate.setForeground(Color.BLACK);

			// payload size
			try {
				packetSize = Integer.parseInt(tfPacketSize.getText());
				if (packetSize <= 0)
					throw new NumberFormatException("packet size <=0");
				// Accepted payload sizes are 1 to 60000 bytes, so the default 16000 passes.
				if (packetSize > 60000)
					throw new NumberFormatException("packet size >600000");
			} catch (NumberFormatException nfe) {
				tfPacketSize.setForeground(Color.RED);
				tfPacketSize.setText("0");
				errorStatusBar("invalid packet size");
				tpConfig.setSelectedIndex(0);
				return;
			}
			if (tfPacketSize.getForeground().equals(Color.RED))
				tfPacketSize.setForeground(Color.BLACK);

			// check whether the given detination ip is valid
			try {
				if (!isValid(tfIp.getText())) {
					tfIp.setForeground(Color.RED);
					errorStatusBar("invalid IP address");
					tpConfig.setSelectedIndex(1);
					return;
				} else
					ip = InetAddress.getByName(tfIp.getText());
			} catch (UnknownHostException uhe) {
				tfIp.setForeground(Color.RED);
				errorStatusBar("invalid IP address");
				tpConfig.setSelectedIndex(1);
				return;
			}
			if (tfIp.getForeground().equals(Color.RED))
				tfIp.setForeground(Color.BLACK);

			// determine the source port
			try {
				port = Integer.parseInt(tfPort.getText());

				// Only 0 to 65535 is checked here. An out-of-range number keeps its text, while
				// non-numeric text is replaced by "65002".
				if (!((port <= 65535) && (port >= 0))) {
					tfPort.setForeground(Color.RED);
					errorStatusBar("invalid port");
					tpConfig.setSelectedIndex(1);
					
					return;

				}
			} catch (NumberFormatException nfe) {
				tfPort.setForeground(Color.RED);
				tfPort.setText("65002");
				errorStatusBar("invalid port");
				tpConfig.setSelectedIndex(1);
				
				return;

			}
			if (tfPort.getForeground().equals(Color.RED))
				tfPort.setForeground(Color.BLACK);

			// reset the source if it is in trouble
			if (source.getStatus().equals("error"))
				reset(); // if the source has the status error, then enable all
							// widgets and
			// provide an initialized and configured Source object

			// now really tell the source that he should prepare for something big
			source.configure(ip, port, streamBitRate, nepAddress, streamType);
			// The packetizer and input adapter are set only after configure, using the values
			// validated above.
			source.initPacketizer(packetSize);
			source.setInputAdapter(adapter);
		}

		// source should join the network
		if ("join".equals(e.getActionCommand())) {

			// set new menu item values, now only 'exit' works
			this.setMenuItemsEnabled(EXIT);

			// reset the source if it is in trouble
			if (source.getStatus().equals("error"))
				reset(); // if the source has the status error, then enable all
							// widgets and
			// provide an initialized and configured Source object

			try {
				// Dispatchers are started before joining. Only Exit is enabled while this runs.
				// Any of the three failures sets status "error", which updateStatus maps back
				// using the old status.
				source.startDispatchers();
				source.joinNetwork();
			} catch (DispatcherNotRunningException e1) {
				source.setStatus("error");
				this.addStatusLine("[ERROR] " + e1.getMessage());
			} catch (NodeNotConfiguredException e1) {
				source.setStatus("error");
				this.addStatusLine("[ERROR] " + e1.getMessage());
			} catch (UDPSocketManagerException e1) {
				source.setStatus("error");
				this.addStatusLine("[ERROR] " + e1.getMessage());
			}

			tabbedPane.setSelectedIndex(0); // show neighbours tab

		}

		// tell the source that we want to start the stream
		if ("start".equals(e.getActionCommand())) {

			// Collectors run only from here on. Each reset leaves a new, unstarted pair behind,
			// because it calls createStatisticsTab again.
			downCollector.start();
			upCollector.start();

			source.start();

			tabbedPane.setSelectedIndex(1); // show the statistics tab
		}

		// stop the source...
		if ("stop".equals(e.getActionCommand())) {

			source.stop();

			tabbedPane.setSelectedIndex(1); // show the statistic tab
		}

		// leave the network
		if ("leave".equals(e.getActionCommand())) {
			this.reset(); // reset everything so that a new networkconnection can be started
		}

		if ("exit".equals(e.getActionCommand())) {
			frame.dispose();

			try {
				// Goodbyes are sent only from a connected or started source. The wait and the exit
				// in finally work as on window closing.
				if (source.getStatus().equals("connected") || source.getStatus().equals("started")) {
					new Thread(new ByeTask(source), "ByeTask").start();
					Thread.sleep(3000); // needed to have bye messages sent
				}
			}
			catch (InterruptedException e1) {

			}
			finally {
				System.exit(0);
			}
		}

		if ("about".equals(e.getActionCommand()))
			showAboutDialog();
	}

	/**
	 * resets the source and clears all GUI components so that the source can be used again
	 */
	private void reset() {

		source.leaveNetwork(); // simply assures that the source is not in any
								// responsibility

		// neighbour settings
		neighbours = new Hashtable<String, JLabel[]>(); // just create a new
														// neighbour list
		tabbedPane.remove(0);
		// createNeighboursTab replaces tlNeighbours and pNeighbours, so later rows and labels go
		// into the fresh panel. The neighbours map was emptied above to match.
		createNeighboursTab();
		tabbedPane.add(sNeighbours, 0);
		tabbedPane.setTitleAt(0, "Neighbours (0)");
		tabbedPane.setEnabledAt(0, false);

		// statistics
		downCollector.stop();
		// Both collectors are stopped before createStatisticsTab replaces them. Once the fields
		// point to the new pair, the old ones could no longer be reached to stop them.
		upCollector.stop();

		tabbedPane.remove(1); // create a new statistics panel so that all
								// statistics are flushed which might
		// have been gathered before
		createStatisticsTab();
		// The duplicate counts and packet id on the new panel are read from Node.statistic and
		// source, which reset does not clear.
		tabbedPane.add(pStatistics, 1);
		tabbedPane.setTitleAt(1, "Statistic");
		tabbedPane.setEnabledAt(1, false);

		// the status messages are kept
	}

	/**
	 * see interface
	 */
	@Override
	public void updateTotals() {
		this.lPackRcvSnd.setText(Node.statistic.getTotalPacketsReceived()
				+ " / " + Node.statistic.getTotalPacketsSent());
		this.lReqRcvSnd.setText(Node.statistic.getTotalRequestsReceived()
				+ " / " + Node.statistic.getTotalRequestsSent());
		this.lNotiRcvSnd.setText(Node.statistic
				.getTotalNotificationsReceived()
				+ " / " + Node.statistic.getTotalNotificationsSent());
		
		this.ldupPack.setText(String.valueOf(Node.statistic
				.getDuplicatePacketsReceived()));
		this.ldupNoti.setText(String.valueOf(Node.statistic
				.getDuplicateNotificationsReceived()));
		this.lpacketId.setText(String.valueOf(source.getCurPacketId()));
		this.lKByteTransfer.setText(Node.statistic
				.getTotalKBytesReceived()
				+ "kB / " + Node.statistic.getTotalKBytesSent() + "kB");
	}

	/**
	 * see interface
	 */
	@Override
	public void updateStatus() {

		String status = source.getStatus();
		this.statusBar.setForeground(Color.BLACK);

		// Tabs, config fields and menu entries follow the status string. An unknown status only
		// updates the status bar text.
		if (status.equals("idle")) {
			setNeighboursEnabled(false);
			setStatisticEnabled(false);
			setStatusEnabled(true);
			setConfigEnabled(true);
			setMenuItemsEnabled(EXIT);
		} else if (status.equals("configured")) {
			setNeighboursEnabled(false);
			setStatisticEnabled(false);
			setStatusEnabled(true);
			setConfigEnabled(true);
			setMenuItemsEnabled(JOIN_EXIT);
		} else if (status.equals("connected")) {

			setNeighboursEnabled(true);
			setStatisticEnabled(true);
			setStatusEnabled(true);
			setConfigEnabled(false);
			setMenuItemsEnabled(START_LEAVE_EXIT);
		} else if (status.equals("started")) {
			setNeighboursEnabled(true);
			setStatisticEnabled(true);
			setStatusEnabled(true);
			setConfigEnabled(false);
			setMenuItemsEnabled(STOP_EXIT);
		} else if (status.equals("error")) {
			this.statusBar.setForeground(Color.RED);

			// Widgets are restored from the status before the error. An error from any other
			// status leaves them as they were: only the status bar turns red and the Status tab is
			// shown.
			if (source.getOldStatus().equals("configured")) {
				setNeighboursEnabled(false);
				setStatisticEnabled(false);
				setStatusEnabled(true);
				setConfigEnabled(true);
				setMenuItemsEnabled(JOIN_EXIT);
			} else if (source.getOldStatus().equals("connected")) {

				setNeighboursEnabled(true);
				setStatisticEnabled(true);
				setStatusEnabled(true);
				setConfigEnabled(false);
				setMenuItemsEnabled(START_LEAVE_EXIT);
			}
			tabbedPane.setSelectedIndex(2); // show status pane if source has
											// status
			// error
		}

		this.statusBar.setText(" " + status);
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updatePacketsReceived(String neighbourKey, Long received) {
		// This and the other unused updates return true without touching the GUI.
		return true;
	}

	/**
	 * updates the packets sent for a certain neighbour
	 * 
	 * @param neighbourKey
	 *            string of the neighbour
	 * @param sent
	 *            the number of sent packets
	 */
	@Override
	public boolean updatePacketsSent(String neighbourKey, Long sent) {

		// Unknown keys, such as a neighbour already removed, are ignored and reported as false.
		if (neighbours.containsKey(neighbourKey)) {
			neighbours.get(neighbourKey)[PACKETSSENT].setText(sent.toString());

			return true;
		} else // fail silently
			return false;
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updateRequestsReceived(String neighbourKey, Long received) {
		return true;
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updateRequestsSent(String neighbourKey, Long sent) {
		return true;
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updateNotificationsReceived(String neighbourKey,
			Long received) {
		return true;
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updateNotificationsSent(String neighbourKey, Long sent) {
		return true;
	}

	/**
	 * updates the number of duplicate packets received
	 */
	@Override
	public boolean updateDuplicatePacketsReceived(Long dupPackets) {
		this.ldupPack.setText(dupPackets.toString());
		return true;
	}

	/**
	 * updates the number of duplicate notifications received
	 */
	@Override
	public boolean updateDuplicateNotificationsReceived(Long dupNotifications) {
		this.ldupNoti.setText(dupNotifications.toString());
		return true;
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updateNeighbourRTT(String neighbourKey, Integer newDelay) {
		return true;
	}

	/**
	 * not needed by Source
	 */
	@Override
	public boolean updateNeighbourRanking(String neighbourKey, Integer newRanking) {
		return true;
	}

}
