package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the ByeHandler.
 * 
 */

@SuppressWarnings("serial")
public class ByeHandlerException extends Exception {

	// constructor
	public ByeHandlerException(String msg) {
		// Only a message is kept; no cause is attached to this checked exception.
		super(msg);
	}
}
