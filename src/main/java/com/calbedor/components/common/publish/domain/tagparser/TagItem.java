package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.infra.I18NMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aton.container.IClearable;

/**
 * 置标项：模板中解析出的一个置标（例如&lt;TRS_DOCUMENTS NUM="10"&gt;...&lt;/TRS_DOCUMENTS&gt;）。
 * <p>
 * 置标名和属性名不区分大小写，统一保存为大写。有结束标记的置标，开始与结束标记之间的内容按顺序
 * 保存为子项：文本（String）和置标（TagItem）。由{@link TagDocumentReader}生成。
 */
public class TagItem implements IClearable {

	private String m_sName;
	/** 大写的属性名 -> 属性值，保持模板中的顺序 */
	private LinkedHashMap m_mAttributes = new LinkedHashMap();
	/** 子项：String或TagItem；没有置标体时为空 */
	private List m_lChildren = new ArrayList();
	private TagItem m_oParent = null;
	/** 置标体的原文；没有结束标记时为null */
	private String m_sText = null;
	/** 置标在模板中的原文 */
	private String m_sSource = null;
	private int m_nLine = 0;
	private int m_nColumn = 0;

	/** 解析过程中由解析器记下的额外属性（如算好的查询字段） */
	private HashMap m_mExtraAttributes = null;
	/** 属性名 -> 属性值中声明的模板参数 */
	private HashMap m_mVariableParameters = null;
	private boolean m_bVariablesParsed = false;

	/**
	 * _sName must not be null. It is uppercased here, so getName returns "TRS_DOCUMENTS" even when
	 * the template wrote "trs_documents".
	 */
	TagItem(String _sName, int _nLine, int _nColumn) {
		m_sName = _sName.toUpperCase();
		m_nLine = _nLine;
		m_nColumn = _nColumn;
	}

	/**
	 * 判断属性值是否为模板变量（整个值是${...}）
	 */
	public static boolean isVariableParameter(String _sValue) {
		return TemplateParameter.isVariable(_sValue);
	}

	public String getName() {
		return m_sName;
	}

	/**
	 * 改变置标名（格式化器把一个置标改写为另一个置标时使用）
	 */
	public void setName(String _sName) {
		// The name is stored as given, not uppercased. Name matching in this class uses
		// equalsIgnoreCase, so lookups still find the item.
		m_sName = _sName;
	}

	public TagItem getParent() {
		return m_oParent;
	}

	/**
	 * 所有的上级置标，由近及远
	 */
	public List findParentItems() {
		List lParents = new ArrayList();
		// Walks parent links until a null parent, so the nearest parent comes first and the
		// outermost one last.
		for (TagItem oParent = m_oParent; oParent != null; oParent = oParent.m_oParent) {
			lParents.add(oParent);
		}
		return lParents;
	}

	void setParent(TagItem _oParent) {
		m_oParent = _oParent;
	}

	// ------------------------------ 属性 ------------------------------

	/**
	 * 所有属性（大写属性名 -> 值）
	 */
	public HashMap getAttributes() {
		// This is the live map. Changes made through it bypass setAttribute, so the parameter map
		// from getVariableParameters does not see them.
		return m_mAttributes;
	}

	/**
	 * 取属性值，属性名不区分大小写；没有该属性时返回null
	 */
	public String getAttribute(String _sName) {
		if (_sName == null) {
			return null;
		}
		return (String) m_mAttributes.get(_sName.toUpperCase());
	}

	public String getAttributeTrim(String _sName) {
		String sValue = getAttribute(_sName);
		return (sValue == null) ? null : sValue.trim();
	}

	/**
	 * 取整数属性；没有、为空或不是整数时返回缺省值
	 */
	public int getIntAttribute(String _sName, int _nDefault) {
		// The value is trimmed first, so " 10 " gives 10. "abc" or a value outside the int range
		// gives _nDefault.
		String sValue = getAttributeTrim(_sName);
		if (sValue == null || sValue.length() == 0) {
			return _nDefault;
		}
		try {
			return Integer.parseInt(sValue);
		} catch (NumberFormatException ex) {
			return _nDefault;
		}
	}

	/**
	 * 取布尔属性："true"（不区分大小写）或"1"为真；没有或为空时返回缺省值
	 */
	public boolean getBooleanAttribute(String _sName, boolean _bDefault) {
		String sValue = getAttributeTrim(_sName);
		if (sValue == null || sValue.length() == 0) {
			return _bDefault;
		}
		// Any other non-empty value, such as "yes" or "2", gives false rather than the default.
		return sValue.equalsIgnoreCase("true") || sValue.equals("1");
	}

