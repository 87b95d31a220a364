package ch.ethz.dcg.p2p.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Superclass for all graphic user interfaces. Defines a unified interface.
 */
public abstract class GUI {
	/**
	 * Dialog parent for showAboutDialog and errorDialog; subclasses assign it in their
	 * constructor.
	 */
	protected JFrame frame;
	
	/* callback methods */
	
	/**
	 * Adds a new neighbour to the table.
	 * 
	 * @param neighbourKey Name of the neighbour used as key value.
	 */
	public abstract boolean addNeighbour(String neighbourKey);

	/**
	 * Removes a neighbour from the table.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 */
	public abstract boolean removeNeighbour(String neighbourKey);

	/**
	 * Updates the status bar.
	 */
	public abstract void updateStatus();

	/**
	 * Displays an error message in the status bar.
	 */
	public abstract void errorStatusBar(String errorMsg);
	
	/**
	 * Adds a new line with a timestamp to the status window.
	 * 
	 * @param statusLine New line to be added.
	 */
	public abstract void addStatusLine(String statusLine);
	
	/**
	 * Displays an error dialog.
	 * 
	 * @param msg Error message.
	 * @param title Error title.
	 */
	public abstract void errorDialog(String msg, String title);
	
	/**
	 * Updates the totals in the status bar tab.
	 */
	public abstract void updateTotals();
	
	/**
	 * Updates the packets received counter for a neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param received New value of received packets.
	 * @return true If value was updated.
	 */
	public abstract boolean updatePacketsReceived(String neighbourKey, Long received);
	
	/**
	 * Updates the packets sent counter for a neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param sent New value of sent packets.
	 * @return true If value was updated.
	 */
	public abstract boolean updatePacketsSent(String neighbourKey, Long sent);
	
	/**
	 * Updates the requests received counter for a neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param requests New value of received requests.
	 * @return true If value was updated.
	 */
	public abstract boolean updateRequestsReceived(String neighbourKey, Long requests);
	
	/**
	 * Updates the requests sent counter for a neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param requests New value of sent requests.
	 * @return true If value was updated.
	 */
	public abstract boolean updateRequestsSent(String neighbourKey, Long requests);
	
	/**
	 * Updates the notification packets received counter for a neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param notifications New value of received packets.
	 * @return true If value was updated.
	 */
	public abstract boolean updateNotificationsReceived(String neighbourKey, Long notifications);
	
	/**
	 * Updates the notification packets sent counter for a neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param notifications New value of sent packets.
	 * @return true If value was updated.
	 */
	public abstract boolean updateNotificationsSent(String neighbourKey, Long notifications);
	
	/**
	 * Update duplicate dropped packets global counter.
	 * 
	 * @param dupPackets New value of dropped duplicates.
	 * @return true If value was updated.
	 */
	public abstract boolean updateDuplicatePacketsReceived(Long dupPackets);
		
	/**
	 * Update duplicate dropped notifications global counter.
	 * 
	 * @param dupNotifications New value of dropped duplicates.
	 * @return true If value was updated.
	 */
	public abstract boolean updateDuplicateNotificationsReceived(Long dupNotifications);
	
	/**
	 * Updates the RTT column for one neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param newRTT New RTT value.
	 * @return true if value was updated.
	 */
	public abstract boolean updateNeighbourRTT(String neighbourKey, Integer newRTT);
	
	/**
	 * Updates the ranking column for one neighbour.
	 * 
	 * @param neighbourKey Key value of the neighbour.
	 * @param newRating New rating value.
	 * @return true if value was updated.
	 */
	public abstract boolean updateNeighbourRanking(String neighbourKey, Integer newRating);
	
	
	/* utility methods */
	
	/**
	 * Returns current time as a %HH:%MM:%SS time stamp.
	 * 
	 * @return Current time as a %HH:%MM:%SS time stamp.
	 */
	protected String getTimeStamp(){
		// Builds a 24-hour stamp, padding each field to two digits, e.g. hour 9, minute 5, second
		// 3 becomes 09:05:03.
		Calendar cal = Calendar.getInstance();
		
		String hh = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		if (hh.length() < 2)
			hh = "0".concat(hh);
		
		String mm = String.valueOf(cal.get(Calendar.MINUTE));
		if (mm.length() < 2)
			mm = "0".concat(mm);
		
		String ss = String.valueOf(cal.get(Calendar.SECOND));
		if (ss.length() < 2)
			ss = "0".concat(ss);
		
		return hh + ":" + mm + ":" + ss;
		
	}
	
	/**
	 * Shows about dialog.
	 */
	protected void showAboutDialog(){
		String about = "Swistry v.0.2\n\n" +
			"Swistry is being developed by the\n" +
			"Example Lab\n\n" +
			"For more information visit\n" +
			"http://www.lab.example";
		
		// When the logo resource is missing, createImageIcon returns null and that null is passed
		// as the icon.
		JOptionPane.showMessageDialog(frame, about,
				"About Swistry", JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/logo_small.png"));
	}
	
	/**
	 * handy helper method to determine if a string containing a hostname or IP address is valid
	 * 
	 * @param ip
	 *            the String to check
	 * @return true if ip is valid, false if not
	 */
	protected static boolean isValid(String ip) {
		try {
			if (ip.equals("") || ip == null) {
				return false;
			}

			URL url = new URL("http://" + ip);

		} catch (MalformedURLException e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 * 
	 * @param path Path to icon.
	 */
	protected static ImageIcon createImageIcon(String path) {
	    // The context class loader resolves the path from the classpath root, not relative to this
	    // package.
	    URL imgURL = Thread.currentThread().getContextClassLoader().getResource(path);
	    if (imgURL != null) {
	        return new ImageIcon(imgURL);
	    } else {
	        // Callers must handle null; the entry point window checks it before setting its frame
	        // icon.
	        return null;
	    }
	}
}
