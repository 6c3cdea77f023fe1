/*
 * Holds the parts of one e-mail, set through its setters, and turns them into raw message text.
 * composeMail calls makeMailData, which writes the header lines and encodes the sender name and
 * subject as Base64 encoded-words in the charset field (GBK). It then Base64-encodes the body with
 * encode, in the same charset. Attachments are only recorded in a name-to-path map. makeMailData
 * writes the multipart/mixed header and the body part but no attachment parts or closing
 * delimiter; getMailEnd supplies that delimiter. validate checks only that a To address is
 * present.
 */
package com.calbedor.infra.util.email;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.BASE64EncoderStream;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * 邮件内容
 */
public class CMyEmail {
	/**
	 * logger
	 */
	private static Logger s_logger = Logger.getLogger(CMyEmail.class);	
	/**
	 * HTML格式
	 */
	public static final int FORMAT_HTML = 1;
	/**
	 * 文本格式
	 */
	public static final int FORMAT_TEXT = 0;

	/**
	 * Used as the multipart boundary. makeMailData prefixes it with -- to open the body part, and
	 * getMailEnd wraps it in -- on both sides to close.
	 */
	public static final String MAIL_SEPARATOR = "----TRS_Email_Maker";
	public static final String MAIL_HTML_SEPARATOR = "----TRS_Email_Maker";

	// 换行回车
	private static final String LR = "\r\n";

	//邮件编码
	private String m_sCharset = "GBK";
	/**邮件发送端<P>
	 * 格式如：*&#064;*
	 */

	private String m_sFrom;
	/**邮件回复地址<P>
	 * 格式如：*&#064;*
	 */
	private String m_sReplyTo;
	/**邮件接收端<P>
	 * 格式如：*&#064;*
	 */
	private String m_sTo;
	/**邮件抄送端<P>
	 * 格式如：*&#064;*
	 */
	private String m_sCc;
	/**邮件密送端<P>
	 * 格式如：*&#064;*
	 */
	private String m_sBcc;
	/**邮件主题<P>
	 */
	private String m_sSubject;
	/**邮件正文<P>
	 */
	private String m_sBody;
	
	/**附带文件名<P>
	 */
	private String m_sAttachFilename;

	/**
	 * Created lazily by addAttachedFile, so it stays null until one existing file is added.
	 * getAttatchedFileList returns this live map, or null.
	 */
	private HashMap m_hAttachFileList;

	/**邮件格式 0-文本邮件 1-HTML邮件<P>
	 */
	private int m_nMailFormat = FORMAT_TEXT;

	private boolean m_bMimeMail;

	/**
	 * 发件人用户名
	 */
	private String m_sFromUser;

	public CMyEmail() {
		// Should always make Mime Mail
		setMimeMail(true);
	}
	
	public void setFrom(String sFrom) {
		m_sFrom = sFrom;
	}
	
	public String getFrom() {
		return m_sFrom;
	}
	
	public void setFromUser(String sFromUser) {
		m_sFromUser = sFromUser;
	}
	
	public String getFromUser() {
		// An empty sender name falls back to the address, so the From header has display text
		// whenever m_sFrom is set.
		if (CMyString.isEmpty(m_sFromUser)) {
			return m_sFrom;
		}
		return m_sFromUser;
	}

	public void setReplyTo(String sReplyTo) {
		m_sReplyTo = sReplyTo;
	}
	
	public String getReplyTo() {
		return m_sReplyTo;
	}
	
	public void setTo(String sTo) {
		m_sTo = sTo;
	}
	
	public String getTo() {
		return m_sTo;
	}
	
	public void setCc(String sCc) {
		m_sCc = sCc;
	}
	
	public String getCc() {
		return m_sCc;
	}
	
	public void setBcc(String sBcc) {
		m_sBcc = sBcc;
	}
	
	public String getBcc() {
		return m_sBcc;
	}
	
	public void setSubject(String sSbuject) {
		m_sSubject = sSbuject;
	}
	
	public String getSubject() {
		return m_sSubject;
	}
	
	public void setBody(String sBody) {
		m_sBody = sBody;
	}
	
	public String getBody() {
		return m_sBody ;
	}
	
	public void setAttachedFile(String sFilename) {
		setAttachedFile(sFilename, null);
	}
	

