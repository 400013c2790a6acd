/*
 * Runs the cursor and assign listings, and cursor deletion, against one stream whose positions are
 * written straight into its file. The @BeforeEach method creates /s1 with topic t1 of two
 * partitions and t2 of one. It then replaces the "topics", "cursors" and "assigns" members with
 * JSON built by the two helpers, so every expected row below follows from those fixed numbers.
 */
package com.galvitor.climarlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CursorAndAssignCommandsTest extends CliTestBase {

	@BeforeEach
	void streamWithHandWrittenCursorsAndAssigns() throws IOException {
		run("stream create -path /s1");
		run("stream topic create -path /s1 -topic t1 -partitions 2");
		run("stream topic create -path /s1 -topic t2");
		// Replaces the whole "topics" member, so the stats of the partitions made by the commands
		// above are dropped in favour of these maxSeq and maxTS values.
		handWrite("/s1", "topics", "{\"t1\": [" + partition(0, 50, 5000) + ", " + partition(1, 9, 7000) + "],"
				+ " \"t2\": [" + partition(0, 3, 4000) + "]}");
		// Four cursors: g1 on both partitions of t1, and g2 on t1 partition 0 and on t2 partition
		// 0, in that order.
		handWrite("/s1", "cursors", "[" + cursor("g1", "t1", 0, 40, 3000) + ", " + cursor("g1", "t1", 1, 5, 6500) + ", "
				+ cursor("g2", "t1", 0, 30, 2500) + ", " + cursor("g2", "t2", 0, 2, 3900) + "]");
		handWrite("/s1", "assigns", "[{\"listenerID\": \"g1\", \"topic\": \"t1\", \"assignSeqNum\": 4,"
				+ " \"listeners\": [\"ga:2130706433:1234:c1\", \"gb:-1062731519:99:c:2\"], \"assignments\": [[0, 2, 5], [1]]},"
				+ " {\"listenerID\": \"g2\", \"topic\": \"t2\", \"assignSeqNum\": 1,"
				+ " \"listeners\": [\"gc:167772161:7:c3\"], \"assignments\": [[0]]}]");
	}

	/**
	 * minTS is always 0. Only the id, the producer's last sequence number and its newest timestamp
	 * vary.
	 */
	private static String partition(int id, long maxSeq, long maxTS) {
		return "{\"feedId\": " + id + ", \"maxSeq\": " + maxSeq + ", \"timeRange\": {\"minTS\": 0, \"maxTS\": " + maxTS + "}}";
	}

	/**
	 * "cursor" holds the committed offset and "timestamp" the consumer's time, which the lag is
	 * measured against.
	 */
	private static String cursor(String group, String topic, int partition, long offset, long timestamp) {
		return "{\"listenerID\": \"" + group + "\", \"topic\": \"" + topic + "\", \"feedId\": " + partition
				+ ", \"cursor\": " + offset + ", \"timestamp\": " + timestamp + "}";
	}

	@Test
	void cursorListShowsEachCursorWithTheProducersPositionAndTheLag() {
		List<String> cursors = run("stream cursor list -path /s1").lines().toList();
		assertEquals(4, cursors.size());
		// produceroffset 50 is the partition's maxSeq and committedoffset 40 the cursor. The lag
		// is producer maxTS 5000 minus consumer timestamp 3000, which is 2000.
		assertEquals("consumergroup=g1 topic=t1 partitionid=0 produceroffset=50 committedoffset=40 producertimestamp="
				+ date(5000) + " consumertimestamp=" + date(3000) + " consumerlagmillis=2000", cursors.get(0));
		assertTrue(cursors.get(1).startsWith("consumergroup=g1 topic=t1 partitionid=1 produceroffset=9 committedoffset=5 "));
		// Partition 1: maxTS 7000 minus timestamp 6500 gives 500.
		assertTrue(cursors.get(1).endsWith(" consumerlagmillis=500"));
	}

	@Test
	void groupTopicAndPartitionEachNarrowTheCursorList() {
		// matches covers the whole output, so it also checks that no third row appears.
		assertTrue(run("stream cursor list -path /s1 -consumergroup g2").matches("consumergroup=g2 topic=t1 [^\n]*\nconsumergroup=g2 topic=t2 [^\n]*"));
		assertTrue(run("stream cursor list -path /s1 -topic t2").matches("consumergroup=g2 topic=t2 partitionid=0 [^\n]*"));
		assertTrue(run("stream cursor list -path /s1 -partition 1").matches("consumergroup=g1 topic=t1 partitionid=1 [^\n]*"));
	}

	@Test
	void cursorDeleteRemovesOnlyTheMatchingCursors() {
		// Deletion prints nothing. Group and topic must both match, so g2's cursor on t1 survives.
		assertEquals("", run("stream cursor delete -path /s1 -consumergroup g1 -topic t1"));
		List<String> cursors = run("stream cursor list -path /s1").lines().toList();
		assertEquals(2, cursors.size());
		assertTrue(cursors.stream().allMatch(l -> l.startsWith("consumergroup=g2 ")));
	}

	@Test
	void cursorListOrDeleteOnAMissingStreamIsAnError() {
		assertEquals("ERROR (10003) - No such stream: /s9", run("stream cursor list -path /s9"));
		assertEquals("ERROR (10003) - No such stream: /s9", run("stream cursor delete -path /s9 -topic t1"));
	}

	@Test
	void assignListShowsOneRowPerConsumer() {
		// Rows follow the file's order of assign entries and listeners. c1 gets assignments[0],
		// that is 0,2,5, and c:2 gets [1].
		assertEquals("consumergroup=g1 topic=t1 consumer=c1 consumerip=127.0.0.1 consumerpid=1234 assignment=0,2,5\n"
				+ "consumergroup=g1 topic=t1 consumer=c:2 consumerip=192.168.1.1 consumerpid=99 assignment=1\n"
				+ "consumergroup=g2 topic=t2 consumer=c3 consumerip=10.0.0.1 consumerpid=7 assignment=0",
				run("stream assign list -path /s1"));
	}

	@Test
	void assignDetailAddsGuidAndSequenceNumberAndFiltersNarrow() {
		// -detail inserts assignseqnum after the topic and consumerguid before the consumer.
		assertTrue(run("stream assign list -path /s1 -detail").startsWith("consumergroup=g1 topic=t1 assignseqnum=4"
				+ " consumerguid=ga consumer=c1 consumerip=127.0.0.1 consumerpid=1234 assignment=0,2,5\n"));
		assertTrue(run("stream assign list -path /s1 -consumergroup g2").matches("consumergroup=g2 topic=t2 consumer=c3 [^\n]*"));
		assertTrue(run("stream assign list -path /s1 -topic t1").matches("consumergroup=g1 topic=t1 consumer=c1 [^\n]*\nconsumergroup=g1 topic=t1 consumer=c:2 [^\n]*"));
	}

	@Test
	void listenerEntryWithFewerThanFourFieldsIsError10003() throws IOException {
		handWrite("/s1", "assigns", "[{\"listenerID\": \"g1\", \"topic\": \"t1\", \"assignSeqNum\": 1,"
				+ " \"listeners\": [\"ga:2130706433:1234\"], \"assignments\": [[0]]}]");
		// One three-field listener makes the whole listing fail, with code 10003 and exit status
		// 1.
		assertTrue(run("stream assign list -path /s1").startsWith("ERROR (10003) - "));
		assertEquals(1, exitStatus);
	}
}
