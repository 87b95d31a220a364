/*
 * Turns one P2P data datagram into a P2PPacket stored by the node. It parses fixed offsets,
 * leaving byte 0 unread: sender IPv4 at 1–4, sender port at 5–8, packet id at 9–16, data length at
 * 17–20 and data from 21. Checks run in order: known neighbour, non-negative id, not already held,
 * and length 0–65500. The first failure drops the datagram and bumps its own statistic, and every
 * failure except a duplicate is also reported to the GUI.
 */
package ch.ethz.dcg.p2p.handlers;

import ch.ethz.dcg.p2p.exceptions.NodeNotConfiguredException;
import ch.ethz.dcg.p2p.exceptions.P2PPacketException;
import ch.ethz.dcg.p2p.packets.P2PPacket;
import ch.ethz.dcg.p2p.peers.Node;
import ch.ethz.dcg.p2p.tasks.Task;
import ch.ethz.dcg.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.InetAddress;

public class PacketHandler extends Task {

	private InetAddress senderIp;
	private int senderPort;
	private long packetId;
	private int dataLength;
	private byte[] data;
	private long receptionTime;
	private byte[] udpData;

	public PacketHandler(byte[] udpData, Node source) {
		this.udpData=udpData;
		this.source=source;
	}
	
	@Override
	public void run() {
		if(logger.isDebugEnabled())
			logger.debug("PacketHandler started");
		try {
			// Taken before any parsing so addPacket receives the arrival time rather than the time
			// after the checks.
			this.receptionTime=System.currentTimeMillis();
			// read sender ip/port
			this.senderIp=InetAddress.getByAddress(Utilities.subArray(this.udpData, 1, 4));
			this.senderPort=Utilities.getInt(this.udpData, 5, 4);
			// check if the UDP message comes from a neighbour
			if(!source.hasNeighbour(this.senderIp, this.senderPort)){
				if(logger.isWarnEnabled())
					logger.warn("P2PPACKET received from unknown neighbour "+senderIp.getHostAddress()+":"+senderPort);
				source.write2gui("P2PPACKET received from unknown neighbour "+senderIp.getHostAddress()+":"+senderPort);
				Node.statistic.incUnknownPacketsReceived();
				return;
			}
			// read packet id and check for negative ids
			this.packetId=Utilities.getLong(this.udpData, 9, 8);
			if(logger.isInfoEnabled())
				logger.info("P2PPACKET "+this.packetId+" received from "+this.senderIp.getHostAddress()+":"+this.senderPort);
			if(this.packetId < 0){
				if(logger.isWarnEnabled())
					logger.warn("P2PPACKET with negative id received; dropping it");
				source.write2gui("P2PPACKET with negative id received");
				Node.statistic.incInvalidPacketReceived();
				return;
			}
			// check if we already have the packet
			if(source.hasPacket(this.packetId)){
				if(logger.isWarnEnabled())
					logger.warn("duplicate P2PPACKET "+this.packetId+" received; dropping it");
				Node.statistic.incDuplicatePacketsReceived();
				return;
			}
			// read data size and check if non-negative and at most 65500 bytes
			this.dataLength=Utilities.getInt(this.udpData, 17, 4);
			if(this.dataLength<0){
				if(logger.isWarnEnabled())
					logger.warn("P2PPACKET with negative size received; dropping it");
				source.write2gui("P2PPACKET with negative size received");
				Node.statistic.incInvalidPacketReceived();
				return;
			}
			if(this.dataLength>65500){
				if(logger.isWarnEnabled())
					logger.warn("P2PPACKET with oversize received; dropping it");
				source.write2gui("P2PPACKET with oversize received");
				Node.statistic.incInvalidPacketReceived();
				return;
			}
			// read data
			this.data=Utilities.subArray(this.udpData, 21, this.dataLength);
			// create P2PPacket from data and add it to packet list
			P2PPacket packet=new P2PPacket(this.packetId,this.dataLength,source.getNeighbour(this.senderIp,this.senderPort));
			packet.setData(this.data);
			source.addPacket(packet,this.receptionTime);
		} catch (IOException e) {
			if(logger.isErrorEnabled())
				logger.error("cannot create packet: "+e.getMessage());
		} catch (P2PPacketException e) {
			if(logger.isErrorEnabled())
				logger.error("cannot create packet: "+e.getMessage());
		} catch (NodeNotConfiguredException e) {
			if(logger.isErrorEnabled())
				logger.error(e.getMessage());
		}
	}
}
