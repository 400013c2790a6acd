/*
 * Parses with Integer.valueOf, so text that is not a number, or is out of int range, becomes the
 * invalid-value error.
 */
package com.galvitor.cliframework.base.inputparams;

import com.galvitor.cliframework.base.CLIProcessingException;

/**
 * Stand-in for the CLI framework: a parameter with an integer value.
 */
public class IntegerInputParameter extends BaseInputParameter {

	public IntegerInputParameter(String name, String description, boolean required, Integer defaultValue) {
		super(name, description, required, defaultValue);
	}

	@Override
	public Object parse(String value) throws CLIProcessingException {
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw invalid(value, "an integer");
		}
	}
}
