/*
 * Walks an XML form document, given as a string or a dom4j Document, and copies element text and
 * attribute values into an InfoViewData, converting each value to the type of the database column
 * that its path maps to. render first records the root's qualified name under ROOTELEMENT, and
 * setProperty later strips that root from every path before looking up the column. Namespace
 * filtering matches element and attribute prefixes, which are derived from the given URIs. Element
 * values that carry a complex_field marker, or whose column already held a value, also produce
 * ComplexFieldData objects. These collect in a per-instance list that is read through
 * getComplexFieldDatas.
 */
package com.calbedor.components.infoview.db;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.helper.ComplexFieldData;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.DataType;
import com.calbedor.infra.util.database.FieldInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * 该类主要实现将某种形式存在的内容，以合适的属性的方式设置到InfoViewData中.
 * <p>
 * 该类主要设计两个实现不同的解析方法，一：对InfoPath非xml格式的传送的字符串需要将其转化为Document进行解析
 * 二:对已经为Document的信息进行提取
 */
public class XMLContentRender {
	protected static Logger logger = Logger
			.getLogger(XMLContentRender.class);

	/**
	 * Created lazily by getComplexFieldDatas and never cleared in this class, so it accumulates
	 * entries across every render call made on the same instance.
	 */
	private List complexFieldDatas;

	private static final String ATTR_COMPLEX_FIELD = "complex_field";
	/**
	 * Written onto the parent of each stored element so that sibling values share one grouping key
	 * in their complex field data.
	 */
	private static final String ATTR_PARENT_FLAG = "ParentFlag";

	/**
	 * 将字符串格式的xml解析并存储数据
	 *
	 * @throws WCMException
	 */
	public void render(InfoViewData d, String xml, String[] namespaceURIs)
			throws WCMException {
		Document doc = InfoViewHelper.parseToDocument(xml);
		this.render(d, doc, namespaceURIs);
	}

