package com.calbedor.infra.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（用于生成文件名、首字母等），非汉字原样保留
 */
public class PinyinHelper {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, e.g. 女 as "nv".
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 每个汉字换成它的（第一个读音的）小写拼音，如 "中文a.html" =&gt; "zhongwena.html"
	 */
	public static String convert(String _sText) {
		if (_sText == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(_sText.length() * 3);
		for (int i = 0; i < _sText.length(); i++) {
			char ch = _sText.charAt(i);
			String sPinyin = toPinyin(ch);
			// A character without a reading, such as punctuation, is kept as it is.
			sb.append(sPinyin == null ? String.valueOf(ch) : sPinyin);
		}
		return sb.toString();
	}

	/**
	 * 拼音首字母（大写）
	 * @param _bAllChars true 时为每个字符的首字母（非汉字原样保留），false 时只取第一个字符的首字母
	 */
	public static String getFirstLetter(String _sText, boolean _bAllChars) {
		if (_sText == null || _sText.length() == 0) {
			return "";
		}
		int nCount = _bAllChars ? _sText.length() : 1;
		StringBuffer sb = new StringBuffer(nCount);
		for (int i = 0; i < nCount; i++) {
			char ch = _sText.charAt(i);
			String sPinyin = toPinyin(ch);
			// Letters are uppercased too: "a中" gives "AZ" when _bAllChars is true.
			sb.append(sPinyin == null ? ch : sPinyin.charAt(0));
		}
		return sb.toString().toUpperCase();
	}

	private static String toPinyin(char _ch) {
		// ASCII characters are never looked up and stay as they are.
		if (_ch < 0x80) {
			return null;
		}
		try {
			String[] pinyins = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(_ch, FORMAT);
			// A character with several readings uses the first one the library gives.
			return pinyins == null || pinyins.length == 0 ? null : pinyins[0];
		} catch (BadHanyuPinyinOutputFormatCombination ex) {
			return null;
		}
	}
}
