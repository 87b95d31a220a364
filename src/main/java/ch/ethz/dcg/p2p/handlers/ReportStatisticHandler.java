/*
 * Answers an info request on an already open socket with one message, whose content depends on
 * which of nep and source was given. A node with no nep reports its neighbour count, packet size
 * and average neighbour RTT. The NEP reports its neighbour settings, every level with its nodes
 * and average speed, and the overall average speed. The socket is closed after the answer or after
 * a failure.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.DummyNode;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers an info request: node info at a node (nep null), NEP info at the NEP (source null).
 */
public class ReportStatisticHandler extends Task {

	private NetworkEntryPoint nep;

	public ReportStatisticHandler(Socket socket, Node source, NetworkEntryPoint nep) {
		this.socket=socket;
		this.source=source;
		this.nep=nep;
	}

	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("ReportStatisticHandler started");
		try {
			DataOutputStream out=new DataOutputStream(socket.getOutputStream());
			// The choice rests only on nep being null; a caller must pass a non-null source when
			// it passes no nep.
			if(nep==null)
				sendNodeInfo(out);
			else
				sendNepInfo(out);
			out.flush();
			if(logger.isInfoEnabled())
				logger.info("info sent to "+socket.getInetAddress().getHostAddress());
		} catch (IOException e) {
			if(logger.isErrorEnabled())
				logger.error("cannot send info to "+socket.getInetAddress().getHostAddress()+" ( "+e.getMessage()+" )");
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} finally {
			try { socket.close(); } catch (Exception e) {}
		}
	}

	private void sendNodeInfo(DataOutputStream out) throws IOException, NodeNotConfiguredException {
		// average over the neighbours whose RTT is known, 0 when none is
		int sum=0, count=0;
		for(Neighbour curN: source.getNeighboursCopy()){
			if(curN.getRTT()>=0){
				sum+=curN.getRTT();
				count++;
			}
		}
		out.writeByte(66); //b01000010
		out.writeInt(source.getNNeighbours());
		out.writeInt(source.getPacketSize());
		// Example: RTTs of 40, -1 and 60 give a sum of 100 over a count of 2, so 50.0 is sent; the
		// -1 is skipped.
		out.writeFloat(count==0?0F:(float)sum/count);
	}

	private void sendNepInfo(DataOutputStream out) throws IOException {
		Hashtable<Integer, Vector<DummyNode>> levels=nep.copyLevels();
		out.writeByte(65); //b01000001
		out.writeInt(nep.getNInitNeighbours());
		// Max neighbours comes before min here, the reverse of the order in the JOIN reply.
		out.writeInt(nep.getMaxNeighs());
		out.writeInt(nep.getMinNeighs());
		out.writeInt(levels.size());
		// Hashtable key order is unspecified, so the levels go out in no fixed order and each
		// entry carries its own level number.
		for(int level: levels.keySet()){
			Vector<DummyNode> peers=levels.get(level);
			out.writeInt(level);
			out.writeInt(peers.size());
			for(DummyNode curN: peers){
				Utilities.writeIP(curN.getIp(),out);
				out.writeInt(curN.getPort());
			}
			out.writeFloat(nep.getAvgSpeedForLevel(level));
		}
		out.writeFloat(nep.getAvgOverallSpeed());
	}
}
