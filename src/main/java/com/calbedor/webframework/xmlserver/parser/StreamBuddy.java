package com.calbedor.webframework.xmlserver.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * 请求数据流的辅助方法：把请求流读入内存（可反复读取），或包装为XML解析的输入源
 */
public class StreamBuddy {
	/**
	 * 读出流中的全部字节
	 */
	public static byte[] readFromInputStream(InputStream _in) throws IOException {
		// A null stream gives an empty array, so the copied stream is never null.
		if (_in == null)
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int nRead;
		while ((nRead = _in.read(buf)) != -1) {
			out.write(buf, 0, nRead);
		}
		return out.toByteArray();
	}

	/**
	 * 复制请求流，返回的流可 mark/reset，以便多次解析
	 */
	public static InputStream copyRequestInputStream(InputStream _in) throws IOException {
		// The whole body is held in memory, and reset always returns to its start.
		return new ByteArrayInputStream(readFromInputStream(_in));
	}

	public static InputSource getInputSource(InputStream _in, String _sEncoding) {
		InputSource source = new InputSource(_in);
		// Without an encoding, the parser detects it from the document itself.
		if (_sEncoding != null)
			source.setEncoding(_sEncoding);
		return source;
	}
}
