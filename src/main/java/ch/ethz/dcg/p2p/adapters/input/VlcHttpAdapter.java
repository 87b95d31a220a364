package ch.ethz.dcg.p2p.adapters.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple InputAdapter which takes data from a (VLC) streaming server
 * and streams it to a target (currently typically a packetizer).
 * 
 * It may as well be used to pull data from an HTTP server and put it in
 * the P2P stream.
 */
public class VlcHttpAdapter extends InputAdapter {

    /** The Log. */
    protected final Log logger = LogFactory.getLog(getClass());

    /** URL of the data source. */
    private URL url;

    /** InputStream from which the data is read. */
    private InputStream in;

	/**
	 * Cleared by stop(); run() checks it only between reads.
	 */
	private boolean running = false;

    /**
     * Instantiates a new VlcHttpAdapter.
     * 
     * @param url
     *            String representation of the data source
     */
    public VlcHttpAdapter(String url) {
        // A malformed URL is logged and fails the constructor.
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            if (logger.isFatalEnabled()) {
                logger.fatal("invalid url:" + url);
            }
            throw new IllegalArgumentException("invalid url: " + url, e);
        }
    }

    /**
     * Instantiates a new VlcHttpAdapter.
     * 
     * @param url
     *            URL of the data source
     */
    public VlcHttpAdapter(URL url) {
        this.url = url;
    }

    /**
     * Main method; reads incoming data and streams it to the target.
     */
    public void run() {
        // read buffer
        byte[] buffer = new byte[900000];

        running = true;

        try {
            // connect to source - e.g. VLC client
            in = url.openStream();

            if (logger.isDebugEnabled()) {
                logger.debug("connection to VLC client established; reading data");
            }

            while ((in.available() != -1) && running) {
                // Reads up to 900000 bytes, possibly fewer, and hands them on as one chunk.
                int len = in.read(buffer);
                if (len == -1) {
                    // end of stream reached
                    break;
                }

                // send data to the target (packetizer?)
                if (target != null) {
                    // With no target set, the chunk is read and dropped.
                    target.addData(buffer, len);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("stream reception stopped; no more data available");
            }
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
        } finally {
            // closing the stream closes its connection, also when the stream ended or failed
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Stops the reception from the socket but doesn't terminate the thread
     * itself.
     */
    @Override
    public void stop() {
        // Clearing the flag cannot end a blocked read. Closing the stream makes that read throw;
        // run() logs the exception and returns.
        running = false;
        try {
            in.close();
        } catch (Exception e) {
            // ignore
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
        // Nothing to do here
    }
}
