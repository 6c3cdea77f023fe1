/*
 * Wraps an SFTP connection made with JSch behind the FtpConnection operations: verify a
 * configuration, open and close one long-lived session, and upload, probe, delete and rename
 * remote files. verifyConfig works on its own short-lived session and channel, while every other
 * operation shares the m_oSftpSession and m_oSftpChannel pair created by open(). The channel's
 * current directory is shared state: cd calls in insureDirectory, isReadOnly, toAbsolutePath,
 * deleteDirectory and renameFile move it, and later relative paths resolve against wherever it was
 * left. open() must run before the public operations, which check the link through assertOpen.
 */
package com.calbedor.infra.util.uftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class FtpConnectionImpSSH extends FtpConnection {

	/**
	 * 内部实现:Jsch使用的用户信息对象
	 * 
	 */
	private class MyUserInfo implements UserInfo {

		public String getPassword() {
			return getFtpConfig().getPassWord();
		}

		public boolean promptYesNo(String str) {
			return true;
		}

		public String getPassphrase() {
			return null;
		}

		public boolean promptPassphrase(String message) {
			return true;
		}

		public boolean promptPassword(String message) {
			return true;
		}

		/**
		 * Messages JSch wants shown to the user are only written to the info log.
		 */
		public void showMessage(String message) {
			s_logger.info(message);
		}

	}

	private static Logger s_logger = Logger.getLogger(FtpConnectionImpSSH.class);

	/**
	 * Session owned by open() and released by close(); null whenever no connection is held.
	 */
	private Session m_oSftpSession;

	/**
	 * Channel whose connected state is the test used by open, close and assertOpen to decide
	 * whether a connection exists.
	 */
	private ChannelSftp m_oSftpChannel;

	/**
	 * Runs up to four checks, each only if every earlier one left sErrorMsg null, and returns the
	 * first localized failure text or null when all pass. It never touches the shared fields, so
	 * it can run while a connection is open.
	 */
	protected String verifyConfig() {
		String sErrorMsg = null;
		Session ftpSession = null;
		ChannelSftp ftpChannel = null;
		FtpConfig oFtpConfig = this.getFtpConfig();
		try {
			// Step 1
			try {
				String sUsername = oFtpConfig.getUserName();
				String sHostIP = oFtpConfig.getHost();
				int iPort = oFtpConfig.getPort();
				ftpSession = (new JSch()).getSession(sUsername, sHostIP, iPort);
				ftpSession.setPassword(oFtpConfig.getPassWord());
				java.util.Properties config = new java.util.Properties();
				config.put("StrictHostKeyChecking", "no");
				ftpSession.setConfig(config);
				ftpSession.connect();
			} catch (Exception e) {
				// Connection failures append the exception message so the caller sees the
				// underlying cause.
				sErrorMsg = I18NMessage.get(FtpConnectionImpSSH.class,
						"FtpConnectionImpSSH.label1", "连接到服务器时,发生错误:")
						+ e.getMessage() + ".";
				s_logger.info(sErrorMsg, e);
			}
			// Step 2
			if (sErrorMsg == null) {
				try {
					ftpChannel = (ChannelSftp) ftpSession
							.openChannel("sftp");
					ftpChannel.connect();
				} catch (Exception e) {
					sErrorMsg = I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label2", "打开SFTP通道时,发生错误:")
							+ e.getMessage() + ".";
					s_logger.info(sErrorMsg, e);
				}
			}
			// Step 3
			if (sErrorMsg == null) {
				try {
					// Later steps run relative to the root path, so the write probe tests that
					// directory.
					ftpChannel.cd(oFtpConfig.getRootPath());
				} catch (Exception e) {
					sErrorMsg = I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label3",
							"无效的的目标路径,没有权限或者路径不存在.");
					s_logger.info(sErrorMsg, e);
				}
			}
			// Step 4
			if (sErrorMsg == null) {
				try {
					// Creating and removing a directory is the write-permission probe; it leaves
					// nothing behind when it succeeds.
					String sTempName = getTempFileName(null);
					ftpChannel.mkdir(sTempName);
					ftpChannel.rmdir(sTempName);
				} catch (Exception e) {
					sErrorMsg = I18NMessage.get(
							FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label4", 
									"SFTP用户可能对目标服务器或目标路径没有上传的权限.");
					s_logger.info(sErrorMsg, e);
				}
			}
		} catch (Exception e) {
			sErrorMsg = I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label5", "验证SFTP配置时,发生错误:")
					+ e.getMessage() + ".";
			s_logger.info(sErrorMsg, e);
		} finally {
			// The channel is closed before its session, and errors are swallowed so the message
			// from the failing step is still what gets returned.
			if (ftpChannel != null) {
				try {
					ftpChannel.disconnect();
				} catch (Exception e) {
				}
			}
			if (ftpSession != null) {
				try {
					ftpSession.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return sErrorMsg;
	}

	/**
	 * Does nothing if the channel is already connected, so repeated calls reuse one connection.
	 * Any failure during setup is rethrown as one WCMException, and the fields may then hold a
	 * partly built session.
	 */
	protected void open() throws Exception {
		if ((m_oSftpChannel != null) && m_oSftpChannel.isConnected())
			return;
		try {
			FtpConfig oFtpConfig = this.getFtpConfig();
			String sUsername = oFtpConfig.getUserName();
			String sHostIP = oFtpConfig.getHost();
			int iPort = oFtpConfig.getPort();
			m_oSftpSession = (new JSch()).getSession(sUsername, sHostIP,
					iPort);
			m_oSftpSession.setPassword(oFtpConfig.getPassWord());
			java.util.Properties config = new java.util.Properties();
			config.put("StrictHostKeyChecking", "no");
			m_oSftpSession.setConfig(config);
			m_oSftpSession.connect();
			m_oSftpChannel = (ChannelSftp) m_oSftpSession
					.openChannel("sftp");
			m_oSftpChannel.connect();
			// Records the login directory so toHomeDirectory can return there after other calls
			// have moved the channel.
			m_sHomePath = m_oSftpChannel.pwd();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label6", "SFTP服务器链接失败"), e);
		}
	}

	protected void close() {
		if ((m_oSftpChannel == null) || (!(m_oSftpChannel.isConnected())))
			return;
		try {
			m_oSftpChannel.disconnect();
		} catch (Exception e) {
		}
		try {
			m_oSftpSession.disconnect();
		} catch (Exception e) {
		}
		// Clearing the fields makes the next open() build a fresh session rather than return
		// early.
		m_oSftpChannel = null;
		m_oSftpSession = null;
		m_sHomePath = null;
	}

	/**
	 * Guard called first by the operations below; it throws when open() was never called or the
	 * channel dropped.
	 */
	private void assertOpen() throws WCMException {
		if ((m_oSftpChannel == null) || (!(m_oSftpChannel.isConnected())))
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label7", "SFTP连接意外地关闭！"));
	}

	@Override
	public void onIdle() throws Exception {
		assertOpen();
		// A pwd round trip keeps the idle connection busy and surfaces a dead link as an
		// exception.
		m_oSftpChannel.pwd();
	}

	/**
	 * Returns true when the write probe fails and false when it succeeds; it leaves the channel
	 * positioned at the root path.
	 */
	public boolean isReadOnly() throws Exception {
		assertOpen();
		try {
			m_oSftpChannel.cd(getFtpConfig().getRootPath());
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(
					FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label3",
					"无效的的目标路径,没有权限或者路径不存在:")
					+ e + ".");
		}
		String sTempName = getTempFileName(null);
		try {
			m_oSftpChannel.mkdir(sTempName);
			m_oSftpChannel.rmdir(sTempName);
			return false;
		} catch (Exception e) {
			s_logger.info(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label8", "SFTP服务器上创建临时目录失败"), e);
		}
		return true;
	}

	/**
	 * Expects a directory path ending in '/' and makes it the current directory, creating missing
	 * parts from the top down. For "/x/y/" with nothing there, cd fails, the search from index 3
	 * finds '/' at 2, the call recurses on "/x/", which recurses on "/" (cd succeeds), creates "x"
	 * and enters it, and then "y" is created and entered. For a relative "a/" the parent is "", so
	 * "a" is made under the current directory.
	 */
	private void insureDirectory(String sPath) throws Exception {
		if ((sPath == null) || (sPath.length() == 0))
			return;
		if (changeDirectory(sPath))
			return;
		int iIndex1 = sPath.lastIndexOf('/', (sPath.length() - 2));
		if ((iIndex1 == -1) && (sPath.length() < 2))
			return;
		String sToChange = sPath.substring(0, (iIndex1 + 1));
		insureDirectory(sToChange);
		String sToCreate = sPath.substring((iIndex1 + 1), (sPath.length() - 1));
		// A failed mkdir is only logged; the following cd then throws if the directory still does
		// not exist.
		createDirectory(sToCreate);
		m_oSftpChannel.cd(sToCreate);
	}

	/**
	 * Returns false instead of throwing so insureDirectory can treat a failed cd as "missing".
	 */
	private boolean changeDirectory(String sPath) throws Exception {
		try {
			m_oSftpChannel.cd(sPath);
			return true;
		} catch (Exception e) {
			s_logger.debug(("enter directory '" + sPath + "' failed"), e);
		}
		return false;
	}

	private boolean createDirectory(String sPath) throws Exception {
		if ((sPath == null) || (sPath.length() == 0))
			return false;
		try {
			m_oSftpChannel.mkdir(sPath);
			return true;
		} catch (Exception e) {
			s_logger.debug(("create directory '" + sPath + "' failed"), e);
		}
		return false;
	}

	/**
	 * Resolves the path by entering it and asking for pwd, so the channel stays in that directory
	 * afterwards.
	 */
	public String toAbsolutePath(String sRelativePath) throws Exception {
		assertOpen();
		try {
			m_oSftpChannel.cd(sRelativePath);
			return m_oSftpChannel.pwd();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label9", "SFTP服务器获取绝对路径失败:")
					+ sRelativePath + ".", e);
		}
	}

	public boolean uploadFile(String sLocal, String sRemote) throws Exception {
		assertOpen();
		// Splits at the last '/'; "out/a/f.txt" gives path "out/a/" and file "f.txt", while a name
		// with no '/' gives an empty path and uploads into the current directory.
		int iIndex1 = sRemote.lastIndexOf('/');
		String sRemotePath = sRemote.substring(0, (iIndex1 + 1));
		String sRemoteFile = sRemote.substring(iIndex1 + 1);
		try {
			insureDirectory(sRemotePath);
			m_oSftpChannel.put(sLocal, sRemoteFile);
			return true;
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label10", "SFTP服务器上传文件失败:")
					+ sRemote + ".", e);
		}
	}

	/**
	 * stat throws for a missing path, and any such exception is reported as false.
	 */
	public boolean hasTheFile(String sPath) throws Exception {
		assertOpen();
		try {
			if (m_oSftpChannel.stat(sPath) == null)
				return false;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean deleteFile(String sPath) throws Exception {
		assertOpen();
		try {
			m_oSftpChannel.rm(sPath);
			return true;
		} catch (Exception e) {
			// SFTP status 2 is "no such file", so deleting an already-absent file counts as
			// success.
			if (e instanceof SftpException && ((SftpException) e).id == 2) {
				return true;
			}
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label11", "SFTP服务器删除文件失败")
					+ sPath + ".", e);
		}
	}

	public boolean deleteDirectory(String sPath) throws Exception {
		assertOpen();

		// Dropping one trailing '/' lets the last path segment be split off below.
		if (sPath.endsWith("/"))
			sPath = sPath.substring(0, sPath.length() - 1);
		try {
			m_oSftpChannel.rmdir(sPath);
			return true;
		} catch (Exception e) {
			s_logger.info(("remove directory '" + sPath + "' failed"), e);
		}

		// When rmdir fails, the directory is renamed aside within its parent. For "a/b/c" the
		// parent is "a/b/", and "c" is renamed to getTempFileName("c"). Returns false if the
		// parent cannot be entered and true if the rename works.
		int iIndex1 = sPath.lastIndexOf('/');
		String sRemotePath = sPath.substring(0, iIndex1 + 1);
		String sRemote2Del = sPath.substring(iIndex1 + 1);
		String sRemote2Ren = getTempFileName(sRemote2Del);
		StringBuffer sb = new StringBuffer(1024);
		sb.append(I18NMessage.get(FtpConnectionImpSSH.class,
				"FtpConnectionImpSSH.label12", "删除目录[")).append(sPath)
				.append(I18NMessage.get(FtpConnectionImpSSH.class,
						"FtpConnectionImpSSH.label13", "]失败,尝试将["))
				.append(sRemote2Del)
				.append(I18NMessage.get(FtpConnectionImpSSH.class,
						"FtpConnectionImpSSH.label14", "]重命名为["))
				.append(sRemotePath).append(sRemote2Ren).append("],");
		try {
			m_oSftpChannel.cd(sRemotePath);
		} catch (Exception e1) {
			return false;
		}
		try {
			m_oSftpChannel.rename(sRemote2Del, sRemote2Ren);
			return true;
		} catch (Exception e1) {
			sb.append(
					I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label16", "目录重命名为["))
					.append(sRemote2Ren)
					.append(I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label17", "]失败"));
			throw new WCMException(sb.toString(), e1);
		}
	}

	public boolean renameFile(String sSourcePath, String sTargetFile)
			throws Exception {
		assertOpen();
		// The target name is used relative to the source's directory, so the file is renamed in
		// place rather than moved.
		int iIndex1 = sSourcePath.lastIndexOf('/');
		String sRemotePath = sSourcePath.substring(0, (iIndex1 + 1));
		String sRemote2Src = sSourcePath.substring(iIndex1 + 1);
		StringBuffer sb = new StringBuffer(1024);
		sb.append(I18NMessage.get(FtpConnectionImpSSH.class,
				"FtpConnectionImpSSH.label18", "尝试将["))
				.append(sSourcePath)
				.append(I18NMessage.get(FtpConnectionImpSSH.class,
						"FtpConnectionImpSSH.label14", "]重命名为["))
				.append(sRemotePath).append(sTargetFile).append("],");
		try {
			m_oSftpChannel.cd(sRemotePath);
		} catch (Exception e) {
			sb.append(
					I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label19", "进入目录["))
					.append(sRemotePath)
					.append(I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label15", "]失败:"));
			sb.append(e.getMessage() + ".");

			// Failing to enter the directory uses coded WCMException 1013 and drops the original
			// exception, keeping only its message text.
			throw new WCMException(1013, sb
					.toString());
		}
		try {
			m_oSftpChannel.rename(sRemote2Src, sTargetFile);
			return true;
		} catch (Exception e) {
			sb.append(
					I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label20", "重命名为["))
					.append(sTargetFile)
					.append(I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label15", "]失败:"));
			sb.append(e.getMessage() + ".");
			throw new WCMException(sb.toString(), e);
		}
	}

	/**
	 * No-op after close(), which clears m_sHomePath.
	 */
	protected void toHomeDirectory() throws Exception {
		assertOpen();
		if (m_sHomePath == null)
			return;
		try {
			m_oSftpChannel.cd(m_sHomePath);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class,
					"FtpConnectionImpSSH.label21", "恢复初始目录[")
					+ m_sHomePath
					+ I18NMessage.get(FtpConnectionImpSSH.class,
							"FtpConnectionImpSSH.label17", "]失败"), e);
		}
	}

	/**
	 * Prints the result of verifyConfig for a sample configuration; null means every check passed.
	 */
	public static void main(String[] args) {
		FtpConfig config = new FtpConfig();
		config.setProtocol("SFTP");
		config.setHost("203.0.113.10");
		config.setPort(22);
		config.setUserName("root");
		config.setPassWord("<PASSWORD>");
		config.setRootPath("/home/WCM");
		config.setPassive(false);
		config.setMaxClient(10);
		FtpConnectionImpSSH ftp = new FtpConnectionImpSSH();
		ftp.setConfig(config);
		System.out.println(ftp.verifyConfig());
	}
}
