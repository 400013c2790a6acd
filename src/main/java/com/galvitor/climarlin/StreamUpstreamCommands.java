/*
 * Implements the stream upstream sub-commands add, list and remove. Static CLICommand definitions
 * declare their options and are grouped under a usage-only upstream command. executeRealCommand
 * validates the input, checks that -path names a stream, then dispatches by case-insensitive
 * command name. Each handler forwards the shared OutputHierarchy unchanged to DbUpstreamCommands.
 */
package com.galvitor.climarlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbUpstreamCommands;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class StreamUpstreamCommands extends DbUpstreamCommands {
  private static final Logger LOG = Logger.getLogger(StreamUpstreamCommands.class);

  public StreamUpstreamCommands(ProcessedInput processedInput, CLICommand cliCommand) {
    super(processedInput, cliCommand);
  }

  public String entityName() {
    return "stream";
  }

  public static final String COLUMNS_PARAM_NAME = "columns";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";

  private static final String PATH_PARAM_NAME = "path";
  private static final String UPSTREAM_PARAM_NAME = "upstream";
  private static final String PAUSED_PARAM_NAME = "paused";

  /**
   * Only -path is required. The hidden columns, output, start and limit options default to all,
   * verbose, 0 and Integer.MAX_VALUE, so those values are sent even when the user never sees or
   * sets them.
   */
  private static final CLICommand listCommand = new CLICommand(
      "list",
      "usage: stream upstream list -path <streamPath>",
      StreamUpstreamCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
              "stream path", true, null))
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
  ).setShortUsage("stream upstream list -path <streamPath>");

  /**
   * add and remove take exactly the same two options, -path and -upstream, and both are required.
   */
  private static final CLICommand addCommand = new CLICommand(
      "add",
      "usage: stream upstream add -path <streamPath> -upstream <upstreamPath>",
      StreamUpstreamCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
            "stream path", true, null))
      .put(UPSTREAM_PARAM_NAME, new TextInputParameter(UPSTREAM_PARAM_NAME,
            "upstream stream path", true, null))
      .build(),
      null
  ).setShortUsage("stream upstream add -path <streamPath> -upstream <upstreamPath>");
  
  private static final CLICommand removeCommand = new CLICommand(
      "remove",
      "usage: stream upstream remove -path <streamPath> -upstream <upstreamPath>",
      StreamUpstreamCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
              "stream path", true, null))
          .put(UPSTREAM_PARAM_NAME, new TextInputParameter(UPSTREAM_PARAM_NAME,
              "upstream stream path", true, null))
          .build(),
      null
  ).setShortUsage("stream upstream remove -path <streamPath> -upstream <upstreamPath>");
    
  /**
   * Parent command whose children are the three definitions above; it runs as CLIUsageOnlyCommand,
   * while each child names StreamUpstreamCommands as its implementing class.
   */
  public static final CLICommand upstreamCommands = new CLICommand("upstream",
      "upstream [add|list|remove]", CLIUsageOnlyCommand.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[]{
          addCommand,
          listCommand,
          removeCommand})
      .setShortUsage("stream upstream [add|list|remove]");

  /**
   * The single OutputHierarchy is shared by every return path and handler, so errors from
   * validation, the stream check or the handler all land in the returned CommandOutput.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy out = new OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    if (!super.validateInput()) {
      return output;
    }
    //first check if path is stream
    String streamPath = getParamTextValue(PATH_PARAM_NAME, 0);
    // -path is required by all three sub-commands; checking it before dispatch keeps any handler
    // from running on a path that is not a stream.
    try {
      if (StreamCommands.isStream(streamPath) == false) {
        out.addError(new OutputError(
            22,
            "Path " + streamPath + " is not a valid stream"
        ));
        return output;
      }
    } catch (CLIProcessingException e) {
      // A CLIProcessingException from the check is recorded as error 22, like a non-stream path,
      // and is not rethrown.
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
    // Matching ignores case, so "Add" selects addCommand. A name matching none of the three leaves
    // the output without errors and does nothing.
    String cname = cliCommand.getCommandName();
    if (cname.equalsIgnoreCase(addCommand.getCommandName())) {
      addUpstream(out);
    } else if (cname.equalsIgnoreCase(listCommand.getCommandName())) {
      listUpstream(out);
    } else if (cname.equalsIgnoreCase(removeCommand.getCommandName())) {
      removeUpstream(out);
    }

    return output;
  }

  /**
   * This override and the two below only forward to DbUpstreamCommands with the same hierarchy, so
   * each stream upstream action behaves exactly as the superclass does.
   */
  @Override
  protected void addUpstream(OutputHierarchy out) throws CLIProcessingException {
    super.addUpstream(out);
  }

  @Override
  protected void listUpstream(OutputHierarchy out) throws CLIProcessingException {
    super.listUpstream(out);
  }

  @Override
  protected void removeUpstream(OutputHierarchy out) throws CLIProcessingException {
    super.removeUpstream(out);
  }
}
