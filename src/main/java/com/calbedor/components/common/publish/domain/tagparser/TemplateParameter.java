package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板参数（模板变量）：模板中置标属性的值写成变量时声明的参数。
 * <p>
 * 写法：属性值整个是<code>${NAME}</code>，可以在名称后用“|”分隔加上参数的描述，例如：
 * <code>${NUM|TYPE=INTEGER|DEFAULT=10}</code>、
 * <code>${ORDER|DEFAULT=asc|ENUM=asc:升序;desc:降序|CANCUSTOM=false}</code>。
 * 可用的描述项：TYPE（STRING、INTEGER、NUMBER）、DEFAULT（缺省值）、CANCUSTOM（是否可以自定义值，
 * 缺省true）、ENUM（可选值，项之间用“;”，值与显示名之间用“:”）、ENUMSPLIT（多选时值之间的分隔符，缺省“,”）。
 * 名称以“@”开头的参数（如<code>${@SITE.SITENAME}</code>）取发布对象的属性，不从模板变量取值。
 */
public class TemplateParameter {

	/**
	 * 枚举的一个可选值
	 */
	public static class Token {
		private String m_sValue;
		private String m_sDisplay;

		public Token(String _sValue, String _sDisplay) {
			m_sValue = _sValue;
			// With no display name, the value is shown, so "asc" alone gives "asc:asc".
			m_sDisplay = (_sDisplay == null) ? _sValue : _sDisplay;
		}

		public String getValue() {
			return m_sValue;
		}

		public String getDisplay() {
			return m_sDisplay;
		}

		public String toString() {
			return m_sValue + ":" + m_sDisplay;
		}
	}

	private static final String VAR_START = "${";
	private static final char VAR_END = '}';
	private static final char DESC_SPLIT = '|';

	/** 属性中的原文，例如${NUM|DEFAULT=10} */
	private String m_sText;
	private String m_sParameterName;
	private TagBeanAttrInfo.Type m_oParameterType = TagBeanAttrInfo.Type.STRING;
	/** 声明的缺省值，没有声明时为null */
	private String m_sDefault = null;
	private boolean m_bCanCustom = true;
	private String m_sEnumSplit = ",";
	private Token[] m_arEnumValue = null;

	private int m_nTemplateId = 0;
	private String m_sTemplateName = null;
	/** 同一模板内先声明的同名参数 */
	private TemplateParameter m_oPreDeclared = null;

	private TemplateParameter(String _sText, String _sName) {
		m_sText = _sText;
		m_sParameterName = _sName;
	}

	/**
	 * 判断属性值是否为一个模板变量，即整个值（去掉首尾空白）是一个${...}
	 */
	static boolean isVariable(String _sValue) {
		if (_sValue == null) {
			return false;
		}
		// Surrounding whitespace is allowed, so " ${NUM} " counts as a variable.
		String sValue = _sValue.trim();
		// The length must exceed 3, so at least one character lies between "${" and "}". "${}" is
		// rejected and "${A}" passes. A blank name, as in "${ }", is also rejected below.
		if (sValue.length() <= VAR_START.length() + 1 || !sValue.startsWith(VAR_START)
				|| sValue.charAt(sValue.length() - 1) != VAR_END) {
			return false;
		}
		// 只能是一个变量：中间不能再有结束符
		return sValue.indexOf(VAR_END) == sValue.length() - 1 && sValue.substring(VAR_START.length(), sValue.length() - 1).trim().length() > 0;
	}

	/**
	 * 从属性值解析出模板参数；不是模板变量时返回null
	 */
	static TemplateParameter parse(String _sValue) {
		if (!isVariable(_sValue)) {
			return null;
		}
		String sValue = _sValue.trim();
		String sBody = sValue.substring(VAR_START.length(), sValue.length() - 1);
		// "${NUM|TYPE=INTEGER|DEFAULT=10}" splits into "NUM", "TYPE=INTEGER" and "DEFAULT=10". The
		// first part is always present and becomes the name.
		String[] arParts = split(sBody, DESC_SPLIT);
		TemplateParameter oParameter = new TemplateParameter(sValue, arParts[0].trim());
		for (int i = 1; i < arParts.length; i++) {
			String sPart = arParts[i];
			int nPos = sPart.indexOf('=');
			// Parts with no "=" or an empty key are ignored, as are unknown keys. A repeated key
			// overrides the earlier one.
			if (nPos <= 0) {
				continue;
			}
			String sKey = sPart.substring(0, nPos).trim().toUpperCase();
			// Everything after the first "=" is kept, so "DEFAULT=a=b" gives "a=b". The DEFAULT
			// value is not trimmed.
			String sDesc = sPart.substring(nPos + 1);
			if ("TYPE".equals(sKey)) {
				oParameter.m_oParameterType = toType(sDesc.trim());
			} else if ("DEFAULT".equals(sKey)) {
				oParameter.m_sDefault = sDesc;
			} else if ("CANCUSTOM".equals(sKey)) {
				String sFlag = sDesc.trim();
				// Only "false" (any case) or "0" turns customizing off; any other value leaves it
				// on.
				oParameter.m_bCanCustom = !("false".equalsIgnoreCase(sFlag) || "0".equals(sFlag));
			} else if ("ENUMSPLIT".equals(sKey)) {
				// An empty ENUMSPLIT keeps the "," separator.
				if (sDesc.length() > 0) {
					oParameter.m_sEnumSplit = sDesc;
				}
			} else if ("ENUM".equals(sKey)) {
				oParameter.m_arEnumValue = toTokens(sDesc);
			}
		}
		return oParameter;
	}

