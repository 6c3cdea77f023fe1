package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.web.WebAppRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Editing aids of the editor centre (gov_ckm extractKeywords, extractSummary): the keywords and the summary of a text
 * through TRSCKMServer and the CKM client stand-in; an empty text gives empty answers. Pictures (gov_image) scaled,
 * cropped and marked with a watermark through ImageMagick's commands (TRSWCMPhoto.properties). The HTML of an office
 * file (gov_office) through OpenOfficeConverter and LibreOffice, headless, listening where the code connects
 * (127.0.0.1:8100, system settings OCR_OPENOFFICE_HOST/PORT; .ci/run starts it); a file that is no office file is refused.
 */
public class GovEditingAidsIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	/**
	 * Fails the test on any answer whose ISSUCCESS is not "true", with the raw body as the
	 * message, and returns only DATA.
	 */
	private static String data(String _sMethod, String _sText) throws Exception {
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_ckm", _sMethod, "DocContent", _sText);
		JSONObject json = JSON.parseObject(sBody);
		assertEquals(sBody, "true", json.getString("ISSUCCESS"));
		return json.getString("DATA");
	}

	@Test
	public void keywordsAndSummaryOfATextAreExtracted() throws Exception {
		String sText = "The harbour opens a new ferry line. The ferry line links the harbour with the island. "
				+ "Tickets for the ferry are sold at the harbour office.";
		String sKeywords = data("extractKeywords", sText);
		String sSummary = data("extractSummary", sText);
		assertTrue(sKeywords, sKeywords.toLowerCase().contains("ferry") && sKeywords.toLowerCase().contains("harbour"));
		// Only the summary's first 10 characters (fewer if it is shorter) must occur in the text.
		// The && stops before substring when the summary is empty.
		assertTrue(sSummary, sSummary.length() > 0 && sText.contains(sSummary.substring(0, Math.min(10, sSummary.length()))));
		// An empty text still succeeds, since data asserts ISSUCCESS, and its keywords are an
		// empty string.
		assertEquals("", data("extractKeywords", ""));
	}

	/** A PNG of one colour made in the files of the given kind (U0 uploads); its full path. */
	private static File picture(int _nWidth, int _nHeight, Color _color) throws Exception {
		// The service calls get only the file's name. mapFilePath finds the folder again from that
		// name, so the file must be made where FilesMan puts U0 uploads.
		File file = new File(FilesMan.getFilesMan().getNextFileName("U0", "png", CMyDateTime.now(), true));
		BufferedImage image = new BufferedImage(_nWidth, _nHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(_color);
		g.fillRect(0, 0, _nWidth, _nHeight);
		g.dispose();
		// The dated folder of the upload may not exist yet, and ImageIO.write does not create it.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}

	private static JSONObject image(String _sMethod, String... _params) throws Exception {
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_image", _sMethod, _params);
		JSONObject json = JSON.parseObject(sBody);
		assertEquals(sBody, "true", json.getString("ISSUCCESS"));
		return json;
	}

	/**
	 * The image services answer a bare file name (FN), so the folder is found from the name, as
	 * for uploads.
	 */
	private static BufferedImage read(String _sFileName) throws Exception {
		return ImageIO.read(new File(FilesMan.getFilesMan().mapFilePath(_sFileName, 0), _sFileName));
	}

	@Test
	public void picturesAreScaledCroppedAndMarked() throws Exception {
		// A white 300x200 photo and a red 60x30 mark, so the pixel checks below can tell the mark
		// from the photo.
		File photo = picture(300, 200, Color.WHITE), mark = picture(60, 30, Color.RED);

		JSONObject data = image("scaleImage", "FILENAME", photo.getName(), "SCALEWIDTH", "150", "SCALEHEIGHT", "100").getJSONObject("DATA");
		BufferedImage scaled = read(data.getString("FN"));
		assertEquals(150, scaled.getWidth());
		assertEquals(100, scaled.getHeight());

		data = image("cropImage", "FILENAME", photo.getName(), "X", "10", "Y", "20", "WIDTH", "50", "HEIGHT", "40").getJSONObject("DATA");
		// The answer gives the width as a string, hence "50" rather than 50.
		assertEquals("50", data.getString("WIDTH"));
		BufferedImage cropped = read(data.getString("FN"));
		assertEquals(50, cropped.getWidth());
		assertEquals(40, cropped.getHeight());

		// The mark is written into the photo itself: the URL ends in the photo's name, and the
		// photo file is read back. The checks expect position 1 to lay the mark over the top-left
		// corner and alpha 0 to keep its red unchanged.
		String sUrl = image("addWatermark", "FILENAME", photo.getName(), "WATERMARKFILENAME", mark.getName(), "POSITION", "1", "ALPHA", "0").getString("DATA");
		assertTrue(sUrl, sUrl.endsWith("/" + photo.getName()));
		BufferedImage marked = ImageIO.read(photo);
		// (5,5) lies inside the 60x30 mark; (200,150) lies outside it.
		assertEquals(Color.RED.getRGB(), marked.getRGB(5, 5));
		assertEquals(Color.WHITE.getRGB(), marked.getRGB(200, 150));

		// Without X and Y, and with a name that has no file, the crop must fail. Here false is
		// matched unquoted, while success answers carry "true" as a string.
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_image", "cropImage", "FILENAME", "U0nosuchfile.png", "WIDTH", "5", "HEIGHT", "5");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
	}

	/**
	 * A Word file (.doc) of two paragraphs in the uploads (U0), written by LibreOffice from an HTML page (the
	 * converter library of the code, jodconverter 2.2.1, knows .doc, not .docx).
	 */
	private static File wordFile(String _sFirst, String _sSecond) throws Exception {
		// The HTML source is only input for LibreOffice and is deleted in the finally block, even
		// when the conversion fails.
		File html = File.createTempFile("govit", ".html");
		java.nio.file.Files.write(html.toPath(), ("<html><body><p>" + _sFirst + "</p><p>" + _sSecond + "</p></body></html>").getBytes("UTF-8"));
		File file = new File(FilesMan.getFilesMan().getNextFileName("U0", "doc", CMyDateTime.now(), true));
		file.getParentFile().mkdirs();
		// This host and port must be where the headless LibreOffice listens, the same place the
		// service connects to.
		com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection connection = new com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection("127.0.0.1", 8100);
		connection.connect();
		try {
			new com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter(connection).convert(html, file);
		} finally {
			// Disconnects even after a failed conversion, so the next conversion can connect
			// again.
			connection.disconnect();
			html.delete();
		}
		return file;
	}

	@Test
	public void theHtmlOfAnOfficeFileIsMade() throws Exception {
		File word = wordFile("Ferry timetable", "Boats leave every hour");
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_office", "createHTMLFromOfficeInEditor", "OfficeFile", word.getName());
		// (the HTML may break a line of text anywhere a space stands)
		String sText = sBody.replaceAll("\\s+", " ");
		// "<p" is matched in lower case, since the converter may write the tag in either case.
		assertTrue(sBody, sText.contains("Ferry timetable") && sText.contains("Boats leave every hour") && sBody.toLowerCase().contains("<p"));

		// A PNG under a U0 name, so only its content makes it no office file.
		File notOffice = picture(10, 10, Color.WHITE);
		sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_office", "createHTMLFromOfficeInEditor", "OfficeFile", notOffice.getName());
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
	}
}
