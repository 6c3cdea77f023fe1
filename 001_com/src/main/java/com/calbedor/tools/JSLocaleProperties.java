/*
 * Reads, writes and combines a plain-text locale resource. In it each entry is a key line, a
 * separator line of '=' characters, a value line and a separator line of '#' characters. load
 * parses a file into a map sorted by key, and store writes a map back in the same layout. merge
 * and findNotExistsKeyToFile each load two files, build a result map from them and pass it to
 * store. main chooses between those two operations from its first argument.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * JavaScript文件进行语言及替换中的资源文件操作工具类，主要实现了资源文件的合并，补足等功能
 */
public class JSLocaleProperties {

	/**
	 * Used by merge to warn about conflicting values and by main to report bad arguments.
	 */
	private static Logger logger = Logger.getLogger(JSLocaleProperties.class);

	/**
	 * 语言资源中每个词条中，key与value之间的分隔符
	 */
	public static final String SEPARATOR_IN_ITEM = "=============";

	/**
	 * 语言资源中每个词条之间的分隔符
	 */
	public static final String SEPARATOR_BETWEEN_ITEM = "#####################################";

	/**
	 * 语言资源文件默认编码，当前所用资源文件均为GB2312
	 */
	public static final String FILE_ENCODING = "GB2312";

	/**
	 * 加载资源文件，保证按照key的字母顺序进行排列
	 * 
	 * @param sLocaleFileName
	 *            要加载的资源文件
	 * 
	 * @return 排序后的词条MAP
	 */
	public static SortedMap load(String sLocaleFileName) throws CMyException {
		// Keys are ordered by String.compareTo, that is by UTF-16 code unit, so "Z" sorts before
		// "a" and Chinese keys sort after ASCII ones.
		SortedMap properties = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				String pair1 = (String) o1;
				String pair2 = (String) o2;
				return pair1.compareTo(pair2);
			}
		});

		// 自动获取指定文件的语言编码
		String sEncoding = CharsetDetector.detect(sLocaleFileName);
		// 读取指定文件
		String sContent = CMyFile.readFile(sLocaleFileName, sEncoding);
		// Both separators contain no regex metacharacters, so split treats them literally. For
		// "k\n=============\nv\n#####...#\n" this gives the entry text plus a trailing "\n", and
		// the trim check below skips that "\n".
		String[] items = sContent.split(SEPARATOR_BETWEEN_ITEM);
		for (int i = 0; i < items.length; i++) {
			// 排除空的词条，一般也不允许出现空白
			if (items[i].trim().length() > 0) {
				// When a trimmed item is nothing but the '=' separator, split drops the trailing
				// empty strings and returns a zero-length array, which the length check catches.
				// Only info[0] and info[1] are read. Because put overwrites, a key that appears
				// twice keeps the value from its last occurrence.
				String[] info = items[i].trim().split(SEPARATOR_IN_ITEM);

				// JavaScript资源文件中至少保证有一个key，没有key的词条将被忽略
				if (info.length < 1 || CMyString.isEmpty(info[0])) {
					continue;
				} else {
					// value缺失时以空串代替
					properties.put(info[0].trim(),
							info.length > 1 ? info[1].trim() : "");
				}
			}
		}
		// The map is empty when the file holds no usable entries.
		return properties;
	}

	/**
	 * 将资源词条保存到指定名称的文件中
	 * 
	 * @param sLocaleFileName
	 *            要保存到的资源文件名
	 * @param properties
	 *            要保存到资源文件中的语言词条
	 */
	public static void store(String sLocaleFileName, Map properties)
			throws CMyException {
		// With an empty map nothing is written, so an existing output file is left as it was.
		if (properties.size() <= 0) {
			return;
		}
		// Sized for roughly 100 characters per entry.
		StringBuffer sbResult = new StringBuffer(properties.size() * 100);

		Map.Entry entry;
		for (Iterator iterator = properties.entrySet().iterator(); iterator
				.hasNext();) {
			entry = (Map.Entry) iterator.next();
			// Each entry is written as key, newline, '=' separator, newline, value, newline, '#'
			// separator, newline. load splits on these separators and trims the pieces, so the
			// newlines do not end up in keys or values.
			sbResult.append(entry.getKey());
			sbResult.append("\n");
			sbResult.append(SEPARATOR_IN_ITEM);
			sbResult.append("\n");
			sbResult.append(CMyString.showNull(((String) entry.getValue())));
			sbResult.append("\n");
			sbResult.append(SEPARATOR_BETWEEN_ITEM);
			sbResult.append("\n");
		}
		// Output is always GB2312, whatever encoding load detected for the input.
		CMyFile.writeFile(sLocaleFileName, sbResult.toString(), FILE_ENCODING);
	}

	/**
	 * 将两个指定资源中的词条合并为sOutputFile资源。在合并过程中，资源sLocaleFileName2中的词条优先。若两个资源中均有某个词条，
	 * 且value不同，则打印不同词条信息。合并的资源按照key值的字母序进行排序
	 * 
	 * @param sLocaleFileName1
	 *            要合并的第一个资源文件
	 * @param sLocaleFileName2
	 *            要合并的第二个资源文件
	 * @param sOutputFile
	 *            合并后保存的资源文件
	 */
	public static void merge(String sLocaleFileName1, String sLocaleFileName2,
			String sOutputFile) throws CMyException {
		// locales2 is itself the result map, so on a conflict file 2's value wins. For example,
		// file1 {a=1,b=2} and file2 {b=3,c=4} give {a=1,b=3,c=4} and a warning for b.
		SortedMap locales1 = load(sLocaleFileName1);
		SortedMap locales2 = load(sLocaleFileName2);

		Object key;
		Object value;

		Map.Entry entry;
		for (Iterator iterator = locales1.entrySet().iterator(); iterator
				.hasNext();) {
			entry = (Map.Entry) iterator.next();
			key = entry.getKey();
			value = entry.getValue();

			// 找到一个重复的key值
			if (locales2.containsKey(key)) {
				// 但对应的value值却不一样，应该引起注意
				if (!value.equals(locales2.get(key))) {
					// The value from file 2 is kept. The warning only records the clash.
					logger.warn("出现了重复定义的资源变量，key相同：[" + key + "]\n但value不同："
							+ "\n[" + value + "]\n[" + locales2.get(key) + "]\n");
				}
				continue;
			} else {
				// Keys found only in file 1 are added with their file 1 value.
				locales2.put(key, entry.getValue());
			}
		}
		// The names are compared as plain strings. When the output is file 2, a ".bak" copy is
		// made first because store overwrites it.
		if (sOutputFile.equals(sLocaleFileName2)) {
			CMyFile.copyFile(sLocaleFileName2, sLocaleFileName2 + ".bak");
		}
		store(sOutputFile, locales2);
	}

	/**
	 * 列出tmp文件中在语言文件中不存在的key变量，保存文件已经按照key字母序进行了排序
	 * 
	 * @param sTmpLocaleFileName
	 *            保存tmp信息的文件
	 * @param sLocaleFileName
	 *            保存已存在的语言变量的文件
	 * @param sOutputFile
	 *            将 tmp文件中不存在于语言文件中的资源保存到的文件的文件名
	 */
	public static void findNotExistsKeyToFile(String sTmpLocaleFileName,
			String sLocaleFileName, String sOutputFile) throws CMyException {
		// Same ordering as in load, so the output is sorted by key.
		SortedMap m_newLocales = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				String pair1 = (String) o1;
				String pair2 = (String) o2;
				return pair1.compareTo(pair2);
			}
		});

		// Entries from the tmp file are kept, with the tmp value, only when their key is missing
		// from the locale file. For example, tmp {x,y} and locale {x} give {y}.
		Map tmpLocales = load(sTmpLocaleFileName);
		Map locales = load(sLocaleFileName);

		Object key;
		Map.Entry entry;
		for (Iterator iterator = tmpLocales.entrySet().iterator(); iterator
				.hasNext();) {
			entry = (Map.Entry) iterator.next();
			key = entry.getKey();

			// 找到一个重复的key值
			if (locales.containsKey(key)) {
				continue;
			}
			m_newLocales.put(key, entry.getValue());
		}
		// If every key already exists, the map is empty and store writes nothing.
		store(sOutputFile, m_newLocales);
	}

	/**
	 * With fewer than four arguments the usage text is logged and nothing runs. Only "merge" (any
	 * case) selects merge; every other first argument runs findNotExistsKeyToFile.
	 */
	public static void main(String[] args) throws CMyException {
		if (args.length < 4) {
			StringBuffer sbInfo = new StringBuffer(200);
			sbInfo.append("指定的参数不符合要求，需要四个参数\n");
			sbInfo.append("第一个参数指定对资源文件将进行的操作，如：merge,findNotExistsKeyToFile\n");
			sbInfo.append("第二个参数指定需要处理的资源文件：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo
					.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_tmp.properties");
			sbInfo.append("\n第三个参数已经翻译好的标准资源文件：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo
					.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties");
			sbInfo.append("\n第四个参数是前两个资源文件进行某种操作之后的产生的资源文件：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo
					.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_4_translation.properties");
			logger.error(sbInfo);
			return;
		}

		// 合并操作
		if ("merge".equalsIgnoreCase(args[0])) {
			// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_tmp.properties
			// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties
			// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_4_translation.properties
			merge(args[1], args[2], args[3]);
		} else {
			// 查找不存在变量
			// E:/wcm65-en/SourceCode/Java/configfiles/wcm6-locale/js_en_tmp.properties
			// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties
			// E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_4_translation.properties
			findNotExistsKeyToFile(args[1], args[2], args[3]);
		}
	}

}
