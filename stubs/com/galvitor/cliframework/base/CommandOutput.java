/*
 * Collects a command's nodes and errors. A node prints as name=value followed by its children,
 * space-separated; an unnamed node prints only its children. An error prints as ERROR (code) -
 * description.
 */
package com.galvitor.cliframework.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CLI framework: what a command returns, a hierarchy of nodes and errors.
 */
public class CommandOutput {

	private OutputHierarchy output;

	public void setOutput(OutputHierarchy output) {
		this.output = output;
	}

	public OutputHierarchy getOutput() {
		return output;
	}

	public static class OutputHierarchy {

		private final List<OutputNode> nodes = new ArrayList<>();
		private final List<OutputError> errors = new ArrayList<>();

		public void addNode(OutputNode node) {
			nodes.add(node);
		}

		public void addError(OutputError error) {
			errors.add(error);
		}

		public List<OutputNode> getOutputNodes() {
			return nodes;
		}

		public List<OutputError> getOutputErrors() {
			return errors;
		}

		/** A named value, or an unnamed group, with child nodes; printed as name=value. */
		public static class OutputNode {

			private final String name;
			private final Object value;
			private final List<OutputNode> children = new ArrayList<>();

			public OutputNode() {
				this(null, null);
			}

			public OutputNode(String name, Object value) {
				this.name = name;
				this.value = value;
			}

			public void addChild(OutputNode child) {
				children.add(child);
			}

			@Override
			public String toString() {
				StringBuilder text = new StringBuilder(name == null ? "" : name + "=" + value);
				for (OutputNode child : children) {
					text.append(text.length() == 0 ? "" : " ").append(child);
				}
				return text.toString();
			}
		}

		public static class OutputError {

			private final int errorCode;
			private final String errorDescription;

			public OutputError(int errorCode, String errorDescription) {
				this.errorCode = errorCode;
				this.errorDescription = errorDescription;
			}

			public int getErrorCode() {
				return errorCode;
			}

			public String getErrorDescription() {
				return errorDescription;
			}

			@Override
			public String toString() {
				return "ERROR (" + errorCode + ") - " + errorDescription;
			}
		}
	}
}
