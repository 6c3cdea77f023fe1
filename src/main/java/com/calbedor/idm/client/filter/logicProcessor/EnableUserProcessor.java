/*
 * Handles the "enableUser" command. It decodes the user name from the Base64 "userName" header,
 * builds an SSOUser from that name and the decoded source name, and passes the user to the agent's
 * servlet app actor. On success it replies with the agent name followed directly by "enableUser".
 * An empty name, an actor exception or a false result ends in an HTTP 500 error instead.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EnableUserProcessor extends AbstractIDSCmdProcessor
{
	private static final Logger LOG = Logger.getLogger( UpdateUserProcessor.class ) ;
	private IAgent agent ;
	private final String idsCmd = "enableUser" ;
	
	public EnableUserProcessor( IAgent agent )
	{
		this.agent = agent ;
	}
	
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		String userNameBase64 = req.getHeader( "userName" ) ;
		// Uses the single-argument decode, so unlike the group processors the "encoding" header is
		// not consulted here.
		String userName = Base64Util.decode( userNameBase64 );

		if( LOG.isDebugEnabled() ) {
			LOG.debug( "EnableUserProcessor userNameBase64:" + userNameBase64 + " ,userName:" + userName );
		}

		// A missing or empty name stops processing before the source name is read or the actor is
		// touched.
		if( StringHelper.isEmpty( userName ) ) {
			LOG.error( "process enableUser request error, userName is null" );
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"process enableUser request error, userName is null! (app, idsCmd)=" 
						+ agent.getAgentName() + "," + idsCmd + ". host =" + InetAddress.getLocalHost() );
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[AgentError]userName in http header is null, return false!" ) ;
			return ;
		}
		String sourceName = ProcessorUtil.getSourceNameFromRequestHeader( req );
		
		// Properties is a Hashtable, so put throws NullPointerException on a null value; if
		// sourceName is null, userName is already stored, the catch logs the failure, and the
		// SSOUser is built from userName alone.
		Properties props = new Properties() ;
		try
		{
			props.put( "userName", userName );
			props.put( "sourceName", sourceName );
		}
		catch( Exception e )
		{
			LOG.error( "Put userName[" + userName + "] and sourceName[" + sourceName + "] to properties fail! ", e );
		}
		
		SSOUser ssoUser = new SSOUser( props ) ;
		
		// Once the response is committed nothing more can be written, so the actor is not called
		// at all.
		if( resp.isCommitted() )
			return ;
		boolean opResult = false;
		try
		{
			// Throwable is caught so that errors raised inside the actor still produce a 500 reply
			// rather than escaping the processor.
			opResult = agent.getServletAppActorV2().enableUser(req, resp, ssoUser) ;
		}
		catch( Throwable t )
		{
			LOG.error( "[ActorErr]enableUser fail!", t ) ;
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]enableUser() fail! err=" + t );
			return ;
		}
		// Success body example: with agent name "app1" the client receives "app1enableUser".
		if( opResult )
			resp.getOutputStream().print( agent.getAgentName() + idsCmd ) ;
		else
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]enableUser() return false!" );
	}

	public String getIDSCmd() {
		return "enableUser";
	}

}
