package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.marlin.admin.MarlinAdmin;
import com.galvitor.fs.marlin.admin.TopicFeedInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the cluster CLI's replica commands: each replica of a source, its path under
 * "replica" and its flags, is kept in the source's file of the local cluster.
 */
public abstract class DbReplicaCommands extends CLIBaseClass implements CLIInterface {

	private static final String REPLICA = "replica";
	private static final String PAUSED = "paused";
	private static final String[] FLAGS = { PAUSED, "throttle", "networkencryption", "synchronous" };
	private static final String COMPRESSION = "networkcompression";

	public DbReplicaCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	/** The kind of entity that is replicated, as messages name it. */
	public abstract String entityName();

	protected void addReplica(OutputHierarchy out) throws CLIProcessingException {
		try {
			addReplica(path("path"), path(REPLICA));
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	/** Adds the replica with the flags given, the others false. */
	private void addReplica(String source, String replica) throws CLIProcessingException, IOException {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put(REPLICA, replica);
		for (String flag : FLAGS) {
			entry.put(flag, cliCommand.getInputParameters().containsKey(flag) && getParamBooleanValue(flag, 0));
		}
		if (isParamPresent(COMPRESSION)) {
			entry.put(COMPRESSION, getParamTextValue(COMPRESSION, 0));
		}
		LocalCluster.stream(replica);
		LocalCluster.update(source, stream -> {
			for (Map<String, Object> existing : stream.replicas) {
				if (existing.get(REPLICA).equals(replica)) {
					throw new IOException(entityName() + " " + replica + " is already a replica of " + entityName() + " " + source);
				}
			}
			stream.replicas.add(entry);
		});
	}

	/** Changes the flags given, and renames the replica to -newreplica. */
	protected void editReplica(OutputHierarchy out) throws CLIProcessingException {
		Map<String, Object> changes = new LinkedHashMap<>();
		for (String flag : FLAGS) {
			if (isParamPresent(flag)) {
				changes.put(flag, getParamBooleanValue(flag, 0));
			}
		}
		if (isParamPresent(COMPRESSION)) {
			changes.put(COMPRESSION, getParamTextValue(COMPRESSION, 0));
		}
		try {
			if (isParamPresent("newreplica")) {
				String newReplica = path("newreplica");
				LocalCluster.stream(newReplica);
				changes.put(REPLICA, newReplica);
			}
			changeReplica(changes);
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	protected void pauseOrResumeReplica(OutputHierarchy out, boolean pause) throws CLIProcessingException {
		try {
			changeReplica(Map.of(PAUSED, pause));
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	protected void removeReplica(OutputHierarchy out) throws CLIProcessingException {
		try {
			changeReplica(null);
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	/** Puts the changes into the entry of -replica on -path, or removes the entry when null. */
	private void changeReplica(Map<String, Object> changes) throws CLIProcessingException, IOException {
		String source = path("path");
		String replica = path(REPLICA);
		LocalCluster.update(source, stream -> {
			for (Map<String, Object> entry : stream.replicas) {
				if (entry.get(REPLICA).equals(replica)) {
					if (changes == null) {
						stream.replicas.remove(entry);
					} else {
						entry.putAll(changes);
					}
					return;
				}
			}
			throw new IOException(entityName() + " " + replica + " is not a replica of " + entityName() + " " + source);
		});
	}

	/** One node per replica, from -start on, at most -limit. */
	protected void listReplica(OutputHierarchy out) throws CLIProcessingException {
		try {
			List<Map<String, Object>> replicas = LocalCluster.stream(path("path")).replicas;
			for (Map<String, Object> entry : LocalCluster.page(replicas, getParamIntValue("start", 0), getParamIntValue("limit", 0))) {
				OutputNode node = new OutputNode();
				for (Map.Entry<String, Object> field : entry.entrySet()) {
					node.addChild(new OutputNode(field.getKey(), field.getValue()));
				}
				out.addNode(node);
			}
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	/**
	 * Creates the replica with the source's descriptor and topics, adds it as the source's replica
	 * and the source as its upstream; with -multimaster true, also the other way round.
	 */
	protected void autoSetup(OutputHierarchy out) throws CLIProcessingException {
		String source = path("path");
		String replica = path(REPLICA);
		try {
			MarlinAdmin admin = new MarlinAdmin(new Configuration());
			admin.createStream(replica, admin.getStreamDescriptor(source));
			for (Map.Entry<String, List<TopicFeedInfo>> topic : admin.listTopics(source).entrySet()) {
				admin.createTopic(replica + ":" + topic.getKey(), topic.getValue().size());
			}
			addReplica(source, replica);
			LocalCluster.update(replica, stream -> stream.upstreams.add(source));
			if (getParamBooleanValue("multimaster", 0)) {
				addReplica(replica, source);
				LocalCluster.update(source, stream -> stream.upstreams.add(replica));
			}
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	private String path(String param) throws CLIProcessingException {
		return DbCommands.getTransformedPath(getParamTextValue(param, 0), getUserLoginId());
	}
}
