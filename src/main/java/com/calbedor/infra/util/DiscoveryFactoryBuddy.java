package com.calbedor.infra.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The instance to use of a replaceable helper class: a plug-in subclass found by discovery when
 * there is one, else the class itself. One instance per class is kept.
 */
public class DiscoveryFactoryBuddy {
	private static Logger s_logger = Logger.getLogger(DiscoveryFactoryBuddy.class);

	private static Map s_hmInstances = new HashMap();

	public static synchronized Object getImplementor(Class _class) {
		Object instance = s_hmInstances.get(_class);
		if (instance != null)
			return instance;
		Class clazz = _class;
		Iterator it = WCMDiscoveryFactory.getDiscovery().getImplementors(_class.getName());
		try {
			// Only the first implementor found is used. The class must have a no-argument
			// constructor, and it is initialised when loaded.
			if (it.hasNext())
				clazz = Class.forName((String) it.next(), true, _class.getClassLoader());
			instance = clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			s_logger.error("Failed to create the implementor of " + _class.getName() + ": " + clazz.getName(), e);
			// A failure is not cached, so the next call tries again.
			return null;
		}
		s_hmInstances.put(_class, instance);
		return instance;
	}
}
