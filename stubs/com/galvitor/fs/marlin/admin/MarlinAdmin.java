package com.galvitor.fs.marlin.admin;

import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the cluster client's stream administration, acting on the streams of the local
 * cluster folder. A topic is named "stream path:topic".
 */
public class MarlinAdmin {

	public MarlinAdmin(Configuration conf) {
	}

	/** Creates the stream; a field that the descriptor leaves unset takes its stated default. */
	public void createStream(String path, MStreamDescriptor desc) throws IOException {
		if (LocalCluster.file(path).exists()) {
			throw new IOException("Path " + path + " already exists");
		}
		String creator = "u:" + System.getProperty("user.name");
		LocalCluster.Table stream = new LocalCluster.Table();
		stream.attr = new Dbserver.TableAttr(true);
		stream.descriptor = new MStreamDescriptor();
		stream.descriptor.setTimeToLiveSec(604800);
		stream.descriptor.setAutoCreateTopics(true);
		stream.descriptor.setDefaultPartitions(1);
		stream.descriptor.setProducePerms(creator);
		stream.descriptor.setListenPerms(creator);
		stream.descriptor.setTopicPerms(creator);
		stream.descriptor.setAdminPerms(creator);
		copySetFields(desc, stream.descriptor);
		LocalCluster.write(path, stream);
	}

	/** Changes only the fields that the descriptor sets. */
	public void editStream(String path, MStreamDescriptor desc) throws IOException {
		LocalCluster.update(path, stream -> copySetFields(desc, stream.descriptor));
	}

	private static void copySetFields(MStreamDescriptor from, MStreamDescriptor to) {
		if (from.hasDefaultPartitions()) to.setDefaultPartitions(from.getDefaultPartitions());
		if (from.hasTimeToLiveSec()) to.setTimeToLiveSec(from.getTimeToLiveSec());
		if (from.hasCompressionAlgo()) to.setCompressionAlgo(from.getCompressionAlgo());
		if (from.hasAutoCreateTopics()) to.setAutoCreateTopics(from.getAutoCreateTopics());
		if (from.hasProducePerms()) to.setProducePerms(from.getProducePerms());
		if (from.hasListenPerms()) to.setListenPerms(from.getListenPerms());
		if (from.hasTopicPerms()) to.setTopicPerms(from.getTopicPerms());
		if (from.hasAdminPerms()) to.setAdminPerms(from.getAdminPerms());
	}

	public MStreamDescriptor getStreamDescriptor(String path) throws IOException {
		return LocalCluster.stream(path).descriptor;
	}

	public int countTopics(String path) throws IOException {
		return LocalCluster.stream(path).topics.size();
	}

	public void deleteStream(String path) throws IOException {
		LocalCluster.stream(path);
		if (!LocalCluster.file(path).delete()) {
			throw new IOException("Cannot delete stream " + path);
		}
	}

	/** Creates the topic with the stream's default partition count. */
	public void createTopic(String topicPath) throws IOException {
		createTopic(topicPath, getStreamDescriptor(streamOf(topicPath)).getDefaultPartitions());
	}

	public void createTopic(String topicPath, int partitions) throws IOException {
		LocalCluster.update(streamOf(topicPath), stream -> {
			if (stream.topics.containsKey(topicOf(topicPath))) {
				throw new IOException("Topic " + topicPath + " already exists");
			}
			List<Marlinserver.TopicFeedStatInfo> feeds = new ArrayList<>();
			addPartitions(feeds, partitions);
			stream.topics.put(topicOf(topicPath), feeds);
		});
	}

	/** Grows the topic to the partition count; the new partitions are empty. */
	public void editTopic(String topicPath, int partitions) throws IOException {
		LocalCluster.update(streamOf(topicPath), stream -> {
			List<Marlinserver.TopicFeedStatInfo> feeds = partitions(stream, topicPath);
			if (partitions < feeds.size()) {
				throw new IOException("Topic " + topicPath + " has " + feeds.size()
						+ " partitions: the count can only grow");
			}
			addPartitions(feeds, partitions);
		});
	}

	private static void addPartitions(List<Marlinserver.TopicFeedStatInfo> feeds, int count) {
		while (feeds.size() < count) {
			Marlinserver.TopicFeedStatInfo feed = new Marlinserver.TopicFeedStatInfo();
			feed.feedId = feeds.size();
			feeds.add(feed);
		}
	}

	public List<TopicFeedInfo> infoTopic(String topicPath) throws IOException {
		LocalCluster.Table stream = LocalCluster.stream(streamOf(topicPath));
		return feedInfos(stream, topicOf(topicPath), partitions(stream, topicPath));
	}

