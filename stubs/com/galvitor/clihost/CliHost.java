/*
 * Words before the first dash-prefixed token pick nested subcommands, and the rest become
 * name-to-values pairs. The command's class is then built by reflection and run, and its nodes,
 * then its errors, are printed one per line. The return is 0, or 1 for an unknown command, a stray
 * argument, an input error kept by the command, or any error in the output.
 */
package com.galvitor.clihost;

import com.galvitor.climarlin.StreamCommandsRegistry;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommandRegistry;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Stand-in for the CLI framework's front end, the program that loads the stream plug-in: it
 * registers the commands, walks a command line down the registered tree, runs the command's class
 * and prints what it returns. Exit status 1 when the output holds an error.
 */
public class CliHost {

	public static void main(String[] args) {
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%p %c{1}: %m%n"), ConsoleAppender.SYSTEM_ERR));
		System.exit(run(args, System.out));
	}

	public static int run(String[] args, PrintStream out) {
		StreamCommandsRegistry.getInstance().register();
		CLICommand command = args.length == 0 ? null : CLICommandRegistry.getInstance().getCommand(args[0]);
		if (command == null) {
			out.println(new OutputError(22, "Unknown command " + String.join(" ", args)));
			return 1;
		}
		int i = 1;
		for (; i < args.length && !args[i].startsWith("-"); i++) {
			CLICommand parent = command;
			for (CLICommand subCommand : parent.getSubCommands()) {
				if (subCommand.getCommandName().equals(args[i])) {
					command = subCommand;
				}
			}
			if (command == parent) {
				out.println(new OutputError(22, "Unknown command " + args[i]));
				return 1;
			}
		}
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				out.println(new OutputError(22, "Unexpected argument " + args[i]));
				return 1;
			}
			String name = args[i].substring(1);
			BaseInputParameter declared = command.getInputParameters().get(name);
			List<String> values = params.computeIfAbsent(name, n -> new ArrayList<>());
			if ((declared == null || declared.takesValue()) && i + 1 < args.length) {
				values.add(args[++i]);
			}
		}
		try {
			Object instance = command.getCommandClass()
					.getConstructor(ProcessedInput.class, CLICommand.class)
					.newInstance(new ProcessedInput(params), command);
			CommandOutput output = ((CLIInterface) instance).executeRealCommand();
			String inputError = ((CLIBaseClass) instance).getInputError();
			if (inputError != null) {
				out.println(new OutputError(22, inputError));
				printUsage(command, out);
				return 1;
			}
			if (output instanceof TextCommandOutput) {
				out.println(output);
				return 0;
			}
			for (OutputNode node : output.getOutput().getOutputNodes()) {
				out.println(node);
			}
			for (OutputError error : output.getOutput().getOutputErrors()) {
				out.println(error);
			}
			return output.getOutput().getOutputErrors().isEmpty() ? 0 : 1;
		} catch (CLIProcessingException e) {
			out.println(new OutputError(10003, e.getMessage()));
			return 1;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot run " + command.getCommandClass(), e);
		}
	}

	private static void printUsage(CLICommand command, PrintStream out) {
		out.println(command.getUsage());
		for (Map.Entry<String, ? extends BaseInputParameter> param : command.getInputParameters().entrySet()) {
			if (!param.getValue().isInvisible()) {
				out.println("\t-" + param.getKey() + "\t" + param.getValue().getDescription()
						+ (param.getValue().isRequired() ? " (required)" : ""));
			}
		}
	}
}
