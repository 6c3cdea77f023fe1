/*
 * Stand-in for com.jscape.inet.ftp.FtpFile of a commercial FTP client library that no registry
 * serves: one entry of a remote directory listing.
 */
package com.jscape.inet.ftp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FtpFile {

	private final String name;

	private final boolean directory;

	private final long size;

	private final Calendar timestamp;

	FtpFile(String name, boolean directory, long size, Calendar timestamp) {
		this.name = name;
		this.directory = directory;
		this.size = size;
		this.timestamp = timestamp;
	}

	public String getFilename() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getFilesize() {
		return size;
	}

	/** Date of the last change as yyyy-MM-dd, empty when the server gave none. */
	public String getDate() {
		return timestamp == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(timestamp.getTime());
	}

	/** Time of the last change as HH:mm, empty when the server gave none. */
	public String getTime() {
		return timestamp == null ? "" : new SimpleDateFormat("HH:mm").format(timestamp.getTime());
	}
}
