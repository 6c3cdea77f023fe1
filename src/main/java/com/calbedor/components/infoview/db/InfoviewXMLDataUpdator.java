/*
 * Applies field edits to an InfoView XML document held as a dom4j tree and returns the edited XML.
 * Callers parse the content once in the constructor, queue changes through the set, add and remove
 * methods, then call update. Update walks every element below the root: matching plain and
 * repeated fields get new text, and queued repeat lines are cloned from the last existing line.
 * Leftover properties and new groups are appended under the root, and queued removals run last.
 * Appended fields, new groups and removals are cleared by update, while property values stay and
 * are applied again on later updates; cached size lookups last until update clears them.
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
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * <p>
 * Title: WCM系统
 * </p>
 * <p>
 * Description: 用于表单处理程序更新多视图单文档中，表单某个字段的值.
 * </p>
 * 用法：.<br>
 * 1. 把infoview单文档内容传入<br>
 * 2. 调用设置字段的方法<br>
 * 3. 调用update方法获取更新后的内容<br>
 * 
 */
public class InfoviewXMLDataUpdator {
	protected static Logger logger = Logger
			.getLogger(InfoviewXMLDataUpdator.class);

	/**
	 * Kept so update can return the input unchanged when the parsed document has no root element.
	 */
	private String m_sXMLContent = null; // InfoView 文档内容

	/**
	 * Every query and edit works on this one tree, and update serializes it, so edits build up
	 * across repeated update calls.
	 */
	private Document m_oXMLDoc = null; // InfoView DOM文档结果

	/**
	 * Created lazily by getComplexFieldDatas; nothing in this class adds to it.
	 */
	private List m_oComplexFieldDatas;

	/**
	 * Parses once; all later calls read and change the resulting tree, not the string.
	 */
	public InfoviewXMLDataUpdator(String s) throws WCMException {
		m_sXMLContent = s;
		m_oXMLDoc = InfoViewHelper.parseToDocument(s);
	}

	/**
	 * Keys are trimmed, upper-cased names. A key here makes update overwrite any matching element,
	 * and entries are never removed, so they apply again on each later update.
	 */
	private Hashtable m_hProperties = new Hashtable(); // 字段名，值（非重复字段）

	/**
	 * Names still here after update's walk matched no element and are appended under the root as
	 * new my: elements; update then clears the table.
	 */
	private Hashtable m_hBakProperties = new Hashtable(); // 追加到子对象的非重复字段

	// 保存重复字段值, 如字段名为房间,键为:房间;1(,房间;2,房间;3...)
	private Hashtable m_hRepeatFieldProperties = new Hashtable();

	// 保存重复字段当前处理到的顺序，键为字段名
	private HashMap m_hRepeatFieldOrder = new HashMap();

	// 保存重复字段的组数
	@SuppressWarnings("unchecked")
	private HashMap m_hRepeatGroupDataSize = new HashMap();

	// 新加入的重复字组的组数, 一次更新只允许一次性插入一个重复组字段
	@SuppressWarnings("unchecked")
	private HashMap m_hAddRepeatGroupDataSize = new HashMap();

	// 保存同一个字段重复的项数
	@SuppressWarnings("unchecked")
	private HashMap m_hRepeatFieldSize = new HashMap();

	// 保存新增重复组字段的数据
	// key 为 组名;序号
	@SuppressWarnings("unchecked")
	private Hashtable m_hAddRepeatGroupData = new Hashtable();

	// 保存新增重复组以及组下面重复字段的数据，组名_组下面的重复字段名
	private Hashtable m_hAddRepeatGroup = new Hashtable();

	// 保存要删除字段的集合
	private List m_lDeleteFields = new ArrayList();

	/**
	 * 设置非重复字段的值，如果是重复字段的值，不调用此方法
	 * 
	 * @param fieldName
	 *            字段名
	 * @param textValue
	 *            字段的值
	 */
	public void setProperty(String fieldName, String textValue) {
		// Hashtable rejects null values, so a null textValue throws NullPointerException here.
		m_hProperties.put(fieldName.trim().toUpperCase(), textValue);
		m_hBakProperties.put(fieldName.trim().toUpperCase(), textValue);
	}

	private boolean containsProperty(String fieldName) {
		return m_hProperties.containsKey(fieldName.trim().toUpperCase());
	}

	private String getProperty(String fieldName) {
		return (String) m_hProperties.get(fieldName.trim().toUpperCase());
	}

