package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the Node
 *
 */
@SuppressWarnings("serial")
public class NodeNotConfiguredException extends Exception {

	// constructor
	public NodeNotConfiguredException(String msg){
		// Only a message reaches handlers; no cause object is attached to it.
		super(msg);
	}
}
