package com.galvitor.cliframework.base.inputparams;

import com.galvitor.cliframework.base.CLIProcessingException;

/**
 * Stand-in for the CLI framework: a declared parameter of a command, with its type, whether it is
 * required, its default and whether usage shows it.
 */
public abstract class BaseInputParameter {

	private final String name;
	private final String description;
	private final boolean required;
	private final Object defaultValue;
	private boolean invisible;

	protected BaseInputParameter(String name, String description, boolean required, Object defaultValue) {
		this.name = name;
		this.description = description;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	/** @return the value as this parameter's type; the exception says why it is none. */
	public abstract Object parse(String value) throws CLIProcessingException;

	protected CLIProcessingException invalid(String value, String type) {
		return new CLIProcessingException("Invalid value " + value + " for parameter -" + name + ": not " + type);
	}

	public boolean takesValue() {
		return true;
	}

	public BaseInputParameter setInvisible(boolean invisible) {
		this.invisible = invisible;
		return this;
	}

	public boolean isInvisible() {
		return invisible;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
