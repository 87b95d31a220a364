package ch.ethz.dcg.p2p.adapters.output;

import ch.ethz.dcg.p2p.adapters.input.Adapter;
import ch.ethz.dcg.p2p.utilities.DePacketizerListener;
import ch.ethz.dcg.p2p.utilities.ServerSocketListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all output adapters.
 * <p />
 * Combines {@link DePacketizerListener} and {@link Adapter} and adds a
 * close() method for the server socket listener.
 * 
 */
public abstract class OutputAdapter implements DePacketizerListener, Adapter {

    /** The Log. */
    protected final Log logger = LogFactory.getLog(getClass());

    /** The server socket listener. */
    ServerSocketListener socketListener;

    /**
     * {@inheritDoc}
     * 
     * @see DePacketizerListener#dataAvailable(byte[], int)
     */
    public abstract void dataAvailable(byte[] data, int len);

    /**
     * Closes the ServerSocketListener.
     */
    public void close() {
        // FileWriterAdapter never creates a listener, so this can be null. Mp3Adapter and
        // VlcAdapter create and start it in their constructors, which is why the field is
        // package-private.
        if (socketListener != null) {
            socketListener.close();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see Adapter#resendContentInfo()
     */
    public abstract void resendContentInfo();
}
