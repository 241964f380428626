/*
 * Stand-in for org.bsf.tools.guid.GUID (no registry serves it), handing on to java.util.UUID.
 * Used by RunReport (temporary file names "<seconds>_<guid>", split on '_'), ajax/FileAction
 * (upload file names) and ajax/SubmitData (key value of action code 8): 32 hex digits, no '_' or
 * '-', so it is safe in file names and fits a CHAR(32) key column.
 */
package org.bsf.tools.guid;

import java.util.UUID;

public class GUID {

	private final String id;

	public GUID() {
		id = UUID.randomUUID().toString().replace("-", "");
	}

	public String toString() {
		return id;
	}
}
