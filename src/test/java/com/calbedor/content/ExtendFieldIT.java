package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.ExtendedField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extended fields of sites and channels through wcm6_extendfield: a field made on a site for its channels, found
 * on a channel (not by a user without the right), refused twice under one name, given by a site to one more
 * channel, inherited, and deleted. A field that may stay empty, made with a default, records that default.
 */
public class ExtendFieldIT {
	static final String PREFIX = "csvcext_";

	static final String FIELD = "CSVCEXTNOTE";

	static final String FIELD_DEFAULT = "CSVCEXTDEF";

	private static ContentCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = new ContentCalls();
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	static void clean() throws Exception {
		ContentCalls.update("delete from WCMCONTENTEXTFIELD where EXTFIELDID in (select EXTFIELDID from WCMEXTFIELD where FIELDNAME=?)", FIELD);
		ContentCalls.update("delete from WCMEXTFIELD where FIELDNAME=?", FIELD);
		ContentCalls.update("alter table WCMDOCUMENT drop column if exists " + FIELD);
		ContentCalls.update("alter table WCMDOCBAK drop column if exists " + FIELD);
		ContentCalls.update("delete from WCMEXTFIELD where FIELDNAME=?", FIELD_DEFAULT);
		ContentCalls.update("alter table WCMDOCUMENT drop column if exists " + FIELD_DEFAULT);
		ContentCalls.update("alter table WCMDOCBAK drop column if exists " + FIELD_DEFAULT);
		ContentCalls.deleteSites(PREFIX);
		ContentCalls.update("delete from WCMUSER where USERNAME=?", PREFIX + "plain");
	}

	private static int fieldsOf(int _nHostType, int _nHostId) throws Exception {
		return ContentCalls.count("select count(*) from WCMCONTENTEXTFIELD c, WCMEXTFIELD e where c.EXTFIELDID=e.EXTFIELDID and e.FIELDNAME=? and c.OBJTYPE=? and c.OBJID=?",
				FIELD, _nHostType, _nHostId);
	}

	@Test
	public void fieldIsMadeOnASiteSharedWithChannelsAndDeleted() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site");
		int nA = s_oCalls.makeChannel(nSite, 0, PREFIX + "a");
		int nB = s_oCalls.makeChannel(nSite, 0, PREFIX + "b");
		String sSite = String.valueOf(nSite);

		// a text field of the site and its channels: a column of the documents
		int nField = ContentCalls.id(s_oCalls.call("wcm6_extendfield", "save", "HostType", "103", "HostId", sSite, "ObjectId", "0",
				"FIELDNAME", FIELD, "DBTYPE", "VARCHAR", "DBLENGTH", "100", "FIELDTYPE", "1", "FieldDesc", "note", "ContainsChildren", "true"));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCONTENTEXTFIELD where CONTENTEXTFIELDID=? and OBJTYPE=103 and OBJID=?", nField, nSite));
		assertEquals(1, fieldsOf(101, nA));
		assertEquals(1, fieldsOf(101, nB));
		assertEquals(2, ContentCalls.count("select count(*) from information_schema.columns where table_schema=database() and table_name in ('WCMDOCUMENT', 'WCMDOCBAK') and column_name=?", FIELD));

		// the channel lists it
		String sBody = s_oCalls.call("wcm6_extendfield", "query", "HostType", "101", "HostId", String.valueOf(nA));
		assertTrue(sBody, sBody.contains("note"));
		// a user with no right on the channel is refused, also when the query asks for no check of the managing right
		ContextHelper.initContext(User.findByName("admin"));
		User plain = User.createNewInstance();
		plain.setName(PREFIX + "plain");
		plain.setPassword("pw");
		plain.save();
		ContextHelper.clear();
		sBody = s_oCalls.callAs(s_oCalls.m_oRunner.login(PREFIX + "plain"), "wcm6_extendfield", "query", "HostType", "101", "HostId", String.valueOf(nA), "validRight", "false");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// the name once more on the site is found as made already
		sBody = s_oCalls.call("wcm6_extendfield", "existsSimilarName", "HostType", "103", "HostId", sSite, "ObjectId", "0", "DBFieldName", FIELD.toLowerCase());
		assertTrue(sBody, sBody.contains(FIELD) && sBody.contains("note"));
		sBody = s_oCalls.call("wcm6_extendfield", "existsSimilarName", "HostType", "103", "HostId", sSite, "ObjectId", "0", "DBFieldName", "CSVCEXTOTHER");
		assertTrue(sBody, !sBody.contains("CSVCEXTOTHER"));

		// a channel made later inherits the fields of its site
		int nC = s_oCalls.makeChannel(nSite, 0, PREFIX + "c");
		assertEquals(0, fieldsOf(101, nC));
		s_oCalls.call("wcm6_extendfield", "inheritExtendFields", "HostType", "101", "HostId", String.valueOf(nC));
		assertEquals(1, fieldsOf(101, nC));

		// deleted from the site and its channels
		sBody = s_oCalls.call("wcm6_extendfield", "delete", "HostType", "103", "HostId", sSite, "ObjectIds", String.valueOf(nField), "ContainsChildren", "true");
		assertEquals(sBody, 0, fieldsOf(103, nSite));
		assertEquals(0, fieldsOf(101, nA));
		assertEquals(0, fieldsOf(101, nB));
		// used nowhere now: the columns are gone
		assertEquals(0, ContentCalls.count("select count(*) from information_schema.columns where table_schema=database() and table_name in ('WCMDOCUMENT', 'WCMDOCBAK') and column_name=?", FIELD));
	}

	@Test
	public void nullableFieldKeepsTheDefaultItIsMadeWith() throws Exception {
		// a field of the documents that may stay empty, with a default value to show
		User admin = User.findByName("admin");
		ContextHelper.initContext(admin);
		try {
			ExtendedField field = ExtendedField.createNewInstance();
			field.setTableName("WCMDOCUMENT");
			field.setName(FIELD_DEFAULT);
			field.setType("VARCHAR", 20, true, "none");
			field.insert(admin);
		} finally {
			ContextHelper.clear();
		}
		assertEquals(1, ContentCalls.count("select count(*) from WCMEXTFIELD where FIELDNAME=? and FIELDNULLABLE=1 and FIELDDEFAULT='none'", FIELD_DEFAULT));
	}
}
