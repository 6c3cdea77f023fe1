/*
 * Copies a directory tree while turning full-width Chinese punctuation into ASCII characters in
 * files whose extension fits the current mode, writing each file back in the charset detected for
 * it. The mode lives in static fields: replaceResources and replacePages set runtimePattern and
 * runtimeSymbols before walking, while a plain replaceDir call uses normalPattern with
 * pageSymbols. replaceDir recurses into subdirectories and hands files to replaceFile, which sets
 * bJsFile before calling replace(String).
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.regex.Pattern;

public class SymbolC2E {
	public static char[][] resourceSymbols = { { '。', '.' }, { '？', '?' },
			{ '！', '!' }, { '，', ',' }, { '、', ',' }, { '；', ';' },
			{ '：', ':' }, { '“', '"' }, { '”', '"' }, { '『', '[' },
			{ '』', ']' }, { '‘', '\'' }, { '’', '\'' }, { '「', '[' },
			{ '」', ']' }, { '（', '(' }, { '）', ')' }, { '（', '(' },
			{ '）', ')' }, { '［', '[' }, { '］', ']' }, { '〔', '(' },
			{ '〕', ')' }, { '【', '[' }, { '】', ']' }, { '～', '~' },
			{ '《', '<' }, { '》', '>' }, { '〈', '<' }, { '〉', '>' } };
	
	/**
	 * Same pairs as resourceSymbols without the curly quote marks, so page and normal modes leave
	 * quotes untouched and never reach the escaping in replace(String).
	 */
	public static char[][] pageSymbols = { { '。', '.' }, { '？', '?' },
			{ '！', '!' }, { '，', ',' }, { '、', ',' }, { '；', ';' },
			{ '：', ':' }, { '『', '[' }, { '』', ']' }, { '「', '[' },
			{ '」', ']' }, { '（', '(' }, { '）', ')' }, { '（', '(' },
			{ '）', ')' }, { '［', '[' }, { '］', ']' }, { '〔', '(' },
			{ '〕', ')' }, { '【', '[' }, { '】', ']' }, { '～', '~' },
			{ '《', '<' }, { '》', '>' }, { '〈', '<' }, { '〉', '>' } };
	
	public static char[][] runtimeSymbols = pageSymbols;
	
	/**
	 * Linear scan where the first matching pair wins; characters with no entry come back
	 * unchanged.
	 */
	public static char replace(char content) {
		for (int i = 0; i < runtimeSymbols.length; i++) {
			if(runtimeSymbols[i][0]==content)
				return runtimeSymbols[i][1];
		}
		return content;
	}
	
	public static String replace(String content) {
		if(content==null || content.length()==0)
			return "";
		StringBuffer buf = new StringBuffer(content.length());
		for (int i = 0, max=content.length(); i < max; i++) {
			char ch = content.charAt(i);
			char newCh = replace(ch);
			String repl = String.valueOf(newCh);
			// In .js files a quote produced by conversion gets a backslash, so “ becomes a
			// backslash plus a double quote; ASCII quotes already in the source are left alone
			// because ch equals newCh.
			if(bJsFile && ch!=newCh ){
				if(newCh=='"'){ 
					repl = "\\" + newCh;
				}else if(newCh=='\''){
					repl = "\\" + newCh;
				}
			}
			buf.append(repl);
		}
		return buf.toString();
	}
	public static boolean isExcludeDir(String dir) {
		//页面模式下
		if(runtimePattern!=pagePattern)
			return false;		
		// Only page mode skips anything; backslashes are turned into slashes so a Windows path
		// containing app\js\data\locale is skipped as well.
		return dir.replace('\\', '/').indexOf("app/js/data/locale")>=0;
	}

	public static void replaceDir(String src, String dest) throws Exception {
		
		File f = new File(src);
		
		if (!f.exists()){ return; }
		if(isExcludeDir(src)) return;
		if (!CMyFile.fileExists(dest))
			CMyFile.makeDir(dest, true);
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			String path = files[i].getPath();
			// Target paths mirror the source tree under dest, which is created with its parents
			// when absent.
			String target = dest + File.separator + files[i].getName();
			if (files[i].isFile()) {
				replaceFile(path, target);
			} else {
				replaceDir(path, target);
			}
		}
	}
	
	public static Pattern normalPattern = Pattern
			.compile("\\.(html|htm|jsp|js|properties)$");

	public static Pattern resourcePattern = Pattern
			.compile("\\.(js|properties)$");

	public static Pattern pagePattern = Pattern.compile("\\.(html|htm|jsp|js|)$");

	public static Pattern runtimePattern = normalPattern;

	// 扩展名不符合当前模式的文件不处理
	public static boolean isExcludeFile(String file) {
		// find runs on the whole path, so src/a.js is kept in normal mode while src/a.txt is
		// excluded.
		return !runtimePattern.matcher(file).find();
	}
	private static boolean bJsFile = false;
	
	public static void replaceFile(String src, String dest) throws Exception {

		//非文件时直接返回
		if (!CMyFile.fileExists(src))
			return;
		
		if (isExcludeFile(src))
			return;
		
		bJsFile = src.endsWith(".js");
		
		System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		System.out.println(src);
		
		String charset = CharsetDetector.detect(src);
		
		String content = CMyFile.readFile(src, charset);
		
		content = replace(content);
		
		CMyFile.writeFile(dest, content, charset);
	}

	public static void main(String[] args) throws Exception {
		String src = "E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\runtime\\en\\wcm\\WEB-INF\\classes\\locale\\";
		String dest = "d:\\WCMV61-sym";
		if (args.length >= 2) {
			src = args[0];
			dest = args[1];
		}
		// A third argument of page selects page mode; any other value selects resource mode.
		if (args.length >= 3) {
			if(args[2].equalsIgnoreCase("page"))
				replacePages(src, dest);
			else
				replaceResources(src, dest);
		} else {
			replaceDir(src, dest);
		}
	}

	public static void replaceResources(String src, String dest)
			throws Exception {
		runtimePattern = resourcePattern;
		runtimeSymbols = resourceSymbols;

		String[][] dirs = new String[][] { 
			{ "app/js/data/locale/" }, 
			{ "WEB-INF/classes/locale/" },
			{ "WEB-INF/classes/wcm6-locale/" }, 
			{ "WEB-INF/classes/i18nmessage/" }, };

		// An empty dest makes the conversion rewrite the source files in place.
		if (CMyString.isEmpty(dest))
			dest = src;

		for (int i = 0; i < dirs.length; i++) {
			String[] dir = dirs[i];
			// Every entry has one element, so each target repeats its source subpath under dest.
			replaceDir(src + File.separator + dir[0], dest + File.separator
					+ (dir.length > 1 ? dir[1] : dir[0]));
		}
	}

	public static void replacePages(String src, String dest) throws Exception {
		runtimePattern = pagePattern;
		runtimeSymbols = pageSymbols;
		replaceDir(src, dest);
	}
}
