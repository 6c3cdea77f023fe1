package com.calbedor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import/export and clone of channels and sites through the service gateway as the administrator: a channel with
 * its child exported to a file, imported into another site, cloned (createFrom) into a third, a second clone of the
 * same name refused; channels made from a text file; a site exported, and its import refused by the registration-code
 * check (a new site). Export and import carry the publishing settings and the extension fields of channels: the test
 * runs where the publishing and document areas have brought them (WebSiteServiceIT.assumePublishing).
 */
public class ImportExportIT {
	private static final String PREFIX = WebSiteServiceIT.PREFIX + "ie_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		WebSiteServiceIT.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			WebSiteServiceIT.clean();
			s_oRunner.stop();
		}
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return WebSiteServiceIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int intOf(String _sSQL) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);
	}

	/** The number of channels of this name in the site (with the given parent name, or at the top). */
	private static int channels(int _nSiteId, String _sName, String _sParentName) throws Exception {
		// A null parent name means a channel at the top of the site. Otherwise the parent is
		// matched by name within the same site, since the same names are made in several sites.
		String sParent = _sParentName == null ? "c.PARENTID=0"
				: "c.PARENTID in (select p.CHANNELID from WCMCHANNEL p where p.CHNLNAME='" + _sParentName + "' and p.SITEID=" + _nSiteId + ")";
		return intOf("select count(*) from WCMCHANNEL c where c.SITEID=" + _nSiteId + " and c.CHNLNAME='" + _sName + "' and " + sParent);
	}

	/** The file of an export answer (<result>file name</result>), on disk where FilesMan keeps it. */
	private static String exported(String _sBody) throws Exception {
		// The answer must be just a file name of word characters and dots, and that file must
		// exist where FilesMan maps it.
		assertTrue(_sBody, _sBody.matches("<result>[\\w.]+</result>"));
		String sFile = _sBody.replaceAll("</?result>", "");
		assertTrue(sFile, new File(FilesMan.getFilesMan().mapFilePath(sFile, 0), sFile).isFile());
		return sFile;
	}

	@Test
	public void channelIsExportedImportedAndClonedASiteImportIsRefused() throws Exception {
		WebSiteServiceIT.assumePublishing("WCMFOLDERPUBLISHCONFIG", "WCMPUBSTATUSCONFIG", "WCMCONTENTEXTFIELD");
		int nFrom = WebSiteServiceIT.makeSite(PREFIX + "from", 1);
		int nTo = WebSiteServiceIT.makeSite(PREFIX + "to", 1);
		int nClone = WebSiteServiceIT.makeSite(PREFIX + "clone", 1);
		int nA = OperatorsIT.saveChannel(s_oRunner, s_sCookie, nFrom, PREFIX + "a");
		String sBody = call("wcm6_channel", "save", "ObjectId", "0", "ParentId", String.valueOf(nA), "ChnlName", PREFIX + "child", "ChnlDesc", "child");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));

		// exported with its child, imported into another site
		String sFile = exported(call("wcm6_channel", "export", "ObjectIds", String.valueOf(nA)));
		sBody = call("wcm6_channel", "importChannels", "ImportFile", sFile, "DstSiteId", String.valueOf(nTo));
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		assertEquals(1, channels(nTo, PREFIX + "a", null));
		assertEquals(1, channels(nTo, PREFIX + "child", PREFIX + "a"));
		// Importing copies, so the channel still stands in its source site.
		assertEquals(1, channels(nFrom, PREFIX + "a", null));

		// cloned into a third site; a second clone there (a channel of that name is there) is reported failed
		sBody = call("wcm6_channel", "createFrom", "SrcChannelId", String.valueOf(nA), "DstSiteId", String.valueOf(nClone));
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		assertEquals(1, channels(nClone, PREFIX + "a", null));
		assertEquals(1, channels(nClone, PREFIX + "child", PREFIX + "a"));
		// The answer to the second clone is not checked. Only the unchanged count shows that it
		// made nothing.
		sBody = call("wcm6_channel", "createFrom", "SrcChannelId", String.valueOf(nA), "DstSiteId", String.valueOf(nClone));
		assertEquals(1, channels(nClone, PREFIX + "a", null));

		// channels made from a text file of names (a tab a level), as uploaded to the temporary files
		String sTxt = FilesMan.getFilesMan().getNextFileName("ST", "txt", null, true);
		// One channel per line, and a leading tab makes a line the child of the line above: f1 and
		// f3 at the top, f2 under f1.
		Files.write(Paths.get(sTxt), (PREFIX + "f1\n\t" + PREFIX + "f2\n" + PREFIX + "f3\n").getBytes("UTF-8"));
		sBody = call("wcm6_channel", "createFromFile", "ImportFile", new File(sTxt).getName(), "DstSiteId", String.valueOf(nTo));
		assertEquals("<null></null>", sBody);
		assertEquals(1, channels(nTo, PREFIX + "f2", PREFIX + "f1"));
		assertEquals(1, channels(nTo, PREFIX + "f3", null));

		// a site exported; importing it makes a new site, which the registration-code check refuses
		int nSites = intOf("select count(*) from WCMWEBSITE");
		sFile = exported(call("wcm6_website", "export", "ObjectIds", String.valueOf(nFrom)));
		sBody = call("wcm6_website", "importSites", "ImportFile", sFile);
		assertEquals(nSites, intOf("select count(*) from WCMWEBSITE"));
		sBody = call("wcm6_website", "createFrom", "SrcSiteId", String.valueOf(nFrom));
		assertEquals(nSites, intOf("select count(*) from WCMWEBSITE"));
	}

	@Test
	public void aChildsTemplateIsBoundToTheImportedChild() throws Exception {
		WebSiteServiceIT.assumePublishing("WCMFOLDERPUBLISHCONFIG", "WCMPUBSTATUSCONFIG", "WCMCONTENTEXTFIELD");
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "tpl", 1);
		int nA = OperatorsIT.saveChannel(s_oRunner, s_sCookie, nSite, PREFIX + "ta");
		String sChild = call("wcm6_channel", "save", "ObjectId", "0", "ParentId", String.valueOf(nA), "ChnlName", PREFIX + "tc", "ChnlDesc", "tc");
		String sTempl = call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(nSite), "TempName",
				PREFIX + "tout", "TempType", "1", "OutputFileName", "tout", "TempExt", "html", "TempText", "<html></html>");
		try {
			call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", sChild.replaceAll("\\D", ""), "TemplateId",
					sTempl.replaceAll("\\D", ""), "TemplateType", "1");
			String sFile = exported(call("wcm6_channel", "export", "ObjectIds", String.valueOf(nA)));
			// The channel is imported into its own site, so the copy is told from the original by
			// CHANNELID. The like pattern also matches a name extended after tc.
			call("wcm6_channel", "importChannels", "ImportFile", sFile, "DstSiteId", String.valueOf(nSite));
			// the imported child (a second channel of that name in the site) uses the template
			assertEquals(1, intOf("select count(*) from WCMTEMPLATEEMPLOY e, WCMCHANNEL c where e.EMPLOYERTYPE=101 and e.EMPLOYERID="
					+ "c.CHANNELID and c.SITEID=" + nSite + " and c.CHNLNAME like '" + PREFIX + "tc%' and c.CHANNELID<>" + sChild.replaceAll("\\D", "")));
		} finally {
			// The template's bindings go first, then the template itself, whether or not the
			// assertion passed.
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where TEMPLATEID=" + sTempl.replaceAll("\\D", ""));
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMTEMPLATE where TEMPNAME='" + PREFIX + "tout'");
		}
	}
}
