package ch.ethz.dcg.p2p.adapters.input;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Header values that ShoutCastAdapter fills from the station's ICY response and passes on to a
 * local player. Any field the station omits keeps the default shown here.
 */
public class ICYInfo {

    public String notice1 = "";
    public String notice2 = "";
    public String notice3 = "";
    public String name = "P2P Streaming by dcg.ethz.ch";
    public String genre = "";
    public String url = "";
    public String contentType = "audio/mpeg";
    public int pub = 1;
    public int br = 128;

    /**
     * Write the icy header information to the given output stream.
     * 
     * @param out
     *            target OutputStream
     * @return true on success; false, in case of failure
     */
    public boolean sendIcy(OutputStream out) {
        // This array is needed to send '\r\n'
        byte[] crlf = { 13, 10 };

        try {
            // go through all fields
            out.write("ICY 200 OK".getBytes());
            out.write(crlf);
            out.write(("icy-notice1:" + notice1).getBytes());
            out.write(crlf);

            // Empty notice2 and notice3 lines are left out entirely. Every other field is always
            // written, even when empty.
            if (!"".equals(notice2)) {
                out.write(("icy-notice2:" + notice2).getBytes());
                out.write(crlf);
            }

            if (!"".equals(notice3)) {
                out.write(("icy-notice3:" + notice3).getBytes());
                out.write(crlf);

            }

            out.write(("icy-name:" + name).getBytes());
            out.write(crlf);

            out.write(("icy-genre:" + genre).getBytes());
            out.write(crlf);

            out.write(("icy-url:" + url).getBytes());
            out.write(crlf);

            out.write(("content-type:" + contentType).getBytes());
            out.write(crlf);

            out.write(("icy-pub:" + pub).getBytes());
            out.write(crlf);

            out.write(("icy-br:" + br).getBytes());
            out.write(crlf);

            // after icy information:
            out.write(crlf);

        } catch (IOException e) {
            // On IOException the player may already hold part of the header. ShoutCastAdapter
            // then drops the player; the next player that connects gets the whole header.
            return false;
        }

        return true;
    }

}
