/*
 * Stand-in for com.jscape.inet.ftp.Ftp of a commercial FTP client library that no registry serves:
 * an FTP session (connect, remote and local working directory, upload, download, listing, directory
 * and file operations) built on Apache Commons Net. Every failed operation throws FtpException.
 */
package com.jscape.inet.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class Ftp {

	private final FTPClient client = new FTPClient();

	private String hostname;

	private int port = 21;

	private String username;

	private String password;

	private boolean passive = false;

	private File localDir = new File(".");

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (client.isConnected()) {
			applyMode();
		}
	}

	private void applyMode() {
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	/** Connects and logs in with the settings given before. */
	public void connect() throws FtpException {
		try {
			client.setConnectTimeout(30000);
			client.connect(hostname, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				fail("connect to " + hostname + ":" + port);
			}
			client.setSoTimeout(60000);
			if (!client.login(username, password == null ? "" : password)) {
				fail("login as " + username);
			}
			applyMode();
		} catch (IOException ex) {
			quietDisconnect();
			throw new FtpException("connect to " + hostname + ":" + port + " failed", ex);
		} catch (FtpException ex) {
			quietDisconnect();
			throw ex;
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect() {
		try {
			if (client.isConnected()) {
				client.logout();
			}
		} catch (IOException ex) {
			// the connection is closed below anyway
		}
		quietDisconnect();
	}

	private void quietDisconnect() {
		try {
			client.disconnect();
		} catch (IOException ex) {
			// already closed
		}
	}

	private void fail(String operation) throws FtpException {
		String reply = client.getReplyString();
		throw new FtpException(operation + " failed: " + (reply == null ? "" : reply.trim()));
	}

	public void setBinary() throws FtpException {
		try {
			if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
				fail("TYPE I");
			}
		} catch (IOException ex) {
			throw new FtpException("TYPE I failed", ex);
		}
	}

	public void noop() throws FtpException {
		try {
			if (!client.sendNoOp()) {
				fail("NOOP");
			}
		} catch (IOException ex) {
			throw new FtpException("NOOP failed", ex);
		}
	}

	/** Changes the remote working directory. */
	public void setDir(String dir) throws FtpException {
		try {
			if (!client.changeWorkingDirectory(dir)) {
				fail("CWD " + dir);
			}
		} catch (IOException ex) {
			throw new FtpException("CWD " + dir + " failed", ex);
		}
	}

	public void makeDir(String dir) throws FtpException {
		try {
			if (!client.makeDirectory(dir)) {
				fail("MKD " + dir);
			}
		} catch (IOException ex) {
			throw new FtpException("MKD " + dir + " failed", ex);
		}
	}

	public void deleteDir(String dir) throws FtpException {
		try {
			if (!client.removeDirectory(dir)) {
				fail("RMD " + dir);
			}
		} catch (IOException ex) {
			throw new FtpException("RMD " + dir + " failed", ex);
		}
	}

	public void deleteFile(String file) throws FtpException {
		try {
			if (!client.deleteFile(file)) {
				fail("DELE " + file);
			}
		} catch (IOException ex) {
			throw new FtpException("DELE " + file + " failed", ex);
		}
	}

	public void renameFile(String from, String to) throws FtpException {
		try {
			if (!client.rename(from, to)) {
				fail("RNFR/RNTO " + from + " " + to);
			}
		} catch (IOException ex) {
			throw new FtpException("rename " + from + " failed", ex);
		}
	}

	/** Sets the local directory that relative local names are resolved in. */
	public void setLocalDir(File dir) throws FtpException {
		if (dir == null || !dir.isDirectory()) {
			throw new FtpException("no local directory " + dir);
		}
		localDir = dir;
	}

	/** The files and directories of the local directory, as java.io.File. */
	public Enumeration getLocalDirListing() {
		File[] files = localDir.listFiles();
		return new Vector(files == null ? Arrays.asList(new File[0]) : Arrays.asList(files)).elements();
	}

	/** The entries of the remote working directory, as FtpFile. */
	public Enumeration getDirListing() throws FtpException {
		try {
			FTPFile[] files = client.listFiles();
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				fail("LIST");
			}
			Vector entries = new Vector();
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null && !".".equals(files[i].getName()) && !"..".equals(files[i].getName())) {
					entries.add(new FtpFile(files[i].getName(), files[i].isDirectory(), files[i].getSize(),
							files[i].getTimestamp()));
				}
			}
			return entries.elements();
		} catch (IOException ex) {
			throw new FtpException("LIST failed", ex);
		}
	}

	private File local(String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(localDir, name);
	}

	/**
	 * Uploads a local file (relative to the local directory) to the remote name.
	 * @param unique when true the server picks a unique name (STOU) instead of overwriting
	 */
	public void upload(String localName, String remoteName, boolean unique) throws FtpException {
		InputStream in = null;
		try {
			in = new FileInputStream(local(localName));
			boolean ok = unique ? client.storeUniqueFile(remoteName, in) : client.storeFile(remoteName, in);
			if (!ok) {
				fail("STOR " + remoteName);
			}
		} catch (IOException ex) {
			throw new FtpException("upload " + localName + " failed", ex);
		} finally {
			close(in);
		}
	}

	/**
	 * Uploads a local file into the remote working directory under its own name; a directory is
	 * uploaded with its contents (sub-directories created as needed).
	 * @param append append to an existing remote file instead of overwriting it
	 */
	public void upload(File file, boolean append) throws FtpException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				if (children[i].isDirectory()) {
					try {
						client.makeDirectory(children[i].getName());
					} catch (IOException ex) {
						throw new FtpException("MKD " + children[i].getName() + " failed", ex);
					}
					setDir(children[i].getName());
					try {
						upload(children[i], append);
					} finally {
						setDir("..");
					}
				} else {
					upload(children[i], append);
				}
			}
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			boolean ok = append ? client.appendFile(file.getName(), in) : client.storeFile(file.getName(), in);
			if (!ok) {
				fail("STOR " + file.getName());
			}
		} catch (IOException ex) {
			throw new FtpException("upload " + file + " failed", ex);
		} finally {
			close(in);
		}
	}

	/** Downloads the remote file to the local name (relative to the local directory). */
	public void download(String localName, String remoteName) throws FtpException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(local(localName));
			if (!client.retrieveFile(remoteName, out)) {
				fail("RETR " + remoteName);
			}
		} catch (IOException ex) {
			throw new FtpException("download " + remoteName + " failed", ex);
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				// nothing left to do
			}
		}
	}
}
