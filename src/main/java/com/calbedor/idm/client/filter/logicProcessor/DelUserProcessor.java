/*
 * Handles the "delUser" command. Unlike the add processors, it decodes the user name itself from
 * the Base64 "userName" header, using the charset named in the "encoding" header. It builds the
 * SSOUser directly from a Properties of user and source name, without asking the agent, and passes
 * it to the actor's removeUser. Success writes the agent name followed by "delUser". An actor
 * exception or a false result gives a 500 error, and a response the actor has already committed is
 * left alone.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DelUserProcessor extends AbstractIDSCmdProcessor {
    private static final Logger LOG = Logger.getLogger(DelUserProcessor.class);
    private IAgent agent;
    private final String idsCmd = "delUser";

    public DelUserProcessor(IAgent agent) {
        this.agent = agent;
    }

    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String userNameBase64 = req.getHeader("userName");
        String headerEncoding = req.getHeader("encoding");
        String userName = Base64Util.decode(userNameBase64, headerEncoding);
    	// The same header is also decoded as UTF-8 and as GBK only for this log line, so a wrong
    	// "encoding" header can be spotted by comparing the three results.
    	LOG.info("get del user http request, userNameBase64:" + userNameBase64 +", decode userName by headerEncoding:" + userName + ", decode userName by UTF-8:" + Base64Util.decode(userNameBase64, "UTF-8") + ", decode username by GBK:" + Base64Util.decode(userNameBase64, "GBK"));
        String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);

        Properties props = new Properties();

        try {
            // Properties rejects null keys and values with a NullPointerException. If userName is
            // null, the catch logs it and the sourceName put is skipped too, so the user is built
            // from whatever entries were added.
            props.put("userName", userName);
            props.put("sourceName", sourceName);
        } catch (Exception e) {
            LOG.error("Put userName[" + userName + "] and sourceName["
                            + sourceName + "] to properties fail! ", e);
        }

        SSOUser ssoUser = new SSOUser(props);
        boolean opResult = false;

        try {
            opResult = this.agent.getServletAppActorV2().removeUser(req, resp,
                    ssoUser);
        } catch (Throwable t) {
            LOG.error("[ActorErr]removeUser fail!", t);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "[ActorErr]removeUser() fail! err=" + t);

            return;
        }

        if (resp.isCommitted()) {// 已跳转出去了，直接返回
            return;
        }

        if (opResult) {
            resp.getOutputStream().print(
                    this.agent.getAgentName() + this.idsCmd);
        } else {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "[ActorErr]removeUser() return false!");
        }
    }

    public String getIDSCmd() {
        return this.idsCmd;
    }
}
