package com.galvitor.fs.proto;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cluster's stream server messages: the stat of one partition of a topic, as kept
 * in the stream's file of the local cluster. A new partition is empty: sizes and max offset 0, and
 * the empty time range (minTS Long.MAX_VALUE, maxTS Long.MIN_VALUE).
 */
public class Marlinserver {

	public static class TopicFeedStatInfo {
		public int feedId;
		public long physicalSize;
		public long logicalSize;
		public long maxSeq;
		public TimeRange timeRange = new TimeRange();
		public Fid fid;
		public String master;
		public int masterPort;
		public List<String> servers = new ArrayList<>();
		public List<Integer> serverPorts = new ArrayList<>();

		public int getFeedId() {
			return feedId;
		}

		public long getPhysicalSize() {
			return physicalSize;
		}

		public long getLogicalSize() {
			return logicalSize;
		}

		public long getMaxSeq() {
			return maxSeq;
		}

		public TimeRange getTimeRange() {
			return timeRange;
		}

		public boolean hasFid() {
			return fid != null;
		}

		public Fid getFid() {
			return fid;
		}

		public boolean hasMaster() {
			return master != null;
		}

		public String getMaster() {
			return master;
		}

		public int getMasterPort() {
			return masterPort;
		}

		public List<String> getServersList() {
			return servers;
		}

		public List<Integer> getServerPortsList() {
			return serverPorts;
		}
	}

	/** The timestamps of the oldest and the newest message, in epoch milliseconds. */
	public static class TimeRange {
		private long minTS = Long.MAX_VALUE;
		private long maxTS = Long.MIN_VALUE;

		public long getMinTS() {
			return minTS;
		}

		public long getMaxTS() {
			return maxTS;
		}
	}

	public static class Fid {
		private int cid;
		private int cinum;
		private int uniq;

		public int getCid() {
			return cid;
		}

		public int getCinum() {
			return cinum;
		}

		public int getUniq() {
			return uniq;
		}
	}
}
