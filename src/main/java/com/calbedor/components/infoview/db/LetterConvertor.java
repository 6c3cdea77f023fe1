package com.calbedor.components.infoview.db;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 把名称转换为由拼音首字母组成的标识（用作字段名、目录名等）：
 * 汉字取其拼音的首字母，英文字母和数字原样保留，其余字符略去。
 */
public class LetterConvertor
{
	/**
	 * Configured once in the static block with lowercase and no tone marks, so the first character
	 * of a reading is a plain lowercase letter.
	 */
	private static final HanyuPinyinOutputFormat s_oFormat = new HanyuPinyinOutputFormat();

	static
	{
		s_oFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		s_oFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * 转换为拼音首字母（小写），不限长度
	 * @param _sName 名称
	 * @return 首字母标识，名称为null时返回""
	 */
	public static String convertToFirstLetter(String _sName)
	{
		return convertToFirstLetter(_sName, false, 0);
	}

	/**
	 * 转换为拼音首字母
	 * @param _sName 名称
	 * @param _bUpperCase 是否转为大写
	 * @param _nMaxLength 结果的最大长度，小于等于0时不限
	 * @return 首字母标识，名称为null时返回""
	 */
	public static String convertToFirstLetter(String _sName, boolean _bUpperCase,
			int _nMaxLength)
	{
		if (_sName == null)
			return "";
		StringBuffer sbResult = new StringBuffer(_sName.length());
		for (int i = 0, nLen = _sName.length(); i < nLen; i++)
		{
			// Checked before each append, and each append adds exactly one character, so the
			// result never exceeds _nMaxLength. For example, "ab_cd" with a limit of 3 gives
			// "ab_".
			if (_nMaxLength > 0 && sbResult.length() >= _nMaxLength)
				break;
			char c = _sName.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			{
				sbResult.append(c);
				continue;
			}
			if (c == '_')
			{
				sbResult.append(c);
				continue;
			}
			// Characters with no reading, or whose lookup throws, are dropped. For characters with
			// several readings only the first one is used.
			String[] pPinyin = null;
			try
			{
				pPinyin = PinyinHelper.toHanyuPinyinStringArray(c, s_oFormat);
			}
			catch (Exception e)
			{
				pPinyin = null;
			}
			if (pPinyin != null && pPinyin.length > 0 && pPinyin[0].length() > 0)
				sbResult.append(pPinyin[0].charAt(0));
		}
		String sResult = sbResult.toString();
		return _bUpperCase ? sResult.toUpperCase() : sResult;
	}
}
