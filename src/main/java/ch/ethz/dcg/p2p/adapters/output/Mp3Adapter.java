package ch.ethz.dcg.p2p.adapters.output;

import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.ServerSocketListener;

import java.io.IOException;

/**
 * Streaming to a local mp3 stream.
 * 
 * This should be used to send data to a mp3 player (Winamp, iTunes, etc.).
 * 
 * <br/>
 * 
 * <h3>Example of use</h3>
 * 
 * <code>
 * Mp3Adapter adapter = new Mp3Adapter(serverListeningPort, owner);
 * 
 * ...
 * <p/>
 * // Close the adapter and all its connections.
 * adapter.close();
 * </code>
 * 
 */
public class Mp3Adapter extends OutputAdapter {

    /** Whether the icy header has been sent to the connected player. */
    private boolean icySent = false;

    /** source node (needed for writing to GUI). */
    private Node source;

    /**
     * Instantiates a new Mp3Adapter.
     * 
     * @param listeningPort
     *            the local port where the mp3 player connects
     * @param source
     *            the owner (used for printing to the GUI)
     */
    public Mp3Adapter(int listeningPort, Node source) {
        // Started here, so a player can connect right after construction.
        this.socketListener = new ServerSocketListener(listeningPort, source, this);
        this.socketListener.start();
        this.source = source;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation writes the data to the local socket, first writing
     * the ICY info, if necessary, catching any IOException.
     * 
     * @see DePacketizerListener#dataAvailable(byte[], int)
     */
    @Override
    public void dataAvailable(byte[] data, int len) {
        // send received data to all player/s who is/are connected to this radio
        // station
        if (!icySent && (socketListener.out != null)) {
            // Sent on the first chunk after a player connects. A failed send nulls out, so the
            // write below is skipped for this chunk.
            sendIcy();
        }

        // Chunks arriving while no player is connected are dropped, not buffered.
        if (icySent && (socketListener.out != null)) {
            // try to write the data to the socket
            // if it gets an IOException here, this usually means that the
            // player has closed the socket and is/are not interested anymore
            // in receiving this station's data

            try {
                socketListener.out.write(data, 0, len);
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cannot sent data to the local socket; closing it");
                }
                // stop sending data
                icySent = false;
                socketListener.out = null;
            }
        }
    }

    /**
     * The Send icy header as demanded by the Shoutcast protocol.
     */
    private void sendIcy() {
        // This array is needed to send '\r\n'
        byte[] crlf = { 13, 10 };

        // Only the status, notice1, name and content-type lines are sent; the extra CR LF at the
        // end terminates the header. getBytes uses the platform default charset.
        try {
            // Write the static icy information
            socketListener.out.write("ICY 200 OK".getBytes());
            socketListener.out.write(crlf);
            socketListener.out.write(("icy-notice1:<BR>This stream is designed for "
                    + "Winamp<BR>").getBytes());
            socketListener.out.write(crlf);
            socketListener.out.write(("icy-name:"
                    + "Swistry - P2P Streaming by dcg.ethz.ch").getBytes());
            socketListener.out.write(crlf);
            socketListener.out.write("content-type:audio/mpeg".getBytes());
            socketListener.out.write(crlf);
            socketListener.out.write(crlf);

            // Set only after the whole header, including the blank line, was written.
            this.icySent = true;
            if (logger.isDebugEnabled()) {
                logger.debug("icy message sent to local socket");
            }
            source.write2gui("content information sent to media player");
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("cannot send icy message to local socket; closing socket");
            }
            source.write2gui("cannot send content information to media player; closing media-socket");
            // do nothing, if it didn't work nothing will work anyway
            this.icySent = false;
            socketListener.out = null;
        }
    }

    /**
     * Sets the flag for icy-message to 'not sent', causing the icy message to
     * be sent again.
     */
    @Override
    public void resendContentInfo() {
        icySent = false;
    }
}
