package com.galvitor.fs.marlin.admin;

import com.galvitor.fs.proto.Marlinserver;

import java.util.List;

/**
 * Stand-in for the cluster client's view of one partition: its stat and its committed cursors.
 */
public class TopicFeedInfo {

	private final Marlinserver.TopicFeedStatInfo stat;
	private final List<CursorInfo> cursors;

	public TopicFeedInfo(Marlinserver.TopicFeedStatInfo stat, List<CursorInfo> cursors) {
		this.stat = stat;
		this.cursors = cursors;
	}

	public Marlinserver.TopicFeedStatInfo stat() {
		return stat;
	}

	public List<CursorInfo> cursorList() {
		return cursors;
	}
}
