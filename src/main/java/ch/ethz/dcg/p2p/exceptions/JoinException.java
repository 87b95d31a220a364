package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the JoinProtocol
 *
 */
@SuppressWarnings("serial")
public class JoinException extends Exception {

	// constructor
	public JoinException(String msg){
		// Only a message is stored; callers must declare or catch this exception.
		super(msg);
	}
}
