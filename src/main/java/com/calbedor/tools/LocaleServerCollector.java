package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

import org.apache.log4j.Logger;

/**
 * <p>
 * 文件名称： LocaleServerCollector.java
 * </p>
 * <p>
 * 功能说明：查找目录下的jsp文件是否使用了Localserver类，并收集，整理。
 * </p>
 * <p>
 * 使用说明：有两个参数，第一个参数指定文件的根目录。第二个参数指定生成后的多语言配置文件
 * </p>
 */
public class LocaleServerCollector {

	/**
	 * The Constant logger.
	 */
	private static Logger logger = Logger.getLogger(LocaleServerCollector.class);

	/**
	 * 文件匹配模式
	 */
	private static Pattern m_pLocalServer = Pattern
			.compile("(?)LocaleServer\\.getString\\(\"([^\"]*?)\"\\s*,\\s*\"(.*?)\"\\)");

	/**
	 * 根目录
	 */
	private String m_sRootPath;

	/**
	 * 输出文件路径（生成的收集文件）
	 */
	private String m_sLocaleOutputFile;

	/**
	 * 已收集的变量及其取值，用于检查重复
	 */
	private Map m_tmpLocaleParams = new HashMap();

	/**
	 * 缓存记录
	 */
	private List list = new ArrayList();

	/**
	 * Instantiates a new locale server collector.
	 * 
	 * @param rootPath
	 *            the root path
	 * @param localeOutputFile
	 *            the locale output file
	 */
	public LocaleServerCollector(String rootPath, String localeOutputFile) {
		m_sRootPath = new File(rootPath.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getAbsolutePath();
		m_sLocaleOutputFile = localeOutputFile.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * 主方法
	 * @throws CMyException
	 *             the c my exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void analyze() throws CMyException, IOException {
		// 分析
		analyzePath(new File(m_sRootPath));
		// 导出到
		writeLocaleOutputFile();
	}

	/**
	 * <p>
	 * 功能描述：分析处理指定路径
	 * </p>
	 * 
	 * @param aFile
	 *            the a file
	 * @throws CMyException
	 *             the c my exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void analyzePath(File aFile) throws CMyException,
			IOException {
		// Every directory is walked, including version-control folders; the extension filter is
		// applied only to files.
		if (aFile.isDirectory()) {
			File[] files = aFile.listFiles();
			// listFiles() returns null for an unreadable directory, and this loop would then
			// throw.
			for (int i = 0; i < files.length; i++) {
				analyzePath(files[i]);
			}
		} else {
			analyzeFile(aFile);
		}
	}

	/**
	 * <p>
	 * 功能描述：后缀名为.jsp的可接受处理
	 * </p>
	 * 
	 * @param fileName
	 *            the file name
	 * @return true, if successful
	 */
	private boolean accept(String fileName) {
		return fileName.endsWith(".jsp");
	}
	
	/**
	 * <p>
	 * 功能描述：分析当前文件
	 * </p>
	 * 
	 * @param file
	 *            the file
	 * @throws CMyException
	 *             the c my exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void analyzeFile(File file) throws CMyException,
			IOException {
		String fileName = file.getAbsolutePath();
		if (!accept(fileName)) {
			return;
		}
		String charSet = CharsetDetector.detect(fileName);
		String content = CMyFile.readFile(fileName, charSet);
		analyzeContent(fileName, content);
	}

	/**
	 * <p>
	 * 功能描述：分析当前文件内容
	 * </p>
	 * 
	 * @param file
	 *            the file
	 * @param content
	 *            the content
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void analyzeContent(String file, String content)
			throws IOException {
		Matcher matcher = m_pLocalServer.matcher(content);
		// The first value seen for a key wins; a later differing value is only logged, and an
		// identical repeat is dropped without a message.
		while (matcher.find()) {
			// 需要翻译的模式
			String preParam = matcher.group(1);
			String nextParam = matcher.group(2);
			String tmpContent = (String) m_tmpLocaleParams
					.get(preParam);
			if (tmpContent != null) {
				if (!tmpContent.equals(nextParam)) {
					logger.warn(file + "\n\t===>重复使用变量:" + preParam + "\n\t旧值:"
							+ tmpContent + "\n\t新值:" + nextParam + "\n\t");
				}
			} else {
				String[] stringArray = { preParam, nextParam };
				list.add(stringArray);
				m_tmpLocaleParams.put(preParam, nextParam);
			}
		}
	}

	/**
	 * <p>
	 * 功能描述：按变量名排序后写出资源文件
	 * </p>
	 */
	private void writeLocaleOutputFile() {
		// Keys are sorted case-insensitively, so keys differing only in case keep their first-seen
		// order.
		Collections.sort(list, new Comparator() {

			public int compare(Object o1, Object o2) {
				String[] entry1 = (String[]) o1;
				String[] entry2 = (String[]) o2;
				return entry1[0].compareToIgnoreCase(entry2[0]);
			}

		});
		try {
			Writer out = getLocalePropsWriter();
			int count = list.size();
			String[] tmpStr;
			for (int i = 0; i < count; i++) {
				tmpStr = (String[]) list.get(i);
				// Keys and values are written raw, with no properties escaping of '=', ':' or
				// backslashes.
				out.write(tmpStr[0]);
				out.write("=");
				out.write(tmpStr[1]);
				out.write("\n");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				closeLocalePropsWriter();
			} catch (IOException e) {
				logger.error("关闭多语言处理流时出现错误", e);
			}
		}
	}

	/**
	 * 资源文件输出流
	 */
	private Writer m_localePropsWriter = null;
	
	/**
	 * <p>
	 * 功能描述：获取资源文件输出流（GBK编码），必要时创建所在目录
	 * </p>
	 * 
	 * @return the locale props writer
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private Writer getLocalePropsWriter() throws IOException {
		if (m_localePropsWriter == null) {
			if (!new File(m_sLocaleOutputFile).exists()) {
				CMyFile.makeDir(CMyFile.extractFilePath(m_sLocaleOutputFile),
						true);
			}
			FileOutputStream fos = new FileOutputStream(m_sLocaleOutputFile);
			// The output is always written in GBK, whatever the charsets of the scanned files.
			m_localePropsWriter = new OutputStreamWriter(fos, "GBK");
		}
		return m_localePropsWriter;
	}

	/**
	 * <p>
	 * 功能描述：关闭资源文件输出流
	 * </p>
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void closeLocalePropsWriter() throws IOException {
		if (m_localePropsWriter != null) {
			m_localePropsWriter.close();
		}
	}

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 * @throws CMyException
	 *             the c my exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void main(String[] args) throws CMyException,
			IOException {
		if(args.length<2) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("指定的参数不符合要求，需要两个参数\n");
			sb.append("第一个参数指定需要处理的目录：\n");
			sb.append("如：\n");
			sb.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/");
			sb.append("\n第二个参数指定生成的资源文件全路径：\n");
			sb.append("如：\n");
			sb.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/locale/zh_CN.properties\n");
			logger.error(sb);
			return;
		}
		LocaleServerCollector strCollector = new LocaleServerCollector(args[0],
				args[1]);
		strCollector.analyze();
	}
}
