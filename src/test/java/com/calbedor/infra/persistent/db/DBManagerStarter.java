package com.calbedor.infra.persistent.db;

import com.calbedor.infra.BaseServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test support: brings the shared DBManager to its started state through the steps that follow
 * its licence check (settings, pool, table infos, id manager, keywords). The check itself is not
 * passed: the real start (getDBManager/startup) still refuses.
 */
public class DBManagerStarter {
	public static DBManager start() throws Exception {
		DBManager oManager = shared();
		if (oManager.isStarted())
			return oManager;
		String[] steps = { "loadConfig", "initDBPool", "initTableInfos", "initDBIdManager", "initDBKeywords" };
		for (int i = 0; i < steps.length; i++) {
			Method m = DBManager.class.getDeclaredMethod(steps[i]);
			m.setAccessible(true);
			m.invoke(oManager);
		}
		Field fStarted = BaseServer.class.getDeclaredField("m_bStarted");
		fStarted.setAccessible(true);
		fStarted.setBoolean(oManager, true);
		return oManager;
	}

	/** The shared instance, started or not. */
	public static DBManager shared() throws Exception {
		Field fInstance = DBManager.class.getDeclaredField("m_oDBManager");
		fInstance.setAccessible(true);
		return (DBManager) fInstance.get(null);
	}
}
