/*
 * Copies a directory tree to a destination, converting CJK punctuation in matching files to ASCII.
 * The character set of each file is detected and reused when writing. Behaviour is driven by
 * static state: replacePages and replaceResources set the file pattern and symbol table before
 * walking with replaceDir, and replaceFile sets bJsFile before calling replace(String). Because
 * the state is static, a mode call must come before the walk, and walks must not overlap.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 中文标点符号转换为英文标点符号
 */
public class SymbolC2E {

	/**
	 * 自定义的中文标点
	 */
	public static char[][] resourceSymbols = { 
		   {'\u3002', '.' }, 
		   {'\uFF1F', '?' }, 
		   {'\uFF01', '!' }, 
		   {'\uFF0C', ',' }, 
		   {'\u3001', ',' }, 
		   {'\uFF1B', ';' }, 
		   {'\uFF1A', ':' }, 
		   {'\u201C', '\"' }, // 双引号
		   {'\u201D', '\"' }, 
		   {'\u300E', '[' }, 
		   {'\u300F', ']' }, 
		   {'\u2018', '\'' }, // 单引号
		   {'\u2019', '\'' }, 
		   {'\u300C', '[' }, 
		   {'\u300D', ']' }, 
		   {'\uFF08', '(' }, 
		   {'\uFF09', ')' }, 
		   {'\uFF08', '(' }, 
		   {'\uFF09', ')' }, 
		   {'\uFF3B', '[' }, 
		   {'\uFF3D', ']' }, 
		   {'\u3014', '(' }, 
		   {'\u3015', ')' }, 
		   {'\u3010', '[' }, 
		   {'\u3011', ']' }, 
		   {'\uFF5E', '~' }, 
		   {'\u300A', '<' }, 
		   {'\u300B', '>' }, 
		   {'\u3008', '<' }, 
		   {'\u3009', '>' }
		};

	/**
	 * 页面标点.
	 */
	public static char[][] pageSymbols = { 
		   {'\u3002', '.' }, 
		   {'\uFF1F', '?' }, 
		   {'\uFF01', '!' }, 
		   {'\uFF0C', ',' }, 
		   {'\u3001', ',' }, 
		   {'\uFF1B', ';' }, 
		   {'\uFF1A', ':' }, 
		   {'\u300E', '[' }, 
		   {'\u300F', ']' }, 
		   {'\u300C', '[' }, 
		   {'\u300D', ']' }, 
		   {'\uFF08', '(' }, 
		   {'\uFF09', ')' }, 
		   {'\uFF08', '(' }, 
		   {'\uFF09', ')' }, 
		   {'\uFF3B', '[' }, 
		   {'\uFF3D', ']' }, 
		   {'\u3014', '(' }, 
		   {'\u3015', ')' }, 
		   {'\u3010', '[' }, 
		   {'\u3011', ']' }, 
		   {'\uFF5E', '~' }, 
		   {'\u300A', '<' }, 
		   {'\u300B', '>' }, 
		   {'\u3008', '<' }, 
		   {'\u3009', '>' }
		};

	/**
	 * 运行时的中文标点.
	 */
	public static char[][] runtimeSymbols = pageSymbols;

	/**
	 * 替换中文标点为英文标点
	 * 
	 * @param cnChar
	 * @return
	 */
	public static char replace(char cnChar) {
		for (int i = 0; i < runtimeSymbols.length; i++) {
			if (runtimeSymbols[i][0] == cnChar) {
				return runtimeSymbols[i][1];
			}
		}
		return cnChar;
	}

	/**
	 * replace a string
	 * 
	 * @param cnStr
	 * @return
	 */
	public static String replace(String cnStr) {
		// Null and empty input both give "".
		if (cnStr == null || cnStr.length() == 0) return "";
		StringBuffer sb = new StringBuffer(cnStr.length());
		for (int i = 0, length = cnStr.length(); i < length; i++) {
			char cOldTemp = cnStr.charAt(i);
			char cNewTemp = replace(cOldTemp);
			String sTemp = String.valueOf(cNewTemp);
			// Only characters that were actually converted get escaped, so quotes that were
			// already ASCII stay as they are. Only resourceSymbols has quote entries, so this
			// escaping matters in resource mode alone.
			if ( bJsFile && cOldTemp != cNewTemp ) { // 如果是JS文件，则需要转义替换出的双引号和单引号
				if (cNewTemp == '"') {
					sTemp = "\\" + cNewTemp;
				}
				else if (cNewTemp == '\'') {
					sTemp = "\\" + cNewTemp;
				}
			}
			sb.append(sTemp);
		}
		return sb.toString();
	}

	public static boolean isExcludeDir(String sDir) {
		// The check compares references, so exclusion applies only after replacePages has set
		// pagePattern.
		if (runtimePattern != pagePattern) {
			return false;
		}
		// Backslashes are normalised first, so Windows paths match as well.
		return sDir.replace('\\', '/').indexOf("app/js/data/locale") >= 0;
	}

