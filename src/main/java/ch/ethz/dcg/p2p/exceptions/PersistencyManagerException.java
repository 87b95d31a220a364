package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the PersistencyManager
 *
 */
@SuppressWarnings("serial")
public class PersistencyManagerException extends Exception {

	// constructor
	public PersistencyManagerException(String msg){
		// Only the message is kept; callers must declare or catch this exception.
		super(msg);
	}
}
