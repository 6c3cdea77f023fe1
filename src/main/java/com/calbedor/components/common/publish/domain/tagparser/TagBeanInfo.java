package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.persistent.element.IPublishFolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 置标的描述信息：置标名、说明、置标体的类型和各属性的描述（TagBeanAttrInfo）。
 * <p>
 * 每个置标解析器（ITagParser#getBeanInfo）提供一个；子类可覆盖
 * {@link #checkSemantic(IPublishFolder, TagItem, StringBuffer)}做语义检查。
 */
public class TagBeanInfo {

	/**
	 * 置标体（开始与结束标记之间的内容）的类型
	 */
	public static final class BodyType {
		/** 置标体被忽略 */
		public static final BodyType IGNORE = new BodyType("IGNORE");
		/** 置标体是一段模板，按记录等重复解析 */
		public static final BodyType TAMPLATE = new BodyType("TAMPLATE");
		/** 置标体是参数，必须有内容 */
		public static final BodyType ARGUMENT = new BodyType("ARGUMENT");
		/** 置标没有置标体 */
		public static final BodyType EMPTY = new BodyType("EMPTY");
		/** 置标体是原样输出的HTML */
		public static final BodyType HTML = new BodyType("HTML");

		private final String m_sName;

		/**
		 * Only the five constants exist, so body types can be compared with ==.
		 */
		private BodyType(String _sName) {
			m_sName = _sName;
		}

		public String getName() {
			return m_sName;
		}

		public String toString() {
			return m_sName;
		}
	}

	private String m_sName = null;
	private String m_sDesc = null;
	private BodyType m_oType = BodyType.IGNORE;

	/** 以大写属性名为键，保持加入的顺序 */
	private LinkedHashMap m_mAttrInfos = new LinkedHashMap();

	public TagBeanInfo() {
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String _sName) {
		m_sName = _sName;
	}

	public String getDesc() {
		return (m_sDesc == null) ? m_sName : m_sDesc;
	}

	public void setDesc(String _sDesc) {
		m_sDesc = _sDesc;
	}

	public BodyType getType() {
		return m_oType;
	}

	public void setType(BodyType _oType) {
		// null resets the type to IGNORE, so getType never returns null.
		m_oType = (_oType == null) ? BodyType.IGNORE : _oType;
	}

	/**
	 * 加入一个属性的描述；同名的描述被替换
	 */
	public void addAttrInfo(TagBeanAttrInfo _oAttrInfo) {
		if (_oAttrInfo == null || _oAttrInfo.getName() == null) {
			return;
		}
		synchronized (m_mAttrInfos) {
			// Replacing an existing name keeps that name's original position in the order.
			m_mAttrInfos.put(_oAttrInfo.getName().toUpperCase(), _oAttrInfo);
		}
	}

	/**
	 * 按属性名（不区分大小写）取属性描述，没有时返回null
	 */
	public TagBeanAttrInfo getAttrInfo(String _sAttrName) {
		if (_sAttrName == null) {
			return null;
		}
		synchronized (m_mAttrInfos) {
			// Trimmed and upper-cased like TagBeanAttrInfo.setName, so " num" finds "NUM".
			return (TagBeanAttrInfo) m_mAttrInfos.get(_sAttrName.trim().toUpperCase());
		}
	}

	/**
	 * 所有属性描述（TagBeanAttrInfo），按加入的顺序
	 */
	public Iterator getAttrInfos() {
		synchronized (m_mAttrInfos) {
			// A copy is iterated, so later adds cannot disturb a caller's loop.
			return new ArrayList(m_mAttrInfos.values()).iterator();
		}
	}

	/**
	 * 必须出现的属性的描述
	 */
	public TagBeanAttrInfo[] getRequiredAttr() {
		List lRequired = new ArrayList();
		for (Iterator it = getAttrInfos(); it.hasNext();) {
			TagBeanAttrInfo oAttrInfo = (TagBeanAttrInfo) it.next();
			if (oAttrInfo.getRequired()) {
				lRequired.add(oAttrInfo);
			}
		}
		// Same order as getAttrInfos. The array is empty when no attribute is required.
		return (TagBeanAttrInfo[]) lRequired.toArray(new TagBeanAttrInfo[lRequired.size()]);
	}

	/**
	 * 语义检查：发现的问题追加到_sbResult；缺省不做检查，由子类覆盖。
	 * 
	 * @param _oHost 模板所在的根目录（站点）
	 * @param _oTagItem 被检查的置标
	 * @param _sbResult 检查结果
	 */
	public void checkSemantic(IPublishFolder _oHost, TagItem _oTagItem, StringBuffer _sbResult) {
	}

	/**
	 * 语义检查（带模板名）：交给{@link #checkSemantic(IPublishFolder, TagItem, StringBuffer)}，
	 * 并在有新问题时在其前面注明模板名。
	 */
	public void checkSemantic(IPublishFolder _oHost, TagItem _oTagItem, StringBuffer _sbResult, String _sTemplateName) {
		int nStart = _sbResult.length();
		checkSemantic(_oHost, _oTagItem, _sbResult);
		// Only text added by this check gets the prefix. With "x" already present and "y" added,
		// the result is "x[tpl]y". _sbResult must not be null.
		if (_sTemplateName != null && _sbResult.length() > nStart) {
			_sbResult.insert(nStart, "[" + _sTemplateName + "]");
		}
	}

	public String toString() {
		return "TagBeanInfo[" + m_sName + "]";
	}
}
