package com.galvitor.fs.marlin.admin;

/**
 * Stand-in for the cluster client's committed cursor: the offset that a consumer group committed
 * on one partition of a topic, and when (epoch milliseconds). Kept in the stream's file.
 */
public class CursorInfo {

	private String listenerID;
	private String topic;
	private int feedId;
	private long cursor;
	private long timestamp;
	transient TopicFeedInfo topicFeedInfo;

	public String listenerID() {
		return listenerID;
	}

	public String topic() {
		return topic;
	}

	public int feedId() {
		return feedId;
	}

	public long cursor() {
		return cursor;
	}

	public long timestamp() {
		return timestamp;
	}

	/** The partition that the cursor is on, as listCursors found it. */
	public TopicFeedInfo topicFeedInfo() {
		return topicFeedInfo;
	}
}
