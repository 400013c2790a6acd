package com.galvitor.fs.tables;

import com.galvitor.fs.proto.Dbserver;

/**
 * Stand-in for the cluster client's table properties.
 */
public class TableProperties {

	private final Dbserver.TableAttr attr;

	public TableProperties(Dbserver.TableAttr attr) {
		this.attr = attr;
	}

	public Dbserver.TableAttr getAttr() {
		return attr;
	}
}
