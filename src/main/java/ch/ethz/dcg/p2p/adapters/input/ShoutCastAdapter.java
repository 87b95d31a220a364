package ch.ethz.dcg.p2p.adapters.input;

import ch.ethz.dcg.p2p.exceptions.InvalidFormatException;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.utilities.ServerSocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This InputAdapter reads data from a shoutcast station and streams
 * it to a target.
 * 
 * Besides passing the data to the target, it serves the received stream on a
 * local socket, so that a media player can connect and play it.
 * 
 * The station URL and the local port are specified in the constructor.
 * 
 */
public class ShoutCastAdapter extends InputAdapter {

    /** Log. */
    protected final Log logger = LogFactory.getLog(getClass());

    private Node source;

    /** the url of the shoutcast stream. */
    private URL url;

    /** InputStream read from the source. */
    private InputStream stationIn;

    /** local port number. */
    private int localPort;

    /** ServerSocketListener. */
    private ServerSocketListener socketListener;

    /**
     * Starts with defaults and is overwritten field by field by parseIcy. If parsing stops at a
     * format error, fields parsed before the error keep the station's values.
     */
    private ICYInfo icy = new ICYInfo();
    /**
     * True once the header has reached the current player. It is reset when the player drops, or
     * when resendContentInfo asks for a repeat.
     */
    private boolean icySent = false;

    /** Whether the stream is still being received. */
    private boolean running = false;

    /**
     * Instantiates a new ShoutCastAdapter, receiving its source as URL-String.
     * 
     * @param url
     *            URL to the shoutcast station
     * @param localPort
     *            local listeningPort for the player
     * @param source
     *            the source-node (used for posting status messages to the GUI)
     */
    public ShoutCastAdapter(String url, int localPort, Node source) {
        // If the URL does not parse, the log records it and the constructor fails, so no adapter
        // without a station exists.
        try {
            this.url = new URL(url);
            this.localPort = localPort;
            this.source = source;
        } catch (MalformedURLException e) {
            if (logger.isFatalEnabled()) {
                logger.fatal("invalid url:" + url);
            }
            throw new IllegalArgumentException("invalid url: " + url, e);
        }
    }

    /**
     * Instantiates a new ShoutCastAdapter.
     * 
     * @param url
     *            URL of the shoutcast station
     * @param localPort
     *            local listeningPort for the player
     * @param source
     *            the source-node (used for posting status messages to the GUI)
     */
    public ShoutCastAdapter(URL url, int localPort, Node source) {
        this.url = url;
        this.localPort = localPort;
        this.source = source;
    }

