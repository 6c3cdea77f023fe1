package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static com.calbedor.metadata.MetaCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.db.IInfoViewDBMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J38 custom forms through wcm6_infoview: two forms with two fields each (as test data, in the tables: a form is
 * made from the designer's uploaded file, which no service takes), one bound to a channel and then the other in its
 * place, the forms usable in the channel listed with the one it uses marked; a form that is not there refused; a
 * form's verify code set, a value out of range refused.
 */
public class InfoViewIT {
	private static MetaCalls s_oCalls;

	/** The form data gateway's key pair: its public key where the setting security.key.InfogateKey points. */
	private static KeyPair s_oGateKey;

	@BeforeClass
	public static void start() throws Exception {
		DBManagerStarter.start();
		clean();
		// the form data gateway's caller (/infoview.do without a session): this machine, a system setting read at the start
		Config config = Config.createNewInstance();
		config.setType(Config.TYPE_NORM);
		config.setConfigKey("APP_INFOGATE_IP");
		config.setValue("127.0.0.1");
		config.insert();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		s_oGateKey = gen.generateKeyPair();
		File fKey = new File("target/wcmdata/keys/InfogateKey.pem");
		fKey.getParentFile().mkdirs();
		Files.write(fKey.toPath(), ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(s_oGateKey.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		s_oCalls = MetaCalls.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	private static void clean() throws Exception {
		update("delete from WCMCONFIG where CKEY='APP_INFOGATE_IP'");
		update("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)", PREFIX + "%");
		update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
		MetaCalls.cleanSites();
		for (int n = 0; (n = intOf("select coalesce(min(INFOVIEWID), 0) from WCMINFOVIEW where INFOVIEWNAME like ? and INFOVIEWID>?", PREFIX + "%", n)) > 0;)
			update("drop table if exists WCMIVTable" + n);
		update("delete from WCMINFOVIEWFIELD where INFOVIEWID in (select INFOVIEWID from WCMINFOVIEW where INFOVIEWNAME like ?)", PREFIX + "%");
		update("delete from WCMINFOVIEWEMPLOY where INFOVIEWID in (select INFOVIEWID from WCMINFOVIEW where INFOVIEWNAME like ?)", PREFIX + "%");
		update("delete from WCMINFOVIEW where INFOVIEWNAME like ?", PREFIX + "%");
	}

	/** A form with the fields Name and Phone, in the tables. */
	private static int makeForm(String _sName) throws Exception {
		DBManager db = DBManager.getDBManager();
		int nId = db.getDBIdManager().getNextId("WCMINFOVIEW", "INFOVIEWID", null, true);
		update("insert into WCMINFOVIEW (INFOVIEWID, INFOVIEWNAME, INFOVIEWDESC, TITLEPATTERN, CRUSER, CRTIME) values (?, ?, ?, ?, 'admin', now())",
				nId, _sName, _sName, PREFIX + "${my:Name}");
		String[] fields = { "Name", "Phone" };
		for (int i = 0; i < fields.length; i++) {
			int nField = db.getDBIdManager().getNextId("WCMINFOVIEWFIELD", "IVFIELDID", null, true);
			update("insert into WCMINFOVIEWFIELD (IVFIELDID, INFOVIEWID, FIELDNAME, TRUEFIELDNAME, FIELDDESC, DATATYPE, MAXLENGTH, INSEARCH, CRUSER, CRTIME) values (?, ?, ?, ?, ?, 12, 50, 1, 'admin', now())",
					nField, nId, fields[i], fields[i].toUpperCase(), fields[i]);
		}
		return nId;
	}

	@Test
	public void formsAreBoundToChannels() throws Exception {
		int nOne = makeForm(PREFIX + "form one"), nTwo = makeForm(PREFIX + "form two");
		int nSite = MetaCalls.makeSite(PREFIX + "forms");
		int nChannel = s_oCalls.makeChannel(nSite, PREFIX + "formchnl");

		s_oCalls.ok("wcm6_infoview", "setEmployedInfoView", "ChannelId", String.valueOf(nChannel), "InfoviewId", String.valueOf(nOne));
		assertEquals(nOne, intOf("select INFOVIEWID from WCMINFOVIEWEMPLOY where EMPLOYERID=?", nChannel));

		// the other form in its place
		s_oCalls.ok("wcm6_infoview", "setEmployedInfoView", "ChannelId", String.valueOf(nChannel), "InfoviewId", String.valueOf(nTwo));
		assertEquals(1, intOf("select count(*) from WCMINFOVIEWEMPLOY where EMPLOYERID=?", nChannel));
		assertEquals(nTwo, intOf("select INFOVIEWID from WCMINFOVIEWEMPLOY where EMPLOYERID=?", nChannel));

		// the forms usable in the channel, the one it uses marked (answered escaped in <result>)
		String sUsable = s_oCalls.ok("wcm6_infoview", "queryChannelUsableInfoviews", "ChannelId", String.valueOf(nChannel)).replace("&lt;", "<").replace("&gt;", ">").replaceAll("<!\\[CDATA\\[|\\]\\]>", "");
		assertTrue(sUsable, sUsable.contains("<Id>" + nOne + "</Id><Name>" + PREFIX + "form one</Name></Infoview>"));
		assertTrue(sUsable, sUsable.contains("<Id>" + nTwo + "</Id><Name>" + PREFIX + "form two</Name><Used>true</Used>"));

		// a form that is not there
		String sBody = s_oCalls.call("wcm6_infoview", "setEmployedInfoView", "ChannelId", String.valueOf(nChannel), "InfoviewId", "999999999");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(nTwo, intOf("select INFOVIEWID from WCMINFOVIEWEMPLOY where EMPLOYERID=?", nChannel));
	}

	@Test
	public void verifyCodeIsSetAndBadValuesRefused() throws Exception {
		int nForm = makeForm(PREFIX + "form code");
		s_oCalls.ok("wcm6_infoview", "setVerifyParamValue", "infoviewId", String.valueOf(nForm), "verifyParamValue", "1");
		assertEquals(1, intOf("select NEEDVERIFYCODE from WCMINFOVIEW where INFOVIEWID=?", nForm));
		String sBody = s_oCalls.call("wcm6_infoview", "setVerifyParamValue", "infoviewId", String.valueOf(nForm), "verifyParamValue", "2");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, intOf("select NEEDVERIFYCODE from WCMINFOVIEW where INFOVIEWID=?", nForm));
	}

	/** A call to the form data gateway /infoview.do from outside: no session. */
	private static String outside(String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/infoview.do?ServiceId=wcm6_infoview&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oCalls.m_oRunner.open(sb.toString(), null);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** RawData and SignData of a gateway's call: the data signed SHA1withRSA with the gateway's private key. */
	private static String[] signed(String _sRawData) throws Exception {
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(s_oGateKey.getPrivate());
		sign.update(_sRawData.getBytes(StandardCharsets.UTF_8));
		return new String[] { "RawData", _sRawData, "SignData", Base64.getEncoder().encodeToString(sign.sign()) };
	}

	/**
	 * J39: form data submitted from outside, stored as form documents of the channel; unsigned calls refused; signed with
	 * the gateway's key, the two queried back and one deleted.
	 */
	@Test
	public void formDataIsSubmittedFromOutside() throws Exception {
		int nForm = makeForm(PREFIX + "form data");
		int nChannel = s_oCalls.makeChannel(MetaCalls.makeSite(PREFIX + "formdata"), PREFIX + "datachnl");
		s_oCalls.ok("wcm6_infoview", "setEmployedInfoView", "ChannelId", String.valueOf(nChannel), "InfoviewId", String.valueOf(nForm));
		String[] names = { "Ann", "Bob" };
		for (int i = 0; i < names.length; i++) {
			String sBody = outside("importInfoViewDataForCustom", "channelid", String.valueOf(nChannel), "infoviewid", String.valueOf(nForm),
					"ObjectXml", "<my:Form xmlns:my=\"urn:form\"><my:Name>" + names[i] + "</my:Name><my:Phone>55" + i + "</my:Phone></my:Form>");
			String sSerial = MetaCalls.valueOf(sBody.replace("&lt;", "<").replace("&gt;", ">"), "randomserial");
			assertEquals(1, intOf("select count(*) from WCMDOCUMENT where DOCCHANNEL=? and DOCFLAG=? and DOCTYPE=10 and DOCTITLE=? and RANDOMSERIAL=? and DOCCONTENT like ?",
					nChannel, nForm, PREFIX + names[i], sSerial, "%<my:Phone>55" + i + "</my:Phone>%"));
		}
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", nChannel));

		// the query, delete and signed import of form data take only data signed with the key InfogateKey
		String sDocIds = String.valueOf(intOf("select min(DOCID) from WCMDOCUMENT where DOCCHANNEL=?", nChannel));
		assertTrue(outside("queryData", "ChannelId", String.valueOf(nChannel)).startsWith("<fault>"));
		assertTrue(outside("deleteData", "DocumentIds", sDocIds, "RawData", sDocIds, "SignData", "AAAA").startsWith("<fault>"));
		assertTrue(outside("importInfoViewData", "channelid", String.valueOf(nChannel), "infoviewid", String.valueOf(nForm)).startsWith("<fault>"));
		assertEquals(2, intOf("select count(*) from WCMDOCUMENT where DOCCHANNEL=?", nChannel));

		// the form's data table as the designer's save makes it, the submissions copied in by the data tool
		InfoView form = InfoView.findById(nForm);
		IInfoViewDBMgr dbMgr = (IInfoViewDBMgr) DreamFactory.createObjectById("IInfoViewDBMgr");
		dbMgr.createDBTable(User.getSystem(), nForm);
		InfoViewFields fields = form.allFields();
		for (int i = 0; i < fields.size(); i++)
			dbMgr.createDBField(User.getSystem(), form, (InfoViewField) fields.getAt(i));
		s_oCalls.ok("wcm6_infoviewdatatoolservice", "syncChnlDocFlag");
		s_oCalls.ok("wcm6_infoviewdatatoolservice", "autoCreateHistoryDocs", "ChannelId", String.valueOf(nChannel));

		// signed by the gateway: the two submissions queried back, one deleted
		String[] sign = signed("ChannelId=" + nChannel);
		String sBody = outside("queryData", "ChannelId", String.valueOf(nChannel), "InfoViewId", String.valueOf(nForm), "DocumentSelectFields", "DOCID",
				"SelectFields", "Name,Phone", sign[0], sign[1], sign[2], sign[3]).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
		assertTrue(sBody, sBody.contains("totalsize=\"2\"") && sBody.contains("<Name><![CDATA[Ann]]></Name><Phone><![CDATA[550]]></Phone>")
				&& sBody.contains("<Name><![CDATA[Bob]]></Name><Phone><![CDATA[551]]></Phone>"));
		sign = signed(sDocIds);
		assertEquals("<null></null>", outside("deleteData", "DocumentIds", sDocIds, sign[0], sign[1], sign[2], sign[3]));
		assertEquals(0, intOf("select count(*) from WCMDOCUMENT where DOCID=?", Integer.parseInt(sDocIds)));
		assertEquals(1, intOf("select count(*) from WCMDOCUMENT where DOCCHANNEL=?", nChannel));
	}
}
