/*
 * Sends one e-mail over a raw SMTP socket conversation. send0 validates the server and the mail,
 * connects, and greets with HELO, or with EHLO followed by AUTH LOGIN. It then issues MAIL FROM
 * and one RCPT TO per recipient, streams the composed body and attachments after DATA, and ends
 * with a lone dot and QUIT. Each command goes through sendMailBuffer, which writes one line, reads
 * the whole reply, possibly several lines, via getResponse and isResponseEof, and throws when
 * isResponseError rejects the reply code. The public send methods run send0 on a new thread and
 * return at once, so results show only in the shared CMyMailLog and the logger.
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
 * Holds one timeout setting and one CMyMailLog for its whole lifetime. Every send on an instance
 * appends into that same log, including sends running at the same time on their own threads.
 */
public class TRSMailer {

    private static Logger s_logger = Logger.getLogger(TRSMailer.class);

    /**
     * Sentinel meaning no timeout has been configured. While the field holds it, the private
     * setSocketTimeOut leaves the socket alone instead of passing -1, which Socket.setSoTimeout
     * would reject as negative.
     */
    private static final int DISABLE_SOCKET_TIME_OUT = -1;

    // 回车换行
    private static final String END_OF_LINE = "\r\n";

    // 附件的MIME分隔标志
    private static final String MAIL_BOUNDARY = "------TRS_Email_Maker";

    /**
     * Milliseconds for Socket.setSoTimeout, or the sentinel above. A value of 0 reaches the socket
     * and means an unlimited wait, whereas the sentinel means the socket's timeout is never
     * touched.
     */
    private int m_nSocketTimeOut = DISABLE_SOCKET_TIME_OUT;

    private CMyMailLog mailLog;

    public TRSMailer() {
        mailLog = new CMyMailLog();

        // 缺省禁止超时设置
        disableSocketTimeOut();
    }

    /**
     * Not pushed to any open socket by this setter. send0 reads the field when it applies timeouts
     * after connecting and again before the end-of-data marker.
     */
    public void setSocketTimeOut(int socketTimeOut) {
        m_nSocketTimeOut = socketTimeOut;
    }

    public void disableSocketTimeOut() {
        setSocketTimeOut(DISABLE_SOCKET_TIME_OUT);
    }

    public int getSocketTimeOut() {
        return m_nSocketTimeOut;
    }

    // 暂时不提供此设置，用户只可以Get，不可以Set
    public CMyMailLog getMailLog() {
        // Returns the live log object, so a caller holding it later sees entries that background
        // sends keep appending.
        return mailLog;
    }

    /**
     * 获得电邮发送日志
     */
    public String getMailLogString() {
        return mailLog.getLog();
    }

    /**
     * 发送指定的邮件
     * 
     * @param _currMail
     *            邮件内容信息
     */
    public boolean send(CMyEmail _currMail) throws CMyMailException {
        // Delegates to the asynchronous overload with the default server. The returned true
        // therefore only means that a sending thread was started.
        return send(_currMail, CMySMTPServer.getDefaultSMTPServer());
    }

    public boolean send(final CMyEmail _currMail,
            final CMySMTPServer _currSmtpServer) {
        // Starts a new thread per call and returns true before any connection is made. send0's
        // false result, for a server that needs but cannot perform authentication, is discarded
        // here.
        new Thread() {
            @Override
            public void run() {
                try {
                    send0(_currMail, _currSmtpServer);
                } catch (CMyMailException e) {
                    // A failure is only printed to standard error, because the caller of send has
                    // already returned.
                    e.printStackTrace();
                }
            }
        }.start();
        return true;
    }

