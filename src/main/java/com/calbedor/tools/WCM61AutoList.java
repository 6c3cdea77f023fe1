/*
 * Generates a project skeleton from a template tree under a root directory. loadConfig parses
 * root/config.txt into mapConfig and derives mapFilteredConfig, a placeholder-to-value map.
 * makeNewFiles then copies root/context into root/build, renaming "xxx" in names and recording
 * every copied path in m_newFiles. doOpersJs optionally adds a fetched response body to the map,
 * replaceStrs substitutes the $-style placeholders in each recorded file, and doQueryJsp expands
 * the column templates of the first *_query.jsp. main calls them in that order: copying needs the
 * "xxx" value, and both rewriting steps walk m_newFiles.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class WCM61AutoList {

	/**
	 * Raw config: each value is a String, or an ArrayList of Strings when the key appeared on
	 * several lines (see loadProps).
	 */
	HashMap mapConfig = new HashMap();
	/**
	 * Substitution map built by filterConfig; replaceContent writes only String values whose key
	 * contains '$', "xxx" serves file renaming, and "list_cols" holds the column specs for
	 * doQueryJsp.
	 */
	HashMap mapFilteredConfig = new HashMap();
	String m_sRootPath = "";
	/**
	 * Paths of the copied files in copy order, filled by makeNewFiles and walked by replaceStrs
	 * and doQueryJsp.
	 */
	List m_newFiles = new ArrayList();
	public WCM61AutoList(String sRootPath) {
		this.m_sRootPath = sRootPath;
	}

	public void loadConfig() {
		String sFilePath = m_sRootPath + File.separator + "config.txt";
		mapConfig = loadProps(new File(sFilePath).getAbsolutePath(), "GBK");
		filterConfig();
	}
	/**
	 * Each placeholder takes the config value stored under that exact key when present, otherwise
	 * a default derived from other keys; TabOrder and MenuOrder default to "100". Example:
	 * ObjectClassName=Document gives "xxx" and "$xxx$" = "document", "$Xxx$" = "Document", "$XXX$"
	 * = "DOCUMENT".
	 */
	private void filterConfig() {
		String sClassName = (String) mapConfig.get("ObjectClassName");
		String sFullClassName = (String) mapConfig.get("LongObjectClassName");
		String sObjectDesc = (String) mapConfig.get("ObjectDesc");
		String sServiceName = (String) mapConfig.get("ServiceProvider");
		String sOpersUrl = (String) mapConfig.get("opersUrl");
		String sTabOrder = mapConfig.containsKey("TabOrder")
				? (String) mapConfig.get("TabOrder")
				: "100";
		String sMenuOrder = mapConfig.containsKey("MenuOrder")
				? (String) mapConfig.get("MenuOrder")
				: "100";
		Object oListCol = mapConfig.get("list_col");

		// Plain "xxx" has no '$', so replaceContent never substitutes it in file text;
		// makeNewFiles uses it only in file and directory names.
		filterItem("xxx", sClassName.toLowerCase()/* 小写名字 */);
		filterItem("$xxx$", sClassName.toLowerCase());
		filterItem("$Xxx$", sClassName);
		filterItem("$XXX$", sClassName.toUpperCase());
		filterItem("$xxxName$", sObjectDesc);
		filterItem("$xxxObj$", sClassName);
		filterItem("$xxxObjClass$", sFullClassName);
		filterItem("$XxxProvider$", sServiceName);
		filterItem("$taborder$", sTabOrder);
		filterItem("$menuorder$", sMenuOrder);
		
		filterItem("opersUrl", sOpersUrl);
		ArrayList _m_oListCol = null;

		// One list_col line parses as a String and several as an ArrayList, so a single spec is
		// wrapped to give doQueryJsp a list either way.
		if (oListCol instanceof String) {
			_m_oListCol = new ArrayList();
			_m_oListCol.add(oListCol);
		} else
		{
			_m_oListCol = (ArrayList) oListCol;
		}
		mapFilteredConfig.put("list_cols", _m_oListCol);
		// Runs after the filterItem calls, so each raw key also becomes "$key$" and overrides a
		// derived value: a config key "Xxx" replaces the "$Xxx$" built from ObjectClassName. List
		// values land here too, but replaceContent skips them.
		for (Iterator it = mapConfig.keySet().iterator(); it.hasNext();) {
			String sKey = (String) it.next();
			mapFilteredConfig.put('$' + sKey + '$', mapConfig.get(sKey));
		}
	}
	/**
	 * Copies the config value for sKey whenever the key exists, even a list value; otherwise
	 * stores the supplied default.
	 */
	private void filterItem(String sKey, String sDefValue) {
		if (!mapConfig.containsKey(sKey)) {
			mapFilteredConfig.put(sKey, sDefValue);
		} else {
			mapFilteredConfig.put(sKey, mapConfig.get(sKey));
		}
	}
	public static void main(String[] args) {
		// args[0] is the root unless there are at least two arguments, in which case the first
		// "-root=" argument wins; e.g. {"x", "-root=/t"} uses "/t", while a lone "-root=/t" is
		// taken as the path itself.
		String rootPath = args[0];
		if (args.length > 1) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.startsWith("-root=")) {
					rootPath = arg.substring("-root=".length());
					break;
				}
			}
		}
		WCM61AutoList object = new WCM61AutoList(rootPath);
		object.loadConfig();
		object.makeNewFiles();
		object.doOpersJs();
		object.replaceStrs();
		// The query JSP step runs after replaceStrs, so it sees files whose placeholders are
		// already substituted; any argument equal to -doqueryjsp=false, ignoring case, skips it.
		boolean doqueryjsp = true;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("-doqueryjsp=false".equalsIgnoreCase(arg)) {
				doqueryjsp = false;
				break;
			}
		}
		if (doqueryjsp) {
			object.doQueryJsp();
		}

	}
	/**
	 * Output goes to root/build; when root/context is missing or is a plain file, nothing is
	 * copied and m_newFiles stays empty.
	 */
	public void makeNewFiles() {
		String sContextPath = m_sRootPath + File.separator + "context";
		File oContextDir = new File(sContextPath);
		if (!oContextDir.exists() || oContextDir.isFile()) {
			return;
		}
		String sOutPath = m_sRootPath + File.separator + "build";
		File[] listFiles = oContextDir.listFiles();
		File oBaseTarget = new File(sOutPath);
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			this.makeNewFiles(file, oBaseTarget);
		}
	}
	/**
	 * Walks one entry recursively: CVS directories are skipped with their contents, files are
	 * copied and recorded, and directories are created under the target and descended into. Only
	 * names are changed: "xxx_query.jsp" becomes "document_query.jsp" for
	 * ObjectClassName=Document, and replaceAll gives '$' and '\' in the value their replacement
	 * meaning.
	 */
	private void makeNewFiles(File oBaseSource, File oBaseTarget) {
		if ("CVS".equals(oBaseSource.getName()) && oBaseSource.isDirectory()) {
			return;
		}
		File oTargetFile = null;
		String sTargetPath = oBaseTarget.getAbsolutePath()
				+ File.separator
				+ oBaseSource.getName().replaceAll("xxx",
						(String) this.mapFilteredConfig.get("xxx"));
		if (oBaseSource.isFile()) {
			copyFile(oBaseSource.getAbsolutePath(), sTargetPath);
			this.m_newFiles.add(sTargetPath);
			return;
		}
		oTargetFile = new File(sTargetPath);
		if (!oTargetFile.exists())
			oTargetFile.mkdirs();

		File[] listFiles = oBaseSource.listFiles();
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			this.makeNewFiles(file, oTargetFile);
		}
	}

	public void doOpersJs() {
		String sUrl = (String) this.mapFilteredConfig.get("opersUrl");
		if (sUrl == null || sUrl.length() == 0)
			return;
		try {
			this.validUrl(sUrl);
			HttpClient client = new HttpClient();
			HttpMethod method = new GetMethod(sUrl);
			client.executeMethod(method);
			String sOpersData = method.getResponseBodyAsString();
			this.mapFilteredConfig.put("/*$opersdata$*/", sOpersData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Builds a java.net.URL only to reject malformed addresses with a localized message before the
	 * HTTP call.
	 */
	private void validUrl(String sUrl) throws Exception {
		try {
			URL Url = new URL(sUrl);
		}catch(MalformedURLException ex) {
			throw new Exception(I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label1", I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label1", "不是合法的HTTP请求的目标地址[")) + sUrl + "]", ex);
		}
	}
	public void doQueryJsp() {
		// Picks the first recorded file, in copy order, whose name ends with "_query.jsp"; other
		// matches are left as they are. It is read and written as GBK, the charset replaceStrs
		// uses for .jsp files.
		String sQueryJspFile = null;
		for (Iterator it = m_newFiles.iterator(); it.hasNext();) {
			String sFile = (String) it.next();
			File f = new File(sFile);
			if (f.getName().endsWith("_query.jsp")) {
				sQueryJspFile = sFile;
				break;
			}
		}
		if (sQueryJspFile == null)
			return;
		String sFileContent = null;
		try {
			String charset = "GBK";
			sFileContent = readFile(sQueryJspFile, charset);
			sFileContent = replaceQueryContent(sFileContent);
			sFileContent = sFileContent.replaceAll("\r", "");
			WCM61AutoList.writeFile(sQueryJspFile, sFileContent, charset);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Fragments are captured before the <!--REMOVE ... REMOVE--> blocks are stripped, so templates
	 * kept inside such a block still feed the generated rows while the block itself leaves the
	 * output.
	 */
	private String replaceQueryContent(String sContent) {
		HashMap prepareQuery = prepareQuery(sContent);
		sContent = sContent.replaceAll(
				"(?m)<\\!\\-\\-REMOVE(.|\n|\r)*?REMOVE\\-\\->", "");
		ArrayList alCols = (ArrayList) this.mapFilteredConfig.get("list_cols");
		StringBuffer sbHead = new StringBuffer();
		StringBuffer sbData = new StringBuffer();
		// Each spec is comma-separated; entries with fewer than six fields add nothing to either
		// the header or the data rows.
		for (Iterator it = alCols.iterator(); it.hasNext();) {
			String colInfo = (String) it.next();
			String[] splits = colInfo.split(",");
			doHead(prepareQuery, splits, sbHead);
			doData(prepareQuery, splits, sbData);
		}
		// Only the first occurrence of each marker is replaced by the generated rows, header
		// first, then data.
		int idx = sContent.indexOf("<!--$forhead$-->");
		sContent = sContent.substring(0, idx) + sbHead.toString()
				+ sContent.substring(idx + "<!--$forhead$-->".length());
		idx = sContent.indexOf("<!--$fordata$-->");
		sContent = sContent.substring(0, idx) + sbData.toString()
				+ sContent.substring(idx + "<!--$fordata$-->".length());
		return sContent;
	}
	/**
	 * Field 0 equal to "1" selects data4 whatever field 4 holds; otherwise field 4 "0", "1" or "2"
	 * selects data3, data1 or data2. Fields 1 and 2 fill $0$ and $1$; e.g. "0,title,Title,1,2,80"
	 * uses data2 with $0$=title and $1$=Title.
	 */
	private void doData(HashMap prepareQuery, String[] splits, StringBuffer sbData) {
		if (splits.length < 6)
			return;
		String rsTemp = null;
		if ("1".equals(splits[0].trim())) { // 是否首行
			rsTemp = (String) prepareQuery.get("data4");
		} else if ("0".equals(splits[4].trim())) { // 是否导航的标题列数据
			rsTemp = (String) prepareQuery.get("data3");
		} else if ("1".equals(splits[4].trim())) { // 是否隐藏列
			rsTemp = (String) prepareQuery.get("data1");
		} else if ("2".equals(splits[4].trim())) { // 是否可显示的列
			rsTemp = (String) prepareQuery.get("data2");
		}
		rsTemp = rsTemp.replaceAll("\\$0\\$", splits[1].trim());
		rsTemp = rsTemp.replaceAll("\\$1\\$", splits[2].trim());
		sbData.append(rsTemp);
		sbData.append("\n");
	}
	/**
	 * Field 3 equal to "1" selects head2, anything else head1; fields 1, 2 and 5 fill $0$, $1$ and
	 * $2$, so "0,title,Title,1,2,80" yields head2 with $2$=80.
	 */
	private void doHead(HashMap prepareQuery, String[] splits, StringBuffer sbHead) {
		if (splits.length < 6)
			return;
		String rsTemp = null;
		if ("1".equals(splits[3].trim())) { // 排序列
			rsTemp = (String) prepareQuery.get("head2");
		} else // 显示列
		{
			rsTemp = (String) prepareQuery.get("head1");
		}
		rsTemp = rsTemp.replaceAll("\\$0\\$", splits[1].trim());
		rsTemp = rsTemp.replaceAll("\\$1\\$", splits[2].trim());
		rsTemp = rsTemp.replaceAll("\\$2\\$", splits[5].trim());
		sbHead.append(rsTemp);
		sbHead.append("\n");
	}
	/**
	 * For each of the six names, keeps the text between "$<name>start$" and the first
	 * "$<name>end$" after it, markers excluded; e.g. "$head1start$<th>$1$</th>$head1end$" gives
	 * head1 = "<th>$1$</th>".
	 */
	private HashMap prepareQuery(String sContent) {
		HashMap mapRet = new HashMap();
		int start = -1;
		int end = -1;
		start = sContent.indexOf("$head1start$");
		end = sContent.indexOf("$head1end$", start);
		mapRet.put("head1", sContent.substring(start + "$head1start$".length(),
				end));
		start = sContent.indexOf("$head2start$");
		end = sContent.indexOf("$head2end$", start);
		mapRet.put("head2", sContent.substring(start + "$head2start$".length(),
				end));
		start = sContent.indexOf("$data1start$");
		end = sContent.indexOf("$data1end$", start);
		mapRet.put("data1", sContent.substring(start + "$data1start$".length(),
				end));
		start = sContent.indexOf("$data2start$");
		end = sContent.indexOf("$data2end$", start);
		mapRet.put("data2", sContent.substring(start + "$data2start$".length(),
				end));
		start = sContent.indexOf("$data3start$");
		end = sContent.indexOf("$data3end$", start);
		mapRet.put("data3", sContent.substring(start + "$data3start$".length(),
				end));
		start = sContent.indexOf("$data4start$");
		end = sContent.indexOf("$data4end$", start);
		mapRet.put("data4", sContent.substring(start + "$data4start$".length(),
				end));
		return mapRet;
	}

	public void replaceStrs() {
		String sFileContent = null;
		for (Iterator it = this.m_newFiles.iterator(); it.hasNext();) {
			String sFile = (String) it.next();
			// Charset follows the extension: .jsp as GBK, .xml as GB2312, anything else as UTF-8;
			// the same charset is used for the rewrite.
			String charset = "UTF-8";
			if (sFile.endsWith(".jsp"))
				charset = "GBK";
			else if (sFile.endsWith(".xml"))
				charset = "GB2312";
			try {
				sFileContent = readFile(sFile, charset);
				// not text in its charset (a picture...): kept as copied
				if (sFileContent.indexOf('\uFFFD') != -1)
					continue;
				sFileContent = replaceContent(sFileContent);
				// readFile already joins lines with "\n", so this drops only carriage returns left
				// inside a line. A failure on one file is printed and the loop moves on.
				sFileContent = sFileContent.replaceAll("\r", "");
				WCM61AutoList.writeFile(sFile, sFileContent, charset);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Keys become regex patterns by escaping '$', '*' and '!', e.g. "$xxx$" becomes "\$xxx\$";
	 * values are quoted so they are inserted literally. HashMap order is unspecified, so when one
	 * value contains another placeholder, whether that one is also replaced depends on iteration
	 * order.
	 */
	private String replaceContent(String sFileContent) {
		for (Iterator it = this.mapFilteredConfig.keySet().iterator(); it
				.hasNext();) {
			String key = (String) it.next();
			Object value = this.mapFilteredConfig.get(key);
			if (!(value instanceof String))
				continue;
			if (key.indexOf('$') != -1) {
				key = key.replaceAll("(\\$)", "\\\\$1");
				key = key.replaceAll("(\\*)", "\\\\$1");
				key = key.replaceAll("(\\!)", "\\\\$1");
				sFileContent = sFileContent.replaceAll(key, Matcher.quoteReplacement((String) value));
			}

		}

		return sFileContent;
	}

	// 拷贝文件
	/**
	 * <p>
	 * 功能描述：拷贝文件，同时增加对路径不存在时的创建
	 * 
	 * @param sSourcePath
	 *            源文件路径
	 * @param sTargetPath
	 *            目标文件路径
	 * @return boolean
	 */
	public static boolean copyFile(String sSourcePath, String sTargetPath) {
		// Creates missing parent directories, then copies in 4096-byte chunks; errors are only
		// printed, and the method returns true in every case.
		File fTarget = new File(sTargetPath);
		File fParentPath = new File(fTarget.getParent());
		if (!fParentPath.exists())
			fParentPath.mkdirs();

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(sSourcePath);
			out = new FileOutputStream(sTargetPath);

			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf, 0, 4096)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * <p>
	 * 功能描述：读取sFile的信息内容
	 * 
	 * @param sFile
	 *            读取文件路径
	 * @param sType
	 *            文件读取的编码方式
	 * @return String
	 */
	public static String readFile(String sFile, String sType) throws Exception {
		// A null charset means UTF-8; a missing file or a read error is rethrown with a localized
		// message.
		FileReader in = null;
		StringBuffer oStringBuf = null;
		FileInputStream fileInput = null;
		BufferedReader bufRead = null;
		if (sType == null)
			sType = "UTF-8";

		try {
			fileInput = new FileInputStream(sFile);
			bufRead = new BufferedReader(new InputStreamReader(fileInput,
					sType));
			String szTempStr = null;
			// Lines are joined with "\n" and no trailing newline, so "a\r\nb\n" reads as "a\nb"
			// and an empty file as "".
			while ((szTempStr = bufRead.readLine()) != null) {
				if (oStringBuf == null)
					oStringBuf = new StringBuffer();
				else
					oStringBuf.append("\n");
				oStringBuf.append(szTempStr);
			}// while ((szTempStr = bufRead.readLine()) != null)

			return oStringBuf == null ? "" : oStringBuf.toString();
		} catch (FileNotFoundException ex) {
			throw new Exception(I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label2", I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label2", "要读取得文件没有找到(readFile)")), ex);
		} catch (IOException ex) {
			throw new Exception(I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label3", I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label3", "读文件时错误(CMyFile.readFile)")), ex);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (bufRead != null) {
					bufRead.close();
					bufRead = null;
				}
				if (fileInput != null) {
					fileInput.close();
					fileInput = null;
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * 把sBuffer中的内容写到sFile文件中（在sType编码格式下）
	 * 
	 * @param sFile
	 *            写入文件的路径
	 * @param sBuffer
	 *            写入的内容
	 * @param sType
	 *            写入的format类型
	 * @throws Exception
	 */
	public static boolean writeFile(String sFile, String sBuffer, String sType)
			throws Exception {
		// Missing parent directories are created and an existing file is overwritten; a write
		// failure is rethrown with a localized message.
		File oFile = new File(sFile);
		File oPathDir = new File(oFile.getParent());
		if (!oPathDir.exists())
			oPathDir.mkdirs();

		int iFlag = 0;
		FileOutputStream fileOutput = null;
		Writer out = null;
		try {
			fileOutput = new FileOutputStream(sFile);
			out = new OutputStreamWriter(fileOutput, sType);
			out.write(sBuffer);
		} catch (Exception ex) {
			throw new Exception(I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label4", I18NMessage.get(WCM61AutoList.class, "WCM61AutoList.label4", "写文件错误(writeFile)")), ex);
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}

				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (Exception ex) {
			}
		}
		return true;
	}

	/**
	 * Reads key=value lines in the given charset, default GBK, without escapes or continuation
	 * lines. Lines are trimmed; empty lines, lines starting with '#', '!' or '=', and lines
	 * without '=' are skipped. Each line splits at its first '=', and both sides are trimmed.
	 */
	public static HashMap loadProps(String sFileName, String sEncoding) {
		HashMap oRet = new HashMap();
		FileInputStream fi = null;
		BufferedReader bufRead = null;
		String sValue = null;
		if (sEncoding == null)
			sEncoding = "GBK";

		try {
			fi = new FileInputStream(sFileName);
			bufRead = new BufferedReader(new InputStreamReader(fi, sEncoding));
			String line = null;
			while ((line = bufRead.readLine()) != null) {
				line = line.trim();
				int idx = -1;
				int len = line.length();
				if (len == 0)
					continue;

				char c = line.charAt(0);
				if (c == '#' || c == '!' || c == '=')
					continue;

				idx = line.indexOf("=");
				if (idx == -1)
					continue; // 不存在等号

				String sKey = line.substring(0, idx);
				sValue = line.substring(idx + 1, len);

				sKey = sKey.trim();
				// A repeated key turns its value into an ArrayList in file order: "list_col=a"
				// then "list_col=b" gives ["a", "b"].
				if (oRet.containsKey(sKey)) {
					Object oTemp = oRet.get(sKey);
					ArrayList oArray = null;
					if (oTemp instanceof String) {
						oArray = new ArrayList();
						oArray.add(oTemp);
					} else if (oTemp instanceof ArrayList) {
						oArray = (ArrayList) oTemp;
					}

					oArray.add(sValue.trim());
					oRet.put(sKey, oArray);
				} else
					oRet.put(sKey, sValue.trim());
			}
		} catch (Exception ex) {
			// On a read error, the entries parsed so far are still returned.
			ex.printStackTrace();
		}
		return oRet;
	}
}
