package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.authorization.IAuthorizationActor;

/**
 * command 213: replaces the roles of a user
 */
public class UpdURAProcessor implements IAuthorizationProcessor {

	private IAuthorizationActor actor;

	public UpdURAProcessor(IAuthorizationActor actor) {
		this.actor = actor;
	}

	public String process(String data) throws ActorException {
		AuthorizationXml req = new AuthorizationXml(data);
		boolean ok = actor.updateUserRoles(req.getName(), req.getItems());
		// The requested roles are echoed back whether or not the update succeeded.
		return AuthorizationXml.result(ok, req.getName(), req.getItems());
	}
}