    /**
     * 使用指定的服务器发送指定的邮件
     * 
     * @param _currMail
     *            邮件内容信息
     * @param _currSmtpServer
     *            指定的服务器
     */
    public boolean send0(CMyEmail _currMail, CMySMTPServer _currSmtpServer)
            throws CMyMailException {

        // ------------------------------------------------------------
        // 初始化
        // ------------------------------------------------------------

        // 校验SMTP服务器是否有效
        if (_currSmtpServer == null) {
            // The server is checked before the mail. A null server therefore fails before the
            // begin marker is written to the log.
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label1", "邮件服务器没有设置（为空），无法发送邮件！"));
        }
        _currSmtpServer.validate();

        // 校验电邮内容是否有效
        if (_currMail == null) {
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label2", "邮件没有设置（为空），无法发送！"));
        }
        // Both validations run before any socket is opened, so an exception from them leaves
        // nothing to close.
        _currMail.validate();

        // 记录邮件发送起始时间
        mailLog.appendSendLogs("---- TRS Mailer: send begin@"
                + CMyDateTime.now().toString() + " ----");

        // ------------------------------------------------------------
        // 创建通讯（Socket）
        // ------------------------------------------------------------

        Socket socket = null;
        BufferedWriter out = null;
        BufferedReader in = null;

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label3", "---- 开始建立连接 ----"));

        try {
            // The reader and writer both use GBK, so commands, addresses and the composed body go
            // out as GBK bytes whatever the platform default charset is.
            socket = _currSmtpServer.createSocket();
            out = new BufferedWriter(new OutputStreamWriter(socket
                    .getOutputStream(), "GBK"));
            in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "GBK"));
            // Reads the server greeting so that it is not mistaken for the reply to the first
            // command. The greeting is only logged as type 2; its code is not checked.
            mailLog.recordSendLogs(getResponse(in), 2);
        } catch (Exception ex) {

            // 出现异常，需要一层层上传
            mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label4", "连接邮件服务器")
                    + _currSmtpServer.toString()
                    + I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
                            "时发生错误！") + ex.toString());
            // closeSocket skips null members. It therefore works whether createSocket failed with
            // everything still null or a stream failed after the socket opened.
            closeSocket(socket, out, in);
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label4", "连接邮件服务器")
                    + _currSmtpServer.toString()
                    + I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
                            "时发生错误！") + ex.toString());
        }

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label6", "---- 连接成功 ----"));
        // The configured timeout is applied only after the greeting has been read. That first read
        // waits as long as the socket returned by createSocket allows.
        setSocketTimeOut(socket, getSocketTimeOut());

        // ------------------------------------------------------------
        // 发送SMTP Server帐号信息
        // 1．向服务器发送EHLO/HELO信息；
        // 2．发送AUTH LOGIN命令；
        // 3．发送用户名；
        // 4．发送密码。
        // ------------------------------------------------------------

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label7", "---- 开始验证邮件服务器 ----"));

        try {
            // Are we required to authenticate?
            boolean needAuth = _currSmtpServer.needAuth();
            // Three cases. If no authentication is needed, HELO is sent. If authentication is
            // needed but canAuth is false, the socket is closed and false is returned without
            // throwing. Otherwise EHLO is followed by the LOGIN exchange.
            if (!needAuth) {

                // 非验证服务器，直接发送HELO表明身份
                sendMailBuffer(in, out, "HELO " + _currSmtpServer.getServerName(),
                                I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label13",
                                        "验证服务器HELO握手时失败"));
            } else if (!_currSmtpServer.canAuth()) {

                // 因为不能获取验证所需要的细节信息（如用户名称和密码）而无法验证作为邮件服务器的情况
                mailLog.appendSendLogs(
                    I18NMessage.get(TRSMailer.class, "TRSMailer.label8",
                    "邮件服务器需要身份验证，但是验证参数不足，无法验证！"));
                closeSocket(socket, out, in);
                return false;
            } else {
                // 需要验证的服务器，以EHLO开始握手
                sendMailBuffer(in, out, "EHLO " + _currSmtpServer.getServerName(),
                        I18NMessage.get(TRSMailer.class, "TRSMailer.label9",
                                        "验证服务器EHLO握手时失败！"));
                // AUTH LOGIN and the user name each draw a 3xx challenge, which isResponseError
                // accepts, so only the password step can end in the final rejection that throws.
                // Credentials are turned into bytes with the platform default charset before
                // Base64, and the log shows "******" in place of the password.
                sendMailBuffer(in, out, "AUTH LOGIN",
                                I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label10",
                                        "验证服务器发送认证请求AUTH LOGIN命令时失败！"));
                // 发送用户名
                sendMailBuffer(in, out,
                        new String(Base64.encode(_currSmtpServer.getUserName().getBytes())),
                                I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label11",
                                        "验证服务器发送验证用户名时失败！"));
                // 发送密码（日志中不记录密码）
                sendMailBuffer(in, out,
                        new String(Base64.encode(_currSmtpServer.getPassword().getBytes())),
                        "******",
                               I18NMessage.get(TRSMailer.class,
                                       "TRSMailer.label12", "验证用户密码时失败！"));
            }
        } catch (Exception ex) {
            // Every handshake failure ends here: a rejected HELO, EHLO or password, or a write
            // error. It is logged, the socket is closed, and the same text is rethrown.
            mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label14", "验证邮件服务器")
                    + _currSmtpServer.toString()
                    + I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
                            "时发生错误！") + ex.toString());
            closeSocket(socket, out, in);
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label14", "验证邮件服务器")
                    + _currSmtpServer.toString()
                    + I18NMessage.get(TRSMailer.class, "TRSMailer.label5",
                            "时发生错误！") + ex.toString());
        }

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label15", "---- 验证邮件服务器成功 ----"));

        // ------------------------------------------------------------
        // 发送邮件发件人和收件人信息
        // 1. 发送MAIL FROM命令：
        // MAIL FROM：<mailaddress>
        //
        // 2. 发送RCPT命令：
        // RCPT TO：<mailaddress>
        // RCPT TO：<mailaddress>
        // …………
        // ------------------------------------------------------------

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label16", "---- 开始发送邮件发件人和收件人信息 ----"));

        try {

            // 1. 发送发件人信息
            try {
                // If the mail's sender is rejected, two fallbacks follow: the login name joined to
                // the server name with @, then the bare login name. Only a rejection of the third
                // attempt propagates to the outer catch and aborts the send.
                sendMailBuffer(in, out, "MAIL FROM: <" + _currMail.getFrom() + ">",
                               I18NMessage.get(TRSMailer.class,
                                       "TRSMailer.label17", "发送邮件时发件人（")
                                       + _currMail.getFrom()
                               + I18NMessage.get(TRSMailer.class,
                                       "TRSMailer.label18", "）无效！"));
            } catch (CMyMailException ex) {
                // 发件人无效的场合，可能对于有的邮件服务器，有他自定义的地址方式。
                // 所以这个时候，改用系统用户再尝试发送
                s_logger.debug(I18NMessage.get(TRSMailer.class,
                                               "TRSMailer.label19",
                                               "发送邮件时发件人无效，尝试采用系统用户发送！"));

                // (1) [用户名字]@[SMTP服务器地址]
                String sMailUser = _currSmtpServer.getUserName() + "@" +
                    _currSmtpServer.getServerName();

                try {
                    sendMailBuffer(in, out, "MAIL FROM: <" + sMailUser + ">",
                                   I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label20",
                                           "发送邮件时系统默认发件人（") + sMailUser
                                   + I18NMessage.get(TRSMailer.class,
                                       "TRSMailer.label18", "）无效！"));
                } catch (CMyMailException ex2) {

                    // (2) [用户名字]
                    s_logger.debug(I18NMessage.get(TRSMailer.class,
                                                   "TRSMailer.label21",
                                                   "尝试第一种系统默认发件人无效，尝试采用第二种系统默认发件人发送！"));
                    // Last fallback. Its exception is not caught here and reaches the catch that
                    // closes this block.
                    sMailUser = _currSmtpServer.getUserName();
                    sendMailBuffer(in, out, "MAIL FROM: <" + sMailUser + ">",
                                   I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label22",
                                           "再次发送邮件时系统默认发件人（") + sMailUser
                            + I18NMessage.get(TRSMailer.class, "TRSMailer.label18",
                                    "）无效！"));
                }
            }

            // 2. 发送收件人信息
            String sReceivers = _currMail.getTo();
            // StringTokenizer drops empty fields and does not trim. "a;;b;" yields RCPT TO for a
            // and b only, while "a; b" sends the second entry with its leading space inside the
            // brackets.
            StringTokenizer stReceivers = new StringTokenizer(sReceivers, ";");
            while (stReceivers.hasMoreTokens()) {
                String sOneUser = stReceivers.nextToken();
                // A rejected To entry is logged and skipped. The session therefore still reaches
                // DATA even if every recipient was refused.
                try {
                    sendMailBuffer(in, out, "RCPT TO: <" + sOneUser + ">",
                                   I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label23", "发送人【")
                            + sOneUser
                            + I18NMessage.get(TRSMailer.class, "TRSMailer.label24", "】无效"));
                } catch (CMyMailException ex) {
                    s_logger.error(I18NMessage.get(TRSMailer.class,
                                                   "TRSMailer.label25",
                                                   "发送邮件时，有一个收件人【") +
                            sOneUser +
                            I18NMessage.get(TRSMailer.class,"TRSMailer.label24", "】无效"));
                }
            }

            // 3. 发送转发人信息
            sReceivers = _currMail.getCc();
            // Cc is skipped when it is null or blank after trimming. Each rejected Cc entry is
            // printed and logged but does not stop the send.
            if (sReceivers != null && sReceivers.trim().length() > 0) {
                stReceivers = new StringTokenizer(sReceivers, ";");
                while (stReceivers.hasMoreTokens()) {
                    String sOneUser = stReceivers.nextToken();

                    try {
                        sendMailBuffer(in, out, "RCPT TO: <" + sOneUser + ">",
                                I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label26", "转发人【")
                                + sOneUser
                                + I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label24", "】无效"));
                    } catch (CMyMailException ex) {
                        ex.printStackTrace();
                        // 如果转发人无效，不需要抛出异常。
                        s_logger.error(I18NMessage.get(TRSMailer.class,
                                "TRSMailer.label27", "发送邮件时，有一个转发人【") +
                                sOneUser +
                                I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label24", "】无效"));
                    }
                }
            }

            // 4. 发送密送人信息
            sReceivers = _currMail.getBcc();
            // Unlike Cc, Bcc is tested without trimming. A value of only spaces becomes one
            // whitespace token and one RCPT TO. A rejected Bcc entry is logged without naming it.
            if (sReceivers != null && sReceivers.length() > 0) {
                stReceivers = new StringTokenizer(sReceivers, ";");

                while (stReceivers.hasMoreTokens()) {
                    String sOneUser = stReceivers.nextToken();

                    try {
                        sendMailBuffer(in, out, "RCPT TO: <" + sOneUser + ">",
                                I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label28", "密送人【")
                                + sOneUser
                                + I18NMessage.get(TRSMailer.class,
                                        "TRSMailer.label24", "】无效"));
                    } catch (CMyMailException ex) {
                        // 如果密送人为无效的场合，记录错误日志
                        s_logger.error(I18NMessage.get(TRSMailer.class,
                                "TRSMailer.label29", "发送邮件时，有一个密送人无效"));
                    }

                }
            }
        } catch (Exception ex) {
            // Reached by the third failed MAIL FROM or by an unexpected error such as one from the
            // mail getters, since single RCPT rejections are caught inside the loops.
            mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label30", "发送邮件发件人和收件人信息时发生错误！")
                    + ex.toString());
            closeSocket(socket, out, in);
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label30", "发送邮件发件人和收件人信息时发生错误！")
                    + ex.toString());

        }

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label31", "---- 发送邮件发件人和收件人信息成功 ----"));

        // ------------------------------------------------------------
        // 发送邮件正文
        // 1. 发送DATA命令，命令格式如下：
        // DATA
        //
        // 2．正文
        // ------------------------------------------------------------

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label32", "---- 开始发送邮件正文 ----"));

        try {
            // DATA must get a 2xx or 3xx reply to pass isResponseError. After it, no reply is read
            // until the terminating dot, so the body goes through the write-only sendBuffer.
            sendMailBuffer(in, out, "DATA",
                           I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label33",
                                           "发送邮件正文时，命令DATA无效！"));

            // 暂时屏蔽Socket超时
            setSocketTimeOut(socket, 0);
            // The 0 passed just above lets this write, and the attachment writes after it, wait
            // without limit, but only when a real timeout is configured. With the sentinel in
            // place the call does nothing.
            sendBuffer(out, _currMail.composeMail());
            // 发送附件
            HashMap hAttachedFileList = _currMail.getAttatchedFileList();

            // Attachment parts and the getMailEnd text are written only when the map is non-empty.
            // Otherwise composeMail's output is the whole body.
            if (hAttachedFileList != null && hAttachedFileList.size() > 0) {

                // HashMap iteration order is unspecified, so attachments come out in no guaranteed
                // order. Keys are the names shown in the part headers; values are the file paths
                // that are read.
                Iterator itKeys = hAttachedFileList.keySet().iterator();
                String sSrcFileName = null;

                // 有附件时，每个文件前有文件是附件的MIME标志信息
                while (itKeys.hasNext()) {
                    sSrcFileName = (String) itKeys.next();
                    sendFiles(sSrcFileName, (String) hAttachedFileList.get(sSrcFileName), out);
                }

                sendBuffer(out, CMyEmail.getMailEnd());
            }
        } catch (Exception ex) {
            // Any failure while writing the body or attachments is logged, closes the socket and
            // is rethrown as CMyMailException.
            mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label34", "发送邮件正文时发生错误！")
                    + ex.toString());
            closeSocket(socket, out, in);
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label34", "发送邮件正文时发生错误！")
                                       + ex.toString());
        }

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label35", "---- 发送邮件正文成功 ----"));

        // ------------------------------------------------------------
        // 发送邮件结束标志
        // 1．发送“<CR><LF>.<CR><LF>”。
        // 2．发送QUIT命令：QUIT
        // ------------------------------------------------------------

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label36", "---- 开始发送邮件结束标志 ----"));

        try {
            // 恢复为正常的Socket超时
            setSocketTimeOut(socket, getSocketTimeOut());
            // First the configured timeout is restored, so the replies to the dot and to QUIT are
            // bounded again. This empty write emits a bare CRLF, so the stream carries CRLF, then
            // ".", then CRLF after the body's own trailing CRLF.
            sendBuffer(out, "");
            sendMailBuffer(in, out, ".",
                           I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label37",
                                           "发送正文结束符.时发生错误！"));
            // QUIT is checked like every other command. A reply outside 2xx and 3xx makes send0
            // throw even after the dot was accepted.
            sendMailBuffer(in, out, "QUIT",
                           I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label38",
                                           "发送邮件结束标志命令QUIT时发生错误！"));
        } catch (CMyMailException ex) {
            ex.printStackTrace();
            mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label39", "发送邮件结束标志时发生错误！")
                    + ex.toString());
            closeSocket(socket, out, in);
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label39", "发送邮件结束标志时发生错误！")
                                       + ex.toString());
        }

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label40", "---- 发送邮件结束标志成功----"));

        // ------------------------------------------------------------
        // 关闭连接
        // ------------------------------------------------------------
        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label41", "---- 开始关闭连接 ----"));

        // Reached only after every stage passed. Every earlier failure closes the socket before
        // throwing or returning.
        closeSocket(socket, out, in);

        mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                "TRSMailer.label42", "---- 关闭连接成功 ----"));

        // ------------------------------------------------------------
        // 结束
        // ------------------------------------------------------------
        mailLog.appendSendLogs("---- TRS Mailer: send end@"
                + CMyDateTime.now().toString() + " ----");

        // true means every stage passed. Failures either throw or, for missing credentials, return
        // false.
        return true;
    }

    /**
     * 从服务器读取一次完整的响应（可能为多行），读取出错时把错误信息附加在响应末尾
     */
    private String getResponse(BufferedReader _in) {

        // Collects lines until isResponseEof says the current line ends the reply. Continuation
        // lines are joined with CRLF and the last one is appended without it. For example,
        // "250-A", "250-B", "250 OK" give "250-A\r\n250-B\r\n250 OK". A read exception is not
        // thrown: its text is appended after whatever was read, and callers still judge the result
        // by its first three characters.
        String sResponse = "";

        try {
            String sOneLine = _in.readLine();

            while (!isResponseEof(sOneLine)) {
                sResponse += (sOneLine + "\r\n");
                sOneLine = _in.readLine();
            }
            sResponse += sOneLine;
        } catch (Exception e) {
            sResponse += I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label43", "读超时...【")
                    + e.toString() + "】\r\n";
        }

        return sResponse;
    }

    /**
     * Judges one reply line. A '-' as the fourth character means more lines follow. Anything else
     * ends the reply and makes getResponse stop reading: a space, any other mark, a non-numeric
     * code, or a null or short line.
     */
    private boolean isResponseEof(String _sResponseLine) {

        // null arrives at end of stream. A trimmed length of at least 4 also guarantees the
        // untrimmed line is long enough for the substrings below. A line holding only "250" ends
        // the reply here.
        if (_sResponseLine == null || _sResponseLine.trim().length() < 4) {
            // 主要是针对读超时的情况
            s_logger.debug(I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label44",
                                           "接收到未知的回答，结束处理。"));
            return true;
        }

        String sCode = _sResponseLine.substring(0, 3);
        int nCode = parseCode(sCode);
        String sMark = _sResponseLine.substring(3, 4);

        if (nCode == 0) {
            s_logger.debug(I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label44",
                                           "接收到未知的回答，结束处理。") +
                           _sResponseLine);
            return true;
        } else if (sMark.equals("-")) {
            return false;
        } else if (sMark.equals(" ")) {
            return true;
        } else {
            s_logger.debug(I18NMessage.get(TRSMailer.class,
                                           "TRSMailer.label44",
                                           "接收到未知的回答，结束处理。") +
                           _sResponseLine);
            return true;
        }
    }

    /**
     * Returns 0 for anything that is not an integer. Callers treat 0 as "unknown": it ends a
     * reply, and isResponseError counts it as an error.
     */
    private int parseCode(String _sCode) {
        try {
            int nCode = Integer.parseInt(_sCode);
            return nCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    // 当SMTP服务器无响应或者响应得过慢，
    // 使用此方法可以进行Socket等待时间限制。
    // 如果没有设置，则无超时
    private void setSocketTimeOut(Socket _socket, int _nSocketTimeOut) {

        // The guard tests the field, not the argument. With the sentinel in place, even the
        // explicit 0 before the body is ignored. A failure from setSoTimeout is only logged, and
        // the send carries on with the socket's previous timeout.
        if (getSocketTimeOut() == DISABLE_SOCKET_TIME_OUT) {

        } else {
            try {
                _socket.setSoTimeout(_nSocketTimeOut);
                mailLog.appendSendLogs(
                        I18NMessage.get(TRSMailer.class,
                                "TRSMailer.label45", "---- Socket连接超时为：") +
                        _nSocketTimeOut);
                s_logger.debug("Server Timeout: " + _nSocketTimeOut);
            } catch (Exception ex) {
                mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                        "TRSMailer.label46", "---- 服务器设置超时(") +
                        _nSocketTimeOut +
                        I18NMessage.get(TRSMailer.class,
                                "TRSMailer.label47", ")失败！ ----"));
                s_logger.error(I18NMessage.get(TRSMailer.class,
                        "TRSMailer.label48", "---- 服务器设置超时失败！ ----"));
            }
        }
    }

    /**
     * Writes one command line and logs it as type 1 using the log text, which may be masked. Then
     * it reads the reply and logs it as type 2. getResponse swallows read errors, so only write
     * failures reach the catch and become CMyMailException.
     */
    private String sendBuffer(BufferedReader _in, BufferedWriter _out,
                              String _sRequest, String _sLogRequest) throws CMyMailException {
        String sResponse = "";

        try {
            _out.write(_sRequest + END_OF_LINE);
            _out.flush();
            mailLog.recordSendLogs(_sLogRequest, 1);

            sResponse = getResponse(_in);
            mailLog.recordSendLogs(sResponse, 2);
        } catch (Exception e) {
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label49", "从邮件服务器读写数据时发生错误！") +
                    e.toString());
        }

        return sResponse;
    }

    /**
     * Writes one attachment part: a line holding MAIL_BOUNDARY, headers carrying the display name,
     * a blank line, the Base64 content from MIMEBase64.encode, then CRLF. A null or empty path, or
     * a missing file, skips the part with only an info log. Write errors for the headers and for
     * the trailing CRLF are ignored here.
     */
    private void sendFiles(String _sSrcFileName, String _sAbsoluteFileName, BufferedWriter _out) {

        if (_sAbsoluteFileName == null || _sAbsoluteFileName.length() <= 0)
            return;
        if (!CMyFile.fileExists(_sAbsoluteFileName)) {
            s_logger.info("not file[" + _sAbsoluteFileName + "]");
            return;
        }
        // The boundary constant is written as it stands, with no prefix added in this method.
        String sMailBody = MAIL_BOUNDARY + END_OF_LINE;
        sMailBody += ("Content-Type: application/octet-stream; name=" +
                      "\"" + _sSrcFileName + "\"" + END_OF_LINE);
        sMailBody += ("Content-Disposition: attachment; filename=" +
                      "\"" + _sSrcFileName + "\"" + END_OF_LINE);
        sMailBody += ("Content-Transfer-Encoding: base64" + END_OF_LINE);
        // This blank line separates the part headers from the Base64 content that follows.
        sMailBody += END_OF_LINE;

        // 先发送开始部分
        try {
            _out.write(sMailBody);
            _out.flush();
        } catch (Exception e) {
        }

        // 发送附件
        MIMEBase64.encode(_sAbsoluteFileName, _out);

        // 再以结束部分作为结束
        sMailBody = END_OF_LINE;
        // The trailing CRLF ends the last encoded line before whatever is written next: another
        // part or the mail end text.
        try {
            _out.write(sMailBody);
            _out.flush();
        } catch (Exception e) {
        }

    }

    /**
     * Writes text without reading any reply. It serves the DATA body, the mail end text and the
     * bare CRLF before the dot.
     */
    private void sendBuffer(BufferedWriter out, String sRequest)
            throws CMyMailException {
        try {
            String sReqBuffer;
            int iBufferBlock = 2048;
            // With 5000 characters, iBlocks is 2: chunks 0–2048 and 2048–4096 are flushed, then
            // 4096–5000 goes out with the CRLF. For exactly 4096 characters the remainder is empty
            // and only CRLF follows. An empty request writes just CRLF. A null request fails at
            // length() and comes out as CMyMailException.
            int iBlocks = sRequest.length() / iBufferBlock;

            for (int i = 0; i < iBlocks; i++) {
                sReqBuffer = sRequest.substring(i * iBufferBlock, (i + 1) *
                        iBufferBlock);
                out.write(sReqBuffer);
                out.flush();

            }

            sReqBuffer = sRequest.substring(iBlocks * iBufferBlock,
                    sRequest.length());
            // 每次发送之后总是在末尾增加一个回车换行符
            out.write(sReqBuffer + END_OF_LINE);
            out.flush();
            // The whole request, not each chunk, is logged once as type 1 after the last flush.
            mailLog.recordSendLogs(sRequest, 1);
        } catch (Exception e) {
            throw new CMyMailException(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label50", "从邮件服务器读写数据时发生错误。") +
                    e.toString());
        }
    }

    /**
     * Same as the five-argument form, with the request itself as the log text. Used for every
     * command whose content may appear in the log.
     */
    private void sendMailBuffer(BufferedReader _in, BufferedWriter _out,
                                String _sRequest, String _sErrorMsg)
            throws CMyMailException {
        sendMailBuffer(_in, _out, _sRequest, _sRequest, _sErrorMsg);
    }

    // _sLogRequest为记入发送日志的请求内容，用于隐藏敏感信息
    private void sendMailBuffer(BufferedReader _in, BufferedWriter _out,
                                String _sRequest, String _sLogRequest, String _sErrorMsg)
            throws CMyMailException {

        // The reply is judged by its first code. On a failing reply, the given message plus the
        // full reply text is thrown, and the caller decides whether that aborts the send or is
        // merely logged.
        String sResponse = "";

        sResponse = sendBuffer(_in, _out, _sRequest, _sLogRequest);
        if (isResponseError(sResponse)) {
            throw new CMyMailException(_sErrorMsg + "（" + sResponse + "）");
        }
    }

    /**
     * Only the first three characters are examined, so a multi-line reply is judged by its first
     * line. For example, "334 ..." parses to 334 and passes, "550 ..." parses to 550 and fails,
     * and a reply with fewer than three trimmed characters fails outright.
     */
    private boolean isResponseError(String _sResponse) {

        if (_sResponse == null || _sResponse.trim().length() < 3) {
            s_logger.error(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label51", "无法识别邮件服务器的响应，认为是错误。"));
            return true;

        }

        String sCode = _sResponse.substring(0, 3);
        int nCode = parseCode(sCode);

        // Only 2xx and 3xx replies count as success. 4xx and 5xx replies, and replies without a
        // numeric code, count as failure.
        if (nCode < 200 || nCode >= 400) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes reader, writer and socket in that order, skipping nulls, so it can be called at any
     * stage of send0. All three share one try, so an exception from an earlier close stops the
     * later ones and is only logged.
     */
    private void closeSocket(Socket _socket, BufferedWriter _out,
                             BufferedReader _in) {
        try {
            if (_in != null)
                _in.close();
            if (_out != null)
                _out.close();
            if (_socket != null)
                _socket.close();
        } catch (Exception ex) {
            mailLog.appendSendLogs(I18NMessage.get(TRSMailer.class,
                    "TRSMailer.label52", "---- 关闭连接失败！ ----"));
        }
    }
}
