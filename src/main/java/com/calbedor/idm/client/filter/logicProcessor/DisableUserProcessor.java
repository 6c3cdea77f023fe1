/*
 * Handles the "disableUser" command. The Base64 "userName" header is decoded, and an empty result
 * is refused with a 500 error. Otherwise an SSOUser built from the user and source names is passed
 * to the actor's disableUser. A true result writes the agent name followed by "disableUser", while
 * an exception or a false result from the actor becomes a 500 error.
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

public class DisableUserProcessor extends AbstractIDSCmdProcessor {
    private static final Logger LOG = Logger.getLogger(UpdateUserProcessor.class);
    private IAgent agent;
    private final String idsCmd = "disableUser";// 该逻辑处理器的命令名称

    public DisableUserProcessor(IAgent agent) {
        this.agent = agent;
    }

    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String userNameBase64 = req.getHeader("userName");

        // Decoded with the one-argument form, so the "encoding" header is not consulted here as it
        // is in the delete processor.
        String userName = Base64Util.decode(userNameBase64);
        
		if (LOG.isDebugEnabled()) {
			LOG.debug( "DisableUserProcessor userNameBase64:" + userNameBase64 + " ,userName:" + userName);
		}
		
		// Null or empty names are refused before an SSOUser is built, so the actor never receives
		// a user without a name.
		if(StringHelper.isEmpty(userName)) {
			LOG.error("process disable request error, userNameBase64:"
					+ userNameBase64 + ", userName:" + userName);
			
			resp.sendError(
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"process disable request error, userName is null! (app, idsCmd)=" + this.agent.getAgentName() + ","
							+ this.idsCmd + ". host =" + InetAddress.getLocalHost());
			return;
		}

        String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);

        Properties props = new Properties();
        try {
            // Properties.put throws NullPointerException on a null value, so a null sourceName is
            // logged and left out; userName is known to be non-empty by this point.
            props.put("userName", userName);
            props.put("sourceName", sourceName);
        } catch (Exception e) {
            LOG.error("Put userName[" + userName + "] and sourceName["
                            + sourceName + "] to properties fail! ", e);
        }

        SSOUser ssoUser = new SSOUser(props);

        // The commit check runs before the actor is called, so a response committed earlier in the
        // request ends processing with nothing more written.
        if(resp.isCommitted()){
        	return;
        }
        
        boolean opResult = false;
        try {
	        opResult = this.agent.getServletAppActorV2().disableUser(req, resp, ssoUser);
		} catch (Throwable t) {
			LOG.error("[ActorErr]disableUser fail!", t);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]disableUser() fail! err="+t);
			return;
		}
	    
        if (opResult) {
	        resp.getOutputStream().print(this.agent.getAgentName() + this.idsCmd);
        } else {
        	resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]disableUser() return false!");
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
