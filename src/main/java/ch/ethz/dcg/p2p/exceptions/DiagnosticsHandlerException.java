/*
 * Checked exception holding only a message string, so callers must catch or declare it.
 */
package ch.ethz.dcg.p2p.exceptions;

@SuppressWarnings("serial")
public class DiagnosticsHandlerException extends Exception {

	// constructor
	public DiagnosticsHandlerException(String msg) {
		super(msg);
	}
}
