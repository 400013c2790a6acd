package com.galvitor.cli;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Marlinserver;

/**
 * Stand-in for the cluster CLI's utilities.
 */
public class MapRCliUtil {

	public static MapRFileSystem getMapRFileSystem() {
		return new MapRFileSystem();
	}

	/** @return the fid as cid.cinum.uniq. */
	public static String getFidAsString(Marlinserver.Fid fid) {
		return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
	}
}
