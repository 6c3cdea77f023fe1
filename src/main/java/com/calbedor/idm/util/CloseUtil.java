package com.calbedor.idm.util;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CloseUtil {
	private static final Logger LOG = Logger.getLogger(CloseUtil.class);

	/**
	 * closes the socket, ignoring null and logging a failure
	 */
	public static void closeSocket(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			// Failures are logged, not thrown, so this can be called from a finally block.
			socket.close();
		} catch (IOException e) {
			LOG.warn("close socket fail: " + socket, e);
		}
	}
}
