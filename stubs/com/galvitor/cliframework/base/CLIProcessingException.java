package com.galvitor.cliframework.base;

/**
 * Stand-in for the CLI framework's checked exception: a command that cannot go on.
 */
public class CLIProcessingException extends Exception {

	public CLIProcessingException(String message) {
		super(message);
	}
}
