package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the ShoutCastAdapter.
 * 
 */

@SuppressWarnings("serial")
public class InvalidFormatException extends ShoutCastAdapterException {

	// constructor
	public InvalidFormatException(String msg) {
		// Extends ShoutCastAdapterException, so catching the parent type also catches this.
		super(msg);
	}
}
