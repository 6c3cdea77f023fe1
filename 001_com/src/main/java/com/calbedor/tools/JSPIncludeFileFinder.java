/*
 * Lists the .jsp files under a root whose bare name is named as a static include target by some
 * .jsp under the same root, and writes one name per line to an output file. analyzeFolder walks
 * the tree. For each file it finds, isIncludInFolder walks the whole tree again from the root and
 * asks isIncludeInFile whether any file includes that name. getIncludeFiles caches the extracted
 * include names per absolute path in m_FileContentMapping, so each file is read once despite the
 * nested walks. Matching is by bare name only, so an a.jsp in any folder counts as included when
 * some file includes any a.jsp.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 如何找到某个jsp文件被File类型包含的情况
 * 
 */
public class JSPIncludeFileFinder {

	/**
	 * 需要分析的JSP文件根目录
	 */
	private String m_sRootPath;

	/**
	 * 分析结果写入的文件
	 */
	private String m_sOutputFileName;

	/**
	 * JSP文件中找到包含文件的示例：<br>
	 * 1、&lt %@ include file="/console/include.jsp" %&gt <br>
	 * 2、&lt;&#064;include file="/WCMLib/include.jsp" %&gt <br>
	 * 3、&lt%@    include file="include.jsp" %&gt <br>
	 */
	private Pattern m_IncludeRegExp = Pattern
			.compile("(?im)<%@ *include.*?file=.*?\".*?([a-zA-Z_0-9]+\\.jsp)\".*?%>");

	/**
	 * jsp文件名以及返回包含的jsp文件名的List集合
	 */
	private Map m_FileContentMapping = new HashMap();

	/**
	 * jsp文件过滤器
	 */
	private FileStoreFilter jspFileFilter = new FileStoreFilter() {
		// Directories pass so that the walks can recurse; files pass only with the case-sensitive
		// ".jsp" suffix.
		public boolean accept(FileStore pathname) {
			return pathname.isDirectory() || pathname.getName().endsWith(".jsp");
		}
	};

	/**
	 * 构造器
	 */
	public JSPIncludeFileFinder(String sRootPath, String sOutputFileName) {
		m_sRootPath = sRootPath;
		m_sOutputFileName = sOutputFileName;
	}

	/**
	 * 执行分析操作
	 */
	public void analyze() throws CMyException {
		FileStore oRootPath = new FileService(m_sRootPath);
		StringBuffer sbResult = new StringBuffer(1000);
		analyzeFolder(oRootPath, oRootPath, sbResult);
		// When no file is included anywhere, nothing is written and an existing output file is
		// left as it was.
		if (sbResult.length() > 0) {
			CMyFile.writeFile(m_sOutputFileName, sbResult.toString());
		}
	}

	/**
	 * 递归分析目录
	 */
	private void analyzeFolder(FileStore oRootPath, FileStore oCurrPath,
			StringBuffer sbResult) throws CMyException {
		// sbResult is shared through the recursion, so names are collected in walk order.
		FileStore[] oFiles = oCurrPath.listFiles(jspFileFilter);
		for (int i = 0; i < oFiles.length; i++) {
			if (oFiles[i].isDirectory()) {
				analyzeFolder(oRootPath, oFiles[i], sbResult);
				continue;
			} else {
				System.out.println("开始分析文件[" + oFiles[i].getAbsolutePath() + "]");
				// The search always restarts from the top root, not from the current folder.
				if (isIncludInFolder(oRootPath, oFiles[i])) {
					sbResult.append(oFiles[i].getName()).append("\n");

					System.out.println(oFiles[i].getName());
				}
			}
		}
	}

	/**
	 * 判断指定文件是否处于oFolder指定目录中的某个jsp文件中
	 * 
	 * @param oFolder
	 *            jsp文件所在的文件夹
	 * @param oFile
	 *            需要进行检查是否在某个include文件中出现的jsp文件
	 * @return 是否出现过oFile文件，以include 方式应用到某个jsp文件中了
	 */
	private boolean isIncludInFolder(FileStore oFolder, FileStore oFile)
			throws CMyException {
		FileStore[] oFiles = oFolder.listFiles(jspFileFilter);
		for (int i = 0; i < oFiles.length; i++) {
			if (oFiles[i].isDirectory()) {
				// Returns at the first hit in a subfolder without scanning the rest.
				if (isIncludInFolder(oFiles[i], oFile)) {
					return true;
				}
			} else {
				if (isIncludeInFile(oFiles[i], oFile)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 找到指定jsp文件中出现的所有被include过的jsp文件
	 */
	public List getIncludeFiles(String sFileName) throws CMyException {
		// Returns the cached list object itself, so callers share it.
		List includeFiles = (List) m_FileContentMapping.get(sFileName);
		if (includeFiles != null) {
			return includeFiles;
		}
		includeFiles = new ArrayList();

		// 自动获取指定文件的语言编码
		String sEncoding = CharsetDetector.detect(sFileName);
		// 读取指定文件
		String sContent = CMyFile.readFile(sFileName, sEncoding);

		// Only double-quoted values match. Group 1 keeps just the trailing run of letters, digits
		// and '_' before ".jsp", so "/console/include.jsp" yields "include.jsp" and "my-page.jsp"
		// yields "page.jsp".
		Matcher matcher = m_IncludeRegExp.matcher(sContent);
		while (matcher.find()) {
			includeFiles.add(matcher.group(1));
		}
		// Empty lists are cached too, so files without includes are not read again.
		m_FileContentMapping.put(sFileName, includeFiles);
		return includeFiles;
	}

	/**
	 * 同getIncludeFiles(String sFileName)功能，只不过oFile1文件名为全路径，oFile2只使用的是文件名
	 * 
	 * @param oFile1
	 *            要查找include信息的jsp文件
	 * @param oFile2
	 *            需要进行检查是否在某个include文件中出现的jsp文件
	 * @return 是否出现过oFile文件，以include 方式应用到某个jsp文件中了
	 */
	private boolean isIncludeInFile(FileStore oFile1, FileStore oFile2)
			throws CMyException {
		// The file being searched is looked up by full path, while the target is compared by bare
		// name.
		String sFileName = oFile1.getAbsolutePath();
		List jspIncludeFiles = getIncludeFiles(sFileName);
		String sFileName2 = oFile2.getName();

		int length = jspIncludeFiles.size();
		for (int i = 0; i < length; i++) {
			// The comparison is exact and case-sensitive.
			if (sFileName2.equals(jspIncludeFiles.get(i))) {

				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) throws CMyException {
		// Expects the root folder and the output file name.
		if (args.length < 2) {
			System.out.println("需要指定两个参数，请参考main方法注释");
			return;
		}

		// ..\SourceCode\Java\build\wwwroot 1.txt
		JSPIncludeFileFinder instance = new JSPIncludeFileFinder(args[0],
				args[1]);
		instance.analyze();
	}

}
