package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.DebugTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <p>
 * 文件名称： LocaleAnalyzer.java
 * </p>
 * <p>
 * 功能说明： 文件字符处理工具，分析处理过程中需要做翻译处理的文件字符（中文字符）。 分析得到的字符放置于资源语言处理文件中，便于翻译时使用
 * </p>
 * <p>
 * 使用说明： 运行main方法，指定两个必须的参数和一个可选的参数 第一个参数(必须)：文件分析的根目录全路径。 第二个参数(必须)：生成的资源文件全路径。 第三个参数(可选)需要分析的文件类型，
 * 默认类型为：.jsp,.html,.htm,.js
 * </p>
 * <p>
 * 如何分析：
 * 一：获取需要分析的目录和文件。
 * 二：读取目录下符合要求的文件，获取文件中出现的中文字符（通过正则表达式 pattern = Pattern.compile("([\u4e00-\u9fbb])")）
 * 三：将文件中得到的中文字符，通过（ILocaleChecker子类）判断是否含有需要国际化的信息，否，则不做处理
 * ；是，则放入结果缓存（StringBuffer）中。 四：将缓存中的结果信息 获取的中文字符所在的文件全路径 中文字符所在行数 所在行内容 输出到指定的文件中。
 * </p>
 */
public class LocaleAnalyzer {
	/**
	 * The Constant logger.
	 */
	private static Logger logger = Logger.getLogger(LocaleAnalyzer.class);

	/**
	 * 字符匹配格式
	 */
	private static Pattern chinesePattern = Pattern
			.compile("([\u4e00-\u9fbb])");

	/**
	 * 处理的根目录
	 */
	private String m_sRootPath;

	/**
	 * 输出文件目录地址
	 */
	private String m_sOutputFile;

	/**
	 * 文件检查器。非中文国际化项的时候进行判断。
	 */
	private ILocaleChecker[] m_oLocaleCheckers;

	/**
	 * 缓存结果信息
	 */
	private StringBuffer m_sbResult;

	/**
	 * 文件类型规范
	 */
	private String[] m_sFileType = { ".jsp", ".html", ".htm", ".js" };

