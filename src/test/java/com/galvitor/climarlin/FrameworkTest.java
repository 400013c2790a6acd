/*
 * Checks the command framework itself: the usage that parent commands print, and how missing,
 * malformed or unknown parameters are refused. Each refusal is also checked to leave the cluster
 * folder empty.
 */
package com.galvitor.climarlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameworkTest extends CliTestBase {

	@Test
	void parentCommandsPrintTheirSubcommandsUsage() {
		String usage = run("stream");
		// A parent command with no subcommand prints its usage and still exits with 0.
		assertEquals(0, exitStatus);
		for (String sub : new String[] { "create", "edit", "info", "delete", "purge", "topic", "cursor", "assign",
				"replica", "upstream" }) {
			assertTrue(usage.contains("stream " + sub + " "), sub);
		}
		usage = run("stream topic");
		for (String sub : new String[] { "create", "edit", "delete", "info", "list" }) {
			assertTrue(usage.contains("stream topic " + sub + " -path <path>"), sub);
		}
		// The usage of a nested parent lists only its own subcommands.
		assertFalse(usage.contains("stream create"));
	}

	@Test
	void missingRequiredParameterOrValueIsReportedWithTheUsage() {
		String out = run("stream create -ttl 5");
		assertEquals(1, exitStatus);
		// The error line comes first, then the usage, whose parameter lines carry their defaults.
		assertTrue(out.startsWith("ERROR (22) - Parameter -path is required\nusage: stream create -path <path>\n"));
		assertTrue(out.contains("\t-ttl\tTime to live in seconds. default:604800"));
		assertTrue(run("stream create -path").startsWith("ERROR (22) - Parameter -path needs a value"));
		// An empty cluster folder shows that the refusal came before anything was written.
		assertEquals(0, clusterDir.toFile().list().length);
	}

	@Test
	void valuesMustParseAsTheirDeclaredType() {
		assertTrue(run("stream topic create -path /s1 -topic t -partitions x")
				.startsWith("ERROR (22) - Invalid value x for parameter -partitions: not an integer"));
		assertTrue(run("stream create -path /s1 -ttl 1.5")
				.startsWith("ERROR (22) - Invalid value 1.5 for parameter -ttl: not a long integer"));
		assertTrue(run("stream create -path /s1 -autocreate yes")
				.startsWith("ERROR (22) - Invalid value yes for parameter -autocreate: not a boolean (true|false)"));
		// exitStatus holds only the last run, the -autocreate one.
		assertEquals(1, exitStatus);
		assertEquals(0, clusterDir.toFile().list().length);
	}

	@Test
	void unknownParameterIsRefusedByName() {
		assertTrue(run("stream create -path /s1 -foo 1").startsWith("ERROR (22) - Unknown parameter -foo\nusage:"));
		assertEquals(1, exitStatus);
		assertEquals(0, clusterDir.toFile().list().length);
	}
}
