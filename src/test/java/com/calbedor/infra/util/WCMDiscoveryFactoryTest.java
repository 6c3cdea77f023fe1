package com.calbedor.infra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.BaseServer;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.discover.IDiscovery;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.cache.CacheServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Plug-in discovery on the class path: concrete implementors only, and resources by name.
 */
public class WCMDiscoveryFactoryTest {
	@Test
	public void findsConcreteImplementorsAndResources() throws Exception {
		// Implementors of BaseServer on the class path include DBManager and CacheServer, but
		// neither BaseServer itself nor BaseConfigServer.
		IDiscovery discovery = WCMDiscoveryFactory.getDiscovery();
		List names = new ArrayList();
		for (Iterator it = discovery.getImplementors(BaseServer.class.getName()); it.hasNext();)
			names.add(it.next());
		assertTrue(names.toString(), names.contains(DBManager.class.getName()));
		assertTrue(names.contains(CacheServer.class.getName()));
		assertFalse(names.contains(BaseServer.class.getName()));
		assertFalse(names.contains(BaseConfigServer.class.getName()));

		// Resources are found by class path name and come back as URLs; at least one must exist.
		Iterator urls = discovery.getResources("trsconfig/domain/com.calbedor.infra/config.xml");
		assertTrue(urls.hasNext());
		assertTrue(((URL) urls.next()).getPath().endsWith("config.xml"));
	}
}
