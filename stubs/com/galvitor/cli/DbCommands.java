package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.LocalCluster;

/**
 * Stand-in for the cluster CLI's path handling.
 */
public class DbCommands {

	/** @return a relative path under /user/<user>, an absolute one as it is. */
	public static String getTransformedPath(String path, String user) throws CLIProcessingException {
		return LocalCluster.absolute(path, user);
	}
}
