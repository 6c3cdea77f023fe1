/*
 * Generates per-language copies of a web application's pages and scripts. The constructor
 * normalizes the root and, unless recording mode is on, loads key=value translations from the
 * language's properties file. localize or localizeNew then walk each configured subdirectory, and
 * localizeFile writes each file to a path whose app-style directories get a "_<lang>" suffix.
 * Binary files are copied, scripts, styles and XML get path rewriting, and JSP/HTML pages also
 * have WCMAnt-marked blocks, attributes and script sources replaced through getTranslate. In
 * recording mode getTranslate instead writes each key and its current text into that same
 * properties file, which a later non-recording run loads.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能描述:本地化资源包管理器 <br>
 */
public class Localizer {
	/**
	 * Locale directory under the root; loadTranslates reads and getLocalePropsWriter writes
	 * "<lang>.properties" here.
	 */
	private static final String WEB_INF_CLASSES_LOCALE = "/WEB-INF/classes/wcm6-locale/";

	String m_sLang = "cn";

	/**
	 * Group 1 is the tag name as written, group 2 the translation key. The attribute needs a
	 * leading space, and the tag body may not contain ">", which is why pages have "%>" masked
	 * first.
	 */
	static Pattern m_pBlockWhere = Pattern
		.compile("(?i)<(title|span|div|td|option|a|legend|button|label|noscript)[^>]* WCMAnt:param=[\"']([^\"']*)[\"'][^>]*>");

	/**
	 * Group 1 is the whole opening tag without its ">", group 2 the attribute to rewrite, group 3
	 * the key from WCMAnt:paramattr="name:key". Neither part may contain a quote or colon, so one
	 * tag names one attribute.
	 */
	static Pattern m_pAttrTrans = Pattern
		.compile("(?i)(<[^>]* WCMAnt:paramattr=[\"']([^\"':]*):([^\"':]*?)[\"']( [^>]*)?)>");

	/**
	 * Keys are stored uppercased so getTranslate lookups ignore case; stays empty in recording
	 * mode.
	 */
	Hashtable m_htTranslates = new Hashtable();

	/**
	 * Absolute after construction; getToFileName strips exactly this prefix from file paths.
	 */
	String m_sRootPath = "/wcm";

	/**
	 * Serves both as the subdirectories walked under the root and as the alternatives in
	 * replacePaths.
	 */
	String[] m_arrToTransPaths = new String[] { "app", "console" };

	public Localizer(String sRootPath, String sLang) {
		m_sRootPath = new File(sRootPath.replace('/', File.separatorChar)
			.replace('\\', File.separatorChar)).getAbsolutePath();
		m_sLang = sLang;
		// A recording run skips loading, so every lookup in the table misses.
		if (!m_recordLocaleProps)
			loadTranslates();
	}

	public String[] getToTransPaths() {
		return m_arrToTransPaths;
	}

	public void setToTransPaths(String[] arrToTransPaths) {
		this.m_arrToTransPaths = arrToTransPaths;
	}