	/**
	 * 设置重复字段的值
	 * 
	 * @param fieldName
	 *            字段名
	 * @param value
	 *            字段的值
	 * @param index
	 *            重复字段集合的第几个索引
	 * @throws WCMException
	 */
	public void setRepeatField(String fieldName, String value, int index)
			throws WCMException {
		// 如果是新增重复字段则执行新增字段的逻辑
		int iFieldInRepeatSize = getFieldInRepeatSize(fieldName);
		if (iFieldInRepeatSize >= index) {
			// The plain property entry is what makes update accept the element at all.
			m_hProperties.put(fieldName.trim().toUpperCase(), value);
			m_hRepeatFieldProperties.put(fieldName.trim().toUpperCase() + ";"
					+ index, value);
			// Resetting the counter to 0 lets update's walk number occurrences 1, 2, ... as it
			// meets them.
			m_hRepeatFieldOrder.put(fieldName.trim().toUpperCase(), String
					.valueOf(0));
		} else {
			this.setAddRepeatFieldValue(fieldName, value, index
					- iFieldInRepeatSize);
		}
	}

	/**
	 * 设置新增重复字段的结果
	 * 
	 * @param sFieldName
	 *            重复字段名
	 * @param sValue
	 *            重复字段的值
	 * @param iIndex
	 *            重复项的第几个索引
	 */
	@SuppressWarnings("unchecked")
	private void setAddRepeatFieldValue(String sFieldName, String sValue,
			int iIndex) {
		// Only the queued line whose key number equals iIndex and whose map already holds
		// sFieldName, compared case-sensitively, gets the value. put therefore replaces an
		// existing key and never adds one while the map is being iterated.
		Enumeration e = this.m_hAddRepeatGroupData.keys();
		while (e.hasMoreElements()) {
			String sKey = (String) e.nextElement();
			HashMap hMap = (HashMap) this.m_hAddRepeatGroupData.get(sKey);
			if (hMap == null)
				return;
			Iterator itor = hMap.entrySet().iterator();
			while (itor.hasNext()){
				String s = (itor.next()).toString();
				String[] sIndex = s.split("=");
				// Keys have the form GROUP;n as built by addRepeatFieldLine.
				int index = Integer.parseInt(sKey.split(";")[1]);
				if (sIndex[0].equals(sFieldName) && index == iIndex) {
					hMap.put(sFieldName, sValue);
				}
			}
		}
	}

	/**
	 * 添加顺序
	 *
	 */
	private void addFieldOrder(String fieldName) {
		// Called once per matching element during update's walk; starting from 0, the first
		// occurrence met gets 1, the second 2, and so on.
		int order = Integer.parseInt((String) m_hRepeatFieldOrder.get(fieldName
				.trim().toUpperCase()));
		m_hRepeatFieldOrder.put(fieldName.trim().toUpperCase(), String
				.valueOf(order + 1));
	}

	/**
	 * 获取某个字段的值
	 * 
	 * @param fieldName
	 *            要获取值的字段名
	 * @throws WCMException
	 */
	public List getFieldValue(String fieldName) throws WCMException {
		// Collects the trimmed text of every element at any depth below the root whose name equals
		// fieldName ignoring case, in document order; the list is empty when none match.
		List ret = new ArrayList();
		getElementFieldValue(fieldName, ret);
		return ret;
	}

	/**
	 * 添加内容到多视图字段
	 * 
	 * @param fieldName
	 *            字段名
	 * @param textValue
	 *            值
	 */
	public void addInfoViewField(String fieldName, String textValue) {
		// Only the append table is set, so an existing element with this name is left as is and
		// another my: element is added at the end of the root on the next update.
		m_hBakProperties.put(fieldName.trim().toUpperCase(), textValue);
	}

	/**
	 * 添加重复字段数据到重复字段中
	 * 
	 * @param sGroupName
	 *            新加重复组名
	 * @param hValue
	 *            新加重复组字段值（对应组名）
	 */
	@SuppressWarnings("unchecked")
	public void addRepeatFieldLine(String sGroupName, HashMap hValue) {
		// Lines are numbered per upper-cased group starting at 1: two calls for group10 store
		// GROUP10;1 and GROUP10;2 with a count of 2.
		sGroupName = sGroupName.trim().toUpperCase();
		if (m_hAddRepeatGroupDataSize.containsKey(sGroupName)) {
			int iGroupSize = Integer
					.parseInt((String) m_hAddRepeatGroupDataSize
							.get(sGroupName)) + 1;
			m_hAddRepeatGroupDataSize.put(sGroupName, String
					.valueOf(iGroupSize));
		} else {
			m_hAddRepeatGroupDataSize.put(sGroupName, String.valueOf(1));
		}
		m_hAddRepeatGroupData.put(sGroupName + ";"
				+ m_hAddRepeatGroupDataSize.get(sGroupName), hValue);
	}

