/*
 * Reads little-endian unsigned 16-bit and 32-bit BMP fields from the wrapped stream, throwing
 * EOFException if any byte is missing.
 */
package com.calbedor.weblet.util.verfiycode;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class BitMapInputStream extends FilterInputStream {
	protected BitMapInputStream(InputStream is){
		super(is);
	}

	public int readUnsignedByte2() throws IOException {
		int b0 = read();
		int b1 = read();
		if (b0 == -1 || b1 == -1)
			throw new EOFException();
		else
			return (b1 & 255) << 8 | (b0 & 255);
	}

	public int readUnsignedByte4() throws IOException {
		int b0 = read();
		int b1 = read();
		int b2 = read();
		int b3 = read();
		if (b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1)
			throw new EOFException();
		// Values of 2^31 and above come out negative in the int result.
		return (b3 & 255) << 24 | (b2 & 255) << 16 | (b1 & 255) << 8
				| (b0 & 255);
	}
	
}
