package com.galvitor.climarlin;

import com.galvitor.clihost.CliHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs command lines through the host front end, on a fresh cluster folder for each test.
 */
abstract class CliTestBase {

	@TempDir
	Path clusterDir;

	int exitStatus;

	@BeforeEach
	void pointClusterAtTempDir() {
		System.setProperty("cluster.dir", clusterDir.toString());
	}

	/** @return what the command line printed, without the last line break. */
	String run(String commandLine) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		exitStatus = CliHost.run(commandLine.split(" "), new PrintStream(bytes, true));
		return bytes.toString().strip();
	}

	/** Replaces one member of a stream's file, as a person editing it by hand. */
	void handWrite(String stream, String member, String json) throws IOException {
		Path file = clusterDir.resolve(stream.substring(1));
		JsonObject record = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		record.add(member, JsonParser.parseString(json));
		Files.writeString(file, record.toString());
	}

	static String date(long millis) {
		return StreamCommands.millisToDate(millis);
	}
}
