package com.calbedor.idm.model.usersource;

/**
 * Names of users from external user sources: "source\\name", and "name@suffix" for AD principal
 * names.
 */
public interface UserSourceConst {

	/** between the user source name and the user name */
	String SOURCE_USER_DELIM = "\\";

	/** begins the suffix of an AD user principal name */
	String USER_PRINCIPAL_NAME_SUFFIX_BEGIN_TOKEN = "@";
}
