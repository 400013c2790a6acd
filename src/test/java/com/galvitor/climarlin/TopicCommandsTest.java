/*
 * Checks the topic commands on /s1, which is created before each test. The cases cover partition
 * counts, the per-partition rows of topic info, and the totals that topic list and stream info
 * derive from hand-written stats and cursors.
 */
package com.galvitor.climarlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TopicCommandsTest extends CliTestBase {

	/**
	 * The row of a partition with no data, apart from its "partitionid=" prefix.
	 */
	private static final String EMPTY_PARTITION = " physicalsize=0 logicalsize=0 maxoffset=0 minoffsetacrossconsumers=0"
			+ " mintimestamp=" + date(0) + " maxtimestamp=" + date(0) + " mintimestampacrossconsumers=" + date(0);

	@BeforeEach
	void createStream() {
		run("stream create -path /s1");
	}

	@Test
	void createTakesTheStreamsDefaultOrTheGivenPartitionCount() {
		// Without -partitions, the topic takes the stream's default of one partition.
		assertEquals("", run("stream topic create -path /s1 -topic t1"));
		assertEquals("", run("stream topic create -path /s1 -topic t3 -partitions 3"));
		assertEquals("partitionid=0" + EMPTY_PARTITION, run("stream topic info -path /s1 -topic t1"));
		assertEquals(3, run("stream topic info -path /s1 -topic t3").lines().count());
	}

	@Test
	void partitionCountBelowOneIsRefusedAsInput() {
		assertEquals("ERROR (22) - Invalid value 0 for numpartitions, but be >=1",
				run("stream topic create -path /s1 -topic t -partitions 0"));
		run("stream topic create -path /s1 -topic t");
		assertEquals("ERROR (22) - Invalid value -2 for numpartitions, but be >=1",
				run("stream topic edit -path /s1 -topic t -partitions -2"));
		// The refused edit left the topic at its one partition.
		assertEquals(1, run("stream topic info -path /s1 -topic t").lines().count());
	}

	@Test
	void createOfAnExistingTopicIsAnError() {
		run("stream topic create -path /s1 -topic t");
		assertEquals("ERROR (10003) - Topic /s1:t already exists", run("stream topic create -path /s1 -topic t"));
	}

	@Test
	void editGrowsTheTopicWithEmptyPartitions() {
		run("stream topic create -path /s1 -topic t -partitions 2");
		assertEquals("", run("stream topic edit -path /s1 -topic t -partitions 5"));
		List<String> info = run("stream topic info -path /s1 -topic t").lines().toList();
		assertEquals(5, info.size());
		// Partitions 2 to 4, added by the edit, are empty.
		assertEquals("partitionid=4" + EMPTY_PARTITION, info.get(4));
	}

	@Test
	void listShowsOneNodePerTopicAndDeleteRemovesOne() {
		run("stream topic create -path /s1 -topic t1");
		run("stream topic create -path /s1 -topic t2 -partitions 2");
		assertEquals("topic=t1 partitions=1 consumers=0 physicalsize=0 logicalsize=0 maxlag=0\n"
				+ "topic=t2 partitions=2 consumers=0 physicalsize=0 logicalsize=0 maxlag=0", run("stream topic list -path /s1"));
		assertEquals("", run("stream topic delete -path /s1 -topic t1"));
		assertTrue(run("stream topic list -path /s1").startsWith("topic=t2 "));
		assertEquals("ERROR (10003) - No such topic: /s1:t1", run("stream topic info -path /s1 -topic t1"));
	}

	@Test
	void handWrittenStatsAndCursorsShowInTopicInfoTopicListAndStreamInfo() throws IOException {
		run("stream topic create -path /s1 -topic t -partitions 2");
		// Only partition 0 carries fid, master and server details. Its row gains fields for them,
		// which partition 1's row lacks.
		handWrite("/s1", "topics", "{\"t\": [{\"feedId\": 0, \"physicalSize\": 10000, \"logicalSize\": 20000, \"maxSeq\": 50,"
				+ " \"timeRange\": {\"minTS\": 1000, \"maxTS\": 5000}, \"fid\": {\"cid\": 2049, \"cinum\": 32, \"uniq\": 131124},"
				+ " \"master\": \"10.0.0.5\", \"masterPort\": 5660, \"servers\": [\"10.0.0.5\", \"10.0.0.6\"],"
				+ " \"serverPorts\": [5660, 5661]},"
				+ " {\"feedId\": 1, \"physicalSize\": 8192, \"logicalSize\": 1, \"maxSeq\": 7,"
				+ " \"timeRange\": {\"minTS\": 2000, \"maxTS\": 9000}}]}");
		handWrite("/s1", "cursors", "[{\"listenerID\": \"g1\", \"topic\": \"t\", \"feedId\": 0, \"cursor\": 40, \"timestamp\": 3000},"
				+ " {\"listenerID\": \"g2\", \"topic\": \"t\", \"feedId\": 0, \"cursor\": 30, \"timestamp\": 2500},"
				+ " {\"listenerID\": \"g1\", \"topic\": \"t\", \"feedId\": 1, \"cursor\": 5, \"timestamp\": 8000}]");
		List<String> info = run("stream topic info -path /s1 -topic t").lines().toList();
		// The cursor columns take minimums over partition 0's cursors: offsets 40 and 30 give 30,
		// and timestamps 3000 and 2500 give 2500. servers pairs each address with the port at the
		// same index.
		assertEquals("partitionid=0 physicalsize=10000 logicalsize=20000 maxoffset=50 minoffsetacrossconsumers=30"
				+ " mintimestamp=" + date(1000) + " maxtimestamp=" + date(5000) + " mintimestampacrossconsumers=" + date(2500)
				+ " fid=2049.32.131124 master=10.0.0.5:5660 servers=10.0.0.5:5660, 10.0.0.6:5661", info.get(0));
		assertEquals("partitionid=1 physicalsize=8192 logicalsize=1 maxoffset=7 minoffsetacrossconsumers=5"
				+ " mintimestamp=" + date(2000) + " maxtimestamp=" + date(9000) + " mintimestampacrossconsumers=" + date(8000),
				info.get(1));
		// The sizes add up to 10000+8192=18192 and 20000+1=20001. consumers=2 counts groups g1 and
		// g2 over three cursors. maxlag 2500 is partition 0's 5000 minus 2500, which beats 9000
		// minus 8000.
		assertEquals("topic=t partitions=2 consumers=2 physicalsize=18192 logicalsize=20001 maxlag=2500",
				run("stream topic list -path /s1"));
		// The stream totals equal each partition's size rounded up to a multiple of 8192 and
		// summed: 16384+8192 and 24576+8192.
		assertTrue(run("stream info -path /s1").startsWith("path=/s1 physicalsize=24576 logicalsize=32768 numtopics=1 "));
	}
}
