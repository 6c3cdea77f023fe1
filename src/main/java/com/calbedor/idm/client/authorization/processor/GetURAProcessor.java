package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.authorization.IAuthorizationActor;

/**
 * command 113: the roles of a user
 */
public class GetURAProcessor implements IAuthorizationProcessor {

	private IAuthorizationActor actor;

	public GetURAProcessor(IAuthorizationActor actor) {
		this.actor = actor;
	}

	public String process(String data) throws ActorException {
		AuthorizationXml req = new AuthorizationXml(data);
		String[] items = actor.getUserRoles(req.getName());
		// A null from the actor gives code 0 with no items; an empty array gives code 1 with no
		// items.
		return AuthorizationXml.result(items != null, req.getName(), items);
	}
}