	/**
	 * 转换某个目录文件
	 * 
	 * @param sSourceDir
	 * @param sDestDir
	 * @throws Exception
	 */
	public static void replaceDir(String sSourceDir, String sDestDir) throws Exception {
		FileStore sourceFile = new FileService(sSourceDir);
		if (!sourceFile.exists()) {
			return;
		}
		// 排除多国语言化文件
		if (isExcludeDir(sSourceDir)) {
			return;
		}
		if (!CMyFile.fileExists(sDestDir)) {
			CMyFile.makeDir(sDestDir, true);
		}
		FileStore[] files = sourceFile.listFiles();
		// Files are converted and subdirectories are recursed into, each keeping its name under
		// the destination.
		for (int i = 0; i < files.length; i++) {
			String sSourcePath = files[i].getPath();
			String sDestPath = sDestDir + File.separator + files[i].getName();
			if (files[i].isFile()) {
				replaceFile(sSourcePath, sDestPath);
			}
			else {
				replaceDir(sSourcePath, sDestPath);
			}
		}
	}

	/**
	 * normalPattern stays active when main receives fewer than three arguments.
	 */
	public static Pattern normalPattern = Pattern.compile("\\.(html|htm|jsp|js|properties)$");

	public static Pattern resourcePattern = Pattern.compile("\\.(js|properties)$");

	public static Pattern pagePattern = Pattern.compile("\\.(html|htm|jsp|js|)$");

	public static Pattern runtimePattern = normalPattern;

	public static boolean isExcludeFile(String sFileName) {
		// find with the $ anchor checks only the end of the name, so "a.js" is converted and
		// "a.json" is skipped.
		boolean bResult = !runtimePattern.matcher(sFileName).find();
		return bResult;
	}

	/**
	 * Written by replaceFile and read by replace(String) for the current file.
	 */
	private static boolean bJsFile = false;

	/**
	 * 转换某个文件
	 * 
	 * @param sSourceFile
	 * @param sDestFile
	 * @throws Exception
	 */
	public static void replaceFile(String sSourceFile, String sDestFile) throws Exception {
		if (!CMyFile.fileExists(sSourceFile)) {
			return;
		}
		// 排除不需要转换的文件
		if (isExcludeFile(sSourceFile)) {
			return;
		}
		// Must be set before replace runs on this file's content.
		bJsFile = sSourceFile.endsWith(".js");
		System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		System.out.println(sSourceFile);
		// The same encoding is used for both reading and writing, so the output keeps the source
		// encoding.
		String sEncoding = CharsetDetector.detect(sSourceFile);
		String sSourceContent = CMyFile.readFile(sSourceFile, sEncoding);
		CMyFile.writeFile(sDestFile, replace(sSourceContent), sEncoding);
	}

	/**
	 * main.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {
		String sSourceDir = "E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\runtime\\en\\wcm\\WEB-INF\\classes\\locale\\";
		String sDestDir = "d:\\WCMV61-sym";
		// args[0] and args[1] replace the default paths only when both are given, and args[2]
		// chooses page mode or resource mode.
		if (args.length >= 2) {
			sSourceDir = args[0];
			sDestDir = args[1];
		}
		if (args.length >= 3) {
			if (args[2].equalsIgnoreCase("page")) {
				replacePages(sSourceDir, sDestDir);
			}
			else {
				replaceResources(sSourceDir, sDestDir);
			}
		}
		else {
			replaceDir(sSourceDir, sDestDir);
		}
	}

	/**
	 * 替换源码中的资源
	 * 
	 * @param sSrcRootPath
	 * @param sDestRootPath
	 * @throws Exception
	 */
	public static void replaceResources(String sSrcRootPath, String sDestRootPath) throws Exception {
		// Both static fields must be swapped before replaceDir, which reads them during the walk.
		runtimePattern = resourcePattern;
		runtimeSymbols = resourceSymbols;
		// Each row holds one path, so the destination reuses it; a second element would give a
		// different destination path.
		String dirs[][] = { { "app/js/data/locale/" }, { "WEB-INF/classes/locale/" },
				{ "WEB-INF/classes/wcm6-locale/" }, { "WEB-INF/classes/i18nmessage/" } };
		// An empty destination means the files are converted in place.
		if (CMyString.isEmpty(sDestRootPath)) {
			sDestRootPath = sSrcRootPath;
		}
		for (int i = 0; i < dirs.length; i++) {
			String[] twoDir = dirs[i];
			String srcDir = sSrcRootPath + File.separator + twoDir[0];
			String destDir = sDestRootPath + File.separator + (twoDir.length > 1 ? twoDir[1] : twoDir[0]);
			replaceDir(srcDir, destDir);
		}
	}

	/**
	 * 替换源码中的页面
	 * 
	 * @param sSrcRootPath
	 * @param sDestRootPath
	 * @throws Exception
	 */
	public static void replacePages(String sSrcRootPath, String sDestRootPath) throws Exception {
		// Switching to page mode also turns on the locale directory exclusion in isExcludeDir.
		runtimePattern = pagePattern;
		runtimeSymbols = pageSymbols;
		replaceDir(sSrcRootPath, sDestRootPath);
	}
}
