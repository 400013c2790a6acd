/*
 * Holds a command's name, usage, class, declared parameters and subcommands. Null parameters or
 * subcommands become empty, and this stub ignores the execution type.
 */
package com.galvitor.cliframework.base;

import com.galvitor.cliframework.base.inputparams.BaseInputParameter;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the CLI framework: one command of the tree, with its declared parameters, the class
 * that runs it and its subcommands.
 */
public class CLICommand {

	public enum ExecutionTypeEnum {
		NATIVE
	}

	private final String commandName;
	private final String usage;
	private final Class<?> commandClass;
	private final Map<String, ? extends BaseInputParameter> inputParameters;
	private final CLICommand[] subCommands;
	private String shortUsage;

	public CLICommand(String commandName, String usage, Class<?> commandClass, ExecutionTypeEnum executionType,
			Map<String, ? extends BaseInputParameter> inputParameters, CLICommand[] subCommands) {
		this.commandName = commandName;
		this.usage = usage;
		this.commandClass = commandClass;
		this.inputParameters = inputParameters == null ? Collections.emptyMap() : inputParameters;
		this.subCommands = subCommands == null ? new CLICommand[0] : subCommands;
	}

	public CLICommand(String commandName, String usage, Class<?> commandClass, ExecutionTypeEnum executionType,
			CLICommand[] subCommands) {
		this(commandName, usage, commandClass, executionType, null, subCommands);
	}

	public CLICommand setShortUsage(String shortUsage) {
		this.shortUsage = shortUsage;
		return this;
	}

	public String getCommandName() {
		return commandName;
	}

	public String getUsage() {
		return usage;
	}

	public String getShortUsage() {
		return shortUsage;
	}

	public Class<?> getCommandClass() {
		return commandClass;
	}

	public Map<String, ? extends BaseInputParameter> getInputParameters() {
		return inputParameters;
	}

	public CLICommand[] getSubCommands() {
		return subCommands;
	}
}
