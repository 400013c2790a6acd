/*
 * Implements the "stream cursor list" and "stream cursor delete" CLI subcommands, which show or
 * remove the committed consumer positions on a stream. Both subcommands accept the same
 * parameters: a required path plus optional consumer group, topic and partition filters.
 * executeRealCommand validates the input and dispatches by command name. Each operation runs the
 * admin call inside a FileclientRun for the caller's login id. The list path then builds one
 * output node per cursor from the results gathered inside that block, comparing the producer's
 * latest offset and timestamp with the consumer's committed ones.
 */
package com.galvitor.climarlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.marlin.admin.CursorInfo;
import com.galvitor.fs.marlin.admin.MarlinAdmin;
import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class CursorCommands extends CLIBaseClass implements CLIInterface {
	private static final Logger LOG = Logger.getLogger(CursorCommands.class);

	private static final String LISTENER_GROUP_PARAM_NAME = "consumergroup";
	private static final String PATH_PARAM_NAME = "path";
	private static final String TOPIC_PARAM_NAME = "topic";
	private static final String PARTITION_PARAM_NAME = "partition";
	
	/** list command together with all its valid input parameters
	 */
	private static final CLICommand listCommand = new CLICommand(
			"list",
			"usage: stream cursor list -path <path> -consumergroup <consumer group Id> -topic <topic> -partition <partitionId>",
			CursorCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
			.put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
					 "Stream Path", true, null))
			.put(LISTENER_GROUP_PARAM_NAME, new TextInputParameter(LISTENER_GROUP_PARAM_NAME,
					 "Consumer Group ID", false, null))
			.put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME,
					"Topic Name", false, null))
			.put(PARTITION_PARAM_NAME, new IntegerInputParameter(PARTITION_PARAM_NAME,
					"Partition ID", false, null))
			.build(), null)
			.setShortUsage("stream cursor list -path <path>"); 
	
	/**
	 * Declares the same parameter set as listCommand, so any filter accepted for listing is also
	 * accepted for deletion.
	 */
	private static final CLICommand deleteCommand = new CLICommand(
			"delete",
			"usage: stream cursor delete -path <path> -consumergroup <consumer group Id> -topic <topic> -partition <partitionId>",
			CursorCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
			.put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
					 "Stream Path", true, null))
			.put(LISTENER_GROUP_PARAM_NAME, new TextInputParameter(LISTENER_GROUP_PARAM_NAME,
					 "Consumer Group ID", false, null))
			.put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME,
					"Topic Name", false, null))
			.put(PARTITION_PARAM_NAME, new IntegerInputParameter(PARTITION_PARAM_NAME,
					"Partition ID", false, null))
			.build(), null)
			.setShortUsage("stream cursor delete -path <path>");

	/** following is the single entry point into the cursor command. It has only subcommands as command
	 * line input parameters
	 */

	public static final CLICommand cursorCommands = new CLICommand(
			"cursor",
			"cursor [delete|list]",
			CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new CLICommand[] {deleteCommand,
			listCommand})
			.setShortUsage("stream cursor [delete|list]");

	/** basic constructor passes through to the base class
	 * @param inputParams (from framework)
	 * @param calledCommand (from framework)
	 */
	public CursorCommands(ProcessedInput inputParams, CLICommand calledCommand) {
		super(inputParams, calledCommand);
	}

	/**
	 * Dispatch compares names case-insensitively. A name matching neither subcommand returns the
	 * empty output holder.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException
	{
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		CommandOutput output = new CommandOutput(); 
		output.setOutput(out); // this sets the out params

		if (!super.validateInput())
		{
			return output;
		}

		// now let's execute.. but first we have to find which "sub command" it is
		String cmdName = cliCommand.getCommandName();

		if (cmdName.equalsIgnoreCase(listCommand.getCommandName())) {
			listCursors(out);
		} else if (cmdName.equalsIgnoreCase(deleteCommand.getCommandName())) {
			deleteCursor(out);
		} 

		return output;
	}



	/**
	 * Failures of the admin lookup are rethrown from the proxy block and caught below, so they are
	 * reported as output errors.
	 */
	private void listCursors(OutputHierarchy out) throws CLIProcessingException {

		try {

			final String user = getUserLoginId();
			String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			Configuration conf = new Configuration();

			String listenerGIDParam = null;
			String topicNameParam = null;
			// -1 means the partition was not given. Unlike the assign listing, the value is passed
			// straight to the admin call, which does the filtering.
			int feedIdParam = -1;

			if (isParamPresent(TOPIC_PARAM_NAME)) {
				topicNameParam = getParamTextValue(TOPIC_PARAM_NAME, 0);
			}

			if (isParamPresent(LISTENER_GROUP_PARAM_NAME)) {
				listenerGIDParam = getParamTextValue(LISTENER_GROUP_PARAM_NAME, 0);
			}

			if (isParamPresent(PARTITION_PARAM_NAME)) {
				feedIdParam = getParamIntValue(PARTITION_PARAM_NAME, 0);
			}

			// The anonymous FileclientRun subclass can capture only final or effectively final
			// locals, so the conditionally assigned parameters are copied into final variables
			// here.
			final String listenerGID = listenerGIDParam;
			final String topicName = topicNameParam;
			final int feedId = feedIdParam;

			// The list reference is final so the anonymous class can add to it. The results are
			// read after the FileclientRun is constructed, so the lookup must have filled the list
			// by that point.
			final List<CursorInfo> cursorList = new ArrayList<CursorInfo> ();
			// runs the lookup as the calling user
			new FileclientRun(user) {
				public void runAsProxyUser() throws CLIProcessingException, IOException
				{
					try 
					{
						MarlinAdmin madmin = new MarlinAdmin(conf);
						List<CursorInfo> cursors = 
							madmin.listCursors(streamName, listenerGID, topicName, feedId);

						cursorList.addAll(cursors);

					}
					catch(Exception e)
					{
						LOG.error("listCursors failed : " + e);
						// The error is logged with the exception text and then rethrown, so the
						// outer catch blocks still turn it into an OutputError.
						throw e;
					}
				}
			};

			// Producer figures come from the partition's stat record: the highest sequence number
			// and the maximum timestamp of its time range.
			for (CursorInfo ci : cursorList) {
				Marlinserver.TopicFeedStatInfo sinfo = ci.topicFeedInfo().stat();
				long producerMaxSeq = sinfo.getMaxSeq();
				long producerMaxTs = sinfo.getTimeRange().getMaxTS();
				
				OutputNode cursorNode = new OutputNode();
				cursorNode.addChild(new OutputNode("consumergroup", ci.listenerID()));
				cursorNode.addChild(new OutputNode("topic", ci.topic()));
				cursorNode.addChild(new OutputNode("partitionid", Integer.toString(ci.feedId())));
				cursorNode.addChild(new OutputNode("produceroffset", Long.toString(producerMaxSeq)));
				cursorNode.addChild(new OutputNode("committedoffset", Long.toString(ci.cursor())));
				cursorNode.addChild(new OutputNode("producertimestamp", StreamCommands.millisToDate(producerMaxTs)));
				cursorNode.addChild(new OutputNode("consumertimestamp", StreamCommands.millisToDate(ci.timestamp())));
				// Lag is the producer's newest timestamp minus the consumer's committed timestamp.
				// For example, 1,000,500 and 1,000,000 give 500; the result is negative if the
				// cursor's timestamp is the later one.
				cursorNode.addChild(new OutputNode("consumerlagmillis", Long.toString((producerMaxTs - ci.timestamp()))));
				
				out.addNode(cursorNode);
			}


		}

		catch(CLIProcessingException e)
		{
			out.addError(new OutputError(22, e.getMessage()));
		}
		catch(Exception e)
		{
			out.addError(new OutputError(10003,
					e.getMessage()));
		}
	}

	/**
	 * The command produces no output nodes on success, so an empty result means the deletion call
	 * returned without throwing.
	 */
	private void deleteCursor(OutputHierarchy out) throws CLIProcessingException {

		try {

			final String user = getUserLoginId();
			Configuration conf = new Configuration();
			final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			String listenerGIDParam = null;
			String topicNameParam = null;
			int feedIdParam = -1;

			if (isParamPresent(TOPIC_PARAM_NAME)) {
				topicNameParam = getParamTextValue(TOPIC_PARAM_NAME, 0);
			}

			if (isParamPresent(LISTENER_GROUP_PARAM_NAME)) {
				listenerGIDParam = getParamTextValue(LISTENER_GROUP_PARAM_NAME, 0);
			}

			if (isParamPresent(PARTITION_PARAM_NAME)) {
				feedIdParam = getParamIntValue(PARTITION_PARAM_NAME, 0);
			}

			final String listenerGID = listenerGIDParam;
			final String topicName = topicNameParam;
			final int feedId = feedIdParam;

			// runs the deletion as the calling user
			new FileclientRun(user) {
				public void runAsProxyUser() throws CLIProcessingException, IOException
				{
					try 
					{
						MarlinAdmin madmin = new MarlinAdmin(conf);
						// Absent filters are passed as null for group and topic and as -1 for the
						// partition, leaving the admin client to decide how wide the deletion is.
						madmin.deleteCursors(streamName, listenerGID, topicName, feedId);

					}
					catch(Exception e)
					{
						LOG.error("deleteCursor failed : " + e);
						throw e;
					}
				}
			};
		}
		catch(CLIProcessingException e)
		{
			// Code 22 marks framework processing errors, and 10003 marks every other exception,
			// including ones rethrown from inside the proxy block.
			out.addError(new OutputError(22, e.getMessage()));
		}
		catch(Exception e)
		{
			out.addError(new OutputError(10003,
					e.getMessage()));
		}
	}
	

}
