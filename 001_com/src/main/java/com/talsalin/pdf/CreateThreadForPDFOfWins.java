/*
 * Launches a batch script through cmd start on an XML, Word and PDF path plus a per-year picture
 * document, taking the script and picture locations from servlet context init parameters. The
 * constructor calls initConfig first so that m_Configs is filled before its fields are read from
 * it. createWord then quotes each path and waits on the process.
 */
package com.talsalin.pdf;

import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

public class CreateThreadForPDFOfWins {
	private String xmlfile = "";
	private String wordfile = "";
	private String pdffile = "";
	private String batPath = "C://a.bat";
	private String picPath = "";
	/**
	 * Created lazily and kept across repeated initConfig calls, so a PDFPIC_PATH from an earlier
	 * call survives a later call that lacks it.
	 */
	private Map m_Configs = null;

	/**
	 * 通过在web.xml中的context-params中设置初始参数来获得配置文件的路径
	 * 
	 * @param application
	 * @throws Exception
	 */
	public void initConfig(ServletContext application) throws Exception {
		if (m_Configs == null)
			m_Configs = new HashMap();
		String sBatPath = application.getInitParameter("BAT_PATH");
		// BAT_PATH is required; without it the constructor fails before any field is set.
		if (sBatPath == null)
			throw new Exception("没有设置BAT_PATH的全路径信息");
		m_Configs.put("BAT_PATH", sBatPath);

		String sPicPath = application.getInitParameter("PDFPIC_PATH");
		if (sPicPath != null)
			m_Configs.put("PDFPIC_PATH", sPicPath);
	}

	public CreateThreadForPDFOfWins(String xmlfile, String wordfile,
			String pdffile, String year, ServletContext application)
			throws Exception {
		initConfig(application);

		this.xmlfile = xmlfile;
		this.wordfile = wordfile;
		this.pdffile = pdffile;
		this.batPath = (String) m_Configs.get("BAT_PATH");
		// The year is appended directly, so year 2021 gives the PDFPIC_PATH value followed by
		// 2021.doc.
		this.picPath = (String) m_Configs.get("PDFPIC_PATH") + year + ".doc";
		FileStore picFile = new FileService(picPath);

		// fall back to the default picture document when none exists for the year
		if (!picFile.exists()) {
  picPath = (String) m_Configs.get("PDFPIC_PATH") + "default.doc";
		}

	}

	public void createWord() {
		Process process = null;
		try {
			// The empty quoted argument is start's window title.
			String[] command = new String[] { "cmd", "/c", "start", "\"\"",
					quoteArgument(batPath), quoteArgument(xmlfile),
					quoteArgument(wordfile), quoteArgument(pdffile),
					quoteArgument(picPath) };
			System.out.println("cmd /c start " + batPath + " " + xmlfile
					+ "  " + wordfile + "  " + pdffile + "  " + picPath);
			process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
		}
		// Process is null here when quoting rejects a path or exec fails.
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
		// A value containing a double quote is refused, which makes createWord return without
		// running anything.
		if (text.indexOf('"') >= 0) {
			throw new IOException("Invalid command argument: " + text);
		}
		return "\"" + text + "\"";
	}
}
