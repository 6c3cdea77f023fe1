/*
 * Handles the "updUser" command. The user name arrives Base64-encoded in the userName header and
 * is decoded with the charset named by the encoding header. The agent then looks up the SSOUser
 * for that name and source, and the servlet actor updates it. Failures answer HTTP 500; success
 * prints the agent name joined to the command.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UpdateUserProcessor extends AbstractIDSCmdProcessor {
	private static final Logger LOG = Logger.getLogger(UpdateUserProcessor.class);

	private IAgent agent;
	private final String idsCmd = "updUser";


    public UpdateUserProcessor(IAgent agent){
		this.agent = agent;
	}

	public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		String userNameBase64 = req.getHeader("userName");
		String encoding = req.getHeader("encoding");
		String userName = Base64Util.decode(userNameBase64, encoding);
		// For this log line only, the name is decoded three ways (header charset, UTF-8 and GBK),
		// so a charset mismatch shows side by side. Only the header-charset result is used
		// afterwards.
		LOG.info("get add user http request, userNameBase64:"+userNameBase64+
				", decode userName by headerEncoding:"+userName+
				", decode userName by UTF-8:"+Base64Util.decode(userNameBase64,"UTF-8")+
				", decode username by GBK:"+Base64Util.decode(userNameBase64,"GBK"));
		String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);
		SSOUser ssoUser = agent.getUpdateSSOUser(userName, sourceName);

		if (ssoUser == null) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new StringBuilder("[IDSAgent]user is null! (app, idsCmd)=").append(agent.getAgentName())
							.append(", ").append(idsCmd).toString());
			return;
		}
		// This check is made both before and after the actor call, because the actor is handed the
		// response and may have answered it already.
		if(resp.isCommitted()) {
			return;
		}

		boolean opResult;

		try {
			opResult = agent.getServletAppActorV2().updateUser(req, resp, ssoUser);
		} catch (Throwable t) {
			LOG.error("[ActorErr]updateUser fail!", t);

			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new StringBuilder("[ActorErr]updateUser() fail! err=").append(t).toString());
			return;
		}

		if(resp.isCommitted()) {
			return;
		}

		if (opResult) {
			resp.getOutputStream().print(new StringBuilder().append(agent.getAgentName()).append(idsCmd).toString());
		} else {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[ActorErr]updateUser() return false!");
		}
	}

	public String getIDSCmd() {
		return idsCmd;
	}
}
