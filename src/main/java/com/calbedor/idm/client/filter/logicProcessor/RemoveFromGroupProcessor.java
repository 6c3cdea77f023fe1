/*
 * Handles the "removeFromGroup" command with the same flow as the move handler. It decodes user
 * and group names with the "encoding" header charset and fetches source name and group DN via
 * ProcessorUtil. The agent resolves the SSOUser and SSOGroup, and the actor's removeFromGroup does
 * the work. Success replies with the agent name immediately followed by "removeFromGroup". A null
 * user, a thrown error or a false result produce HTTP 500.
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

public class RemoveFromGroupProcessor extends AbstractIDSCmdProcessor
{
	private static final Logger LOG = Logger.getLogger( RemoveFromGroupProcessor.class ) ;
	private IAgent agent ;
	private final String idsCmd = "removeFromGroup" ;
	
	public RemoveFromGroupProcessor( IAgent agent )
	{
		this.agent = agent ;
	}
	
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		String userNameBase64 = req.getHeader( "userName" ) ;
		String encoding = req.getHeader("encoding");
		// If the encoding header is missing, null is passed as the charset for both names.
		String userName = Base64Util.decode(userNameBase64, encoding);
		String groupNameBase64 = req.getHeader("groupName");
		String groupName = Base64Util.decode(groupNameBase64, encoding);

		// The extra UTF-8 and GBK decodes are only for this log entry and do not affect which
		// names are used.
		LOG.info("remove from group http request, userNameBase64:" + userNameBase64 +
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
		// Both lookups run before any check, so the group is fetched even when the user is
		// missing.
		SSOGroup ssoGroup = this.agent.getUpdSSOGroup( groupName, sourceName, groupDN ) ;

		// Only a null user is rejected here; a null group still reaches removeFromGroup.
		if( ssoUser == null )
		{
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[IDSAgent]user is null! (app, idsCmd)=" + agent.getAgentName() + ", " + idsCmd );
			return ;
		}
		// A committed response cannot carry an error or result, so the actor is skipped.
		if( resp.isCommitted() )
			return ;
		boolean opResult = false;
		try
		{
			// Throwable is caught so actor failures of any kind are reported as 500 with the error
			// text.
			opResult = agent.getServletAppActorV2().removeFromGroup( req, resp, ssoUser, ssoGroup ) ;
		}
		catch( Throwable t )
		{
			LOG.error( "[ActorErr]updateUser fail!", t ) ;
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]updateUser() fail! err=" + t );
			return ;
		}
		// Skips the final reply if removeFromGroup already wrote and committed the response
		// itself.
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
