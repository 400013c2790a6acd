package com.galvitor.cliframework.base.inputparams;

/**
 * Stand-in for the CLI framework: a flag that takes no value; only its presence counts.
 */
public class NoValueInputParameter extends BaseInputParameter {

	public NoValueInputParameter(String name, String description, boolean required, Boolean defaultValue) {
		super(name, description, required, defaultValue);
	}

	@Override
	public Object parse(String value) {
		return Boolean.TRUE;
	}

	@Override
	public boolean takesValue() {
		return false;
	}
}