	/**
	 * 添加重复字组名和数据到对象中
	 * 
	 * @param sGroupName
	 *            新加入字段的组名组_字段名
	 * @param hValue
	 *            新加重复组字段值（对应组名_字段名）
	 */
	@SuppressWarnings("unchecked")
	public void addRepeatFieldGroup(String sGroupName, HashMap hValue) {
		// The key is used raw as group_field. Update creates my:group holding my:field marked
		// complex_field=1, with one CDATA child per map entry.
		m_hAddRepeatGroup.put(sGroupName, hValue);
	}

	/**
	 * 添加要删除的字段
	 * 
	 * @param fieldName
	 *            字段名
	 * @param index
	 *            组下重复字段的第几个索引
	 */
	public void setRemoveField(String fieldName, int index) {
		// Index counts from 1. A name of the form parent_child removes from the first root child
		// named parent.
		m_lDeleteFields.add(fieldName + ";" + index);
	}

	/**
	 * 返回重复组字段的数量
	 */
	public int getRepeatFieldSize(String sGroupName) {
		// The count is cached per upper-cased group name until the next update clears it.
		if (m_hRepeatGroupDataSize.containsKey(sGroupName.trim().toUpperCase()))
			return Integer.parseInt((String) m_hRepeatGroupDataSize
					.get(sGroupName.trim().toUpperCase()));
		// Counts elements named sGroupName one level below a root child; root/list/group10 three
		// times gives 3. The name is matched as given, while the cache key is upper-cased.
		int i = 0;
		Element ele = m_oXMLDoc
				.getRootElement();
		if (ele == null)
			return 0;
		i = getRepeatFieldElementSize(ele, sGroupName);
		m_hRepeatGroupDataSize.put(sGroupName.trim().toUpperCase(), String
				.valueOf(i));
		return i;
	}

	/**
	 * 返回附件字段的数量
	 * */
	public int getAppenDixFieldSize(String sGroupName) {
	    // Counts only direct children of the root with this name.
	    Element ele = m_oXMLDoc.getRootElement();
	    if (ele == null)
	        return 0;
	    if (ele != null && ele.elements(sGroupName) != null) {
	       return ele.elements(sGroupName).size();
	    }
	    return 0;
	}

	/**
	 * 设置附件元素的内容
	 * */
	public void setAppendixField(String fieldName,String fieldValue,int index){
	    Element ele = m_oXMLDoc.getRootElement();
	    if (ele == null)
	        return;
	    if (ele != null && ele.elements(fieldName) != null) {
	        List eles = ele.elements(fieldName);
	        // Index is zero-based here, unlike setRemoveField; an index past the end is ignored.
	        if(index > eles.size()-1)
	            return;
	        else{
	            Element eleTemp = (Element)eles.get(index);
	            eleTemp.setText(fieldValue);
	        }
	    }
	}

	/**
	 * 返回根元素下同名字段的数量
	 */
	public int getNomalFieldSize(String sGroupName) {
		// This cache is the same map getFieldInRepeatSize uses, keyed by the raw name. Whichever
		// method runs first for a name fixes the value both return until update clears it.
		if (m_hRepeatFieldSize.containsKey(sGroupName))
			return Integer.parseInt((String) m_hRepeatFieldSize.get(sGroupName));
		int ifield = 0;
		Element ele = m_oXMLDoc.getRootElement();
		if (ele == null)
			return 0;
		// Only direct children of the root are counted, not deeper elements.
		Iterator cit = ele.elementIterator();
		while (cit.hasNext()) {
			Element o = (Element) cit.next();
			if (o == null)
				continue;
			if (sGroupName.equals(o.getName()))
				ifield++;
		}
		m_hRepeatFieldSize.put(sGroupName, String.valueOf(ifield));
		return ifield;
	}

