package com.galvitor.cliframework.base;

/**
 * Stand-in for the CLI framework: a plug-in that registers its commands when the framework asks.
 */
public interface CLIRegistryInterface {

	void register();
}
