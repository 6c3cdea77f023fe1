/*
 * Handles the "login" command. It looks up the existing local session without creating one and
 * asks the agent for the SSOUser tied to that session and the "ssoSessionId" header. It then
 * removes the current SSO binding through AgentUtil and has the actor load the user into the
 * session. Failures are reported as plain text in the body, not as error statuses. Success replies
 * with agent name, "login", a space and the session id; with no local session it replies agent
 * name plus "login" only.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.CookieHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LoginProcessor extends AbstractIDSCmdProcessor
{
	private static final Logger LOG = Logger.getLogger( LoginProcessor.class ) ;
	
	private IAgent agent ;
	private final String idsCmd = "login" ;
	
	public LoginProcessor( IAgent agent )
	{
		this.agent = agent ;
	}
	
	public String getIDSCmd()
	{
		return idsCmd ;
	}

	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException
	{
		LOG.debug( "LoginProcessor login...." ) ;
		// Passing false means no session is created; a null result means there is none and selects
		// the else branch.
		String coSessionId = agent.getServletAppActorV2().getSessionId( req, resp, false ) ;
		// Resolved once so every failure message below can include the local host.
		InetAddress localHost = InetAddress.getLocalHost() ;
		String ssoSessionId = req.getHeader( "ssoSessionId" ) ;
		if( coSessionId != null )
		{
			 SSOUser ssoUser = null ;;
			try
			{
				// ssoSessionId is null when the header is absent; it is passed to the agent
				// unchanged.
				ssoUser = this.agent.findLoginSSOUser( ssoSessionId, coSessionId );
				LOG.debug( "Find SSOUser from IDS by agent.findLoginSSOUser(ssoSessionId, coSessionId), ssoSessionId:" + ssoSessionId + "; coSessionId: " + coSessionId );
				LOG.debug( "SSOUser found: " + ssoUser );
			}
			catch( Exception e )
			{
				LOG.error( "agent.findUserInSession(" + coSessionId + ") error! ssoSessionId=" + ssoSessionId, e ) ;
				resp.getOutputStream().print( "agent.findUserInSession(" + coSessionId + ") fail! host=" + localHost ) ;
				return ;
			}
			if( ssoUser == null )
			{
				LOG.error( "agent.findLoginSSOUser(" + coSessionId + ") == null! ssoSessionId=" + ssoSessionId + ", host=" + localHost ) ;
				resp.getOutputStream().print( "agent.findUserInSession(" + coSessionId + ") == null! host=" + localHost ) ;
				return ;
			}
			// Checked before removeSSOBind so that a response already sent leaves the SSO binding
			// untouched.
			if( resp.isCommitted() )
				return ;
			// The old binding is removed before loadLoginUser runs, so the load happens after the
			// cookie update.
			AgentUtil.removeSSOBind( new CookieHelper( req, resp ), this.agent );
			try
			{
				agent.getServletAppActorV2().loadLoginUser( req, resp, ssoUser ) ;
				// loadLoginUser may write the response itself, for example a redirect; in that
				// case the success text is not appended.
				if( resp.isCommitted() )
					return ;
				// Example: agent "app1" with session "S1" replies "app1login S1".
				resp.getOutputStream().print( agent.getAgentName() + idsCmd + " " + coSessionId ) ;
			}
			catch( Throwable e )
			{
				// ssoUser is non-null here because the null case returned earlier, so getUserName
				// is called on a real object.
				LOG.error( this.agent.getServletAppActorV2() + ".loadLoginUser fail!" + " (sessId,user)=" + coSessionId + "," + ssoUser.getUserName() + ". host=" + localHost, e ) ;
				resp.getOutputStream().print( agent.getServletAppActorV2() + ".loadLoginUser fail! host=" + localHost ) ;
				return ;
			}
		}
		else
		{
			if( LOG.isDebugEnabled() )
			{
				LOG.debug( "ignore expired local session [" + coSessionId + "], ssoSessionId=" + ssoSessionId ) ;
			}
			// Without a session id this reply differs from the success reply, for example
			// "app1login" against "app1login S1".
			resp.getOutputStream().print( agent.getAgentName() + idsCmd ) ;
		}
	}
	
	private SSOUser parseLoginSSOUser( HttpServletRequest req )
	{
		try
		{
			req.setCharacterEncoding( "GBK" );
		}
		catch( UnsupportedEncodingException e )
		{
			LOG.error( "fail set request encoding!", e ) ;
		}
		Properties props = new Properties() ;
		Enumeration enu = req.getParameterNames() ;
		while( enu.hasMoreElements() )
		{
			String key = (String) enu.nextElement() ;
			props.setProperty( key, req.getParameter( key ) ) ;
		}
		String userName = props.getProperty( "userName" ) ;
		if( ( userName == null ) || ( userName.length() == 0 ) )
			return null ;
		LOG.debug( "user props: " + props ) ;
		return new SSOUser( props ) ;
	}
}
