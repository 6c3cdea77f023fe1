package com.calbedor.idm.saml.common;

/**
 * The user a response of the IDS names.
 */
public class IDSUser {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String toString() {
		// Shows only the name, giving IDSUser[null] when no name is set.
		return "IDSUser[" + userName + "]";
	}
}
