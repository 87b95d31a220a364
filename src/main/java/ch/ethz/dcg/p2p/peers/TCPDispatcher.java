/*
 * Accepts TCP connections on the node's port in a loop, reads the first byte of each connection as
 * the message type, and hands the socket to a new handler thread chosen by that type. A PING is
 * answered at once with a single PONG byte and the socket closed, and sockets of unknown types are
 * closed. close() clears the running flag and closes the server socket, so a blocked accept throws
 * and the loop can exit.
 */
package ch.ethz.dcg.p2p.peers;

import ch.ethz.dcg.p2p.exceptions.DispatcherException;
import ch.ethz.dcg.p2p.handlers.ByeConfirmHandler;
import ch.ethz.dcg.p2p.handlers.ByeHandler;
import ch.ethz.dcg.p2p.handlers.DirectReportNeighboursHandler;
import ch.ethz.dcg.p2p.handlers.DroppedConfirmHandler;
import ch.ethz.dcg.p2p.handlers.DroppedHandler;
import ch.ethz.dcg.p2p.handlers.FloodHandler;
import ch.ethz.dcg.p2p.handlers.ForwardHandler;
import ch.ethz.dcg.p2p.handlers.HelloHandler;
import ch.ethz.dcg.p2p.handlers.ReportStatisticHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPDispatcher extends Thread {
	private final Log logger = LogFactory.getLog(getClass());
	
	private Node source;
	private ServerSocket serverSocket;
	
	/**
	 * Volatile so that the flag cleared by close() on another thread is seen by the accept loop.
	 */
	private volatile boolean running = true;
	
	public TCPDispatcher(Node source) throws DispatcherException {
		this.source = source;

		try {
			// Binds to the port stored in the node; a bind failure surfaces as DispatcherException
			// from the constructor.
			serverSocket =  new ServerSocket(this.source.port);
		} catch (IOException ioe) {
			try {serverSocket.close();} catch (Exception e) {}
			throw new DispatcherException("could not open ServerSocket");
		}
	}

	public void run() {
		if (logger.isDebugEnabled()) logger.debug("TCPDispatcher running");
		
		// A failed accept or dispatch is only logged, and the loop goes on to the next connection
		// until running is cleared.
		while(running) {
			// accept connection
			try {
				Socket newConnection = serverSocket.accept();
				if (logger.isDebugEnabled()) logger.debug("Incoming connection from "+newConnection.getInetAddress().getHostAddress());
				// dispatch the connection
				dispatch(newConnection);
			} catch (IOException e) {
				if (logger.isErrorEnabled()) logger.error("IOException at ServerSocket ( "+e.getMessage()+" )");
			} catch (DispatcherException e) {
				if (logger.isErrorEnabled()) logger.error(e);
			}
		}
	}
	
	/**
	 * Any IOException while reading the type closes the socket and is rethrown as
	 * DispatcherException, which run() logs.
	 */
	public void dispatch(Socket s) throws DispatcherException {
		try {
			InputStream is = s.getInputStream();
			// Only one byte is consumed here, so each handler reads the rest of the message from
			// the same stream; at end of stream read() gives -1, which falls to the default
			// branch.
			byte type = (byte)is.read();
			
			switch (type) {
			case 3: // PING
				if (logger.isInfoEnabled()) logger.info("PING message received from "+s.getInetAddress().getHostAddress());
				try {sendPONG(s);} catch (IOException e) {if (logger.isErrorEnabled()) logger.error("cannot send PONG message to "+s.getInetAddress().getHostAddress());}
				s.close();
				break;
			// From here on the started handler owns the socket; dispatch does not close it for
			// these types.
			case 5:
				(new Thread(new HelloHandler(s, source),"HelloHandler")).start();
				break;
			case 8:
				(new Thread(new ForwardHandler(s, source),"ForwardHandler")).start();
				break;
			case 11:
				(new Thread(new DroppedHandler(s, source),"DroppedHandler")).start();
				break;
			case 12:
				(new Thread(new DroppedConfirmHandler(s, source),"DroppedConfirmHandler")).start();
				break;
			case 19:
				(new Thread(new ByeHandler(s, source, null),"ByeHandler")).start();
				break;
			case 20:
				(new Thread(new ByeConfirmHandler(s, source),"ByeConfirmHandler")).start();
				break;
			case 64:
				(new Thread(new ReportStatisticHandler(s, source, null),"ReportStatisticHandler")).start();
				break;
			case 84:
				(new Thread(new DirectReportNeighboursHandler(s, source),"ReportNeighboursHandler")).start();
				break;
			case 86:
				(new Thread(new FloodHandler(s, source),"FloodHandler")).start();
				break;
			default:
				if (logger.isErrorEnabled()) logger.error("invalid message type received "+type);
				s.close();
			}
		}catch (IOException ioe) {try {s.close();} catch (IOException e) {} throw new DispatcherException("cannot dispatch the current socket");}
	}
	
	/**
	 * Writes the one-byte PONG reply (type 4) and flushes it; the caller closes the socket
	 * afterwards.
	 */
	public synchronized void sendPONG(Socket s) throws IOException {
		OutputStream os = s.getOutputStream();
		// PONG
		os.write(4);
		
		os.flush();
		if (logger.isInfoEnabled()) logger.info("PONG message sent to "+s.getInetAddress().getHostAddress());
	}
	
	/**
	 * Closing the server socket interrupts a pending accept, and the loop then sees running as
	 * false and stops.
	 */
	public void close() {
		running = false;
		try {serverSocket.close(); } catch (Exception e) {}
	}
}
