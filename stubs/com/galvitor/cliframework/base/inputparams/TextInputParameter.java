package com.galvitor.cliframework.base.inputparams;

/**
 * Stand-in for the CLI framework: a parameter with a text value.
 */
public class TextInputParameter extends BaseInputParameter {

	public TextInputParameter(String name, String description, boolean required, String defaultValue) {
		super(name, description, required, defaultValue);
	}

	@Override
	public Object parse(String value) {
		return value;
	}
}
