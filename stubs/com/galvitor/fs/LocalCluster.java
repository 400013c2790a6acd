package com.galvitor.fs;

import com.galvitor.fs.marlin.admin.AssignInfo;
import com.galvitor.fs.marlin.admin.CursorInfo;
import com.galvitor.fs.marlin.admin.MStreamDescriptor;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlinserver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cluster itself, which can't be had: it keeps each table or stream as one JSON
 * file in the local folder that the system property cluster.dir names (default ./cluster). The
 * cluster path /a/b is the file a/b there; a relative path is taken under /user/<user>. A file
 * that holds no table record is a plain file.
 */
public class LocalCluster {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** The record of one table; a stream's also holds its descriptor, topics, cursors and the rest. */
	public static class Table {
		public Dbserver.TableAttr attr;
		public MStreamDescriptor descriptor;
		/** Each topic's partitions in order: partition i at place i. */
		public Map<String, List<Marlinserver.TopicFeedStatInfo>> topics = new LinkedHashMap<>();
		public List<CursorInfo> cursors = new ArrayList<>();
		public List<AssignInfo> assigns = new ArrayList<>();
		/** Each replica as its path under "replica" and its flags by name. */
		public List<Map<String, Object>> replicas = new ArrayList<>();
		public List<String> upstreams = new ArrayList<>();
	}

	/** A change to a stream's record. */
	public interface Change {
		void apply(Table stream) throws IOException;
	}

	public static String absolute(String path, String user) {
		return path.startsWith("/") ? path : "/user/" + user + "/" + path;
	}

	public static File file(String path) {
		return new File(System.getProperty("cluster.dir", "cluster"), absolute(path, System.getProperty("user.name")));
	}

	/** @return the table at the path, or null when there is none or a plain file. */
	public static Table table(String path) throws IOException {
		File file = file(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			Table table = GSON.fromJson(Files.readString(file.toPath()), Table.class);
			return table != null && table.attr != null ? table : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	/** @return the stream at the path; the exception names a path that holds none. */
	public static Table stream(String path) throws IOException {
		Table table = table(path);
		if (table == null || !table.attr.getIsMarlinTable()) {
			throw new IOException("No such stream: " + path);
		}
		return table;
	}

	public static void write(String path, Table table) throws IOException {
		File file = file(path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), GSON.toJson(table));
	}

	public static void update(String path, Change change) throws IOException {
		Table stream = stream(path);
		change.apply(stream);
		write(path, stream);
	}

	/** @return at most limit entries of the list from start on. */
	public static <T> List<T> page(List<T> list, int start, int limit) {
		int from = Math.min(Math.max(start, 0), list.size());
		return list.subList(from, (int) Math.min((long) from + limit, list.size()));
	}
}
