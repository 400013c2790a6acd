package com.galvitor.cli.table;

import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cluster CLI's tablet statistics: on the local cluster a stream has one tablet
 * per partition, which holds that partition's bytes.
 */
public class TabletStats {

	private static final long BLOCK_SIZE = 8192;

	private final String path;

	public TabletStats(String path, String user) {
		this.path = path;
	}

	/** @return the tablets from start on, at most limit; null with an error in out on failure. */
	public List<Dbserver.TabletDesc> getTablets(OutputHierarchy out, int start, int limit) {
		try {
			List<Dbserver.TabletDesc> tablets = new ArrayList<>();
			for (List<Marlinserver.TopicFeedStatInfo> feeds : LocalCluster.stream(path).topics.values()) {
				for (Marlinserver.TopicFeedStatInfo feed : feeds) {
					tablets.add(new Dbserver.TabletDesc(feed.getPhysicalSize(), feed.getLogicalSize()));
				}
			}
			return LocalCluster.page(tablets, start, limit);
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
			return null;
		}
	}

	/** @return the tablet's usage in whole blocks of 8192 bytes. */
	public Dbserver.TabletStatResponse getTabletStatResponse(Dbserver.TabletDesc tablet) {
		return new Dbserver.TabletStatResponse(new Dbserver.SpaceUsage(
				(tablet.physicalSize + BLOCK_SIZE - 1) / BLOCK_SIZE, (tablet.logicalSize + BLOCK_SIZE - 1) / BLOCK_SIZE));
	}
}
