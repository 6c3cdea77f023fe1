package com.calbedor.infra.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理工具：判空、拆分与连接、格式化，以及向 SQL、HTML、XML、JavaScript、JSON、URL 等输出时的转义。
 */
public class CMyString {

	/** 系统缺省的字符编码（读写文件、转换字节时使用） */
	public static final String ENCODING_DEFAULT = "UTF-8";

	/** GET 请求参数原始字节所用的编码 */
	public static final String GET_ENCODING_DEFAULT = "UTF-8";

	/** 写文件时使用的编码 */
	public static final String FILE_WRITING_ENCODING = "UTF-8";

	/**
	 * A run containing another '<' does not match, so "a < b <i>" removes only "<i>".
	 */
	private static final Pattern PATTERN_TAG = Pattern.compile("<[^<>]*>");

	/**
	 * The back-reference makes a script block end only at its own closing tag. Lazy matching with
	 * DOTALL stops at the first close, even across lines.
	 */
	private static final Pattern PATTERN_SCRIPT_STYLE = Pattern.compile(
			"<(script|style)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final String CDATA_END = "]]>";

	/**
	 * This ends the section after "]]" and starts a new one holding ">", so the parsed text still
	 * reads "]]>".
	 */
	private static final String CDATA_END_ENCODED = "]]]]><![CDATA[>";

	// ================= 判空与显示 =================

	/**
	 * 字符串为 null 或只含空白时返回 true
	 */
	public static boolean isEmpty(String _string) {
		// Whitespace-only strings count as empty, unlike split and the null checks elsewhere.
		return _string == null || _string.trim().length() == 0;
	}

	/**
	 * null 显示为空串
	 */
	public static String showNull(String _sValue) {
		return showNull(_sValue, "");
	}

	/**
	 * null 显示为指定的缺省值
	 */
	public static String showNull(String _sValue, String _sDefault) {
		return _sValue == null ? _sDefault : _sValue;
	}

	/**
	 * null 对象显示为空串，否则显示其 toString()
	 */
	public static String showObjNull(Object _oValue) {
		return _oValue == null ? "" : _oValue.toString();
	}

	/**
	 * 空串（null 或只含空白）显示为空串
	 */
	public static String showEmpty(String _sValue) {
		return showEmpty(_sValue, "");
	}

	/**
	 * 空串（null 或只含空白）显示为指定的缺省值
	 */
	public static String showEmpty(String _sValue, String _sDefault) {
		return isEmpty(_sValue) ? _sDefault : _sValue;
	}

	/**
	 * 保证字符串以指定字符结尾
	 */
	public static String setStrEndWith(String _sValue, char _chEnd) {
		if (_sValue == null) {
			return String.valueOf(_chEnd);
		}
		if (_sValue.length() > 0 && _sValue.charAt(_sValue.length() - 1) == _chEnd) {
			return _sValue;
		}
		return _sValue + _chEnd;
	}

	public static String numberToStr(int _nValue) {
		return String.valueOf(_nValue);
	}

	// ================= 拆分、连接、替换、格式化 =================

	/**
	 * 按分隔串（非正则）拆分字符串；null 或空串得到空数组，分隔串为空时整串为一项
	 */
	public static String[] split(String _sValue, String _sDelim) {
		if (_sValue == null || _sValue.length() == 0) {
			return new String[0];
		}
		if (_sDelim == null || _sDelim.length() == 0) {
			return new String[] { _sValue };
		}
		List arItems = new ArrayList();
		int nStart = 0;
		int nPos;
		// Empty items are kept: "a,,b," gives "a", "", "b", "".
		while ((nPos = _sValue.indexOf(_sDelim, nStart)) >= 0) {
			arItems.add(_sValue.substring(nStart, nPos));
			nStart = nPos + _sDelim.length();
		}
		arItems.add(_sValue.substring(nStart));
		return (String[]) arItems.toArray(new String[arItems.size()]);
	}

	/**
	 * 拆分成整数数组，跳过空项；非数字项抛出 NumberFormatException
	 */
	public static int[] splitToInt(String _sValue, String _sDelim) {
		String[] pItems = split(_sValue, _sDelim);
		int[] pTemp = new int[pItems.length];
		int nCount = 0;
		for (int i = 0; i < pItems.length; i++) {
			String sItem = pItems[i].trim();
			if (sItem.length() == 0) {
				continue;
			}
			// Values outside the int range also throw NumberFormatException.
			pTemp[nCount++] = Integer.parseInt(sItem);
		}
		int[] pResult = new int[nCount];
		System.arraycopy(pTemp, 0, pResult, 0, nCount);
		return pResult;
	}

	public static String join(String[] _arValues, String _sDelim) {
		if (_arValues == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// A null delimiter means a comma. Null elements are appended as "null".
		String sDelim = _sDelim == null ? "," : _sDelim;
		for (int i = 0; i < _arValues.length; i++) {
			if (i > 0) {
				sb.append(sDelim);
			}
			sb.append(_arValues[i]);
		}
		return sb.toString();
	}

	public static String join(int[] _arValues, String _sDelim) {
		if (_arValues == null) {
			return "";
		}
		String[] arValues = new String[_arValues.length];
		for (int i = 0; i < _arValues.length; i++) {
			arValues[i] = String.valueOf(_arValues[i]);
		}
		return join(arValues, _sDelim);
	}

	public static String join(Collection _values, String _sDelim) {
		if (_values == null) {
			return "";
		}
		String[] arValues = new String[_values.size()];
		int i = 0;
		for (Iterator it = _values.iterator(); it.hasNext();) {
			// Null elements become "null" through String.valueOf.
			arValues[i++] = String.valueOf(it.next());
		}
		return join(arValues, _sDelim);
	}

	/**
	 * 替换所有出现的子串（非正则）
	 */
	public static String replaceStr(String _sSrc, String _sOld, String _sNew) {
		if (_sSrc == null || _sOld == null || _sOld.length() == 0) {
			return _sSrc;
		}
		return _sSrc.replace(_sOld, _sNew == null ? "" : _sNew);
	}

	/**
	 * 用参数替换格式串中的 {0}、{1}...；没有对应参数的占位符保持原样
	 */
	public static String format(String _sFormat, Object[] _args) {
		if (_sFormat == null || _args == null) {
			return _sFormat;
		}
		String sResult = _sFormat;
		for (int i = 0; i < _args.length; i++) {
			sResult = replaceStr(sResult, "{" + i + "}", String.valueOf(_args[i]));
		}
		return sResult;
	}

	public static String format(String _sFormat, int[] _args) {
		if (_args == null) {
			return _sFormat;
		}
		Object[] args = new Object[_args.length];
		for (int i = 0; i < _args.length; i++) {
			args[i] = Integer.valueOf(_args[i]);
		}
		return format(_sFormat, args);
	}

	/**
	 * 替换内容中的 ${NAME} 变量；名称不区分大小写，未知的变量保持原样
	 */
	public static String parsePageVariables(String _sContent, Map _mVariables) {
		return parseVariables(_sContent, _mVariables, "${", "}");
	}

	/**
	 * 替换以指定左右界符包围的变量，如 {'[', ']'} 替换 [NAME]
	 */
	public static String parsePageVariables(String _sContent, Map _mVariables, char[] _chBounds) {
		// _chBounds must have at least two elements.
		return parseVariables(_sContent, _mVariables, String.valueOf(_chBounds[0]),
				String.valueOf(_chBounds[1]));
	}

	private static String parseVariables(String _sContent, Map _mVariables, String _sOpen, String _sClose) {
		if (_sContent == null || _mVariables == null || _mVariables.isEmpty()) {
			return _sContent;
		}
		Map mUpper = new java.util.HashMap();
		for (Iterator it = _mVariables.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Keys are upper-cased so lookups ignore case. Keys that differ only in case overwrite
			// one another in HashMap order.
			mUpper.put(String.valueOf(entry.getKey()).toUpperCase(), entry.getValue());
		}
		StringBuffer sb = new StringBuffer(_sContent.length());
		int nPos = 0;
		while (true) {
			int nStart = _sContent.indexOf(_sOpen, nPos);
			if (nStart < 0) {
				break;
			}
			int nEnd = _sContent.indexOf(_sClose, nStart + _sOpen.length());
			if (nEnd < 0) {
				break;
			}
			// For example, "${ name }" with the key "Name" is replaced, because the name is
			// trimmed and upper-cased.
			String sName = _sContent.substring(nStart + _sOpen.length(), nEnd);
			sb.append(_sContent, nPos, nStart);
			String sKey = sName.trim().toUpperCase();
			if (mUpper.containsKey(sKey)) {
				// A null value is written as an empty string.
				sb.append(showObjNull(mUpper.get(sKey)));
				nPos = nEnd + _sClose.length();
			} else {
				// Only the opening bound is passed over, so in "${A${B}" the inner "${B}" is still
				// found.
				sb.append(_sOpen);
				nPos = nStart + _sOpen.length();
			}
		}
		// Text after an opening bound that has no close is copied unchanged.
		sb.append(_sContent.substring(nPos));
		return sb.toString();
	}

	// ================= 长度与截取 =================

	/**
	 * 字节长度：ASCII 字符计 1，其他字符（如汉字）计 2
	 */
	public static int getBytesLength(String _sValue) {
		if (_sValue == null) {
			return 0;
		}
		int nLength = 0;
		for (int i = 0; i < _sValue.length(); i++) {
			// Chars above 0xff count as 2, so Latin-1 letters count as 1. For example, "a汉" has
			// length 3.
			nLength += _sValue.charAt(i) > 0xff ? 2 : 1;
		}
		return nLength;
	}

	public static String truncateStr(String _sValue, int _nMaxLength) {
		return truncateStr(_sValue, _nMaxLength, "..");
	}

	/**
	 * 按字节长度截取（汉字计 2），超长时截去尾部并加上截取标志，结果不超过最大长度
	 */
	public static String truncateStr(String _sValue, int _nMaxLength, String _sFlag) {
		if (_sValue == null || _nMaxLength <= 0 || getBytesLength(_sValue) <= _nMaxLength) {
			return _sValue;
		}
		String sFlag = _sFlag == null ? "" : _sFlag;
		// For example, "abcdef" with max 5 and ".." leaves room for 3, giving "abc..".
		int nLimit = _nMaxLength - getBytesLength(sFlag);
		if (nLimit < 0) {
			nLimit = 0;
		}
		int nLength = 0;
		int i = 0;
		for (; i < _sValue.length(); i++) {
			int nChar = _sValue.charAt(i) > 0xff ? 2 : 1;
			// A 2-unit char that does not fit is dropped entirely, so the result may be one
			// shorter than the maximum.
			if (nLength + nChar > nLimit) {
				break;
			}
			nLength += nChar;
		}
		return _sValue.substring(0, i) + sFlag;
	}

	// ================= 编码转换 =================

	/**
	 * 把按 ISO-8859-1 读出的 GET 参数按 GET_ENCODING_DEFAULT 还原；已是正确文字的串原样返回
	 */
	public static String getStr(String _sValue) {
		return getStr(_sValue, false);
	}

	/**
	 * POST 参数已由容器按请求编码解码，原样返回；GET 参数见 {@link #getStr(String)}
	 */
	public static String getStr(String _sValue, boolean _bPostMethod) {
		if (_sValue == null || _bPostMethod) {
			return _sValue;
		}
		for (int i = 0; i < _sValue.length(); i++) {
			// A char above 0xff cannot come from ISO-8859-1 decoding, so the string was already
			// decoded correctly.
			if (_sValue.charAt(i) > 0xff) {
				return _sValue;
			}
		}
		try {
			// ISO-8859-1 turns each char 0..0xff back into the identical byte, recovering the raw
			// request bytes.
			byte[] bytes = _sValue.getBytes(StandardCharsets.ISO_8859_1);
			// REPORT makes invalid UTF-8 throw, so plain Latin-1 input is returned unchanged
			// instead of being garbled.
			return Charset.forName(GET_ENCODING_DEFAULT).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
					.toString();
		} catch (CharacterCodingException ex) {
			return _sValue;
		}
	}

	public static String URLEncode(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		try {
			// URLEncoder produces form encoding, so a space becomes "+".
			return URLEncoder.encode(_sValue, ENCODING_DEFAULT);
		} catch (UnsupportedEncodingException ex) {
			return _sValue;
		}
	}

	// ================= 转义 =================

	/**
	 * SQL 字符串常量中的单引号写成两个
	 */
	public static String filterForSQL(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		return replaceStr(_sValue, "'", "''");
	}

	/**
	 * 拼入 SQL 的字段列表、条件等片段：去掉语句分隔符和注释符，使片段不能结束语句或注释掉后面的内容
	 */
	public static String filterForSQL2(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		String sResult = _sValue;
		String[] pDanger = { ";", "--", "/*", "*/" };
		boolean bChanged = true;
		// The scan repeats because a removal can join fragments into a new token. For example,
		// "-;-" becomes "--" once ";" is gone.
		while (bChanged) {
			bChanged = false;
			for (int i = 0; i < pDanger.length; i++) {
				if (sResult.indexOf(pDanger[i]) >= 0) {
					sResult = replaceStr(sResult, pDanger[i], "");
					bChanged = true;
				}
			}
		}
		return sResult;
	}

	/**
	 * HTML 文本或属性值：&amp; &lt; &gt; &quot; &#39;
	 */
	public static String filterForHTMLValue(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		return escapeMarkup(_sValue, "&#39;");
	}

	/**
	 * 转义 &amp; &lt; &gt; &quot;，单引号转为 _sApos
	 */
	private static String escapeMarkup(String _sValue, String _sApos) {
		StringBuffer sb = new StringBuffer(_sValue.length() + 16);
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append(_sApos);
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * {@link #filterForHTMLValue(String)} 的逆过程
	 */
	public static String unfilterForHTMLValue(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		String sResult = replaceStr(_sValue, "&lt;", "<");
		sResult = replaceStr(sResult, "&gt;", ">");
		sResult = replaceStr(sResult, "&quot;", "\"");
		sResult = replaceStr(sResult, "&#39;", "'");
		sResult = replaceStr(sResult, "&apos;", "'");
		sResult = replaceStr(sResult, "&nbsp;", " ");
		// "&amp;" goes last, so "&amp;lt;" becomes "&lt;" and not "<".
		return replaceStr(sResult, "&amp;", "&");
	}

	public static String transDisplay(String _sValue) {
		return transDisplay(_sValue, true);
	}

	/**
	 * 文本按原样显示在 HTML 中：转义，换行变为 &lt;br&gt;，_bChangeBlank 时空格变为 &amp;nbsp;
	 */
	public static String transDisplay(String _sValue, boolean _bChangeBlank) {
		if (_sValue == null) {
			return "";
		}
		// Escaping must come before "<br>" is inserted, or the tag would itself be escaped.
		String sResult = filterForHTMLValue(_sValue);
		// "\r\n" is folded first so that it gives one break, not two.
		sResult = replaceStr(sResult, "\r\n", "\n");
		sResult = replaceStr(sResult, "\r", "\n");
		sResult = replaceStr(sResult, "\n", "<br>");
		if (_bChangeBlank) {
			sResult = replaceStr(sResult, " ", "&nbsp;");
			sResult = replaceStr(sResult, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		return sResult;
	}

	/**
	 * XML 文本或属性值：转义五个预定义实体并去掉 XML 不允许的控制字符
	 */
	public static String filterForXML(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		// Invalid characters are removed before escaping, so entities added here are never
		// touched.
		String sValue = filterForJDOM(_sValue);
		return escapeMarkup(sValue, "&apos;");
	}

	/**
	 * 去掉 XML 1.0 不允许的字符（除 \t \n \r 外的控制字符等），使内容能被解析
	 */
	public static String filterForJDOM(String _sValue) {
		if (_sValue == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(_sValue.length());
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			// These are the XML 1.0 Char ranges. U+FFFE, U+FFFF and other controls are dropped.
			if (ch == '\t' || ch == '\n' || ch == '\r' || (ch >= 0x20 && ch <= 0xd7ff)
					|| (ch >= 0xe000 && ch <= 0xfffd)) {
				sb.append(ch);
			} else if (Character.isHighSurrogate(ch) && i + 1 < _sValue.length()
					&& Character.isLowSurrogate(_sValue.charAt(i + 1))) {
				// A surrogate is kept only as a complete pair. A lone half is dropped.
				sb.append(ch).append(_sValue.charAt(++i));
			}
		}
		return sb.toString();
	}

	/**
	 * XSLT 属性值模板中 { } 有特殊含义，写成 {{ }}
	 */
	public static String filterForXsltValue(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		return replaceStr(replaceStr(_sValue, "{", "{{"), "}", "}}");
	}

	/**
	 * JavaScript 字符串常量：转义反斜杠、引号、换行，并拆开 &lt;/ 以免提前结束 script 块
	 */
	public static String filterForJs(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(_sValue.length() + 16);
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			switch (ch) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '/':
				// "</script>" becomes "<\/script>", which JavaScript reads the same but which
				// cannot close the script element.
				sb.append(i > 0 && _sValue.charAt(i - 1) == '<' ? "\\/" : "/");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Java 字符串常量：转义反斜杠、双引号和换行
	 */
	public static String filterForJava(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(_sValue.length() + 16);
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			switch (ch) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * JSON 字符串值：转义引号、反斜杠和控制字符
	 */
	public static String filterForJson(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(_sValue.length() + 16);
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			switch (ch) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '/':
				// Escaping "/" is optional in JSON, but it keeps "</" out of the output.
				sb.append("\\/");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (ch < 0x20) {
					sb.append(String.format("\\u%04x", Integer.valueOf(ch)));
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 放进 HTML 属性或页面中的 URL：编码会破坏属性或脚本的字符
	 */
	public static String filterForUrl(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(_sValue.length() + 16);
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			if (ch == '<' || ch == '>' || ch == '"' || ch == '\'' || ch == ' ' || ch == '\r'
					|| ch == '\n' || ch == '\t') {
				// For example, a space becomes %20 and '"' becomes %22. '%' and '&' pass through
				// unchanged.
				sb.append('%').append(String.format("%02X", Integer.valueOf(ch)));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * 正则表达式中按字面匹配：特殊字符前加反斜杠
	 */
	public static String encodeForRegExp(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(_sValue.length() + 8);
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			// A backslash before any punctuation is accepted by java.util.regex, so escaping "-"
			// and "/" is harmless.
			if ("\\^$.|?*+()[]{}-/".indexOf(ch) >= 0) {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * 内容中含有 CDATA 结束符 ]]&gt; 时不能直接放进 CDATA 段
	 */
	public static boolean containsCDATAStr(String _sValue) {
		return _sValue != null && _sValue.indexOf(CDATA_END) >= 0;
	}

	/**
	 * 把内容中的 ]]&gt; 拆到两个 CDATA 段中，使整段内容能放进一个 CDATA 块
	 */
	public static String encodeForCDATA(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		return replaceStr(_sValue, CDATA_END, CDATA_END_ENCODED);
	}

	/**
	 * {@link #encodeForCDATA(String)} 的逆过程
	 */
	public static String decodeForCDATA(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		return replaceStr(_sValue, CDATA_END_ENCODED, CDATA_END);
	}

	// ================= HTML 标记处理 =================

	/**
	 * 去掉所有 HTML 标记
	 */
	public static String stripHTMLTags(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		return PATTERN_TAG.matcher(_sValue).replaceAll("");
	}

	/**
	 * HTML 的纯文本：去掉脚本、样式和所有标记，并还原常用实体
	 */
	public static String innerText(String _sValue) {
		if (_sValue == null) {
			return "";
		}
		// Scripts and styles go first. Otherwise stripping the tags would leave their code in the
		// text.
		String sResult = PATTERN_SCRIPT_STYLE.matcher(_sValue).replaceAll("");
		sResult = stripHTMLTags(sResult);
		return unfilterForHTMLValue(sResult);
	}

	/**
	 * 纯文本，按字节长度截取到指定长度
	 */
	public static String innerText(String _sValue, int _nMaxLength) {
		return truncateStr(innerText(_sValue), _nMaxLength, "");
	}

	/**
	 * 去掉指定标记（连同其中的内容），如 excludeTag("style", html)
	 */
	public static String excludeTag(String _sTag, String _sValue) {
		if (_sValue == null || isEmpty(_sTag)) {
			return _sValue;
		}
		// Pattern.quote makes the tag name match literally.
		String sTag = Pattern.quote(_sTag.trim());
		String sResult = Pattern.compile("<" + sTag + "\\b[^>]*>.*?</" + sTag + "\\s*>",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(_sValue).replaceAll("");
		// Opening or closing tags left without a partner are removed on their own.
		return Pattern.compile("</?" + sTag + "\\b[^>]*>", Pattern.CASE_INSENSITIVE)
				.matcher(sResult).replaceAll("");
	}

	/**
	 * 去掉逗号分隔的各个标记本身（保留其中的文字）
	 */
	public static String excludeTags(String _sValue, String _sTags) {
		if (_sValue == null || isEmpty(_sTags)) {
			return _sValue;
		}
		Set tags = toTagSet(_sTags);
		Matcher matcher = Pattern.compile("</?([a-zA-Z][a-zA-Z0-9:]*)\\b[^>]*>").matcher(_sValue);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			boolean bRemove = tags.contains(matcher.group(1).toLowerCase());
			// quoteReplacement keeps "$" or "\" in the tag text from being read as group
			// references.
			matcher.appendReplacement(sb, bRemove ? "" : Matcher.quoteReplacement(matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 只保留逗号分隔的标记，去掉其他所有标记（保留文字）
	 */
	public static String includeTags(String _sValue, String _sTags) {
		if (_sValue == null || isEmpty(_sTags)) {
			return _sValue;
		}
		Set tags = toTagSet(_sTags);
		Matcher matcher = PATTERN_TAG.matcher(_sValue);
		Pattern pName = Pattern.compile("^</?\\s*([a-zA-Z][a-zA-Z0-9:]*)");
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			Matcher mName = pName.matcher(matcher.group());
			// Markup with no letter name, such as comments or doctype, never matches a kept name
			// and is removed.
			boolean bKeep = mName.find() && tags.contains(mName.group(1).toLowerCase());
			matcher.appendReplacement(sb, bKeep ? Matcher.quoteReplacement(matcher.group()) : "");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 去掉逗号分隔的各个标记上的所有属性，如 &lt;p class="a"&gt; 变为 &lt;p&gt;
	 */
	public static String cleanAttributes4Tags(String _sValue, String _sTags) {
		if (_sValue == null || isEmpty(_sTags)) {
			return _sValue;
		}
		Set tags = toTagSet(_sTags);
		Matcher matcher = Pattern.compile("<([a-zA-Z][a-zA-Z0-9:]*)(\\s[^>]*?)?(/?)>").matcher(_sValue);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String sName = matcher.group(1);
			// Group 3 keeps a self-closing slash, so <br class="x"/> becomes <br/>.
			String sReplace = tags.contains(sName.toLowerCase()) ? "<" + sName + matcher.group(3) + ">"
					: matcher.group();
			matcher.appendReplacement(sb, Matcher.quoteReplacement(sReplace));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static Set toTagSet(String _sTags) {
		Set tags = new HashSet();
		String[] pTags = split(_sTags, ",");
		for (int i = 0; i < pTags.length; i++) {
			if (!isEmpty(pTags[i])) {
				tags.add(pTags[i].trim().toLowerCase());
			}
		}
		return tags;
	}

	/**
	 * 去掉空行；_bTrimLine 时同时去掉每行首尾空白
	 */
	public static String filterBlankLine(String _sValue, boolean _bTrimLine) {
		if (_sValue == null) {
			return "";
		}
		// Lines are joined with "\n" whatever line ends the input used.
		String[] pLines = _sValue.split("\r\n|\r|\n");
		StringBuffer sb = new StringBuffer(_sValue.length());
		for (int i = 0; i < pLines.length; i++) {
			if (isEmpty(pLines[i])) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(_bTrimLine ? pLines[i].trim() : pLines[i]);
		}
		return sb.toString();
	}

	// ================= 判断 =================

	/**
	 * 是否含有汉字
	 */
	public static boolean isContainChineseChar(String _sValue) {
		if (_sValue == null) {
			return false;
		}
		for (int i = 0; i < _sValue.length(); i++) {
			char ch = _sValue.charAt(i);
			// Only the basic CJK range U+4E00 to U+9FA5 is checked.
			if (ch >= '\u4e00' && ch <= '\u9fa5') {
				return true;
			}
		}
		return false;
	}

	/**
	 * IP 是否在允许列表中：列表项为完整 IP、"*"，或各段可用 * 通配（如 192.168.*.*、192.168.*）
	 */
	public static boolean isAllowIP(String[] _pAllowIPs, String _sIP) {
		if (_pAllowIPs == null || isEmpty(_sIP)) {
			return false;
		}
		String[] pIPParts = split(_sIP.trim(), ".");
		for (int i = 0; i < _pAllowIPs.length; i++) {
			String sAllow = _pAllowIPs[i] == null ? "" : _pAllowIPs[i].trim();
			if (sAllow.length() == 0) {
				continue;
			}
			if (sAllow.equals("*") || sAllow.equals(_sIP.trim())) {
				return true;
			}
			String[] pAllowParts = split(sAllow, ".");
			boolean bMatch = true;
			for (int j = 0; j < pIPParts.length && bMatch; j++) {
				if (j >= pAllowParts.length) {
					// 以 * 结尾的较短模式匹配其余各段
					bMatch = pAllowParts[pAllowParts.length - 1].equals("*");
					break;
				}
				bMatch = pAllowParts[j].equals("*") || pAllowParts[j].equals(pIPParts[j]);
			}
			// A pattern with more parts than the address never matches.
			if (bMatch && pAllowParts.length <= pIPParts.length) {
				return true;
			}
		}
		return false;
	}
}
