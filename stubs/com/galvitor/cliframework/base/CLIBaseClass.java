package com.galvitor.cliframework.base;

import com.galvitor.cliframework.base.inputparams.BaseInputParameter;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CLI framework's base of every command class: checks the command line against
 * the command's declared parameters and reads typed values from it.
 */
public abstract class CLIBaseClass {

	protected final ProcessedInput input;
	protected final CLICommand cliCommand;
	private String inputError;

	public CLIBaseClass(ProcessedInput input, CLICommand cliCommand) {
		this.input = input;
		this.cliCommand = cliCommand;
	}

	/**
	 * True when every name given is declared, every required parameter is given and every value
	 * parses as its parameter's type; otherwise the reason is kept for the framework to show.
	 */
	public boolean validateInput() {
		Map<String, ? extends BaseInputParameter> declared = cliCommand.getInputParameters();
		try {
			for (String name : input.getParameters().keySet()) {
				if (!declared.containsKey(name)) {
					throw new CLIProcessingException("Unknown parameter -" + name);
				}
			}
			for (Map.Entry<String, ? extends BaseInputParameter> entry : declared.entrySet()) {
				List<String> values = input.getParameters().get(entry.getKey());
				if (values == null) {
					if (entry.getValue().isRequired()) {
						throw new CLIProcessingException("Parameter -" + entry.getKey() + " is required");
					}
				} else if (values.isEmpty() && entry.getValue().takesValue()) {
					throw new CLIProcessingException("Parameter -" + entry.getKey() + " needs a value");
				} else {
					for (String value : values) {
						entry.getValue().parse(value);
					}
				}
			}
			return true;
		} catch (CLIProcessingException e) {
			inputError = e.getMessage();
			return false;
		}
	}

	/** @return why validateInput refused the command line, or null. */
	public String getInputError() {
		return inputError;
	}

	/** The value given at this index, else the parameter's declared default. */
	private Object getParamValue(String name, int index) throws CLIProcessingException {
		BaseInputParameter param = cliCommand.getInputParameters().get(name);
		List<String> values = input.getParameters().get(name);
		Object value = null;
		if (param != null) {
			value = values != null && index < values.size() ? param.parse(values.get(index)) : param.getDefaultValue();
		}
		if (value == null) {
			throw new CLIProcessingException("Parameter -" + name + " has no value");
		}
		return value;
	}

	public String getParamTextValue(String name, int index) throws CLIProcessingException {
		return (String) getParamValue(name, index);
	}

	public int getParamIntValue(String name, int index) throws CLIProcessingException {
		return (Integer) getParamValue(name, index);
	}

	public long getParamLongValue(String name, int index) throws CLIProcessingException {
		return (Long) getParamValue(name, index);
	}

	public boolean getParamBooleanValue(String name, int index) throws CLIProcessingException {
		return (Boolean) getParamValue(name, index);
	}

	/** True when the parameter is given on the command line. */
	public boolean isParamPresent(String name) {
		return input.getParameters().containsKey(name);
	}

	/** The user running the command. */
	public String getUserLoginId() throws CLIProcessingException {
		return System.getProperty("user.name");
	}
}
