/*
 * Carries the same protocol packets over HTTP POST instead of a socket, sending them to the URL in
 * property protocol.http.url. Each getResponse Base64-encodes and URL-encodes the packet into form
 * field idsRequest, and sends the agent name Base64-encoded in a coAppName header. It then
 * reverses both encodings on the trimmed response body to recover raw packet bytes. No connection
 * is kept, so init and close do no work and isSocketAlive always reports true, while
 * initCoAppConfig sends a shorter init request and stores only the node key.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

public class HTTPClientTransfer implements IClientTransfer {
	private static final Logger LOG = Logger.getLogger(HTTPClientTransfer.class);
	private String agentName;
	private String host;
	private int port;
	private Properties props;
	private String serverInfo;
	/**
	 * Holds an empty string rather than null until initCoAppConfig succeeds.
	 */
	private String nodeKeyOfIDSServer = "";
	private String url;
	
	public HTTPClientTransfer(String host, int port, String agentName, String serverInfo, Properties props) {
		this.host = host;
		this.port = port;
		this.agentName = agentName;
		this.serverInfo = serverInfo;
		this.props = props;
		// Read once at construction; if the property is missing, url stays null.
		this.url = props.getProperty("protocol.http.url");
	}

	@Override
	public void close() {
		
	}

	@Override
	public String getHost() {
		return this.host;
	}

	@Override
	public String getNodeKeyOfIDSServer() {
		return nodeKeyOfIDSServer;
	}

	@Override
	public int getPort() {
		return this.port;
	}

	@Override
	public byte[] getResponse(byte[] req) throws IOException {
		Map headers = new HashMap();
		headers.put("user-agent", "TRS Identity Server");	//do NOT change this field's case
		// The name is turned into bytes with the JVM default charset before Base64 encoding.
		headers.put("coAppName", Base64Util.encode(this.agentName.getBytes()));
		NameValuePair[] pairs = new NameValuePair[1];
		pairs[0] = new NameValuePair();
		pairs[0].setName("idsRequest");
		// URL-encoding after Base64 keeps characters such as '+' and '/' intact in the form value.
		pairs[0].setValue(UrlUtil.encode(Base64Util.encode(req)));
		String responseBody = PureClient.postHttpRequest(this.url, headers, null, pairs).getResponseBodyAsTrimStr();
		// The response is decoded in reverse order of the request: URL-decode first, then
		// Base64-decode.
		byte[] decodeBytes = Base64Util.decodeBytes(UrlUtil.decode(responseBody));
		if(LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("send idsRequest: ")
				.append(pairs[0].getValue()).append(" to ")
				.append(this.url).append(", responseBodyAsTrimStr: ")
				.append(responseBody).append("; decodeBytes: [")
				.append(StringHelper.toString(decodeBytes)).append("]").toString());
		}
		return decodeBytes;
	}
	
	@Override
	public void init() throws IOException{
		LOG.info("init http client transfer successfully!");
	}
	
	@Override
	public boolean isSocketAlive() {
		return true;
	}

	@Override
	public void initCoAppConfig() throws IOException {
		String logoutUri = props.getProperty("logout.uri", "/logout.jsp");
		String allowGuest = props.getProperty("allow.anonymous", "n");
		RequestPacket req = null;
		try {
			// Sends ten values under request type 99, a subset of the socket client's init list;
			// these System properties are read without defaults.
			req = new RequestPacket((byte) 99, new String[]{this.agentName,
					logoutUri, allowGuest, serverInfo, 
					EnvUtil.getJavaEnvInfo(), AgentVersion.getReleaseInfo(), 
					AgentVersion.getSourceLocation(), System.getProperty("os.name"), 
					System.getProperty("user.name"), System.getProperty("user.dir")},
					null);
		} catch (IdMException e) {
			//impossible exception
			LOG.error("this exception should NOT happen!", e);
			throw new RuntimeException(e);
		}
		ResponsePacket resp = null;
		byte[] bytesResp = getResponse(req.toBytes());
		ProtocolPacket packet = PacketUtil.parseFromBytes(bytesResp);
		if (packet instanceof ResponsePacket) {
			resp = (ResponsePacket)packet;
		} else {
			LOG.error("received: ["+packet+"] not a ResponsePacket! IDS Server: ["+host+":"+port+"]");
			throw new IOException("Received is not a IDS ResponsePacket!");
		}
		// Only errCode 1 is accepted. Every other code raises the same "not exist" IOException and
		// leaves nodeKeyOfIDSServer at its previous value.
		if (resp.getErrCode() == 1) {
			
		} else {
			throw new IOException("the coAppName:["+agentName+"] not exist on IDS Server: ["+host+":"+port+"]");
		}
		//init nodeKeyOfIDSServer of remote IDS to the local client
		nodeKeyOfIDSServer = resp.getData(0);
	}
}
