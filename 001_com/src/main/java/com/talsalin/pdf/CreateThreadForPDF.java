/*
 * Runs a configured batch script through cmd start, passing an XML, Word and PDF path plus a
 * per-year picture document. The constructor resolves the script and picture paths from system
 * configuration, and createWord quotes each one through quoteArgument before launching and
 * waiting.
 */
package com.talsalin.pdf;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.IOException;

public class CreateThreadForPDF {
	private String xmlfile = "";
	private String wordfile = "";
	private String pdffile = "";
	private String batPath = "C://a.bat";
	private String picPath = "";

	public CreateThreadForPDF(String xmlfile, String wordfile, String pdffile,
			String year) throws WCMException {
		this.xmlfile = xmlfile;
		this.wordfile = wordfile;
		this.pdffile = pdffile;
		this.batPath = ConfigServer.getServer().getSysConfigValue("BAT_PATH","C://a.bat");
		// For example, a PDFPIC_PATH of D:/pic/ with year 2020 gives D:/pic/2020.doc.
		this.picPath = ConfigServer.getServer().getSysConfigValue("PDFPIC_PATH","C://a.bat") + year + ".doc";
		FileStore picFile = new FileService(picPath);

		// fall back to the default picture document when none exists for the year
		if (!picFile.exists()) {
  picPath = ConfigServer.getServer().getSysConfigValue("PDFPIC_PATH", "C://a.bat") + "default.doc";
		}

	}

	public void createWord() {
		Process process = null;
		try {
			// The empty quoted argument fills start's window-title slot, so the quoted script path
			// is not taken as the title.
			String[] command = new String[] { "cmd", "/c", "start", "\"\"",
					quoteArgument(batPath), quoteArgument(xmlfile),
					quoteArgument(wordfile), quoteArgument(pdffile),
					quoteArgument(picPath) };
			System.out.println("cmd /c start " + batPath + " " + xmlfile
					+ "  " + wordfile + "  " + pdffile + "  " + picPath);
			process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
		}
		// A rejected argument or a failed exec leaves process null.
		if (process == null) {
			return;
		}
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private static String quoteArgument(String value) throws IOException {
		String text = String.valueOf(value);
		// An embedded double quote would break the quoting, so it is refused; a null value becomes
		// the text null.
		if (text.indexOf('"') >= 0) {
			throw new IOException("Invalid command argument: " + text);
		}
		return "\"" + text + "\"";
	}
}