	/**
	 * 返回字段所在重复组的数量，字段不存在时返回0
	 * 
	 * @param sField
	 *            字段名
	 */
	public int getFieldInRepeatSize(String sField) {
		// Finds the first element named sField depth-first under the root's children and returns
		// the line count of the group named by that element's parent. A missing field returns 0,
		// which is not cached.
		if (m_hRepeatFieldSize.containsKey(sField))
			return Integer.parseInt((String) m_hRepeatFieldSize.get(sField));
		Element ele = m_oXMLDoc.getRootElement();
		if (ele == null)
			return 0;
		Iterator cit = ele.elementIterator();
		while (cit.hasNext()) {
			Element o = (Element) cit.next();
			Element eleCur = getFieldNode(o, sField);
			if (eleCur != null) {
				int iSize = getRepeatFieldSize(eleCur.getParent().getName());
				m_hRepeatFieldSize.put(sField, String.valueOf(iSize));
				return iSize;
			}
		}
		return 0;
	}

	private Element getFieldNode(Element ele, String sField) {
		// The element itself is tested before its descendants, so the search is pre-order.
		if (ele.getName().equals(sField))
			return ele;
		Iterator it = ele.elementIterator();
		while (it.hasNext()) {
			Element o = (Element) it.next();
			Element valueElement = getFieldNode(o, sField);
			if (valueElement != null)
				return valueElement;
		}
		return null;
	}

	/**
	 * 获取重复组字段的数量
	 * 
	 * @param ele
	 *            元素
	 * @return int 数量
	 */
	public int getRepeatFieldElementSize(Element ele, String sGroupName) {
		int ifield = 0;
		if (ele != null) {
			List elements = ele.elements();
			// When several root children hold the group, the count from the last one with any
			// match is kept; counts are not summed.
			for (int i = 0; i < elements.size(); i++) {
				Element group = (Element) elements.get(i);
				List oValue = group.elements(sGroupName);
				if (oValue.size() == 0)
					continue;
				else
					ifield = oValue.size();
			}
		}
		return ifield;
	}

	/**
	 * 处理并返回设置好值的内容
	 * 
	 * @param allowedURIs
	 *            名称空间
	 * @throws WCMException
	 */
	public String update(String allowedURIs[]) throws WCMException {
		Element rootEle = m_oXMLDoc
				.getRootElement();
		if (rootEle == null)
			return m_sXMLContent;
		// Prefixes come from namespaces declared on the root whose URIs are listed. With none,
		// only the root's own prefix is accepted, and unprefixed elements are skipped along with
		// their subtrees.
		String allowedNSPrefix[] = getNSPrefix(rootEle, allowedURIs);
		if (allowedNSPrefix == null)
			allowedNSPrefix = (new String[] { rootEle.getNamespacePrefix() });
		// 依次加载子节点
		Iterator cit = rootEle.elementIterator();
		// The root itself is never matched, only its descendants.
		while (cit.hasNext()) {
			Element o = (Element) cit.next();
			addElementField(o, allowedNSPrefix);
		}
		// Removals run after the walk and the appends, so their indexes count lines and elements
		// added in this call.
		this.insertOtherElementField(rootEle);
		this.insertRepeatFieldGroup(rootEle);
		this.removeField(rootEle);
		// The tree has changed, so cached counts are dropped and recomputed on next use.
		m_hRepeatGroupDataSize.clear();
		m_hRepeatFieldSize.clear();
		return m_oXMLDoc
				.asXML();
	}

	/**
	 * 获取名称空间
	 *
	 */
	private String[] getNSPrefix(Element ele, String allowedURIs[]) {
		// A null list means no URI filter; the caller then falls back to the root's own prefix.
		if (allowedURIs == null)
			return null;
		List nsList = ele.declaredNamespaces();
		if (nsList == null)
			return null;
		ArrayList nsPrefixs = new ArrayList();
		for (int i = 0; i < nsList.size(); i++) {
			Namespace ns = (Namespace) nsList.get(i);
			for (int j = 0; j < allowedURIs.length; j++) {
				if (ns.getURI().equals(allowedURIs[j]))
					nsPrefixs.add(ns.getPrefix());
			}
		}
		if (nsPrefixs.size() <= 0)
			return null;
		String nsPrefix[] = new String[nsPrefixs.size()];
		nsPrefixs.toArray(nsPrefix);
		return nsPrefix;
	}

