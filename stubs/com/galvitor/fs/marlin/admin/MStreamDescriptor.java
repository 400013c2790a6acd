package com.galvitor.fs.marlin.admin;

/**
 * Stand-in for the cluster client's stream descriptor: each field stays unset until it is set.
 */
public class MStreamDescriptor {

	private Integer defaultPartitions;
	private Long timeToLiveSec;
	private String compressionAlgo;
	private Boolean autoCreateTopics;
	private String producePerms;
	private String listenPerms;
	private String topicPerms;
	private String adminPerms;

	public void setDefaultPartitions(int defaultPartitions) {
		this.defaultPartitions = defaultPartitions;
	}

	public boolean hasDefaultPartitions() {
		return defaultPartitions != null;
	}

	public int getDefaultPartitions() {
		return defaultPartitions;
	}

	public void setTimeToLiveSec(long timeToLiveSec) {
		this.timeToLiveSec = timeToLiveSec;
	}

	public boolean hasTimeToLiveSec() {
		return timeToLiveSec != null;
	}

	public long getTimeToLiveSec() {
		return timeToLiveSec;
	}

	public void setCompressionAlgo(String compressionAlgo) {
		this.compressionAlgo = compressionAlgo;
	}

	public boolean hasCompressionAlgo() {
		return compressionAlgo != null;
	}

	public String getCompressionAlgo() {
		return compressionAlgo;
	}

	public void setAutoCreateTopics(boolean autoCreateTopics) {
		this.autoCreateTopics = autoCreateTopics;
	}

	public boolean hasAutoCreateTopics() {
		return autoCreateTopics != null;
	}

	public boolean getAutoCreateTopics() {
		return autoCreateTopics;
	}

	public void setProducePerms(String producePerms) {
		this.producePerms = producePerms;
	}

	public boolean hasProducePerms() {
		return producePerms != null;
	}

	public String getProducePerms() {
		return producePerms;
	}

	public void setListenPerms(String listenPerms) {
		this.listenPerms = listenPerms;
	}

	public boolean hasListenPerms() {
		return listenPerms != null;
	}

	public String getListenPerms() {
		return listenPerms;
	}

	public void setTopicPerms(String topicPerms) {
		this.topicPerms = topicPerms;
	}

	public boolean hasTopicPerms() {
		return topicPerms != null;
	}

	public String getTopicPerms() {
		return topicPerms;
	}

	public void setAdminPerms(String adminPerms) {
		this.adminPerms = adminPerms;
	}

	public boolean hasAdminPerms() {
		return adminPerms != null;
	}

	public String getAdminPerms() {
		return adminPerms;
	}
}
