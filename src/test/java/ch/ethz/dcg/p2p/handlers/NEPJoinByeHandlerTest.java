package ch.ethz.dcg.p2p.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.ethz.dcg.p2p.TestNet;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Source;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class NEPJoinByeHandlerTest {

	/** Sends a JOIN to the NEP as JoinTask does and returns the whole answer. */
	private static byte[] join(int port, int speed, int nodeType, String version) throws IOException {
		try (Socket s = new Socket(TestNet.LOCAL, 65000)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeByte(1);
			out.writeInt(port);
			out.writeInt(speed);
			out.writeByte(nodeType);
			if (nodeType == 15) out.writeByte(113);
			out.write(version.getBytes());
			out.flush();
			s.setSoTimeout(10000);
			return s.getInputStream().readAllBytes();
		}
	}

	private static byte[] initNeighbours(int... ports) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeInt(2);
		out.writeInt(6);
		out.writeByte(113);
		out.writeInt(ports.length);
		for (int port : ports) {
			out.write(InetAddress.getByName(TestNet.LOCAL).getAddress());
			out.writeInt(port);
		}
		return bytes.toByteArray();
	}

	@Test
	public void joinAnswersEachKindOfNode() throws Exception {
		NetworkEntryPoint nep = TestNet.startNep(3, 2, 6);
		Source source = null;
		try {
			// a source opens the level of its bitrate and is the first neighbour a peer gets
			source = TestNet.startSource(61400, 100, 1000, (byte) 113);
			assertTrue(nep.containsSource(100));
			assertArrayEquals(initNeighbours(61400), join(61401, 130, 16, "0.2"));
			assertNotNull(nep.containsNEPNeighbourAtLevel(InetAddress.getByName(TestNet.LOCAL), 61401, 100));
			// a new level for a second source, which is its only node
			assertArrayEquals(initNeighbours(), join(61402, 200, 15, "0.2"));

			assertArrayEquals(new byte[] { 18 }, join(61403, 129, 16, "0.2"));
			assertArrayEquals(new byte[] { 17 }, join(61404, 100, 15, "0.2"));
			assertArrayEquals(new byte[] { 23, '0', '.', '2' }, join(61405, 500, 16, "0.1"));
			// the level's own source is admitted again
			assertEquals(2, join(61400, 100, 15, "0.2")[0]);
		} finally {
			TestNet.shutdown(nep, source);
		}
	}
}
