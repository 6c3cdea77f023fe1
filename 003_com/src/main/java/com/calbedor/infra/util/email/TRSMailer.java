/*
 * Speaks SMTP directly over a socket to deliver one CMyEmail through a CMySMTPServer, using GBK
 * for both the reader and the writer. The public send methods start a background thread that calls
 * send0, which walks the session in fixed order: greeting, HELO or EHLO with AUTH LOGIN, MAIL
 * FROM, RCPT TO for every To, Cc and Bcc address, DATA with the composed body and base64
 * attachments, the "." terminator, then QUIT. Most commands go through sendMailBuffer, which
 * writes a line, collects the possibly multi-line reply via getResponse and isResponseEof, and
 * turns any code outside 200–399 into a CMyMailException. Each step, command and reply is appended
 * to one CMyMailLog held by the instance, and the configured timeout reaches the socket only when
 * it is not -1.
 */
package com.calbedor.infra.util.email;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.soap.encoding.soapenc.Base64;

/**
 * TRSMailer implements a simple mailer agent.
 * <p>
 * <ul>
 * <li>Multiple recipients, including 'Cc', and 'Bcc' lists.</li>
 * <li>support Chinese mail sending by "GBK" encoding.</li>
 * <li>Can be used as a multi-thread sender by
 * <code> public boolean send(final CMyEmail _currMail, final CMySMTPServer _currSmtpServer)</code>
 * .</li>
 * <li>keeps a customized log for this "TRSMailer".</li>
 * </ul>
 */
public class TRSMailer {
	private static Logger s_logger = Logger.getLogger(TRSMailer.class);

	/**
	 * Sentinel meaning the socket's read timeout is left as the socket was created; while the
	 * field holds it, setSocketTimeOut(Socket,int) does nothing, including the zero set for the
	 * DATA phase.
	 */
	private static final int DISABLE_SOCKET_TIME_OUT = -1;

	/**
	 * Read timeout in milliseconds, applied after connecting and again before the end-of-data
	 * marker; starts disabled.
	 */
	private int m_nSocketTimeOut = DISABLE_SOCKET_TIME_OUT;

	/**
	 * One log per instance, never cleared here, so consecutive or concurrent sends on the same
	 * TRSMailer append into the same log.
	 */
	private CMyMailLog mailLog = new CMyMailLog();

	public TRSMailer() {
		disableSocketTimeOut();
	}

	/**
	 * Sets timeout value for socket. With a nonzero timeout, a call to read()
	 * for this Socket will block for only this amount of time. A value of -1
	 * disables setting the timeout on the socket.
	 * 
	 * @param nTimeOut
	 *            timeout in milliseconds
	 */
	public void setSocketTimeOut(int nTimeOut) {
		// Any value other than -1 is passed to Socket.setSoTimeout by later sends; 0 means wait
		// forever, and another negative value makes setSoTimeout throw, which is only logged.
		m_nSocketTimeOut = nTimeOut;
	}

	public void disableSocketTimeOut() {
		setSocketTimeOut(DISABLE_SOCKET_TIME_OUT);
	}

	public int getSocketTimeOut() {
		return m_nSocketTimeOut;
	}

	public CMyMailLog getMailLog() {
		return mailLog;
	}

	public String getMailLogString() {
		return mailLog.getLog();
	}

	/**
	 * Sends the email with the default SMTP server.
	 * <p>
	 * 
	 * @param mail
	 *            CMyEmail email to be sent
	 * @throws CMyMailException
	 */
	public boolean send(CMyEmail mail) throws CMyMailException {

		// Goes to the two-argument overload, so this call is asynchronous as well: it returns true
		// at once, and a CMyMailException from the send is printed on the background thread rather
		// than thrown here.
		return send(mail, CMySMTPServer.getDefaultSMTPServer());

	}

