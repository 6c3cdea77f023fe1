/*
 * Edits an XML metadata document held in memory: a caller queues values for existing fields, new
 * fields, added rows for repeated elements, new nested groups and removals, then one update call
 * applies them all and returns the serialized XML. update walks the tree depth-first below the
 * root. It writes queued values into elements whose upper-cased local name was queued and whose
 * namespace prefix is accepted, and it appends cloned rows where added lines were queued for a
 * repeated element. It then appends leftover fields and new groups as root children named with a
 * literal my: prefix, and finally detaches queued removals. update clears the leftover-field
 * queue, the new-group queue, the removal list and the two cached element counts; values set for
 * existing elements stay queued and are written again by a later update.
 */
package com.calbedor.components.infoview.db;

import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class InfoviewXMLDataUpdator {
	protected static Logger logger = Logger.getLogger(InfoviewXMLDataUpdator.class);

	private String m_sXMLContent = null;
	private Document m_oXMLDoc = null;

	public InfoviewXMLDataUpdator(String _sXMLContent) throws WCMException {
		m_sXMLContent = _sXMLContent;
		// The raw text is kept so update can return it unchanged when the parsed document has no
		// root element.
		m_oXMLDoc = InfoViewHelper.parseToDocument(_sXMLContent);
	}

	/* 待更新的属性 */
	private Hashtable m_hProperties = new Hashtable();
	/**
	 * Receives every setProperty and addInfoViewField entry; update removes each name it writes
	 * into an existing element, and whatever remains is appended to the root as a new element.
	 */
	private Hashtable m_hBakProperties = new Hashtable();
	/* 待更新Repeat属性 */
	private Hashtable m_hRepeatFieldProperties = new Hashtable();
	/**
	 * Per upper-cased repeat field, a counter held as a string: setRepeatField resets it to "0"
	 * and update raises it by one per matching element, so the n-th occurrence in document order
	 * is paired with the key NAME;n in m_hRepeatFieldProperties.
	 */
	private HashMap m_hRepeatFieldOrder = new HashMap();

	/* 获取repeat字段的分组长度 */
	private HashMap m_hRepeatGroupDataSize = new HashMap();
	/* 新增group添加的repeat属性 */
	private HashMap m_hAddRepeatGroupDataSize = new HashMap();
	/* 获取每个字段的数量 */
	private HashMap m_hRepeatFieldSize = new HashMap();

	/* 用于在group添加repeat字段，group11不存在repeat字段 */
	private Hashtable m_hAddRepeatGroupData = new Hashtable();
	/* 元数据的更新，分组，比如一个字段下面嵌套一个字段 */
	private Hashtable m_hAddRepeatGroup = new Hashtable();
	/* 存放需要删除的字段以及序号属性 */
	private List m_lDeleteFields = new ArrayList();

	public void setProperty(String _sName, String _sValue) {
		// Keys are trimmed and upper-cased, so later lookups ignore case; a null name fails at
		// trim and a null value is rejected by Hashtable.
		m_hProperties.put(_sName.trim().toUpperCase(), _sValue);
		m_hBakProperties.put(_sName.trim().toUpperCase(), _sValue);
	}

	private boolean containsProperty(String _sName) {
		return m_hProperties.containsKey(_sName.trim().toUpperCase());
	}

	private String getProperty(String _sName) {
		return (String) m_hProperties.get(_sName.trim().toUpperCase());
	}

	/* 设置可重复字段的属性，规定的是要修改哪个重复字段的第几个 */
	public void setRepeatField(String _sName, String _sValue, int _nOrder)
			throws WCMException {
		// 判断修改的字段包含在重复元数据的哪个group中
		int nCurrFieldSize = getFieldInRepeatSize(_sName);

		// The order is 1-based. Within the count reported by getFieldInRepeatSize it targets an
		// existing occurrence; beyond it, the surplus picks a row queued with addRepeatFieldLine,
		// e.g. count 2 and order 3 edits added row 1, which must already be queued.
		if (nCurrFieldSize >= _nOrder) {
			// 正常的修改值
			m_hProperties.put(_sName.trim().toUpperCase(), _sValue);
			// Putting the name in m_hProperties as well is what lets addElementField accept the
			// element at all; the per-occurrence value comes from this NAME;order key.
			m_hRepeatFieldProperties.put(_sName.trim().toUpperCase() + ";"
					+ _nOrder, _sValue);
			/* 一次性更新字段,添加字段名称的编号 */
			m_hRepeatFieldOrder.put(_sName.trim().toUpperCase(), String
					.valueOf(0));
		} else {

			// group中新增的字段，值也在新增的m_hAddRepeatGroupData方法中
			// 根据小于nCurrFieldSize的获取对应的group
			setAddRepeatFieldValue(_sName, _sValue, (_nOrder - nCurrFieldSize));
		}
	}

	/* 重新设置group中新增加的重复字段哪个group就是哪个(_nOrder - nCurrFieldSize) */
	private void setAddRepeatFieldValue(String _sName, String _sValue, int _nOrder) {
		// 先找对group值，第几个group
		Enumeration enumKey = m_hAddRepeatGroupData.keys();
		// Scans every queued row key GROUP;n, whatever the group, and in rows whose n equals the
		// relative order replaces the entry whose key equals the field name exactly, without
		// upper-casing; a row lacking that key gains nothing.
		while (enumKey.hasMoreElements()) {
			String sKeyName = (String) enumKey.nextElement();// 获取到对应属性的名称
			HashMap sValueMap = (HashMap) m_hAddRepeatGroupData.get(sKeyName);
			// A key with no map ends the whole scan, not just this row.
			if (sValueMap == null)
				return;
			// 遍历一下该map集合
			Iterator i = sValueMap.entrySet().iterator();
			while (i.hasNext()) {
				Object o = i.next();
				// The entry prints as key=value, so the part before the first '=' is the map key.
				String[] sContent = o.toString().split("=");
				if (sContent[0].equals(_sName)
						&& Integer.parseInt(sKeyName.split(";")[1]) == _nOrder) {
					sValueMap.put(_sName, _sValue); // 修改其属性值
				}
			}
		}
	}

	/* 设置字段传递进来的order参数 */
	private void addFieldOrder(String _sTagName) {
		// Advanced once per matched element during update; the name must already have a counter,
		// which setRepeatField creates.
		int nOrderValue = Integer
				.parseInt((String) m_hRepeatFieldOrder.get(_sTagName.trim()
						.toUpperCase()));
		m_hRepeatFieldOrder.put(_sTagName.trim().toUpperCase(), String
				.valueOf(++nOrderValue));
	}

	/* 获取字段中的值 */
	public List getFieldValue(String _sNodeName) throws WCMException {
		// Values come back in document order, one per matching element, trimmed, with names
		// compared ignoring case.
		List sValueList = new ArrayList();
		getElementFieldValue(_sNodeName, sValueList);
		return sValueList;
	}

	/* 新增元数据包含的字段属性和值 */
	public void addInfoViewField(String _sFieldName, String _sValue) {
		// Only the leftover-field queue is touched, so an existing element of this name is not
		// rewritten; update appends a new root child my:NAME holding the value in CDATA.
		m_hBakProperties.put(_sFieldName.trim().toUpperCase(), _sValue);
	}

	/**
	 * Each call queues one more row: the per-name count goes 1, 2, … and the row map is stored
	 * under NAME;count, e.g. two calls for group10 give GROUP10;1 and GROUP10;2 with count 2. Map
	 * keys must match child element names exactly.
	 */
	public void addRepeatFieldLine(String _sFieldName, HashMap _hRepeatData) {
		String sMapFieldName = _sFieldName.trim().toUpperCase();
		if (m_hAddRepeatGroupDataSize.containsKey(sMapFieldName)) {
			int currSize = Integer
					.parseInt((String) m_hAddRepeatGroupDataSize
							.get(sMapFieldName)) + 1;
			m_hAddRepeatGroupDataSize.put(sMapFieldName, String
					.valueOf(currSize));
		} else {
			m_hAddRepeatGroupDataSize.put(sMapFieldName, String.valueOf(1));
		}
		m_hAddRepeatGroupData.put(sMapFieldName + ";"
				+ m_hAddRepeatGroupDataSize.get(sMapFieldName), _hRepeatData);
	}

	/* 新加group,group11里面包含有group12，源元数据group11里面下面是没有group12的 */
	public void addRepeatFieldGroup(String _sFieldName, HashMap hValue) {
		// The key must have the form parent_group with exactly one underscore, or
		// insertRepeatFieldGroup skips it; a second call with the same key replaces the first map.
		m_hAddRepeatGroup.put(_sFieldName, hValue);
	}

	/* 设置需要删除的字段及其序号 */
	public void setRemoveField(String sFieldName, int nOrder) {
		// Orders are 1-based; the name is either a direct child of the root or parent_child for
		// children of the first root child named parent.
		m_lDeleteFields.add(sFieldName + ";" + nOrder);
	}

	/* 获取重复字段的第一个的有多少个 */
	public int getRepeatFieldSize(String _sFieldName) {
		// The cached value is returned until the next update clears it.
		if (m_hRepeatGroupDataSize.containsKey(_sFieldName.trim()
				.toUpperCase())) {
			return Integer.parseInt((String) m_hRepeatGroupDataSize
					.get(_sFieldName.trim().toUpperCase()));
		}
		// On a cache miss the count is computed by getRepeatFieldElementSize from the root and
		// stored as a string under the upper-cased name.
		int nRepeatSize = 0;
		Element rootEl = m_oXMLDoc.getRootElement();
		if (rootEl == null)
			return 0;
		nRepeatSize = getRepeatFieldElementSize(rootEl, _sFieldName);
		m_hRepeatGroupDataSize.put(_sFieldName.trim().toUpperCase(), String.valueOf(nRepeatSize));
		return nRepeatSize;
	}

	/**
	 * Counts only direct children of the root with exactly this name; deeper elements are not
	 * included.
	 */
	public int getAppenDixFieldSize(String _sFieldName) {
		Element rootEl = m_oXMLDoc.getRootElement();
		if (rootEl == null)
			return 0;
		if (rootEl != null && rootEl.elements(_sFieldName) != null) {
			return rootEl.elements(_sFieldName).size();
		}
		return 0;
	}

	/**
	 * The index is 0-based among the root's direct children of this name, e.g. index 1 is the
	 * second one; an index past the end leaves the document unchanged. The text goes through
	 * setText whether or not the element held CDATA.
	 */
	public void setAppendixField(String _sFieldName, String _sValue, int _index) {
		Element rootEl = m_oXMLDoc.getRootElement();
		if (rootEl == null)
			return;
		// 获取名字叫_sFieldName
		if (rootEl != null && rootEl.elements(_sFieldName) != null) {
			List els = rootEl.elements(_sFieldName);
			if (_index > els.size() - 1)
				return;
			// 存在就替换，下标从0开始
			Element el = (Element) els.get(_index);
			el.setText(_sValue);
		}
	}

	/* 当前字段出现次数 */
	public int getNomalFieldSize(String _sFieldName) {
		// Counts direct children of the root with exactly this name and caches the result under
		// the raw name in m_hRepeatFieldSize, the same map and key getFieldInRepeatSize uses, so
		// whichever of the two runs first after an update decides the cached number for both.
		if (m_hRepeatFieldSize.containsKey(_sFieldName)) {
			return Integer.parseInt((String) m_hRepeatFieldSize
							.get(_sFieldName));
		}
		Element rootEl = m_oXMLDoc.getRootElement();
		if (rootEl == null)
			return 0;
		// 遍历获取该字段的个数
		int nSize = 0;
		for (Iterator itrRoot = rootEl.elementIterator(); itrRoot.hasNext();) {
			Element childEl = (Element) itrRoot.next();
			if (childEl != null) {
				String currName = childEl.getName();
				if (_sFieldName.equals(currName)) {
					nSize++;
				}
			}
		}
		m_hRepeatFieldSize.put(_sFieldName, String.valueOf(nSize));
		return nSize;
	}

	/* 在重复group中出现的次数 */
	public int getFieldInRepeatSize(String _sFieldName) {
		// Finds the first element of this name in a depth-first walk below the root, then reports
		// how often its parent's name repeats, e.g. a 序号 inside group10 yields the group10 count.
		// A name that does not occur gives 0 and is not cached.
		if (m_hRepeatFieldSize.containsKey(_sFieldName)) {
			return Integer.parseInt((String) m_hRepeatFieldSize
							.get(_sFieldName));
		}
		Element rootEl = m_oXMLDoc.getRootElement();
		if (rootEl == null)
			return 0;
		for (Iterator itrRoot = rootEl.elementIterator(); itrRoot.hasNext();) {
			Element childEl = getFieldNode((Element) itrRoot.next(),
					_sFieldName);
			if (childEl != null) {
				String sParentNodeName = childEl.getParent().getName();
				int nFieldSize = getRepeatFieldSize(sParentNodeName);
				m_hRepeatFieldSize.put(_sFieldName, String.valueOf(nFieldSize));
				return nFieldSize;
			}
		}
		return 0;
	}

	/* 寻址该字段是否存在，并取得 */
	private Element getFieldNode(Element _el, String _sFieldName) {
		// Pre-order search that checks the element itself before its children, so the first match
		// in document order wins; names compare exactly against the local name.
		if (_el.getName().equals(_sFieldName))
			return _el;
		for (Iterator itrRoot = _el.elementIterator(); itrRoot.hasNext();) {
			Element targetEl = getFieldNode((Element) itrRoot.next(), _sFieldName);
			if (targetEl != null)
				return targetEl;
		}
		return null;
	}

	/* 获取对应元数据中的group出现次数，比如group10，获取到group10出现次数 */
	public int getRepeatFieldElementSize(Element _Xmlelement, String _sFieldName) {
		// Looks one level below each child of the given element; the count from the last child
		// holding any such elements wins, e.g. children holding 3 and then 2 group10 elements give
		// 2.
		int nSize = 0;
		if (_Xmlelement != null) {
			List childEls = _Xmlelement.elements();
			for (int k = 0; k < childEls.size(); k++) {
				Element childEl = (Element) childEls.get(k);
				// 获取到该节点的数量
				List els = childEl.elements(_sFieldName);
				if (els.size() == 0)
					continue;
				nSize = els.size();
			}
		}
		return nSize;
	}

	/* 完全更新可重复字段的数据 */
	public String update(String[] saNameSpaceURI) throws WCMException {
		// Order matters: values are written while walking only the elements that existed before,
		// new elements are appended after the walk so it never visits them, and removals run last,
		// after all additions.
		Element elRoot = m_oXMLDoc.getRootElement();
		if (elRoot == null)
			return m_sXMLContent;
		// With no URIs or no match the root's own prefix is used alone, so elements without a
		// prefix are never accepted.
		String[] saNSPrefix = getNSPrefix(elRoot, saNameSpaceURI);
		if (saNSPrefix == null) {
			saNSPrefix = new String[] { elRoot.getNamespacePrefix() };
		}
		// 先处理字段的属性
		for (Iterator itrRoot = elRoot.elementIterator(); itrRoot.hasNext();) {
			addElementField((Element) itrRoot.next(), saNSPrefix);
		}
		// 添加新增的元数据属性
		insertOtherElementField(elRoot);
		// 添加group组的元数据属性
		insertRepeatFieldGroup(elRoot);
		// 删除多余的属性
		removeField(elRoot);
		// The cached counts are dropped because the edits may have changed how many rows each
		// group has.
		m_hRepeatGroupDataSize.clear();
		m_hRepeatFieldSize.clear();
		return m_oXMLDoc.asXML();
	}

	/**
	 * Collects prefixes of namespaces declared on the root only, one per matching URI, and returns
	 * null rather than an empty array so callers fall back to the root prefix.
	 */
	private String[] getNSPrefix(Element elRoot, String[] saNSURI) {
		if (saNSURI == null)
			return null;
		List list = elRoot.declaredNamespaces();
		if (list == null)
			return null;
		ArrayList alPrefix = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Namespace namespace = (Namespace) list.get(i);
			for (int j = 0; j < saNSURI.length; j++) {
				if (namespace.getURI().equals(saNSURI[j])) {
					alPrefix.add(namespace.getPrefix());
				}
			}
		}
		if (alPrefix.size() <= 0)
			return null;
		String[] saPrefix = new String[alPrefix.size()];
		alPrefix.toArray(saPrefix);
		return saPrefix;
	}

	/* 更新元数据的属性，调完这个方法，接着调用后续一系列方法 */
	private void addElementField(Element xmlElement, String[] saNSPrefix)
			throws WCMException {
		// An element outside the accepted prefixes is skipped together with its whole subtree.
		if (!acceptNamespace(xmlElement, saNSPrefix))
			return;
		String sTagName = xmlElement.getName();
		if (acceptElement(xmlElement, saNSPrefix)
				&& containsProperty(sTagName)) {
			// The first content node decides how the value is stored; when it is not CDATA,
			// setFieldValue falls back to setText.
			Node node = (Node) xmlElement.node(0);
			// A name with a repeat counter is written per occurrence; otherwise every occurrence
			// gets the same value.
			if (m_hRepeatFieldOrder.containsKey(sTagName.trim().toUpperCase())) {
				addFieldOrder(sTagName);
				setRepeatFieldNodeValue(xmlElement, node);
			} else {
				setGeneralFieldValue(xmlElement, node);
			}
			// Removing the name from the leftover queue keeps insertOtherElementField from
			// appending a duplicate element for it.
			m_hBakProperties.remove(sTagName.trim().toUpperCase());
		}
		
		// InsertRepeatFieldData removes this name from the size map, so only the first matching
		// repeat element of that name in a pass gets new lines.
		if(m_hAddRepeatGroupDataSize.containsKey(sTagName.trim().toUpperCase())){
			// 添加新增元数据的group的element
			InsertRepeatFieldData(xmlElement);
		}
		// Children are visited after this element's update and any row cloning; cloned rows are
		// siblings, not part of this subtree.
		for (Iterator itr = xmlElement.elementIterator(); itr.hasNext();) {
			addElementField((Element) itr.next(), saNSPrefix);
		}
	}

	/**
	 * Reads the counter addFieldOrder just advanced, e.g. the second 序号 met gets counter 2 and
	 * takes the value queued as 序号;2; an occurrence with nothing queued keeps its text.
	 */
	private void setRepeatFieldNodeValue(Element xmlElement, Node node) {
		String sTagName = xmlElement.getName();
		int nFieldOrder = Integer
				.parseInt((String) m_hRepeatFieldOrder.get(sTagName.trim()
						.toUpperCase()));
		String sKey = sTagName.trim().toUpperCase() + ";" + nFieldOrder;
		// 这里的必定是多个重复字段的集合
		if (!m_hRepeatFieldProperties.containsKey(sKey))
			return;
		String sValue = (String) m_hRepeatFieldProperties.get(sKey);
		setFieldValue(xmlElement, node, sValue);
	}

	/* 新开的group带有重复字段的，一般都是省略号的重复字段，而源元数据中不存在该字段 */
	private void InsertRepeatFieldData(Element _repeatFieldElement){
		// 获取父节点,也就是看属于哪个group
		Element oRepeatparentEl = _repeatFieldElement.getParent(); // 这里是group
		// The last existing sibling of the same name is the template; for queued row k (1-based) a
		// clone is appended to the parent and each direct child element of the clone gets the
		// same-named value from row map NAME;k, or an empty string when the row lacks that key.
		String currRepeatFieldName = _repeatFieldElement.getName();
		String sMapFieldName = currRepeatFieldName.trim().toUpperCase();
		// 根据名字获取到叫currRepeatFieldName的长度，也就是有多个个重复字段添加到group中
		int nAddRepeatFieldDataSize = Integer.parseInt((String)m_hAddRepeatGroupDataSize.get(sMapFieldName));
		// 获取到group中含有该字段的集合
		List currEls = oRepeatparentEl.elements(currRepeatFieldName);
		// 获取克隆template
		Element elTemplate = null;
		Element elTemplateOrg = null;
		int currSize = currEls.size();
		// With no existing occurrence there is no template, so nothing is added. The name is
		// still removed from the size map.
		if(currSize > 0){
			// 以集合中最后一个作为模板
			elTemplateOrg = (Element)currEls.get(currSize-1);
			// Stays true only if every child of the template had an empty first content node; the
			// template is then a blank placeholder row and is detached after cloning, e.g. one
			// blank row plus two queued rows leaves exactly two rows.
			boolean bCanRemove = true;
			for(int k = 0;k < nAddRepeatFieldDataSize;k++){
				// 克隆一个，添加到group节点中重复字段中，一次循环加一条
				elTemplate = (Element) elTemplateOrg.clone();
				for (Iterator childIter = elTemplate.elementIterator(); childIter.hasNext();) {
					Element el = (Element) childIter.next();// 这里多个my组件
					String sDataFieldName = sMapFieldName+";"+(k+1);
					String sValue = "";
					if(m_hAddRepeatGroupData.get(sDataFieldName) != null){
						if(((HashMap)m_hAddRepeatGroupData.get(sDataFieldName)).containsKey(el.getName())){
							sValue = (String)((HashMap)m_hAddRepeatGroupData.get(sDataFieldName)).get(el.getName());
						}
					}
					Node node = (Node) el.node(0);
					// This runs on the clone before its value is replaced, so it reflects the
					// template's own text.
					if(node != null && node.getText() != null && !node.getText().equals("")){
						bCanRemove = false;
					}
					setFieldValue(el, node, sValue);	
				}
				// Clones go to the end of the parent's content, after any other siblings.
				oRepeatparentEl.add(elTemplate);
			}
			if(bCanRemove){
				oRepeatparentEl.remove(elTemplateOrg);
			}
		}
		// The queued row maps themselves stay in m_hAddRepeatGroupData.
		m_hAddRepeatGroupDataSize.remove(sMapFieldName);
	}
	
	/* 插入未被修改原始元数据中的字段属性 */
	private void insertOtherElementField(Element _rootEl){
		// Each leftover name becomes a root child my:NAME using the upper-cased key, with the
		// value in CDATA; Hashtable enumeration order decides the order of the appended elements.
		Enumeration enumKey = m_hBakProperties.keys();
		while (enumKey.hasMoreElements()) {
			String sKeyName = (String) enumKey.nextElement();
			String sValue =  (String)m_hBakProperties.get(sKeyName);
			Element el = DocumentHelper.createElement("my:" + sKeyName);
			CDATA cdata = DocumentHelper.createCDATA(sValue); 
			el.add(cdata);
			//添加到根节点
			_rootEl.add(el);
		}
		// Cleared so the next update does not append the same fields again.
		m_hBakProperties.clear();
	}
	
	/* 添加group类型的节点,而且带有属性 */
	private void insertRepeatFieldGroup(Element _rootEl){
		// For key parent_group the result is a new root child my:parent holding one my:group
		// marked complex_field="1", whose children are one my:KEY element per map entry with the
		// value in CDATA; keys like a_b_c or ones without an underscore are skipped.
		Enumeration enumKey = m_hAddRepeatGroup.keys();
		while (enumKey.hasMoreElements()) {
			String sKeyName = (String) enumKey.nextElement();
			// 这里必定是 xxx_xxx 的形式
			String[] sFieldName = sKeyName.split("_");
			if(sFieldName.length != 2)
				continue;
			Element parentEl = DocumentHelper.createElement("my:" + sFieldName[0]);
			Element groupEl = DocumentHelper.createElement("my:" + sFieldName[1]);
			groupEl.addAttribute("complex_field", "1");
			HashMap hValueMap = (HashMap)m_hAddRepeatGroup.get(sKeyName);
			// 遍历一下该map集合
			Iterator i = hValueMap.entrySet().iterator();
			while (i.hasNext()) {
				Object o = i.next();
				// The "key=value" text is split at the first '='. A
				// value whose text is "null" is kept as the literal text.
				String[] keyAndValue = o.toString().split("=", 2);
				String sValue = "";
				if(keyAndValue.length == 2){
					sValue = keyAndValue[1];
				}
				Element el = DocumentHelper.createElement("my:" + keyAndValue[0]);
				CDATA cdata = DocumentHelper.createCDATA(sValue);
				el.add(cdata);
				groupEl.add(el);
			}
			parentEl.add(groupEl);
			_rootEl.add(parentEl);
		}
		// Cleared so each queued group is inserted by one update only.
		m_hAddRepeatGroup.clear();
	}
	
	/* 移除字段指定元素 */
	private void removeField(Element _rootEl){
		//没有要删除的字段，直接退出
		if(m_lDeleteFields.size() == 0){
			return;
		}
		//方法只是负责删除传入的元素信息
		//删除完第N个之后，第N+1及以后的元素之前的索引均减1，
		//而且由于通过element("name")是按照xml文档中的元素顺序来获取值的，
		//所以仅要求在被删除元素的父节点下判断即可。
		
		for (int i = 0; i < m_lDeleteFields.size(); i++) {
			// Entries run in queue order, e.g. removing orders 2 and 3 of field x removes 2 first,
			// turns the queued 3 into 2, then removes the element that was originally third.
			String sFieldNameInfo = (String) m_lDeleteFields.get(i);
			String[] aDeleteFieldInfo = sFieldNameInfo.split(";");
			int nFieldOrder = Integer.parseInt(aDeleteFieldInfo[1]);
			String sFieldName = aDeleteFieldInfo[0];
			boolean bRemoveSucessed = false;// 定义一个标识，如果设置成功，需要修改与此元素同名的元数据信息里此元素的索引
			if(sFieldName.indexOf("_") < 0){
				bRemoveSucessed = removeChildElement(_rootEl,sFieldName,nFieldOrder);
			}else{
				String[] repeatFieldInfo = sFieldName.split("_");
				// 获取到父元素
				Element parentElement = _rootEl.element(repeatFieldInfo[0]);
				if(parentElement == null){
					continue;
				}
				bRemoveSucessed = removeChildElement(parentElement,repeatFieldInfo[1],nFieldOrder);
			}
			if(bRemoveSucessed){
				reduceSameRemoveFieldIndex(sFieldName,nFieldOrder);
			}
		}
		// Cleared so removals apply to one update only.
		m_lDeleteFields.clear();
	}

	/**
	 * 如果一个元素被删除之后，待删除集合中与此同名的其他元素，仅需将被删除元素之后的序号减一即可
	 */
	private void reduceSameRemoveFieldIndex(String sFieldName, int nFieldOrder) {
		// Names compare exactly, so x and group_x are separate entries that never shift each
		// other.
		if(CMyString.isEmpty(sFieldName)){
			return ;
		}
		
		//循环遍历待删除的字段集合
		for (int i = 0; i < m_lDeleteFields.size(); i++) {
			String[] sDeleteFieldInfo = ((String)m_lDeleteFields.get(i)).split(";");
			String sCurrFieldName = sDeleteFieldInfo[0];
			if(sFieldName.equals(sCurrFieldName)){
				//与本次被删除同名的元素，那么就要判断它是否在被删除元素的前面，或者后面。如果是前面，无需处理
				int nCurrIndex = Integer.parseInt(sDeleteFieldInfo[1]);
				if(nFieldOrder < nCurrIndex){
					// 在被删除元素之后的序号都需要做减一处理
					nCurrIndex -- ;
					String sNewFieldInfo = sCurrFieldName + ";" + nCurrIndex ;
					m_lDeleteFields.set(i,sNewFieldInfo);
				}
			}
		}
	}

	/**
	 * 删除_parentEl下第_nChildIndex个名字为_sChildElName的元素
	 */
	private boolean removeChildElement(Element _parentEl, String _sChildElName, int _nChildIndex) {
		// The index is 1-based among the parent's direct children of that name; 0, negatives and
		// values past the count return false and remove nothing.
		if(_parentEl == null || CMyString.isEmpty(_sChildElName)){
			return false ;
		}
		List els = _parentEl.elements(_sChildElName);
		if(els == null || _nChildIndex > els.size() || _nChildIndex < 1){
			return false;
		}
		Element el = (Element)els.get(_nChildIndex -1);
		if(el == null){
			return false;
		}
		// Returning true is what triggers the index shift in removeField.
		el.detach();
		return true;
	}

	/* 为常规字段设置属性值 */
	private void setGeneralFieldValue(Element xmlElement, Node node) {
		// getProperty cannot miss here because addElementField calls this only after
		// containsProperty succeeded.
		String sTagName = xmlElement.getName();
		String sValue = getProperty(sTagName);
		setFieldValue(xmlElement, node, sValue);
	}

	/**
	 * When the first content node is CDATA only its text is replaced, keeping the CDATA wrapper;
	 * otherwise the value goes through setText as plain text.
	 */
	private void setFieldValue(Element xmlElement, Node node, String _sValue) {
		if (node != null && node.getNodeType() == Node.CDATA_SECTION_NODE) {
			node.setText(_sValue);
		} else {
			xmlElement.setText(_sValue);
		}
	}

	/* 获取字段值 */
	private void getElementFieldValue(String _sNodeName, List _aValueList)
			throws WCMException {
		// No URIs are passed, so only elements carrying the root element's own prefix are
		// searched.
		Element elRoot = m_oXMLDoc.getRootElement();
		if (elRoot == null)
			return;
		String[] saNSPrefix = getNSPrefix(elRoot, null);
		if (saNSPrefix == null) {
			saNSPrefix = new String[] { elRoot.getNamespacePrefix() };
		}
		for (Iterator itRoot = elRoot.elementIterator(); itRoot.hasNext();) {
			getElementField((Element) itRoot.next(), saNSPrefix, _sNodeName,
					_aValueList);
		}
	}

	/* 获取元数据字段中值 */
	private void getElementField(Element xmlElement, String[] saNSPrefix,
			String _sNodeName, List _aValueList) throws WCMException {
		// As in addElementField, an element outside the prefixes hides its whole subtree.
		if (!acceptNamespace(xmlElement, saNSPrefix))
			return;
		if (xmlElement != null) {
			if (acceptElement(xmlElement, saNSPrefix, _sNodeName)) {
				if (xmlElement.getText() != null) {
					_aValueList.add(xmlElement.getTextTrim());
				} else {
					_aValueList.add("");
				}
			}
			for (Iterator itr = xmlElement.elementIterator(); itr.hasNext();) {
				getElementField((Element) itr.next(), saNSPrefix, _sNodeName,
						_aValueList);
			}
		}
	}

	/**
	 * An element whose content dom4j reports as mixed and which has a child in an accepted
	 * namespace counts as a container and never matches; otherwise the local name is compared
	 * ignoring case.
	 */
	private boolean acceptElement(Element node, String[] saNSPrefix,
			String _sNodeName) {
		// 有组件的则不留
		if (node.hasMixedContent()) {
			for (Iterator itr = node.elementIterator(); itr.hasNext();) {
				if (acceptNamespace((Element) itr.next(), saNSPrefix))
					return false;
			}
		}
		return node.getName().equalsIgnoreCase(_sNodeName);
	}

	/**
	 * Same container rule as the overload above, but the upper-cased local name is looked up among
	 * the queued property names.
	 */
	private boolean acceptElement(Element node, String[] saNSPrefix) {
		// 有组件的则不留
		if (node.hasMixedContent()) {
			for (Iterator itr = node.elementIterator(); itr.hasNext();) {
				if (acceptNamespace((Element) itr.next(), saNSPrefix))
					return false;
			}
		}
		return m_hProperties.containsKey(node.getName().toUpperCase());
	}

	/**
	 * A null prefix list accepts everything; otherwise the element needs a non-empty prefix equal
	 * to one in the list, so unprefixed elements are always rejected.
	 */
	private boolean acceptNamespace(Element node, String[] saNSPrefix) {
		if (saNSPrefix == null)
			return true;
		String sPrefix = node.getNamespacePrefix();
		if (sPrefix != null && sPrefix.length() > 0) {
			for (int i = saNSPrefix.length - 1; i >= 0; i--) {
				if (sPrefix.equals(saNSPrefix[i]))
					return true;
			}
			return false;
		}
		return false;
	}

	private List m_oComplexFieldDatas;

	/**
	 * Created on first call with room for five entries; later calls return the same list, so
	 * callers share its contents.
	 */
	public List getComplexFieldDatas() {
		if (this.m_oComplexFieldDatas == null) {
			this.m_oComplexFieldDatas = new ArrayList(5);
		}
		return this.m_oComplexFieldDatas;
	}

	/**
	 * Manual driver that loads XML from a local file, runs two update rounds exercising each kind
	 * of queued change, and prints each result.
	 */
	public static void main(String[] args) {
		try {
			String sXMLContent = CMyFile.readFile("c:\\infoview_data.txt");
			System.out.println(I18NMessage.get(InfoviewXMLDataUpdator.class,
					"InfoviewXMLDataUpdator.label1",
					"==============处理之前的数据=================="));
			System.out.println(sXMLContent);
			InfoviewXMLDataUpdator updator = new InfoviewXMLDataUpdator(
					sXMLContent);

			updator.getAppenDixFieldSize("附件_01");
			updator.setAppendixField("附件_01", "lalal", 1);
			System.out.println("最后是什么呢------------"
					+ updator.update(null));
			System.out.println("==========================获取到的值为===============");
			List arrayList = updator.getFieldValue("客户经理");
			for (int i = 0; i < arrayList.size(); i++) {
				System.out.println(arrayList.get(i));
			}
			updator.setProperty(I18NMessage.get(InfoviewXMLDataUpdator.class,
					"InfoviewXMLDataUpdator.label2", "客户经理"), I18NMessage.get(
					InfoviewXMLDataUpdator.class,
					"InfoviewXMLDataUpdator.label3", "test"));
		

			// 处理好之后的数据
			System.out
					.println(I18NMessage.get(InfoviewXMLDataUpdator.class,
							"InfoviewXMLDataUpdator.label4",
							"==============处理后的数据=================="));

			// 修改group中重复的将
			updator.setRepeatField("序号", "200", 2);
			updator.setRepeatField("序号", "100", 1);
			// 非重复字段值
			updator.setProperty("姓名", "张三");
			// 再来添加一下新的属性
			updator.addInfoViewField("单位", "ExampleOrg");

			// 下面添加group里面的属性
			HashMap oValueHap = new HashMap();
			oValueHap.put("序号", "new1");
			oValueHap.put("产品名称", "new2");
			updator.addRepeatFieldLine("group10", oValueHap);

			updator.addRepeatFieldGroup("group11_group12", oValueHap);
			// addRepeatFieldLine for group10 is queued first, so if group10 has fewer than three
			// rows this order-3 value lands in the added row rather than being lost.
			updator.setRepeatField("序号", "300", 3);

			System.out.println(updator.update(null));
			System.out.println("==========================获取到的值为===============");
			List arrayListla = updator.getFieldValue("序号");
			for (int i = 0; i < arrayListla.size(); i++) {
				System.out.println("第几个呢====="+arrayListla.get(i));
			}
			List arrayListnew = updator.getFieldValue("客户经理");
			if (arrayListnew.get(0).equals("admin")) {
				updator.setProperty("客户经理", "newadmin");
			}

			updator.setRepeatField("产品名称", "portal", 1);

			updator.addInfoViewField("新增的字段", "new");

			// 下面添加group里面的属性
			HashMap hValue = new HashMap();
			hValue.put("序号", "3");
			hValue.put("版本Build", "表单");
			updator.addRepeatFieldLine("group10", hValue);

			// 再来添加一条group里面的数据
			HashMap hValueSecond = new HashMap();
			hValueSecond.put("序号", "4");
			hValueSecond.put("版本Build", "表单");
			updator.addRepeatFieldLine("group10", hValueSecond);
			updator.setRepeatField("版本Build", "61的表单", 4);

			HashMap hValueNew = new HashMap();
			hValueNew.put("姓名", "张三");
			hValueNew.put("性别", "不男不女");

			updator.addRepeatFieldGroup("group11_group12", hValueNew);
			System.out.println("最后的数据为=========================================");
			System.out.println(updator.update(null));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
