/*
 * Walks the configured subdirectories of a project root and writes a localized copy of each file
 * under a target root, rewriting only jsp, html and htm pages and copying every other file
 * unchanged. In a page, the text inside a tag marked WCMAnt:param and the attribute named by
 * WCMAnt:paramattr are replaced from a key table loaded from the root's locale properties file,
 * and a script tag marked WCMAnt:locale gets a src with the language filled in. When the static
 * record flag is set, the table stays empty, pages keep their text, and each key seen is collected
 * with that text and written, sorted, into the properties file. The flag is read by the
 * constructor, so it must be set before an instance is built.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OldLocalizer2 {
	/**
	 * Locale directory below the root; loading and recording both use it for the file named after
	 * the language.
	 */
	private static final String WEB_INF_CLASSES_LOCALE = "/WEB-INF/classes/wcm6-locale/";

	/**
	 * Language code: it names the properties file, replaces $locale$ in script sources, and stands
	 * in for zh_CN in login_dowith.jsp, where cn keeps zh_CN.
	 */
	String m_sLang = "cn"; // 本地化语言
	// 正则：捕获一段标签-variable
	static Pattern m_pBlockWhere = Pattern
			.compile("(?i)<(title|span|b|div|td|option|a|legend|button|label|noscript)\\b[^>]* WCMAnt:param=[\"']([^\"']*)[\"'][^>]*>");
	// 正则：捕获一段属性-variable
	static Pattern m_pAttrTrans = Pattern
			.compile("(?i)(<[^>]* WCMAnt:paramattr=[\"']([^\"':]*):([^\"':]*?)[\"']( [^>/]*)?)([\\s/\\s]?)>");
	// 翻译表：key-variable
	Hashtable m_htTranslates = new Hashtable();
	// 工程路径：source
	String m_sRootPath = "/wcm";
	/**
	 * Absolute output root; each output file keeps its path relative to m_sRootPath under this
	 * root.
	 */
	String m_sTargetPath = "";
	// 待翻译目录
	String m_arrToTransPaths[] = { "app", "console" };

	// Constructor
	public OldLocalizer2(String rootPath, String targetPath, String lang) {
		// Both roots are normalized to absolute paths with native separators, so getToFileName can
		// strip the root prefix by length from paths found during traversal.
		m_sRootPath = (new File(rootPath.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar))).getAbsolutePath();
		m_sTargetPath = (new File(targetPath.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar))).getAbsolutePath();
		m_sLang = lang;
		// In record mode the table is not loaded, so getTranslate always falls back to the text
		// already in the page.
		if (!m_recordLocaleProps)
			this.loadTranslates(); // 获取资源文件 , 用于变量的替换
	}

	public String[] getToTransPaths() {
		return m_arrToTransPaths;
	}

	/**
	 * Call before localize or localizeNew; the names are resolved relative to the root.
	 */
	public void setToTransPaths(String m_arrToTransPaths[]) {
		this.m_arrToTransPaths = m_arrToTransPaths;
	}

	// ---------------------通过查找wcm6-locale\<语言>.properties里面的对应的翻译---------- >>>>>>>>>>>>>>>>>>>>>>
	// 读取WEB-INF\classes\wcm6-locale\<语言>.properties到翻译表
	private void loadTranslates() {
		try {
			String sFileName = (m_sRootPath + WEB_INF_CLASSES_LOCALE
					+ m_sLang + ".properties").replace('/', File.separatorChar)
					.replace('\\', File.separatorChar); // [路径..../wcm6-locale/<语言>.properties]
			if (!(new File(sFileName).exists()))
				return;
			String sLocaleProps = CMyFile.readFile(sFileName, "GBK");
			// A trailing carriage return left by this split is removed by the trim below.
			String lines[] = sLocaleProps.split("\n(\r)?");
			for (int i = 0; i < lines.length; i++) {
				String sLine = lines[i].trim();
				if (sLine.length() == 0 || sLine.startsWith("#")
						|| sLine.indexOf("=") == -1)
					continue;
				int iIndex = sLine.indexOf('=');
				// Keys are upper-cased so lookups, which upper-case too, ignore case; the split is
				// at the first '=', so "a.b=x=y" gives key "A.B" and value "x=y", and a later
				// duplicate key overwrites an earlier one.
				m_htTranslates.put(sLine.substring(0, iIndex).toUpperCase(),
						sLine.substring(iIndex + 1));
			}
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}

	// ---------------------整体性的处理程序-------------------------- >>>>>>>>>>>>>>>>>>>>>>
	// 主调：将指定工程的所有app+console目录下的非二进制文件,按指定语言进行翻译
	public void localize() throws CMyException {
		// Failures during traversal are printed, not rethrown, and the finally block still writes
		// whatever was recorded before the failure.
		try {
			// Opening the writer first truncates the properties file and creates the map
			// getTranslate records into, so it must precede the traversal.
			if (m_recordLocaleProps)
				this.getLocalePropsWriter();
			localize1();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (m_recordLocaleProps) {
				try {
					// Entries are written only after the whole traversal, sorted
					// case-insensitively by key.
					writeLocale();
					this.closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void writeLocale() throws IOException {
		// Collections.sort is stable, so when a key was recorded twice with different text the
		// later value is written after the earlier one and wins when the file is loaded again.
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				String s1[] = (String[]) o1;
				String s2[] = (String[]) o2;
				return s1[0].compareToIgnoreCase(s2[0]);
			}
		});
		Writer w = this.getLocalePropsWriter();
		for (int i = 0, ii = list.size(); i < ii; i++) {
			String s[] = (String[]) list.get(i);
			w.write(s[0]);
			w.write("=");
			// Line breaks inside a value are collapsed to one space so every entry stays on a
			// single line.
			w.write(s[1].replaceAll("[\r\n]+", " "));
			w.write("\n");
		}
	}

	// 经过比较,将修改过的文件按指定语言进行翻译
	public void localizeNew(Date date) throws CMyException {
		// Same flow as localize, but only files modified at or after the given date are processed;
		// a null date processes all of them.
		try {
			if (m_recordLocaleProps)
				this.getLocalePropsWriter();
			localizeNew1(date);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (m_recordLocaleProps) {
				try {
					writeLocale();
					this.closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 副调：将指定工程的所有app+console目录下的非二进制文件,按指定语言进行翻译
	public void localize1() throws CMyException {
		for (int i = 0; i < m_arrToTransPaths.length; i++)
			localizePath(new File(m_sRootPath + File.separatorChar
					+ m_arrToTransPaths[i]));
	}

	// 副调
	public void localizeNew1(Date date) throws CMyException {
		for (int i = 0; i < m_arrToTransPaths.length; i++)
			localizePathNew(new File(m_sRootPath + File.separatorChar
					+ m_arrToTransPaths[i]), date);
	}

	// 遍历指定工程,并将所有非二进制文件进行转换
	public void localizePath(File oPath) throws CMyException {
		if (oPath.isDirectory()) {
			File files[] = oPath.listFiles();
			for (int i = 0; i < files.length; i++)
				localizePath(files[i]);
		} else
			localizeFile(oPath, getToFileName(oPath));
	}

	// 遍历指定工程,将指定修改时间之后修改过的文件进行转换
	private void localizePathNew(File oPath, Date dModel) throws CMyException {
		if (dModel == null) {
			localizePath(oPath);
			return;
		}
		if (oPath.isDirectory()) {
			File files[] = oPath.listFiles();
			for (int i = 0; i < files.length; i++)
				localizePathNew(files[i], dModel);
		} else if (oPath.lastModified() >= dModel.getTime())
			localizeFile(oPath, getToFileName(oPath));
	}

	// 将待处理文件源文件oFrom进行语言化后，更新至oTo目录下，对于非页面文件，则进行纯粹的copy
	public void localizeFile(File oFrom, String sToPath) throws CMyException {
		String sFromPath = oFrom.getAbsolutePath();
		// Page extensions are a subset of the text ones, so js, css, xml and all other files are
		// copied unchanged and only jsp, html and htm are rewritten.
		if (isBinaryFile(sFromPath) || !isPageFile(sFromPath)) { // 二进制文件 || 非jsp,html,htm后缀文件,直接copy
			CMyFile.copyFile(sFromPath, sToPath, true, true);
			return;
		}

		System.out.println("----------From :" + sFromPath);
		System.out.println(">>>>>>>>>>>>To :" + sToPath);
		String sFileEncode = this.genFileEncoding(sFromPath);
		String sContent = CMyFile.readFile(sFromPath, sFileEncode);
		// Every "%>" is masked because the tag patterns treat '>' as the end of a tag; an
		// attribute such as value="<%=x%>" would otherwise end the match early. getAttrValue and
		// getTranslate know the mask, and it is restored after all passes.
		sContent = sContent.replaceAll("\\%>", "%_!_%");
		sContent = this.blockTrans(sContent);
		// Runs on the block pass's output, so an opening tag kept by blockTrans still has its
		// paramattr handled.
		sContent = this.attrTrans(sContent);
		sContent = this.scriptLocalize(sContent);
		sContent = sContent.replaceAll("\\%_\\!_\\%", "%>");
		// Every quoted "zh_CN" in this page becomes the target locale, e.g. with language en it
		// becomes "en".
		if (sFromPath.endsWith("login_dowith.jsp")) {
			sContent = sContent.replaceAll("\"zh_CN\"",
					"\"" + ("cn".equalsIgnoreCase(m_sLang) ? "zh_CN" : m_sLang)
							+ "\"");
		}
		// The output uses the same encoding chosen for reading.
		CMyFile.writeFile(sToPath, sContent, sFileEncode);
	}

	// 当文件内容包含了Wcm中对脚本本地化处理的特殊标签<script WCMAnt:locale="..." ..>.
	// 通过正则匹配出特殊标签,并将locale的值予以回填到src中
	// -------------------------------------------------------------------------
	static Pattern m_pScriptLocale = Pattern
			.compile("(?i)(<script(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?: [^>]*)?)>");

	/**
	 * Group 1 is the script tag without its closing '>', group 2 the locale attribute's value. Any
	 * existing src is removed and a new one appended, e.g. WCMAnt:locale="js/$locale$/a.js" with
	 * language en gives src="js/en/a.js". Text between and after matches is copied as is.
	 */
	private String scriptLocalize(String sContent) {
		Matcher m = m_pScriptLocale.matcher(sContent);
		StringBuffer sb = new StringBuffer();
		int iPos = 0;
		while (m.find()) {
			sb.append(sContent.substring(iPos, m.start()));
			// [m] 1.<script .... WCMAnt:locale="uedit../locale/$locale$/wcmeditor.js">
			// [m] 2.uedit../locale/$locale$/wcmeditor.js
			String sValue = m.group(2).replaceAll("(?i)\\$locale\\$", m_sLang);
			sb.append(m.group(1).replaceAll("(?i) src=[\"'][^\"']*[\"']", ""));
			sb.append(" src=\"");
			sb.append(sValue);
			sb.append("\">");
			iPos = m.end();
		}
		if (iPos < sContent.length())
			sb.append(sContent.substring(iPos));
		return sb.toString();
	}

	// 替换路径
	private String replacePaths(String sContent) {
		if (m_arrToTransPaths == null || m_arrToTransPaths.length == 0)
			return sContent;
		return sContent.replaceAll("/("
				+ CMyString.join(m_arrToTransPaths, "|") + ")/", "/$1_"
				+ m_sLang + "/");
	}

	// 是否文本文件
	private boolean isTxtFile(String sFile) {
		// The greedy pattern takes the text after the last dot; with no dot the whole path is
		// compared, so the file counts as binary.
		String sExt = sFile.replaceFirst("^.*\\.([^\\.]*)", "$1").toLowerCase();
		return "jsp".equals(sExt) || "html".equals(sExt)
				|| "htm".equals(sExt) || "js".equals(sExt)
				|| "css".equals(sExt) || "xml".equals(sExt);
	}

	// 是否二进制文件,非以上文本类型,都当作二进制文件
	private boolean isBinaryFile(String sFile) {
		return !isTxtFile(sFile);
	}

	// 是否页面文件(jsp,html,htm)
	private boolean isPageFile(String sFile) {
		String sExt = sFile.replaceFirst("^.*\\.([^\\.]*)", "$1").toLowerCase();
		return "jsp".equals(sExt) || "html".equals(sExt)
				|| "htm".equals(sExt);
	}

	// 属性转换 WCMAnt:paramattr=\".\"
	private String attrTrans(String sContent) {
		// Groups: 1 is the tag up to its end, without '>' and group 5; 2 the attribute name; 3 the
		// key, which may not contain ':'; 5 an optional single slash or whitespace before '>'.
		// E.g. <a WCMAnt:paramattr="title:tip_x" title="Edit"> with TIP_X=Modifier in the table
		// becomes <a WCMAnt:paramattr="title:tip_x" title="Modifier">.
		Matcher m = m_pAttrTrans.matcher(sContent);
		StringBuffer sb = new StringBuffer();
		int iPos = 0;
		while (m.find()) {
			sb.append(sContent.substring(iPos, m.start()));
			// text=title
			// value=wcm:tip_enableuser
			// full=WCMAnt:paramattr=\"title:wcm:tip_enableuser\"
			// lastcover=>
			String sAttr = m.group(2);
			// With no translation, the value already in the tag is the fallback.
			String sVal = getTranslate(m.group(3), getAttrValue(m.group(1), sAttr));
			if (sVal != null) {
				// The old quoted attribute is removed before the new value is appended, so the tag
				// never carries it twice.
				sb.append(m.group(1).replaceAll(
						"(?i) " + sAttr + "=[\"'][^\"']*[\"']", ""));
				sb.append(" ");
				sb.append(sAttr);
				sb.append("=\"");
				sb.append(sVal);
				sb.append("\"");
				sb.append(m.group(5));
				sb.append(">");
			} else
				sb.append(m.group(0));
			iPos = m.end();
		}
		if (iPos < sContent.length())
			sb.append(sContent.substring(iPos));
		return sb.toString();
	}

	/**
	 * Skips quotes preceded by a backslash; a quote at index 0 is taken as is, and -1 means none
	 * was found.
	 */
	private int getNextQuoteIndex(String str, char chQuote, int iBeginIndex) {
		int iIndex = str.indexOf(chQuote, iBeginIndex);
		while (iIndex > 0 && str.charAt(iIndex - 1) == '\\')
			iIndex = str.indexOf(chQuote, iIndex + 1);
		return iIndex;
	}

	// 从匹配段中获取属性值
	private String getAttrValue(String sTag, String sAttr) {
		String sKey = " " + sAttr.toLowerCase() + "=";
		int iKey = sTag.toLowerCase().indexOf(sKey);
		if (iKey < 0)
			return "";
		int iValBegin = iKey + sKey.length();
		char chQuote = sTag.charAt(iValBegin);
		sTag = sTag.substring(iValBegin + 1);
		int iValEnd = getNextQuoteIndex(sTag, chQuote, 0);
		if (iValEnd < 0)
			return ""; // 没有后引号，无法处理
		String kp = "<%", kp2 = "%_!_%";
		String sVal = sTag.substring(0, iValEnd);
		// The value is complete when it has no "<%" or its last "<%" is closed by a masked "%>".
		if (sVal.indexOf(kp) == -1 || sVal.lastIndexOf(kp) < sVal
				.lastIndexOf(kp2)) // 标签开始关键字之后没有关键字
			return sVal;

		// Otherwise the quote found lies inside a scriptlet: from each following masked close, the
		// next quote is tried until the span between them has no "<%". E.g. for
		// title="<%=a("x")%>", the first quote sits before x, and the value found is
		// <%=a("x")%_!_%.
		int i2 = sTag.indexOf(kp2, iValEnd);
		while (iValEnd > 0 && i2 > 0) {
			iValEnd = getNextQuoteIndex(sTag, chQuote, i2);
			if (iValEnd < 0)
				return "";
			sVal = sTag.substring(i2, iValEnd);
			if (sVal.indexOf(kp) == -1) // 只有中间有关键字
				return sTag.substring(0, iValEnd);
			i2 = sTag.indexOf(kp2, iValEnd);
		}
		return "";
	}

	// 标签翻译程序
	private String blockTrans(String sContent) {
		// doBlock appends the opening tag, the translated inner text and the closing tag, and
		// returns the index in sContent just past what it consumed.
		Matcher m = m_pBlockWhere.matcher(sContent);
		StringBuffer sb = new StringBuffer();
		int iPos = 0;
		while (m.find()) {
			int iStart = m.start();
			// Matches that start inside text already consumed, such as a marked tag nested in a
			// translated block, are skipped.
			if (iStart < iPos)
				continue;
			sb.append(sContent.substring(iPos, iStart));
			iPos = doBlock(m, sContent, m.group(1), sb);
		}
		if (iPos < sContent.length())
			sb.append(sContent.substring(iPos));
		return sb.toString();
	}

	// 查找名称完整匹配的开始标签
	private int indexOfStartTag(String html, String startTag) {
		// A hit counts only when the next character is not a letter or digit, so "<b" matches
		// "<b>" but not "<br>".
		int nIndex = html.indexOf(startTag);
		while (nIndex >= 0) {
			int nAfter = nIndex + startTag.length();
			if (nAfter >= html.length() || !Character.isLetterOrDigit(html.charAt(nAfter)))
				return nIndex;
			nIndex = html.indexOf(startTag, nAfter);
		}
		return -1;
	}

	// 核实标签值
	private int doBlock(Matcher m, String sContent, String sTag,
			StringBuffer sb) {
		// Searches run on a lower-cased copy of the rest of the page, but the inner text is cut
		// from the original, so its case is kept.
		String sBegin = "<" + sTag.toLowerCase();
		String sEnd2 = "</" + sTag.toLowerCase() + ">";
		int iTagEnd = m.end(), iIndex = iTagEnd;
		sContent = sContent.substring(iTagEnd);
		String ss = sContent.toLowerCase();
		int i1 = indexOfStartTag(ss, sBegin);
		int i2 = ss.indexOf(sEnd2);
		// With no closing tag, only the opening tag is emitted and scanning resumes right after
		// it.
		if (i2 < 0) {
			sb.append(m.group(0));
			return iTagEnd;
		}

		if (i1 >= 0 && i2 >= i1) { // 存在嵌套情况
			// The count starts at 2 for the outer tag plus the inner one already found; each
			// further opening before the next close adds one, each close removes one. For a marked
			// div with rest "a<div>b</div>c</div>", xxiIdx goes 5, 13, 20, and the inner text is
			// "a<div>b</div>c".
			int iNest = 2, xxiIdx = i1 + sBegin.length();
			while (iNest > 0 && xxiIdx >= 0) {
				String sRest = ss.substring(xxiIdx);
				i1 = indexOfStartTag(sRest, sBegin);
				i2 = sRest.indexOf(sEnd2);
				if (i2 < 0) {
					xxiIdx = -1;
					break;
				} else if (i1 >= 0 && i2 >= i1) {
					iNest++;
					xxiIdx += i1 + sBegin.length();
				} else {
					iNest--;
					xxiIdx += i2 + sEnd2.length();
				}
			}
			// xxiIdx stays positive only when the nesting balanced; otherwise just the opening tag
			// is kept.
			if (xxiIdx > 0) {
				String sValue1 = getTranslate(m.group(2), sContent.substring(0,
						xxiIdx - sEnd2.length()));
				sb.append(m.group(0));
				sb.append(sValue1);
				sb.append(sEnd2);
				return iIndex + xxiIdx;
			}
			sb.append(m.group(0));
			return iTagEnd;
		}
		// With no nested opening before the first close, the inner text is everything up to that
		// close.
		String sValue = getTranslate(m.group(2), sContent.substring(0, i2));
		sb.append(m.group(0));
		sb.append(sValue);
		sb.append(sEnd2);
		return iIndex + i2 + sEnd2.length();
	}

	/**
	 * Opened once, lazily, truncating the properties file; writeLocale reuses it and it is closed
	 * at the end of a run.
	 */
	Writer m_localePropsWriter = null;

	private Writer getLocalePropsWriter() throws IOException {
		String sFileName = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang
				+ ".properties";
		if (m_localePropsWriter == null) {
			if (!(new File(sFileName).exists()))
				CMyFile.makeDir(m_sRootPath + WEB_INF_CLASSES_LOCALE, true);
			// The record map is created only together with the writer, so recording depends on the
			// writer having been opened first.
			m_tmpTranParams = new HashMap();
			m_localePropsWriter = new OutputStreamWriter(new FileOutputStream(
					sFileName), "GBK");
		}
		return m_localePropsWriter;
	}

	private void closeLocalePropsWriter() throws IOException {
		if (m_localePropsWriter != null)
			m_localePropsWriter.close();
	}

	// 是否记录翻译参数到资源文件
	static boolean m_recordLocaleProps = false;
	/**
	 * Upper-cased key to the last text recorded for it, used to detect reuse of a key.
	 */
	private Map m_tmpTranParams = null;
	/**
	 * Entries of key as written and text, in the order recorded, including a repeat when a key
	 * reappears with different text.
	 */
	private List list = new ArrayList();

	// 获取翻译后结果，key-translate
	private String getTranslate(String sKey, String sDefault) {
		// The fallback is trimmed and unmasked, so even an untranslated block loses its
		// surrounding whitespace.
		String s = CMyString.showEmpty(sDefault).trim().replaceAll(
				"\\%_\\!_\\%", "%>");
		// A new key is recorded; a known key (ignoring case) with text that differs beyond case
		// prints a warning and is recorded again; identical text, such as "Save" and then "save",
		// is ignored.
		if (m_recordLocaleProps) {
			try {
				String sOld = (String) m_tmpTranParams.get(sKey.toUpperCase());
				if (sOld != null) {
					if (!sOld.equalsIgnoreCase(s)) {
						System.out
								.println(I18NMessage
										.get(
												Localizer2.class,
												"Localizer2.label1",
												I18NMessage
														.get(
																Localizer2.class,
																"Localizer2.label1",
																"重复使用同一个变量:"))
										+ sKey
										+ I18NMessage
												.get(
														Localizer2.class,
														"Localizer2.label2",
														I18NMessage
																.get(
																		Localizer2.class,
																		"Localizer2.label2",
																		",旧值:"))
										+ sOld
										+ I18NMessage
												.get(
														Localizer2.class,
														"Localizer2.label3",
														I18NMessage
																.get(
																		Localizer2.class,
																		"Localizer2.label3",
																		",新值:"))
										+ s);
						m_tmpTranParams.put(sKey.toUpperCase(), s);
						list.add(new String[] { sKey, s });
					}
				} else {
					m_tmpTranParams.put(sKey.toUpperCase(), s);
					list.add(new String[] { sKey, s });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The table value for the upper-cased key wins; otherwise the fallback text is returned.
		return CMyString.showNull((String) m_htTranslates.get(sKey
				.toUpperCase()), s);
	}

	// 生成文件编码,基于路径区分,
	private String genFileEncoding(String sPath) {
		String sDefEnc = "GBK";
		sPath = sPath.replace('\\', '/');
		// The first matching rule wins, e.g. /x/metadata/application/a.jsp is UTF-8,
		// /app/ext/foo/a.html is GBK, /app/a.html is UTF-8 and /app/a.jsp is GBK.
		if (sPath.indexOf("/metadata/application/") != -1)
			return "UTF-8";
		else if (sPath.indexOf("/ext/") != -1 && sPath.indexOf("/locale/") == -1
				&& sPath.indexOf("wcm") == -1)
			return "GBK";
		else if (sPath.endsWith(".xml"))
			return "GBK";
		else if (!sPath.endsWith(".jsp"))
			return "UTF-8";
		else
			return sDefEnc;
	}

	// 获取待输出文件名
	private String getToFileName(File oFile) {
		String sFile = oFile.getAbsolutePath();
		// Every traversed path begins with m_sRootPath, e.g. root /r, target /t and file
		// /r/app/a.jsp give /t/app/a.jsp.
		return m_sTargetPath + sFile.substring(m_sRootPath.length());
	}

	// 主调程序：指定相关目录路径和要处理的语言
	public static void mainTest(String args1, String args2, String args3) {
		String sRootPath = args1; // 工程目录
		String sTargetPath = args2; // 待输出目录
		String sLang = args3; // 翻译目标语言
		if (CMyString.isEmpty(sLang))
			return; // 未指定语言，返回

		OldLocalizer2 oLoc = new OldLocalizer2(sRootPath, sTargetPath, sLang);
		// Narrows the walk to the app directory only.
		oLoc.setToTransPaths(new String[] { "app" }); // [app]

		try {
			oLoc.localize(); // 处理所有文件
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}

	// 主程序：指定相关目录路径和要处理的语言
	public static void main(String args[]) {
		String sRootPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime\\wcm\\";// 工程目录
		String sTargetPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime2\\wcm\\";// 待输出目录
		String sLang = "en";// 翻译目标语言
		// When any argument is given, the first three are all required: root, target and language.
		if (args.length > 0) {
			sRootPath = args[0];
			sTargetPath = args[1];
			sLang = args[2];
		}

		// The optional fourth argument "true" turns on record mode; it is set before any instance
		// is built because the constructor reads it.
		m_recordLocaleProps = args.length > 3 ? "true".equalsIgnoreCase(args[3])
				: false;

		if (CMyString.isEmpty(sLang))
			return; // 未指定语言，返回
		// A comma-separated list runs one full pass per language, each with a new instance and its
		// own properties file.
		String langs[] = sLang.split(",");
		for (int i = 0; i < langs.length; i++) {
			mainTest(sRootPath, sTargetPath, langs[i]);
		}
	}
}