	public boolean send(final CMyEmail _currMail,
			final CMySMTPServer _currSmtpServer) {
		// Each call starts its own thread; the returned true means only that the thread was
		// started, not that the server accepted the mail, so the outcome has to be read from the
		// mail log.
		new Thread() {
			public void run() {
				try {
					send0(_currMail, _currSmtpServer);
				} catch (CMyMailException e) {

					e.printStackTrace();
				}
			};
		}.start();
		return true;
	}

	/**
	 * Sends the email with a configured SMTP server, and email message.
	 * <p>
	 * 
	 * @param mail
	 *            CMyEmail email to be sent
	 * @param server
	 *            CMySMTPServer SMTP server needs to be indicated
	 * @return boolean
	 * @throws CMyMailException
	 */
	public boolean send0(CMyEmail mail, CMySMTPServer server)
			throws CMyMailException {
		// A null server or null mail is rejected before any log entry or socket is created;
		// validate() on each may throw as well.
		if (server == null) {
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label1", "邮件服务器没有设置（为空），无法发送邮件！"));
		}

		// 验证SMTP服务器参数
		server.validate(); // throw excption if not valid

		// 验证邮件参数
		if (mail == null) {
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label2", "邮件没有设置（为空），无法发送！"));
		}
		mail.validate(); // throw excption if not valid

		mailLog.appendSendLogs("---- TRS Mailer: send begin@"
				+ CMyDateTime.now().toString() + " ----");

		// 连接到服务器
		Socket socket = null;
		BufferedWriter writer = null;
		BufferedReader reader = null;

		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label3", "---- 开始建立连接 ----"));

		try {
			// The socket comes from the server object; the first reply read here is the server
			// greeting, logged with 2 like every reply, and its code is not checked.
			socket = server.createSocket();
			writer = new BufferedWriter(new OutputStreamWriter(socket
					.getOutputStream(), "GBK"));
			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "GBK"));

