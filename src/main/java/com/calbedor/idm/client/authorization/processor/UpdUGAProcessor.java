package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.authorization.IAuthorizationActor;

/**
 * command 212: replaces the authorities of a group
 */
public class UpdUGAProcessor implements IAuthorizationProcessor {

	private IAuthorizationActor actor;

	public UpdUGAProcessor(IAuthorizationActor actor) {
		this.actor = actor;
	}

	public String process(String data) throws ActorException {
		AuthorizationXml req = new AuthorizationXml(data);
		boolean ok = actor.updateGroupAuthorities(req.getName(), req.getItems());
		// The requested items are echoed back whether or not the update succeeded.
		return AuthorizationXml.result(ok, req.getName(), req.getItems());
	}
}
