package com.calbedor.idm.interact;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TransferUtil {

	/**
	 * reads exactly length bytes
	 * @throws EOFException when the stream ends first
	 */
	public static byte[] readBytes(InputStream in, int length) throws IOException {
		// A length of 0 returns an empty array without reading; a negative length throws here.
		byte[] buf = new byte[length];
		int read = 0;
		while (read < length) {
			// read may return fewer bytes than asked for, so the loop goes on from the offset
			// reached.
			int n = in.read(buf, read, length - read);
			if (n < 0) {
				throw new EOFException("stream closed after " + read + " of " + length + " bytes");
			}
			read += n;
		}
		return buf;
	}
}
