package com.calbedor.idm.interact.agent;

import java.security.CodeSource;

/**
 * What the agent reports about its own build to the IDS.
 */
public class AgentVersion {

	/** the implementation title and version of the agent's package, when its jar names them */
	public static String getReleaseInfo() {
		Package pkg = AgentVersion.class.getPackage();
		// getPackage may be null, and the jar manifest may lack these entries; placeholders are
		// used then.
		String title = (pkg == null) ? null : pkg.getImplementationTitle();
		String version = (pkg == null) ? null : pkg.getImplementationVersion();
		return new StringBuffer(64).append(title == null ? "IDS Agent" : title).append(' ')
				.append(version == null ? "(development build)" : version).toString();
	}

	/** where the agent's classes were loaded from */
	public static String getSourceLocation() {
		CodeSource source = AgentVersion.class.getProtectionDomain().getCodeSource();
		// A null code source or location gives "unknown" instead of an exception.
		return (source == null || source.getLocation() == null) ? "unknown" : source.getLocation().toString();
	}
}
