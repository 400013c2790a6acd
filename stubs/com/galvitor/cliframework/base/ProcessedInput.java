package com.galvitor.cliframework.base;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CLI framework: the -name value pairs of one command line, each name with the
 * values given for it (none for a parameter that takes no value).
 */
public class ProcessedInput {

	private final Map<String, List<String>> parameters;

	public ProcessedInput(Map<String, List<String>> parameters) {
		this.parameters = parameters;
	}

	public Map<String, List<String>> getParameters() {
		return parameters;
	}
}
