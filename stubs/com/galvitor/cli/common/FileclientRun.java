package com.galvitor.cli.common;

import com.galvitor.cliframework.base.CLIProcessingException;

import java.io.IOException;

/**
 * Stand-in for the cluster CLI's run-as-user wrapper: the constructor runs runAsProxyUser() at
 * once. The local cluster has no users of its own, so it runs as the process's user.
 */
public abstract class FileclientRun {

	public FileclientRun(String user) throws CLIProcessingException, IOException {
		runAsProxyUser();
	}

	public abstract void runAsProxyUser() throws CLIProcessingException, IOException;
}
