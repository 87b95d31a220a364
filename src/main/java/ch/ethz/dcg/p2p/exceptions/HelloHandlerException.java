package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the HelloHandler
 *
 */
@SuppressWarnings("serial")
public class HelloHandlerException extends Exception {

	// constructor
	public HelloHandlerException(String msg){
		// Checked exception; the message is the only context given to handlers.
		super(msg);
	}
}
