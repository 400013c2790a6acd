/*
 * Checks stream create, info, edit, delete and purge. The cases cover the default values, metadata
 * copied from another stream, purging by TTL on hand-written partition stats, and relative paths
 * resolved under /user/<login>.
 */
package com.galvitor.climarlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class StreamCommandsTest extends CliTestBase {

	/**
	 * The login is expected as the owner in every default permission and as the home folder name.
	 */
	private static final String USER = System.getProperty("user.name");

	@Test
	void createThenInfoShowsTheDefaults() {
		assertTrue(run("stream create -path /s1").startsWith("Warning: produce/consume/topic permissions defaulting to creator."));
		assertEquals("path=/s1 physicalsize=0 logicalsize=0 numtopics=0 defaultpartitions=1 ttl=604800 autocreate=true"
				+ " produceperm=u:" + USER + " consumeperm=u:" + USER + " topicperm=u:" + USER + " adminperm=u:" + USER,
				run("stream info -path /s1"));
	}

	@Test
	void createWithOptionsOrCopiedMetaShowsWhatWasGivenAndNoWarning() {
		assertEquals("", run("stream create -path /s1 -ttl 100 -autocreate false -defaultpartitions 3 -compression lzf"
				+ " -produceperm p:a -consumeperm p:b -topicperm p:c -adminperm p:d"));
		String given = "numtopics=0 defaultpartitions=3 ttl=100 compression=lzf autocreate=false"
				+ " produceperm=p:a consumeperm=p:b topicperm=p:c adminperm=p:d";
		assertTrue(run("stream info -path /s1").endsWith(given));
		// -copymetafrom takes every setting of /s1, and the -ttl given overrides it (100 becomes
		// 5).
		run("stream create -path /s2 -copymetafrom /s1 -ttl 5");
		assertTrue(run("stream info -path /s2").endsWith(given.replace("ttl=100", "ttl=5")));
		assertEquals("", run("stream create -path /s3 -consumeperm u:x"));
	}

	@Test
	void createOfAnExistingStreamAndEditOfAMissingOneAreErrors() {
		run("stream create -path /s1");
		assertEquals("ERROR (10003) - Path /s1 already exists", run("stream create -path /s1"));
		assertEquals("ERROR (10003) - No such stream: /s2", run("stream edit -path /s2 -ttl 60"));
		assertEquals(1, exitStatus);
	}

	@Test
	void editChangesOnlyTheFieldsGiven() {
		run("stream create -path /s1");
		String before = run("stream info -path /s1");
		assertEquals("", run("stream edit -path /s1 -ttl 60 -compression lz4"));
		// Edited fields appear in info's order: compression right after ttl, and only once it is
		// set.
		assertEquals(before.replace("ttl=604800", "ttl=60 compression=lz4"), run("stream info -path /s1"));
	}

	@Test
	void deleteRemovesTheStream() {
		run("stream create -path /s1");
		assertEquals("", run("stream delete -path /s1"));
		assertEquals("ERROR (10003) - No such stream: /s1", run("stream info -path /s1"));
	}

	@Test
	void purgeEmptiesOnlyPartitionsOlderThanTheTtl() throws IOException {
		run("stream create -path /s1 -ttl 3600");
		run("stream topic create -path /s1 -topic t -partitions 2");
		long now = System.currentTimeMillis();
		// ttl 3600 s is 3,600,000 ms. Partition 0's newest message, at now minus 7,200,000, is
		// past it, while partition 1's, at now minus 60,000, is not.
		handWrite("/s1", "topics", "{\"t\": [" + partition(0, 7, now - 7200_000) + ", " + partition(1, 9, now - 60_000) + "]}");
		assertEquals("", run("stream purge -path /s1"));
		List<String> info = run("stream topic info -path /s1 -topic t").lines().toList();
		// The purged partition keeps maxoffset 7, but its sizes drop to 0 and its timestamps to
		// date(0).
		assertTrue(info.get(0).startsWith("partitionid=0 physicalsize=0 logicalsize=0 maxoffset=7 minoffsetacrossconsumers=0 "
				+ "mintimestamp=" + date(0) + " maxtimestamp=" + date(0)));
		assertTrue(info.get(1).startsWith("partitionid=1 physicalsize=100 logicalsize=100 maxoffset=9 "));
		// Purge reports a missing stream as "not a table", not as "No such stream".
		assertEquals("ERROR (10003) - /s2 is not a table", run("stream purge -path /s2"));
	}

	/**
	 * Sizes are fixed at 100, and minTS is one second before maxTS.
	 */
	private static String partition(int id, long maxSeq, long maxTS) {
		return "{\"feedId\": " + id + ", \"physicalSize\": 100, \"logicalSize\": 100, \"maxSeq\": " + maxSeq
				+ ", \"timeRange\": {\"minTS\": " + (maxTS - 1000) + ", \"maxTS\": " + maxTS + "}}";
	}

	@Test
	void relativePathIsTakenUnderTheUsersHome() {
		String home = "/user/" + USER + "/s1";
		run("stream create -path s1 -ttl 60");
		run("stream topic create -path s1 -topic t");
		assertTrue(run("stream info -path s1").startsWith("path=" + home + " physicalsize=0 logicalsize=0 numtopics=1 "));
		assertTrue(run("stream topic list -path s1").startsWith("topic=t partitions=1 "));
		assertEquals("", run("stream purge -path s1"));
		assertEquals("", run("stream edit -path s1 -ttl 5"));
		assertTrue(run("stream info -path " + home).contains(" ttl=5 "));
		assertEquals("", run("stream delete -path s1"));
		// After delete, the user's folder on disk is empty.
		assertEquals(0, clusterDir.resolve(home.substring(1)).getParent().toFile().list().length);
	}
}
