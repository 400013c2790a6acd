/*
 * Defines the CLI "stream" command tree and runs its create, edit, info, delete and purge
 * subcommands. Each subcommand is a static CLICommand that lists its parameters.
 * executeRealCommand validates the input and then dispatches on the command name to one handler.
 * Most handlers resolve the given path with DbCommands.getTransformedPath, build a stream
 * descriptor from whichever options are present, and make the admin call inside an anonymous
 * FileclientRun for the login user. Failures are added to the output hierarchy, with code 22 for
 * CLIProcessingException and 10003 for any other exception.
 */
package com.galvitor.climarlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbCommands;
import com.galvitor.cli.DbRegionCommands;
import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.table.TabletStats;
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
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.marlin.admin.MStreamDescriptor;
import com.galvitor.fs.marlin.admin.MarlinAdmin;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class StreamCommands extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(StreamCommands.class);

    /**
     * These parameter keys are used in three places: the command definitions, the handlers'
     * getParam/isParamPresent lookups, and the node names in info output. Renaming one therefore
     * changes the CLI flag and the reported field together.
     */
    private static final String PATH_PARAM_NAME = "path";
    private static final String TTL_PARAM_NAME = "ttl";
    private static final String AUTO_CREATE_TOPICS_PARAM_NAME = "autocreate";
    private static final String DEFAULT_PARTITIONS = "defaultpartitions";
    private static final String COMPRESSION_PARAM_NAME = "compression";
    private static final String PRODUCE_PERM_PARAM_NAME = "produceperm";
    private static final String LISTEN_PERM_PARAM_NAME = "consumeperm";
    private static final String TOPIC_PERM_PARAM_NAME = "topicperm";
    private static final String ADMIN_PERM_PARAM_NAME = "adminperm";
    private static final String COPY_META_FROM_PARAM_NAME = "copymetafrom";
    private static final String NTHREADS_PARAM_NAME = "nthreads";

    /**
     * Only path is required. The other options have no default value here, so handlers see them
     * only through isParamPresent. The defaults named in the help texts are not applied anywhere
     * in this class.
     */
    private static final CLICommand createCommand = new CLICommand(
	    "create",
	    "usage: stream create -path <path>",
	    StreamCommands.class,
	    CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder()
	    .put(PATH_PARAM_NAME,
		    new TextInputParameter(
			    PATH_PARAM_NAME,
			    "Stream Path",
			    true,
			    null))
	    .put(TTL_PARAM_NAME,
		    new LongInputParameter(
			    TTL_PARAM_NAME,
			    "Time to live in seconds. default:604800",
			    false,
			    null))
	    .put(AUTO_CREATE_TOPICS_PARAM_NAME,
		    new BooleanInputParameter(
			    AUTO_CREATE_TOPICS_PARAM_NAME,
			    "Auto create topics. default:true",
			    false,
			    null))
	    .put(DEFAULT_PARTITIONS,
		    new IntegerInputParameter(
			    DEFAULT_PARTITIONS,
			    "Default partitions per topic. default:1",
			    false,
			    null))
            .put(COMPRESSION_PARAM_NAME,
                    new TextInputParameter(
                            COMPRESSION_PARAM_NAME,
                            "off|lz4|lzf|zlib. default:inherit from parent directory",
                            false,
                            null))
	    .put(PRODUCE_PERM_PARAM_NAME,
		    new TextInputParameter(
			    PRODUCE_PERM_PARAM_NAME,
			    "Producer access control expression. default u:creator",
			    false,
			    null))
	    .put(LISTEN_PERM_PARAM_NAME,
		    new TextInputParameter(
			    LISTEN_PERM_PARAM_NAME,
			    "Consumer access control expression. default u:creator",
			    false,
			    null))
	    .put(TOPIC_PERM_PARAM_NAME,
		    new TextInputParameter(
			    TOPIC_PERM_PARAM_NAME,
			    "Topic CRUD access control expression. default u:creator",
			    false,
			    null))
	    .put(ADMIN_PERM_PARAM_NAME,
		    new TextInputParameter(
			    ADMIN_PERM_PARAM_NAME,
			    "Stream administration access control expression. default u:creator",
			    false,
			    null))
	    .put(COPY_META_FROM_PARAM_NAME,
		    new TextInputParameter(
			    COPY_META_FROM_PARAM_NAME,
			    "Stream to copy attributes from. default:none",
			    false,
			    null))
            .build(),
            null)
    	    .setShortUsage("stream create -path <path>");

    /**
     * Takes the same options as create, minus copymetafrom, so an edit cannot copy attributes from
     * another stream.
     */
    private static final CLICommand editCommand = new CLICommand( "edit", "usage: stream edit -path <path>",
		    StreamCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
		    new ImmutableMap.Builder()
		    .put(PATH_PARAM_NAME,
			    new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
		    .put(TTL_PARAM_NAME,
			    new LongInputParameter(TTL_PARAM_NAME, "Time to live in seconds", false, null))
		    .put(AUTO_CREATE_TOPICS_PARAM_NAME,
			    new BooleanInputParameter(AUTO_CREATE_TOPICS_PARAM_NAME, "Auto create topics", false, null))
		    .put(DEFAULT_PARTITIONS,
			    new IntegerInputParameter(DEFAULT_PARTITIONS, "Default partitions per topic", false, null))
		    .put(COMPRESSION_PARAM_NAME,
			    new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lz4|lzf|zlib", false, null))
		    .put(PRODUCE_PERM_PARAM_NAME,
			    new TextInputParameter(PRODUCE_PERM_PARAM_NAME,
				    "Producer access control expression. default u:creator",
				    false, null))
		    .put(LISTEN_PERM_PARAM_NAME,
			    new TextInputParameter(LISTEN_PERM_PARAM_NAME,
				    "Consumer access control expression. default u:creator",
				    false, null))
		    .put(TOPIC_PERM_PARAM_NAME,
			    new TextInputParameter(TOPIC_PERM_PARAM_NAME,
				    "Topic CRUD access control expression. default u:creator",
				    false, null))
		    .put(ADMIN_PERM_PARAM_NAME,
			    new TextInputParameter(ADMIN_PERM_PARAM_NAME,
				    "Stream administration access control expression. default u:creator",
				    false, null))
		    .build(),
		    null)
	    .setShortUsage("stream edit -path <path>");

    /**
     * Takes only the path; every reported value is looked up at run time.
     */
    private static final CLICommand infoCommand = new CLICommand( "info", "usage: stream info -path <path>",
		    StreamCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
		    new ImmutableMap.Builder()
		    .put(PATH_PARAM_NAME,
			    new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
		    .build(),
		    null)
	    .setShortUsage("stream info -path <path>");

    private static final CLICommand deleteCommand = new CLICommand( "delete",
		    "usage: stream delete -path <path>",
		    StreamCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
		    new ImmutableMap.Builder()
		    .put(PATH_PARAM_NAME,
			    new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
		    .build(),
		    null)
	    .setShortUsage("stream delete -path <path>");

    /**
     * nthreads is the only option with a default (16), and it is hidden from usage. Because of
     * that default, purgeStream reads it without first checking isParamPresent.
     */
    private static final CLICommand purgeCommand = new CLICommand( "purge", "usage: stream purge -path <path>",
		    StreamCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
		    new ImmutableMap.Builder()
		    .put(PATH_PARAM_NAME,
			    new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
		    .put(NTHREADS_PARAM_NAME,
			    new IntegerInputParameter(NTHREADS_PARAM_NAME, "number of parallel threads", false, 16).setInvisible(true))
		    .build(),
		    null)
	    .setShortUsage("stream purge -path <path>");

    /**
     * Root "stream" node, and the one that StreamCommandsRegistry registers. Bare invocation goes
     * to CLIUsageOnlyCommand. Its children are the five subcommands defined here plus the command
     * trees exposed by the sibling topic, cursor, assign, replica and upstream classes.
     */
    public static final CLICommand streamCommands = new CLICommand( "stream",
		    "stream",
		    CLIUsageOnlyCommand.class,
		    CLICommand.ExecutionTypeEnum.NATIVE,
		    new CLICommand[] {
			    createCommand,
			    editCommand,
			    infoCommand,
			    deleteCommand,
			    purgeCommand,
			    TopicCommands.topicCommands,
			    CursorCommands.cursorCommands,
			    AssignCommands.assignCommands,
			    StreamReplicaCommands.replicaCommands,
			    StreamUpstreamCommands.upstreamCommands
		    })
	    .setShortUsage("stream [create|edit|info|delete|topic|cursor|replica|upstream]");

    public StreamCommands(ProcessedInput input, CLICommand cliCommand) {
	super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
	// This empty output is what the caller receives when validation fails or the command name
	// matches no handler.
	OutputHierarchy out = new OutputHierarchy();
	CommandOutput output = new CommandOutput();
	output.setOutput(out);

	// If validation fails, no handler runs and the empty output is returned as it stands.
	if (!super.validateInput()) {
	    return output;
	}

	String cmdName = cliCommand.getCommandName();
	// Names are compared without regard to case. create returns its own CommandOutput because it
	// may replace the result with a text warning; the other handlers write into the shared out.
	if (cmdName.equalsIgnoreCase(createCommand.getCommandName())) {
	    return createStream();
	} else if (cmdName.equalsIgnoreCase(editCommand.getCommandName())) {
	    editStream(out);
	} else if (cmdName.equalsIgnoreCase(infoCommand.getCommandName())) {
	    infoStream(out);
	} else if (cmdName.equalsIgnoreCase(deleteCommand.getCommandName())) {
	    deleteStream(out);
	} else if (cmdName.equalsIgnoreCase(purgeCommand.getCommandName())) {
	    purgeStream(out);
	}

	return output;
    }

    /**
     * Builds a descriptor for a new stream and creates the stream as the login user. With
     * copymetafrom, the starting descriptor is the stored descriptor of that stream, so its
     * settings are kept unless an explicit option below overrides them. On success, the result is
     * an empty hierarchy if any permission option was given; otherwise it is a text warning.
     * Errors are added to this method's own out and returned instead.
     */
    private CommandOutput createStream() throws CLIProcessingException {
	OutputHierarchy out = new OutputHierarchy();
	CommandOutput output = new CommandOutput();
	output.setOutput(out);

	try {
	    String user = getUserLoginId();
	    String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			// Only the target path goes through getTransformedPath; the copymetafrom value below
			// is passed to getStreamDescriptor exactly as typed.
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
	    final Configuration conf = new Configuration();
	    MStreamDescriptor sdesc;
	    if (LOG.isDebugEnabled()) {
		LOG.debug("begin creating stream=" + path + " user=" + user);
	    }

	    if (isParamPresent(COPY_META_FROM_PARAM_NAME)) {
		String copyFrom = getParamTextValue(COPY_META_FROM_PARAM_NAME, 0);
		sdesc = getStreamDescriptor(copyFrom);
	    } else {
		sdesc = new MStreamDescriptor();
	    }

	    if (isParamPresent(DEFAULT_PARTITIONS)) {
		int val = getParamIntValue(DEFAULT_PARTITIONS, 0);
		sdesc.setDefaultPartitions(val);
	    }

	    if (isParamPresent(TTL_PARAM_NAME)) {
		long ttl = getParamLongValue(TTL_PARAM_NAME, 0);
		sdesc.setTimeToLiveSec(ttl);
	    }

	    if (isParamPresent(COMPRESSION_PARAM_NAME)) {
		String ctype = getParamTextValue(COMPRESSION_PARAM_NAME, 0);
		sdesc.setCompressionAlgo(ctype);
	    }

	    if (isParamPresent(AUTO_CREATE_TOPICS_PARAM_NAME)) {
		boolean val = getParamBooleanValue(AUTO_CREATE_TOPICS_PARAM_NAME, 0);
		sdesc.setAutoCreateTopics(val);
	    }

	    // Any one of the four permission options sets this flag, and one is enough to suppress the
	    // warning returned at the end.
	    boolean permsSpecified = false;
	    if (isParamPresent(PRODUCE_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(PRODUCE_PERM_PARAM_NAME, 0);
		sdesc.setProducePerms(perms);
		permsSpecified = true;
	    }

	    if (isParamPresent(LISTEN_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(LISTEN_PERM_PARAM_NAME, 0);
		sdesc.setListenPerms(perms);
		permsSpecified = true;
	    }

	    if (isParamPresent(TOPIC_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(TOPIC_PERM_PARAM_NAME, 0);
		sdesc.setTopicPerms(perms);
		permsSpecified = true;
	    }

	    if (isParamPresent(ADMIN_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(ADMIN_PERM_PARAM_NAME, 0);
		sdesc.setAdminPerms(perms);
		permsSpecified = true;
	    }

	    // The creation runs in runAsProxyUser for the login user. Any failure is logged and
	    // rethrown, so it reaches the outer catch clauses and is turned into an output error.
	    new FileclientRun(user) {
		public void runAsProxyUser() throws CLIProcessingException, IOException {
		    try {
			MarlinAdmin madmin = new MarlinAdmin(conf);
			madmin.createStream(path, sdesc);
		    } catch (Exception e) {
			LOG.error("createStream failed : "+e);
			throw e;
		    }
		}
	    };

	    // This check is reached only after the create call above has returned without an
	    // exception.
	    if (permsSpecified) {
		return output;
	    }
	    // The warning embeds the resolved path, so the suggested edit command targets the stream
	    // that was just created.
	    return new TextCommandOutput(("Warning: produce/consume/topic permissions defaulting to creator." +
		    " To change, execute 'maprcli stream edit -path " + path +
		    " -produceperm p -consumeperm p -topicperm p'").getBytes());

	} catch (CLIProcessingException e) {
	    // A CLIProcessingException is reported with code 22 and its message.
	    out.addError(new OutputError(22, e.getMessage()));
	} catch (Exception e) {
	    out.addError(new OutputError(10003, e.getMessage()));
	}

	return output;
    }

    /**
     * Starts from an empty descriptor, not from the stream's current one. Only options present on
     * the command line are set in it before it is passed to editStream. Errors are added to the
     * caller's out, and nothing is returned.
     */
    private void editStream(OutputHierarchy out) throws CLIProcessingException {
	try {
	    String user = getUserLoginId();
	    String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
	    final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
	    final Configuration conf = new Configuration();
	    MStreamDescriptor sdesc = new MStreamDescriptor();
	    if (LOG.isDebugEnabled()) {
		LOG.debug("begin editing stream=" + path + " user=" + user);
	    }

	    if (isParamPresent(DEFAULT_PARTITIONS)) {
		int val = getParamIntValue(DEFAULT_PARTITIONS, 0);
		sdesc.setDefaultPartitions(val);
	    }

	    if (isParamPresent(TTL_PARAM_NAME)) {
		long ttl = getParamLongValue(TTL_PARAM_NAME, 0);
		sdesc.setTimeToLiveSec(ttl);
	    }

	    if (isParamPresent(COMPRESSION_PARAM_NAME)) {
		String ctype = getParamTextValue(COMPRESSION_PARAM_NAME, 0);
		sdesc.setCompressionAlgo(ctype);
	    }

	    if (isParamPresent(AUTO_CREATE_TOPICS_PARAM_NAME)) {
		boolean val = getParamBooleanValue(AUTO_CREATE_TOPICS_PARAM_NAME, 0);
		sdesc.setAutoCreateTopics(val);
	    }

	    if (isParamPresent(PRODUCE_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(PRODUCE_PERM_PARAM_NAME, 0);
		sdesc.setProducePerms(perms);
	    }

	    if (isParamPresent(LISTEN_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(LISTEN_PERM_PARAM_NAME, 0);
		sdesc.setListenPerms(perms);
	    }

	    if (isParamPresent(TOPIC_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(TOPIC_PERM_PARAM_NAME, 0);
		sdesc.setTopicPerms(perms);
	    }

	    if (isParamPresent(ADMIN_PERM_PARAM_NAME)) {
		String perms = getParamTextValue(ADMIN_PERM_PARAM_NAME, 0);
		sdesc.setAdminPerms(perms);
	    }

	    // The edit runs for the login user. Failures are logged and rethrown to the catch clauses
	    // below.
	    new FileclientRun(user) {
		public void runAsProxyUser() throws CLIProcessingException, IOException {
		    try {
			MarlinAdmin madmin = new MarlinAdmin(conf);
			madmin.editStream(path, sdesc);
		    } catch (Exception e) {
			LOG.error("editStream failed : "+e);
			throw e;
		    }
		}
	    };
	} catch (CLIProcessingException e) {
	    out.addError(new OutputError(22, e.getMessage()));
	} catch (Exception e) {
	    out.addError(new OutputError(10003, e.getMessage()));
	}

	return;
    }

    /**
     * Fetches the stored descriptor of path for the login user. The result leaves the anonymous
     * FileclientRun through the final sdList, because the inner method cannot assign a local, and
     * it is read as soon as that object is constructed. Any failure is rethrown as an IOException
     * carrying only the message. Callers therefore report it with code 10003, not 22.
     */
    private MStreamDescriptor getStreamDescriptor(final String path) throws CLIProcessingException, IOException {
	final List<MStreamDescriptor> sdList = new ArrayList<MStreamDescriptor>();
	String user = getUserLoginId();
	final Configuration conf = new Configuration();
	new FileclientRun(user) {
	    public void runAsProxyUser() throws CLIProcessingException, IOException {
		try {
		    MarlinAdmin madmin = new MarlinAdmin(conf);
		    MStreamDescriptor sdesc = madmin.getStreamDescriptor(path);
		    sdList.add(sdesc);
		} catch (Exception e) {
		    LOG.error("getting stream info for stream " + path + " failed: " + e);
		    throw new IOException(e.getMessage());
		}
	    }
	};

	return sdList.get(0);
    }

    /**
     * Reports a stream's path, physical and logical size, topic count and the settings stored in
     * its descriptor. The data comes from three separate lookups: descriptor, topic count and
     * per-tablet space usage. Only the descriptor and topic-count lookups can fail the command.
     * Tablet failures are logged and skipped, so the command still succeeds, with sizes summed
     * only over tablets that returned usage.
     */
    private void infoStream(OutputHierarchy out) throws CLIProcessingException {
	try {
	    String user = getUserLoginId();
	    String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
			final Configuration conf = new Configuration();
	    // Carries the topic count out of the anonymous FileclientRun, in the same way sdList does
	    // in getStreamDescriptor.
	    final List<Integer> ntopicsList = new ArrayList<Integer>();
	    if (LOG.isDebugEnabled()) {
		LOG.debug("begin info stream=" + path + " user=" + user);
	    }

	    // The descriptor is fetched before the topic count, so a missing or unreadable stream
	    // fails here with code 10003.
	    final MStreamDescriptor sdesc = getStreamDescriptor(path);
	    new FileclientRun(user) {
		public void runAsProxyUser() throws CLIProcessingException, IOException {
		    try {
			MarlinAdmin madmin = new MarlinAdmin(conf);
			int ntopics = madmin.countTopics(path);
			ntopicsList.add(ntopics);
		    } catch (Exception e) {
			LOG.error("getting count of topics failed : "+e);
			throw e;
		    }
		}
	    };

	    int ntopics = ntopicsList.get(0);

					long physicalSize = 0;
					long logicalSize = 0;
	    // Tablet errors go to the scratch hierarchy tmpOut rather than to out. They are never
	    // shown to the user; only the first one is logged.
	    TabletStats tabletStats = new TabletStats(path, getUserLoginId());
	    OutputHierarchy tmpOut = new OutputHierarchy();
	    List<Dbserver.TabletDesc> tablets = tabletStats.getTablets(tmpOut, 0, Integer.MAX_VALUE);
	    if (tablets == null) {
		if ((tmpOut.getOutputErrors() != null) && (tmpOut.getOutputErrors().size() > 0))
		    LOG.error("Error fetching regions for stream " + streamName + " : " +
			    tmpOut.getOutputErrors().get(0).getErrorDescription());
		else
		    LOG.error("Error fetching regions for stream " + streamName);
		// A null tablet list is treated as empty, so both sizes are reported as 0 rather than the
		// command failing.
		tablets = new ArrayList<Dbserver.TabletDesc>();
	    }

	    for (Dbserver.TabletDesc tablet : tablets) {
		try {
		    Dbserver.TabletStatResponse tsr =
			    tabletStats.getTabletStatResponse(tablet);
		    if ((tsr != null) && (tsr.hasUsage())) {
			Dbserver.SpaceUsage su = tsr.getUsage();
			// Each block counts as 8192 bytes. For example, usage of 10 physical and 25 logical
			// blocks adds 81920 to physicalSize and 204800 to logicalSize. The arithmetic is done
			// in long.
			long blockSize = 8192L;
			physicalSize += (su.getNumPhysicalBlocks() * blockSize);
			logicalSize += (su.getNumLogicalBlocks() * blockSize);
		    }
		} catch (Exception e) {
		    // A stat failure on one tablet skips only that tablet; the loop continues with the
		    // rest.
		    LOG.error("Error fetching region stats for stream " + streamName, e);
		}
	    }

					// Nodes are added in a fixed order: path, physicalsize, logicalsize and
					// numtopics, followed by each descriptor setting the stream has. The setting
					// nodes use the same keys as the create and edit options.
					OutputNode streamNode = new OutputNode();
		    streamNode.addChild(new OutputNode(PATH_PARAM_NAME, path));
					streamNode.addChild(new OutputNode("physicalsize",physicalSize));
					streamNode.addChild(new OutputNode("logicalsize",logicalSize));

	    streamNode.addChild(new OutputNode("numtopics", ntopics));
	    // Each has-check keeps settings the descriptor does not carry out of the output
	    // altogether, rather than printing a default value.
	    if (sdesc.hasDefaultPartitions()) {
		streamNode.addChild(new OutputNode(
			DEFAULT_PARTITIONS, sdesc.getDefaultPartitions()));
	    }

	    if (sdesc.hasTimeToLiveSec()) {
		streamNode.addChild(new OutputNode(
			TTL_PARAM_NAME, sdesc.getTimeToLiveSec()));
	    }

	    if (sdesc.hasCompressionAlgo()) {
		streamNode.addChild(new OutputNode(
			COMPRESSION_PARAM_NAME, sdesc.getCompressionAlgo()));
	    }

	    if (sdesc.hasAutoCreateTopics()) {
		streamNode.addChild(new OutputNode(
			AUTO_CREATE_TOPICS_PARAM_NAME, sdesc.getAutoCreateTopics()));
	    }

	    if (sdesc.hasProducePerms()) {
		streamNode.addChild(new OutputNode(
			PRODUCE_PERM_PARAM_NAME, sdesc.getProducePerms()));
	    }

	    if (sdesc.hasListenPerms()) {
		streamNode.addChild(new OutputNode(
			LISTEN_PERM_PARAM_NAME, sdesc.getListenPerms()));
	    }

	    if (sdesc.hasTopicPerms()) {
		streamNode.addChild(new OutputNode(
			TOPIC_PERM_PARAM_NAME, sdesc.getTopicPerms()));
	    }

	    if (sdesc.hasAdminPerms()) {
		streamNode.addChild(new OutputNode(
			ADMIN_PERM_PARAM_NAME, sdesc.getAdminPerms()));
	    }

	    out.addNode(streamNode);
	} catch (CLIProcessingException e) {
	    out.addError(new OutputError(22, e.getMessage()));
	} catch (Exception e) {
	    out.addError(new OutputError(10003, e.getMessage()));
	}

	return;
    }

    /**
     * Deletes the stream at the resolved path for the login user. Failures are logged, rethrown
     * inside the FileclientRun and turned into output errors below.
     */
    private void deleteStream(OutputHierarchy out) throws CLIProcessingException {
	try {
	    String user = getUserLoginId();
	    String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
	    final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
	    final Configuration conf = new Configuration();
	    if (LOG.isDebugEnabled()) {
		LOG.debug("begin deleting stream=" + path + " user=" + user);
	    }

	    new FileclientRun(user) {
		public void runAsProxyUser() throws CLIProcessingException, IOException {
		    try {
			MarlinAdmin madmin = new MarlinAdmin(conf);
			madmin.deleteStream(path);
		    } catch (Exception e) {
			LOG.error("deleteStream failed : "+e);
			throw e;
		    }
		}
	    };
	} catch (CLIProcessingException e) {
	    out.addError(new OutputError(22, e.getMessage()));
	} catch (Exception e) {
	    out.addError(new OutputError(10003, e.getMessage()));
	}

	return;
    }

    /**
     * Calls DbRegionCommands.packAllRegionsOfTable with the TTL forced-compaction type and
     * nthreads. Unlike the other handlers, it passes the untransformed streamName. A returned
     * error is added to out only if its code is nonzero.
     */
    private void purgeStream(OutputHierarchy out) throws CLIProcessingException {
	try {
	    String user = getUserLoginId();
	    String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
			final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
	    if (LOG.isDebugEnabled()) {
		LOG.debug("begin purging stream=" + path + " user=" + user);
	    }

	    int nthreads = getParamIntValue(NTHREADS_PARAM_NAME, 0);
	    // Passes the compaction type as its protobuf enum number.
	    int ctype = Dbserver.ForcedCompactionType.ForcedCompactionTTL.getNumber();
	    OutputError err = DbRegionCommands.packAllRegionsOfTable(
		    streamName, ctype, nthreads, getUserLoginId());
	    if ((err != null) && (err.getErrorCode() != 0)) {
		out.addError(err);
	    }
	} catch (Exception e) {
	    out.addError(new OutputError(10003, e.getMessage()));
	    throw e;
	}
    }

    /**
     * Returns true only when pathName is a table whose attributes mark it as a Marlin table. For a
     * path that is not a table, it returns false before reading any table properties. The name is
     * used as given, without getTransformedPath.
     */
    public static boolean isStream(String pathName) throws IOException, CLIProcessingException {
	MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
	Path path = new Path(pathName);
	if (!mfs.isTable(path)) {
	    return false;
	}
	TableProperties tableProp = mfs.getTableProperties(path);
			if (tableProp.getAttr().getIsMarlinTable() == false) {
			    return false;
			}
	return true;
    }


    /**
     * Formats epoch milliseconds as year-month-day, a literal T, the time with milliseconds, and a
     * numeric zone offset, in the JVM's default time zone. A new SimpleDateFormat is built on each
     * call because instances of that class keep mutable state and must not be shared between
     * threads.
     */
    public static String millisToDate(long millisSinceEpoch) {

				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	return format.format(new Date(millisSinceEpoch));
    }
}
