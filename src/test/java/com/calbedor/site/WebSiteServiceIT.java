package com.calbedor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sites through the service gateway (wcm6_website) as the administrator. A new site is counted against the
 * registration code, which the key stand-in refuses: a site saved new is refused, and the two sites edited, ordered,
 * found, recycled, restored and deleted are test data made in the table (as DocumentTest makes its site).
 */
public class WebSiteServiceIT {
	/**
	 * Matched with LIKE in clean. Other classes build their prefixes on this one, so clean covers
	 * their sites too.
	 */
	static final String PREFIX = "siteit_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
	}

	static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Channels go first while their sites can still be found by name; run the other way round,
		// the subquery finds nothing and the channels stay.
		db.sqlExecuteUpdate("delete from WCMCHANNEL where SITEID in (select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like '" + PREFIX + "%'");
	}

	/** A site as test data, in the table (a new site through the code is refused by the key check). */
	static int makeSite(String _sName, int _nOrder) throws Exception {
		DBManager db = DBManager.getDBManager();
		int nId = db.getDBIdManager().getNextId("WCMWEBSITE", "SITEID", null, true); // never an id of a site deleted before
		// DATAPATH is set to the name, and CRTIME comes from the database's now().
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, SITEORDER, DATAPATH, CRUSER, CRTIME) values (?, ?, ?, ?, ?, 'admin', now())" },
				new Object[] { nId, _sName, _sName, _nOrder, _sName });
		return nId;
	}

	/**
	 * Skips the calling test unless the publishing settings (PublishServerConfigMapper) and these tables are there: the
	 * jobs that make or move the publishing folders of sites and channels (export, import, move) rest on the
	 * publishing and document areas.
	 */
	static void assumePublishing(String... _tables) throws Exception {
		try {
			// Throws WCMException when the settings are absent; assumeNoException then marks the
			// test skipped rather than failed.
			PublishServerConfigMapper.getInstance();
		} catch (WCMException e) {
			Assume.assumeNoException("the publishing settings are not there", e);
		}
		for (String sTable : _tables)
			Assume.assumeTrue("table " + sTable + " is not there", DBManager.getDBManager().getTableInfo(sTable) != null);
	}

	static String call(WebAppRunner _runner, String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		// Values go in as name, value pairs. A trailing name with no value is dropped, and only
		// values are URL-encoded.
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = _runner.open(sb.toString(), _sCookie);
		// Faults also come back with status 200, as "<fault>" bodies, so callers check the body as
		// well.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return call(s_oRunner, s_sCookie, "wcm6_website", _sMethod, _params);
	}

	private static int order(int _nSiteId) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery("select SITEORDER from WCMWEBSITE where SITEID=" + _nSiteId);
	}

	@Test
	public void siteIsEditedOrderedFoundRecycledRestoredAndDeleted() throws Exception {
		DBManager db = DBManager.getDBManager();
		// One past the highest order, so both sites sort after the existing ones and nOne comes
		// before nTwo.
		int nBase = db.sqlExecuteIntQuery("select max(SITEORDER) from WCMWEBSITE") + 1;
		int nOne = makeSite(PREFIX + "one", nBase);
		int nTwo = makeSite(PREFIX + "two", nBase + 1);

		// a new site: refused by the registration-code check, nothing stored
		String sBody = call("save", "ObjectId", "0", "SiteName", PREFIX + "new", "SiteDesc", "new", "DataPath", PREFIX + "new");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMWEBSITE where SITENAME='" + PREFIX + "new'"));

		// edit
		sBody = call("save", "ObjectId", String.valueOf(nOne), "SiteDesc", "edited one");
		assertEquals("<result>" + nOne + "</result>", sBody);
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMWEBSITE where SITEID=" + nOne + " and SITEDESC='edited one'"));

		// a similar name is found (another site holds it), a new one is not
		assertEquals("<result>true</result>", call("existsSimilarName", "ObjectId", String.valueOf(nTwo), "SiteName", PREFIX + "one"));
		assertEquals("<result>false</result>", call("existsSimilarName", "ObjectId", String.valueOf(nTwo), "SiteName", PREFIX + "three"));
		// renaming the second site to the first one's name is refused
		sBody = call("save", "ObjectId", String.valueOf(nTwo), "SiteName", PREFIX + "one");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMWEBSITE where SITEID=" + nTwo + " and SITENAME='" + PREFIX + "two'"));

		// order: the second site before the first
		assertTrue(order(nOne) < order(nTwo));
		// Moves the source site before the destination site.
		sBody = call("changeOrder", "SrcSiteId", String.valueOf(nTwo), "DstSiteId", String.valueOf(nOne));
		assertEquals("<null></null>", sBody);
		assertTrue(order(nTwo) < order(nOne));

		// found
		sBody = call("findById", "ObjectId", String.valueOf(nOne));
		assertTrue(sBody, sBody.contains("edited one") && !sBody.startsWith("<fault>"));
		sBody = call("query");
		assertTrue(sBody, sBody.contains(PREFIX + "one") && sBody.contains(PREFIX + "two"));
		sBody = call("findSiteTypeDesc", "ObjectId", "1");
		assertTrue(sBody, sBody.contains("图片库"));

		// recycled, listed in the recycle bin, restored
		call("delete", "ObjectIds", String.valueOf(nOne));
		assertEquals(-1, db.sqlExecuteIntQuery("select STATUS from WCMWEBSITE where SITEID=" + nOne));
		sBody = call("getRecycleSites");
		assertTrue(sBody, sBody.contains(PREFIX + "one") && !sBody.contains(PREFIX + "two"));
		call("restoreSites", "ObjectIds", String.valueOf(nOne));
		assertEquals(0, db.sqlExecuteIntQuery("select STATUS from WCMWEBSITE where SITEID=" + nOne));

		// deleted for good
		call("delete", "ObjectIds", String.valueOf(nTwo), "Drop", "true");
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMWEBSITE where SITEID=" + nTwo));
	}
}
