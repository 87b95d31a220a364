/*
 * Answers a HELLO from a joining node, whose address getHello stores in helloIp and helloPort;
 * forward and sendAnswer rely on those fields, so getHello must run first. A newcomer already
 * listed, or one arriving while there is spare capacity, is added and gets ACCEPT (6) with this
 * node's address. Otherwise each neighbour is offered the newcomer through FORWARD, and the first
 * to answer ACCEPTFORWARD (9) is named in a REDIRECT (7). If none takes it, the worst neighbour is
 * removed and told DROPPED, then the newcomer is added and accepted.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.HelloHandlerException;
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

/**
 * Answers a HELLO: ACCEPT when there is room (dropping the worst neighbour if no neighbour takes
 * the newcomer), REDIRECT when a neighbour accepts a FORWARD.
 */
public class HelloHandler extends Task {

	private InetAddress helloIp;
	private int helloPort;

	public HelloHandler(Socket socket, Node source) {
		this.socket=socket;
		this.source=source;
	}

	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("HelloHandler started");
		try {
			getHello();
			Neighbour newcomer=new Neighbour(helloIp,helloPort);
			// A newcomer that is already a neighbour is accepted again even when this node is
			// full.
			if(source.hasNeighbour(helloIp,helloPort)||source.hasSpareCapacity()){
				source.addNeighbour(newcomer);
				sendAnswer((byte) 6,source.getIp(),source.getPort());
				return;
			}
			// full: offer the newcomer to the neighbours
			for(Neighbour curN: source.getNeighboursCopy()){
				if(forward(curN)){
					sendAnswer((byte) 7,curN.getIp(),curN.getPort());
					return;
				}
			}
			// nobody took it: make room by dropping the worst neighbour
			Neighbour worst=source.removeWorstNeighbour();
			if(worst!=null)
				sendDropped(worst);
			source.addNeighbour(newcomer);
			sendAnswer((byte) 6,source.getIp(),source.getPort());
		} catch (HelloHandlerException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} finally {
			source.printNeighbours();
			// The incoming socket is closed on every path, after the neighbour list is printed.
			try { socket.close(); } catch (Exception e) {}
		}
	}

	private void getHello() throws HelloHandlerException {
		try {
			DataInputStream in=new DataInputStream(socket.getInputStream());
			this.helloIp=Utilities.readIP(in);
			this.helloPort=in.readInt();
			if(logger.isInfoEnabled())
				logger.info("HELLO message received from "+helloIp.getHostAddress()+":"+helloPort);
		} catch (IOException e) {
			throw new HelloHandlerException("cannot get HELLO message from "+socket.getInetAddress().getHostAddress());
		}
	}

	/**
	 * Sends FORWARD to a neighbour; true when it answers ACCEPTFORWARD.
	 */
	private boolean forward(Neighbour n) {
		Socket s=null;
		try {
			s=new Socket(n.getIp(),n.getPort());
			DataOutputStream out=new DataOutputStream(s.getOutputStream());
			DataInputStream in=new DataInputStream(s.getInputStream());
			out.writeByte(8); //b00001000
			Utilities.writeIP(helloIp,out);
			out.writeInt(helloPort);
			out.flush();
			if(logger.isInfoEnabled())
				logger.info("FORWARD message sent to "+n.getIp().getHostAddress()+":"+n.getPort());
			// The reply is a type byte followed by an address and port, which are read and
			// ignored; an I/O error, including a reply that ends early, counts as refusal, and the
			// next neighbour is tried.
			byte answer=in.readByte();
			Utilities.readIP(in);
			in.readInt();
			return answer==9;
		} catch (IOException e) {
			if(logger.isWarnEnabled())
				logger.warn("cannot forward HELLO to "+n.getIp().getHostAddress()+":"+n.getPort());
			return false;
		} finally {
			try { s.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Failures are only logged; the neighbour has already been removed locally by then.
	 */
	private void sendDropped(Neighbour n) {
		Socket s=null;
		try {
			s=new Socket(n.getIp(),n.getPort());
			DataOutputStream out=new DataOutputStream(s.getOutputStream());
			out.writeByte(11); //b00001011
			Utilities.writeIP(source.getIp(),out);
			out.writeInt(source.getPort());
			out.flush();
			if(logger.isInfoEnabled())
				logger.info("DROPPED message sent to "+n.getIp().getHostAddress()+":"+n.getPort());
		} catch (IOException e) {
			if(logger.isWarnEnabled())
				logger.warn("cannot send DROPPED message to "+n.getIp().getHostAddress()+":"+n.getPort());
		} finally {
			try { s.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The reply is the type byte, the address and port of the accepting node (this one or a
	 * neighbour), then this node's packet size and bitrate.
	 */
	private void sendAnswer(byte answer, InetAddress ip, int port) throws HelloHandlerException {
		try {
			DataOutputStream out=new DataOutputStream(socket.getOutputStream());
			out.writeByte(answer);
			Utilities.writeIP(ip,out);
			out.writeInt(port);
			out.writeInt(source.getPacketSize());
			out.writeInt(source.getBitrate());
			out.flush();
			if(logger.isInfoEnabled())
				logger.info((answer==6?"ACCEPT":"REDIRECT")+" message sent to "+helloIp.getHostAddress()+":"+helloPort);
		} catch (IOException e) {
			throw new HelloHandlerException("cannot answer HELLO from "+helloIp.getHostAddress()+":"+helloPort);
		}
	}
}
