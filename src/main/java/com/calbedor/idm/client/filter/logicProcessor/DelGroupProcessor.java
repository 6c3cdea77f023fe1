/*
 * Carries out the delGroup command. It reads the group name, source and DN from request headers,
 * asks the agent to build the group to delete, and passes that group to the agent's servlet actor.
 * The result is written as a plain body made of the agent name joined with "delGroup", or as a 500
 * error. The processor holds only the agent it was given and a fixed command name, which getIDSCmd
 * reports.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DelGroupProcessor implements IDSCmdProcessor {
    private static final Logger LOG = Logger.getLogger(DelGroupProcessor.class);
    /**
     * Set once in the constructor; it supplies both the group lookup and the actor that performs
     * the deletion.
     */
    private IAgent agent;
    /**
     * Returned by getIDSCmd, and added to the agent name in both the success body and the
     * null-group error text.
     */
    private final String idsCmd = "delGroup";

    public DelGroupProcessor(IAgent agent) {
        this.agent = agent;
    }

    /**
     * Handles delGroup: group name, source and DN are read from headers and resolved through the
     * agent.
     */
    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String groupName = ProcessorUtil.getGroupNameFromRequestHeader(req);

        String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);

        String groupDN = ProcessorUtil.getGroupDnFromRequestHeader(req);
        
		if (LOG.isDebugEnabled()) {
			LOG.debug( "groupName:" + groupName);
		}
        
        SSOGroup ssoGroup = this.agent.getDelSSOGroup(groupName, sourceName,
                groupDN);

		if (LOG.isDebugEnabled()) {
			LOG.debug( "ssoGroup:" + ssoGroup);
		}
        
        // A null group from getDelSSOGroup is reported as a 500, not treated as an already-deleted
        // group.
        if (null == ssoGroup) {
            LOG.error("[IDSAgent]group is null!");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "[IDSAgent]group is null! (app, idsCmd)="
                            + this.agent.getAgentName() + ", " + this.idsCmd
                            + ". host=" + InetAddress.getLocalHost());
        } else {
            boolean opResult = false;

            // Any Throwable from the actor, Errors included, becomes a 500 carrying the
            // throwable's text, and the method returns, so no success body can follow.
            try {
                opResult = this.agent.getServletAppActorV2().delGroup(req,
                        resp, ssoGroup);
            } catch (Throwable t) {
                LOG.error("[ActorErr]del group fail!", t);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]delGroup() fail! err=" + t);

                return;
            }

            // Like the user processors, this checks resp.isCommitted(); if the actor
            // already wrote the response, nothing more is written.
            if (resp.isCommitted()) {
                return;
            }
            if (opResult) {
                // For an agent named "app1" the body is "app1delGroup", with no separator between
                // the two parts.
                resp.getOutputStream().print(
                        this.agent.getAgentName() + this.idsCmd);
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]delGroup() return false!");
            }

        }

    }

    /**
     * 获取该逻辑处理器命令名称
     *
     * @return
     */
    public String getIDSCmd() {
        return this.idsCmd;
    }
}
