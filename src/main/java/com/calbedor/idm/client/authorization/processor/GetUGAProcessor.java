package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.authorization.IAuthorizationActor;

/**
 * command 112: the authorities of a group
 */
public class GetUGAProcessor implements IAuthorizationProcessor {

	private IAuthorizationActor actor;

	public GetUGAProcessor(IAuthorizationActor actor) {
		this.actor = actor;
	}

	public String process(String data) throws ActorException {
		AuthorizationXml req = new AuthorizationXml(data);
		String[] items = actor.getGroupAuthorities(req.getName());
		// A null from the actor gives code 0 with no items; an empty array gives code 1 with no
		// items.
		return AuthorizationXml.result(items != null, req.getName(), items);
	}
}
