/*
 * Handles the "logout" command. It reads the existing local session id without creating one. When
 * a session exists, it removes the SSO binding via AgentUtil, calls the actor's logout, and
 * replies with agent name, "logout", a space and the session id. With no session, it replies in
 * the same format, and string concatenation turns the null id into "null", for example "app1logout
 * null".
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.CookieHelper;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LogoutProcessor extends AbstractIDSCmdProcessor
{
	private static final Logger LOG = Logger.getLogger( LogoutProcessor.class ) ;
	private IAgent agent ;
	private final String idsCmd = "logout" ;
	
	public LogoutProcessor( IAgent agent )
	{
		this.agent = agent ;
	}
	
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		String sessionId = this.agent.getServletAppActorV2().getSessionId( req, resp, false ) ;
		if( sessionId == null )
		{
			if( LOG.isDebugEnabled() )
			{
				LOG.debug( "ignore expired session. sessionId=" + sessionId + ", apphost=" + InetAddress.getLocalHost() ) ;
			}
			resp.getOutputStream().print( agent.getAgentName() + idsCmd + " " + sessionId ) ;
			return ;
		}
		if( LOG.isDebugEnabled() )
		{
			LOG.debug( "process logout ssoSession[" + sessionId + "] by idsCmd[" + idsCmd + "], agentName[" + agent.getAgentName() + "]" ) ;
		}
		// Stops before touching cookies or the actor if the response has already been sent.
		if( resp.isCommitted() )
			return ;
		AgentUtil.removeSSOBind( new CookieHelper( req, resp ), agent ) ;
		agent.getServletAppActorV2().logout( req, resp  ) ;
		// The actor's logout may write the response itself; the confirmation is only written if it
		// did not.
		if( resp.isCommitted() )
			return ;
		resp.getOutputStream().print( agent.getAgentName() + idsCmd + " " + sessionId ) ;
	}
	
	public String getIDSCmd()
	{
		return idsCmd ;
	}
}
