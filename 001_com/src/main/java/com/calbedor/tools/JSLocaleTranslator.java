/*
 * Walks a directory tree and looks at each accepted .js, .jsp, .html and .htm file. Quoted string
 * literals that contain CJK characters are replaced with text from a locale resource loaded
 * through JSLocaleProperties.load, and each file is written to the same relative path under an
 * output root. analyze drives analyzeDir, which filters with isAccept and hands files to
 * analyzeFile. For .js files the whole file is treated as script; for other files only the bodies
 * of script elements are. analyzeContent does the replacement, using getOptimizeKey to narrow the
 * lookup text and isInComment to skip literals in comments. Every accepted file is written, even
 * when nothing in it changed.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 将JavaScript文件中出现的中文以及JSP中出现在具有java或者JavaScript特征的地方（如javascript标签、包含&quot;或&apos;的地方）的中文改为语言变量
 */
public class JSLocaleTranslator {

	private static Logger logger = Logger.getLogger(JSLocaleTranslator.class);

	/**
	 * 分析JSP文件，找到其中script标签的正则表达式。matcher.group(1)为开始的script标签
	 * ，matcher.group(2)为script代码，matcher.group(3)为结束script标签
	 */
	private Pattern m_scriptRegExp = Pattern
			.compile("(?is)(<script[^>]*>)(.*?)(</script>)");

	/**
	 * 引号中含有中文的字符串的匹配正则表达式。matcher.group(1)为引号，matcher.group(2)为引号内的内容（可含有转义字符）
	 */
	private Pattern m_chineseJSRegExp = Pattern
			.compile("(?im)('|\")((?:[^'\"\\n\\\\]|\\\\'|\\\\\"|\\\\)*[\\u4e00-\\u9fbb]+(?:[^'\"\\n\\\\]|\\\\'|\\\\\"|\\\\)*)\\1");

	/**
	 * Matches when '<' or '>' sits between two CJK runs, as in "确定<br>取消".
	 */
	private Pattern m_tagInChineseRegExp = Pattern
			.compile("(?im)[\\u4e00-\\u9fbb]+.*[<>].*[\\u4e00-\\u9fbb]+");
	/**
	 * Finds a run that has no angle brackets and contains CJK; getOptimizeKey uses it to check
	 * whether exactly one such run exists.
	 */
	private Pattern m_noTagInChineseRegExp = Pattern
			.compile("[^<>]*[\\u4e00-\\u9fbb]+[^<>]*");

	/**
	 * 要分析的根目录
	 */
	private String m_sRootPath;

	/**
	 * 要分析的根目录的前缀路径
	 */
	private String m_sPrefixRootPath;

	/**
	 * 接受的扩展名
	 */
	private String[] m_aAcceptFileExt = { ".jsp", ".html", ".htm", ".js" };

	/**
	 * 语言资源文件中的词条映射（中文 -> 译文）
	 */
	private Map m_mapResult;
	/**
	 * Each file's path after m_sPrefixRootPath is appended here to form the destination.
	 */
	private String m_sOutputPath;

	/**
	 * 构造器
	 */
	public JSLocaleTranslator(String sRootPath, String sPrefixRootPath,
			String sJSLocaleFile, String sOutputPath) throws CMyException {
		// Both slash styles are converted to File.separatorChar before the trailing separator is
		// applied, so the prefix length used in writeFile lines up with absolute paths.
		m_sRootPath = CMyString.setStrEndWith(sRootPath.replace('/',
				File.separatorChar).replace('\\', File.separatorChar),
				File.separatorChar);
		m_sPrefixRootPath = CMyString.setStrEndWith(sPrefixRootPath.replace('/',
				File.separatorChar).replace('\\', File.separatorChar),
				File.separatorChar);
		m_sOutputPath = CMyString.setStrEndWith(sOutputPath.replace('/',
				File.separatorChar).replace('\\', File.separatorChar),
				File.separatorChar);

		// Keys are the trimmed quoted text (or its narrowed part), and values are the replacement
		// text.
		m_mapResult = JSLocaleProperties.load(sJSLocaleFile);
	}

