/*
 * Handles the "addGroup" command. ProcessorUtil takes the group name, source name and group DN
 * from request headers, the agent turns them into an SSOGroup, and the actor from
 * getServletAppActorV2 performs the add. Success writes the agent name followed by the command;
 * otherwise the response is a 500 error. The class implements IDSCmdProcessor directly rather than
 * through AbstractIDSCmdProcessor.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AddGroupProcessor implements IDSCmdProcessor{
	private static final Logger LOG = Logger
	.getLogger(AddGroupProcessor.class);
 
private IAgent agent;

private final String idsCmd = "addGroup";// 该逻辑处理器的命令名称
	
public AddGroupProcessor(IAgent agent) {
	this.agent = agent;
}

public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		String groupName = ProcessorUtil.getGroupNameFromRequestHeader(req);
		
		String sourceName = ProcessorUtil.getSourceNameFromRequestHeader(req);

		String groupDN = ProcessorUtil.getGroupDnFromRequestHeader(req);
		
		SSOGroup ssoGroup = this.agent.getNewSSOGroup(groupName, sourceName, groupDN); // 解析addGroup请求，获得SSOGroup
		
		// A null group ends here without calling the actor. Building the message calls
		// InetAddress.getLocalHost, whose UnknownHostException is an IOException and so leaves
		// process as declared.
		if(null == ssoGroup){
			LOG.error("[IDSAgent]group is null!");
			resp.sendError(
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"[IDSAgent]group is null! (app, idsCmd)=" + this.agent.getAgentName() + ", "
							+ this.idsCmd + ". host="
							+ InetAddress.getLocalHost());
		}else{
			if(LOG.isDebugEnabled()){
				LOG.debug("SSOGroup :" + ssoGroup);
			}
			boolean opResult = false;
			try{
				opResult = this.agent.getServletAppActorV2().addGroup(req, resp, ssoGroup);
			}catch(Throwable t){
				LOG.error("[ActorErr]add group fail!", t);
				resp.sendError(
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"[ActorErr]addGroup() fail! err=" + t);
				return;
			}
			
			if(LOG.isDebugEnabled()){
				LOG.debug("opResult :" + opResult);
			}
			
			// Like the user processors, this checks resp.isCommitted(); if the actor
			// already wrote the response, nothing more is written.
			if(resp.isCommitted()){
				return;
			}
			if(opResult){
				// With an agent named "portal", the body is "portaladdGroup".
				resp.getOutputStream().print(this.agent.getAgentName() + this.idsCmd);
			}else{
				resp.sendError(
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"[ActorErr]addGroup() return false!");
			}
			
		}
	}

	/**
	 * 获取该逻辑处理器命令名称
	 * @return
	 */
	public String getIDSCmd(){
		return this.idsCmd;
	 }	
}