	/**
	 * 设置属性值（解析器在发布过程中调整属性时使用）
	 */
	public synchronized void setAttribute(String _sName, String _sValue) {
		// _sName must not be null. Keys are uppercased so getAttribute("num") finds a value set as
		// "NUM".
		String sKey = _sName.toUpperCase();
		m_mAttributes.put(sKey, _sValue);
		// Only an already built parameter map is refreshed. The old entry is removed first, so a
		// value that is no longer a variable drops out of the map.
		if (m_mVariableParameters != null) {
			m_mVariableParameters.remove(sKey);
			TemplateParameter oParameter = TemplateParameter.parse(_sValue);
			if (oParameter != null) {
				m_mVariableParameters.put(sKey, oParameter);
			}
		}
	}

	public void setAttribute(String _sName, int _nValue) {
		setAttribute(_sName, String.valueOf(_nValue));
	}

	public void setAttribute(String _sName, boolean _bValue) {
		setAttribute(_sName, String.valueOf(_bValue));
	}

	/**
	 * 删除属性，属性名不区分大小写
	 */
	public synchronized void removeAttribute(String _sName) {
		if (_sName == null) {
			return;
		}
		String sKey = _sName.toUpperCase();
		m_mAttributes.remove(sKey);
		if (m_mVariableParameters != null) {
			m_mVariableParameters.remove(sKey);
		}
	}

	// ------------------------------ 额外属性 ------------------------------

	public synchronized String getExtraAttributeValue(String _sName) {
		if (m_mExtraAttributes == null || _sName == null) {
			return null;
		}
		return (String) m_mExtraAttributes.get(_sName.toUpperCase());
	}

	public synchronized void setExtraAttribute(String _sName, String _sValue) {
		if (m_mExtraAttributes == null) {
			m_mExtraAttributes = new HashMap();
		}
		m_mExtraAttributes.put(_sName.toUpperCase(), _sValue);
	}

	// ------------------------------ 模板参数 ------------------------------

	/**
	 * 属性值中声明的模板参数：大写属性名 -> TemplateParameter；没有时返回null
	 */
	public synchronized HashMap getVariableParameters() {
		// Attributes are parsed only on the first call. The flag is set before parsing, so later
		// calls return the stored map as it is.
		if (!m_bVariablesParsed) {
			m_bVariablesParsed = true;
			for (Iterator it = m_mAttributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry oEntry = (Map.Entry) it.next();
				TemplateParameter oParameter = TemplateParameter.parse((String) oEntry.getValue());
				if (oParameter == null) {
					continue;
				}
				if (m_mVariableParameters == null) {
					m_mVariableParameters = new HashMap();
				}
				m_mVariableParameters.put(oEntry.getKey(), oParameter);
			}
		}
		// An absent or empty map is returned as null, so callers only need a null test.
		return (m_mVariableParameters == null || m_mVariableParameters.isEmpty()) ? null : m_mVariableParameters;
	}

	/**
	 * 指定属性中声明的模板参数；该属性不是模板变量时返回null
	 */
	public TemplateParameter getVariableParameter(String _sAttrName) {
		HashMap mParameters = getVariableParameters();
		if (mParameters == null || _sAttrName == null) {
			return null;
		}
		return (TemplateParameter) mParameters.get(_sAttrName.toUpperCase());
	}

	// ------------------------------ 子项 ------------------------------

	/**
	 * 置标体的子项（String或TagItem），没有置标体时为空列表
	 */
	public List getChildren() {
		return m_lChildren;
	}

	public boolean hasChildren() {
		return !m_lChildren.isEmpty();
	}

	/**
	 * Setting the parent here is what lets findParentItems walk up from any nested item.
	 */
	void addChild(Object _oChild) {
		if (_oChild instanceof TagItem) {
			((TagItem) _oChild).setParent(this);
		}
		m_lChildren.add(_oChild);
	}

