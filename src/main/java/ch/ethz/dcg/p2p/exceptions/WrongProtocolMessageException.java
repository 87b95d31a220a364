package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the Protocol.
 * 
 */

@SuppressWarnings("serial")
public class WrongProtocolMessageException extends Exception {

	// constructor
	public WrongProtocolMessageException(String msg) {
		// Only the message is stored; throwing methods must declare this exception.
		super(msg);
	}
}
