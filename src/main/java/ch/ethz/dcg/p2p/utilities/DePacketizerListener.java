/*
 * Callback interface through which an implementer is handed a byte array and a length.
 */
package ch.ethz.dcg.p2p.utilities;

public interface DePacketizerListener {
	public void dataAvailable(byte data[], int len);
}