	private void loadTranslates() {
		try {
			String sProps = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang + ".properties";
			sProps = sProps.replace('/', File.separatorChar).replace('\\', File.separatorChar);
			if (!new File(sProps).exists())
				return;
			String sBody = CMyFile.readFile(sProps, "GBK");
			// For CRLF files the "\r" stays at the end of each line and is removed by trim.
			String[] arrLines = sBody.split("\n(\r)?");
			for (int i = 0; i < arrLines.length; i ++) {
				String sLine = arrLines[i].trim();
				if (sLine.length() == 0 || sLine.startsWith("#"))
					continue;
				if (sLine.indexOf("=") == -1)
					continue;
				// Only the first "=" splits, and neither side is trimmed around it: "k = v" stores
				// key "K " with value " v".
				int idx = sLine.indexOf('=');
				m_htTranslates.put(sLine.substring(0, idx).toUpperCase(), sLine
					.substring(idx + 1));
			}
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}

	public void localize() throws CMyException {
		try {
			// Opening before the walk truncates the properties file and resets the duplicate-key
			// map even if no page carries a key.
			if (m_recordLocaleProps)
				getLocalePropsWriter();
			localize1();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (m_recordLocaleProps)
				try {
					closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public void localizeNew(Date date) throws CMyException {
		try {
			if (m_recordLocaleProps)
				getLocalePropsWriter();
			localizeNew1(date);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (m_recordLocaleProps)
				try {
					closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public void localize1() throws CMyException {
		for (int i = 0; i < m_arrToTransPaths.length; i++)
			localizePath(new java.io.File(m_sRootPath + File.separatorChar
				+ m_arrToTransPaths[i]));
	}

	public void localizeNew1(Date date) throws CMyException {
		for (int i = 0; i < m_arrToTransPaths.length; i++)
			localizePathNew(new java.io.File(m_sRootPath + File.separatorChar
				+ m_arrToTransPaths[i]), date);
	}

	/**
	 * A path that is not a directory, including one that does not exist, goes straight to
	 * localizeFile.
	 */
	public void localizePath(File oDir) throws CMyException {
		if (oDir.isDirectory()) {
			File arrFiles[] = oDir.listFiles();
			for (int i = 0; i < arrFiles.length; i ++)
				localizePath(arrFiles[i]);
			return;
		}
		localizeFile(oDir, getToFileName(oDir));
	}
	
	/**
	 * Directories are always descended; only files modified at or after the date are rewritten. A
	 * null date processes everything.
	 */
	private void localizePathNew(File oDir, Date date) throws CMyException {
		if (date == null) {
			localizePath(oDir);
		} else {
			if (oDir.isDirectory()) {
				File arrFiles[] = oDir.listFiles();
				for (int i = 0; i < arrFiles.length; i ++)
					localizePathNew(arrFiles[i], date);
				return;
			}
			long modified = oDir.lastModified();// 文件修改日期
			if (modified >= date.getTime())
				localizeFile(oDir, getToFileName(oDir));
		}
	}

	public void localizeFile(File oFile, String sToName)
			throws CMyException {
		String sFileName = oFile.getAbsolutePath();
		System.out.println("----------From :" + sFileName);
		System.out.println(">>>>>>>>>>>>To :" + sToName);
		// Any extension other than jsp, html, htm, js, css or xml is copied unchanged.
		if (isBinaryFile(sFileName)) {
			CMyFile.copyFile(sFileName, sToName);
			return;
		}
		// js, css and xml also get the prefix rewrite, e.g. "wcm61_user" becomes "wcm61_en_user"
		// for "en"; pages do not.
		if (!isPageFile(sFileName)) {
			String sEnc = genFileEncoding(sFileName);
			CMyFile.writeFile(sToName, replacePaths(
					CMyFile.readFile(sFileName, sEnc)).replaceAll("wcm61_",
					"wcm61_" + m_sLang + "_"), sEnc);
			return;
		}
		// Every "%>" is masked as "%_!_%" because the tag patterns scan tag bodies with [^>]*, and
		// a JSP close inside a tag would end a match early. The order is paths, blocks,
		// attributes, script sources, then unmasking.
		String sEnc = genFileEncoding(sFileName);
		CMyFile.writeFile(
				sToName,
				scriptLocalize(
						attrTrans(
								blockTrans(replacePaths(
										CMyFile
												.readFile(sFileName, sEnc)
												.replaceAll("\\%>", "%_!_%")))))
								.replaceAll("\\%_\\!_\\%", "%>"), sEnc);
	}
	
	
	// <script src="/wcm/app/js/ext-lang-$locale$.pack.js"
	// WCMAnt:locale="/wcm/app/js/ext-lang-$locale$.pack.js"></script>
	static Pattern m_pScriptLocale = Pattern
			.compile("(?i)(<script(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?: [^>]*)?)>");

	/**
	 * With "en", <script src="x" WCMAnt:locale="ext-lang-$locale$.js"> becomes <script
	 * WCMAnt:locale="ext-lang-$locale$.js" src="ext-lang-en.js">: the old src is dropped, the
	 * marker attribute stays. Group 1 is the tag without ">", group 2 the locale path.
	 */
	private String scriptLocalize(String sBody) {
		Matcher mttr = m_pScriptLocale.matcher(sBody);
		StringBuffer sbRet = new StringBuffer();
		int iLastPos = 0;
		while (mttr.find()) {
			sbRet.append(sBody.substring(iLastPos, mttr.start()));
			String sLocale = mttr.group(2).replaceAll("(?i)\\$locale\\$", m_sLang);
			sbRet.append(mttr.group(1).replaceAll("(?i) src=[\"'][^\"']*[\"']", ""));
			sbRet.append(" src=\"");
			sbRet.append(sLocale);
			sbRet.append("\">");
			iLastPos = mttr.end();
		}
		if (iLastPos < sBody.length())
			sbRet.append(sBody.substring(iLastPos));
		return sbRet.toString();
	}

	/**
	 * With paths app and console and "en", "/wcm/app/x.js" becomes "/wcm/app_en/x.js"; a name not
	 * enclosed by slashes is untouched.
	 */
	private String replacePaths(String sBody) {
		if (m_arrToTransPaths == null || m_arrToTransPaths.length == 0) {
			return sBody;
		}

		return sBody.replaceAll("/(" + CMyString.join(m_arrToTransPaths, "|")
				+ ")/", "/$1_" + m_sLang + "/");
	}

	/**
	 * The extension is the text after the last dot; a name with no dot yields the whole path,
	 * which matches nothing and so counts as binary.
	 */
	private boolean isTxtFile(String sFileName) {
		String sExt = sFileName.replaceFirst("^.*\\.([^\\.]*)", "$1")
			.toLowerCase();
		if ("jsp".equals(sExt))
			return true;
		if ("html".equals(sExt))
			return true;
		if ("htm".equals(sExt))
			return true;
		if ("js".equals(sExt))
			return true;
		if ("css".equals(sExt))
			return true;
		if ("xml".equals(sExt))
			return true;
		return false;
	}

	private boolean isBinaryFile(String sFileName) {
		return !isTxtFile(sFileName);
	}

	private boolean isPageFile(String sFileName) {
		String sExt = sFileName.replaceFirst("^.*\\.([^\\.]*)", "$1")
			.toLowerCase();
		if ("jsp".equals(sExt))
			return true;
		if ("html".equals(sExt))
			return true;
		if ("htm".equals(sExt))
			return true;
		return false;
	}

	/**
	 * The attribute's current value is the default for getTranslate; on a result the old attribute
	 * is removed and the new one appended. With table entry BTN.OK=Yes, <input value="OK"
	 * WCMAnt:paramattr="value:btn.ok"> becomes <input WCMAnt:paramattr="value:btn.ok"
	 * value="Yes">.
	 */
	private String attrTrans(String sBody) {
		Matcher mttr = m_pAttrTrans.matcher(sBody);
		StringBuffer sbRet = new StringBuffer();
		int iLastPos = 0;
		while (mttr.find()) {
			sbRet.append(sBody.substring(iLastPos, mttr.start())); // 将前一个下标之前的部分先整个接收
			String sAttrName = mttr.group(2); // 属性名
			String sTrans = getTranslate(mttr.group(3),
					getAttrValue(mttr.group(1), sAttrName)); // 取属性值，并获取翻译
			if (sTrans != null) {
				sbRet.append(mttr.group(1).replaceAll(
						"(?i) " + sAttrName + "=[\"'][^\"']*[\"']", ""))
					.append(" ").append(sAttrName).append("=\"").append(sTrans)
					.append("\">"); // 将翻译后的文字接收
			} else
				sbRet.append(mttr.group(0));
			iLastPos = mttr.end();
		}
		if (iLastPos < sBody.length())
			sbRet.append(sBody.substring(iLastPos));
		return sbRet.toString();
	}

	/**
	 * Skips backslash-escaped quotes: in a\"b" it passes index 2 and returns 4; -1 when none
	 * remains.
	 */
	private int getNextQuoteIndex(String buf, char quote, int off) {
		int next = buf.indexOf(quote, off);
		while (next > 0 && buf.charAt(next - 1) == '\\') {
			next = buf.indexOf(quote, next + 1);
		}
		return next;
	}

	/**
	 * The character right after "name=" is taken as the quote, and "" is returned when the
	 * attribute or its closing quote is missing. A quote is accepted as the end only once no "<%"
	 * is left open before it.
	 */
	private String getAttrValue(String sTag, String sAttrName) {
		String sMatcher = " " + sAttrName.toLowerCase() + "=";
		int iStart = sTag.toLowerCase().indexOf(sMatcher);
		if (iStart < 0) {
			return "";
		}

		iStart += sMatcher.length();
		char eqSymbol = sTag.charAt(iStart);
		String postTag = sTag.substring(iStart + 1);

		int nEndJspTag = -1;
		int nEndQuote = getNextQuoteIndex(postTag, eqSymbol, 0);
		if (nEndQuote < 0) {
			return "";
		}

		String sBeginJspTag = "<%";
		String sEndJspTag = "%_!_%"; // 之前已做过替换，将"%>"替换为"%_!_%"，既是为了避免该段，
										// 也方便后面调用前再次还原为"%>"

		// 判断属性值中是否包含"<%"和"%>"
		String sTmpAttrValue = postTag.substring(0, nEndQuote);
		if (sTmpAttrValue.indexOf(sBeginJspTag) == -1) {
			return sTmpAttrValue;
		}

		// 最后一个"<%"之后已有对应的"%_!_%"
		if (sTmpAttrValue.lastIndexOf(sBeginJspTag) < sTmpAttrValue
			.lastIndexOf(sEndJspTag)) {
			return sTmpAttrValue;
		}

		// 存在"<%"和"%_!_%"
		nEndJspTag = postTag.indexOf(sEndJspTag, nEndQuote);
		// For value="<%=a("x")%_!_%", the first quote found (before x) lies inside an open "<%".
		// The loop jumps past the next "%_!_%" to the following quote, finds no "<%" in between,
		// and returns <%=a("x")%_!_%, which getTranslate restores to <%=a("x")%>.
		while (nEndQuote > 0 && nEndJspTag > 0) {
			nEndQuote = getNextQuoteIndex(postTag, eqSymbol, nEndJspTag);
			if (nEndQuote < 0)
				return "";

			sTmpAttrValue = postTag.substring(nEndJspTag, nEndQuote);
			if (sTmpAttrValue.indexOf(sBeginJspTag) == -1) {
				return postTag.substring(0, nEndQuote);
			}

			nEndJspTag = postTag.indexOf(sEndJspTag, nEndQuote);
		}

		return "";
	}

	/**
	 * A match starting inside text already consumed by an outer block is skipped, so a nested
	 * WCMAnt:param tag becomes part of its parent's default text.
	 */
	private String blockTrans(String sBody) {
		Matcher mttr2 = m_pBlockWhere.matcher(sBody);
		StringBuffer sbRet2 = new StringBuffer();
		int iLastPos2 = 0;
		while (mttr2.find()) {
			int iParamStart = mttr2.start(); // 标签名开始下标
			if (iParamStart < iLastPos2)
				continue;
			sbRet2.append(sBody.substring(iLastPos2, iParamStart)); // 将前一个下标之前的部分先整个接收
			iLastPos2 = doBlock(mttr2, sBody, mttr2.group(1), sbRet2);
		}
		if (iLastPos2 < sBody.length())
			sbRet2.append(sBody.substring(iLastPos2));
		return sbRet2.toString();
	}

	/**
	 * Returns the body index where copying resumes. The closing tag is searched with the name
	 * exactly as written in the opening tag, so the search is case-sensitive. With no closing tag
	 * only the opening tag is emitted and scanning continues after it.
	 */
	private int doBlock(Matcher mttr2, String sBody, String sTag,
			StringBuffer sbRet2) {
		String sTagBegin = "<" + sTag;
		String sTagEnd = "</" + sTag + ">";
		int iOrigin = mttr2.end();
		String sRest = sBody.substring(iOrigin);
		int iBegin1 = indexOfStartTag(sRest, sTagBegin); // 下一个同名开始标签
		int iEnd1 = sRest.indexOf(sTagEnd); // 下一个同名结束标签
		if (iEnd1 < 0) {
			sbRet2.append(mttr2.group(0));
			return iOrigin;
		}
		if (iBegin1 < 0 || iEnd1 < iBegin1) {
			String sBlockText2 = getTranslate(mttr2.group(2), sRest.substring(
				0, iEnd1));
			sbRet2.append(mttr2.group(0)).append(sBlockText2).append(sTagEnd);
			return iOrigin + iEnd1 + sTagEnd.length();
		}
		// 存在嵌套的同名标签，按层数查找对应的结束标签
		int iScanPos1 = iBegin1 + sTagBegin.length();
		// Two levels are open: the matched tag and the nested one. For rest
		// a<span>b</span>c</span>, the closes drop the count to 1 then 0, ending at 23, so
		// "a<span>b</span>c" is translated.
		int iStack = 2;
		while (iStack > 0 && iScanPos1 >= 0) {
			String tmp = sRest.substring(iScanPos1);
			int i1 = indexOfStartTag(tmp, sTagBegin); // 下一个同名开始标签
			int i2 = tmp.indexOf(sTagEnd); // 下一个同名结束标签
			if (i2 < 0) {
				iScanPos1 = -1;
				break;
			}
			if (i1 < 0 || i2 < i1) {
				iStack --;
				iScanPos1 += i2 + sTagEnd.length();
			} else {
				iStack ++;
				iScanPos1 += i1 + sTagBegin.length();
			}
		}
		// -1 means the nesting never closed; the content is then left as it was.
		if (iScanPos1 > 0) {
			String sBlockText = getTranslate(mttr2.group(2), sRest.substring(
				0, iScanPos1 - sTagEnd.length()));
			sbRet2.append(mttr2.group(0)).append(sBlockText).append(sTagEnd);
			return iOrigin + iScanPos1;
		} else {
			sbRet2.append(mttr2.group(0));
			return iOrigin;
		}
	}

	// 查找名称完整匹配的开始标签
	private int indexOfStartTag(String html, String startTag) {
		int nIndex = html.indexOf(startTag);
		while (nIndex >= 0) {
			int nAfter = nIndex + startTag.length();
			if (nAfter >= html.length() || !Character.isLetterOrDigit(html.charAt(nAfter)))
				return nIndex;
			nIndex = html.indexOf(startTag, nAfter);
		}
		return -1;
	}

	Writer m_localePropsWriter = null;

	/**
	 * Opened once on first use and kept for the run; the recorded-key map is reset at the same
	 * moment.
	 */
	private Writer getLocalePropsWriter() throws IOException {
		String sProps = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang
				+ ".properties";
		if (m_localePropsWriter == null) {
			if (!new File(sProps).exists()) {
				CMyFile.makeDir(m_sRootPath + WEB_INF_CLASSES_LOCALE, true /* isCreate path */);
			}
			m_tmpTranParams = new HashMap();

			FileOutputStream os = new FileOutputStream(sProps);
			m_localePropsWriter = new OutputStreamWriter(os, "GBK");
		}
		return m_localePropsWriter;
	}

	private void closeLocalePropsWriter() throws IOException {
		if (m_localePropsWriter != null)
			m_localePropsWriter.close();
	}

	/**
	 * Static and read by the constructor, so main sets it before building any Localizer.
	 */
	static boolean m_recordLocaleProps = false;
	private Map m_tmpTranParams = null;

	private String getTranslate(String sKey, String sDflt) {
		// Masked JSP closes are restored, so both recorded text and the returned fallback contain
		// real "%>".
		sDflt = CMyString.showEmpty(sDflt).trim().replaceAll("\\%_\\!_\\%", "%>");
		if (m_recordLocaleProps)
			try {
				Writer pw = getLocalePropsWriter();
				// A repeated key is only reported, so the first occurrence's text is the one
				// written.
				String oldValue = (String) m_tmpTranParams.get(sKey.toUpperCase());
				if (oldValue != null)
					System.out.println(I18NMessage.get(Localizer.class,
						"Localizer.label1", "重复使用同一个变量:")
						+ sKey
						+ I18NMessage.get(Localizer.class,
							"Localizer.label2", ",旧值:")
						+ oldValue
						+ I18NMessage
							.get(Localizer.class, "Localizer.label3", ",新值:") + sDflt);
				else {
					pw.write(sKey);
					pw.write("=");
					// Each record must fit on one line for loadTranslates: "Save\n   file" is
					// written as "Save file".
					pw.write(sDflt.replaceAll("\\s*[\\r\\n]+\\s*", " "));
					pw.write("\n");
					m_tmpTranParams.put(sKey.toUpperCase(), sDflt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return CMyString.showNull((String) m_htTranslates.get(sKey
			.toUpperCase()), sDflt);
	}

	/**
	 * Application metadata is UTF-8; paths with /ext/ are GBK unless they contain /locale/ or
	 * "wcm" anywhere, root included; other xml and all jsp are GBK; everything else, html
	 * included, is UTF-8.
	 */
	private String genFileEncoding(String sFileName) {
		String sDfltEnc = "GBK";
		String sName = sFileName.replace('\\', '/');
		if (sName.indexOf("/metadata/application/") != -1) {
			return "UTF-8";
		}
		if (sName.indexOf("/ext/") != -1
				&& sName.indexOf("/locale/") == -1
				&& sName.indexOf("wcm") == -1) {
			return "GBK";
		}
		if (sName.endsWith(".xml"))
			return "GBK";
		if (!sName.endsWith(".jsp"))
			return "UTF-8";
		return sDfltEnc;
	}

	/**
	 * Root "/r", file "/r/app/js/a.js", language "en" gives "/r/app_en/js/a.js". This fixed name
	 * list is separate from m_arrToTransPaths, and the file must lie under the root.
	 */
	private String getToFileName(File oFile) {
		String sFileName = oFile.getAbsolutePath();
		String sSuffix = sFileName.substring(m_sRootPath.length());
		sSuffix = sSuffix.replace('\\', '/').replaceAll(
			"/(app|WCMV6|console|wcm61)/", "/$1_" + m_sLang + "/");
		return m_sRootPath + sSuffix.replace('/', File.separatorChar);
	}

	public static void mainTest(String sRoot, String sLang) {
		if (CMyString.isEmpty(sLang)) {
			return;
		}
		Localizer lzTmp = new Localizer(sRoot, sLang);
		// The wcm61 service directory's output becomes wcm61_<lang> through getToFileName.
		lzTmp.setToTransPaths(new String[] { "app", "console","WEB-INF/classes/trsconfig/service/wcm61" });
		try {
			lzTmp.localize();
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		String sRoot = "D:\\workspace\\sample.app\\media\\rc1\\runtime\\";
		String sLang = "en";// pt_BR,de,en,cn,es,fr
		// Arguments are root, a comma-separated language list and an optional "true" for
		// recording; once any argument is given, the second is required.
		if (args.length > 0) {
			sRoot = args[0];
			sLang = args[1];
		}

		Localizer.m_recordLocaleProps = (args.length > 2) ? "true".equalsIgnoreCase(args[2]) : false;
		if (CMyString.isEmpty(sLang)) {
			return;
		}
		String[] sLangs = sLang.split(","); 
		// Each language gets its own Localizer, so "en,fr" produces app_en and app_fr trees and,
		// when recording, separate en and fr properties files.
		for (int i = 0; i < sLangs.length; i++) {
			mainTest(sRoot, sLangs[i]);
		}
	}

}