			// 接收服务器第一个响应
			String response = getResponse(reader);
			mailLog.recordSendLogs(response, 2);
		} catch (Exception e) {
			mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label4", "连接邮件服务器")
					+ server.toString()
					+ I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
							"时发生错误！") + e.toString());
			// The streams may still be null if createSocket or a stream constructor failed;
			// closeSocket skips nulls.
			closeSocket(socket, writer, reader);
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label4", "连接邮件服务器")
					+ server.toString()
					+ I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
							"时发生错误！") + e.toString());
		}

		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label6", "---- 连接成功 ----"));
		// Applied only after the greeting is read, so the connect and the greeting wait under the
		// socket's own settings.
		setSocketTimeOut(socket, getSocketTimeOut());

		// 向服务器发送验证信息，如果不需要验证则向服务器发送一个HELO命令即可
		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label7", "---- 开始验证邮件服务器 ----"));
		try {
			// With authentication the session sends EHLO, then AUTH LOGIN, then the user name and
			// the password each base64-encoded on its own line; the server's 334 prompts pass
			// because isResponseError accepts any 3xx code. The name and password become bytes in
			// the platform default charset, not GBK.
			if (server.needAuth()) {
				// Missing credentials end the send with false instead of an exception, and the
				// socket opened above is closed first.
				if (!server.canAuth()) {
					mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
							"TRSMailer.label8",
							"邮件服务器需要身份验证，但是验证参数不足，无法验证！"));
					closeSocket(socket, writer, reader);
					return false;
				}

				// username/password方式
				sendMailBuffer(reader, writer, "EHLO "
						+ server.getServerName(), I18NMessage.get(
						TRSMailer.class, "TRSMailer.label9",
						"验证服务器EHLO握手时失败！"));

				sendMailBuffer(reader, writer, "AUTH LOGIN", I18NMessage.get(
						TRSMailer.class, "TRSMailer.label10",
						"验证服务器发送认证请求AUTH LOGIN命令时失败！"));
				// base64编码后发送用户名
				sendMailBuffer(reader, writer, new String(Base64.encode(server
						.getUserName().getBytes())), I18NMessage.get(
						TRSMailer.class, "TRSMailer.label11",
						"验证服务器发送验证用户名时失败！"));
				// base64编码后发送用户密码
				sendMailBuffer(reader, writer, new String(Base64.encode(server
						.getPassword().getBytes())), I18NMessage.get(
						TRSMailer.class, "TRSMailer.label12", "验证用户密码时失败！"));

			} else {
				// 仅仅使用HELO命令传递本机名的方式
				sendMailBuffer(reader, writer, "HELO "
						+ server.getServerName(), I18NMessage.get(
						TRSMailer.class, "TRSMailer.label13", "验证服务器HELO握手时失败"));
			}
		} catch (Exception e) {
			// Any failure during the handshake, including a refused credential, closes the
			// connection and rethrows with the server's description.
			mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label14", "验证邮件服务器")
					+ server.toString()
					+ I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
							"时发生错误！") + e.toString());
			closeSocket(socket, writer, reader);
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label14", "验证邮件服务器")
					+ server.toString()
					+ I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
							"时发生错误！") + e.toString());
		}

		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label15", "---- 验证邮件服务器成功 ----"));

		// 发送地址信息
		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label16", "---- 开始发送邮件发件人和收件人信息 ----"));
		try {
			// If the mail's own From is refused, tries userName@serverName, then the bare user
			// name; e.g. user u on server s gives <u@s>, then <u>. Only when all three are refused
			// does the exception reach the outer catch and end the send.
			try {
				sendMailBuffer(reader, writer,
						"MAIL FROM: <" + removeLineBreaks(mail.getFrom()) + ">", I18NMessage
								.get(TRSMailer.class, "TRSMailer.label17",
										"发送邮件时发件人（")
								+ mail.getFrom()
								+ I18NMessage.get(TRSMailer.class,
										"TRSMailer.label18", "）无效！"));
			} catch (CMyMailException e) {
				// 发件人被服务器拒绝时，改用系统用户来发送。
				s_logger
						.debug(I18NMessage
								.get(TRSMailer.class,
										"TRSMailer.label19",
										"发送邮件时发件人无效，尝试采用系统用户发送！"));
				String strFrom = server.getUserName() + "@"
						+ server.getServerName();
				try {
					sendMailBuffer(reader, writer, "MAIL FROM: <" + strFrom
							+ ">", I18NMessage.get(TRSMailer.class,
							"TRSMailer.label20", "发送邮件时系统默认发件人（")
							+ strFrom
							+ I18NMessage.get(TRSMailer.class,
									"TRSMailer.label18", "）无效！"));
				} catch (CMyMailException e1) {
					s_logger
							.debug(I18NMessage
									.get(
											TRSMailer.class,
											"TRSMailer.label21",
											"尝试第一种系统默认发件人无效，尝试采用第二种系统默认发件人发送！"));
					strFrom = server.getUserName();
					sendMailBuffer(reader, writer, "MAIL FROM: <" + strFrom
							+ ">", I18NMessage.get(TRSMailer.class,
							"TRSMailer.label22", "再次发送邮件时系统默认发件人（")
							+ strFrom
							+ I18NMessage.get(TRSMailer.class,
									"TRSMailer.label18", "）无效！"));
				}
			}

			// Lists are split on ";" with no trimming, so "a; b" yields tokens "a" and " b", the
			// space kept inside the angle brackets; empty pieces from ";;" are dropped by
			// StringTokenizer.
			String strTmp = mail.getTo();
			StringTokenizer tokenizer = new StringTokenizer(strTmp, ";");
			while (tokenizer.hasMoreTokens()) {
				strTmp = tokenizer.nextToken();
				// A refused recipient is only logged and the loop goes on, so the session reaches
				// DATA even when every recipient was refused; the server's reply to DATA then
				// decides.
				try {
					// 无效的收件人只记录错误，继续发送
					sendMailBuffer(reader, writer, "RCPT TO: <" + removeLineBreaks(strTmp) + ">",
							I18NMessage.get(TRSMailer.class,
									"TRSMailer.label23", "发送人【")
									+ strTmp
									+ I18NMessage.get(TRSMailer.class,
											"TRSMailer.label24", "】无效"));
				} catch (CMyMailException e) {
					s_logger.error(I18NMessage.get(TRSMailer.class,
							"TRSMailer.label25", "发送邮件时，有一个收件人【")
							+ strTmp
							+ I18NMessage.get(TRSMailer.class,
									"TRSMailer.label24", "】无效"));
				}
			}

			// CC, copy to
			strTmp = mail.getCc();
			// Cc is skipped when null or only whitespace, while Bcc below is checked without
			// trimming.
			if (strTmp != null && strTmp.trim().length() > 0) {
				tokenizer = new StringTokenizer(strTmp, ";");
				while (tokenizer.hasMoreTokens()) {
					strTmp = tokenizer.nextToken();
					try {
						sendMailBuffer(reader, writer, "RCPT TO: <" + removeLineBreaks(strTmp)
								+ ">", I18NMessage.get(TRSMailer.class,
								"TRSMailer.label26", "转发人【")
								+ strTmp
								+ I18NMessage.get(TRSMailer.class,
										"TRSMailer.label24", "】无效"));
					} catch (CMyMailException e) {
						e.printStackTrace();
						s_logger
								.error(I18NMessage
										.get(TRSMailer.class,
												"TRSMailer.label27",
												"发送邮件时，有一个转发人【")
										+ strTmp
										+ I18NMessage.get(TRSMailer.class,
												"TRSMailer.label24", "】无效"));
					}
				}
			}

			// BCC, secret copy to
			strTmp = mail.getBcc();
			if (strTmp != null && strTmp.length() > 0) {
				tokenizer = new StringTokenizer(strTmp, ";");
				while (tokenizer.hasMoreTokens()) {
					strTmp = tokenizer.nextToken();
					try {
						sendMailBuffer(reader, writer, "RCPT TO: <" + removeLineBreaks(strTmp)
								+ ">", I18NMessage.get(TRSMailer.class,
								"TRSMailer.label28", "密送人【")
								+ strTmp
								+ I18NMessage.get(TRSMailer.class,
										"TRSMailer.label24", "】无效"));
					} catch (CMyMailException e) {
						s_logger.error(I18NMessage.get(TRSMailer.class,
								"TRSMailer.label29", "发送邮件时，有一个密送人无效"));
					}
				}
			}

		} catch (Exception e) {
			// Reached when the whole From fallback chain fails, or on an unexpected runtime error
			// such as a null recipient list.
			mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label30", "发送邮件发件人和收件人信息时发生错误！")
					+ e.toString());
			closeSocket(socket, writer, reader);
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label30", "发送邮件发件人和收件人信息时发生错误！")
					+ e.toString());
		}
		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label31", "---- 发送邮件发件人和收件人信息成功 ----"));

		// 邮件正文
		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label32", "---- 开始发送邮件正文 ----"));
		try {
			// DATA normally gets 354, a 3xx code that isResponseError lets through. The zero
			// timeout set next then waits forever while the body streams, since no reply is read
			// until ".".
			sendMailBuffer(reader, writer, "DATA", I18NMessage.get(
					TRSMailer.class, "TRSMailer.label33", "发送邮件正文时，命令DATA无效！"));

			// 暂时停止超时时间
			setSocketTimeOut(socket, 0); // 无限等待超时

			// 发送正文
			sendBuffer(writer, mail.composeMail());

			// 发送附件
			HashMap hmFiles = mail.getAttatchedFileList();
			// Attachments are written after the composed body, each opened by the boundary line in
			// sendFiles; getMailEnd is written only when the map has at least one entry.
			if (hmFiles != null && hmFiles.size() > 0) {
				Iterator it = hmFiles.keySet().iterator();
				String strShowName = "";
				String strFullName = "";
				// Keys are the names shown in the mail, values the full paths on disk; HashMap
				// iteration gives no fixed attachment order.
				while (it.hasNext()) {
					strShowName = (String) it.next();
					strFullName = (String) hmFiles.get(strShowName);
					sendFiles(strShowName, strFullName, writer);
				}
				sendBuffer(writer, CMyEmail.getMailEnd());
			}

		} catch (CMyMailException e) {
			// Only CMyMailException is caught here; sendFiles ignores its own write errors.
			mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label34", "发送邮件正文时发生错误！")
					+ e.toString());
			closeSocket(socket, writer, reader);
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label34", "发送邮件正文时发生错误！") + e.toString());
		}

		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label35", "---- 发送邮件正文成功 ----"));

		// 正文结束标志，请注意此时socketTimeOut开始起作用了。
		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label36", "---- 开始发送邮件结束标志 ----"));
		// Restores the configured timeout so the waits for the "." and QUIT replies are bounded
		// again. sendBuffer(writer, "") writes only CRLF, so the body's own trailing CRLF is
		// followed by an empty line before the "." that ends DATA.
		try {
			// 恢复超时时间
			setSocketTimeOut(socket, getSocketTimeOut());

			sendBuffer(writer, "");
			sendMailBuffer(reader, writer, ".", I18NMessage.get(
					TRSMailer.class, "TRSMailer.label37", "发送正文结束符.时发生错误！"));
			// A refused QUIT still fails the whole send with an exception, although the server
			// already answered the "." terminator.
			sendMailBuffer(reader, writer, "QUIT", I18NMessage.get(
					TRSMailer.class, "TRSMailer.label38",
					"发送邮件结束标志命令QUIT时发生错误！"));

		} catch (CMyMailException e) {
			e.printStackTrace();
			mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label39", "发送邮件结束标志时发生错误！")
					+ e.toString());
			closeSocket(socket, writer, reader);
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label39", "发送邮件结束标志时发生错误！")
					+ e.toString());
		}

		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label40", "---- 发送邮件结束标志成功----"));

		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label41", "---- 开始关闭连接 ----"));
		closeSocket(socket, writer, reader);
		mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
				"TRSMailer.label42", "---- 关闭连接成功 ----"));
		mailLog.appendSendLogs("---- TRS Mailer: send end@"
				+ CMyDateTime.now().toString() + " ----");

		return true;
	}

	/**
	 * Collects reply lines until isResponseEof reports the last one and joins them with CRLF; e.g.
	 * "250-A", "250-B", "250 OK" give "250-A\r\n250-B\r\n250 OK". A read error such as a timeout
	 * returns the text gathered so far plus a note instead of throwing, leaving the caller's code
	 * check to decide.
	 */
	private String getResponse(BufferedReader reader) {
		String strResponse = "";
		String strTmp;
		try {
			while (!isResponseEof(strTmp = reader.readLine())) {
				strResponse += strTmp + "\r\n";
			}
			// The final line is added without a trailing CRLF; if the stream ended, readLine gave
			// null and the text "null" is appended.
			strResponse += strTmp;
		} catch (Exception e) {
			strResponse += I18NMessage.get(TRSMailer.class,
					"TRSMailer.label43", "读超时...【")
					+ e.toString() + "】\r\n";
		}

		return strResponse;
	}

	/**
	 * 检查回答是否意味着结束
	 * 
	 * @param str
	 *            response line
	 */
	private boolean isResponseEof(String str) {
		// Lines shorter than four characters after trimming, and null at end of stream, end the
		// reply.
		if (str == null || str.trim().length() < 4) {
			s_logger
					.debug(I18NMessage.get(TRSMailer.class,
							"TRSMailer.label44", "接收到未知的回答，结束处理。"));
			return true;
		}

		// The fourth character tells a "250-" continuation from a "250 " final line; a code that
		// parses to 0, or any other fourth character, also ends the reply so the reader does not
		// wait for lines that may never come.
		int nCode = parseCode(str.substring(0, 3));
		String strMark = str.substring(3, 4);
		if (0 == nCode) { // 如果是不标准的代码
			// 安全起见只认为是结束标志
			s_logger
					.debug(I18NMessage.get(TRSMailer.class,
							"TRSMailer.label44", "接收到未知的回答，结束处理。")
							+ str);
			return true;
		} else {
			if (strMark.equals("-")) { // A line with a "-" in the fourth position
				// is continuation line;
				return false;
			} else if (strMark.equals(" ")) {// A line with a " " (space) in the
				// fourth position
				// is final line.
				return true;
			} else {
				s_logger
						.debug(I18NMessage.get(TRSMailer.class,
								"TRSMailer.label44", "接收到未知的回答，结束处理。")
								+ str);
				return true;
			}
		}

	}

	/**
	 * Returns 0 for anything Integer.parseInt rejects; callers read 0 as an unknown code.
	 */
	private int parseCode(String string) {
		int nCode = 0;
		try {
			nCode = Integer.parseInt(string);
		} catch (Exception e) {
			nCode = 0;
		}

		return nCode;
	}

	/**
	 * The guard tests the configured field, not nTimeOut, so with -1 configured even the call with
	 * 0 does nothing; a failure to set is only logged.
	 */
	private void setSocketTimeOut(Socket socket, int nTimeOut) {
		if (getSocketTimeOut() != DISABLE_SOCKET_TIME_OUT) {
			try {
				socket.setSoTimeout(nTimeOut);
				mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
						"TRSMailer.label45", "---- Socket连接超时为：")
						+ nTimeOut);
				s_logger.debug("Server Timeout: " + nTimeOut);
			} catch (Exception e) {
				mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
						"TRSMailer.label46", "---- 服务器设置超时(")
						+ nTimeOut
						+ I18NMessage.get(TRSMailer.class,
								"TRSMailer.label47", ")失败！ ----"));
				s_logger.error(I18NMessage.get(TRSMailer.class,
						"TRSMailer.label48", "---- 服务器设置超时失败！ ----"));
			}

		}
	}

	/**
	 * send command and return response receiving from the server
	 * 
	 * @param command
	 */
	private String sendBuffer(BufferedReader reader, BufferedWriter writer,
			String command) throws CMyMailException {
		// Writes one command line, then blocks in getResponse until the full reply is in; any IO
		// error becomes a CMyMailException.
		try {
			writer.write(command + "\r\n");
			writer.flush();
			mailLog.recordSendLogs(command, 1);

			// get response
			String str = getResponse(reader);
			mailLog.recordSendLogs(str, 2);

			return str;
		} catch (Exception e) {
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label49", "从邮件服务器读写数据时发生错误！") + e.toString());
		}
	}

	/**
	 * Writes one MIME part: boundary line, headers naming the file, blank line, the base64 body
	 * from MIMEBase64.encode, and a closing CRLF. A null or empty path or a missing file skips the
	 * attachment with only an info log, and header write errors are ignored.
	 */
	private void sendFiles(String _strShowName, String _strFileFullName,
			BufferedWriter writer) {
		if (_strFileFullName == null || _strFileFullName.length() <= 0) {
			return;
		}
		// 文件不存在时跳过此附件
		if (!CMyFile.fileExists(_strFileFullName)) {
			s_logger
					.info("not file[" + _strFileFullName + "]");
			return;
		}

		// 组装文件头
		String strShowName = removeLineBreaks(_strShowName);
		// The shown name had CR and LF stripped above, so it cannot leave the quoted header value
		// and start a new header line.
		String strTmp = "------TRS_Email_Maker" + "\r\n";
		strTmp += "Content-Type: application/octet-stream; name=\""
				+ strShowName + "\"" + "\r\n";
		strTmp += "Content-Disposition: attachment; filename=\""
				+ strShowName + "\"" + "\r\n";
		strTmp += "Content-Transfer-Encoding: base64" + "\r\n";
		strTmp += "\r\n";
		try {
			writer.write(strTmp);
			writer.flush();
		} catch (Exception e) {
		}

		// 写入文件编码后的文件内容
		MIMEBase64.encode(_strFileFullName, writer);

		strTmp = "\r\n";
		try {
			writer.write(strTmp);
			writer.flush();
		} catch (Exception e) {
		}

	}

	/**
	 * send piece of mail content
	 * 
	 * @param str
	 */
	private void sendBuffer(BufferedWriter writer, String str)
			throws CMyMailException {
		// Writes 2048-character slices, flushing each; e.g. 5000 characters go out as 2048, 2048,
		// then the last 904 plus CRLF, and an empty string writes only CRLF. No reply is read,
		// which suits text inside DATA; the log gets the whole text once.
		try {
			int nBufferSize = 2048;
			int nLoopNumber = str.length() / nBufferSize;
			String strTmp = "";
			for (int iBuffer = 0; iBuffer < nLoopNumber; iBuffer++) {
				strTmp = str.substring(iBuffer * nBufferSize, (iBuffer + 1)
						* nBufferSize);
				writer.write(strTmp);
				writer.flush();
			}
			strTmp = str.substring(nLoopNumber * nBufferSize, str.length());
			writer.write(strTmp + "\r\n");
			writer.flush();

			// 日志需要打印完整的信息
			mailLog.recordSendLogs(str, 1);

		} catch (Exception e) {
			throw new CMyMailException(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label50", "从邮件服务器读写数据时发生错误。") + e.toString());
		}
	}

	/**
	 * send command to Mail server with throw exception
	 */
	private void sendMailBuffer(BufferedReader reader, BufferedWriter writer,
			String command, String stringException) throws CMyMailException {
		// Fails the command with the caller's message followed by the raw reply in full-width
		// parentheses.
		String str = sendBuffer(reader, writer, command);
		if (isResponseError(str)) {
			throw new CMyMailException(stringException + "（" + str + "）");
		}
	}

	/**
	 * 5xx 响应码被视为错误，例如：550 relaying = 不允许转发，554 no access = 没权限
	 * <p>
	 * 
	 * @param string
	 * @return boolean
	 */
	private boolean isResponseError(String string) {
		// A null or too-short reply counts as an error. A reply whose first three characters are
		// not digits parses to 0 and counts as an error too.
		if (string == null || string.trim().length() < 3) {
			s_logger
					.error(I18NMessage.get(TRSMailer.class,
							"TRSMailer.label51",
							"无法识别邮件服务器的响应，认为是错误。"));
			return true;
		} else {
			// Only the first three characters of the whole reply are parsed, so a multi-line reply
			// is judged by its first line; e.g. "250-A\r\n550 no" passes.
			int nCode = parseCode(string.substring(0, 3));
			// Only 2xx and 3xx codes pass a command. 4xx codes, such as 421 or 450, and 5xx codes
			// fail it.
			if (nCode >= 200 && nCode < 400) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Removes every CR and LF anywhere in the value, so an address or name cannot end an SMTP
	 * command or header line early and start another; null passes through.
	 */
	private static String removeLineBreaks(String _str) {
		if (_str == null) {
			return null;
		}
		return _str.replaceAll("[\\r\\n]", "");
	}

	/**
	 * Closes reader, writer, then socket and skips nulls, so it can follow a connect that failed
	 * part-way; an exception is only logged.
	 */
	private void closeSocket(Socket socket, BufferedWriter writer,
			BufferedReader reader) {
		try {
			if (reader != null)
				reader.close();

			if (writer != null)
				writer.close();

			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
					"TRSMailer.label52", "---- 关闭连接失败！ ----"));
		}
	}

}
