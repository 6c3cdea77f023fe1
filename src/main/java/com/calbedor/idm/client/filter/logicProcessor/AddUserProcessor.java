/*
 * Handles the "addUser" command. ProcessorUtil takes the user name and source name from request
 * headers, the agent builds an SSOUser from them, and the actor's addUser does the work. A null
 * user, a thrown actor error or a false result each end in a 500 error. A true result writes the
 * agent name followed by "addUser", unless the actor has already committed the response.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AddUserProcessor extends AbstractIDSCmdProcessor {
    private static final Logger LOG = Logger.getLogger(AddUserProcessor.class);
    private IAgent agent;
    private final String idsCmd = "addUser";

    public AddUserProcessor(IAgent agent) {
        this.agent = agent;
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String userName = ProcessorUtil.getUserNameFromRequestHeader(req);

        String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);

        SSOUser ssoUser = this.agent.getNewSSOUser(userName, sourceName);

        // When the agent cannot build a user, nothing is passed to the actor;
        // InetAddress.getLocalHost in the message may itself throw UnknownHostException, an
        // IOException.
        if (null == ssoUser) {
            LOG.error("[IDSAgent]user is null!");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "[IDSAgent]user is null! (app, idsCmd)="
                            + this.agent.getAgentName() + ", " + this.idsCmd
                            + ". host=" + InetAddress.getLocalHost());
        } else {
            boolean opResult = false;

            try {
                opResult = this.agent.getServletAppActorV2().addUser(req, resp,
                        ssoUser);
            } catch (Throwable t) {
                LOG.error("[ActorErr]addUser fail! (app, idsCmd)="
                        + this.agent.getAgentName() + ", " + this.idsCmd, t);
                // The error text carries only the class of the throwable; its message and stack
                // trace go to the log above.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]addUser() fail! (app, idsCmd)="
                                + this.agent.getAgentName() + ", err="
                                + t.getClass());

                return;
            }

            if (resp.isCommitted()) {// 已跳转出去了，直接返回
                return;
            }
            if (opResult) {
                // For an agent named "portal", the body is "portaladdUser".
                resp.getOutputStream().print(
                        this.agent.getAgentName() + this.idsCmd);
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]addUser() return false!");
            }
        }
    }

    public String getIDSCmd() {
        return this.idsCmd;
    }
}
