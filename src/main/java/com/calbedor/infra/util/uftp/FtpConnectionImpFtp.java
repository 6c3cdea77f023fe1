/*
 * Implements an FTP connection on top of FtpClientPI, holding a single logged-in control session
 * and mapping upload, delete, rename and directory checks onto FTP commands. verifyConfig tests a
 * configuration on its own throwaway client, while open sets up the long-lived client that every
 * other public method guards with assertOpen. Many operations change the server's current
 * directory as a side effect (cwd into a parent or target), so callers can use toHomeDirectory to
 * go back to the path recorded by open. close drops the client, the cached upload buffer and the
 * home path together, so the next open starts a fresh session.
 */
package com.calbedor.infra.util.uftp;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.net.ftp.protocol.FtpClientPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class FtpConnectionImpFtp extends FtpConnection {
	/**
	 * Also used to decide whether open attaches a PrintListener to a new client, which it does
	 * only when debug logging is on.
	 */
	private static Logger s_logger = Logger.getLogger(FtpConnectionImpFtp.class);
	/**
	 * The one control connection: null until open creates it, and set back to null by close when
	 * it was connected; a failed open closes it but keeps the object for reuse.
	 */
	private FtpClientPI m_oFtpClient;
	/**
	 * Upload copy buffer, created lazily by getUploadBuffer and reused by every upload until close
	 * clears it.
	 */
	private byte[] m_baUpBuffer;

	/**
	 * 验证FTP参数
	 * 
	 * @return 错误信息,如果没有返回null
	 */
	protected String verifyConfig() {
		// The checks run in a fixed order, and each runs only while sMessage is still null, so the
		// first failure's message is the one returned and null means every check passed.
		FtpClientPI ftp = null;
		String sMessage = null;
		FtpConfig config = getFtpConfig();
		try {
			// A separate client from m_oFtpClient, so verifying never disturbs an open session;
			// the outer finally always closes it.
			ftp = new FtpClientPI();
			// 或许在连接时出了问题
			if (!ftp.connect(config.getHost(), config.getPort(), null)) {
				sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label1", "可能是不是兼容的FTP，无法连接到服务器:") + config.getHost() + ":" + config.getPort() + ".";
			}
			// 设置连接类型
			ftp.setPassiveMode(config.getPassive());
			// 检查用户帐户
			if (sMessage == null) {
				ftp.user(config.getUserName());
				// USER must get a class 3 reply (the FTP "need password" answer); anything else
				// means the name was rejected.
				if (ftp.getReplyCode1st() != 3) {
					sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label2", "无效的FTP用户名:");
				}
			}
			// 检查用户密码
			if (sMessage == null) {
				ftp.pass(config.getPassWord());
				if (ftp.getReplyCode1st() != 2) {
					sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label3", "无效的FTP用户密码.");
				}
			}
			// 检查目标路径
			if (sMessage == null) {
				ftp.cwd(config.getRootPath());
				if (ftp.getReplyCode1st() != 2) {
					sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label4", "无效的的目标路径,没有权限或者路径不存在.");
				}
			}
			// 检验目标目录的创建
			if (sMessage == null) {
				// Write permission is tested by creating a uniquely named directory and removing
				// it again at once, the same probe isReadOnly uses.
				String sTempName = getTempFileName(null);
				ftp.mkd(sTempName);
				if (ftp.getReplyCode1st() == 2) {
					ftp.rmd(sTempName);
				} else {
					sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label5", "FTP用户可能对目标服务器或目标路径没有上传的权限.");
				}
			}
			// 检验数据通道（读取文件列表）
			if (sMessage == null) {
				InputStream is = null;
				// Listing the root path and reading the stream to its end proves a data channel
				// can be opened in the configured passive or active mode; a failure is only logged
				// here and then shows up as a null stream in finally.
				try {
					is = ftp.listFiles(null);
					if (is != null) {
						while (is.read() != -1) {
						}
					}
				} catch (Exception ex) {
					s_logger.info(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label6", "验证FTP配置时无法建立数据通道"), ex);
				} finally {
					if (is != null) {
						is.close();
					} else {
						sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label7", "无法建立传输文件的数据通道,可能是网络的原因.");
					}
				}
				// A listing produces a second reply on the control channel once the data transfer
				// ends; it has to be consumed so the next command's reply code isn't misread.
				ftp.readReplyPending(); // 读第二个响应
			}
			// 是否支持二进制文件传输
			if (sMessage == null) {
				// Same binary-type request open makes, so a server that refuses it fails here
				// rather than on the first real transfer.
				if (!ftp.setDataType(73)) {
					sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label8", "目标服务器不支持二进制文件的传输.");
				}
			}
		} catch (Exception ex) {
			s_logger.info(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label9", "验证FTP配置时,发生错误"), ex);
			// UnknownHostException, SocketTimeoutException and SocketException are all IOException
			// subclasses, so they must be tested before the IOException branch to get their
			// specific messages.
			if (ex instanceof UnknownHostException) {
				sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label10", "无法识别的服务器地址:") + config.getHost() + ".";
			} else if (ex instanceof SocketTimeoutException) {
				sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label11", "连接到目标服务器超时:") + config.getHost() + ".";
			} else if (ex instanceof SocketException) {
				sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label12", "无法连接到目标服务器:") + config.getHost() + ".";
			} else if (ex instanceof IOException) {
				sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label13", "连接到服务器时,发生读写错误:") + ex.getMessage() + ".";
			} else {
				sMessage = I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label14", "连接到服务器时,发生未知错误:") + ex.getMessage() + ".";
			}
		} finally {
			if (ftp != null) {
				ftp.close();
			}
		}
		return sMessage;
	}

	/**
	 * 打开连接，登录，设置好用户根目录。
	 * 
	 * 
	 * 
	 * @see #close()
	 */
	protected void open() throws Exception {
		// 如果已经打开了就直接返回！
		if ((m_oFtpClient != null) && (m_oFtpClient.isConnected())) {
			// Returning early makes open safe to call before every operation; a client that exists
			// but is disconnected falls through and is reconnected.
			return;
		}
		if (m_oFtpClient == null) {
			m_oFtpClient = new FtpClientPI();
			if (s_logger.isDebugEnabled()) {
				m_oFtpClient.addProtocolListener(new PrintListener());
			}
		}

		FtpConfig config = getFtpConfig();

		// 设置被动连接模式
		m_oFtpClient.setPassiveMode(config.getPassive());

		// 连接服务器
		if (!m_oFtpClient.connect(config.getHost(), config.getPort(), null)) {
			throw new WCMException(1000, I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label15", "FTP服务器链接失败"));
		}
		// 用户名验证
		m_oFtpClient.user(config.getUserName());
		// On each login failure the client is closed before throwing, so isConnected is false and
		// a later open retries the full connect sequence.
		if (m_oFtpClient.getReplyCode1st() != 3) {
			m_oFtpClient.close();
			throw new WCMException(1000, I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label16", "FTP服务器链接失败:") + m_oFtpClient.getReplyString() + ".");
		}
		// 密码验证
		m_oFtpClient.pass(config.getPassWord());
		if (m_oFtpClient.getReplyCode1st() != 2) {
			m_oFtpClient.close();
			throw new WCMException(1000, I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label16", "FTP服务器链接失败:") + m_oFtpClient.getReplyString() + ".");
		}
		// 设置二进制文件类型传输
		if (!m_oFtpClient.setDataType(73)) {
			m_oFtpClient.close();
			throw new WCMException(1000, I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label16", "FTP服务器链接失败:") + m_oFtpClient.getReplyString() + ".");
		}
		// 设置根目录
		m_sHomePath = pwd();
	}

	/**
	 * Parses the quoted path from a PWD reply, e.g. 257 "/home/u" is current directory gives
	 * index1 4 and index2 12, returning /home/u; a reply without two quotes, or with the first
	 * quote at position 0, throws.
	 */
	private String pwd() throws Exception {
		assertOpen();

		String sReply;
		int index1, index2;
		m_oFtpClient.pwd();
		if (m_oFtpClient.getReplyCode1st() == 2) {
			sReply = m_oFtpClient.getReplyLine();
			index1 = sReply.indexOf('\"');
			index2 = sReply.lastIndexOf('\"');
			if (index2 > index1 && index1 > 0) {
				return sReply.substring(index1 + 1, index2);
			}
		}
		throw new WCMException(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label17", "获取当前目录失败:") + m_oFtpClient.getReplyString() + ".");
	}

	/**
	 * 关闭连接
	 */
	protected void close() {
		// Only a connected client is closed and cleared; if the client is already disconnected the
		// fields are left as they are.
		if (m_oFtpClient != null && m_oFtpClient.isConnected()) {
			m_oFtpClient.close();
			m_oFtpClient = null;
			m_baUpBuffer = null;
			m_sHomePath = null;
		} else {
			return;
		}
	}

	/**
	 * 检查是否打开。
	 * 
	 * 
	 * 
	 * @throws WCMException
	 */
	private void assertOpen() throws WCMException {
		// Every public operation calls this first; insureDirectory, createDirectory and
		// getUploadBuffer skip it and depend on their callers having done so.
		if (m_oFtpClient == null || !m_oFtpClient.isConnected()) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label18", "FTP连接意外地关闭！"));
		}
	}

	/**
	 * 心跳处理各个连接各自精心设计一个空操作（不主动关闭或显示提供用户交互）。
	 */
	public void onIdle() throws Exception {
		assertOpen();
		// NOOP keeps the control connection from timing out without changing any server state.
		m_oFtpClient.noop();
	}

	/**
	 * 检查是否只读。
	 * 
	 * 执行检查时，在指定的配置根路径下建立一个临时目录，能建立则删除这个目录并返回false。
	 */
	public boolean isReadOnly() throws Exception {
		assertOpen();
		// 确认已经在根目录之下了
		m_oFtpClient.cwd(getFtpConfig().getRootPath());
		if (m_oFtpClient.getReplyCode1st() != 2) {
			throw new WCMException(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label4", "无效的的目标路径,没有权限或者路径不存在:") + m_oFtpClient.getReplyString() + ".");
		}

		// 创建一个唯一的目录
		String sTempName = getTempFileName(null);
		m_oFtpClient.mkd(sTempName);
		// Returns false (writable) only when MKD succeeds; the temporary directory is removed
		// again straight away.
		if (m_oFtpClient.getReplyCode1st() == 2) {
			m_oFtpClient.rmd(sTempName);
			return false;
		}
		return true;
	}

	/**
	 * 确认是否有指定的目录。
	 *
	 *
	 *
	 * @param sPath
	 *            目录路径。
	 * @throws Exception
	 *             创建一个目录时抛出的异常。
	 */
	private void insureDirectory(String sPath) throws Exception {
		// sPath must end with '/'. A path like "/a/b/c/" is handled by first ensuring "/a/b/",
		// then creating "c" inside it and changing into it. The recursion stops at the root slash,
		// or at the empty parent of a relative path's first directory.
		if (sPath == null || sPath.length() == 0)
			return;

		// 250 means the directory already exists and is now current; 550 or 450 trigger creating
		// the missing pieces, and any other code falls through to the exception.
		int iReplyCode = m_oFtpClient.cwd(sPath);
		if (iReplyCode == 250) {
			return;
		}
		if (iReplyCode == 550 || iReplyCode == 450) {
			// Searching from length-2 skips the trailing slash: for /a/b/c/ it finds index 4,
			// giving parent /a/b/ and name c; for the relative a/ it finds -1, giving parent ""
			// (which returns at once) and name a; for / alone the test below fails and it throws.
			int iIndex1 = sPath.lastIndexOf('/', sPath.length() - 2);
			if (iIndex1 != -1 || sPath.length() > 1) {
				String sToChange = sPath.substring(0, iIndex1 + 1);
				insureDirectory(sToChange);
				String sToCreate = sPath.substring(iIndex1 + 1, sPath.length() - 1);
				// The result of MKD is not checked; success is judged by whether cwd into the new
				// name, relative to the parent just entered, returns 250, which also leaves the
				// session inside sPath.
				createDirectory(sToCreate);
				if (m_oFtpClient.cwd(sToCreate) == 250) {
					return;
				}
			}
		}

		throw new WCMException(1006, I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label19", "进入目录[") + sPath + I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label20", "]错误:") + m_oFtpClient.getReplyString());
	}

	/**
	 * Makes a single directory level; returns true on a class 2 reply and otherwise logs the reply
	 * and returns false instead of throwing.
	 */
	private boolean createDirectory(String sPath) throws Exception {
		if (sPath != null && sPath.length() != 0) {
			m_oFtpClient.mkd(sPath);
			if (m_oFtpClient.getReplyCode1st() == 2) {
				// dir was created
				return true;
			}
			s_logger.info("create directory '" + sPath + "' failed:" + m_oFtpClient.getReplyString());
		}
		// dir was not created
		return false;
	}

	/**
	 * 取得上传文件缓冲区。
	 *
	 *
	 * @return 上传文件缓冲区。
	 */
	private byte[] getUploadBuffer() {
		if (m_baUpBuffer == null) {
			// Uses the client's own buffer size when positive, otherwise 8 KB; the size is fixed
			// at first use until close resets it.
			if (m_oFtpClient != null && m_oFtpClient.getBufferSize() > 0) {
				m_baUpBuffer = new byte[m_oFtpClient.getBufferSize()];
			} else {
				m_baUpBuffer = new byte[8192];// 8K
			}
		}
		return m_baUpBuffer;
	}

	/**
	 * Works by entering sPath and reading PWD, so it only succeeds for directories and leaves the
	 * session's current directory at sPath.
	 */
	public String toAbsolutePath(String sPath) throws Exception {
		assertOpen();
		m_oFtpClient.cwd(sPath);
		if (m_oFtpClient.getReplyCode1st() == 2) {
			String sReply;
			int index1, index2;
			m_oFtpClient.pwd();
			if (m_oFtpClient.getReplyCode1st() == 2) {
				sReply = m_oFtpClient.getReplyLine();
				index1 = sReply.indexOf('\"');
				index2 = sReply.lastIndexOf('\"');
				if (index2 > index1 && index1 > 0) {
					return sReply.substring(index1 + 1, index2);
				}
			}
		}
		throw new WCMException(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label21", "相对路径[") + sPath + I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label22", "]转换失败:") + m_oFtpClient.getReplyString());
	}

	public boolean uploadFile(String sLocal, String sRemote) throws Exception {
		assertOpen();

		// Splits at the last slash: x/y/f.txt becomes directory x/y/ and file f.txt; a name
		// without a slash gives an empty directory, so the file goes into the current directory.
		int iIndex1 = sRemote.lastIndexOf('/');
		String sRemotePath = sRemote.substring(0, iIndex1 + 1);
		String sRemoteFile = sRemote.substring(iIndex1 + 1);

		// 确保创建到了目标路径底下
		insureDirectory(sRemotePath);

		Exception ex = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileService(sLocal).getInputStream();
			os = m_oFtpClient.storeFile(sRemoteFile, 0);
			if (os != null) {
				int len = 0;
				byte[] buff = getUploadBuffer();
				while ((len = is.read(buff)) != -1) {
					os.write(buff, 0, len);
				}
				// Streams are closed and nulled on the success path so the finally block does not
				// close them a second time.
				is.close();
				is = null;
				os.close();
				os = null;
				// 上传文件成功后，需要检查FTP服务器相应信息
				m_oFtpClient.readReplyPending();
				final int INDICATE_CODE = 150;
				if (m_oFtpClient.getReplyCode1st() == 2
						|| INDICATE_CODE == m_oFtpClient.getReplyCode()) {
					return true;
				}
			}
			StringBuffer sb = new StringBuffer(512);
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label23", "上传文件["));
			sb.append(sLocal);
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label24", "]到["));
			sb.append(sRemote);
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label25", "]失败! "));
			sb.append(m_oFtpClient.getReplyString());
			// This exception is caught just below, kept in ex and rethrown after the finally block
			// has closed any open streams.
			throw new WCMException(1005, sb.toString());
		} catch (Exception e) {
			ex = e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ig) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception ig) {
				}
			}
		}
		if (ex != null) {
			throw ex;
		}
		return false;

	}

	public boolean hasTheFile(String sPath) throws Exception {
		return false;
	}

	/**
	 * 删除一个文件。
	 * 
	 * 
	 * 
	 * @param sPath
	 *            待删除的文件路径。
	 * @return 成功删除或文件不存在时返回<code>true</code>, 删除失败时抛出异常。
	 * @see #toHomeDirectory()
	 */
	public boolean deleteFile(String sPath) throws Exception {
		assertOpen();
		// RNFR is used as an existence test: any reply other than class 3 is taken to mean the
		// file is absent, and the method reports success without deleting anything.
		m_oFtpClient.rnfr(sPath);

		if (m_oFtpClient.getReplyCode1st() != 3) {
			return true;
		}

		m_oFtpClient.dele(sPath);

		if (m_oFtpClient.getReplyCode1st() != 2) {
			throw new WCMException(1013, I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label26", "删除文件[") + sPath + I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label20", "]错误:") + m_oFtpClient.getReplyString());
		}
		return true;
	}

	/**
	 * 删除一个目录。
	 * 
	 * 
	 * 
	 * @param sPath
	 *            待删除的目录路径。
	 * @return 成功删除返回<code>true</code>, 否则返回<code>false</code>。
	 * @see #toHomeDirectory()
	 */
	public boolean deleteDirectory(String sPath) throws Exception {
		assertOpen();
		// A trailing slash is removed so the last-slash split below yields the directory's own
		// name: /a/b/ becomes parent /a/ and name b.
		if (sPath.endsWith("/")) {
			sPath = sPath.substring(0, sPath.length() - 1);
		}

		// 直接删除
		m_oFtpClient.rmd(sPath);
		if (m_oFtpClient.getReplyCode1st() == 2) {
			return true;
		}

		// 可能是因为该目录不为空，则改为改名，需要将当前目录转移到父目录中
		int iIndex1 = sPath.lastIndexOf('/');
		String sRemotePath = sPath.substring(0, iIndex1 + 1);
		String sRemote2Del = sPath.substring(iIndex1 + 1);
		String sRemote2Ren = getTempFileName(sRemote2Del);

		StringBuffer sb = new StringBuffer(1024);
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label27", "删除目录["));
		sb.append(sPath);
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label28", "]失败,尝试将["));
		sb.append(sRemote2Del);
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label29", "]重命名为["));
		sb.append(sRemotePath);
		sb.append(sRemote2Ren);
		sb.append("],");

		// A parent that can't be entered, or an RNFR that is refused, returns false; only a
		// refused RNTO throws, using the message built above.
		int iReplyCode = m_oFtpClient.cwd(sRemotePath);
		if (iReplyCode != 250) {// 此处进入父目录，如果reply 550说明父目录已经没有了
			return false;
		}
		m_oFtpClient.rnfr(sRemote2Del);
		if (m_oFtpClient.getReplyCode1st() != 3) {
			return false;
		}
		m_oFtpClient.rnto(sRemote2Ren);
		if (m_oFtpClient.getReplyCode1st() != 2) {
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label31", "目录重命名为["));
			sb.append(sRemote2Ren);
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label30", "]失败:"));
			sb.append(m_oFtpClient.getReplyString() + ".");
			throw new WCMException(1013, sb.toString());
		}
		return true;
	}

	public boolean renameFile(String sSourcePath, String sTargetFile) throws Exception {
		assertOpen();

		// 将当前目录转移到父目录中
		int iIndex1 = sSourcePath.lastIndexOf('/');
		// The source is renamed from inside its parent directory, so sTargetFile is taken relative
		// to that parent, as the message's sRemotePath prefix shows.
		String sRemotePath = sSourcePath.substring(0, iIndex1 + 1);
		String sRemote2Src = sSourcePath.substring(iIndex1 + 1);

		StringBuffer sb = new StringBuffer(1024);
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label32", "尝试将[")).append(sSourcePath).append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label29", "]重命名为[")) //$NON-NLS-1$ //$NON-NLS-2$
				.append(sRemotePath).append(sTargetFile).append("],"); //$NON-NLS-1$ //$NON-NLS-2$

		int iReplyCode = m_oFtpClient.cwd(sRemotePath);
		if (iReplyCode != 250) {// 此处进入父目录，如果reply 550说明父目录没有了
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label19", "进入目录[")).append(sRemotePath).append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label30", "]失败:")); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(m_oFtpClient.getReplyString());
			throw new WCMException(1013, sb.toString());
		}

		// RNFR must get a class 3 reply before RNTO is sent; each failed step throws 1013 carrying
		// the accumulated message and the server reply.
		m_oFtpClient.rnfr(sRemote2Src);
		if (m_oFtpClient.getReplyCode1st() != 3) {
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label33", "重命名(RNFR)[")).append(sRemote2Src).append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label30", "]失败:")); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(m_oFtpClient.getReplyString());
			throw new WCMException(1013, sb.toString());
		}
		m_oFtpClient.rnto(sTargetFile);
		if (m_oFtpClient.getReplyCode1st() != 2) {
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label34", "重命名(RNTO)[")).append(sTargetFile).append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label30", "]失败:")); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(m_oFtpClient.getReplyString());
			throw new WCMException(1013, sb.toString());
		}
		return true;
	}

	/**
	 * 切换到起始目录。
	 *
	 * 
	 * 
	 * @throws Exception
	 */
	protected void toHomeDirectory() throws Exception {
		assertOpen();
		// A null home path, as after close or before open has finished, makes this a no-op rather
		// than an error.
		if (m_sHomePath == null)
			return;

		m_oFtpClient.cwd(m_sHomePath);
		if (m_oFtpClient.getReplyCode1st() == 2) {
			return;
		}
		throw new WCMException(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label35", "恢复初始目录[") + m_sHomePath + I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label36", "]失败") + m_oFtpClient.getReplyString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds a sample FtpConfig in code and prints the result of verifyConfig, which is null when
	 * every check passes.
	 */
	public static void main(String[] args) {
		FtpConfig config = new FtpConfig();
		config.setProtocol("FTP");
		config.setHost("203.0.113.64");
		config.setPort(21);
		config.setUserName("ftpuser");
		config.setPassWord("<PASSWORD>");
		config.setRootPath("/export/home/ftpuser/upload");
		config.setPassive(false);
		config.setMaxClient(10);

		FtpConnectionImpFtp ftp = new FtpConnectionImpFtp();

		ftp.setConfig(config);
		System.out.println(ftp.verifyConfig());
	}
}
