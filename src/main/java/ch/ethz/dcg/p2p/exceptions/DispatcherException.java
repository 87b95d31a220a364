package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the Dispatcher.
 * 
 */

@SuppressWarnings("serial")
public class DispatcherException extends Exception {

	// constructor
	public DispatcherException(String msg) {
		// Checked exception; only the message text reaches whoever catches it here.
		super(msg);
	}
}
