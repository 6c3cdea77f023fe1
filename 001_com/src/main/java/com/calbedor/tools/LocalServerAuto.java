/*
 * Scans page files under chosen subfolders of a web root and collects each key and default-text
 * pair passed to LocaleServer.getString calls. It writes the pairs, sorted by key, as key=value
 * lines into a per-language properties file under WEB-INF/classes/locale. analyze opens the output
 * writer first, which also creates the shared key map, then walks each subfolder through
 * analyzePath, analyzeFile and analyzeContent, which fill the map and the pair list. Finally
 * writeLocale sorts the list and writes it; the writer is closed in every case, and errors are
 * printed rather than thrown.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自动完成简单的国际化转换任务<br/>
 * 
 * jsp中显示的字符串：<%= LocaleServer.getString("LocaleServer.key", "cn value") %> <br/>
 */
public class LocalServerAuto {

	/**
	 * Appended directly to the root path, so root /wcm and language cn give
	 * /wcm/WEB-INF/classes/locale/cn.properties.
	 */
	private static final String WEB_INF_CLASSES_LOCALE = "/WEB-INF/classes/locale/";

	// 要转换的语言
	String m_sLang = "cn";
	
	// 中文化资源的父目录
	String m_sRootPath = "/wcm";
	
	String m_sTargetPath = "";

	// 要转换的文件/目录
	String[] m_arrToTransPaths = new String[]{ "app", "console" };

