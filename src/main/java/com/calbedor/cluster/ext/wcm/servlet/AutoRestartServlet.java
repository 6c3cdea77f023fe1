/*
 * Accepts a remote request to restart this cluster node. It answers 401 when clustering is absent
 * or disabled, reads the whole request body, and authorizes the caller by IP address against the
 * configured node list. Only then does it start ClusterWatchDog.barkOnRestart on a new thread.
 */
package com.calbedor.cluster.ext.wcm.servlet;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.TRSWCMClusterServer;
import com.calbedor.cluster.ext.wcm.ClusterWatchDog;
import com.calbedor.infra.support.config.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AutoRestartServlet extends HttpServlet {
	
	private static final Logger LOG = Logger.getLogger(AutoRestartServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		service(request, response);
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		TRSWCMClusterServer server = (TRSWCMClusterServer) DreamFactory.createObjectById("TRSWCMClusterServer");
		// The factory may return null or a server without a context; both are answered like a
		// disabled cluster.
		if (server == null || server.getContext() == null || !server.getContext().getConfig().isEnabled()) {
			// 如果集群未启用，则直接拒绝请求
			response.setStatus(401);
			return;
		}
		String remoteAddr = request.getRemoteAddr();
		LOG.info("A cluster restart request come in. From: " + remoteAddr);
		// 首先获取包含内容
		InputStream inputStream = request.getInputStream();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(128);
		byte[] buffer = new byte[128];
		int nReadByte = -1;
		// Reads the body in 128-byte chunks until end of stream; toString then decodes it with the
		// platform default charset.
		while ((nReadByte = inputStream.read(buffer)) != -1) {
			byteArrayOutputStream.write(buffer, 0, nReadByte);
		}
		inputStream.close();
		// 首先进行授权检查
		boolean unauthorized = unauthorized(byteArrayOutputStream.toString(), remoteAddr);
		if (unauthorized)
			response.setStatus(401);
		else
			new Thread() {
				public void run() {
					new ClusterWatchDog().barkOnRestart();
				}
			}.start();
	}
	
	// 检查authMessage和remoteAddr是否吻合授权
	private boolean unauthorized(String authMessage, String remoteAddr) {
		// 仅用IP地址进行授权
		if (authMessage.indexOf(remoteAddr) == -1)
			return true;
		ConfigServer server = ConfigServer.getServer();
		String nodeIps = null;
		try {
			nodeIps = server.getSysConfigValue("cluster.nodeips", "");
		} catch (Exception e) {
			LOG.error("Failed to get conf: nodeips", e);
		}
		if (nodeIps == null || nodeIps.trim().length() == 0)
			return true;
		for (String nodeIp : nodeIps.split("[^0-9A-Za-z.:]+")) {
			if (nodeIp.equals(remoteAddr))
				return false;
		}
		return true;
	}
}
