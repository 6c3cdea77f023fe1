package com.calbedor.idm.util;

import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class SocketUtil {
	private static final Logger LOG = Logger.getLogger(SocketUtil.class);

	/**
	 * Failures are logged, not thrown, so setup goes on with the socket's current timeout.
	 */
	public static void setTimeout(Socket socket, int timeoutMs) {
		try {
			// 0 makes reads wait forever; a positive value makes a blocked read throw
			// SocketTimeoutException after that many milliseconds.
			socket.setSoTimeout(timeoutMs);
		} catch (SocketException e) {
			LOG.warn("setSoTimeout(" + timeoutMs + ") fail: " + socket, e);
		}
	}

	public static void setTcpNoDelay(Socket socket, boolean on) {
		try {
			socket.setTcpNoDelay(on);
		} catch (SocketException e) {
			LOG.warn("setTcpNoDelay(" + on + ") fail: " + socket, e);
		}
	}

	/**
	 * For logs. The options are read last and inside try, since reading them on a closed socket
	 * throws.
	 */
	public static String getSocketDetail(Socket socket) {
		if (socket == null) {
			return "socket=null";
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append("socket[local=").append(socket.getLocalSocketAddress());
		sb.append(", remote=").append(socket.getRemoteSocketAddress());
		sb.append(", connected=").append(socket.isConnected());
		sb.append(", closed=").append(socket.isClosed());
		try {
			sb.append(", soTimeout=").append(socket.getSoTimeout());
			sb.append(", tcpNoDelay=").append(socket.getTcpNoDelay());
		} catch (SocketException e) {
			sb.append(", ").append(e);
		}
		return sb.append(']').toString();
	}
}
