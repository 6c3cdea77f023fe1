/*
 * Handles the "ping" command. It logs the caller's address, taking it from the agent's configured
 * original-client-IP header. The reply body depends on the IDM server charset: when the charset is
 * empty or "GBK" it is the agent name alone; otherwise it is the agent name, ";" and the local
 * session id looked up without creating a session.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PingProcessor extends AbstractIDSCmdProcessor
{
	
	private static final Logger LOG = Logger.getLogger( PingProcessor.class ) ;
	private IAgent agent ;
	private final String idsCmd = "ping" ;
	public PingProcessor( IAgent agent )
	{
		this.agent = agent ;
	}
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		LOG.info("agent begin response ping from ids server, remote Addr = " + RequestUtil.getRemoteAddr(req, agent.getOriginalClientIPHttpHeader()));
		// Stays empty in the GBK branch, so the closing log shows an empty session id there.
		String coSessionId = "";
		String idmServerCharset = agent.getIdmServerCharset();
		// Example: charset "UTF-8", agent "app1" and session "S1" give "app1;S1"; if getSessionId
		// returns null the reply reads "app1;null".
		if (StringHelper.isEmpty(idmServerCharset) || "GBK".equals(idmServerCharset)) {
			resp.getOutputStream().print( agent.getAgentName() ) ;
		} else {
			coSessionId = this.agent.getServletAppActorV2().getSessionId( req, resp, false ) ;
			resp.getOutputStream().print( agent.getAgentName() + ";" + coSessionId ) ;
		}
		LOG.info("agent finish response ping from ids server, coAppName=" + agent.getAgentName() + ", coSessionId=" + coSessionId + ", idmServerCharset[" + idmServerCharset + "]");
	}

	public String getIDSCmd() {
		return idsCmd;
	}
}
