package com.galvitor.cliframework.base;

/**
 * Stand-in for the CLI framework: the class of a parent command, which prints the usage of its
 * subcommands.
 */
public class CLIUsageOnlyCommand extends CLIBaseClass implements CLIInterface {

	public CLIUsageOnlyCommand(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	@Override
	public CommandOutput executeRealCommand() {
		StringBuilder text = new StringBuilder();
		for (CLICommand subCommand : cliCommand.getSubCommands()) {
			text.append(text.length() == 0 ? "" : "\n").append(subCommand.getShortUsage());
		}
		return new TextCommandOutput(text.toString().getBytes());
	}
}