	public void setAttachedFile(String sFilename, String strAttachName){
		// A null or empty name clears m_sAttachFilename but leaves earlier map entries in place. A
		// missing file is only logged, and the previous name is kept.
		if (sFilename == null || sFilename.length() <=0 ) {
			m_sAttachFilename = "";
			return;
		}
		File f = new File(sFilename);
		if (!f.exists()) {
			s_logger.error(I18NMessage.get(CMyEmail.class, "CMyEmail.label1", "附件文件[")+ 
					sFilename + I18NMessage.get(CMyEmail.class, "CMyEmail.label2", "]不存在"));
			return;
		}
		m_sAttachFilename = f.getPath();
		this.addAttachedFile(m_sAttachFilename, strAttachName);
	}
	
	public String getAttachedFile() {
		return m_sAttachFilename;
	}

	public void addAttachedFile(String strFilePathName){
		this.addAttachedFile(strFilePathName, null);
	}
	
	public void addAttachedFile(String strFilePathName, String strAttachName) {
		// Paths that are empty or not present on disk are ignored without any error.
		if (CMyString.isEmpty(strFilePathName)
				|| (!(CMyFile.fileExists(strFilePathName)))){
			return;
		}
		if (m_hAttachFileList == null) {
			m_hAttachFileList = new HashMap(3);
		}
		if (CMyString.isEmpty(strAttachName)) {
			// Without an explicit name, the file name part of the path becomes the key. Two
			// entries with the same attachment name therefore overwrite each other in the map.
			strAttachName = CMyFile.extractFileName(strFilePathName);
		}
		// Key=附件名称,Value=附件完整路径
		m_hAttachFileList.put(strAttachName, strFilePathName);
	}
	
	public HashMap getAttatchedFileList() {
		return m_hAttachFileList;
	}
	
	public void setMailFormat(int nMailFormat) {
		m_nMailFormat = nMailFormat;
	}
	
	public int getMailFormat() {
		return m_nMailFormat;
	}
	
	public void setMimeMail(boolean isMimeMail) {
		m_bMimeMail = isMimeMail;
	}
	
	public boolean getMimeMail() {
		return m_bMimeMail;
	}
	
	/**
	 * Composes the mail data of this e-mail.
	 * @return the headers and the base64 encoded body
	 */
	public String composeMail() {

		return makeMailData();
	}
	
