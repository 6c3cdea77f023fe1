/*
 * Handles the "moveToGroup" command. It decodes user and group names from Base64 headers using the
 * charset in the "encoding" header. Source name and group DN come from ProcessorUtil. The agent
 * resolves the SSOUser and SSOGroup, and the actor performs the move. Success replies with agent
 * name plus "moveToGroup"; a null user, an actor exception or a false result produce HTTP 500.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MoveToGroupProcessor extends AbstractIDSCmdProcessor
{
	private static final Logger LOG = Logger.getLogger( MoveToGroupProcessor.class ) ;
	private IAgent agent ;
	private final String idsCmd = "moveToGroup" ;
	
	public MoveToGroupProcessor( IAgent agent )
	{
		this.agent = agent ;
	}
	
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		String userNameBase64 = req.getHeader( "userName" ) ;
		String encoding = req.getHeader("encoding");
		// User and group names share the one "encoding" header value.
		String userName = Base64Util.decode(userNameBase64, encoding);
		String groupNameBase64 = req.getHeader("groupName");
		String groupName = Base64Util.decode(groupNameBase64, encoding);

		// The UTF-8 and GBK decodes exist only for this log line, to compare them with the
		// header-charset decode; none of them feed the logic.
		LOG.info("move to group http request, userNameBase64:" + userNameBase64 +
			", decode userName by headerEncoding:" + userName +
			", decode userName by UTF-8:" + Base64Util.decode(userNameBase64, "UTF-8") +
			", decode username by GBK:" + Base64Util.decode(userNameBase64, "GBK") +
			", decode groupName by headerEncoding:" + groupName +
			", decode groupName by UTF-8:" + Base64Util.decode(groupNameBase64, "UTF-8") + 
			", decode groupName by GBK:" + Base64Util.decode(groupNameBase64
			, "GBK"));

		String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);
		String groupDN = ProcessorUtil.getGroupDnFromRequestHeader(req);

		SSOUser ssoUser = this.agent.getUpdateSSOUser( userName, sourceName ) ;
		// The group is resolved before the user null check, so getUpdSSOGroup runs even when the
		// user lookup fails.
		SSOGroup ssoGroup = this.agent.getUpdSSOGroup( groupName, sourceName, groupDN ) ;

		// Only the user is checked; a null ssoGroup is passed to the actor as is.
		if( ssoUser == null )
		{
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[IDSAgent]user is null! (app, idsCmd)=" + agent.getAgentName() + ", " + idsCmd );
			return ;
		}
		if( resp.isCommitted() )
			return ;
		boolean opResult = false;
		try
		{
			// Throwable is caught so actor errors become a 500 reply instead of propagating.
			opResult = agent.getServletAppActorV2().moveToGroup(req, resp, ssoUser, ssoGroup) ;
		}
		catch( Throwable t )
		{
			LOG.error( "[ActorErr]updateUser fail!", t ) ;
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]updateUser() fail! err=" + t );
			return ;
		}
		// The actor may have written the response itself, so the result reply is skipped when the
		// response is committed.
		if( resp.isCommitted() )
			return ;
		if( opResult )
			resp.getOutputStream().print( agent.getAgentName() + idsCmd ) ;
		else
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]updateUser() return false!" );
	}

	public String getIDSCmd() {
		return idsCmd;
	}
}
