/*
 * Implements the "stream topic" subcommands (create, edit, delete, info and list), turning parsed
 * parameters into MarlinAdmin calls on a topic addressed as the stream path, a colon, and the
 * topic name. The static CLICommand definitions declare each subcommand's parameters and name this
 * class as the one to run. executeRealCommand then chooses a handler by the invoked command name.
 * Each handler resolves the stream path together with the caller's login id and makes its admin
 * call inside an anonymous FileclientRun for that user. Failures are recorded as errors on the
 * shared output hierarchy rather than thrown. The info and list handlers gather results into local
 * containers inside the run and turn them into output nodes afterwards.
 */
package com.galvitor.climarlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbCommands;
import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.marlin.admin.CursorInfo;
import com.galvitor.fs.marlin.admin.MarlinAdmin;
import com.galvitor.fs.marlin.admin.TopicFeedInfo;
import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class TopicCommands extends CLIBaseClass implements CLIInterface {

	private static final Logger LOG = Logger.getLogger(TopicCommands.class);

	/**
	 * These keys serve both as the flag names in the command definitions and as the lookup keys in
	 * the getParam calls, so changing one changes both.
	 */
	private static final String PATH_PARAM_NAME = "path";
	private static final String TOPIC_PARAM_NAME = "topic";
	private static final String NUM_PARTITIONS_PARAM_NAME = "partitions";
	
	/**
	 * Partitions is optional here. When it is omitted, createTopic passes no count, leaving the
	 * choice to the stream default named in the description.
	 */
	private static final CLICommand createCommand = new CLICommand(
			"create",
			"usage: stream topic create -path <path> -topic <topic> -partitions <partitions>",
			TopicCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put(PATH_PARAM_NAME,
							new TextInputParameter(PATH_PARAM_NAME,
									"Stream Path", true, null))
					.put(TOPIC_PARAM_NAME,
							new TextInputParameter(TOPIC_PARAM_NAME,
									"Topic Name", true, null))
					.put(NUM_PARTITIONS_PARAM_NAME,
							new IntegerInputParameter(NUM_PARTITIONS_PARAM_NAME,
									"Number of partitions. default: attribute defaultpartitions on the stream", false, null))			
							.build(), null)
			.setShortUsage("stream topic create -path <path> -topic <topic>");

	/**
	 * Unlike create, partitions is required here, and editTopic still rejects values below 1.
	 */
	private static final CLICommand editCommand = new CLICommand("edit",
			"usage: stream topic edit -path <path> -topic <topic> -partitions <partitions>",
			TopicCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put(PATH_PARAM_NAME,
							new TextInputParameter(PATH_PARAM_NAME,
									"Stream Path", true, null))
					.put(TOPIC_PARAM_NAME,
							new TextInputParameter(TOPIC_PARAM_NAME,
									"Topic Name", true, null))
					.put(NUM_PARTITIONS_PARAM_NAME,
							new IntegerInputParameter(NUM_PARTITIONS_PARAM_NAME,
									"Number of partitions", true, null))
					.build(), null)
			.setShortUsage("stream topic edit -path <path> -topic <topic> -partitions <partitions>");

	private static final CLICommand infoCommand = new CLICommand("info",
			"usage: stream topic info -path <path> -topic <topic>", TopicCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,				
			new ImmutableMap.Builder()
					.put(PATH_PARAM_NAME,
							new TextInputParameter(PATH_PARAM_NAME,
									"Stream Path", true, null))
					.put(TOPIC_PARAM_NAME,
							new TextInputParameter(TOPIC_PARAM_NAME,
									"Topic Name", true, null))
					.build(), null)
			.setShortUsage("stream topic info -path <path> -topic <topic>");

	/**
	 * List takes only the stream path because it reports every topic in that stream.
	 */
	private static final CLICommand listCommand = new CLICommand(
			"list",
			"usage: stream topic list -path <path>",
			TopicCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put(PATH_PARAM_NAME,
							new TextInputParameter(PATH_PARAM_NAME,
									"Stream Path", true, null))
					.build(), null)
			.setShortUsage("stream topic list -path <path>");
	
	
	private static final CLICommand deleteCommand = new CLICommand(
			"delete",
			"usage: stream topic delete -path <path> -topic <topic>",
			TopicCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put(PATH_PARAM_NAME,
							new TextInputParameter(PATH_PARAM_NAME,
									"Stream Path", true, null))
					.put(TOPIC_PARAM_NAME,
							new TextInputParameter(TOPIC_PARAM_NAME,
									"Topic Name", true, null))
					.build(), null)
			.setShortUsage("stream topic delete -path <path> -topic <topic>");
	
	/**
	 * Parent entry whose children are the five definitions above, each of which names
	 * TopicCommands as its handler class.
	 */
	public static final CLICommand topicCommands = new CLICommand(
			"topic",
			"topic [create|edit|delete|info]",
			CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new CLICommand[] { createCommand, editCommand, deleteCommand, infoCommand, listCommand })
			.setShortUsage("stream topic [create|edit|delete|info|list]");

	
	public TopicCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		// The hierarchy is attached before validation so every return path, including the early
		// one, hands back the same object the handlers write into.
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		if (!super.validateInput()) {
			return output;
		}

		// Names are compared case-insensitively. A name that matches none of the five returns the
		// output with no nodes and no errors.
		String cmdName = cliCommand.getCommandName();
		if (cmdName.equalsIgnoreCase(TopicCommands.createCommand
				.getCommandName())) {
			this.createTopic(out);
		} else if (cmdName.equalsIgnoreCase(TopicCommands.editCommand
				.getCommandName())) {
			this.editTopic(out);
		} else if (cmdName.equalsIgnoreCase(TopicCommands.infoCommand
				.getCommandName())) {
			this.infoTopic(out);
		} else if (cmdName.equalsIgnoreCase(TopicCommands.listCommand
				.getCommandName())) {
			this.listTopics(out);
		} else if (cmdName.equalsIgnoreCase(TopicCommands.deleteCommand
				.getCommandName())) {
			this.deleteTopic(out);
		} 
		return output;
	}

	/**
	 * Creates the topic, with an explicit partition count only when the flag was given.
	 */
	private void createTopic(CommandOutput.OutputHierarchy out)
			throws CLIProcessingException {
		try {

			String user = getUserLoginId();
			String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
			final String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
			final Configuration conf = new Configuration();
			if (LOG.isDebugEnabled()) {
				LOG.debug("begin creating topic=" + topicName + " in stream="
						+ path + " user=" + user);
			}

			// Zero means "not given". An explicit value below 1 is rejected just below, so 0 can
			// reach the run only when the flag is absent.
			int numPartitions = 0;
			if (isParamPresent(NUM_PARTITIONS_PARAM_NAME)) {
				numPartitions = getParamIntValue(NUM_PARTITIONS_PARAM_NAME, 0);
				if (numPartitions < 1) {
					throw new CLIProcessingException(
							"Invalid value " + numPartitions
									+ " for numpartitions, but be >=1");
				}
			}
			// Copied into a final local because the anonymous class can only capture effectively
			// final variables, and numPartitions is reassigned above.
			final int numFeeds = numPartitions;
			new FileclientRun(user) {
				@Override
				public void runAsProxyUser() throws CLIProcessingException, IOException {
					try {
						MarlinAdmin madmin = new MarlinAdmin(conf);
						// For example, a path "/apps/s1" and topic "t1" give "/apps/s1:t1".
						String topicFullName = path + ":" + topicName;
						if (numFeeds == 0) {
							madmin.createTopic(topicFullName);
						} else {
							madmin.createTopic(topicFullName, numFeeds);
						}

					} catch (Exception e) {
						// The exception is logged here and rethrown, so the outer catch turns it
						// into an error entry.
						LOG.error("createTopic failed : " + e);
						throw e;
					}

				}
			};

		} catch (CLIProcessingException e) {
			// Validation failures, such as a partition count below 1, map to code 22. Anything
			// else, including admin failures rethrown from the run, maps to 10003.
			out.addError(new OutputError(22, e.getMessage()));
		} catch (Exception e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}

	}

	/**
	 * Changes the partition count of an existing topic. The count must be at least 1.
	 */
	private void editTopic(CommandOutput.OutputHierarchy out)
			throws CLIProcessingException {
		try {
			String user = getUserLoginId();
			String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
			final String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
			final Configuration conf = new Configuration();
			if (LOG.isDebugEnabled()) {
				LOG.debug("begin editing topic=" + topicName + " in stream="
						+ path + " user=" + user);
			}
			// Read without an isParamPresent check because the edit definition marks partitions as
			// required.
			final int numFeeds = getParamIntValue(NUM_PARTITIONS_PARAM_NAME, 0);
			if (numFeeds < 1) {
				throw new CLIProcessingException("Invalid value " + numFeeds
						+ " for numpartitions, but be >=1");
			}
			new FileclientRun(user) {
				@Override
				public void runAsProxyUser() throws CLIProcessingException, IOException {
					try {
						MarlinAdmin madmin = new MarlinAdmin(conf);
						String topicFullName = path + ":" + topicName;
						madmin.editTopic(topicFullName, numFeeds);

					} catch (Exception e) {
						LOG.error("editTopic failed : " + e);
						throw e;
					}
				}
			};

		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
		} catch (Exception e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}

	}

	/**
	 * Fetches per-partition details for one topic and adds one formatted node per partition.
	 */
	private void infoTopic(CommandOutput.OutputHierarchy out)
			throws CLIProcessingException {
		try {
			String user = getUserLoginId();
			String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
			final String topic = getParamTextValue(TOPIC_PARAM_NAME, 0);
			// Filled inside the run and read right after the FileclientRun is constructed, so this
			// code relies on the run's work being finished when construction returns.
			final List<TopicFeedInfo> feedsList = new ArrayList<>();
			final Configuration conf = new Configuration();

			if (LOG.isDebugEnabled()) {
				LOG.debug("begin info topic=" + topic + " stream=" + path
						+ " user=" + user);
			}
			new FileclientRun(user) {
				@Override
				public void runAsProxyUser() throws CLIProcessingException, IOException {
					try {
						MarlinAdmin madmin = new MarlinAdmin(conf);
						String topicFullName = path + ":" + topic;
						List<TopicFeedInfo> tlist = madmin
								.infoTopic(topicFullName);
						feedsList.addAll(tlist);

					} catch (Exception e) {
						LOG.error("infoTopic failed : " + e);
						throw e;
					}

				}
			};
			// Nodes are added in the order in which the admin call returned the partitions.
			for (TopicFeedInfo tinfo : feedsList) {
				out.addNode(formatFeedInfo(tinfo));
			}

		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
		} catch (Exception e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}

	}

	/**
	 * Formats the partition master as host, colon, port.
	 */
	private String getMaster(Marlinserver.TopicFeedStatInfo tinfo) {
		return tinfo.getMaster() + ':' + tinfo.getMasterPort();
	}

	/**
	 * Servers and ports are parallel lists matched by index. For example, servers [a, b] with
	 * ports [5660, 5661] give "a:5660, b:5661". The ports list must be at least as long as the
	 * servers list.
	 */
	private String getServers(Marlinserver.TopicFeedStatInfo tinfo) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tinfo.getServersList().size(); ++i) {
			if (i != 0)
				builder.append(", ");
			builder.append(tinfo.getServersList().get(i));
			builder.append(":");
			builder.append(tinfo.getServerPortsList().get(i));
		}
		return builder.toString();
	}

	/**
	 * Builds one output node for a partition, combining the partition's stats with the lowest
	 * cursor offset and the lowest cursor timestamp across its consumers.
	 */
	private OutputNode formatFeedInfo(TopicFeedInfo topicFeedinfo) {
		OutputNode feedNode = new OutputNode();
		// Any real cursor value replaces these sentinels. With an empty cursor list they stay as
		// they are and are reported as 0 below.
		long minSeq = Long.MAX_VALUE;
		long minListenerTs = Long.MAX_VALUE;
		List<CursorInfo> cursorList = topicFeedinfo.cursorList();
		Marlinserver.TopicFeedStatInfo tinfo = topicFeedinfo.stat();
		// The two minima are tracked independently and may come from different consumers. For
		// example, cursors (offset 40, ts 1000) and (offset 25, ts 1500) give a minimum offset of
		// 25 and a minimum timestamp of 1000.
		for (CursorInfo c : cursorList) {
			if (c.cursor() < minSeq)
				minSeq = c.cursor();
			if (c.timestamp() < minListenerTs)
				minListenerTs = c.timestamp();
		}
		feedNode.addChild(new OutputNode("partitionid", tinfo.getFeedId()));
		feedNode.addChild(new OutputNode("physicalsize", tinfo
				.getPhysicalSize()));
		feedNode.addChild(new OutputNode("logicalsize", tinfo.getLogicalSize()));
		feedNode.addChild(new OutputNode("maxoffset", tinfo.getMaxSeq()));
		feedNode.addChild(new OutputNode("minoffsetacrossconsumers",
				minSeq == Long.MAX_VALUE ? 0L : minSeq));
		long minTS = tinfo.getTimeRange().getMinTS();
		// A time range still at its sentinel bounds (MAX_VALUE for min, MIN_VALUE for max) is
		// passed to millisToDate as 0 rather than as the extreme value.
		minTS = minTS == Long.MAX_VALUE ? 0 : minTS;
		feedNode.addChild(new OutputNode("mintimestamp", StreamCommands.millisToDate(minTS)));
		long maxTS = tinfo.getTimeRange().getMaxTS();
		maxTS = (maxTS == Long.MIN_VALUE) ? 0 : maxTS;
		feedNode.addChild(new OutputNode("maxtimestamp", StreamCommands.millisToDate(maxTS)));

		minListenerTs = minListenerTs == Long.MAX_VALUE ? 0 : minListenerTs;
		feedNode.addChild(new OutputNode("mintimestampacrossconsumers",
				StreamCommands.millisToDate(minListenerTs)));
		// Fid, master and servers are optional, so a partition node may lack any of them.
		if (tinfo.hasFid()) {
			String fid = MapRCliUtil.getFidAsString(tinfo.getFid());
			feedNode.addChild(new OutputNode("fid", fid));
		}
		if (tinfo.hasMaster()) {
			String master = getMaster(tinfo);
			feedNode.addChild(new OutputNode("master", master));
		}
		if (tinfo.getServersList().size() > 0) {
			String servers = getServers(tinfo);
			feedNode.addChild(new OutputNode("servers", servers));
		}
		return feedNode;
	}

	/**
	 * Summarises every topic in the stream as one node giving partition count, consumer count,
	 * total sizes and the worst consumer lag.
	 */
	private void listTopics(CommandOutput.OutputHierarchy out)
			throws CLIProcessingException {
		try {
			String user = getUserLoginId();
			final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
			final Configuration conf = new Configuration();
			if (LOG.isDebugEnabled()) {
				LOG.debug("begin topic list for stream=" + path + " user="
						+ user);
			}

			// A HashMap, so the order of topics in the output is not defined.
			final Map<String, List<TopicFeedInfo>> topicsMap = new HashMap<>();
			new FileclientRun(user) {
				@Override
				public void runAsProxyUser() throws CLIProcessingException, IOException {
					try {
						MarlinAdmin madmin = new MarlinAdmin(conf);
						Map<String, List<TopicFeedInfo>> tmap = madmin
								.listTopics(path);
						topicsMap.putAll(tmap);

					} catch (Exception e) {
						LOG.error("listTopics failed : " + e);
						throw e;
					}
				}
			};
			Iterator<Map.Entry<String, List<TopicFeedInfo>>> entries = topicsMap
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, List<TopicFeedInfo>> entry = entries.next();
				String topicName = entry.getKey();
				List<TopicFeedInfo> feedList = entry.getValue();
				OutputNode topicNode = new OutputNode();
				topicNode.addChild(new OutputNode("topic", topicName));
				// The partition count is the number of feed entries the admin call returned for
				// this topic.
				topicNode.addChild(new OutputNode("partitions", feedList.size()));
				long physicalSize = 0L;
				long logicalSize = 0L;
				long maxLag = 0L;
				// This becomes the largest cursor count on any single partition, not the sum
				// across partitions.
				long numConsumers = 0L;
				for (TopicFeedInfo feed : feedList) {
					Marlinserver.TopicFeedStatInfo statInfo = feed.stat();
					List<CursorInfo> cursorList = feed.cursorList();
					physicalSize += statInfo.getPhysicalSize();
					logicalSize += statInfo.getLogicalSize();
					long maxProducerTS = statInfo.getTimeRange().getMaxTS();
					// lag is measured against the newest produced message of the partition
					if (maxProducerTS != Long.MIN_VALUE) {
						// Partitions still at the MIN_VALUE sentinel are skipped, so lag is never
						// computed against it. For example, with a max timestamp of 5000 and
						// cursor timestamps 4200 and 4900, the lags are 800 and 100, so maxLag
						// becomes 800. Because maxLag starts at 0, a negative lag never lowers it.
						for (CursorInfo c : cursorList) {
							long lag = maxProducerTS - c.timestamp();
							if (lag > maxLag)
								maxLag = lag;
						}
					}
					// For example, partitions with 2, 3 and 1 cursors report 3 consumers.
					if (cursorList.size() > numConsumers)
						numConsumers = cursorList.size();
				}
				topicNode.addChild(new OutputNode("consumers", numConsumers));
				topicNode.addChild(new OutputNode("physicalsize", physicalSize));
				topicNode.addChild(new OutputNode("logicalsize", logicalSize));
				topicNode.addChild(new OutputNode("maxlag", maxLag));
				out.addNode(topicNode);
			}

		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
		} catch (Exception e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}

	}

	
	/**
	 * Deletes a single topic from the stream. Errors are reported with the same codes as the other
	 * handlers.
	 */
	private void deleteTopic(CommandOutput.OutputHierarchy out)
			throws CLIProcessingException {
		try {

			String user = getUserLoginId();
			String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
			final String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
			final Configuration conf = new Configuration();
			if (LOG.isDebugEnabled()) {
				LOG.debug("begin deleting topic=" + topicName + " in stream="
						+ path + " user=" + user);
			}

			new FileclientRun(user) {
				@Override
				public void runAsProxyUser() throws CLIProcessingException, IOException {
					try {
						MarlinAdmin madmin = new MarlinAdmin(conf);
						String topicFullName = path + ":" + topicName;
						madmin.deleteTopic(topicFullName);
					} catch (Exception e) {
						LOG.error("deleteTopic failed : " + e);
						throw e;
					}
				}
			};

		} catch (CLIProcessingException e) {
			out.addError(new OutputError(22, e.getMessage()));
		} catch (Exception e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}

	}
}