	/**
	 * Both slash styles become the platform separator before the root is made absolute, so later
	 * joins with File.separatorChar line up.
	 */
	public LocalServerAuto(String sRootPath, String sLang) {
		m_sRootPath = new FileService(sRootPath.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getAbsolutePath();
		m_sLang = sLang;
	}

	public String[] getToTransPaths() {
		return m_arrToTransPaths;
	}

	public void setToTransPaths(String[] toTransPaths) {
		this.m_arrToTransPaths = toTransPaths;
	}

	/**
	 * 完成转换过程
	 * 
	 * @throws CMyException 
	 */
	public void analyze() throws CMyException {

		try {
			// Must run before any file is analyzed: it creates m_tmpTranParams, which
			// analyzeContent reads without a null check.
			getLocalePropsWriter();

			// 转换JSP文件中的LocalServer
			for (int i = 0; i < m_arrToTransPaths.length; i++) {
				// Each entry is resolved against the root; a directory is walked recursively and a
				// single file is analyzed directly.
				FileStore toTrans = new FileService(m_sRootPath + File.separatorChar + m_arrToTransPaths[i]);
				analyzePath(toTrans);
			}
			
			//生成国际化文件
			writeLocale();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Runs even when opening the writer failed, which is why closeLocalePropsWriter
				// checks for null.
				closeLocalePropsWriter();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recurses depth first; files that are not pages are dropped later in analyzeFile.
	 */
	public void analyzePath(FileStore oPath) throws CMyException, IOException {
		if (oPath.isDirectory()) {
			FileStore[] arrFiles = oPath.listFiles();
			for (int i = 0; i < arrFiles.length; i++) {
				analyzePath(arrFiles[i]);
			}
		} else {
			analyzeFile(oPath);
		}
	}

	/**
	 * 收集指定文件中的LocaleServer.getString国际化参数
	 * 
	 * @throws CMyException
	 */
	public void analyzeFile(FileStore oFile) throws CMyException, IOException {
		String sOldFileName = oFile.getAbsolutePath();

		if (isPageFile(sOldFileName) == false)
			return;

		// For page files this yields utf-8 under /metadata/application/ and GBK everywhere else.
		String sFileEncoding = genFileEncoding(sOldFileName);

		String sHtml = CMyFile.readFile(sOldFileName, sFileEncoding);

		// 转换LocaleServer.getString的国际化参数
		analyzeContent(sOldFileName, sHtml);
	}

	// LocaleServer.getString("XXX","YYY")
	// 排除像 LocaleServer.getNString 的情形
	static Pattern m_pLocalServer = Pattern
			.compile("(?)LocaleServer\\.getString\\(\"([^\"]*?)\"\\s*,\\s*\"(.*?)\"\\)");

	private void analyzeContent(String sFileName,String sContent) throws IOException {

		Matcher oMatcher = m_pLocalServer.matcher(sContent);
		while (oMatcher.find()) {
			String param = oMatcher.group(1);
			String value = oMatcher.group(2);
			// The first value seen for a key wins; a later occurrence with different text is only
			// reported on standard output and never reaches the file.
			String lastValue = (String)m_tmpTranParams.get(param);
			if(lastValue!=null){
				if(!lastValue.equals(value))
					System.out.println(sFileName+I18NMessage.get(LocalServerAuto.class, "LocalServerAuto.label1", "===>重复使用变量:")+param+I18NMessage.get(LocalServerAuto.class, "LocalServerAuto.label2", ",旧值:")+lastValue+I18NMessage.get(LocalServerAuto.class, "LocalServerAuto.label3", ",新值:")+value);
				continue;
			}
			// Holds one pair per distinct key, in first-seen order until writeLocale sorts it.
			list.add(new String[]{param,value});
			m_tmpTranParams.put(param,value);
		}
	}

	/**
	 * 生成国际化文件
	 * @throws IOException
	 */
	private void writeLocale() throws IOException{
		//排序
		Collections.sort(list, new Comparator(){
			// Keys are ordered ignoring case, so "B.key" sorts after "a.key".
			public int compare(Object o1, Object o2) {
				String[] pair1=(String[])o1,pair2=(String[])o2;
				return pair1[0].compareToIgnoreCase(pair2[0]);
			}
		});
		//写入
		Writer writer = getLocalePropsWriter();
		int length = list.size();
		for(int i=0;i<length;i++){
			String[] pair = (String[])list.get(i);
			// Keys and values are written exactly as collected, one key=value per line ending in a
			// bare newline.
			writer.write(pair[0]);
			writer.write("=");
			writer.write(pair[1]);
			writer.write("\n");
		}
	}

	private boolean isPageFile(String sFileName) {
		// The greedy prefix leaves only the text after the last dot, so "index.JSP" gives "jsp"; a
		// path with no dot stays whole and never equals "jsp".
		String strExt = sFileName.replaceFirst("^.*\\.([^\\.]*)", "$1").toLowerCase();
		return "jsp".equals(strExt);
	}

	Writer m_localePropsWriter = null;

	private Writer getLocalePropsWriter() throws IOException {
		// The path is built on every call but is used only while the writer is still unopened.
		String sLocaleFile = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang + ".properties";
		if (m_localePropsWriter == null) {
			// Creates the locale directory when the properties file does not exist yet.
			if(!new FileService(sLocaleFile).exists())
				CMyFile.makeDir(m_sRootPath + WEB_INF_CLASSES_LOCALE, true);
			m_tmpTranParams = new HashMap();
			OutputStream fileos = new FileService(sLocaleFile).getOutputStream();
			// The output is always encoded as GBK, whatever encoding the pages were read with.
			m_localePropsWriter = new OutputStreamWriter(fileos, "GBK");
		}
		return m_localePropsWriter;
	}

	private void closeLocalePropsWriter() throws IOException {
		if (m_localePropsWriter != null)
			m_localePropsWriter.close();
	}

	/**
	 * Maps each key to the first default text found; it is recreated when the writer is first
	 * opened.
	 */
	private Map m_tmpTranParams = null;
	
	private List list = new ArrayList();

	/**
	 * 生成文件编码
	 */
	private String genFileEncoding(String sAbsFilePath) {
		// Result for page files outside the special paths tested below.
		String sFileEncoding = "GBK";

		// 将'\'换成'/'
		sAbsFilePath = sAbsFilePath.replace('\\', '/');
		// Backslashes were replaced first, so these substring tests also work for Windows paths.
		if (sAbsFilePath.indexOf("/metadata/application/") != -1)
			return "utf-8";
		else if (sAbsFilePath.indexOf("/ext/") != -1
				&& sAbsFilePath.indexOf("/locale/") == -1 && sAbsFilePath.indexOf("wcm") == -1) {
			return "GBK";
		}
			// Reached only when neither folder rule above returned.
			if (sAbsFilePath.endsWith(".xml"))
				return "GBK";

		if (!sAbsFilePath.endsWith(".jsp"))
			return "utf-8";

		return sFileEncoding;
	}

	/**
	 * Reads the root path and the language from the arguments when at least two are given,
	 * otherwise keeps the built-in defaults, and converts only the app subfolder.
	 */
	public static void main(String[] args) {
		String sRootPath = "E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\release\\cn\\wcm";
		String locale = "zh_CN";
		if(args.length>=2){
			sRootPath = args[0];
			locale = args[1];
		}
		LocalServerAuto oLocalizer = new LocalServerAuto(sRootPath, locale);
		// 在转换的时候设置好要转换的目录（转换某些目录，可以缩短时间）
		// 注意：语言包是全量重新生成的

		// 仅转换app目录
		oLocalizer.setToTransPaths(new String[] { "app" });

		try {
			oLocalizer.analyze();
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}

}