	public String makeMailData() {
		StringBuffer strEmailContent = new StringBuffer(1024);
		
		// 发件人用户名
		String FromUser = getFromUser();
		if(CMyString.isEmpty(FromUser)) {
			FromUser = getFrom();
		}
		
		strEmailContent.append("From: ");
		// The encoded-word form =?charset?B?base64?= lets non-ASCII sender names and subjects
		// travel in a header line.
		strEmailContent.append("=?");
		strEmailContent.append(m_sCharset);
		strEmailContent.append("?B?");
		try {
			strEmailContent.append(new String(BASE64EncoderStream
					.encode(FromUser.getBytes(m_sCharset))));
		} catch (UnsupportedEncodingException e) {
			//ignore
		}
		strEmailContent.append("?=");
		strEmailContent.append(" <").append(getFrom()).append('>');
		strEmailContent.append(LR);
		
		// Bcc is stored but never written as a header, so Bcc recipients stay out of the message
		// text.
		strEmailContent.append("To: ").append(getTo()).append(LR);

		String strCc = getCc();
		if (!CMyString.isEmpty(strCc)) {
			strEmailContent.append("Cc: ").append(strCc).append(LR);
		}

		String strre = getReplyTo();
		strEmailContent.append("Reply-To: ");
		// Reply-To falls back to the From address when it is unset.
		if(CMyString.isEmpty(strre))
			strre = getFrom();
		strEmailContent.append(strre).append(LR);

		String strSubject = getSubject();
		strEmailContent.append("Subject: ");
			// An empty subject still writes the Subject: line, just with no value.
			if(!CMyString.isEmpty(strSubject)){
			strEmailContent.append("=?");
			strEmailContent.append(m_sCharset);
			strEmailContent.append("?B?");
			try {
				strEmailContent.append(new String(BASE64EncoderStream
						.encode(strSubject.getBytes(m_sCharset))));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
			strEmailContent.append("?=");
		}
		strEmailContent.append(LR);

		strEmailContent.append("Date: ").append(getCurrentDate()).append(LR);
		strEmailContent.append("MIME-Version: 1.0").append(LR);

		//Added Attached File
		if (m_hAttachFileList != null && !m_hAttachFileList.isEmpty()) {
			strEmailContent.append("Content-Type: multipart/mixed; ")
					.append(LR);
			strEmailContent.append("\tboundary=\"").append(MAIL_SEPARATOR)
					.append("\"").append(LR);
			strEmailContent.append("X-Mailer: TRS Mailer Ver 1.2").append(LR);

			strEmailContent.append(LR);
			strEmailContent.append("--").append(MAIL_SEPARATOR).append(LR);

			// Here any format other than FORMAT_TEXT is treated as HTML. The branch without
			// attachments treats only FORMAT_HTML as HTML and everything else as text.
			if (m_nMailFormat == FORMAT_TEXT) {
				strEmailContent.append("Content-Type: text/plain; ")
						.append(LR);
			} else {
				strEmailContent.append("Content-Type: text/html; ")
						.append(LR);
			}
			strEmailContent.append("\tcharset=\"").append(m_sCharset);
			strEmailContent.append("\"").append(LR);
			strEmailContent.append("Content-Transfer-Encoding: base64").append(
					LR);
		} else {
			if (m_nMailFormat == FORMAT_HTML) {
				strEmailContent.append("Content-Type: text/html; ").append(LR);
				strEmailContent.append("\tcharset=\"").append(m_sCharset);
				strEmailContent.append("\"").append(LR);
				strEmailContent.append("Content-Transfer-Encoding: base64")
						.append(LR);
			} else {
				strEmailContent.append("Content-Type: text/plain; ").append(LR);
				strEmailContent.append("\tcharset=\"").append(m_sCharset);
				strEmailContent.append("\"").append(LR);
				strEmailContent.append("Content-Transfer-Encoding: base64")
						.append(LR);
			}
		}
		// This blank line ends the headers of the message or of the body part, and the encoded
		// body follows.
		strEmailContent.append(LR);

		String strBody = encode(getBody());
		strEmailContent.append(strBody).append(LR);
		strEmailContent.append(LR);
		return strEmailContent.toString();
	}

	/**
	 * 以邮件编码对正文做base64编码
	 */
	private String encode(String strBody) {
		java.io.ByteArrayOutputStream base64 = new ByteArrayOutputStream();
		BASE64EncoderStream encoder = new BASE64EncoderStream(base64);
		try {
			// A null body or an unsupported charset lands in the catch, which returns the Base64
			// of System Error! instead of the body.
			encoder.write(strBody.getBytes(m_sCharset));
			encoder.flush();
		
			return base64.toString();
		} catch (Exception e) {
			return new String(
					BASE64EncoderStream.encode("System Error!".getBytes()));
		} finally {
			try {
				base64.close();
			} catch (Exception e2) {				
			}
			
			try {
				encoder.close();
			} catch (Exception e2) {
			}
		}
	}
	
	private String getCurrentDate() {

		// Writes the day name, day, month abbreviation, year and time in English regardless of the
		// default locale, with no zone offset.
		SimpleDateFormat formatEmailTime = new SimpleDateFormat(
				"E, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
		String strCurrDate = formatEmailTime.format(new Date(System
				.currentTimeMillis()));

		return strCurrDate;
	}
	
	static String getMailEnd() {
		// The closing delimiter is --boundary-- followed by two CRLFs.
		return "--" + MAIL_SEPARATOR + "--" + LR + LR;
	}
	
	
	/**
	 * 检查数据是否有效,验证在此e-mail里是否有收件人地址<P>
	 * 如果无效,抛出com.trs.infra.util.email.CMyMailException<P>
	 * @exception com.calbedor.infra.util.email.CMyMailException
	 * No Receiver in this E-Mail
	 */
	public void validate() throws CMyMailException {
		// A To value of only whitespace counts as missing, and Cc and Bcc are not checked.
		if (getTo() == null || getTo().trim().length() == 0) {
			throw new CMyMailException(I18NMessage.get(CMyEmail.class,
					"CMyEmail.label3", "邮件接收者为空！ "));
		}
	}
}
