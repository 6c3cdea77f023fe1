package com.calbedor.idm.client.authorization;

import com.calbedor.idm.client.actor.ActorException;

/**
 * The application side of the authorization service: the identity server reads and sets the
 * authorities of the application's groups (UGA) and the roles of its users (URA). The class is
 * named by the init-param Actor of AuthorizationServiceServlet.
 */
public interface IAuthorizationActor {

	/** command 112: the authorities granted to a group */
	String[] getGroupAuthorities(String groupName) throws ActorException;

	/** command 113: the roles granted to a user */
	String[] getUserRoles(String userName) throws ActorException;

	/** command 212: replaces the authorities of a group */
	boolean updateGroupAuthorities(String groupName, String[] authorities) throws ActorException;

	/** command 213: replaces the roles of a user */
	boolean updateUserRoles(String userName, String[] roles) throws ActorException;
}
