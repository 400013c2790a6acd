package com.galvitor.cliframework.base.inputparams;

import com.galvitor.cliframework.base.CLIProcessingException;

/**
 * Stand-in for the CLI framework: a parameter with a long integer value.
 */
public class LongInputParameter extends BaseInputParameter {

	public LongInputParameter(String name, String description, boolean required, Long defaultValue) {
		super(name, description, required, defaultValue);
	}

	@Override
	public Object parse(String value) throws CLIProcessingException {
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			throw invalid(value, "a long integer");
		}
	}
}
