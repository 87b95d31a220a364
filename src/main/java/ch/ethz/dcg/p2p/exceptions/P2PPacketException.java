package ch.ethz.dcg.p2p.exceptions;

/**
 * Exception caused by the P2P packet handling.
 * 
 */

@SuppressWarnings("serial")
public class P2PPacketException extends Exception {

	// constructor
	public P2PPacketException(String msg) {
		// Checked exception; the message string is the only detail carried along.
		super(msg);
	}
}
