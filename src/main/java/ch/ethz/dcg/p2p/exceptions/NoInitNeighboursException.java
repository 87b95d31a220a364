package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by initNodeRequest when NEP couldn't retrieve valid list of
 * neighbors
 *
 */
@SuppressWarnings("serial")
public class NoInitNeighboursException extends Exception {

	// constructor
	public NoInitNeighboursException(String msg){
		// Checked exception with message only; throwing methods must declare it explicitly.
		super(msg);
	}
}
