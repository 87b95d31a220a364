package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the ShoutCastAdapter.
 * 
 */

@SuppressWarnings("serial")
public class ShoutCastAdapterException extends Exception {

	// constructor
	public ShoutCastAdapterException(String msg) {
		// Parent of InvalidFormatException; catching this type also catches that subclass too.
		super(msg);
	}
}
