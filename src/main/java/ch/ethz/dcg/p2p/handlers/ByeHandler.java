/*
 * Reads a BYE (address and port of the leaving node) from the incoming socket, then opens a second
 * connection back to that address and removes the node only if it answers BYEACK. At a node (nep
 * null) the entry is taken out of source's neighbours; at the NEP the NEPNeighbour is looked up
 * first, so its type and level are still known after removal. Errors are logged, and the incoming
 * socket is closed in every case.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.ByeHandlerException;
import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.peers.NEPNeighbour;
import ch.ethz.dcg.p2p.peers.NetworkEntryPoint;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Handles BYE at a node (nep null) or at the NEP (source null): the leaving node is removed only
 * after it answers BYECONFIRM with BYEACK.
 */
public class ByeHandler extends Task {

	/**
	 * Null when the handler runs at a node; then source is used instead.
	 */
	private NetworkEntryPoint nep;

	public ByeHandler(Socket socket, Node source, NetworkEntryPoint nep) {
		this.socket=socket;
		this.source=source;
		this.nep=nep;
	}

	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("ByeHandler started");
		try {
			InetAddress byeIp;
			int byePort;
			try {
				DataInputStream in=new DataInputStream(socket.getInputStream());
				byeIp=Utilities.readIP(in);
				byePort=in.readInt();
			} catch (IOException e) {
				// Wrapping the read error lets the outer catch log it like any other protocol
				// failure.
				throw new ByeHandlerException("cannot get BYE message from "+socket.getInetAddress().getHostAddress());
			}
			if(logger.isInfoEnabled())
				logger.info("BYE message received from "+byeIp.getHostAddress()+":"+byePort);
			// A BYENACK ends the handler with nothing removed; an I/O error or unknown answer
			// throws and is logged instead.
			if(!confirmed(byeIp,byePort))
				return;
			if(nep==null){
				source.removeNeighbour(byeIp,byePort);
				source.write2gui(byeIp.getHostAddress()+":"+byePort+" has left");
				source.printNeighbours();
			}
			else{
				// Looked up before removeNEPNeighbour because afterwards the entry, and with it
				// its level, would be gone.
				NEPNeighbour n=nep.containsNEPNeighbour(byeIp,byePort);
				nep.removeNEPNeighbour(byeIp,byePort);
				// a leaving source takes its level with it
				if(n!=null&&n.getNodeType()==15)
					nep.removeLevel(n.getLevel());
				nep.write2gui(byeIp.getHostAddress()+":"+byePort+" has left");
				nep.printNeighbours();
			}
		} catch (ByeHandlerException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		} finally {
			try { socket.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Sends BYECONFIRM to the leaving node; true on BYEACK.
	 */
	private boolean confirmed(InetAddress ip, int port) throws ByeHandlerException {
		Socket s=null;
		try {
			s=new Socket(ip,port);
			DataOutputStream out=new DataOutputStream(s.getOutputStream());
			out.writeByte(20); //b00010100
			// The port sent is source's own port at a node and the fixed 65000 at the NEP.
			out.writeInt(nep==null?source.getPort():65000);
			out.flush();
			byte answer=new DataInputStream(s.getInputStream()).readByte();
			// Any byte other than 21 or 22 is treated as a protocol error.
			if(answer!=21&&answer!=22)
				throw new ByeHandlerException("wrong answer to BYECONFIRM from "+ip.getHostAddress()+":"+port+": "+answer);
			if(logger.isInfoEnabled())
				logger.info((answer==21?"BYEACK":"BYENACK")+" message received from "+ip.getHostAddress()+":"+port);
			return answer==21;
		} catch (IOException e) {
			throw new ByeHandlerException("cannot confirm BYE with "+ip.getHostAddress()+":"+port+" ( "+e.getMessage()+" )");
		} finally {
			// If the connect failed, s is null and the resulting exception is swallowed along with
			// any close error.
			try { s.close(); } catch (Exception e) {}
		}
	}
}