	/**
	 * Takes four arguments: the source root, the prefix root, the resource file and the output
	 * root. With fewer, the usage text is logged and nothing runs.
	 */
	public static void main(String[] args) throws CMyException {
		if (args.length < 4) {
			StringBuffer sbInfo = new StringBuffer(200);
			sbInfo.append("指定的参数不符合要求，需要四个参数\n");
			sbInfo.append("第一个参数指定需要进行js中文替换的根目录：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/");
			sbInfo.append("\n第二个参数指定需要处理的根路径前缀路径：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/");
			sbInfo.append("\n第三个参数指定替换过程中需要用到的资源文件全路径：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties");
			sbInfo.append("\n第四个参数指定替换后文件存放的根目录：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo.append("E:/wcm65-en/");
			logger.error(sbInfo);
			return;
		}
		// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/
		// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/
		// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties
		// E:/wcm65-en/

		JSLocaleTranslator instance = new JSLocaleTranslator(args[0], args[1],
				args[2], args[3]);
		instance.analyze();
	}

	/**
	 * 执行分析操作
	 */
	public void analyze() throws CMyException {
		// The root itself goes through isAccept, so a root whose name ends in an excluded folder
		// name processes nothing.
		FileStore root = new FileService(m_sRootPath);
		analyzeDir(root);
	}

	/**
	 * 递归分析目录
	 */
	private void analyzeDir(FileStore oFile) throws CMyException {
		// A rejected directory skips its whole subtree.
		if (!isAccept(oFile)) {
			return;
		}
		if (oFile.isFile()) {
			analyzeFile(oFile);
			return;
		}
		FileStore[] aFiles = oFile.listFiles();
		for (int i = 0; i < aFiles.length; i++) {
			analyzeDir(aFiles[i]);
		}
	}

	/**
	 * 此文件或目录是否为要处理的文件或目录
	 */
	private boolean isAccept(FileStore oFile) {
		String sFileName = oFile.getName();
		if (oFile.isDirectory()) {
			// This is a suffix test, so a folder named "myeditor" is excluded as well.
			String[] excludeFolders = { ".svn", "CVS", "editor", "runtime" };
			for (int i = 0; i < excludeFolders.length; i++) {
				if (sFileName.endsWith(excludeFolders[i])) {
					return false;
				}
			}
			return true;
		} else {

			// 排除JS资源文件和JQuery文件
			String[] excludeFiles = { "_cn.js", "_en.js", "jquery" };
			for (int i = 0; i < excludeFiles.length; i++) {
				if (sFileName.indexOf(excludeFiles[i]) >= 0) {
					return false;
				}
			}
			// The extension check is case-sensitive, so "A.JS" is not processed.
			for (int i = 0; i < m_aAcceptFileExt.length; i++) {
				if (sFileName.endsWith(m_aAcceptFileExt[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 分析每个文件的内容
	 */
	private void analyzeFile(FileStore oFile) throws CMyException {
		String sFullFileName = oFile.getAbsolutePath();

		// 自动获取指定文件的语言编码
		String sEncoding = CharsetDetector.detect(sFullFileName);
		// 读取指定文件
		String sContent = CMyFile.readFile(sFullFileName, sEncoding);

		StringBuffer sbContent = new StringBuffer(sContent.length());

		logger.info("开始分析文件：" + sFullFileName);

		// Outside .js files, only text inside script elements is rewritten; markup is copied
		// unchanged.
		if (sFullFileName.endsWith(".js")) {
			sbContent.append(analyzeContent(sContent));
		} else {
			Matcher matcher = m_scriptRegExp.matcher(sContent);
			int nStart = 0;
			int nEnd = 0;
			while (matcher.find()) {
				nStart = matcher.start();
				// The text between the previous match and this one is copied through untouched.
				// nEnd then carries forward so that the remaining tail can be appended after the
				// loop.
				sbContent.append(sContent.substring(nEnd, nStart));
				nEnd = matcher.end();
				sbContent.append(matcher.group(1));
				String sJSCode = matcher.group(2);

				// 可能会存在这样的可能性<script></script>，此时jsCode长度为0，不需要进行处理
				if (sJSCode.length() > 0) {
					sbContent.append(analyzeContent(sJSCode));
				}
				sbContent.append(matcher.group(3));
			}
			if (nEnd < sContent.length()) {
				sbContent.append(sContent.substring(nEnd));
			}
		}
		writeFile(oFile, sbContent.toString());
	}

	/**
	 * 将转换结果写入到文件中
	 */
	private void writeFile(FileStore oFile, String sContent)
			throws CMyException {
		String sFileFullName = oFile.getAbsolutePath();
		// The source file's encoding is detected again and reused, so the output keeps the input's
		// detected encoding.
		String sEncoding = CharsetDetector.detect(sFileFullName);

		// The absolute path must begin with the prefix root. With prefix "/w/" and file
		// "/w/app/a.js", "app/a.js" is appended to the output root.
		String sRelativeFileName = sFileFullName.substring(m_sPrefixRootPath
				.length());
		String sDstFileName = m_sOutputPath + sRelativeFileName;
		CMyFile.writeFile(sDstFileName, sContent, sEncoding);
	}

	/**
	 * 深入到JS代码当中分析替换
	 */
	private String analyzeContent(String sContent) {
		StringBuffer sbContent = new StringBuffer(sContent.length());
		Matcher matcher = m_chineseJSRegExp.matcher(sContent);

		int nStart = 0;
		int nEnd = 0;
		// Each match is a whole quoted literal. Unmatched text between literals is copied as is.
		while (matcher.find()) {
			nStart = matcher.start();
			sbContent.append(sContent.substring(nEnd, nStart));
			nEnd = matcher.end();
			String sReplacedContent = matcher.group();
			String sChinese = matcher.group(2);

			// The narrowed key is looked up. If there is no translation, or the literal is in a
			// comment, the original literal is kept.
			String sOptimizeChinese = getOptimizeKey(sChinese);
			String sLocale = (String) m_mapResult.get(sOptimizeChinese);
			if (sLocale != null && !isInComment(sContent, nStart, nEnd)) {
				// Occurrences of the enclosing quote inside the translation are escaped first, so
				// the rebuilt literal stays closed.
				sLocale = CMyString.replaceStr(sLocale, matcher.group(1), "\\"
						+ matcher.group(1));
				// When only part of the literal was used as the key, that part is swapped for the
				// translation within the original text. For example, '<b>保存</b>' with 保存→Save
				// becomes '<b>Save</b>'.
				if (!sChinese.equals(sOptimizeChinese)) {
					sLocale = CMyString.replaceStr(sChinese, sOptimizeChinese,
							sLocale);
				}
				// The original quote character wraps the translated text; that quote character
				// is escaped inside the translation.
				sReplacedContent = matcher.group(1) + sLocale
						+ matcher.group(1);
			}
			sbContent.append(sReplacedContent);
		}
		// The text after the last literal is appended; with no matches this is the whole input.
		if (nEnd < sContent.length()) {
			sbContent.append(sContent.substring(nEnd));
		}
		return sbContent.toString();
	}

	/**
	 * 对JavaScript中的中文词条进行优化处理，如：
	 * 
	 * <pre>
	 *         var leaderName = $('#NOTIFYBOXOBJ').attr('LeaderName');
	 *         var title = "您正在发起一个由您指定审阅领导【"+leaderName+ "】的内部审批流程，请仔细阅读以下审批流程的信息：";
	 * </pre>
	 * 
	 * 此方法的处理不够准确，有可能本来需要处理的确没有得到处理。
	 * 
	 * @param sChineseKey
	 *            待处理的中文Key
	 * @return 经处理后得到的优化Key
	 */
	private String getOptimizeKey(String sChineseKey) {

		// 查看中文字符之间是否夹有html标签字符
		Matcher matcher = m_tagInChineseRegExp.matcher(sChineseKey);
		// 如果存在则直接返回待处理的Key
		if (matcher.find()) {
			// CJK on both sides of a tag, as in "确定<br>取消", is looked up as the whole literal.
			return sChineseKey;
		}

		// 查看去掉标签后的中文字符串是否只有一个
		matcher = m_noTagInChineseRegExp.matcher(sChineseKey);
		// If exactly one bracket-free CJK segment exists, it becomes the key. For "<b>保存</b>" the
		// first find gives "保存" and the second find fails, so "保存" is returned.
		if (matcher.find()) {
			String sNewKey = matcher.group();
			if (!matcher.find()) {
				return sNewKey;
			}
		}
		// The full text is used when no segment is found or more than one is.
		return sChineseKey;
	}

	/**
	 * 所处理的中文语句是否处理在注释当中，.js文件中不可能出现html注释，如果是.html文件一般不会多行注释（基本上均在script标签当中，所以
	 * 使用与JS代码中注释相同
	 * 
	 * @param sContent
	 *            内容
	 * @param nStartIndex
	 *            示例中文开始位置
	 * @param nEndIndex
	 *            示例中文结束位置
	 * @return 是否处于注释当中
	 */
	private boolean isInComment(String sContent, int nStartIndex, int nEndIndex) {
		// A "//" found after the last newline before the literal puts the literal in a line
		// comment. When there is no newline, nEnterStartPos is -1 and any earlier "//" counts.
		int nCommentStartPos = sContent.lastIndexOf("//", nStartIndex);
		int nEnterStartPos = sContent.lastIndexOf('\n', nStartIndex);
		if (nCommentStartPos > nEnterStartPos) {
			return true;
		}

		int nSP1 = sContent.lastIndexOf("/*", nStartIndex);
		if (nSP1 < 0) {
			return false;
		}
		if (nSP1 != 0) {
			while (nSP1 > 0 && sContent.charAt(nSP1 - 1) == '/') {
				nSP1 = sContent.lastIndexOf("/*", nSP1 - 1);
				if (nSP1 == -1) {
					return false;
				}
			}
		}
		int nSP2 = sContent.lastIndexOf("*/", nStartIndex);
		if (nSP1 > nSP2) {
			return true;
		}
		return false;
	}

}
