package com.calbedor.infra.util.email;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * 邮件附件的 Base64 编码（每行 76 个字符，行尾 CRLF）
 */
public class MIMEBase64 {

	private static final Logger logger = Logger.getLogger(MIMEBase64.class);

	/**
	 * 57 bytes encode to exactly 76 Base64 characters (57 / 3 * 4), the MIME line length, with no
	 * '=' padding inside a full line.
	 */
	private static final int LINE_BYTES = 57;

	/**
	 * 把文件内容编码后写出；读写失败时记录日志并抛出 UncheckedIOException（已写出的部分保留）
	 */
	public static void encode(String _sFileName, Writer _out) {
		InputStream in = null;
		try {
			in = new FileInputStream(_sFileName);
			byte[] line = new byte[LINE_BYTES];
			int nFilled = 0;
			int nRead;
			// read may return fewer bytes than asked, so the buffer is filled to 57 before
			// encoding. That way every line but the last is 76 characters.
			while ((nRead = in.read(line, nFilled, LINE_BYTES - nFilled)) > 0) {
				nFilled += nRead;
				if (nFilled == LINE_BYTES) {
					_out.write(Base64.getEncoder().encodeToString(line));
					_out.write("\r\n");
					nFilled = 0;
				}
			}
			// The last partial line gets '=' padding. An empty file writes nothing.
			if (nFilled > 0) {
				_out.write(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(line, nFilled)));
				_out.write("\r\n");
			}
			_out.flush();
		} catch (IOException ex) {
			logger.error("fail to encode attachment [" + _sFileName + "]", ex);
			throw new UncheckedIOException(ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					logger.warn("close failed", ex);
				}
			}
		}
	}
}
