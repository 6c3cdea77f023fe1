package com.calbedor.infra.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 以 "名称=值" 对组成的属性串，如 "docTitle=a&amp;docContent=b"；分隔符缺省为 &amp;，可改为其他（如 ;）。
 * 名称不区分大小写，保持加入的顺序。
 */
public class AttributesString {

	public static final String DEF_DELIM = "&";

	private String m_sDelim = DEF_DELIM;

	/** 大写名称 =&gt; {名称, 值} */
	private final Map m_mAttributes = new LinkedHashMap();

	/**
	 * The string last set or rebuilt. setDelim parses it again, so it must always match the
	 * current attributes.
	 */
	private String m_sSource;

	public AttributesString() {
		this(null);
	}

	public AttributesString(String _sAttributes) {
		setAttributes(_sAttributes);
	}

	/**
	 * 改变分隔符，并按新的分隔符重新解析原来的属性串
	 */
	public void setDelim(String _sDelim) {
		m_sDelim = CMyString.isEmpty(_sDelim) ? DEF_DELIM : _sDelim;
		parse();
	}

	public void setAttributes(String _sAttributes) {
		m_sSource = _sAttributes;
		parse();
	}

	private void parse() {
		// Parsing replaces every attribute, so values put earlier survive only through m_sSource.
		m_mAttributes.clear();
		String[] pItems = CMyString.split(m_sSource, m_sDelim);
		for (int i = 0; i < pItems.length; i++) {
			String sItem = pItems[i];
			if (CMyString.isEmpty(sItem)) {
				continue;
			}
			int nPos = sItem.indexOf('=');
			// Only the first '=' splits, so "a=b=c" gives name a and value "b=c". An item without
			// '=' becomes a name with an empty value. Names are trimmed; values are not.
			String sName = (nPos < 0 ? sItem : sItem.substring(0, nPos)).trim();
			String sValue = nPos < 0 ? "" : sItem.substring(nPos + 1);
			if (sName.length() > 0) {
				// A later item with the same name in any case keeps the first item's position but
				// takes the later spelling and value.
				m_mAttributes.put(sName.toUpperCase(), new String[] { sName, sValue });
			}
		}
	}

	/**
	 * 属性值；没有该属性时为 null
	 */
	public String getAttributeValue(String _sName) {
		if (_sName == null) {
			return null;
		}
		String[] item = (String[]) m_mAttributes.get(_sName.trim().toUpperCase());
		return item == null ? null : item[1];
	}

	public void putAttributeValue(String _sName, String _sValue) {
		if (CMyString.isEmpty(_sName)) {
			return;
		}
		String sKey = _sName.trim().toUpperCase();
		String[] item = (String[]) m_mAttributes.get(sKey);
		// An existing name keeps its stored spelling. A new name is added trimmed, at the end.
		String sName = item == null ? _sName.trim() : item[0];
		m_mAttributes.put(sKey, new String[] { sName, _sValue == null ? "" : _sValue });
		// Rebuilds the source so that a later setDelim parses again with the value just put.
		m_sSource = getAttributes();
	}

	public int size() {
		return m_mAttributes.size();
	}

	public List getNameList() {
		List names = new ArrayList(m_mAttributes.size());
		for (Iterator it = m_mAttributes.values().iterator(); it.hasNext();) {
			names.add(((String[]) it.next())[0]);
		}
		return names;
	}

	public String getNameAt(int _nIndex) {
		List names = getNameList();
		// An index out of range gives null. Each call builds the name list again.
		return _nIndex >= 0 && _nIndex < names.size() ? (String) names.get(_nIndex) : null;
	}

	/**
	 * 名称 =&gt; 值
	 */
	public HashMap getAttributesMap() {
		// Keys use the stored spelling, so lookups in the returned map are case sensitive, unlike
		// getAttributeValue.
		HashMap result = new HashMap();
		for (Iterator it = m_mAttributes.values().iterator(); it.hasNext();) {
			String[] item = (String[]) it.next();
			result.put(item[0], item[1]);
		}
		return result;
	}

	/**
	 * 属性串
	 */
	public String getAttributes() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = m_mAttributes.values().iterator(); it.hasNext();) {
			String[] item = (String[]) it.next();
			if (sb.length() > 0) {
				sb.append(m_sDelim);
			}
			sb.append(item[0]).append('=').append(item[1]);
		}
		return sb.toString();
	}

	public String toString() {
		return getAttributes();
	}
}