	private static TagBeanAttrInfo.Type toType(String _sType) {
		// An unknown or empty TYPE falls back to STRING.
		if (TagBeanAttrInfo.Type.INTEGER.getName().equalsIgnoreCase(_sType)) {
			return TagBeanAttrInfo.Type.INTEGER;
		}
		if (TagBeanAttrInfo.Type.NUMBER.getName().equalsIgnoreCase(_sType)) {
			return TagBeanAttrInfo.Type.NUMBER;
		}
		return TagBeanAttrInfo.Type.STRING;
	}

	private static Token[] toTokens(String _sEnum) {
		// "asc:升序;desc:降序" gives two tokens. Each item splits at its first ":", so a display name
		// may itself contain ":".
		String[] arItems = split(_sEnum, ';');
		List lTokens = new ArrayList(arItems.length);
		for (int i = 0; i < arItems.length; i++) {
			String sItem = arItems[i];
			if (CMyString.isEmpty(sItem)) {
				continue;
			}
			int nPos = sItem.indexOf(':');
			if (nPos < 0) {
				lTokens.add(new Token(sItem.trim(), null));
			} else {
				lTokens.add(new Token(sItem.substring(0, nPos).trim(), sItem.substring(nPos + 1).trim()));
			}
		}
		return (Token[]) lTokens.toArray(new Token[lTokens.size()]);
	}

	/**
	 * The separator is literal ("|" would be a regex in String.split), and empty parts are kept.
	 * "a||b" gives "a", "" and "b", and the result is never empty.
	 */
	private static String[] split(String _sText, char _cSplit) {
		List lParts = new ArrayList();
		int nStart = 0;
		int nPos;
		while ((nPos = _sText.indexOf(_cSplit, nStart)) >= 0) {
			lParts.add(_sText.substring(nStart, nPos));
			nStart = nPos + 1;
		}
		lParts.add(_sText.substring(nStart));
		return (String[]) lParts.toArray(new String[lParts.size()]);
	}

	public String getParameterName() {
		return m_sParameterName;
	}

	public TagBeanAttrInfo.Type getParameterType() {
		return m_oParameterType;
	}

	/**
	 * 声明的缺省值，没有声明时为空串（用于显示和编辑）
	 */
	public String getParameterDefault() {
		// Follows the whole chain of earlier declarations, and gives "" instead of null for
		// display.
		if (m_sDefault == null && m_oPreDeclared != null) {
			return m_oPreDeclared.getParameterDefault();
		}
		return (m_sDefault == null) ? "" : m_sDefault;
	}

	/**
	 * 发布时没有设定值时使用的值：声明的缺省值（本参数或先声明的同名参数）；
	 * 都没有声明缺省值时原样返回属性中的变量文字。
	 */
	public String getParameterDefaultValue() {
		// Unlike getParameterDefault, this looks only one declaration back. With no default
		// anywhere it returns the raw text, e.g. "${NUM}".
		if (m_sDefault != null) {
			return m_sDefault;
		}
		if (m_oPreDeclared != null && m_oPreDeclared.m_sDefault != null) {
			return m_oPreDeclared.m_sDefault;
		}
		return m_sText;
	}

	public boolean getCanCustom() {
		return m_bCanCustom;
	}

	public String getEnumSplit() {
		return m_sEnumSplit;
	}

	public Token[] getEnumValue() {
		return m_arEnumValue;
	}

	public int getTemplateId() {
		return m_nTemplateId;
	}

	public void setTemplateId(int _nTemplateId) {
		m_nTemplateId = _nTemplateId;
	}

	public String getTemplateName() {
		return m_sTemplateName;
	}

	public void setTemplateName(String _sTemplateName) {
		m_sTemplateName = _sTemplateName;
	}

	public TemplateParameter getPreDeclared() {
		return m_oPreDeclared;
	}

	/**
	 * 同一参数列表中已有同名参数时，记下先声明的那个
	 */
	public void setPreDeclared(TemplateParameter _oPreDeclared) {
		// Ignoring self keeps getParameterDefault from recursing forever.
		if (_oPreDeclared != this) {
			m_oPreDeclared = _oPreDeclared;
		}
	}

	public String toString() {
		return m_sText;
	}
}
