package com.galvitor.cliframework.base.inputparams;

import com.galvitor.cliframework.base.CLIProcessingException;

/**
 * Stand-in for the CLI framework: a parameter whose value is true or false.
 */
public class BooleanInputParameter extends BaseInputParameter {

	public BooleanInputParameter(String name, String description, boolean required, Boolean defaultValue) {
		super(name, description, required, defaultValue);
	}

	@Override
	public Object parse(String value) throws CLIProcessingException {
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.valueOf(value);
		}
		throw invalid(value, "a boolean (true|false)");
	}
}
