/*
 * Walks a source directory tree of properties files, pairs each with the file at the same relative
 * place under the compare directory, and reports keys the compare file lacks or whose values
 * contain non-ASCII characters. process() checks the source directory and starts processDIR, which
 * recurses and calls process(srcFile, compareFile) for each matching file. Findings build up in
 * the shared info buffer, which every call returns. Missing keys are appended to the compare file
 * as key=value lines, and the result is written both there and to the output tree through
 * makeDstFileName.
 */
package com.calbedor.infra.util;

import com.calbedor.tools.SymbolC2E;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 同步更新Release中的资源文件
 */
public class PropertiesVARProcessor {

	/**
	 * After construction all four paths end with File.separatorChar, so later concatenation and
	 * prefix cutting need no separator handling.
	 */
	protected String m_sSrcPath = null;
	protected String m_sComparePath = null;
	protected String m_sDstPath = null;
	protected String m_sStartPath = null;

	/**
	 * Matched with endsWith on the bare file name, so any name ending in these letters counts.
	 */
	protected String m_sFileExt = "properties";
	protected String m_sFileEncoding = "GBK";
	/**
	 * Shared by every process call on this instance and never cleared, so each returned report
	 * also holds all earlier findings.
	 */
	private StringBuffer info = new StringBuffer();
	
	/**
	 * When false, only one header line per faulty file is written; when true, one line per
	 * untranslated or non-ASCII key is added.
	 */
	private boolean recordDetailInfo = false;

	/**
	 * @param srcPath
	 *            源文件目录
	 * @param comparePath
	 *            需要对比的目录
	 * @param dstPath
	 *            输出目录
	 * @param startPath
	 *            起始目录
	 */
	public PropertiesVARProcessor(String srcPath, String comparePath,
			String dstPath, String startPath) {
		// 判断srcPath与comparePath是否是路径
		if (srcPath.endsWith(".properties")) {
			// A path naming a .properties file is reduced to its containing directory, so the walk
			// covers that directory.
			srcPath = CMyFile.extractFilePath(srcPath);
		}

		if (comparePath.endsWith(".properties")) {
			comparePath = CMyFile.extractFilePath(comparePath);
		}
			
		this.m_sSrcPath = CMyString.setStrEndWith(srcPath, File.separatorChar);
		this.m_sComparePath = CMyString.setStrEndWith(comparePath,
				File.separatorChar);
		this.m_sDstPath = CMyString.setStrEndWith(dstPath, File.separatorChar);
		this.m_sStartPath = CMyString.setStrEndWith(startPath, File.separatorChar);
	}

	public String process() throws Exception {
		File files = new File(this.m_sSrcPath);
		if (!files.exists()) {
			throw new Exception("指定的目录[" + m_sSrcPath + "]不存在！");
		} else if (!files.isDirectory()) {
			throw new Exception("指定的目录[" + m_sSrcPath + "]不是目录！");
		}
		processDIR(files);
		return info.toString();
	}

