/*
 * Singleton, created when the class loads, whose register method adds the whole stream command
 * tree to the global CLICommandRegistry.
 */
package com.galvitor.climarlin;

import com.galvitor.cliframework.base.CLICommandRegistry;
import com.galvitor.cliframework.base.CLIRegistryInterface;

public class StreamCommandsRegistry implements CLIRegistryInterface {

    private static StreamCommandsRegistry s_instance = new StreamCommandsRegistry();

    private StreamCommandsRegistry() {
    }

    /**
     * @return singleton instance of the class.
     */
    public static StreamCommandsRegistry getInstance() {
	return s_instance;
    }

    public void register() {
	CLICommandRegistry.getInstance().register(StreamCommands.streamCommands);
    }
}
