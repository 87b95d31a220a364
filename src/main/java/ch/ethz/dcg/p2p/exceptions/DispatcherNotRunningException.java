package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the Dispatcher.
 * 
 */

@SuppressWarnings("serial")
public class DispatcherNotRunningException extends Exception {

	// constructor
	public DispatcherNotRunningException(String msg) {
		// Only a message is stored; no underlying cause is chained to this.
		super(msg);
	}
}
