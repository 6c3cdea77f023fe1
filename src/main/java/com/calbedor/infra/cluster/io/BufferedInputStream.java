/*
 * Wraps an input stream; FilterInputStream forwards every call to it unchanged.
 */
package com.calbedor.infra.cluster.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class BufferedInputStream extends FilterInputStream {

	public BufferedInputStream(InputStream in) {
		super(in);
	}
}
