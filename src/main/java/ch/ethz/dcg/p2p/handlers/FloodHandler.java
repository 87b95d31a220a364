/*
 * Handles one incoming flood message. run reads the flood id, drops the message if the node has
 * met that id before, then reads a type byte and dispatches to the connectivity-token or
 * report-neighbours branch. Each branch reads the diagnostics node's IP and port, opens its own
 * connection there to reply, then forwards the flood to every neighbour. The fields carry the
 * parsed id, type, address and current output stream between these methods.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.FloodHandlerException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.Neighbour;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ConcurrentModificationException;
import java.util.List;

public class FloodHandler extends Task {

	private int diagPort;
	private InetAddress diagIp;
	private Node source;
	private int floodId;
	private byte msgType;
	private DataInputStream in;
	/**
	 * Reassigned for each outgoing connection (the diagnostics reply, then each forward), so it
	 * refers to the socket opened last.
	 */
	private DataOutputStream out;

	public FloodHandler(Socket socket, Node source) {
		this.diagPort=0;
		this.diagIp=null;
		this.in=null;
		this.out=null;
		this.socket=socket;
		this.source=source;
	}
	
	@Override
	public void run() {
		try {
			this.in = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			if(logger.isFatalEnabled())
				logger.fatal("cannot start FloodHandler: cannot open InputStream");
			return;
		}
		if(logger.isDebugEnabled())
			logger.debug("FloodHandler started");
		try {
			// read flood id and message type
			this.floodId=in.readInt();
			// check if flood id has already been seen, adding it in the same step
			// if so, do nothing and return
			if(source.seenFloodId(this.floodId) || !source.addFloodId(this.floodId)){
				if(logger.isWarnEnabled())
					logger.warn("flood id already seen; do nothing and return");
				return;
			}
			// The type byte is read only after the id check, so a repeated flood is dropped with
			// its remaining bytes unread.
			this.msgType=in.readByte();
			switch(this.msgType){
			case(80):
				// CONNECTIVITYTOKEN message
				if(logger.isInfoEnabled())
					logger.info("CONNECTIVITYTOKEN FLOOD message received from "+socket.getInetAddress().getHostAddress());
				handleConnectivityToken();
				break;
			case(82):
				// REPORTNEIGHBOURS message
				if(logger.isInfoEnabled())
					logger.info("REPORTNEIGHBOURS FLOOD message received from "+socket.getInetAddress());
				handleReportNeighbours();
				break;
			// An unknown type is logged but not forwarded, and its id stays recorded, so later
			// copies with that id are dropped as well.
			default:
				if(logger.isErrorEnabled())
					logger.error("invalid message type received "+this.msgType);
			}
		} catch (FloodHandlerException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (IOException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}

	private void handleConnectivityToken() throws FloodHandlerException {
		getIpAndPort();
		Socket diagSocket=null;
		try {
			// open connection to diagnostics node
			diagSocket=new Socket(this.diagIp,this.diagPort);
			// send CONNECTIVITYACK message
			this.out = new DataOutputStream(diagSocket.getOutputStream());
			this.out.writeByte(81); //b01010001
			Utilities.writeIP(source.getIp(), this.out);
			this.out.writeInt(source.getPort());
			this.out.flush();
			if(logger.isInfoEnabled())
				logger.info("CONNECTIVITYACK sent to "+this.diagIp.getHostAddress()+":"+this.diagPort);
		} catch (IOException e) {
			// Throwing here skips forwardMessage, so a failed CONNECTIVITYACK also stops this node
			// from passing the flood on.
			throw new FloodHandlerException("cannot send CONNECTIVITYACK message to "+this.diagIp.getHostAddress()+":"+this.diagPort+" ( "+e.getMessage()+" )");
		} finally {
			try { 
				// diagSocket is still null if the Socket constructor failed; the resulting
				// exception is swallowed by the empty catch.
				diagSocket.close();
			} catch (Exception e) {}
		}
		// forward flood message
		forwardMessage(this.diagIp, this.diagPort);
	}
	
	private void handleReportNeighbours() throws FloodHandlerException {
		getIpAndPort();
		// reply to diagnostics node
		Socket diagSocket=null;
		try {
			// open connection to diagnostics node
			diagSocket=new Socket(this.diagIp,this.diagPort);
			// send NEIGHBOURS message
			this.out=new DataOutputStream(diagSocket.getOutputStream());
			// Reply layout is byte 83, this node's IP and port, an int neighbour count, then one
			// IP and port per neighbour from the same list whose size was written.
			this.out.writeByte(83); //b01010011
			Utilities.writeIP(source.getIp(), this.out);
			this.out.writeInt(source.getPort());
			List<Neighbour> neighbours=source.getNeighboursCopy();
			this.out.writeInt(neighbours.size());
			for(Neighbour curN: neighbours){
				Utilities.writeIP(curN.getIp(), this.out);
				this.out.writeInt(curN.getPort());
			}
			this.out.flush();
			if(logger.isInfoEnabled())
				logger.info("NEIGHBOURS message sent to "+diagSocket.getInetAddress().getHostAddress()+":"+this.diagPort);
		} catch (IOException e) {
			throw new FloodHandlerException("cannot send NEIGHBOURS message to "+this.diagIp.getHostAddress()+":"+this.diagPort+" : "+e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (ConcurrentModificationException e){
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} finally {
			try { 
				diagSocket.close();
			} catch (Exception e) {}
		}
		// forward flood message
		forwardMessage(this.diagIp, this.diagPort);
	}
	
	/**
	 * Sends the flood to each neighbour on a new connection. The message is byte 86, then flood
	 * id, type, diagnostics IP and port, in the order run and getIpAndPort read them. A neighbour
	 * that has already recorded this id drops it in run's id check.
	 */
	private void forwardMessage(InetAddress diagIp, int diagPort) {
		Socket fwdSocket=null;
		try {
			for(Neighbour curN:source.getNeighboursCopy()){
				try {
					fwdSocket=new Socket(curN.getIp(),curN.getPort());
					this.out=new DataOutputStream(fwdSocket.getOutputStream());
					this.out.writeByte(86); //b01010110
					this.out.writeInt(this.floodId);
					this.out.writeByte(this.msgType);
					Utilities.writeIP(diagIp, this.out);
					this.out.writeInt(diagPort);
					this.out.flush();
					if(logger.isInfoEnabled())
						logger.info("FLOOD message forwarded to "+curN.getIp().getHostAddress()+":"+curN.getPort());
				} catch (IOException e) {
					if(logger.isWarnEnabled())
						logger.warn("cannot forward FLOOD message to "+curN.getIp().getHostAddress()+":"+curN.getPort());
				} catch (ConcurrentModificationException e){
					if(logger.isErrorEnabled())
						logger.error(e.getMessage());
				} finally {
					try { fwdSocket.close(); } catch (Exception e) {}
				}
			}
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}

	/**
	 * Reads the diagnostics IP and port that follow the type byte; both branches call it first,
	 * since the reply and the forward both use diagIp and diagPort.
	 */
	private void getIpAndPort() throws FloodHandlerException {
		// read diagnostics ip and port
		try {
			this.diagIp=Utilities.readIP(this.in);
			this.diagPort=this.in.readInt();
		} catch (IOException e) {
			throw new FloodHandlerException("cannot get ip and port of the Diagnostics node: "+e.getMessage());
		}
	}
}
