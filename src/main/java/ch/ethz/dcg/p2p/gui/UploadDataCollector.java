package ch.ethz.dcg.p2p.gui;

import info.monitorenter.gui.chart.io.ADataCollector;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.TracePoint2D;

import ch.ethz.dcg.p2p.peers.Node;

public class UploadDataCollector extends ADataCollector {
	private long start = System.currentTimeMillis();
	private long lastUpdate = start;
	private long lastPacketsSent = 0; // stores the number of sent packets at the previous update
	private long curPacketsSent = 0; // stores the total number of sent packets at the last update
	
	public UploadDataCollector(ITrace2D trace2d, long collectingInterval) {
		super(trace2d, collectingInterval);
	}

	@Override
	public TracePoint2D collectData() {
		long now = System.currentTimeMillis();
		long diff = now - lastUpdate;
		curPacketsSent = Node.statistic.getTotalPacketsSent();
		// Packets sent since the last sample times packet size times 8 is bits; over ms that is
		// kbit/s. E.g. 50 packets of 1000 bytes in 200 ms gives 2000. Max(diff, 1) avoids dividing
		// by zero.
		double uploadSpeed = (curPacketsSent-lastPacketsSent)*Node.statistic.getPacketSize()*8/Math.max(diff,1); // bits per ms (kbit/s)
		lastUpdate = now;
		lastPacketsSent = curPacketsSent;
		
		return new TracePoint2D((System.currentTimeMillis() - start) / 1000.0, uploadSpeed);
	}
}
