package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the UDPSocketManager.
 * 
 */

@SuppressWarnings("serial")
public class UDPSocketManagerException extends Exception {

	// constructor
	public UDPSocketManagerException(String msg) {
		// Checked exception carrying only a message; no cause is chained here.
		super(msg);
	}
}
