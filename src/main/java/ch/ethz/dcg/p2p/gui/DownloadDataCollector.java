package ch.ethz.dcg.p2p.gui;

import info.monitorenter.gui.chart.io.ADataCollector;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.TracePoint2D;

import ch.ethz.dcg.p2p.peers.Node;

public class DownloadDataCollector extends ADataCollector {
	private long start = System.currentTimeMillis();
	private long lastUpdate = start;
	private long lastPacketsReceived = 0; // stores the number of received packets at the previous update
	private long curPacketsReceived = 0; // stores the total number of received packets at the last update
	
	public DownloadDataCollector(ITrace2D trace2d, long collectingInterval) {
		super(trace2d, collectingInterval);
	}

	@Override
	public TracePoint2D collectData() {
		long now = System.currentTimeMillis();
		long diff = now - lastUpdate;
		curPacketsReceived = Node.statistic.getTotalPacketsReceived();
		// Packets since the last sample times packet size times 8 gives bits; dividing by ms
		// yields kbit/s. E.g. 100 packets of 1000 bytes over 500 ms gives 1600. Long arithmetic
		// truncates before conversion to double.
		double downloadSpeed = (curPacketsReceived-lastPacketsReceived)*Node.statistic.getPacketSize()*8/Math.max(diff, 1); // bits per ms (kbit/s)
		lastUpdate = now;
		lastPacketsReceived = curPacketsReceived;
		
		return new TracePoint2D((System.currentTimeMillis() - start) / 1000.0, downloadSpeed);
	}
}
