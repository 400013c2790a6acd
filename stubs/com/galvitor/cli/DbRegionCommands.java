package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the cluster CLI's region commands: a forced TTL compaction of a table of the local
 * cluster, one region per partition.
 */
public class DbRegionCommands {

	/**
	 * A partition whose newest message is older than the stream's ttl loses its data: sizes 0 and
	 * an empty time range; its max offset stays.
	 *
	 * @return the error, or null
	 */
	public static OutputError packAllRegionsOfTable(String table, int compactionType, int nthreads, String user)
			throws CLIProcessingException {
		try {
			LocalCluster.Table record = LocalCluster.table(table);
			if (record == null) {
				return new OutputError(10003, table + " is not a table");
			}
			for (List<Marlinserver.TopicFeedStatInfo> feeds : record.topics.values()) {
				long expiry = System.currentTimeMillis() - record.descriptor.getTimeToLiveSec() * 1000;
				for (Marlinserver.TopicFeedStatInfo feed : feeds) {
					if (feed.getTimeRange().getMaxTS() < expiry) {
						feed.physicalSize = 0;
						feed.logicalSize = 0;
						feed.timeRange = new Marlinserver.TimeRange();
					}
				}
			}
			LocalCluster.write(table, record);
			return null;
		} catch (IOException e) {
			return new OutputError(10003, e.getMessage());
		}
	}
}