	private void addElementField(Element ele, String allowedNSPrefix[]) throws WCMException {
		// A rejected namespace prunes the whole subtree, not just this element.
		if (!acceptNamespace(ele, allowedNSPrefix))
			return;
		String eleName = ele.getName();
		// Mixed-content elements holding accepted child elements are containers, not fields, and
		// are not overwritten.
		if (acceptElement(ele, allowedNSPrefix)) {
			if (containsProperty(eleName)) {
				// The first child node decides how text is written: a CDATA node is rewritten in
				// place, and anything else makes the element's content be replaced.
				Node node = ele.node(0);
				// Only names given through setRepeatField have an order entry and take
				// per-occurrence values; other names take their single value on every occurrence.
				if (m_hRepeatFieldOrder.containsKey(eleName.trim().toUpperCase())) // 重复字组
				{
					// 设置重复字组的顺序
					addFieldOrder(eleName);
					setRepeatFieldNodeValue(ele, node);
				} else
					setGeneralFieldValue(ele, node);
				// Dropping the matched name from the append table keeps insertOtherElementField
				// from adding a duplicate.
				m_hBakProperties.remove(eleName.trim().toUpperCase());
			}
		}
		// The first element named like a queued group triggers the insert; InsertRepeatFieldData
		// then removes the count, so later siblings do not repeat it.
		if (m_hAddRepeatGroupDataSize.containsKey(eleName.trim().toUpperCase())) {
			// 插入重复字段数据
			InsertRepeatFieldData(ele);
		}
		// 依次加载子节点
		for (Iterator it = ele.elementIterator(); it.hasNext();) {
			Element tmpEle = (Element) it.next();
			addElementField(tmpEle, allowedNSPrefix);
		}
	}

	/*
	 * 重复字段的赋值
	 */
	private void setRepeatFieldNodeValue(Element ele, Node node) {
		String eleName = ele.getName();
		int order = Integer.parseInt((String) m_hRepeatFieldOrder.get(eleName
				.trim().toUpperCase()));
		String name = eleName.trim().toUpperCase() + ";" + order;
		// Occurrences without a value for their number keep their text; for example, the third one
		// when only 1 and 2 were set.
		if (!m_hRepeatFieldProperties.containsKey(name))
			return;
		setFieldValue(ele, node, (String) m_hRepeatFieldProperties.get(name));
	}

	/**
	 * Appends one clone of the last same-named sibling per queued line to the parent. Each direct
	 * child of a clone is filled from that line's map by child name, or with an empty string when
	 * the map lacks the name.
	 */
	@SuppressWarnings("unchecked")
	private void InsertRepeatFieldData(Element ele) {
		Element parent = ele.getParent();
		String sEleName = ele.getName();
		String sTmpEleName = sEleName.trim().toUpperCase();
		int iInsertSize = Integer.parseInt((String) m_hAddRepeatGroupDataSize
				.get(sTmpEleName));
		String sCurEleCName = "";
		String sCurEleCValue = "";
		List curList = parent.elements(sEleName);
		Element newElement = null;
		Element newElementBak = null;
		// Stays 1 only if every child of the template has empty text. The template is then treated
		// as a blank placeholder and removed after cloning: a blank last line and 2 queued lines
		// leave 2 new lines and no blank one.
		int bSmall = 1;
		int iElementSize = curList.size();
		if (iElementSize > 0) {
			// The last existing line is the template for every clone, so structure and attributes
			// come from it.
			newElement = (Element) curList.get(iElementSize - 1);
			newElementBak = newElement;
			// 开始插入element
			for (int i = 0; i < iInsertSize; i++) {
				Element newElementChild = (Element) newElement.clone();
				Iterator itChild = newElementChild.elementIterator();
				while (itChild.hasNext()) {
					Element ee = (Element) itChild.next();
					sCurEleCName = ee.getName();
					if (m_hAddRepeatGroupData.get(sTmpEleName + ";" + (i + 1)) != null) {
						if (((HashMap) m_hAddRepeatGroupData.get(sTmpEleName
								+ ";" + (i + 1))).containsKey(sCurEleCName))
							sCurEleCValue = (String) ((HashMap) m_hAddRepeatGroupData
									.get(sTmpEleName + ";" + (i + 1)))
									.get(sCurEleCName);
						else
							sCurEleCValue = "";
					} else
						sCurEleCValue = "";
					Node node = ee.node(0);
					// Reads the clone's text before it is overwritten, which equals the template's
					// text.
					if (node != null && node.getText() != null && !node.getText().equals(""))
						bSmall = 0;
					setFieldValue(ee, node, sCurEleCValue);
				}
				// add appends after all of the parent's children, not right after the template.
				parent.add(newElementChild);
			}
			if (bSmall != 0)
				parent.remove(newElementBak);
		}
		// Removing this group's count makes its insertion happen only once per update, and later
		// addRepeatFieldLine calls number its lines from 1 again.
		m_hAddRepeatGroupDataSize.remove(sTmpEleName);
	}