	/**
	 * 是否有指定名称（不区分大小写）的直接子置标
	 */
	public boolean containsChild(String _sName) {
		// Checks direct children only; deeper items are not searched.
		for (int i = 0, nSize = m_lChildren.size(); i < nSize; i++) {
			Object oChild = m_lChildren.get(i);
			if ((oChild instanceof TagItem) && ((TagItem) oChild).getName().equalsIgnoreCase(_sName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按深度优先的顺序查找置标体内指定名称（不区分大小写，null为全部）的置标
	 */
	public Iterator findItems(String _sName) {
		List lResult = new ArrayList();
		collectItems(m_lChildren, _sName, lResult);
		return lResult.iterator();
	}

	/**
	 * 按深度优先的顺序查找置标体内名称为其中之一（不区分大小写）的置标
	 */
	public Iterator findItems(String[] _arNames) {
		// Collects every nested item, then filters. A null array returns all items, and an item
		// matching several names is added once.
		List lAll = new ArrayList();
		collectItems(m_lChildren, null, lAll);
		if (_arNames == null) {
			return lAll.iterator();
		}
		List lResult = new ArrayList();
		for (int i = 0, nSize = lAll.size(); i < nSize; i++) {
			TagItem oTagItem = (TagItem) lAll.get(i);
			for (int j = 0; j < _arNames.length; j++) {
				if (oTagItem.getName().equalsIgnoreCase(_arNames[j])) {
					lResult.add(oTagItem);
					break;
				}
			}
		}
		return lResult.iterator();
	}

	/**
	 * Pre-order traversal: an item comes before its own descendants. Text children are skipped, so
	 * the result holds only TagItem.
	 */
	static void collectItems(List _lItems, String _sName, List _lResult) {
		for (int i = 0, nSize = _lItems.size(); i < nSize; i++) {
			Object oItem = _lItems.get(i);
			if (!(oItem instanceof TagItem)) {
				continue;
			}
			TagItem oTagItem = (TagItem) oItem;
			if (_sName == null || oTagItem.getName().equalsIgnoreCase(_sName)) {
				_lResult.add(oTagItem);
			}
			collectItems(oTagItem.m_lChildren, _sName, _lResult);
		}
	}

	/**
	 * 置标体的原文；没有置标体或置标体为空时返回null
	 */
	public String getText() {
		// An empty body ("") is reported the same as no body.
		return (m_sText == null || m_sText.length() == 0) ? null : m_sText;
	}

	void setText(String _sText) {
		m_sText = _sText;
	}

	/**
	 * 没有结束标记（单独使用）时去掉已收集的子项，这些子项由读取器放回上一级
	 */
	List detachChildren() {
		// The list is swapped rather than cleared, so the list returned to the reader keeps its
		// items. Their parents are reset because they move up a level.
		List lChildren = m_lChildren;
		m_lChildren = new ArrayList();
		for (int i = 0; i < lChildren.size(); i++) {
			Object oChild = lChildren.get(i);
			if (oChild instanceof TagItem) {
				((TagItem) oChild).setParent(null);
			}
		}
		return lChildren;
	}

	void setSource(String _sSource) {
		m_sSource = _sSource;
	}

	public int getLine() {
		return m_nLine;
	}

	public int getColumn() {
		return m_nColumn;
	}

	/**
	 * 置标及其在模板中的位置，用于提示，例如：&lt;TRS_DOCUMENTS&gt;(行3,列5)
	 */
	public String getDescWithPos() {
		return "<" + m_sName + ">(" + I18NMessage.get(TagItem.class, "TagItem.label1", "行") + m_nLine + ","
				+ I18NMessage.get(TagItem.class, "TagItem.label2", "列") + m_nColumn + ")";
	}

	/**
	 * 释放子项和属性
	 */
	public synchronized void clear() {
		// Nested items are cleared recursively before this list is emptied, so the whole subtree
		// is released.
		for (int i = 0; i < m_lChildren.size(); i++) {
			Object oChild = m_lChildren.get(i);
			if (oChild instanceof TagItem) {
				((TagItem) oChild).clear();
			}
		}
		m_lChildren.clear();
		m_mAttributes.clear();
		if (m_mExtraAttributes != null) {
			m_mExtraAttributes.clear();
		}
		if (m_mVariableParameters != null) {
			m_mVariableParameters.clear();
		}
		m_oParent = null;
	}

	/**
	 * 置标在模板中的原文；没有原文时按属性重新组成开始标记
	 */
	public String toString() {
		// The template text wins. The fallback rebuilds only the start tag from uppercase names,
		// with values left unescaped. For example, NUM=10 gives <TRS_DOCUMENTS NUM="10">.
		if (m_sSource != null) {
			return m_sSource;
		}
		StringBuffer sb = new StringBuffer("<").append(m_sName);
		for (Iterator it = m_mAttributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry oEntry = (Map.Entry) it.next();
			sb.append(' ').append(oEntry.getKey()).append("=\"").append(oEntry.getValue()).append('"');
		}
		return sb.append('>').toString();
	}
}
