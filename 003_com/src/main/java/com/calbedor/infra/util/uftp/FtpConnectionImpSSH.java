/*
 * Wraps a JSch SFTP session and channel behind the FtpConnection operations. open fills the two
 * fields and records the login directory, close clears them, and each public operation calls
 * assertOpen first so it fails once the channel is gone. Most operations change the channel's
 * current directory and then act on a relative name, so that directory is shared state each call
 * may leave changed; toHomeDirectory restores the login directory. verifyConfig instead tests a
 * configuration on a throwaway connection and reports the first problem as text.
 */
package com.calbedor.infra.util.uftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.Properties;

import org.apache.log4j.Logger;

public class FtpConnectionImpSSH extends FtpConnection {
	private static Logger s_logger = Logger.getLogger(FtpConnectionImpSSH.class);

	private Session m_oSftpSession;

	/**
	 * Its isConnected state is what open, close and assertOpen test to decide whether a connection
	 * is live.
	 */
	private ChannelSftp m_oSftpChannel;

	private class MyUserInfo implements UserInfo {

		public MyUserInfo() {
		}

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

		public void showMessage(String message) {
			s_logger.info(message);
		}
	}

	public FtpConnectionImpSSH() {
	}

	/**
	 * Returns null when the configuration works, otherwise a localized message for the first
	 * failed step; it uses local objects, so an open connection's fields are untouched.
	 */
	protected String verifyConfig() {
		String errorMessage = null;
		Session foo = null;
		ChannelSftp shannel = null;
		FtpConfig ftpConfig = this.getFtpConfig();
		try {
			try {
				String userName = ftpConfig.getUserName();
				String host = ftpConfig.getHost();
				int port = ftpConfig.getPort();
				JSch jsch = new JSch();
				foo = jsch.getSession(userName, host, port);
				foo.setPassword(ftpConfig.getPassWord());
				Properties config = new Properties();
				// Without this setting JSch rejects a host whose key is not already known, and
				// connect fails.
				config.put("StrictHostKeyChecking", "no");
				foo.setConfig(config);
				foo.connect();
			} catch (Exception e) {
				errorMessage = I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label1","连接到服务器时,发生错误:")
						+ e.getMessage() + ".";
				s_logger.info(errorMessage, e);
			}
			
			// Each later step runs only while errorMessage is null, so checking stops at the first
			// failure: connect, open channel, enter root path, then create and remove a test
			// directory.
			if (errorMessage == null) {
				try {
					shannel = (ChannelSftp) foo.openChannel("sftp");
					shannel.connect();
				} catch (Exception e) {
					errorMessage = I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label2","打开SFTP通道时,发生错误:") + e.getMessage()
							+ ".";
					s_logger.info(errorMessage, e);
				}
			}
			
			if (errorMessage == null) {
				try {
					shannel.cd(ftpConfig.getRootPath());
				} catch (Exception e) {
					errorMessage = I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label3","无效的的目标路径,没有权限或者路径不存在.");
					s_logger.info(errorMessage, e);
				}
			}

			if (errorMessage == null) {
				try {
					// Creating and removing a generated directory inside the root path proves
					// write permission without leaving anything behind.
					String eWCMTmpDirPath = getTempFileName(null);
					shannel.mkdir(eWCMTmpDirPath);
					shannel.rmdir(eWCMTmpDirPath);
				} catch (Exception e) {
					errorMessage = I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label4","SFTP用户可能对目标服务器或目标路径没有上传的权限.");

					s_logger.info(errorMessage, e);
				}
			}
		} catch (Exception e) {
			errorMessage = I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label5","验证SFTP配置时,发生错误:") + e.getMessage() + ".";
			s_logger.info(errorMessage, e);
		} finally {
			// Runs on success and failure, closing the channel before the session; disconnect
			// errors are ignored so they cannot replace the returned message.
			if (shannel != null) {
				try {
					shannel.disconnect();
				} catch (Exception ex) {
				}
			}
			if (foo != null) {
				try {
					foo.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		return errorMessage;
	}

	protected void open() throws Exception {
		// A connected channel is reused; otherwise a fresh session and channel replace whatever
		// the fields held.
		if (m_oSftpChannel != null && m_oSftpChannel.isConnected())
			return;
		try {
			FtpConfig ftpConfig = this.getFtpConfig();
			String userName = ftpConfig.getUserName();
			String host = ftpConfig.getHost();
			int port = ftpConfig.getPort();
			JSch jsch = new JSch();
			m_oSftpSession = jsch.getSession(userName, host, port);
			m_oSftpSession.setPassword(ftpConfig.getPassWord());
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			m_oSftpSession.setConfig(config);
			m_oSftpSession.connect();
			m_oSftpChannel = (ChannelSftp) m_oSftpSession.openChannel("sftp");
			m_oSftpChannel.connect();
			m_sHomePath = m_oSftpChannel.pwd();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label6","SFTP服务器链接失败"), e);
		}
	}

	protected void close() {
		// Only a connected channel triggers teardown; if it is null or disconnected, the session
		// field is left as is.
		if (m_oSftpChannel == null || !m_oSftpChannel.isConnected()) {
			return;
		}
		try {
			m_oSftpChannel.disconnect();
		} catch (Exception e) {
		}

		try {
			m_oSftpSession.disconnect();
		} catch (Exception e) {
		}

		m_oSftpChannel = null;
		m_oSftpSession = null;
		m_sHomePath = null;
	}

	private void assertOpen() throws WCMException {
		if (m_oSftpChannel == null || !m_oSftpChannel.isConnected()) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label7","SFTP连接意外地关闭！"));
		}
	}

	/**
	 * 空闲时发送pwd命令,保持连接
	 */
	public void onIdle() throws Exception {
		this.assertOpen();
		m_oSftpChannel.pwd();
	}

	/**
	 * True when no directory can be created in the root path, false when a test directory can be
	 * created and removed; an unreachable root path throws instead. Leaves the channel in the root
	 * path.
	 */
	public boolean isReadOnly() throws Exception {
		this.assertOpen();

		// 进入目标路径,判断目标位置是否存在
		try {
			m_oSftpChannel.cd(this.getFtpConfig().getRootPath());
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label3","无效的的目标路径,没有权限或者路径不存在:")
					+ e + ".");
		}

		// 通过创建目录的方式来验证越权问题
		String eWCMTmpDirPath = getTempFileName(null);
		try {
			m_oSftpChannel.mkdir(eWCMTmpDirPath);
			m_oSftpChannel.rmdir(eWCMTmpDirPath);
		} catch (Exception e) {
			s_logger.info(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label8","SFTP服务器上创建临时目录失败"), e);
			return true;
		}
		return false;
	}

	/**
	 * Expects a directory path ending in '/' and leaves the channel inside it. If cd fails it
	 * builds the parent first: for "a/b/" with neither existing, i is 1, "a/" recurses with i at
	 * -1 and an empty parent that returns at once, so "a" is created and entered, then "b".
	 */
	private void insureDirectory(String sPath) throws Exception {
		if (sPath == null || sPath.length() == 0)
			return;

		// 进入目标目录,成功则返回,失败则逐级创建目录
		if (changeDirectory(sPath))
			return;

		// 寻找父层目录
		int i = sPath.lastIndexOf('/', sPath.length() - 2);
		// A one-character path with no earlier '/' has no parent to build from and is left alone.
		if (i != -1 || sPath.length() > 1) {
			insureDirectory(sPath.substring(0, i + 1));

			// 创建当前目录
			String sDirName = sPath.substring(i + 1, sPath.length() - 1);
			// A failed mkdir is only logged; the cd below then throws if the directory still does
			// not exist.
			createDirectory(sDirName);
			// 切换目录
			m_oSftpChannel.cd(sDirName);
		}
	}

	private boolean changeDirectory(String sPath) throws Exception {
		try {
			m_oSftpChannel.cd(sPath);
			return true;
		} catch (Exception e) {
			s_logger.debug("enter directory '" + sPath + "' failed", e);
		}
		return false;
	}

	private boolean createDirectory(String dir) throws Exception {
		if (dir == null || dir.length() == 0)
			return false;

		try {
			m_oSftpChannel.mkdir(dir);
			return true;
		} catch (Exception e) {
			s_logger.debug("create directory '" + dir + "' failed", e);
		}
		return false;
	}

	/**
	 * 当前服务器上的绝对路径: 进入指定目录,返回pwd结果
	 */
	public String toAbsolutePath(String sPath) throws Exception {
		// The cd is kept, so the channel stays in sPath afterwards.
		this.assertOpen();
		try {
			m_oSftpChannel.cd(sPath);
			return m_oSftpChannel.pwd();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label9","SFTP服务器获取绝对路径失败:") + sPath
					+ ".", e);
		}
	}

	/**
	 * 上传文件
	 */
	public boolean uploadFile(String localPath, String remotePath)
			throws Exception {
		this.assertOpen();

		// 根据URL截取文件目录名称和文件名称
		int j = remotePath.lastIndexOf('/');
		// The trailing '/' stays in sRemoteDir as insureDirectory expects: "/site/a.html" gives
		// "/site/" and "a.html"; with no '/', the directory is empty and the file goes to the
		// current directory.
		String sRemoteDir = remotePath.substring(0, j + 1);
		String sRemoteFileName = remotePath.substring(j + 1);

		// 进入目标目录,必要时创建目录,上传文件
		try {
			insureDirectory(sRemoteDir);
			// The relative name lands in the directory insureDirectory left the channel in.
			m_oSftpChannel.put(localPath, sRemoteFileName);

			return true;
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label10","SFTP服务器上传文件失败:") + remotePath
					+ ".", e);
		}
	}

