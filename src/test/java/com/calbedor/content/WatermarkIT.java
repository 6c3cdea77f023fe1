package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The watermarks of a photo library through wcm6_watermark: made, renamed, listed, deleted. */
public class WatermarkIT {
	static final String PREFIX = "csvcwm_";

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
		// Picture files go before their rows, since their names are read from those rows.
		for (String sPicture : DBManager.getDBManager().sqlExecuteStringsQuery(new com.calbedor.infra.persistent.WCMFilter("XWCMWATERMARK", "WMNAME like ?", "", "WMPICTURE") {
			{
				addSearchValues(PREFIX + "%");
			}
		}))
			FilesMan.getFilesMan().deleteFile(sPicture);
		ContentCalls.update("delete from XWCMWATERMARK where WMNAME like ?", PREFIX + "%");
		ContentCalls.deleteSites(PREFIX);
	}

	@Test
	public void watermarksOfALibrary() throws Exception {
		int nLib = ContentCalls.makeSite(PREFIX + "photos");
		String sLib = String.valueOf(nLib);
		// the pictures as uploaded files (U0): saved with a watermark, they move to the pictures' folder (W0)
		FilesMan files = FilesMan.getFilesMan();
		// The upload is made under U0, and the service is given only its base name.
		String sUploaded = files.getNextFileName("U0", "png", null, true);
		Files.write(Paths.get(sUploaded), new byte[] { 1, 2, 3 });
		int nOne = ContentCalls.id(s_oCalls.call("wcm6_watermark", "save", "ObjectId", "0", "WMName", PREFIX + "logo", "NOTQUICKEDIT", "true",
				"LibId", sLib, "WMPicture", new File(sUploaded).getName()));
		String sUploaded2 = files.getNextFileName("U0", "png", null, true);
		Files.write(Paths.get(sUploaded2), new byte[] { 4, 5 });
		int nTwo = ContentCalls.id(s_oCalls.call("wcm6_watermark", "save", "ObjectId", "0", "WMName", PREFIX + "stamp", "NOTQUICKEDIT", "true",
				"LibId", sLib, "WMPicture", new File(sUploaded2).getName()));
		String sPicture = DBManager.getDBManager().sqlExecuteStringQuery("select WMPICTURE from XWCMWATERMARK where WATERMARKID=? and LIBID=?", new int[] { nOne, nLib });
		// After a save with a watermark, the stored picture is a valid W0 file and the upload is
		// gone.
		assertTrue(sPicture, FilesMan.isValidFile(sPicture, "W0") && files.fileExists(sPicture));
		assertTrue(!new File(sUploaded).exists());
		// a quick edit renames only
		s_oCalls.call("wcm6_watermark", "save", "ObjectId", String.valueOf(nOne), "WMName", PREFIX + "logo2");
		assertEquals(1, ContentCalls.count("select count(*) from XWCMWATERMARK where WATERMARKID=? and WMNAME=? and WMPICTURE=?", nOne,
				PREFIX + "logo2", sPicture));
		String sBody = s_oCalls.call("wcm6_watermark", "query", "LibId", sLib);
		assertTrue(sBody, sBody.contains(PREFIX + "logo2") && sBody.contains(PREFIX + "stamp"));

		// a library that is not there is refused
		sBody = s_oCalls.call("wcm6_watermark", "delete", "LibId", "999999999", "ObjectIds", String.valueOf(nTwo));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMWATERMARK where WATERMARKID=?", nTwo));
		// The delete of nTwo in its own library must leave nOne.
		s_oCalls.call("wcm6_watermark", "delete", "LibId", sLib, "ObjectIds", String.valueOf(nTwo));
		assertEquals(0, ContentCalls.count("select count(*) from XWCMWATERMARK where WATERMARKID=?", nTwo));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMWATERMARK where WATERMARKID=?", nOne));
	}
}
