package com.calbedor.infra.discover;

import java.util.Iterator;

/**
 * Finds the plug-ins of the program on its class path: the classes that implement an interface or
 * extend a class, and the resources of a name.
 */
public interface IDiscovery {
	/** The names (String) of the concrete classes implementing or extending the named type. */
	public Iterator getImplementors(String _sTypeName);

	/** The URLs (java.net.URL) of the resources of this name, in class-path order. */
	public Iterator getResources(String _sResourceName);
}
