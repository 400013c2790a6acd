package com.galvitor.fs.marlin.admin;

import java.util.List;

/**
 * Stand-in for the cluster client's assign entry: the consumers of a group on a topic, each as
 * "guid:ip:pid:consumer" (the IPv4 address as an int), with each consumer's partitions. Kept in
 * the stream's file.
 */
public class AssignInfo {

	private String listenerID;
	private String topic;
	private long assignSeqNum;
	private String[] listeners;
	private List<List<Integer>> assignments;

	public String listenerID() {
		return listenerID;
	}

	public String topic() {
		return topic;
	}

	public long assignSeqNum() {
		return assignSeqNum;
	}

	public String[] listeners() {
		return listeners;
	}

	public int numListeners() {
		return listeners.length;
	}

	/** The partitions of the consumer at this place of listeners(). */
	public List<Integer> listenerAssignment(int index) {
		return assignments.get(index);
	}
}
