package com.calbedor.idm.client.actor;

import java.util.Properties;

/**
 * A group of the identity server, as its properties (groupName, groupId, ...).
 */
public class SSOGroup {

	private Properties groupProps;

	public SSOGroup(Properties groupProps) {
		// A null argument becomes an empty Properties, so getGroupProperty never returns null. The
		// argument itself is stored, not copied.
		this.groupProps = (groupProps == null) ? new Properties() : groupProps;
	}

	public Properties getGroupProperty() {
		return groupProps;
	}

	public String toString() {
		return super.toString() + "; props: " + groupProps;
	}
}
