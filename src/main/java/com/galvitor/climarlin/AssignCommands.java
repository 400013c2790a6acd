/*
 * Implements the "stream assign list" CLI subcommand, which reports how the partitions of a
 * stream's topics are assigned to consumers. The static CLICommand tree declares the "assign"
 * parent and its one "list" child with their parameters, and the framework builds an instance with
 * the parsed input and the chosen command. executeRealCommand validates that input and dispatches
 * to listAssigns. listAssigns queries the admin client, filters by partition locally, and turns
 * each consumer's listener entry into one output node holding its address, process id and
 * partition list.
 */
package com.galvitor.climarlin;

import com.google.common.collect.ImmutableMap;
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
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.marlin.admin.AssignInfo;
import com.galvitor.fs.marlin.admin.MarlinAdmin;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class AssignCommands extends CLIBaseClass implements CLIInterface {
	private static final Logger LOG = Logger.getLogger(AssignCommands.class);

	/**
	 * These names are both the keys of the parameter map below and the names looked up with
	 * isParamPresent and getParamTextValue, so a rename must change both uses together.
	 */
	private static final String LISTENER_GROUP_PARAM_NAME = "consumergroup";
	private static final String PATH_PARAM_NAME = "path";
	private static final String TOPIC_PARAM_NAME = "topic";
	private static final String PARTITION_PARAM_NAME = "partition";
	private static final String DETAIL_PARAM_NAME = "detail";
	
	/** list command together with all its valid input parameters
	 */
	private static final CLICommand listCommand = new CLICommand(
			"list",
			"usage: stream assign list -path <path> -consumergroup <consumer group Id> -topic <topic> -partition <partitionId>",
			AssignCommands.class,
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
			.put(DETAIL_PARAM_NAME, new NoValueInputParameter(DETAIL_PARAM_NAME,
					"Detail", false, false))
			.build(), null)
			.setShortUsage("stream assign list -path <path>"); 

	/** following is the single entry point into the assign command. It has only subcommands as command
	 * line input parameters
	 */

	public static final CLICommand assignCommands = new CLICommand(
			"assign",
			"assign [list]",
			CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new CLICommand[] {listCommand})
			.setShortUsage("stream assign [list]");

	/** basic constructor passes through to the base class
	 * @param inputParams (from framework)
	 * @param calledCommand (from framework)
	 */
	public AssignCommands(ProcessedInput inputParams, CLICommand calledCommand) {
		super(inputParams, calledCommand);
	}

	/**
	 * The output holder is created before validation, so a caller always gets a CommandOutput
	 * back. A command name that matches no subcommand returns that holder with nothing added.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException
	{
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		CommandOutput output = new CommandOutput(); 
		output.setOutput(out); // this sets the out params

		// On failed validation the method returns before any admin client is created or any stream
		// is read.
		if (!super.validateInput())
		{
			return output;
		}

		// now let's execute.. but first we have to find which "sub command" it is
		String cmdName = cliCommand.getCommandName();

		if (cmdName.equalsIgnoreCase(listCommand.getCommandName())) {
			listAssigns(out);
		}

		return output;
	}



	/**
	 * Any exception is caught here and recorded as an OutputError, so a failure reaches the user
	 * as an error entry rather than propagating out of executeRealCommand.
	 */
	private void listAssigns(OutputHierarchy out) throws CLIProcessingException {

		try {


			String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			Configuration conf = new Configuration();

			String listenerGID = null;
			String topicName = null;
			// -1 means no partition filter was given; a real partition id is never expected to be
			// -1.
			int feedId = -1;

			if (isParamPresent(TOPIC_PARAM_NAME)) {
				topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
			}

			if (isParamPresent(LISTENER_GROUP_PARAM_NAME)) {
				listenerGID = getParamTextValue(LISTENER_GROUP_PARAM_NAME, 0);
			}

			if (isParamPresent(PARTITION_PARAM_NAME)) {
				feedId = getParamIntValue(PARTITION_PARAM_NAME, 0);
			}

			boolean detail = isParamPresent(DETAIL_PARAM_NAME);
			
			MarlinAdmin madmin = new MarlinAdmin(conf);

			// Group and topic go to the admin call as null when they are absent. The partition is
			// not sent and is applied per consumer in the loop below.
			List<AssignInfo> assignList = madmin.listAssigns(streamName, listenerGID, topicName);

			for (AssignInfo assignInfo : assignList) {
				// The listeners array is indexed in parallel with listenerAssignment(i), so entry
				// i and assignment list i describe the same consumer.
				String[] listenerList = assignInfo.listeners();
				for(int i=0; i < assignInfo.numListeners(); i++) {
					
					List<Integer> assignments = assignInfo.listenerAssignment(i);
					// With -partition, only consumers assigned that partition are listed.
					if (feedId != -1 && !assignments.contains(feedId))
						continue;
					
					OutputNode assignNode = new OutputNode();
					assignNode.addChild(new OutputNode("consumergroup", assignInfo.listenerID()));
					assignNode.addChild(new OutputNode("topic", assignInfo.topic()));
					if (detail)
						assignNode.addChild(new OutputNode("assignseqnum", assignInfo.assignSeqNum()));
					// listener entry is "guid:ip:pid:consumer", the ip being an int
					String[] consumer = listenerList[i].split(":", 4);
					
					int ipAdd = Integer.parseInt(consumer[1]);
					byte[] bytes = ByteBuffer.allocate(4).putInt(ipAdd).array();
					InetAddress addr = InetAddress.getByAddress(bytes);
					if (detail)
						assignNode.addChild(new OutputNode("consumerguid", consumer[0]));
					
					assignNode.addChild(new OutputNode("consumer", consumer[3]));
					assignNode.addChild(new OutputNode("consumerip", addr.getHostAddress()));
					assignNode.addChild(new OutputNode("consumerpid", consumer[2]));
					// Joins the partition ids with commas, so [0, 2, 5] becomes "0,2,5" and an
					// empty list becomes "".
					String assignStr = "";
					boolean isFirst = true;
					for (Integer p : assignments) {
						if (isFirst) {
							assignStr = "" + p;
							isFirst = false;
						} else 
							assignStr = assignStr + "," + p;

					}
					assignNode.addChild(new OutputNode("assignment", assignStr));
					

					out.addNode(assignNode);
				}
			}


		}

		catch(CLIProcessingException e)
		{
			// Framework processing errors are reported with code 22. Every other exception,
			// including parsing and address errors, falls through to code 10003 below.
			out.addError(new OutputError(22, e.getMessage()));
		}
		catch(Exception e)
		{
			out.addError(new OutputError(10003,
					e.getMessage()));
		}
	}
}
