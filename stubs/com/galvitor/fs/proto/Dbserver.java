/*
 * Stub message types hold whatever values their constructors are given; TabletStatResponse reports
 * usage as present only when a non-null SpaceUsage was passed.
 */
package com.galvitor.fs.proto;

/**
 * Stand-in for the cluster's table server messages: table attributes, tablets and their space
 * usage, and the forced compaction types.
 */
public class Dbserver {

	public enum ForcedCompactionType {
		ForcedCompactionTTL(1);

		private final int number;

		ForcedCompactionType(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	public static class TableAttr {
		private boolean isMarlinTable;

		public TableAttr(boolean isMarlinTable) {
			this.isMarlinTable = isMarlinTable;
		}

		public boolean getIsMarlinTable() {
			return isMarlinTable;
		}
	}

	/** One tablet, with the bytes that it holds. */
	public static class TabletDesc {
		public final long physicalSize;
		public final long logicalSize;

		public TabletDesc(long physicalSize, long logicalSize) {
			this.physicalSize = physicalSize;
			this.logicalSize = logicalSize;
		}
	}

	public static class TabletStatResponse {
		private final SpaceUsage usage;

		public TabletStatResponse(SpaceUsage usage) {
			this.usage = usage;
		}

		public boolean hasUsage() {
			return usage != null;
		}

		public SpaceUsage getUsage() {
			return usage;
		}
	}

	public static class SpaceUsage {
		private final long numPhysicalBlocks;
		private final long numLogicalBlocks;

		public SpaceUsage(long numPhysicalBlocks, long numLogicalBlocks) {
			this.numPhysicalBlocks = numPhysicalBlocks;
			this.numLogicalBlocks = numLogicalBlocks;
		}

		public long getNumPhysicalBlocks() {
			return numPhysicalBlocks;
		}

		public long getNumLogicalBlocks() {
			return numLogicalBlocks;
		}
	}
}