    /**
     * Main method; connects to shoutcast station, parses icy information, and
     * streams received data to local socket.
     */
    public void run() {
        // read buffer
        byte[] buffer = new byte[24000];
        byte[] icyBuffer = new byte[4096];
        int crlf = 0;
        int icyLen = 0;

        running = true;

        // The listener starts before the station is contacted, so a player can connect while the
        // header is still being read.
        socketListener = new ServerSocketListener(localPort, source, this);
        socketListener.start();

        try {
            // connect to shoutcast station over a plain socket: the JDK's HTTP client refuses the
            // "ICY 200 OK" status line, so the header is read and parsed below
            Socket station = new Socket(url.getHost(), (url.getPort() == -1) ? 80 : url.getPort());
            station.getOutputStream().write(("GET " + (url.getFile().isEmpty() ? "/" : url.getFile())
                    + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes());
            stationIn = station.getInputStream();
            if (logger.isDebugEnabled()) {
                logger.debug("connection to shoutcast station established");
            }

            // receive icy header
            if (logger.isDebugEnabled()) {
                logger.debug("receiving icy header");
            }
            // Reads byte by byte until four consecutive CR or LF bytes (the blank line "\r\n\r\n"
            // that ends the header), or until 4096 bytes. This keeps the header out of the audio
            // chunks.
            while ((crlf < 4) && (icyLen < icyBuffer.length) && (stationIn.available() != -1)) {
                byte b = (byte) stationIn.read();
                if ((b == 13) || (b == 10)) {
                    crlf++;
                } else {
                    crlf = 0;
                }
                icyBuffer[icyLen] = b;
                icyLen++;
            }
            try {
                // Dropping the last two bytes leaves every header line, including the last, ending
                // in one CR LF, which parseIcy steps over. Example: "ICY 200 OK\r\n\r\n" is 14
                // bytes and is parsed as 12.
                parseIcy(icyBuffer, icyLen - 2);
            } catch (InvalidFormatException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cannot parse icy streaming information for " + url.getHost()
                            + "; stream does not seem to have valid ICY information");
                    // continue anyway
                }
            }
            // begin streaming data
            if (logger.isDebugEnabled()) {
                // Streaming continues even if the header could not be parsed; the player then gets
                // the ICYInfo defaults.
                logger.debug("receiving mp3 data");
            }
            // running is checked only between reads; stop() closes the stream so a blocked read
            // ends with an IOException.
            while ((stationIn.available() != -1) && running) {
                int len = stationIn.read(buffer);
                if (len == -1) {
                    // end of stream reached
                    break;
                }

                // send received data to all player/s who is/are connected to
                // this radio station
                if (socketListener.out != null) {

                    // try to write the data to the socket
                    // if it gets an exception here, this usually means that the
                    // player has
                    // closed the socket and is/are not interested anymore in
                    // receiving this station's data

                    try {
                        // send ICY info
                        if (!icySent) {
                            // The header goes out before the first audio bytes to each newly
                            // connected player. If sendIcy fails, the player is dropped as on any
                            // write error below.
                            icySent = icy.sendIcy(socketListener.out);
                        }
                        // write to the player
                        if (icySent) {
                            socketListener.out.write(buffer, 0, len);
                        } else {
                            socketListener.out = null;
                        }
                    } catch (Exception e) {
                        // stop sending data
                        socketListener.out = null;
                        // Any write error drops the player. Clearing icySent makes the next player
                        // that connects get the header first.
                        icySent = false;
                    }
                }

                // send data to the P2P network
                if (target != null) {
                    // The P2P target receives every chunk, whether or not a player is connected.
                    target.addData(buffer, len);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("stream reception stopped or no more data available");
            }
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
        } finally {
            // closing the stream closes the station's socket, also when the stream ended or failed
            try {
                stationIn.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Parses the lines in buffer[0..buffLen) into icy. Each line is "name:value" followed by CR
     * LF. Names match case-insensitively, and values keep everything after the colon, including a
     * leading space. Throws InvalidFormatException for a wrong status line, a non-numeric icy-pub
     * or icy-br, or a line without its terminator.
     */
    private void parseIcy(byte[] buffer, int buffLen) throws InvalidFormatException {

        if (logger.isDebugEnabled()) {
            logger.debug("parsing icy header");
        }

        String headerField; // temporary header field
        String headerFieldValue; // temporary value of the header field
        byte[] tmp = new byte[buffLen]; // temporary String for conversion
        int buffPos = 0; // current position in the received data block
        int curLen = 0; // current length of temporary string

        // check first line
        curLen = readUntil(13, 0, buffer, tmp);
        // +2 skips the CR LF after the status line.
        buffPos += curLen + 2;
        if (!(new String(tmp).substring(0, curLen)).equalsIgnoreCase("icy 200 ok")) {
            throw new InvalidFormatException("icy message invalid - not a valid mp3 stream");
        }

        // cycle through header lines and assign corresponding header fields
        // values
        while (buffPos < buffLen) {
            // read field name
            curLen = readUntil(':', buffPos, buffer, tmp);
            // +1 skips the colon; the value starts right after it.
            buffPos += curLen + 1;
            headerField = new String(tmp).substring(0, curLen);

            // read corresponding field value
            curLen = readUntil(13, buffPos, buffer, tmp);
            // +2 skips the CR LF that ends the value.
            buffPos += curLen + 2;
            headerFieldValue = new String(tmp).substring(0, curLen);

            // assign field value
            if (headerField.equalsIgnoreCase("icy-notice1")) {
                icy.notice1 = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("icy-notice2")) {
                icy.notice2 = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("icy-notice3")) {
                icy.notice3 = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("icy-name")) {
                icy.name = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("icy-genre")) {
                icy.genre = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("icy-url")) {
                icy.url = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("content-type")) {
                icy.contentType = headerFieldValue;

            } else if (headerField.equalsIgnoreCase("icy-pub")) {
                try {
                    icy.pub = Integer.parseInt(headerFieldValue);
                } catch (NumberFormatException e) {
                    throw new InvalidFormatException("icy message invalid - " + e.getMessage());
                }

            } else if (headerField.equalsIgnoreCase("icy-br")) {
                try {
                    icy.br = Integer.parseInt(headerFieldValue);
                } catch (NumberFormatException e) {
                    throw new InvalidFormatException("icy message invalid - " + e.getMessage());
                }
            } else {
                // header field is not recognised; its value was read above and is ignored
            }
        }
    }

    /**
     * Copies src from offset into dest up to, but not including, the first target byte, and
     * returns the count copied. Running past the end of src surfaces as InvalidFormatException.
     * dest holds buffLen bytes, so any line fits.
     */
    private int readUntil(int target, int offset, byte[] src, byte[] dest)
            throws InvalidFormatException {
        try {
            int j = 0;
            while (src[offset] != target) {
                dest[j++] = src[offset++];
            }
            return j;
        } catch (Exception e) {
            throw new InvalidFormatException("icy message invalid - " + e.getMessage());
        }
    }

    /**
     * Like readUntil, but copies nothing; returns the number of bytes before target.
     */
    private int skipUntil(int target, int offset, byte[] src) throws InvalidFormatException {
        try {
            int i = 0;
            while (src[offset] != target) {
                offset++;
                i++;
            }
            return i;
        } catch (Exception e) {
            throw new InvalidFormatException("icy message invalid - " + e.getMessage());
        }
    }

    /**
     * Stops the thread which streams the data from the source station.
     */
    @Override
    public void stop() {
        // The flag alone cannot end a blocked read in run(). Closing stationIn below makes that
        // read throw, which ends the loop.
        running = false;
        try {
            socketListener.close();
            stationIn.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sets the flag for icy-message to 'not sent', causing the icy message to
     * be sent again.
     */
    @Override
    public void resendContentInfo() {
        // The header is sent again to the current player ahead of the next chunk, in the middle of
        // the stream.
        icySent = false;
    }

    /**
     * Gets the local port.
     * 
     * @return the local port
     */
    public int getLocalPort() {
        return localPort;
    }

    /**
     * Sets the local port.
     * 
     * @param localPort
     *            the new local port
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }
}