	public boolean hasTheFile(String filePath) throws Exception {
		this.assertOpen();
		try {
			// stat throws when the path is missing or unreadable; every exception becomes false.
			SftpATTRS ret = m_oSftpChannel.stat(filePath);
			if (ret == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 删除文件
	 */
	public boolean deleteFile(String filePath) throws Exception {
		this.assertOpen();
		try {
			m_oSftpChannel.rm(filePath);
			return true;
		}
		// 无此文件,也认为删除成功
		catch (Exception e) {
			// Only SSH_FX_NO_SUCH_FILE is swallowed, so deleting a missing file still returns
			// true; other failures become a WCMException.
			if (e == null || !(e instanceof SftpException)
					|| ((SftpException) e).id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				throw new WCMException(
						I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label11","SFTP服务器删除文件失败")
								+ filePath + ".", e);
			}
		}
		return true;
	}

	/**
	 * 删除目录
	 */
	public boolean deleteDirectory(String sDirPath) throws Exception {
		this.assertOpen();
		// Dropping the trailing '/' makes the split below yield the directory's own name rather
		// than an empty string.
		if (sDirPath.endsWith("/")) {
			sDirPath = sDirPath.substring(0, sDirPath.length() - 1);
		}
		try {
			m_oSftpChannel.rmdir(sDirPath);
			return true;
		} catch (Exception e) {
			s_logger.info("remove directory '" + sDirPath + "' failed", e);

			// 构造目录名、目标名、文件名
			int i = sDirPath.lastIndexOf('/');
			// When rmdir fails, the directory is renamed to a generated name in its parent
			// instead: "/x/old/" gives parent "/x/" and source "old".
			String sParentPath = sDirPath.substring(0, i + 1);
			String sDirFrom = sDirPath.substring(i + 1);
			String sDirTo = getTempFileName(sDirFrom);

			StringBuffer buffer = new StringBuffer(1024);
			buffer.append(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label12","删除目录[")).append(sDirPath).append(
					I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label13","]失败,尝试将[")).append(sDirFrom).append(
					I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label14","]重命名为[")).append(sParentPath).append(sDirTo).append(
					"],");
			// 进入上层目录
			try {
				m_oSftpChannel.cd(sParentPath);
			} catch (Exception ex) {
				// An unreachable parent returns false quietly, while a failed rename throws; a
				// successful rename returns true though the directory remains under its new name.
				return false;
			}
			// 将目标目录重命名
			try {
				m_oSftpChannel.rename(sDirFrom, sDirTo);
				return true;
			} catch (Exception ex) {
				buffer.append(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label16","目录重命名为[")).append(sDirTo).append(
						I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label17","]失败"));
				throw new WCMException(buffer.toString(), ex);
			}
		}
	}

	public boolean renameFile(String oldPath, String newPath) throws Exception {
		this.assertOpen();

		int i = oldPath.lastIndexOf('/');
		String oldDir = oldPath.substring(0, i + 1);
		String oldFileName = oldPath.substring(i + 1);

		StringBuffer buffer = new StringBuffer(1024);
		buffer.append(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label18","尝试将[")).append(oldPath).append(
				I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label14","]重命名为[")).append(oldDir).append(newPath).append("],");
		// 进入到目标目录
		try {
			m_oSftpChannel.cd(oldDir);
		} catch (Exception e) {
			buffer.append(
					I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label19","进入目录[")).append(oldDir).append(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label15","]失败:"));
			buffer.append(e.getMessage() + ".");
			throw new WCMException(1013, buffer.toString());
		}

		// 重命名生成文件
		try {
			// A relative newPath is resolved against the channel's current directory, which is now
			// oldDir.
			m_oSftpChannel.rename(oldFileName, newPath);
			return true;
		} catch (Exception e) {
			buffer.append(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label20","重命名为[")).append(newPath).append(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label15","]失败:"));
			buffer.append(e.getMessage() + ".");
			throw new WCMException(buffer.toString(), e);
		}
	}

	protected void toHomeDirectory() throws Exception {
		this.assertOpen();
		// Before any successful open there is no home path, so the call does nothing.
		if (m_sHomePath == null) {
			return;
		}
		try {
			m_oSftpChannel.cd(m_sHomePath);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label21","恢复初始目录[") + m_sHomePath + I18NMessage.get(FtpConnectionImpSSH.class, "FtpConnectionImpSSH.label17","]失败"),
					e);
		}
	}

	/**
	 * Prints what verifyConfig returns for a sample configuration; null means every check passed.
	 */
	public static void main(String args[]) {
		FtpConfig config = new FtpConfig();
		config.setProtocol("SFTP");
		config.setHost("203.0.113.10");
		config.setPort(22);
		config.setUserName("root");
		config.setPassWord("<PASSWORD>");
		config.setRootPath("/home/WCM");
		config.setPassive(false);
		config.setMaxClient(10);
		FtpConnectionImpSSH connection = new FtpConnectionImpSSH();
		connection.setConfig(config);
		System.out.println(connection.verifyConfig());
	}
}
