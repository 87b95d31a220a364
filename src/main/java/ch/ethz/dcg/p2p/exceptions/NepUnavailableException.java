package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by initNodeRequest when NEP is not reachable
 *
 */
@SuppressWarnings("serial")
public class NepUnavailableException extends Exception {

	// constructor
	public NepUnavailableException(String msg){
		// Only the message is kept; no underlying cause is chained by this.
		super(msg);
	}
}
