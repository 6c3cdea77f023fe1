package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static com.calbedor.metadata.MetaCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.web.WebAppRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Custom forms through wcm6_infoview: forms made from the designer's file (an InfoPath .xsn: a CAB that gcab makes
 * of a manifest, a schema, a view and a template with the fields Name and Phone) uploaded and saved, listed, found and
 * deleted; one bound to a channel and then the other in its place, the forms usable in the channel listed with the one
 * it uses marked; a form that is not there refused; a form's verify code set, a value out of range refused.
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

	/** The designer's file of a form with the fields Name and Phone, made by gcab from its four files. */
	private static byte[] xsn() throws Exception {
		return xsn("<xsd:element name='Phone' type='xsd:string'/>");
	}

	/** The same with the schema's element Phone as given, and the titles of the view's controls of Name and Phone if given. */
	private static byte[] xsn(String _sPhone, String... _titles) throws Exception {
		String[] titles = _titles.length == 2 ? _titles : new String[] { "Name", "Phone" };
		File dir = Files.createTempDirectory("metait").toFile();
		String[][] files = { { "manifest.xsf", "<xDocumentClass><package><files><file name='s.xsd'><fileProperties><property name='rootElement' value='Form'/>"
				+ "</fileProperties></file><file name='v.xsl'/></files></package><views default='V'><view name='V'><mainpane transform='v.xsl'/></view></views>"
				+ "<documentSchemas><documentSchema rootSchema='yes' location='urn:form s.xsd'/></documentSchemas><fileNew><initialXmlDocument href='template.xml'/></fileNew></xDocumentClass>" },
				{ "s.xsd", "<xsd:schema targetNamespace='urn:form' xmlns:my='urn:form' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><xsd:element name='Form'><xsd:complexType>"
						+ "<xsd:sequence><xsd:element name='Name' type='xsd:string'/>" + _sPhone + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema>" },
				{ "v.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:my='urn:form'><xsl:template match='my:Form'><html><head/><body>"
						+ "<span xctname='PlainText' title='" + titles[0] + "' binding='my:Name'/><span xctname='PlainText' title='" + titles[1] + "' binding='my:Phone'/>"
						+ "</body></html></xsl:template></xsl:stylesheet>" },
				{ "template.xml", "<my:Form xmlns:my='urn:form'><my:Name/><my:Phone/></my:Form>" } };
		for (String[] f : files)
			Files.write(new File(dir, f[0]).toPath(), f[1].getBytes(StandardCharsets.UTF_8));
		assertEquals(0, new ProcessBuilder("gcab", "-cz", "f.xsn", "manifest.xsf", "s.xsd", "v.xsl", "template.xml").directory(dir).inheritIO().start().waitFor());
		return Files.readAllBytes(new File(dir, "f.xsn").toPath());
	}

	/** A file uploaded as the designer's page does (/fileuploader): its name on the server. */
	private static String upload(String _sExt, byte[] _pBody) throws Exception {
		HttpURLConnection conn = s_oCalls.m_oRunner.open("/fileuploader", s_oCalls.m_sCookie);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("FileExt", _sExt);
		conn.getOutputStream().write(_pBody);
		return MetaCalls.valueOf(WebAppRunner.read(conn), "ShowName");
	}

	/** A form made through wcm6_infoview.save from an uploaded designer's file; the documents' titles its Name. */
	private static int makeForm(String _sName) throws Exception {
		return makeForm(_sName, xsn());
	}

	/** The same from the given designer's file. */
	private static int makeForm(String _sName, byte[] _pXsn) throws Exception {
		return Integer.parseInt(s_oCalls.ok("wcm6_infoview", "save", "ObjectId", "0", "INFOVIEWNAME", _sName, "INFOVIEWDESC", _sName,
				"INFOPATHFILE", upload("xsn", _pXsn), "TITLEPATTERN", PREFIX + "${my:Name}").replaceAll("\\D", ""));
	}

	/** The form's fields and data table made from its file; the forms listed, found and deleted; a file that is no .xsn refused. */
	@Test
	public void formsAreMadeListedFoundAndDeleted() throws Exception {
		int nForm = makeForm(PREFIX + "form design");
		assertEquals(2, intOf("select count(*) from WCMINFOVIEWFIELD where INFOVIEWID=? and FIELDNAME in ('Name', 'Phone')", nForm));
		assertEquals(2, intOf("select count(*) from information_schema.columns where table_schema=database() and table_name=? and column_name in ('Name', 'Phone')",
				"wcmivtable" + nForm));
		String sFile = InfoView.findById(nForm).getInfoPathFile();
		File fXsn = new File(FilesMan.getFilesMan().mapFilePath(sFile, 0), sFile);
		assertTrue(fXsn.isFile());
		assertTrue(s_oCalls.ok("wcm6_infoview", "query").contains("<INFOVIEWNAME><![CDATA[" + PREFIX + "form design]]>"));
		assertTrue(s_oCalls.ok("wcm6_infoview", "findById", "ObjectId", String.valueOf(nForm)).contains("<INFOPATHFILE><![CDATA[" + sFile + "]]>"));

		String sBody = s_oCalls.call("wcm6_infoview", "save", "ObjectId", "0", "INFOVIEWNAME", PREFIX + "form txt", "INFOPATHFILE", upload("txt", "x".getBytes()));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, intOf("select count(*) from WCMINFOVIEW where INFOVIEWNAME=?", PREFIX + "form txt"));

		s_oCalls.ok("wcm6_infoview", "delete", "ObjectIds", String.valueOf(nForm));
		assertEquals(0, intOf("select count(*) from WCMINFOVIEW where INFOVIEWID=?", nForm) + intOf("select count(*) from WCMINFOVIEWFIELD where INFOVIEWID=?", nForm));
		assertTrue(!fXsn.exists());
	}

	/** A field whose type extends a built-in type (simple content with an attribute) is made like the others. */
	@Test
	public void fieldExtendingABuiltInTypeIsMade() throws Exception {
		int nForm = makeForm(PREFIX + "form ext", xsn("<xsd:element name='Phone'><xsd:complexType><xsd:simpleContent><xsd:extension base='xsd:string'>"
				+ "<xsd:attribute name='kind' type='xsd:string'/></xsd:extension></xsd:simpleContent></xsd:complexType></xsd:element>"));
		assertEquals(2, intOf("select count(*) from WCMINFOVIEWFIELD where INFOVIEWID=? and FIELDNAME in ('Name', 'Phone')", nForm));
	}

	/** Fields whose controls' titles make the same first letters: each field its own column, named as its data is stored. */
	@Test
	public void fieldsWithLikeTitlesHaveTheirOwnColumns() throws Exception {
		int nForm = makeForm(PREFIX + "form titles", xsn("<xsd:element name='Phone' type='xsd:string'/>", "Ab", "A b"));
		assertEquals(2, intOf("select count(*) from information_schema.columns where table_schema=database() and table_name=? and column_name in ('Name', 'Phone')",
				"wcmivtable" + nForm));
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
		return outside((byte[]) null, _sMethod, _params);
	}

	/** The same with a body (POSTed as it is), if any. */
	private static String outside(byte[] _pBody, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/infoview.do?ServiceId=wcm6_infoview&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oCalls.m_oRunner.open(sb.toString(), null);
		if (_pBody != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.getOutputStream().write(_pBody);
		}
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** The data signed SHA1withRSA with the gateway's private key, in Base64. */
	private static String sign(byte[] _pData) throws Exception {
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(s_oGateKey.getPrivate());
		sign.update(_pData);
		return Base64.getEncoder().encodeToString(sign.sign());
	}

	/** RawData and SignData of a gateway's call. */
	private static String[] signed(String _sRawData) throws Exception {
		return new String[] { "RawData", _sRawData, "SignData", sign(_sRawData.getBytes(StandardCharsets.UTF_8)) };
	}

	/**
	 * Form data submitted from outside, stored as form documents of the channel and as rows of the form's data table;
	 * unsigned calls refused; signed with the gateway's key, the two queried back, a zip imported (its data row answered),
	 * one deleted with its row; a document moved to another channel of the form, its row with it.
	 */
	@Test
	public void formDataIsSubmittedFromOutside() throws Exception {
		int nForm = makeForm(PREFIX + "form data");
		int nSite = MetaCalls.makeSite(PREFIX + "formdata");
		int nChannel = s_oCalls.makeChannel(nSite, PREFIX + "datachnl");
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

		// signed by the gateway: the two submissions queried back, one deleted
		String[] sign = signed("ChannelId=" + nChannel);
		String sBody = outside("queryData", "ChannelId", String.valueOf(nChannel), "InfoViewId", String.valueOf(nForm), "DocumentSelectFields", "DOCID",
				"SelectFields", "Name,Phone", sign[0], sign[1], sign[2], sign[3]).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
		assertTrue(sBody, sBody.contains("totalsize=\"2\"") && sBody.contains("<Name><![CDATA[Ann]]></Name><Phone><![CDATA[550]]></Phone>")
				&& sBody.contains("<Name><![CDATA[Bob]]></Name><Phone><![CDATA[551]]></Phone>"));

		// the zip import (a .ivx file), signed over the zip: answers its data row
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("TRSInfoViewData.ivx"));
			zos.write("<my:Form xmlns:my=\"urn:form\"><my:Name>Cy</my:Name><my:Phone>552</my:Phone></my:Form>".getBytes(StandardCharsets.UTF_8));
		}
		sBody = outside(zip.toByteArray(), "importInfoViewData", "channelid", String.valueOf(nChannel), "infoviewid", String.valueOf(nForm), "SignData", sign(zip.toByteArray()));
		int nCy = intOf("select DOCID from WCMDOCUMENT where DOCTITLE=?", PREFIX + "Cy");
		assertEquals(intOf("select WCMIVTable" + nForm + "ID from WCMIVTable" + nForm + " where DocumentId=?", nCy),
				Integer.parseInt(MetaCalls.valueOf(sBody.replace("&lt;", "<").replace("&gt;", ">"), "infoviewdataid")));

		sign = signed(sDocIds);
		assertEquals("<null></null>", outside("deleteData", "DocumentIds", sDocIds, sign[0], sign[1], sign[2], sign[3]));
		assertEquals(0, intOf("select count(*) from WCMDOCUMENT where DOCID=?", Integer.parseInt(sDocIds)));
		assertEquals(2, intOf("select count(*) from WCMDOCUMENT where DOCCHANNEL=?", nChannel));
		assertEquals(0, intOf("select count(*) from WCMIVTable" + nForm + " where DocumentId=?", Integer.parseInt(sDocIds)));
		assertEquals(2, intOf("select count(*) from WCMIVTable" + nForm));

		// moved to another channel of the form: its row with it
		int nOther = s_oCalls.makeChannel(nSite, PREFIX + "datachnl2");
		s_oCalls.ok("wcm6_infoview", "setEmployedInfoView", "ChannelId", String.valueOf(nOther), "InfoviewId", String.valueOf(nForm));
		s_oCalls.ok("wcm6_document", "move", "FromChannelId", String.valueOf(nChannel), "ToChannelId", String.valueOf(nOther), "ObjectIds", String.valueOf(nCy));
		assertEquals(nOther, intOf("select ChannelId from WCMIVTable" + nForm + " where DocumentId=?", nCy));
	}

	/** A signed query of selected form documents together with a field's value answers only the selected ones. */
	@Test
	public void selectedFormDataAreQueriedWithAFieldValue() throws Exception {
		int nForm = makeForm(PREFIX + "form pick");
		int nSite = MetaCalls.makeSite(PREFIX + "formpick");
		int nChannel = s_oCalls.makeChannel(nSite, PREFIX + "pickchnl");
		s_oCalls.ok("wcm6_infoview", "setEmployedInfoView", "ChannelId", String.valueOf(nChannel), "InfoviewId", String.valueOf(nForm));
		for (String sName : new String[] { "Dan", "Eve" })
			outside("importInfoViewDataForCustom", "channelid", String.valueOf(nChannel), "infoviewid", String.valueOf(nForm),
					"ObjectXml", "<my:Form xmlns:my=\"urn:form\"><my:Name>" + sName + "</my:Name><my:Phone>560</my:Phone></my:Form>");
		int nDan = intOf("select DOCID from WCMDOCUMENT where DOCTITLE=?", PREFIX + "Dan");
		String[] sign = signed("ChannelId=" + nChannel);
		String sBody = outside("queryData", "ChannelId", String.valueOf(nChannel), "InfoViewId", String.valueOf(nForm), "SelectFields", "Name,Phone",
				"SelectedDocIds", String.valueOf(nDan), "Phone", "560", sign[0], sign[1], sign[2], sign[3]).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
		assertTrue(sBody, sBody.contains("totalsize=\"1\"") && sBody.contains("<Name><![CDATA[Dan]]></Name>") && !sBody.contains("Eve"));
	}
}
