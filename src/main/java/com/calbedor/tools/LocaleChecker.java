/*
 * Walks a directory tree from a root path and prints each line of .js, .jsp, .html and .htm files
 * that holds Chinese text but no known localisation marker. Standard output is redirected to the
 * result file, so every report line goes there. The anonymous FileFilter is used only for its side
 * effects: it recurses by passing itself to listFiles and calls check on each matching file, and
 * it returns false on every path. Within a file, check prints the file path once, before its first
 * reported line.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * <p>
 * 文件名称： LocaleChecker.java
 * </p>
 * <p>
 * 功能说明：遍历路径，列出所有未国际化的字符串
 * </p>
 * <p>
 * 使用说明：参数一给出路径，参数二是生成的文件地址，如D:\\1.txt则在D盘生成1.txt文件
 * </p>
 */
public class LocaleChecker {

	public static void main(String[] args) throws Exception {
		String PATH_ALL = "D:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app";
		
		String savePath = "/e:/localtest.txt";
		// Each argument overrides its built-in default on its own, so a single argument changes
		// only the root path.
		if (args.length > 0) {
			PATH_ALL = args[0];
		}
		if (args.length > 1) {
			savePath = args[1];
		}
		// 重定向输出到结果文件
		System.setOut(new PrintStream(new FileOutputStream(savePath)));
	
		new File(PATH_ALL).listFiles(new FileFilter() {

			public boolean accept(File file) {

				if (file.isDirectory()) {
					
					// 文件夹目录非国际化功能部分

					if (file.getName().matches("(?i).*(locale|lang).*")) {
						return false;
					}
					if ("locale".equals(file.getName())) {
						return false;
					}
					if ("lang".equals(file.getName())) {
						return false;
					}
				
					// Passing this same filter recurses into the subdirectory; the returned array
					// is discarded.
					file.listFiles(this);
				} else {

					// 非国际化功能部分

					if (file.getName().endsWith("_cn")) {
						return false;
					}
					if (LocaleChecker.accept(file.getName())) {
						
						// 检查该文件
						check(file);
					}
				}
				return false;
			}

		});
	}

	private static boolean accept(String name) {
		return name.endsWith(".js") || name.endsWith(".jsp")
				|| name.endsWith(".html") || name.endsWith(".htm");
	}

	/**
	 * <p>
	 * 功能描述：检查当前文件
	 * </p>
	 * <P>
	 * 文件中包含中文字符时，可以确定一些相对应的国际化字符串前缀，对不符合的前缀进行一个打印处理。
	 * </P>
	 * 
	 * @param file
	 *            the file
	 * @return true, if successful
	 */
	public static boolean check(File file) {
		BufferedReader br = null;
		InputStreamReader ir = null;
		InputStream is = null;
		String charSet = CharsetDetector.detect(file.getAbsolutePath());
		try {
			is = new FileInputStream(file);
			ir = new InputStreamReader(is, charSet);
			br = new BufferedReader(ir);
			String line = br.readLine();
			int lineNo = 0;
			boolean firstMatch = true;
			String lastLine = null;
			for (; line != null; line = br.readLine()) {
				lineNo++;
				// Comment lines and lines without Chinese still become lastLine, so a comment line
				// containing Chinese, such as "  * 说明", stops the following line from being
				// reported.
				if (isCommentLine(line)) {
					lastLine = line;
					continue;
				}
				if (!CMyString.isContainChineseChar(line)) {
					lastLine = line;
					continue;
				}
				int pos = -1;
				// Only whether pos stays -1 is used later, so the order of these marker searches
				// does not change the outcome; in .js files the bare "LANG" search also matches
				// any line the earlier ones match.
				if (file.getName().endsWith(".js")) {
					pos = line.indexOf("wcm.LANG");
					if (pos == -1) {
						pos = line.indexOf("FCKLang");
					}
					if (pos == -1) {
						pos = line.indexOf("fcklang");
					}
					if (pos == -1) {
						pos = line.indexOf("ValidatorLang");
					}
					if (pos == -1) {
						pos = line.indexOf("LANG");
					}
				} else {
					pos = line.indexOf("wcm.LANG");
					if (pos == -1) {
						pos = line.indexOf("WCMAnt:param");
					}
					if (pos == -1) {
						pos = line.indexOf("throw new");
					}
					if (pos == -1) {
						pos = line.indexOf("LocaleServer");
					}
					if (pos == -1) {
						pos = line.indexOf("FCKLang");
					}
					if (pos == -1) {
						pos = line.indexOf("fcklang");
					}
					if (pos == -1) {
						pos = line.indexOf("System.out.println");
					}

				}
				// A line is reported only when it has no marker and the previous line exists,
				// holds no Chinese and has no WCMAnt:param; the first line of a file, and any line
				// right after a line with Chinese, is never reported.
				if (pos == -1 && lastLine != null
						&& !CMyString.isContainChineseChar(lastLine)
						&& lastLine.indexOf("WCMAnt:param") == -1) {

					char[] chars = line.toCharArray();
					for (int index = 0, count = chars.length; index < count; index++) {
						char ch = chars[index];
						// 为多字节则给出提示
						if (ch > 0x7f) {
							// 向前查找注释起始符，位于注释中则不提示
							int prev = index;
							while (prev > 0) {
								if (chars[prev - 1] == '/'
										&& chars[prev - 2] == '/') {
									break;
								}
								if (chars[prev - 1] == '*'
										&& chars[prev - 2] == '/') {
									break;
								}
								if (chars[prev - 1] == '-'
										&& chars[prev - 2] == '-'
										&& chars[prev - 3] == '!'
										&& chars[prev - 4] == '<') {
									break;
								}
								prev--;
							}
							// Only the first non-ASCII character in a line is examined, because
							// the loop breaks after it whether or not the line is printed.
							if (prev <= 0) {
								if (firstMatch) {
									System.out.println();
									System.out.println(file.getAbsolutePath());
									firstMatch = false;
								}
								System.out.println(lineNo + ":" + line);
							}
							break;

						}

					}
				}

				lastLine = line;

			}
		} catch (Exception e) {
			// A read or decode failure prints "fail:" with the path and ends this file only; the
			// directory walk goes on.
			System.out.println("fail:" + file.getAbsolutePath());
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
			if (ir != null) {
				try {
					ir.close();
				} catch (Exception ex) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	private static boolean isCommentLine(String line) {
		line = line.trim();
		return line.startsWith("<!--") || line.startsWith("<%--")
				|| line.startsWith("/*") || line.startsWith("*")
				|| line.startsWith("//");
	}
}
