/*
 * Handles the "updGroup" command. It reads the group name, source name and group DN from request
 * headers, asks the agent to build the SSOGroup, and passes that group to the agent's servlet
 * actor. Every failure path answers with HTTP 500 and a bracketed tag saying where it failed.
 * Success prints the agent name followed by the command.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UpdateGroupProcessor implements IDSCmdProcessor{
	private static final Logger LOG = Logger.getLogger(UpdateGroupProcessor.class);

	private IAgent agent;
	private final String idsCmd = "updGroup";

	public UpdateGroupProcessor(IAgent agent){
		this.agent = agent;
	}
	
	public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		String groupName = ProcessorUtil.getGroupNameFromRequestHeader(req);	
		String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);
        String groupDN = ProcessorUtil.getGroupDnFromRequestHeader(req);
		
		// The agent builds the group from the three header values. A null result means it could
		// not, and the error text then adds the agent name, the command, the group name and the
		// local host.
		SSOGroup ssoGroup = agent.getUpdSSOGroup(groupName, sourceName, groupDN);

		if (ssoGroup == null) {
			LOG.error("[IDSAgent]group is null!");

			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new StringBuilder("[IDSAgent]group is null! (app, idsCmd,groupName)=")
							.append(agent.getAgentName()).append(", ").append(idsCmd).append(" ,").append(groupName)
							.append(". host=").append(InetAddress.getLocalHost()).toString());
			return;
		}

		boolean opResult;

		// Throwable is caught so that any actor failure, runtime errors included, still ends in a
		// 500 instead of escaping process.
		try {
			opResult = agent.getServletAppActorV2().updateGroup(req, resp, ssoGroup);
		} catch (Throwable t) {
			LOG.error("[ActorErr]update group fail!", t);

			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new StringBuilder("[ActorErr]updateGroup() fail! err=").append(t).toString());
			return;
		}
		
		// The actor is handed the response as well. If it has already committed one, nothing more
		// may be written.
		if (resp.isCommitted()) {
			return;
		}
		if (opResult) {
			// For an agent named X this prints "XupdGroup", with no separator.
			resp.getOutputStream().print(new StringBuilder().append(agent.getAgentName()).append(idsCmd).toString());
		} else {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]updateGroup() return false!");
		}
	}

	public String getIDSCmd() {
		return idsCmd;
	}
}
