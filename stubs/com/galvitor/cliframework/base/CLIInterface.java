package com.galvitor.cliframework.base;

/**
 * Stand-in for the CLI framework: what the framework runs for a typed command line.
 */
public interface CLIInterface {

	CommandOutput executeRealCommand() throws CLIProcessingException;
}
