package com.galvitor.fs;

import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * Stand-in for the cluster client's file system, over the local cluster folder.
 */
public class MapRFileSystem {

	public boolean isTable(Path path) throws IOException {
		return LocalCluster.table(path.toString()) != null;
	}

	public TableProperties getTableProperties(Path path) throws IOException {
		LocalCluster.Table table = LocalCluster.table(path.toString());
		if (table == null) {
			throw new IOException(path + " is not a table");
		}
		return new TableProperties(table.attr);
	}
}
