package com.calbedor.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.util.CMySign;
import com.calbedor.web.WebAppRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WeChat account groups through the service gateway as the administrator (wcm6_wxaccountgroup): in a WeChat site
 * made as test data (the system setting WX_SITE_ID names it), two groups made as channels of that site with their
 * publishing folders, listed, one renamed, a second group of the same name refused, one removed. The inbound check of
 * the WeChat platform (/wechat/auth.do): a RandomInfo token signed with the platform key for a user and an account
 * channel of the site, from an address of APP_WECHAT_IP, is let through; the same token with another wxId is refused.
 * The auth info the program gives the platform (wcm6_wxgenerateauthinfo): the user signed with the platform key.
 */
public class WXAccountGroupIT {
	/**
	 * Every site, channel and name the tests make starts with this, so clean finds them by LIKE.
	 * WXMenuIT builds its prefix on this one, so this clean also removes that class's site.
	 */
	static final String PREFIX = "it_wx_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nSite;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Leftovers of a run that never reached stop are removed before the site is made, so the
		// counts below see only this run's rows.
		clean();
		s_nSite = makeWXSite();
	}

	@AfterClass
	public static void stop() throws Exception {
		// If the start failed there is no runner, and nothing was made to clean.
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
	}

	static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sSites = "select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%'";
		// The publishing configs are deleted first, while the channels they point at can still be
		// found through the sites. This is skipped when that table is absent.
		if (db.getTableInfo("WCMFOLDERPUBLISHCONFIG") != null)
			db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where SITEID in (" + sSites + "))");
		// Channels go before their sites, because the subselect finds them by the sites' names.
		db.sqlExecuteUpdate("delete from WCMCHANNEL where SITEID in (" + sSites + ")");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like '" + PREFIX + "%'");
		for (String sKey : new String[] { "WX_SITE_ID", "APP_WECHAT_IP", "WECHAT_URL" }) {
			// Only a positive id is deleted: one row per key, the newest. The delete goes through
			// Config, as setting saves it.
			int nConfig = db.sqlExecuteIntQuery("select max(CONFIGID) from WCMCONFIG where CKEY='" + sKey + "'");
			if (nConfig > 0)
				Config.findById(nConfig).delete();
		}
	}

	/** a site as test data (a new site through the code is refused by the key check), named WX_SITE_ID */
	static int makeWXSite() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nId = db.getDBIdManager().getNextId("WCMWEBSITE", "SITEID", null, true);
		// The new site sorts after every existing one.
		int nOrder = db.sqlExecuteIntQuery("select max(SITEORDER) from WCMWEBSITE") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, SITEORDER, DATAPATH, CRUSER, CRTIME) values (?, ?, ?, ?, ?, 'admin', now())" },
				new Object[] { nId, PREFIX + "site", PREFIX + "site", nOrder, PREFIX + "site" });
		// The WeChat services work in the site named by this setting.
		setting("WX_SITE_ID", String.valueOf(nId));
		return nId;
	}

	/** a system setting saved with the program's class (ConfigServer follows it) */
	static void setting(String _sKey, String _sValue) throws Exception {
		Config oConfig = Config.createNewInstance();
		oConfig.setType(0);
		oConfig.setConfigKey(_sKey);
		oConfig.setValue(_sValue);
		oConfig.save();
	}

	/** RandomInfo as WechatAuthFilter reads it: user id, "wxId=..." (signed), the signature's length and the signature */
	private static String token(int _nUserId, String _sSignedWXId, String _sSentWXId) throws Exception {
		// The layout is the data, then the signature's length as a 4-byte int, then the signature,
		// all radix-64 encoded.
		CMySign oSign = CMySign.getSign(ConfigConstants.DIR_APPROOT + "private_platform_log.key");
		// The signature covers the signed wxId while the data carries the sent one. When the two
		// differ the signature no longer matches, which the refused request relies on.
		byte[] signature = oSign.sign(data(_nUserId, _sSignedWXId));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data(_nUserId, _sSentWXId));
		new DataOutputStream(out).writeInt(signature.length);
		out.write(signature);
		return oSign.encodeRadix64(out.toByteArray());
	}

	private static byte[] data(int _nUserId, String _sWXId) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(_nUserId);
		dos.writeUTF("wxId=" + _sWXId);
		return out.toByteArray();
	}

	@Test
	public void theSignedTokenOfThePlatformIsChecked() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there",
				DBManager.getDBManager().getTableInfo("WCMFOLDERPUBLISHCONFIG") != null);
		// The filter lets requests through only from the addresses in this setting, and the runner
		// listens on 127.0.0.1.
		setting("APP_WECHAT_IP", "127.0.0.1");
		// An account channel with the token's wxId must exist for the first request to pass.
		call("saveGroup", "groupName", PREFIX + "acc");
		int nAdmin = intOf("select USERID from WCMUSER where USERNAME='admin'");

		HttpURLConnection conn = s_oRunner.open("/wechat/auth.do?RandomInfo=" + URLEncoder.encode(token(nAdmin, PREFIX + "acc", PREFIX + "acc"), "UTF-8"), null);
		assertEquals(200, conn.getResponseCode());
		assertEquals("success", WebAppRunner.read(conn).trim());

		// The token is the same except for the sent wxId, so only the signature check can refuse
		// it.
		conn = s_oRunner.open("/wechat/auth.do?RandomInfo=" + URLEncoder.encode(token(nAdmin, PREFIX + "acc", PREFIX + "acx"), "UTF-8"), null);
		assertEquals(401, conn.getResponseCode());
	}

	static String call(WebAppRunner _runner, String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		// Parameters come as name/value pairs, and a trailing name without a value is dropped.
		// Only the values are URL-encoded.
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = _runner.open(sb.toString(), _sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return call(s_oRunner, s_sCookie, "wcm6_wxaccountgroup", _sMethod, _params);
	}

	private static int intOf(String _sSQL) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);
	}

	@Test
	public void groupsAreMadeListedRenamedAndRemoved() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there",
				DBManager.getDBManager().getTableInfo("WCMFOLDERPUBLISHCONFIG") != null);
		String sBody = call("saveGroup", "groupName", PREFIX + "north");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		// The body was just checked to be <result>digits</result>, so removing the non-digits
		// leaves the id.
		int nNorth = Integer.parseInt(sBody.replaceAll("\\D", ""));
		int nSouth = Integer.parseInt(call("saveGroup", "groupName", PREFIX + "south").replaceAll("\\D", ""));
		// New groups are top-level channels (PARENTID 0) of the test site.
		assertEquals(2, intOf("select count(*) from WCMCHANNEL where PARENTID=0 and SITEID=" + s_nSite + " and CHANNELID in (" + nNorth + "," + nSouth + ")"));
		assertEquals(1, intOf("select count(*) from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID=" + nSouth));

		sBody = call("showGroups");
		assertTrue(sBody, sBody.contains(PREFIX + "north") && sBody.contains(PREFIX + "south"));

		// a second group of the same name is refused, nothing stored
		sBody = call("saveGroup", "groupName", PREFIX + "north");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// Still one channel of that name, so the refused save stored nothing.
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHNLNAME='" + PREFIX + "north'"));

		call("updateGroup", "groupId", String.valueOf(nSouth), "groupName", PREFIX + "south2", "groupDesc", "south group", "parentGroupId", "0");
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + nSouth + " and CHNLNAME='" + PREFIX + "south2' and CHNLDESC='south group'"));

		// removed for good: the channel delete also clears the channel's replacement rules (table of the content block)
		if (DBManager.getDBManager().getTableInfo("WCMREPLACE") != null) {
			assertEquals("<null></null>", call("removeGroup", "groupId", String.valueOf(nNorth)));
			assertEquals(0, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + nNorth));
		}
	}

	@Test
	public void theAuthInfoIsSignedForTheUser() throws Exception {
		setting("WECHAT_URL", "http://127.0.0.1:8092");
		// &quot; is turned back into quotes so the JSON text can be matched.
		String sBody = call(s_oRunner, s_sCookie, "wcm6_wxgenerateauthinfo", "getAuthInfo").replace("&quot;", "\"");
		assertTrue(sBody, sBody.contains("\"userName\":\"admin\"") && sBody.contains("\"wechatUrl\":\"http://127.0.0.1:8092/\""));
		// This takes the RandomInfo value. If it is absent, the whole body stays and decoding it
		// fails.
		String sInfo = sBody.replaceAll("(?s).*\"authInfo\":\"RandomInfo=([^\"]*)\".*", "$1");
		CMySign oVerify = CMySign.getVerify(ConfigConstants.DIR_APPROOT + "public_platform_log.key");
		// ISO-8859-1 maps each character to one byte, so the radix-64 text reaches the decoder
		// unchanged.
		byte[] data = oVerify.decodeRadix64(sInfo.getBytes("ISO-8859-1"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		assertEquals(intOf("select USERID from WCMUSER where USERNAME='admin'"), in.readInt());
		assertEquals("admin", in.readUTF());
		assertEquals("isAdmin=true&isWXAdmin=true", in.readUTF());
		// The length read after the user id, name and flags tells verify how long the signature in
		// the same bytes is.
		assertTrue(oVerify.verify(data, in.readInt()));
	}
}