	/** @return each topic's name with its partitions. */
	public Map<String, List<TopicFeedInfo>> listTopics(String path) throws IOException {
		LocalCluster.Table stream = LocalCluster.stream(path);
		Map<String, List<TopicFeedInfo>> topics = new LinkedHashMap<>();
		for (Map.Entry<String, List<Marlinserver.TopicFeedStatInfo>> topic : stream.topics.entrySet()) {
			topics.put(topic.getKey(), feedInfos(stream, topic.getKey(), topic.getValue()));
		}
		return topics;
	}

	/** Deletes the topic with its cursors and assigns. */
	public void deleteTopic(String topicPath) throws IOException {
		LocalCluster.update(streamOf(topicPath), stream -> {
			partitions(stream, topicPath);
			String topic = topicOf(topicPath);
			stream.topics.remove(topic);
			stream.cursors.removeIf(c -> c.topic().equals(topic));
			stream.assigns.removeIf(a -> a.topic().equals(topic));
		});
	}

	/** Null group or topic and partition -1 match every cursor. */
	public List<CursorInfo> listCursors(String path, String group, String topic, int partition) throws IOException {
		LocalCluster.Table stream = LocalCluster.stream(path);
		List<CursorInfo> cursors = new ArrayList<>();
		for (CursorInfo cursor : stream.cursors) {
			if (matches(cursor, group, topic, partition)) {
				List<Marlinserver.TopicFeedStatInfo> feeds = partitions(stream, path + ":" + cursor.topic());
				if (cursor.feedId() < 0 || cursor.feedId() >= feeds.size()) {
					throw new IOException("Topic " + path + ":" + cursor.topic() + " has no partition " + cursor.feedId());
				}
				cursor.topicFeedInfo = feedInfo(stream, cursor.topic(), feeds.get(cursor.feedId()));
				cursors.add(cursor);
			}
		}
		return cursors;
	}

	public void deleteCursors(String path, String group, String topic, int partition) throws IOException {
		LocalCluster.update(path, stream -> stream.cursors.removeIf(c -> matches(c, group, topic, partition)));
	}

	/** Null group or topic match every assign entry. */
	public List<AssignInfo> listAssigns(String path, String group, String topic) throws IOException {
		List<AssignInfo> assigns = new ArrayList<>();
		for (AssignInfo assign : LocalCluster.stream(path).assigns) {
			if (matches(group, assign.listenerID()) && matches(topic, assign.topic())) {
				assigns.add(assign);
			}
		}
		return assigns;
	}

	private static boolean matches(CursorInfo cursor, String group, String topic, int partition) {
		return matches(group, cursor.listenerID()) && matches(topic, cursor.topic())
				&& (partition == -1 || partition == cursor.feedId());
	}

	private static boolean matches(String wanted, String value) {
		return wanted == null || wanted.equals(value);
	}

	private static List<Marlinserver.TopicFeedStatInfo> partitions(LocalCluster.Table stream, String topicPath)
			throws IOException {
		List<Marlinserver.TopicFeedStatInfo> feeds = stream.topics.get(topicOf(topicPath));
		if (feeds == null) {
			throw new IOException("No such topic: " + topicPath);
		}
		return feeds;
	}

	private static List<TopicFeedInfo> feedInfos(LocalCluster.Table stream, String topic,
			List<Marlinserver.TopicFeedStatInfo> feeds) {
		List<TopicFeedInfo> infos = new ArrayList<>();
		for (Marlinserver.TopicFeedStatInfo feed : feeds) {
			infos.add(feedInfo(stream, topic, feed));
		}
		return infos;
	}

	private static TopicFeedInfo feedInfo(LocalCluster.Table stream, String topic, Marlinserver.TopicFeedStatInfo feed) {
		List<CursorInfo> cursors = new ArrayList<>();
		for (CursorInfo cursor : stream.cursors) {
			if (cursor.topic().equals(topic) && cursor.feedId() == feed.getFeedId()) {
				cursors.add(cursor);
			}
		}
		return new TopicFeedInfo(feed, cursors);
	}

	private static String streamOf(String topicPath) throws IOException {
		int colon = topicPath.lastIndexOf(':');
		if (colon < 0) {
			throw new IOException("Topic " + topicPath + " is not named <stream>:<topic>");
		}
		return topicPath.substring(0, colon);
	}

	private static String topicOf(String topicPath) {
		return topicPath.substring(topicPath.lastIndexOf(':') + 1);
	}
}
