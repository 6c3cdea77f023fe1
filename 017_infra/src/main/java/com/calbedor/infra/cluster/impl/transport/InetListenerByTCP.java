/*
 * Accepts TCP connections from cluster members and gives each identified connection its own
 * ReceiverByTCP. startup binds a server socket to the configured TCP listen address and port. Each
 * doListen call accepts one connection, reads the peer's uid string and registers it with the
 * member manager. It then starts a receiver that shares this listener's context, so the member
 * manager must be set before connections arrive.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.impl.InetListener;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.member.MemberImpl;
import com.calbedor.infra.cluster.member.MemberManagerImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class InetListenerByTCP extends InetListener {
	private static final Logger s_logger = Logger.getLogger(InetListenerByTCP.class);
	
	private ServerSocket serverSocket; 
	private MemberManagerImpl memberManager;

	public InetListenerByTCP() {
		super("InetListenerByTCP");
	}
	
	public final MemberManagerImpl getMemberManager() {
		return memberManager;
	}
	
	public final void setMemberManager(MemberManagerImpl memberManager) {
		this.memberManager = memberManager;
	}

	protected void startup() {
		try {
			 int tcpListenPort = getConfig().getTCPListenPort();
			 InetAddress inetAddress = getConfig().getInetTCPListenAddress();

			InetSocketAddress sockaddr = new InetSocketAddress(inetAddress,
					tcpListenPort);

			serverSocket = new ServerSocket();
			serverSocket.bind(sockaddr);
		} catch (IOException e) {
			String message = "InetListenerByTCP startup failed";
			s_logger.fatal(message, e);
			throw new RuntimeException(message, e);
		}
	}

	protected void doListen() {
		Socket socket = null;
		try {
			socket = serverSocket.accept();
		} catch (Exception e) {
			s_logger.error("InetListenerByTCP doListen failed", e);
		}
		
		// A failed accept leaves socket null, and a connection accepted after isContinue turns
		// false is not used either.
		if(socket == null) return;
		if(!this.isContinue()) return;
		
		MemberImpl member = null;
		FilterStreamReader reader = null;
		try {
			// The connecting member identifies itself first
			reader = new FilterStreamReader(socket.getInputStream());
			String uid = reader.read_string();
			member = memberManager.memberArrive(uid);
			// A null member is turned into an IOException so the catch below closes the reader and
			// socket in one place.
			if (member == null) 
				throw new IOException("For resource free.");
		} catch (IOException e) {
			if(reader != null) {
				try {
					reader.close();
				} catch(Exception ex) {
				}
				reader = null;
			}
			if(socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
				}
				socket = null;
			}
			member = null;
		}
		
		if(member == null) {
			return;
		}

		// The reader has already consumed the uid, so it is handed on with the socket and the
		// receiver continues on the same stream.
		ReceiverByTCP tcpReceiver = new ReceiverByTCP(socket, reader, member);
		tcpReceiver.setContext(this.getContext());
		tcpReceiver.start();
	}

	protected void cleanup() {
		try {
			serverSocket.close();
		} catch (Exception e) {
			s_logger.error("InetListenerByTCP cleanup failed", e);
		}
		serverSocket = null;
	}
}
