// Stands in for a SHOUTcast/HTTP radio station, for trying ShoutCastAdapter and VlcHttpAdapter.
// Run: java stubs/ShoutcastStation.java <port> <file> <kbit/s> [--http]
// Each listener gets "ICY 200 OK", icy-* header lines (icy-name is the file's name) and a blank
// line, or with --http a plain "HTTP/1.0 200 OK" header, then the file's bytes from its start,
// looping, paced at <kbit/s> (1 kbit/s = 125 bytes/s).

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class ShoutcastStation {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java ShoutcastStation.java <port> <file> <kbit/s> [--http]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        byte[] data = Files.readAllBytes(file);
        int kbps = Integer.parseInt(args[2]);
        boolean http = args.length > 3 && args[3].equals("--http");
        String header = http
                ? "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Cache-Control: no-cache\r\n\r\n"
                : "ICY 200 OK\r\nicy-notice1:stand-in station\r\nicy-name:" + file.getFileName()
                        + "\r\nicy-genre:test\r\nicy-pub:0\r\nicy-br:" + kbps
                        + "\r\ncontent-type:audio/mpeg\r\n\r\n";
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println((http ? "HTTP" : "SHOUTcast") + " station on port " + port + ": "
                    + file + " (" + data.length + " bytes) at " + kbps + " kbit/s");
            while (true) {
                Socket listener = server.accept();
                new Thread(() -> serve(listener, header.getBytes(), data, kbps * 125)).start();
            }
        }
    }

    /** Reads the request up to its blank line, answers with header, then streams data. */
    static void serve(Socket listener, byte[] header, byte[] data, int bytesPerSecond) {
        try (listener) {
            InputStream in = listener.getInputStream();
            int tail = 0;
            for (int c; (tail != 0x0d0a0d0a) && ((tail & 0xffff) != 0x0a0a) && (c = in.read()) != -1; ) {
                tail = (tail << 8) | c;
            }
            OutputStream out = listener.getOutputStream();
            out.write(header);
            // tenths of a second; the next chunk waits until the bytes sent so far are due
            byte[] chunk = new byte[Math.max(1, bytesPerSecond / 10)];
            long start = System.nanoTime();
            long sent = 0;
            int pos = 0;
            while (true) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = data[pos];
                    pos = (pos + 1) % data.length;
                }
                out.write(chunk);
                sent += chunk.length;
                long wait = (start + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime()) / 1_000_000;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (Exception e) {
            // the listener went away
        }
    }
}
