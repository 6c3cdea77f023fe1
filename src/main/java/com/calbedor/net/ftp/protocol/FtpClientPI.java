package com.calbedor.net.ftp.protocol;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP 协议解释器：逐条发出 FTP 命令（USER、PASS、CWD、MKD...），每条命令后可读应答码与应答文字；
 * 数据传输（上传、列目录）返回数据流，传完后以 readReplyPending() 读取完成应答。
 */
public class FtpClientPI {

	/**
	 * This is only reported by getBufferSize; nothing here uses it for transfers.
	 */
	private static final int BUFFER_SIZE = 32 * 1024;

	/** 公开数据连接的 FTPClient */
	private static class Client extends FTPClient {
		/**
		 * Exposes the protected data connection so LIST output can be returned as a raw stream.
		 */
		Socket openData(String _sCommand, String _sArg) throws IOException {
			return _openDataConnection_(_sCommand, _sArg);
		}
	}

	private final Client m_oClient = new Client();

	/**
	 * Passive by default. Connecting resets the client's data mode, so connect applies it again.
	 */
	private boolean m_bPassive = true;

	public void addProtocolListener(ProtocolCommandListener _listener) {
		m_oClient.addProtocolCommandListener(_listener);
	}

	/**
	 * 数据连接使用被动模式（连接前后都可设置）
	 */
	public void setPassiveMode(boolean _bPassive) {
		m_bPassive = _bPassive;
		if (m_oClient.isConnected()) {
			applyMode();
		}
	}

	private void applyMode() {
		if (m_bPassive) {
			m_oClient.enterLocalPassiveMode();
		} else {
			m_oClient.enterLocalActiveMode();
		}
	}

	/**
	 * 连接服务器
	 * @param _sLocalAddress 本地地址，为 null 时由系统选择
	 * @return 服务器的欢迎应答是否为 2xx
	 */
	public boolean connect(String _sHost, int _nPort, String _sLocalAddress) throws IOException {
		// The connect timeout must be set before connecting. The 60 s read timeout is set after,
		// once the socket exists.
		m_oClient.setConnectTimeout(30000);
		if (_sLocalAddress == null) {
			m_oClient.connect(_sHost, _nPort);
		} else {
			m_oClient.connect(java.net.InetAddress.getByName(_sHost), _nPort,
					java.net.InetAddress.getByName(_sLocalAddress), 0);
		}
		m_oClient.setSoTimeout(60000);
		applyMode();
		// A welcome reply of 220 gives 2 and so true.
		return getReplyCode1st() == 2;
	}

	public boolean isConnected() {
		return m_oClient.isConnected();
	}

	/**
	 * 断开连接（出错时忽略）
	 */
	public void close() {
		try {
			m_oClient.disconnect();
		} catch (IOException ex) {
			// 连接已经断开
		}
	}

	/**
	 * This and the following command methods return the server's reply code.
	 */
	public int user(String _sUser) throws IOException {
		return m_oClient.user(_sUser);
	}

	public int pass(String _sPassword) throws IOException {
		return m_oClient.pass(_sPassword);
	}

	public int cwd(String _sPath) throws IOException {
		return m_oClient.cwd(_sPath);
	}

	public int pwd() throws IOException {
		return m_oClient.pwd();
	}

	public int mkd(String _sPath) throws IOException {
		return m_oClient.mkd(_sPath);
	}

	public int rmd(String _sPath) throws IOException {
		return m_oClient.rmd(_sPath);
	}

	public int dele(String _sPath) throws IOException {
		return m_oClient.dele(_sPath);
	}

	public int rnfr(String _sPath) throws IOException {
		return m_oClient.rnfr(_sPath);
	}

	public int rnto(String _sPath) throws IOException {
		return m_oClient.rnto(_sPath);
	}

	public int noop() throws IOException {
		return m_oClient.noop();
	}

	/**
	 * 传输类型：73（'I'）为二进制，65（'A'）为文本
	 * @return 服务器是否接受
	 */
	public boolean setDataType(int _nType) throws IOException {
		// Any value other than 'A' means binary.
		return m_oClient.setFileType(_nType == 'A' ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
	}

	/**
	 * 开始上传文件，返回写入内容的流（写完关闭后调用 readReplyPending）；不能上传时为 null
	 * @param _lRestart 续传的起始位置，0 为从头上传
	 */
	public OutputStream storeFile(String _sName, long _lRestart) throws IOException {
		// The offset is set on every call, so 0 does not reuse an earlier restart position.
		m_oClient.setRestartOffset(_lRestart);
		return m_oClient.storeFileStream(_sName);
	}

	/**
	 * 开始列出目录（LIST），返回列表内容的流（读完关闭后调用 readReplyPending）；不能列出时为 null
	 */
	public InputStream listFiles(String _sPath) throws IOException {
		// null means the server refused the transfer. getReplyCode then shows why.
		final Socket socket = m_oClient.openData("LIST", _sPath);
		if (socket == null) {
			return null;
		}
		return new FilterInputStream(socket.getInputStream()) {
			// Closing the stream also closes the data socket. readReplyPending must still follow.
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					socket.close();
				}
			}
		};
	}

	/**
	 * 读取数据传输的完成应答
	 * @return 应答是否为 2xx
	 */
	public boolean readReplyPending() throws IOException {
		return m_oClient.completePendingCommand();
	}

	public int getReplyCode() {
		return m_oClient.getReplyCode();
	}

	/**
	 * 应答码的第一位（2 完成、3 需要后续命令、4/5 失败）
	 */
	public int getReplyCode1st() {
		// For example, 550 gives 5.
		return m_oClient.getReplyCode() / 100;
	}

	public String getReplyString() {
		String sReply = m_oClient.getReplyString();
		return sReply == null ? "" : sReply.trim();
	}

	/**
	 * 应答的最后一行
	 */
	public String getReplyLine() {
		String[] lines = m_oClient.getReplyStrings();
		// The last line of a multi-line reply holds the final code and text. The result is "" when
		// there is no reply.
		return lines == null || lines.length == 0 ? "" : lines[lines.length - 1];
	}

	public int getBufferSize() {
		return BUFFER_SIZE;
	}
}
