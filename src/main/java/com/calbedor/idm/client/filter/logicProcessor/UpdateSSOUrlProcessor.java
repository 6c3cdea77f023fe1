/*
 * Handles the "updSSOUrl" command by passing the newSSOUrl header value to the agent's
 * updateSSOURL and then printing the agent name. This works only when the constructor receives an
 * AgentBase. Otherwise the field stays null and each request gets a plain-text notice instead.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateSSOUrlProcessor extends AbstractIDSCmdProcessor{
	private AgentBase agent;
	private final String idsCmd = "updSSOUrl";
	
	public UpdateSSOUrlProcessor(IAgent agent){
		if (agent instanceof AgentBase){
			this.agent = (AgentBase)agent;
		}
	}
	
	public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		if (agent == null) {
    		resp.getOutputStream().print("agent not a AgentBase instance! ");
    		return;
    	}

    	String ssoUrl = req.getHeader("newSSOUrl");
    	
    	agent.updateSSOURL(ssoUrl);

    	resp.getOutputStream().print(agent.getAgentName());
	}

	public String getIDSCmd() {
		return idsCmd;
	}	
}
