/*
 * Implements the stream replica sub-commands of the CLI. Static CLICommand definitions declare
 * each sub-command's options and are grouped under a usage-only replica command. When one is
 * invoked, executeRealCommand validates the input and confirms that -path names a stream. It then
 * picks the handler by comparing the invoked command name, case-insensitively, with each
 * definition's name. Every handler passes the shared OutputHierarchy unchanged to
 * DbReplicaCommands, and failures of the stream check are recorded there as error codes 22 or
 * 10003 instead of being thrown.
 */
package com.galvitor.climarlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbReplicaCommands;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class StreamReplicaCommands extends DbReplicaCommands {
  private static final Logger LOG = Logger.getLogger(StreamReplicaCommands.class);

  public StreamReplicaCommands(ProcessedInput processedInput, CLICommand cliCommand) {
    super(processedInput, cliCommand);
  }

  public String entityName() {
    return "stream";
  }

  /**
   * These four option names are public, unlike the rest, so they can be referenced from outside
   * this class; in this file they bind the hidden options of listCommand.
   */
  public static final String COLUMNS_PARAM_NAME = "columns";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";

  private static final String PATH_PARAM_NAME = "path";
  private static final String REPLICA_PARAM_NAME = "replica";
  private static final String NEWREPLICA_PARAM_NAME = "newreplica";
  private static final String PAUSED_PARAM_NAME = "paused";
  private static final String THROTTLE_PARAM_NAME = "throttle";
  private static final String ENCRYPTION_PARAM_NAME = "networkencryption";
  private static final String SYNCHRONOUS_PARAM_NAME = "synchronous";
  private static final String COMPRESSION_PARAM_NAME = "networkcompression";
  private static final String MULTI_ARG_SEP = ",";
  private static final String COLUMN_SEP = ":";
  private static final String REFRESH_PARAM_NAME = "refreshnow";
  private static final String WAIT_FOR_COMPLETION_PARAM_NAME = "waitforcompletion";
  private static final String MULTI_MASTER_PARAM_NAME = "multimaster";
  private static final String TICKET_PATH_PARAM_NAME = "ticketpath";
  
  /**
   * Only -path is required and -refreshnow defaults to false. The hidden columns, output, start
   * and limit options default to all, verbose, 0 and Integer.MAX_VALUE, so a plain list call sends
   * those values without the user seeing the options in usage.
   */
  private static final CLICommand listCommand = new CLICommand(
      "list",
      "usage: stream replica list -path <streampath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
              "stream path", true, null))
          .put(REFRESH_PARAM_NAME, new BooleanInputParameter(REFRESH_PARAM_NAME,
                  "refreshnow", false, false))
          .put(COLUMNS_PARAM_NAME, new TextInputParameter(
              COLUMNS_PARAM_NAME,
              "columns", false, "all")
              .setInvisible(true))
          .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME,
              "verbose|terse",
              false, "verbose").setInvisible(true))
          .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME,
              "start", false, 0).setInvisible(true))
          .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME,
              "limit", false, Integer.MAX_VALUE)
              .setInvisible(true))
          .build(),
      null
  ).setShortUsage("stream replica list -path <tablepath>");

  /**
   * Both -path and -replica are required and every boolean option defaults to false.
   * -networkcompression defaults to null, which the option text describes as falling back to the
   * compression setting on the stream.
   */
  private static final CLICommand addCommand = new CLICommand(
      "add",
      "usage: stream replica add -path <streamPath> -replica <replicaPath> -paused <true|false> -throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|on|lz4|lzf|zlib> ",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
            "stream path", true, null))
      .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME,
            "remote stream path", true, null))
          .put(PAUSED_PARAM_NAME, new BooleanInputParameter(PAUSED_PARAM_NAME,
              "start replication in paused state",
              false, false))
          .put(THROTTLE_PARAM_NAME, new BooleanInputParameter(THROTTLE_PARAM_NAME,
              "throttle replication operations under load",
              false, false))
          .put(ENCRYPTION_PARAM_NAME, new BooleanInputParameter(ENCRYPTION_PARAM_NAME,
              "enable on-wire encryption",
              false, false))
           .put(SYNCHRONOUS_PARAM_NAME, new BooleanInputParameter(SYNCHRONOUS_PARAM_NAME,
              "replicate to remote stream before acknowledging producers",
               false, false))
          .put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME,
              "on-wire compression type: off|lz4|lzf|zlib default: compression setting on stream",
              false, null))
      .build(),
      null
  ).setShortUsage("stream replica add -path <streamPath> -replica <replicaPath>");
  
     /**
      * Takes the options of add except -paused and adds -multimaster, which defaults to false. It
      * also has two hidden options: -waitforcompletion, which defaults to true so it is on unless
      * explicitly turned off, and -ticketpath, which defaults to null.
      */
     private static final CLICommand autoSetupCommand = new CLICommand(
      "autosetup",
      "usage: stream replica autosetup -path <streamPath> -replica <replicaPath> -multimaster <true/false>"
      + "-waitforcompletion <true/false>"
      + "-throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|lz4|lzf|zlib> "
              + "-ticketpath <path>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
            "stream path", true, null))
      .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME,
            "remote stream path", true, null))
           .put(SYNCHRONOUS_PARAM_NAME, new BooleanInputParameter(SYNCHRONOUS_PARAM_NAME,
              "replicate to remote stream before acknowledging producers",
               false, false))
                   .put(MULTI_MASTER_PARAM_NAME, new BooleanInputParameter(MULTI_MASTER_PARAM_NAME,
              "set up bi-directional replication",
               false, false))
          .put(THROTTLE_PARAM_NAME, new BooleanInputParameter(THROTTLE_PARAM_NAME,
              "throttle replication operations under load",
              false, false))
          .put(ENCRYPTION_PARAM_NAME, new BooleanInputParameter(ENCRYPTION_PARAM_NAME,
              "enable on-wire encryption",
              false, false))
          .put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME,
              "on-wire compression type: off|lz4|lzf|zlib default: compression setting on stream",
              false, null))
                      .put(WAIT_FOR_COMPLETION_PARAM_NAME, new BooleanInputParameter(WAIT_FOR_COMPLETION_PARAM_NAME, 
                "wait for completion", false, true).setInvisible(true))
                        .put(TICKET_PATH_PARAM_NAME, new TextInputParameter(TICKET_PATH_PARAM_NAME, 
                         "ticket path", false, null).setInvisible(true))

      .build(),
      null
  ).setShortUsage("stream replica autosetup -path <streamPath> -replica <replicaPath>");
  
  /**
   * Unlike add, the boolean options here default to null instead of false, so an omitted option
   * supplies no value rather than an explicit false. -newreplica is optional as well.
   */
  private static final CLICommand editCommand = new CLICommand(
      "edit",
      "usage: stream replica edit -path <streamPath> -replica <replicaPath> -newreplica <newReplicaPath> -paused <true|false> -allowallcfs <true> -throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|lz4|lzf|zlib> ",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
            "stream path", true, null))
      .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME,
            "remote stream path", true, null))
          .put(NEWREPLICA_PARAM_NAME, new TextInputParameter(NEWREPLICA_PARAM_NAME,
              "renamed stream path",
              false, null))
          .put(THROTTLE_PARAM_NAME, new BooleanInputParameter(THROTTLE_PARAM_NAME,
              "throttle replication operations under load",
              false, null))
          .put(ENCRYPTION_PARAM_NAME, new BooleanInputParameter(ENCRYPTION_PARAM_NAME,
              "enable on-wire encryption",
              false, null))
           .put(SYNCHRONOUS_PARAM_NAME, new BooleanInputParameter(SYNCHRONOUS_PARAM_NAME,
              "replicate to remote stream before acknowledging producers",
               false, null))
          .put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME,
              "on-wire compression type: off|lz4|lzf|zlib",
              false, null))
      .build(),
      null
  ).setShortUsage("stream replica edit -path <streamPath> -replica <replicaPath> -newreplica <newReplicaPath>"
          + "-paused <true|false> -allowallcfs <true> -throttle <true|false>  -synchronous <true|false> -networkencryption <true|false"
          + " -networkcompression <off|lz4|lzf|zlib>");
  
  /**
   * pause and resume declare the same two required options; they differ only in the boolean that
   * executeRealCommand passes to pauseOrResumeReplica.
   */
  private static final CLICommand pauseCommand = new CLICommand(
      "pause",
    "usage: stream replica pause -path <streamPath> -replica <replicaPath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
              "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME,
              "remote stream path", true, null))
          .build(),
      null
  ).setShortUsage("stream replica pause -path <streamPath> -replica <replicaPath>");
  
  private static final CLICommand resumeCommand = new CLICommand(
      "resume",
        "usage: stream replica resume -path <streamPath> -replica <replicaPath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
              "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME,
              "remote stream path", true, null))
          .build(),
      null
  ).setShortUsage("stream replica resume -path <streamPath> -replica <replicaPath>");
  
  private static final CLICommand removeCommand = new CLICommand(
      "remove",
      "usage: stream replica remove -path <streamPath> -replica <replicaPath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
              "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME,
              "remote stream path", true, null))
          .build(),
      null
  ).setShortUsage("stream replica remove -path <streamPath> -replica <replicaPath>");
  
  /**
   * Parent command whose children are all seven definitions above; it runs as CLIUsageOnlyCommand,
   * while each child names StreamReplicaCommands as its implementing class.
   */
  public static final CLICommand replicaCommands = new CLICommand("replica",
      "replica [add|edit|list|remove|pause|resume]", CLIUsageOnlyCommand.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[]{
          addCommand,
          editCommand,
          listCommand,
          removeCommand,
          pauseCommand,
          resumeCommand,
          autoSetupCommand}).setShortUsage("stream replica [add|edit|list|remove|pause|resume]");

  /**
   * One CommandOutput wrapping one OutputHierarchy is built first, and every early return and
   * every handler uses that same hierarchy, so the caller gets the same object back whichever path
   * is taken.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy out = new OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    // On failed base validation the output is returned at once, so neither the stream check nor
    // any handler runs.
    if (!super.validateInput()) {
      return output;
    }
    //first check if path is stream
    String streamPath = getParamTextValue(PATH_PARAM_NAME, 0);
    // Every sub-command declares -path as required, and its first value is the path checked here;
    // doing the check before dispatch means no handler runs against a path that is not a stream.
    try {
      // A false result is reported as error 22, with the rejected path in the message.
      if (StreamCommands.isStream(streamPath) == false) {
        out.addError(new OutputError(
            22,
            "Path " + streamPath + " is not a valid stream"
        ));
        return output;
      }
    } catch (CLIProcessingException e) {
      // A CLIProcessingException from the check is not rethrown; its message becomes error 22, the
      // same code used for a non-stream path.
      out.addError(new OutputError(
          22,
          e.getMessage()
      ));
      return output;
    } catch (IOException e) {
      // An I/O failure of the stream check is error 10003 and also ends the command.
      out.addError(new OutputError(
          10003,
          e.getMessage()
      ));
      return output;
    }
    // Matching ignores case, so an invoked name of "Pause" selects pauseCommand's "pause". If no
    // name matches, nothing runs and the output comes back with no error added.
    String cname = cliCommand.getCommandName();
    if (cname.equalsIgnoreCase(addCommand.getCommandName())) {
      addReplica(out);
    } else if (cname.equalsIgnoreCase(editCommand.getCommandName())) {
      editReplica(out);
    } else if (cname.equalsIgnoreCase(listCommand.getCommandName())) {
      listReplica(out);
    } else if (cname.equalsIgnoreCase(removeCommand.getCommandName())) {
      removeReplica(out);
    } else if (cname.equalsIgnoreCase(pauseCommand.getCommandName())) {
         // pause passes true and resume passes false to the one shared handler.
         pauseOrResumeReplica(out, true);
     } else if (cname.equalsIgnoreCase(resumeCommand.getCommandName())) {
      pauseOrResumeReplica(out, false);
     } else if (cname.equalsIgnoreCase(autoSetupCommand.getCommandName())) {
      autoSetup(out);
     }
return output;
  }
  
  /**
   * This and every override below only forward their arguments to the DbReplicaCommands
   * implementation, so the behaviour of each stream replica action is the superclass's.
   */
  @Override
  protected void autoSetup(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.autoSetup(out);
  }

  @Override
  protected void addReplica(OutputHierarchy out) throws CLIProcessingException {
    super.addReplica(out);
  }

  @Override
  protected void listReplica(OutputHierarchy out) throws CLIProcessingException {
    super.listReplica(out);
  }

  @Override
  protected void editReplica(OutputHierarchy out) throws CLIProcessingException {
    super.editReplica(out);
  }

  @Override
  protected void removeReplica(OutputHierarchy out) throws CLIProcessingException {
    super.removeReplica(out);
  }

  @Override
  protected void pauseOrResumeReplica(CommandOutput.OutputHierarchy out, boolean pause) throws CLIProcessingException {
    super.pauseOrResumeReplica(out, pause);
  }
 
}