	/**
	 * Instantiates a new locale analyzer.
	 * 
	 * @param rootPath
	 *            the root path
	 * @param outputFile
	 *            the output file
	 * @param fileTypes
	 *            the file types
	 */
	public LocaleAnalyzer(String rootPath, String outputFile, String fileTypes) {
		// The root is made absolute once here, so every path that isAccept later tests is absolute
		// and built with the platform separator.
		m_sRootPath = new File(rootPath.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar)).getAbsolutePath();
		// Only the separators are normalised; a relative output path is resolved against the
		// working directory when the file is written.
		m_sOutputFile = outputFile.replace('/', File.separatorChar).replace(
				'\\', File.separatorChar);
		// A null or empty list keeps the default extensions; a given list is split on commas
		// exactly, so ".jsp, .js" yields " .js", which no path ends with.
		if (CMyString.isEmpty(fileTypes)) {
			return;
		}
		m_sFileType = fileTypes.split(",");
	}

	/**
	 * <p>
	 * 功能描述：主方法入口
	 * </p>
	 * 
	 * @param args
	 *            the arguments
	 * @throws CMyException
	 *             the c my exception
	 */
	public static void main(String[] args) throws CMyException {
		if(args.length<2) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("指定的参数不符合要求，需要两个参数\n");
			sb.append("第一个参数指定需要处理的目录：\n");
			sb.append("\t\t如：\n");
			sb.append("E:/MyWorkspace/TRS.WCM.V6.1.Std/SourceCode/WebApp/app");
			sb.append("\n第二个参数指定生成的资源文件全路径：\n");
			sb.append("\t\t如：\n");
			sb.append("E:/localeAnalyzer.txt");
			logger.error(sb);
			return;
		}
		LocaleAnalyzer analyzer = new LocaleAnalyzer(args[0], args[1],
				args.length > 2 ? args[2] : null);
		analyzer.analyze();
	}
	/**
	 * 主方法
	 * @throws CMyException
	 *             the c my exception
	 */
	public void analyze() throws CMyException {
		DebugTimer debugTimer = new DebugTimer();
		debugTimer.start();
		
		// The buffer is recreated on each call, so a second analyze() writes only that run's
		// results.
		m_sbResult = new StringBuffer(500);
		analyzeDir(new File(m_sRootPath));
		CMyFile.writeFile(m_sOutputFile, m_sbResult.toString());
		
		debugTimer.stop();
		logger.info("此次分析共用时[" + debugTimer.getTime() + "]ms");
	}
	/**
	 * <p>
	 * 功能描述：递归处理指定的路径及其子文件
	 * </p>
	 * 
	 * @param file
	 *            the file
	 */
	private void analyzeDir(File file) {
		// 检查当前文件是否允许被处理
		if (!isAccept(file)) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles() returns null for an unreadable directory, and this loop would then
			// throw.
			for (int i = 0; i < files.length; i++) {
				analyzeDir(files[i]);
			}
		} else {
			analyzeFile(file);
		}
	}

	/**
	 * <p>
	 * 功能描述：检查当前文件是否合法
	 * </p>
	 * 
	 * @param file
	 *            the file
	 * @return true, if is accept
	 */
	private boolean isAccept(File file) {
		// Only the lower-cased path from the root's own name onward is tested, so the root's
		// ancestors do not affect the substring rules below.
		String path = file.getAbsolutePath().substring(
				m_sRootPath.length() - new File(m_sRootPath).getName().length()).toLowerCase();	
		if (file.isDirectory()) {
			if (path.endsWith(".svn") || path.endsWith("cvs")) {
				return false;
			}
			// 剔除多国言语言处理部分
			if (path.indexOf("locale") >= 0) {
				return false;
			}
			if (path.indexOf("lang") >= 0) {
				return false;
			}
			if (path.indexOf("easyexample") >= 0) {
				return false;
			}
			if (path.indexOf("metaresource") >= 0) {
				return false;
			}
			if (path.indexOf("video") >= 0) {
				return false;
			}
			if (path.indexOf("39") >= 0) {
				return false;
			}
			// Both suffix checks return the same result as the final return and change nothing.
			if (path.endsWith("special")) {
				return true;
			}
			if (path.endsWith("stat")) {
				return true;
			}
			return true;
		}
		// 非多国语言处理文件
		if (path.endsWith("cn.js") || path.endsWith("en.js")) {
			return false;
		}
		// Extensions are compared as given against the lower-cased path, so an upper-case entry in
		// m_sFileType never matches.
		for (int i = 0; i < m_sFileType.length; i++) {
			if (path.endsWith(m_sFileType[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * 功能描述：处理当前文件
	 * </p>
	 * 
	 * @param file
	 *            the file
	 */
	private void analyzeFile(File file) {
		String fileName = file.getAbsolutePath();
		String charSet = CharsetDetector.detect(fileName);
		BufferedReader biu = null;
		try {
			// The whole file is read once with the detected charset and handed to every checker as
			// context; the line reader below uses the same charset so offsets line up.
			String content = CMyFile.readFile(fileName, charSet);
			Matcher matcher = null;
			String line = null;
			int indexInFile = 0;
			int lineIndex = 0;
			// Each line is taken to end in one character; with CRLF endings indexInFile drifts one
			// short per line, e.g. after three lines the offset is 3 too low.
			int LN = "\n".length();
			biu = new BufferedReader(new InputStreamReader(new FileInputStream(file), charSet));
			for (line = biu.readLine(); line != null; line = biu.readLine()) {
				lineIndex++;
				matcher = chinesePattern.matcher(line);
				
				// Only the first Chinese character of a line is considered, so a line is reported
				// at most once.
				if (matcher.find()) {
					int end = matcher.start();
					LocaleInfo oInfo = new LocaleInfo();
					oInfo.setContent(content);
					oInfo.setFileName(fileName);
					oInfo.setIndexInContent(indexInFile + end);
					oInfo.setIndexInLine(end);
					// The line is lower-cased before the checkers see it, so checker flags must be
					// matched in lower case.
					oInfo.setLine(line.toLowerCase());
					// 判断当前数据是否可接受。
					if (!accept(oInfo)) {
						m_sbResult.append(fileName).append("\n");
						m_sbResult.append(lineIndex).append(":");
						m_sbResult.append(line).append("\n\n");
					}
				}
				indexInFile += line.length() + LN;
			}
		} catch (Exception e) {
			// A failing file is printed and skipped; the walk goes on with the remaining files.
			e.printStackTrace();
		} finally {
			if (biu != null) {
				try {
					biu.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * <p>
	 * 功能描述：判断当前中文字符，所在的行是否需要国际化
	 * </p>
	 * 
	 * @param aInfo
	 *            the a info
	 * @return true, if successful
	 */
	private boolean accept(LocaleInfo aInfo) {
		ILocaleChecker[] localeCheckers = getLocaleCheckers();
		// Checkers run in array order and the first acceptance wins, so cheaper or broader
		// checkers placed earlier short-circuit later ones.
		for (int i = 0; i < localeCheckers.length; i++) {
			// 任一检查器接受即直接返回。
			if (localeCheckers[i].accept(aInfo))
				return true;
		}
		return false;
	}

	/**
	 * <p>
	 * 功能描述：获取当前使用中文检查器
	 * </p>
	 * 
	 * @return the locale checkers
	 */
	private ILocaleChecker[] getLocaleCheckers() {
		// The checkers are built on first use and reused for every line of every file.
		if (m_oLocaleCheckers == null) {
			m_oLocaleCheckers = new ILocaleChecker[] {
					new LocaleServerLocaleChecker(),
					new wcmLANGLocaleChecker(), new FCKLANGLocaleChecker(),
					new ScriptLineCommentLocaleChecker(),
					new WCMAntParamLocaleChecker(),
					new BlockCommentLocaleChecker(),
					new HTMLCommentLocaleChecker(),
					new JSPCommentLocaleChecker(), new StyleLocaleChecker() };
		}
		return m_oLocaleCheckers;
	}
}
