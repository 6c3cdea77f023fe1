/*
 * Reads a tab-separated text file of hot words into a map for hot-word generation. parse checks
 * that the file exists, detects its charset and strips a leading byte-order mark for UTF-8. It
 * then validates each line and stores the line's fields under a running number. Reading stops at
 * the end of the file or at the first empty line, and the file is deleted in the finally block
 * whether parsing succeeded or failed.
 */
package com.calbedor.components.wcm.contentlink;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * TxtFileParserForContentLink 根据Txt文件解析出热词信息提供给生成热词功能
 */
public class TxtFileParserForContentLink implements IVContentLinkParser {

	/**
	 * 生成热词组的内容
	 * @param filePath 文件路径
	 */
	public Map parse(String filePath) throws WCMException {
		BufferedReader reader = null;
		InputStreamReader isReader = null;
		InputStream in = null;
		// The keys are Integer counters 1, 2, 3 and so on. Each value is a list of name, link,
		// mixed flag and option, in that order.
		Map wordTable = new HashMap();
		// 校验文件,并获取文本文件中的热词信息.
		File f = new File(filePath);
		if (!f.exists() || f.isDirectory()) {
			throw new WCMException(10, "没有这个文件：" + filePath);
		}
		try {
			in = new FileInputStream(f);
			String encoding = CharsetDetector.detect(filePath);
			isReader = new InputStreamReader(in, encoding);
			reader = new BufferedReader(isReader);
			int wordId = 0;
			String oneLine = reader.readLine();
			// A file with no lines is rejected. If the first line is empty, the method returns an
			// empty map because the loop never runs.
			if (oneLine == null) {
				throw new WCMException(10, "无效的输入，它是一个空文件。");
			} else if (oneLine.length() > 0 && "UTF-8".equals(encoding)) {
				char ch = oneLine.charAt(0);
				if (ch == 65279 /** 文件开头是否是以0xFEFF 开头的 */
				|| ch == 65534 /** 文件开头是否是以0xFFFE 开头的 */
				) {// 去掉utf-8格式编码头
					oneLine = oneLine.substring(1);
				}
			}
			String wordPattern = "^[\u4E00-\u9FA5\\w]+$";
			Pattern p = Pattern.compile(wordPattern);
			// The empty-line test is made before trimming, so a line of only spaces trims to ""
			// and then fails the two-field check.
			for (; oneLine != null && oneLine.length() > 0; oneLine = reader.readLine()) {
				oneLine = oneLine.trim();
				// Example: four fields name, link, 1, opt give mixed 1 and option opt. With only
				// two fields, mixed defaults to "0" and option to "".
				String[] linkInfo = oneLine.split("\\t"); // 这里请注意,分割符为制表符,
				// 不是空格.
				if (linkInfo.length < 2) {
					throw new WCMException(10, "缺少字段信息,必须输入热词名称和链接！");
				}
				String wordContent = linkInfo[0];
				String wordLink = linkInfo[1];
				String wordMixed;
				String wordOption = "";
				if (linkInfo.length >= 3) {
					wordMixed = linkInfo[2];
				} else {
					wordMixed = "0";
				}

				// Fields beyond the fourth are ignored.
				if (linkInfo.length > 3) {
					wordOption = linkInfo[3];
				}
				if (CMyString.isEmpty(wordContent) || CMyString.isEmpty(wordLink)) {
					throw new WCMException(10, "热词名称和链接不能为空！");
				}
				// A name must be at most 30 characters and contain only ideographs in
				// U+4E00–U+9FA5 or word characters (letters, digits, underscore).
				if (wordContent.length() > 30) {
					throw new WCMException(10, "无效的名称.这个名称[" + wordContent + "]太长了.");
				} else if (!p.matcher(wordContent).matches()) {
					throw new WCMException(10, "无效的名称.这个名称[" + wordContent + "]包含非法字符.");
				} else if (!wordLink
						.matches("^http://([\\w-]+\\.)+[\\w-]+(:[0-9]{1,5})?(/[\\w-./?%&=]*)?$")) {
					throw new WCMException(10, "无效的链接.这个名称[" + wordLink
							+ "]不符合格式protocol://host:port/path.");
				} else if (!wordMixed.matches("[0-1]{1}")) {
					// The mixed flag must be exactly one character, either 0 or 1.
					throw new WCMException(10, "是否可以在子栏目中使用的值["
							+ wordMixed + "]无效，合法的格式为0或者1.");
				}

				List linkInfoList = new ArrayList();
				linkInfoList.add(wordContent);
				linkInfoList.add(wordLink);
				linkInfoList.add(wordMixed);
				linkInfoList.add(wordOption);

				wordTable.put(new Integer(++wordId), linkInfoList);
			}

			return wordTable;
		} catch (WCMException e) {
			// Validation errors are rethrown unchanged. Other exceptions, such as an unsupported
			// encoding or an I/O error, are wrapped with code 50.
			throw e;
		} catch (Exception e) {
			throw new WCMException(50, "解析文件失败.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (isReader != null) {
				try {
					isReader.close();
				} catch (Exception e) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			// The file is removed even when parsing threw, so a failed import cannot be retried
			// from the same path.
			f.delete();
		}
	}

	public static void main(String[] args) {
		System.out.println("http://www.baidu.com".matches("^[\\w.////:]+$"));
	}
}
