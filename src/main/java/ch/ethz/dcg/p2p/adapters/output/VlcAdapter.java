package ch.ethz.dcg.p2p.adapters.output;

import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.ServerSocketListener;

import java.io.IOException;

/**
 * Streaming to a local stream.
 * 
 * While no client is connected, the incoming data is kept in a ring buffer,
 * which is sent first as soon as a client connects.
 * 
 * <br/> <br/>
 * 
 * <h3>Example of use</h3>
 * 
 * <code>
 * VlcAdapter adapter = new VlcAdapter(serverListeningPort, bufferSize, owner);
 * 
 * ...
 * <p/>
 * // Close the adapter and all its connections.
 * adapter.close();
 * </code>
 * 
 */
public class VlcAdapter extends OutputAdapter {

    /** The buffer. */
    private byte[] buffer;

    /** The buffer pos. */
    private int bufferPos = 0;

    /** The buffer full. */
    private boolean bufferFull = false;

	/**
	 * True once the HTTP response header has reached the current player. It is reset on a write
	 * error and by resendContentInfo.
	 */
	private boolean contentInfoSent = false;

    /** source node. */
    private Node source;

    /**
     * Instantiates a new VlcAdapter.
     * 
     * @param listeningPort
     *            the local listening port (e.g. port with which VLC is
     *            connected or from which data is read)
     * @param bufferSize
     *            buffer size in units of 1000 bytes
     * @param source
     *            the owner (used for printing to the GUI)
     */
    public VlcAdapter(int listeningPort, int bufferSize, Node source) {
        // bufferSize counts thousands of bytes; for example, 5 gives a 5000-byte ring. Zero or
        // less leaves buffer null, and data arriving while no player is connected is dropped.
        if (bufferSize > 0) {
            buffer = new byte[bufferSize * 1000];
        }

        this.socketListener = new ServerSocketListener(listeningPort, source, this);
        this.socketListener.start();

        this.source = source;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation writes the data to the local socket, catching any
     * IOException.
     * 
     * @see DePacketizerListener#dataAvailable(byte[], int)
     */
    @Override
    public void dataAvailable(byte[] data, int len) {
        // The response header must precede any buffered or live data for a newly connected player.
        if (!contentInfoSent && (socketListener.out != null)) {
            sendContentInfo();
        }

        if (contentInfoSent && (socketListener.out != null)) {
            // try to write the data to the socket
            // if it gets an IOException here, this usually means that the
            // player has closed the socket and is/are not interested anymore
            // in receiving this station's data

            try {
                // If the buffer contains data, send this first
                if ((bufferPos > 0) || bufferFull) {
                    // Buffered bytes go out oldest first. When the ring is full, the oldest byte
                    // sits at bufferPos, so buffer[bufferPos..end] precedes buffer[0..bufferPos).
                    if (bufferFull) {
                        socketListener.out.write(buffer, bufferPos, buffer.length - bufferPos);
                    }
                    if (bufferPos > 0) {
                        socketListener.out.write(buffer, 0, bufferPos);
                    }
                    // If either write throws, this reset is skipped and the ring is kept for the
                    // next player.
                    bufferPos = 0;
                    bufferFull = false;
                }

                socketListener.out.write(data, 0, len);
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cannot send data to the local socket; closing it. "
                        + e.getMessage());
                }
                // stop sending data
                contentInfoSent = false;
                socketListener.out = null;
            }
        } else if ((socketListener.out == null) && (buffer != null)) {
            // else: fill our buffer with the data
            int spaceAvailable = buffer.length - bufferPos;
            int dataSent = 0;
            int dataPos = 0;
            while (dataSent < len) {
                // Write part of the data into the buffer's remaining space
                dataPos = dataSent;
                // Example: with a 5000-byte ring, bufferPos 4000 and len 1500, the first pass
                // copies 1000 bytes to 4000..4999, sets bufferFull and wraps bufferPos to 0. The
                // second pass copies 500 bytes to 0..499, leaving bufferPos at 500.
                dataSent += Math.min(spaceAvailable, len - dataPos);
                System.arraycopy(data, dataPos, buffer, bufferPos, dataSent - dataPos);
                if ((bufferPos + dataSent - dataPos) >= buffer.length) {
                    bufferFull = true;
                }
                bufferPos = (bufferPos + dataSent - dataPos) % buffer.length;
                spaceAvailable = buffer.length - bufferPos;
            }
        }
    }

    /**
     * Send content information.
     */
    private void sendContentInfo() {
        // This array is needed to send '\r\n'
        byte[] crlf = { 13, 10 };

        try {
            // Write the static HTTP response header
            socketListener.out.write("HTTP/1.0 200 OK".getBytes());
            socketListener.out.write(crlf);
            socketListener
                    .out
                    .write("Content-type: application/octet-stream".getBytes());
            socketListener.out.write(crlf);
            socketListener.out.write("Cache-Control: no-cache".getBytes());
            socketListener.out.write(crlf);
            socketListener.out.write(crlf);

            this.contentInfoSent = true;
            if (logger.isDebugEnabled()) {
                logger.debug("content information sent to local socket");
            }
            source.write2gui("content information sent to media player");
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("cannot send content information to local socket; closing socket");
            }
            source.write2gui("cannot send content information to media player; closing media-socket");
            // do nothing, if it didn't work nothing will work anyway
            this.contentInfoSent = false;
            socketListener.out = null;
        }
    }

    /**
     * Sets the flag for the content information to 'not sent', causing it to
     * be sent again.
     */
    @Override
    public void resendContentInfo() {
        // The header is sent again to the current player ahead of the next chunk.
        contentInfoSent = false;
    }
}