	/**
	 * 将Document格式的xml信息中提取数据并存储
	 *
	 * @param namespaceURIs
	 *            , 允许读取控制的命名空间的URI
	 */
	public void render(InfoViewData d, Document doc, String[] namespaceURIs)
			throws WCMException {
		Element root = doc.getRootElement();
		if (root == null// 稀奇
		) {
			return;
		}
		
		//只分析根元素，分析根元素中的所有子项。
		//只分析具有使用指定命名空间的自定义数据： infopath只保存绑定字段或字段组值需要保存到数据库的元素，其它的元素不保存；在bindfield中使用了的命名空间，在wcm中也要
		//使用，否则infopath中的绑定字段就会找不到。
		

		addRootElementField(d, doc);
		// Despite the parameter name, the result and later checks work on namespace prefixes, not
		// URIs. With no matching declared namespace the root's own prefix is the only accepted
		// one; a root without a prefix leaves the namespace filter off.
		String[] usedNamespaces = getNSPrefix(root, namespaceURIs);
		if (usedNamespaces == null && !CMyString.isEmpty(root.getNamespacePrefix())) {
			usedNamespaces = new String[]{root.getNamespacePrefix()};
		}
		// The walk starts at each child of the root, so the root's own text and attributes are
		// never stored.
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element childElement = (Element) it.next();
			addElementField(d, childElement, usedNamespaces);
		}
	}

	/**
	 * 向数据对象中存放根节点的xpath路径
	 *
	 * @param doc
	 * @throws WCMException
	 */
	static void addRootElementField(InfoViewData d, Document doc)
			throws WCMException {
		// Qualified name keeps the prefix, e.g. "my:myFields"; setProperty then turns the path
		// "/my:myFields/my:title" into "my:title" before the column lookup.
		String rootElementName = doc.getRootElement().getQualifiedName();
		d.setProperty("ROOTELEMENT", rootElementName);
	}

	private void setProperty(InfoViewData d, String path, String value)
			throws WCMException {
		setProperty(d, path, value, null);
	}
	/**
	 * 数据存储,并添加复杂数据
	 *
	 * @param elem
	 *            , 数据所在的元素，为null时不收集复杂字段数据
	 */
	private void setProperty(InfoViewData d, String path, String value, Element elem)
			throws WCMException {
		String rootName = d.getPropertyAsString("ROOTELEMENT");
		// The pattern is anchored and needs the trailing slash, so only a leading root segment is
		// removed and deeper occurrences of the same name stay.
		path = path.replaceAll("(?i)^/" + rootName + "/", "");
		String fieldName = InfoViewHelper.getDBFieldByField(
				d.getInfoViewId(), path, false);
		String realTable = InfoViewConstants.makeTrueTableName(d
				.getInfoViewId());
		// Null when the mapped column does not exist in the real table, which sends control to the
		// debug-only warning at the end.
		FieldInfo tableField = DBManager.getDBManager().getFieldInfo(
				realTable, fieldName);
		//数据对象中此字段已有的值
		Object oldValue = d.isAddMode() ? d.getProperty(fieldName)
				: d.getNewProperty(fieldName);
		if (tableField != null) {
			// Null becomes "", so the CLOB and string branches never store null. An empty value
			// is still rejected by the numeric branches with a WCMException.
			if (CMyString.isEmpty(value)) {
				value = "";
			}
			// 根据实际的数据库字段存储方式，进行转换
			DataType dt = tableField.getDataType();
			if (dt != null) {
				int type = dt.getType();
				if (type == Types.CLOB) {
					// Processing 不能以statement方式设置，包括<CDATA> DBClob
					d.setProperty(fieldName, new CDBText(
							DBManager.getDBManager().getDBTypeAsInt(), value));
				} else if (type == Types.TIMESTAMP
						|| type == Types.DATE) {
					// 日期类型也比较特殊
					CMyDateTime datetime = new CMyDateTime();
					try {
						// An empty value skips parsing, so the CMyDateTime is stored without any
						// parsed value.
						if (!CMyString.isEmpty(value)
								&& !datetime.setDateTimeWithString(value)) {
							throw new WCMException(I18NMessage.get(
									XMLContentRender.class,
									"XMLContentRender.label1",
									"日期格式不正确")
									+ value);
						}
					} catch (CMyException ce) {
						throw new WCMException(
								10,
								I18NMessage
										.get(
												XMLContentRender.class,
												"XMLContentRender.label2",
												"日期时间字符串值和格式无效（CMyDateTime.setDateTimeWithString）"),
								ce);
					}
					d.setProperty(fieldName, datetime);
				} else if (type == Types.INTEGER) {
					try {
						// "42" is stored as Integer 42, but " 42" fails because parseInt does not
						// trim whitespace.
						d.setProperty(fieldName, Integer
								.parseInt(value));
					} catch (NumberFormatException nfe) {
						throw new WCMException(10, "数值格式不正确" + value, nfe);
					}
				} else if (type == Types.DOUBLE) {
					try {
						// Unlike the integer branch, parseDouble trims whitespace, so " 3.5" is
						// stored as 3.5.
						d.setProperty(fieldName, Double
								.parseDouble(value));
					} catch (NumberFormatException nfe) {
						throw new WCMException(10, "数值格式不正确" + value, nfe);
					}
				} else {
					// FIXME:处理除String, byte[], 数值型
					d
							.setProperty(fieldName, value);
				}
			} else {
				d.setProperty(fieldName, value);
			}
			
			//在数据对象中分析的时解析所有的元素，所有element中都有parentflag,parentflag表示父元素唯一标识，用于标识数据属于哪条的复杂数据
			//在wcm中的model相关设置维护中，保存基本信息后调用此类的render方法，此处的element为null
			if (elem == null) {
				// Attribute values arrive through the three-argument overload with a null element
				// and stop here, so they never produce complex field data.
				return;
			}
			
            //定位数据的父元素，同时在父元素上添加ParentFlag属性
            //父元素中包含标识所有子属性是否一致的属性
			Element parentele = elem.getParent();
			if(parentele!=null){
				Attribute pfflag = parentele.attribute(ATTR_PARENT_FLAG);
				if(pfflag == null){
					// Set only when absent, so every child of the same parent reuses the parent's
					// hashCode string as its flag; this mutates the document being walked.
					parentele.addAttribute(ATTR_PARENT_FLAG, String.valueOf(parentele.hashCode()));
				}
			}
			//收集复杂字段数据
			String complexFieldName = elem.attributeValue(ATTR_COMPLEX_FIELD);
			// The parent's complex_field is consulted, with the element's own value passed as the
			// fallback.
			if(parentele != null){
				complexFieldName = CMyString.showNull(parentele.attributeValue(ATTR_COMPLEX_FIELD), complexFieldName);
			}
			//深入复杂字段数据
			boolean collectComplexData = !CMyString.isEmpty(complexFieldName) || oldValue != null;
			if (collectComplexData) {
				//汇总复杂字段数据， 本属性+爹属性+新字段值 = 复杂字段数据
				String nodeName = elem.getName();
				// getName drops the prefix; the stripped path is used only when the name is empty.
				String complexfieldDataName = CMyString.isEmpty(nodeName)?path:nodeName;
				ComplexFieldData cfd = InfoViewHelper.makeComplexFieldData(
						fieldName, complexfieldDataName, CMyString.showNull(value), parentele!=null?parentele.attributeValue(ATTR_PARENT_FLAG):"", d);
				// A null result from makeComplexFieldData is skipped without adding anything.
				if (cfd != null) {
					// 设置创建人
					cfd.setCrUser(d
							.getPropertyAsString(
									"CrUser",
									ContextHelper.getLoginUser()
											.getName()));
					
					getComplexFieldDatas().add(cfd);
				}
			}

		} else {
			if (logger.isDebugEnabled()) {
				// Emitted at warn level, but only when debug logging is enabled.
				logger.warn(I18NMessage
						.get(XMLContentRender.class,
								"XMLContentRender.label3",
								"InfoPath名称[")
						+ path
						+ I18NMessage
								.get(
										XMLContentRender.class,
										"XMLContentRender.label4",
										"]对应的字段[")
						+ fieldName
						+ I18NMessage
								.get(
										XMLContentRender.class,
										"XMLContentRender.label5",
										"]在数据库表[")
								+ realTable
						+ I18NMessage
								.get(
										XMLContentRender.class,
										"XMLContentRender.label6",
										"]中不存在。"));
			}
		}
	}

	/**
	 * 获取该元素的可用命名空间
	 *
	 * @param elem
	 * @param namespaceURIs
	 * @return
	 */
	private String[] getNSPrefix(Element elem, String[] namespaceURIs) {
		// A null result means no filter: both acceptNamespace overloads then accept everything.
		if (namespaceURIs == null) {
			return null;
		}
		// Only namespaces declared on this element, the root, are matched; declarations on deeper
		// elements are ignored.
		List nsList = elem.declaredNamespaces();
		if (nsList == null) {
			return null;
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < nsList.size(); i++) {
			Namespace ns = (Namespace) nsList.get(i);
			for (int j = 0; j < namespaceURIs.length; j++) {
				// Every prefix bound to a listed URI is added, so two prefixes for one URI both
				// pass the filter.
				if (ns.getURI().equals(namespaceURIs[j])) {
					al.add(ns.getPrefix());
				}
			}
		}
		if (al.size() <= 0) {
			return null;
		}
		String[] outNSs = new String[al.size()];
		al.toArray(outNSs);
		return outNSs;
	}

	/**
	 * 分析元素
	 */
	private void addElementField(InfoViewData d, Element elem, String[] usedNamespace)
			throws WCMException {
		// A rejected element skips its whole subtree, attributes and children included.
		if (!acceptNamespace(elem, usedNamespace)) {
			return;
		}
		// A mixed-content element with an accepted child element does not store its own text, but
		// its attributes and children are still walked.
		if (acceptElement(elem, usedNamespace)) {
			newElementField(d, elem);
		}
		
		//分析元素属性
		Iterator itElementAttr = elem.attributeIterator();
		while (itElementAttr.hasNext()) {
			addAttributeField(d, (Attribute) itElementAttr.next(), usedNamespace);
		}
		
		// Recursion depth follows document depth.
		for (Iterator it = elem.elementIterator(); it.hasNext();) {
			addElementField(d, (Element) it.next(), usedNamespace);
		}
	}

	/**
	 * 增加属性(元素)的字段
	 */
	private final void newElementField(InfoViewData d, Element elem)
			throws WCMException {
		String text = elem.getText();
		// getPath has no sibling indexes, e.g. "/my:myFields/my:row/my:qty", so repeated rows map
		// to the same column and each overwrites the last.
		setProperty(d, elem.getPath(), text, elem);
	}

	/**
	 * 判断是否接收一个元素字段
	 */
	private boolean acceptElement(Element elem, String[] namespaceURIs) {
		if (elem.hasMixedContent()) {
			// 如果有元素保存元素下面的属性字段。
			for (Iterator it = elem.elementIterator(); it.hasNext();) {
				if (acceptNamespace((Element) it.next(), namespaceURIs)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 判断是否接收元素的命名空间
	 */
	private boolean acceptNamespace(Element elem, String[] namespaceURIs) {
		if (namespaceURIs == null) {
			return true;
		}
		String ns = elem.getNamespacePrefix();
		// With a filter active, unprefixed elements are rejected.
		if(ns == null || ns.length()<=0){
			return false;
		}
		for (int i = namespaceURIs.length - 1; i >= 0; i--) {
			if (ns.equals(namespaceURIs[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否接收元素的属性命名空间
	 *
	 * @param node
	 * @param namespaceURIs
	 * @return
	 */
	private boolean acceptNamespace(Attribute node, String[] namespaceURIs) {
		if (namespaceURIs == null) {
			return true;
		}
		String ns = node.getNamespacePrefix();
		// Unlike elements, unprefixed attributes are accepted even when a filter is active.
		if(ns == null || ns.length()<=0){
			return true;
		}
		for (int i = namespaceURIs.length - 1; i >= 0; i--) {
			if (ns.equals(namespaceURIs[i])) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 分析和存储属性字段
	 */
	private void addAttributeField(InfoViewData d, Attribute attr,
			String[] namespaceURIs) throws WCMException {
		if (acceptNamespace(attr, namespaceURIs)) {
			newAttributeField(d, attr);
		}
	}

	/**
	 * 将属性字段加入
	 */
	private final void newAttributeField(InfoViewData d, Attribute attr)
			throws WCMException {
		String text = attr.getValue();
		// Names starting with "trs" in any case, and complex_field itself, are skipped before any
		// lookup.
		if (isSystemAutoAppendAttr(attr.getName())) {
			return;
		}
		// The attribute path ends in "/@name", and it is stored with no element so that no
		// grouping applies.
		setProperty(d, attr.getPath(), text);
	}

	/**
	 * 是否是系统自动附加字段，用于跳过这些属性
	 *
	 * @param attrName
	 * @return
	 */
	private boolean isSystemAutoAppendAttr(String attrName) {
		return attrName == null || attrName.toLowerCase().startsWith("trs") || ATTR_COMPLEX_FIELD.equalsIgnoreCase(attrName);
	}
	/**
	 * 返回复杂字段数据列表
	 * @return
	 */
	public List getComplexFieldDatas(){
		if(complexFieldDatas == null){
			// Capacity 5 is only an initial size; the list grows as entries are added.
			complexFieldDatas = new ArrayList(5); 
		}
		return complexFieldDatas;
	}
	}
