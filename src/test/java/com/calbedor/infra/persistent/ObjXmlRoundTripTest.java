package com.calbedor.infra.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.Configs;

import java.util.List;

import org.junit.Test;

/**
 * Persistent objects written as XML (ObjToXmlConverter) are read back (BaseObjHelper with
 * BaseObjsHandler) onto the stored objects as changes.
 */
public class ObjXmlRoundTripTest {
	@Test
	public void objectsWrittenAsXmlAreReadBackAsChanges() throws Exception {
		DBManager dbm = DBManagerStarter.start();
		dbm.sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_XML_%'");
		String sInsert = "insert into WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE, SITEID) values (?,0,?,?,0)";
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { 990011, "TEST_XML_A", "it's <a>" });
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { 990012, "TEST_XML_B", "b" });
		try {
			Configs configs = new Configs();
			configs.open(new WCMFilter("", "CKEY like 'TEST_XML_%'", "CKEY"));
			String sXml = new ObjToXmlConverter().toXMLString(configs);
			assertTrue(sXml, sXml.startsWith("<WCMCONFIGS><WCMCONFIG><PROPERTIES>"));

			List objs = BaseObjHelper.toWCMObjList(sXml.replace(">b<", ">changed<"), Config.createNewInstance());
			assertEquals(2, objs.size());
			Config first = (Config) objs.get(0);
			assertEquals(990011, first.getId());
			assertEquals("it's <a>", first.getNewPropertyAsString("CVALUE"));
			assertEquals("changed", ((Config) objs.get(1)).getNewPropertyAsString("CVALUE"));
		} finally {
			dbm.sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_XML_%'");
		}
	}

	@Test
	public void collectionCutAtItsMaximumIsCountedWithItsBoundValues() throws Exception {
		DBManager dbm = DBManagerStarter.start();
		String sInsert = "insert into WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE, SITEID) values (?,0,?,?,0)";
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { 990021, "TEST_CNT_A", "a" });
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { 990022, "TEST_CNT_B", "b" });
		try {
			WCMFilter filter = new WCMFilter("WCMCONFIG", "CKEY like ?", "CKEY");
			filter.addSearchValues("TEST_CNT_%");
			filter.setMaxRowNumber(1);
			Configs configs = new Configs();
			configs.open(filter);
			assertEquals(1, configs.size());
			assertEquals(2, configs.getQueryCount());
		} finally {
			dbm.sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_CNT_%'");
		}
	}
}
