package com.calbedor.dl.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * 安静地关闭流：null跳过，关闭时的异常只记日志
 */
public class CloseUtil {
	private static Logger s_logger = Logger.getLogger(CloseUtil.class);

	/**
	 * A failure to close is only logged as a warning, so cleanup in a finally block never throws.
	 */
	public static void closeInputStream(InputStream _in) {
		if (_in == null) {
			return;
		}
		try {
			_in.close();
		} catch (IOException e) {
			s_logger.warn("fail to close input stream", e);
		}
	}

	public static void closeOutputStream(OutputStream _out) {
		if (_out == null) {
			return;
		}
		try {
			_out.close();
		} catch (IOException e) {
			s_logger.warn("fail to close output stream", e);
		}
	}
}
