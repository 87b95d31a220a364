package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception thrown when a neighbour is unavailable
 *
 */
@SuppressWarnings("serial")
public class NeighbourUnavailableException extends Exception {

	// constructor
	public NeighbourUnavailableException(String msg){
		// Checked exception carrying just a message; no cause is attached to it.
		super(msg);
	}
}
