package com.galvitor.cliframework.base;

/**
 * Stand-in for the CLI framework: an output that is plain text.
 */
public class TextCommandOutput extends CommandOutput {

	private final byte[] text;

	public TextCommandOutput(byte[] text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return new String(text);
	}
}