	/*
	 * 新增非重复的字段
	 */
	private void insertOtherElementField(Element ele) {
		// Each leftover name becomes a my: element named by its trimmed, upper-cased key, holding
		// its value as CDATA and appended at the end of the root.
		for (Enumeration e = m_hBakProperties.keys(); e.hasMoreElements();) {
			String sName = (String) e.nextElement();
			String sValue = (String) m_hBakProperties.get(sName);
			Element insertNode = DocumentHelper.createElement("my:" + sName);
			org.dom4j.CDATA value = DocumentHelper.createCDATA(sValue);
			insertNode.add(value);
			ele.add(insertNode);
		}
		// Cleared so the same appends do not repeat on the next update.
		m_hBakProperties.clear();
	}

	@SuppressWarnings("unchecked")
	private void insertRepeatFieldGroup(Element ele) {
		for (Enumeration e = m_hAddRepeatGroup.keys(); e.hasMoreElements();) {
			String sGroupName = (String) e.nextElement();
			// Exactly one '_' is required: the first part names the group element and the second
			// the field element inside it. Other keys are dropped when the table is cleared.
			String[] sGroupInfo = sGroupName.split("_");
			if (sGroupInfo.length != 2)
				continue;
			Element eGroup = DocumentHelper.createElement("my:" + sGroupInfo[0]);
			Element eField = DocumentHelper.createElement("my:" + sGroupInfo[1]);
			eField.addAttribute("complex_field", "1");
			HashMap hValue = (HashMap) m_hAddRepeatGroup.get(sGroupName);
			Iterator itor = hValue.entrySet().iterator();
			String sFieldName = "";
			String sFieldValue = "";
			while (itor.hasNext()){
				// Each entry is read back through its key=value string form.
				String s = (itor.next()).toString();
				// Entries are split at the first '=', so a value may itself contain '='.
				String[] sIndex = s.split("=", 2);
				sFieldName = sIndex[0];
				if (sIndex.length == 2)
					sFieldValue = sIndex[1];
				else
					sFieldValue = "";
				Element insertNode = DocumentHelper
						.createElement("my:" + sFieldName);
				org.dom4j.CDATA value = DocumentHelper
						.createCDATA(sFieldValue);
				insertNode.add(value);
				eField.add(insertNode);
			}
			eGroup.add(eField);
			ele.add(eGroup);
		}
		// Cleared so each queued group is added by one update only.
		m_hAddRepeatGroup.clear();
	}

	/*
	 * 删除重复字段
	 */
	private void removeField(Element ele) {
		if (m_lDeleteFields.size() == 0)
			return;
		for (int i = 0; i < m_lDeleteFields.size(); i++) {
			String sField = (String) m_lDeleteFields.get(i);
			String sFields[] = sField.split(";");
			int index = Integer.parseInt(sFields[1]);
			boolean bSuccess = false;
			String sTmpField = sFields[0];
			// A plain name targets the root's direct children; parent_child targets children of
			// the first root child named parent, and any further '_' parts are ignored.
			if (sTmpField.indexOf("_") < 0) {
				bSuccess = removeChildElement(ele, sTmpField, index);
			} else {
				String sparent[] = sTmpField.split("_");
				Element TSElement = ele.element(sparent[0]);
				if (TSElement == null)
					continue;
				bSuccess = removeChildElement(TSElement, sparent[1], index);
			}
			// After a removal, later queued indexes for the same name shift down so they still
			// point at the elements first meant.
			if (bSuccess) {
				reduceSameRemoveFieldIndex(sTmpField, index);
			}
		}
		m_lDeleteFields.clear();
	}

