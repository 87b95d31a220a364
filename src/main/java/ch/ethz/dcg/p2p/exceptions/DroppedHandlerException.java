package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the DroppedHandler.
 * 
 */

@SuppressWarnings("serial")
public class DroppedHandlerException extends Exception {

	// constructor
	public DroppedHandlerException(String msg) {
		// Checked exception holding just a message; no cause object is passed along.
		super(msg);
	}
}
