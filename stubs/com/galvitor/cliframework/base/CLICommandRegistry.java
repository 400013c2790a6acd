package com.galvitor.cliframework.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the CLI framework: the registered top-level commands, by name.
 */
public class CLICommandRegistry {

	private static final CLICommandRegistry s_instance = new CLICommandRegistry();

	private final Map<String, CLICommand> commands = new LinkedHashMap<>();

	public static CLICommandRegistry getInstance() {
		return s_instance;
	}

	public void register(CLICommand command) {
		commands.put(command.getCommandName(), command);
	}

	/** @return the registered command of this name, or null. */
	public CLICommand getCommand(String name) {
		return commands.get(name);
	}
}
