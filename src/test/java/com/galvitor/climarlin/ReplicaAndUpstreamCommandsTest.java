/*
 * Checks replica and upstream commands on three streams made before each test: /s1 with ttl 100,
 * and /s2 and /s3 with defaults. Replica entries list as flag rows and upstreams as "upstream="
 * rows, both paged by -start and -limit. A missing stream or entry gives code 10003, while a path
 * that is not a stream gives 22.
 */
package com.galvitor.climarlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReplicaAndUpstreamCommandsTest extends CliTestBase {

	@BeforeEach
	void createStreams() {
		run("stream create -path /s1 -ttl 100");
		run("stream create -path /s2");
		run("stream create -path /s3");
	}

	@Test
	void addThenListShowsTheFlagsGivenAndTheOthersFalse() {
		// Success prints nothing. Flags not given list as false, and networkcompression is absent
		// until it is set.
		assertEquals("", run("stream replica add -path /s1 -replica /s2 -throttle true"));
		assertEquals("replica=/s2 paused=false throttle=true networkencryption=false synchronous=false",
				run("stream replica list -path /s1"));
		// The replica must already exist as a stream.
		assertEquals("ERROR (10003) - No such stream: /s9", run("stream replica add -path /s1 -replica /s9"));
	}

	@Test
	void editChangesOnlyTheFlagsGivenAndRenamesWithNewreplica() {
		run("stream replica add -path /s1 -replica /s2 -throttle true");
		// Only the flags given change, so throttle stays true. networkcompression was not in the
		// entry, so it is appended at the end of the row.
		assertEquals("", run("stream replica edit -path /s1 -replica /s2 -synchronous true -networkcompression zlib"));
		assertEquals("replica=/s2 paused=false throttle=true networkencryption=false synchronous=true networkcompression=zlib",
				run("stream replica list -path /s1"));
		// -newreplica renames the entry and keeps its flags.
		assertEquals("", run("stream replica edit -path /s1 -replica /s2 -newreplica /s3"));
		assertTrue(run("stream replica list -path /s1").startsWith("replica=/s3 paused=false throttle=true "));
	}

	@Test
	void pauseResumeAndRemove() {
		run("stream replica add -path /s1 -replica /s2");
		assertEquals("", run("stream replica pause -path /s1 -replica /s2"));
		assertTrue(run("stream replica list -path /s1").startsWith("replica=/s2 paused=true "));
		assertEquals("", run("stream replica resume -path /s1 -replica /s2"));
		assertTrue(run("stream replica list -path /s1").startsWith("replica=/s2 paused=false "));
		assertEquals("", run("stream replica remove -path /s1 -replica /s2"));
		assertEquals("", run("stream replica list -path /s1"));
	}

	@Test
	void aReplicaThatTheStreamDoesNotHaveIsNamedInTheError() {
		for (String command : new String[] { "edit", "pause", "resume", "remove" }) {
			// The same message is expected from each of the four commands when -replica names no
			// entry of -path.
			assertEquals("ERROR (10003) - stream /s2 is not a replica of stream /s1",
					run("stream replica " + command + " -path /s1 -replica /s2"), command);
		}
	}

	@Test
	void autosetupCreatesTheReplicaAndLinksItBothWaysWhenMultimaster() {
		run("stream topic create -path /s1 -topic t -partitions 3");
		assertEquals("", run("stream replica autosetup -path /s1 -replica /s4"));
		// autosetup copies the source's descriptor (ttl 100) and its topics with their partition
		// counts into the new stream /s4.
		assertTrue(run("stream info -path /s4").contains(" numtopics=1 defaultpartitions=1 ttl=100 "));
		assertTrue(run("stream topic list -path /s4").startsWith("topic=t partitions=3 "));
		assertTrue(run("stream replica list -path /s1").startsWith("replica=/s4 "));
		// Without -multimaster the link runs one way only: /s4 gets /s1 as upstream but no replica
		// entry.
		assertEquals("upstream=/s1", run("stream upstream list -path /s4"));
		assertEquals("", run("stream replica list -path /s4"));

		assertEquals("", run("stream replica autosetup -path /s1 -replica /s5 -multimaster true"));
		assertTrue(run("stream replica list -path /s5").startsWith("replica=/s1 "));
		// Only /s5 shows, because the first autosetup did not make /s4 an upstream of /s1.
		assertEquals("upstream=/s5", run("stream upstream list -path /s1"));
	}

	@Test
	void replicaListHonoursStartAndLimit() {
		run("stream replica add -path /s1 -replica /s2");
		run("stream replica add -path /s1 -replica /s3");
		// Entries page in the order they were added: -start 1 skips /s2 and -limit 1 keeps only
		// it.
		assertTrue(run("stream replica list -path /s1 -start 1").matches("replica=/s3 [^\n]*"));
		assertTrue(run("stream replica list -path /s1 -limit 1").matches("replica=/s2 [^\n]*"));
	}

	@Test
	void upstreamAddListAndRemove() {
		assertEquals("", run("stream upstream add -path /s2 -upstream /s1"));
		run("stream upstream add -path /s2 -upstream /s3");
		assertEquals("upstream=/s1\nupstream=/s3", run("stream upstream list -path /s2"));
		assertEquals("upstream=/s3", run("stream upstream list -path /s2 -start 1 -limit 1"));
		assertEquals("upstream=/s1", run("stream upstream list -path /s2 -limit 1"));
		assertEquals("", run("stream upstream remove -path /s2 -upstream /s1"));
		assertEquals("upstream=/s3", run("stream upstream list -path /s2"));
		// A second remove of the same upstream is an error.
		assertEquals("ERROR (10003) - stream /s1 is not an upstream of stream /s2",
				run("stream upstream remove -path /s2 -upstream /s1"));
	}

	@Test
	void aPathThatIsNotAStreamIsRefused() throws IOException {
		// The file "plain" is what the path /plain resolves to.
		Files.writeString(clusterDir.resolve("plain"), "not a stream");
		assertEquals("ERROR (22) - Path /s9 is not a valid stream", run("stream replica list -path /s9"));
		assertEquals("ERROR (22) - Path /plain is not a valid stream", run("stream replica add -path /plain -replica /s1"));
		assertEquals("ERROR (22) - Path /s9 is not a valid stream", run("stream upstream list -path /s9"));
		assertEquals("ERROR (22) - Path /plain is not a valid stream", run("stream upstream add -path /plain -upstream /s1"));
		assertEquals(1, exitStatus);
	}
}