	/**
	 * 当删除一个节点元素之后，与之相同名字并且索引值比这个大的节点索引要减一。
	 * 
	 * @param fieldName
	 * @param deletedFieldIndex
	 */
	private void reduceSameRemoveFieldIndex(String fieldName,
			int deletedFieldIndex) {
		// Worked example: queued a;2 and a;3. Removing a;2 rewrites a;3 to a;2, now the position
		// of the original third a; entries with an equal or lower index stay.
		if (CMyString.isEmpty(fieldName))
			return;
		for (int i = 0; i < m_lDeleteFields.size(); i++) {
			String sField = (String) m_lDeleteFields.get(i);
			String sFields[] = sField.split(";");
			String name = sFields[0];
			if (fieldName.equals(name)) {
				int index = Integer.parseInt(sFields[1]);
				if (deletedFieldIndex < index) {
					String reduceIndexVal = name + ";" + (--index);
					m_lDeleteFields.set(i, reduceIndexVal);
				}
			}
		}
	}

	private boolean removeChildElement(Element rootEle, String sTmpField,
			int index) {
		if (rootEle == null || CMyString.isEmpty(sTmpField))
			return false;
		List oField = rootEle.elements(sTmpField);
		// index counts from 1. Zero, negative or past-the-end values remove nothing and return
		// false, so no later indexes shift.
		if (oField != null && index <= oField.size() && index >= 1) {
			Element removeEle = (Element) oField.get(index - 1);
			if (removeEle == null)
				return false;
			// 让这个元素从父元素中分离出来，则此字段就被删除掉了。
			removeEle.detach();
			return true;
		}
		return false;
	}

	private void setGeneralFieldValue(Element ele, Node node) {
		String s = getProperty(ele.getName());
		setFieldValue(ele, node, s);
		return;
	}

	private void setFieldValue(Element ele, Node node, String sfieldValue) {
		// Type 4 is dom4j's Node.CDATA_SECTION_NODE. Rewriting that node keeps the CDATA wrapper,
		// while setText on the element replaces all its content with plain text.
		if (node != null && node.getNodeType() == 4)
			node.setText(sfieldValue);
		else
			ele.setText(sfieldValue);
	}

	private void getElementFieldValue(String sFieldName, List oRet)
			throws WCMException {
		Element rootEle = m_oXMLDoc
				.getRootElement();
		if (rootEle == null)
			return;
		// No URI filter is passed, so reading accepts only the root's own prefix.
		String allowedNSPrefix[] = getNSPrefix(rootEle, null);
		if (allowedNSPrefix == null)
			allowedNSPrefix = (new String[] { rootEle.getNamespacePrefix() });
		// 依次加载子节点
		Iterator cit = rootEle.elementIterator();
		while (cit.hasNext()) {
			Element o = (Element) cit.next();
			getElementField(o, allowedNSPrefix, sFieldName, oRet);
		}
	}

	private void getElementField(Element ele, String allowedNSPrefix[],
			String sFieldName, List oRet) throws WCMException {
		if (!acceptNamespace(ele, allowedNSPrefix))
			return;
		if (ele != null) {
			// Matching is case-insensitive here, while update matches through upper-cased keys.
			if (acceptElement(ele, allowedNSPrefix, sFieldName)) {
				if (ele.getText() != null) {
					oRet.add(ele.getTextTrim());
				} else {
					oRet.add("");
				}
			}
			Iterator cit = ele.elementIterator();
			while (cit.hasNext()) {
				Element o = (Element) cit.next();
				getElementField(o, allowedNSPrefix, sFieldName, oRet);
			}
		}
	}

	private boolean acceptElement(Element ele, String allowedNSPrefix[],
			String sFieldName) {
		// A name match is refused when the element has mixed content and any child element in an
		// accepted namespace, so containers are not read as fields.
		if (ele.hasMixedContent()) {
			for (Iterator cit = ele.elementIterator(); cit.hasNext();) {
				Object o = cit.next();
				if (acceptNamespace((Element) o, allowedNSPrefix))
					return false;
			}

		}
		return ele.getName().equalsIgnoreCase(sFieldName);
	}

	private boolean acceptElement(Element ele, String allowedNSPrefix[]) {
		if (ele.hasMixedContent()) {
			for (Iterator cit = ele.elementIterator(); cit.hasNext();) {
				Object o = cit.next();
				if (acceptNamespace((Element) o, allowedNSPrefix))
					return false;
			}

		}
		// Matches the upper-cased name, untrimmed, against keys that setProperty and
		// setRepeatField trim and upper-case.
		return m_hProperties.containsKey(ele.getName().toUpperCase());
	}

