/*
 * Keeps each entity's upstream list in its local-cluster file. Add rejects an upstream that is
 * already listed, remove rejects one that is not listed, and list pages the entries. Each failure
 * becomes error 10003 in the output.
 */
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

import java.io.IOException;

/**
 * Stand-in for the cluster CLI's upstream commands: the sources that replicate into an entity are
 * kept in its file of the local cluster.
 */
public abstract class DbUpstreamCommands extends CLIBaseClass implements CLIInterface {

	public DbUpstreamCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	/** The kind of entity that is replicated, as messages name it. */
	public abstract String entityName();

	protected void addUpstream(OutputHierarchy out) throws CLIProcessingException {
		String target = path("path");
		String upstream = path("upstream");
		try {
			LocalCluster.stream(upstream);
			LocalCluster.update(target, stream -> {
				if (stream.upstreams.contains(upstream)) {
					throw new IOException(entityName() + " " + upstream + " is already an upstream of " + entityName() + " " + target);
				}
				stream.upstreams.add(upstream);
			});
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	/** One node per upstream, from -start on, at most -limit. */
	protected void listUpstream(OutputHierarchy out) throws CLIProcessingException {
		try {
			for (String upstream : LocalCluster.page(LocalCluster.stream(path("path")).upstreams,
					getParamIntValue("start", 0), getParamIntValue("limit", 0))) {
				OutputNode node = new OutputNode();
				node.addChild(new OutputNode("upstream", upstream));
				out.addNode(node);
			}
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	protected void removeUpstream(OutputHierarchy out) throws CLIProcessingException {
		String target = path("path");
		String upstream = path("upstream");
		try {
			LocalCluster.update(target, stream -> {
				if (!stream.upstreams.remove(upstream)) {
					throw new IOException(entityName() + " " + upstream + " is not an upstream of " + entityName()
							+ " " + target);
				}
			});
		} catch (IOException e) {
			out.addError(new OutputError(10003, e.getMessage()));
		}
	}

	private String path(String param) throws CLIProcessingException {
		return DbCommands.getTransformedPath(getParamTextValue(param, 0), getUserLoginId());
	}
}
