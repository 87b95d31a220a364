package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the ForwardHandler
 *
 */
@SuppressWarnings("serial")
public class ForwardHandlerException extends Exception {

	// constructor
	public ForwardHandlerException(String msg){
		// Only the message is kept; no cause is attached by this constructor.
		super(msg);
	}
}
