/*
 * Wraps an output stream; FilterOutputStream forwards every call to it unchanged.
 */
package com.calbedor.infra.cluster.io;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class BufferedOutputStream extends FilterOutputStream {

	public BufferedOutputStream(OutputStream out) {
		super(out);
	}
}
