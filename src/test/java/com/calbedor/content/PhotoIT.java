package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The photo library through wcm6_photo: two pictures saved into a channel of a photo site are scaled by ImageMagick
 * into the pictures' folder (W0). The photo plug-in check stays in force: the test begins behind it, with the photo site
 * a row of the table, and the photo sites' list is refused. A picture deleted for good takes its files with it.
 */
public class PhotoIT {
	static final String PREFIX = "csvcph_";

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

	/**
	 * Documents are found by title, their channel links by the channels of this prefix's sites,
	 * both before the sites go.
	 */
	static void clean() throws Exception {
		ContentCalls.update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCHNLDOC where CHNLID in (select CHANNELID from WCMCHANNEL where SITEID in "
				+ "(select SITEID from WCMWEBSITE where SITENAME like ?))", PREFIX + "%");
		ContentCalls.deleteSites(PREFIX);
	}

	@Test
	public void picturesSavedAndScaled() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "photos");
		// Made a photo site in the table directly, since the photo sites' list is refused.
		ContentCalls.update("update WCMWEBSITE set SITETYPE=1 where SITEID=?", nSite);
		int nKind = s_oCalls.makeChannel(nSite, 0, PREFIX + "kind");

		// two uploaded pictures (U0): one wider than high, one higher than wide
		FilesMan files = FilesMan.getFilesMan();
		// A new file in the upload folder; only its name is sent below.
		String sWide = files.getNextFileName("U0", "png", null, true);
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", new File(sWide));
		String sHigh = files.getNextFileName("U0", "png", null, true);
		ImageIO.write(new BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB), "png", new File(sHigh));
		String sBody = s_oCalls.call("wcm6_photo", "saveImageInfo", "MainKindId", String.valueOf(nKind), "UploadedFiles",
				new File(sWide).getName() + "," + new File(sHigh).getName(), "SourceFiles", PREFIX + "wide.png," + PREFIX + "high.png");
		// One id per picture, comma separated.
		assertTrue(sBody, sBody.matches("<result>\\d+,\\d+</result>"));
		String[] pIds = sBody.replaceAll("</?result>", "").split(",");

		// each a picture document (type 10) in the channel, its original kept in P0, its scaled copies in W0
		// widths: a 75x75 thumbnail, then the scale sizes by the longer side up to the picture's own (the high one's
		// last copy is its original); the ids come back in the reverse order of the files
		int[][] pExpected = { { 75, 74, 80, 144, 300 }, { 75, 124, 133, 240, 500, 640 } };
		for (int i = 0; i < 2; i++) {
			int nDocId = Integer.parseInt(pIds[i]);
			assertEquals(1, ContentCalls.count("select count(*) from WCMDOCUMENT where DOCID=? and DOCTYPE=10 and DOCCHANNEL=?", nDocId, nKind));
			assertEquals(1, ContentCalls.count("select count(*) from WCMCHNLDOC where DOCID=? and CHNLID=?", nDocId, nKind));
			String sAttr = DBManager.getDBManager().sqlExecuteStringQuery("select ATTRIBUTE from WCMDOCUMENT where DOCID=?", new int[] { nDocId });
			assertTrue(sAttr, sAttr.matches(".*SRCFILE=P0\\w+\\.png.*"));
			String sScaled = DBManager.getDBManager().sqlExecuteStringQuery("select DOCRELWORDS from WCMDOCUMENT where DOCID=?", new int[] { nDocId });
			String[] pScaled = sScaled.split(",");
			int[] pWidths = new int[pScaled.length];
			for (int j = 0; j < pScaled.length; j++) {
				// Every scaled copy is a W0 file name.
				assertTrue(pScaled[j], FilesMan.isValidFile(pScaled[j], "W0"));
				// The mapped folder followed by the name gives the file's full path.
				File fScaled = new File(files.mapFilePath(pScaled[j], 0) + pScaled[j]);
				BufferedImage img = ImageIO.read(fScaled);
				pWidths[j] = img.getWidth();
			}
			assertEquals(sScaled, Arrays.toString(pExpected[i]), Arrays.toString(pWidths));
		}

		// the first picture deleted for good (wcm6_document, Drop): DocumentLCLisenterForPhoto removes its files (scaled
		// copies and original), the second keeps its own
		String sGone = DBManager.getDBManager().sqlExecuteStringQuery("select DOCRELWORDS from WCMDOCUMENT where DOCID=?", new int[] { Integer.parseInt(pIds[0]) });
		sGone += "," + DBManager.getDBManager().sqlExecuteStringQuery("select ATTRIBUTE from WCMDOCUMENT where DOCID=?",
				new int[] { Integer.parseInt(pIds[0]) }).replaceAll(".*SRCFILE=(P0\\w+\\.png).*", "$1");
		String sKept = DBManager.getDBManager().sqlExecuteStringQuery("select DOCRELWORDS from WCMDOCUMENT where DOCID=?", new int[] { Integer.parseInt(pIds[1]) });
		s_oCalls.call("wcm6_document", "delete", "ChannelId", String.valueOf(nKind), "ObjectIds", pIds[0], "Drop", "true");
		assertEquals(0, ContentCalls.count("select count(*) from WCMDOCUMENT where DOCID=?", Integer.parseInt(pIds[0])));
		// A file of the deleted picture must be gone, a file of the kept one still there.
		for (String sFile : (sGone + "," + sKept).split(","))
			assertEquals(sFile, sKept.contains(sFile), new File(files.mapFilePath(sFile, 0) + sFile).exists());

		// the plug-in check stays in force: the list of photo sites is refused
		sBody = s_oCalls.call("wcm6_website", "query", "SiteType", "1");
		// The refusal names the licence key.
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("licence key"));
	}
}
