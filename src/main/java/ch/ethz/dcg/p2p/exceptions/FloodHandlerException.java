/*
 * Checked exception carrying one message string, which its constructor hands straight to
 * Exception.
 */
package ch.ethz.dcg.p2p.exceptions;

@SuppressWarnings("serial")
public class FloodHandlerException extends Exception {

	// constructor
	public FloodHandlerException(String msg) {
		super(msg);
	}
}
