package ch.ethz.dcg.p2p.adapters.output;

import ch.ethz.dcg.p2p.peers.Node;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Output adapter writing the received data to a local file.
 */
public class FileWriterAdapter extends OutputAdapter {

    /** The out. */
    private FileOutputStream out;

    /**
     * Instantiates a new file writer adapter.
     * 
     * @param out
     *            the out
     * @param owner
     *            the owner
     */
    public FileWriterAdapter(FileOutputStream out, Node owner) {
        // Nothing in this class closes the stream. No socket listener is created, so close() does
        // nothing for this adapter.
        this.out = out;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation writes the data to the OutputStream, catching any
     * IOException.
     * 
     * @see DePacketizerListener#dataAvailable(byte[], int)
     */
    @Override
    public void dataAvailable(byte[] data, int len) {
        // With a null stream, data is dropped silently. A failed write is logged and later chunks
        // are still attempted on the same stream.
        if (out != null) {
            // write to the FileOutputStream
            try {
                out.write(data, 0, len);
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cannot write data to file (" + e.getMessage() + ")");
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation doesn't do anything at the moment.
     * 
     * @see Adapter#resendContentInfo()
     */
    @Override
    public void resendContentInfo() {
        // nothing to do here
    }
}