	private void processDIR(File f) throws Exception {
		File[] listFiles = f.listFiles();
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			if (!file.isFile()) {
				processDIR(file);
			} else {
				if ((file.getName()).endsWith(m_sFileExt)) {
					String srcFile = file.getAbsolutePath();
					// Compare root below the start path, e.g. start C:\A\T\ and compare
					// C:\A\T\W\i\ give W\i\; for source C:\A\W\i\x\m.properties the text after
					// that fragment, x\m.properties, is appended to the compare root to give
					// C:\A\T\W\i\x\m.properties.
					String f1 = m_sComparePath.substring(m_sStartPath.length());
					int index = srcFile.indexOf(f1);
					String compareFile = m_sComparePath
							+ srcFile.substring(index + f1.length());
					process(srcFile, compareFile);
				}
			}
		}
	}
	/**
	 * Records the last compare file given symbol replacement, so the recursive recheck in process
	 * runs only once in a row for the same file.
	 */
	private String lastCompareFile = null;
	/**
	 * 对比两个properties 
	 */
	public String process(String srcFile, String compareFile) throws Exception {
		File fChecked = new File(compareFile);
		if (!fChecked.exists()) {
			// An absent compare file is copied from the source, both to the compare path and to
			// the output tree, and no key check is done.
			info.append(compareFile.substring(m_sStartPath.length()) + "不存在！\n");
			CMyFile.copyFile(srcFile, compareFile);
			CMyFile.copyFile(srcFile, makeDstFileName(compareFile));
			return info.toString();
		} 
		// 读取到属性
		HashMap mapSrcFile = toMap(srcFile);
		HashMap mapCompare = toMap(compareFile);
		// Only source keys drive the loop; keys found only in the compare file are ignored.
		Set set = mapSrcFile.keySet();// 该文件中所有属性
		Iterator ite = set.iterator();
		boolean found = false;
		StringBuffer appendInfo = new StringBuffer();
		while (ite.hasNext()) {
			String key = (String) ite.next();
			String value = (String) mapCompare.get(key);
			if (value == null) {
				if (!found)
					info.append("文件["
							+ compareFile.substring(this.m_sStartPath.length())
							+ "]存在问题\n");
				found = true;
				if(recordDetailInfo)
					info.append("\t[" + key + "]没有翻译\n");
				appendInfo.append(key).append("=").append(mapSrcFile.get(key)).append("\n");
			}
			// Also reached for missing keys, but isNotEng returns false on null, so such a key is
			// not reported twice.
			if (isNotEng(value)) {
				if (!found)
					info.append("文件["
							+ compareFile.substring(this.m_sStartPath.length())
							+ "]存在问题\n");
				found = true;
				if(recordDetailInfo)
					info.append("\t[" + key + "]存在中文[" + value + "]\n");
			}
		} // end while
		
		if(found){
			String dstFileName = makeDstFileName(compareFile);
			// No keys are missing, so the fault lies only in non-ASCII values.
			if(appendInfo.length()==0){
				// 没有缺失的属性时，先替换一次中文符号，再重新比较
				if(lastCompareFile == null || !lastCompareFile.equals(compareFile)){
					// The page symbol table is used for the replacement, then the resource table
					// is restored, and the rewritten file is checked again; if it still fails on
					// that second pass, it is copied to the output unchanged.
					SymbolC2E.runtimeSymbols = SymbolC2E.pageSymbols;
					SymbolC2E.replaceFile(compareFile, compareFile);
					SymbolC2E.runtimeSymbols = SymbolC2E.resourceSymbols;
					lastCompareFile = compareFile;
					return process(srcFile, compareFile);
				}else{
					CMyFile.copyFile(compareFile, dstFileName);
				}
			}else{
				// Drops the final newline, since appendVar already puts a newline between the old
				// content and this block.
				appendInfo.setLength(appendInfo.length()-1);
				String content = appendVar(compareFile, appendInfo);
				// Writes with the charset detected from the compare file, the same one appendVar
				// used to read it.
				String srcCharset = CharsetDetector.detect(compareFile);
				CMyFile.writeFile(compareFile, content, srcCharset);
				CMyFile.writeFile(dstFileName, content, srcCharset);
			}
		}
		
		return info.toString();
	}
	
	private String makeDstFileName(String compareFile) throws Exception{
		String dstFileName = compareFile;
		// Only checks that the start path occurs; the cut then treats it as the leading prefix,
		// e.g. start C:\A\T\ and destination C:\R\ map C:\A\T\W\m.properties to
		// C:\R\W\m.properties.
		int n = dstFileName.indexOf(m_sStartPath);
		if(n < 0){
			throw new Exception("传入的起始路径有问题！");
		}
		dstFileName = m_sDstPath + dstFileName.substring(m_sStartPath.length());		
		return dstFileName;
	}
	
	private String appendVar(String compareFile, StringBuffer appendString) throws Exception{
		
		String srcCharset = CharsetDetector.detect(compareFile);
		String srcContent = CMyFile.readFile(compareFile, srcCharset);
		String newContent = srcContent + '\n' + appendString;
		return newContent;
	}
	
	/**
	 * Any char above 0x7F counts, so accented letters and full-width punctuation flag a value as
	 * well as Chinese.
	 */
	private static boolean isNotEng(String value) {
		if(value == null) return false;
		char[] cs = value.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] > (char) 0x7f) {
				return true;
			}
		}
		return false;
	}

	private HashMap toMap(String fileName) throws Exception {
		// True means keys keep their case; when the path contains the wcm6-locale marker, keys are
		// upper-cased instead.
		boolean isExcell = false;
		// 如果[wcm6-locale]不在文件名中，则是标准的资源文件格式：如messages_zh_CN.properties
		if (fileName.indexOf("wcm6-locale") < 0) {
			isExcell = true;
		}
		HashMap map = new HashMap(30);
		FileReader fr = null;
		FileInputStream is = null;
		BufferedReader br = null;
		String srcCharset = CharsetDetector.detect(fileName);
		try {
			is = new FileInputStream(fileName);
			br = new BufferedReader(new InputStreamReader(is, srcCharset));
			String oneLine = null;
			String tmp = null;
			int index;

			while ((oneLine = br.readLine()) != null) {
				// Lines without '=' are skipped; only the first '=' splits, so values may contain
				// '='. Later duplicate keys overwrite earlier ones.
				oneLine = oneLine.trim();
				index = oneLine.indexOf('=');
				if (index < 0)
					continue;
				tmp = oneLine.substring(0, index).trim();
				if (!isExcell) {
					tmp = tmp.toUpperCase();
				}
				map.put(tmp, oneLine.substring(index + 1).trim());
			}
		} catch (FileNotFoundException e) {
			// Read failures surface as CMyException with codes 55 and 53; errors while closing are
			// swallowed.
			throw new CMyException(55,
					"要读取得文件没有找到", e);
		} catch (IOException e) {
			throw new CMyException(53,
					"读文件时错误", e);
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
				if (br != null) {
					br.close();
				}
				if (is != null)
					is.close();
			} catch (Exception e) {

			}
		}
		return map;
	}

	/**
	 * Runs one comparison with fixed paths and prints the report.
	 */
	public static void main(String[] args) {

		try {
			String srcProperties = "D:\\Temp\\Test\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\WebApp\\WEB-INF\\classes\\i18nmessage\\";
			String comparedPath = "D:\\Temp\\Test\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\WebApp\\TT\\WEB-INF\\classes\\i18nmessage\\";
			String dstPath = "D:\\Temp\\Test\\MyWorkspace\\TRS.WCM.V6.1.Std\\Release\\";
			String startPath = "D:\\Temp\\Test\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\WebApp\\TT\\";
			PropertiesVARProcessor p = new PropertiesVARProcessor(srcProperties, comparedPath, dstPath, startPath);
			String result = p.process();
			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