	private boolean acceptNamespace(Element ele, String allowedNSPrefix[]) {
		// null accepts everything; otherwise an element needs a non-empty prefix in the list, so
		// unprefixed elements are rejected.
		if (allowedNSPrefix == null)
			return true;
		String sPrefix = ele.getNamespacePrefix();
		if (sPrefix != null && sPrefix.length() > 0) {
			for (int i = allowedNSPrefix.length - 1; i >= 0; i--)
				if (sPrefix.equals(allowedNSPrefix[i]))
					return true;
			return false;
		} else {
			return false;
		}
	}

	/**
	 * @return Returns the m_oComplexFieldDatas.
	 */
	public List getComplexFieldDatas() {
		// Created on first call with room for 5; later callers share the same list.
		if (m_oComplexFieldDatas == null)
			m_oComplexFieldDatas = new ArrayList(5);
		return m_oComplexFieldDatas;
	}

	/**
	 * for test only
	 */
	@SuppressWarnings("deprecation")
	public static void main(String args[]) {
		// Runs several cycles of queuing edits, calling update and reading values back; each
		// update uses up queued appends, new groups and removals, while property values carry
		// over.
		try {
			String s1 = CMyFile.readFile("c:\\infoview_data.txt");
			System.out
					.println(I18NMessage.get(InfoviewXMLDataUpdator.class,
					"InfoviewXMLDataUpdator.label1",
					"==============处理之前的数据=================="));
			System.out.println(s1);
			InfoviewXMLDataUpdator ix = new InfoviewXMLDataUpdator(s1);
			ix.getAppenDixFieldSize("附件_01");
			ix.setAppendixField("附件_01","lalal",1);
			String s2 = ix.update(null);
			System.out.println("最后是什么呢------------" + s2);
			// 开始获取字段
			System.out
					.println("==========================获取到的值为===============");
			List values = ix.getFieldValue("客户经理");
			for (int i = 0; i < values.size(); i++)
				System.out.println(values.get(i));

			ix.setProperty(I18NMessage.get(
					InfoviewXMLDataUpdator.class,
					"InfoviewXMLDataUpdator.label2", "客户经理"),
					I18NMessage.get(InfoviewXMLDataUpdator.class,
							"InfoviewXMLDataUpdator.label3", "test"));

			System.out
					.println(I18NMessage.get(InfoviewXMLDataUpdator.class,
					"InfoviewXMLDataUpdator.label4",
					"==============处理后的数据=================="));

			// Index 2 is set before 1; call order does not matter because values are stored by
			// index.
			ix.setRepeatField("序号", "200", 2);
			ix.setRepeatField("序号", "100", 1);
			ix.setProperty("姓名", "王小明");
			ix.addInfoViewField("单位", "ExampleOrg");

			// 添加重复字段组
			HashMap hValue = new HashMap();
			hValue.put("序号", "new1");
			hValue.put("产品名称", "new2");
			// If 序号's group already has two lines, the later index 3 maps to this queued line,
			// which therefore has to be queued first.
			ix.addRepeatFieldLine("group10", hValue);

			ix.addRepeatFieldGroup("group11_group12", hValue);

			ix.setRepeatField("序号", "300", 3);

			System.out.println(ix.update(null));
			System.out
					.println("==========================获取到的值为===============");
			values = ix.getFieldValue("序号");
			for (int i = 0; i < values.size(); i++)
				System.out.println("第几个呢=====" + values.get(i));
			// 按条件修改字段值
			List list = ix.getFieldValue("客户经理");
			if (list.get(0).equals("admin")) {
				ix.setProperty("客户经理", "newadmin");
			}

			ix.setRepeatField("产品名称", "portal", 1);
			ix.addInfoViewField("新增的字段", "new");

			HashMap hValue1 = new HashMap();
			hValue1.put("序号", "3");
			hValue1.put("版本Build", "表单");
			// If the previous update inserted group10, its count was removed, so these lines are
			// numbered 1 and 2 again and overwrite the earlier queued entries.
			ix.addRepeatFieldLine("group10", hValue1);

			HashMap hValue2 = new HashMap();
			hValue2.put("序号", "4");
			hValue2.put("版本Build", "表单");
			ix.addRepeatFieldLine("group10", hValue2);

			ix.setRepeatField("版本Build", "61的表单", 4);

			HashMap hValue3 = new HashMap();
			hValue3.put("姓名", "王小明");
			hValue3.put("性别", "不男不女");
			ix.addRepeatFieldGroup("group11_group12", hValue3);

			System.out.println("最后的数据为=========================================");
			String s22 = ix.update(null);
			System.out.println(s22);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
