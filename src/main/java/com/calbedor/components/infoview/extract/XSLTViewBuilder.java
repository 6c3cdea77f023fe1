/*
 * Rewrites an XSLT view document in place so that each bound HTML control carries id, name,
 * calculation, validation and type attributes. Along the way it appends repeating sections to a
 * caller-owned group list and bound data types to a caller-owned field list. init must run first;
 * build then calls prepare, which indexes mode templates, takes the template without a mode as the
 * root, and adds script and style tags to its head. A recursive walk from the root template tracks
 * an XPath built from select and binding attributes, following apply-templates into mode
 * templates. A final scan of divs registers sections and repeating tables.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.InfoViewConfig;
import com.calbedor.components.infoview.extract.manifest.CalculatedField;
import com.calbedor.components.infoview.extract.manifest.Manifest;
import com.calbedor.components.infoview.extract.manifest.MenuButton;
import com.calbedor.components.infoview.extract.manifest.View;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XSLTViewBuilder {
	private InfoViewConfig m_oIVConfig;

	private Manifest m_oManifest;

	/**
	 * Caller-supplied list; findChildSection and findChildTable append DataGroup entries to it.
	 */
	private List m_oGroupList;

	/**
	 * Caller-supplied list; reformBinding appends each bound DataType once per bind name.
	 */
	private List m_oTypeList;

	private DataType m_oRootType;

	private Element m_oRootTemplate;

	/**
	 * The body element of the root template, set by prepare; addTemplateXML appends to it, so it
	 * needs build to have run.
	 */
	private Element m_oFormTemplate;

	/**
	 * Maps a mode value to one template Element, or to an ArrayList once a second template with
	 * that mode appears; getTemplate handles both shapes.
	 */
	private HashMap m_oMapTemplates;

	private String m_sXSDURI;

	private String m_sXSDPrefix;

	private String m_sXSLURI;

	private String m_sXSLPrefix;

	/**
	 * Stores references to the given lists rather than copies, so entries added by build appear in
	 * the caller's lists.
	 */
	public void init(InfoViewConfig oConfig, Manifest oSource, List oOutGroups,
			DataType oOutRoot, List oOutFields) {
		this.m_oIVConfig = oConfig;
		this.m_oManifest = oSource;
		this.m_oGroupList = oOutGroups;
		this.m_oRootType = oOutRoot;
		this.m_oTypeList = oOutFields;
	}

	// 重建xsl
	public void build(View oSource) {
		Element rootElement = oSource.getDOM4JDocument().getRootElement();
		if (rootElement == null)
			return;
		// prepare sets the prefixes, the template map and the root template that the later steps
		// read.
		this.prepare(rootElement, oSource.getViewWidth());
		// 记录XSL命名空间前缀
		oSource.setXSLPrefix(this.m_sXSLPrefix);
		// An empty parent path marks the top level, where appendXPath returns the relative path
		// unchanged.
		this.reformElementChildren(this.m_oRootTemplate, "");
		// Runs after the binding walk because section divs only get the trs_temp_id read here when
		// reformBinding reached them through apply-templates.
		this.reformTopSection(rootElement, oSource);
	}

	void addTemplateXML(String sXML) {
		Element ele = this.m_oFormTemplate.addElement("textarea");
		ele.addAttribute("name", "ObjectXML");
		ele.addAttribute("style", "display:none");
		ele.setText(sXML);
	}

	private void prepare(Element rootElement, String width) {
		Iterator iTemp = null;
		Element ele = null;
		this.m_sXSLURI = "http://www.w3.org/1999/XSL/Transform";
		this.m_sXSDURI = this.m_oManifest.getRootSchemaURI();
		this.m_sXSLPrefix = rootElement.getNamespaceForURI(this.m_sXSLURI)
				.getPrefix();
		this.m_sXSDPrefix = rootElement.getNamespaceForURI(this.m_sXSDURI)
				.getPrefix();
		this.m_oMapTemplates = new HashMap();
		this.addOutputIndent(rootElement);

		iTemp = rootElement.elementIterator("template");

		while (iTemp.hasNext()) {
			ele = (Element) iTemp.next();
			String sMode = ele.attributeValue("mode");
			// A template without a mode becomes the root; if several exist, the last one wins.
			if (sMode == null) {
				this.m_oRootTemplate = ele;
				continue;
			}
			Object oItem = this.m_oMapTemplates.get(sMode);
			if (oItem == null) {
				this.m_oMapTemplates.put(sMode, ele);
			} else if (oItem instanceof ArrayList) {
				((ArrayList) oItem).add(ele);
			} else {
				// The single stored Element is converted to a list on the second template with the
				// same mode.
				ArrayList alTmpList = new ArrayList(1);
				alTmpList.add(oItem);
				alTmpList.add(ele);
				this.m_oMapTemplates.put(sMode, alTmpList);
			}
		}

		Element eleHead = (Element) this.m_oRootTemplate
				.selectSingleNode(".//head");
		this.m_oFormTemplate = (Element) this.m_oRootTemplate
				.selectSingleNode(".//body");
		// Scripts and styles go into the root template's head element.
		this.addScript(eleHead);
		this.addStyle(eleHead);
	}

	private void addOutputIndent(Element ele) {
		Element eleT = ele.element("output");
		if (null != eleT) {
			eleT.addAttribute("indent", "yes");
		}
	}

	// add all scripts
	private void addScript(Element ele) {
		// The configured value is a comma-separated list, and each entry becomes one tag in order.
		String sScripts[] = CMyString.split(this.m_oIVConfig.getScriptURI(),
				",");
		for (int i = 0; i < sScripts.length; i++) {
			Element eleScript = ele.addElement("script");
			eleScript.addAttribute("language", "JavaScript");
			eleScript.addAttribute("src", sScripts[i]);
		}
	}

	// add all styles
	private void addStyle(Element ele) {
		String sStyles[] = CMyString.split(this.m_oIVConfig.getStyleURI(), ",");
		for (int i = 0; i < sStyles.length; i++) {
			Element eleLink = ele.addElement("link");
			eleLink.addAttribute("rel", "stylesheet");
			eleLink.addAttribute("type", "text/css");
			eleLink.addAttribute("href", sStyles[i]);
		}
	}

	/**
	 * 在顶层查找所有重复节
	 */
	private void reformTopSection(Element element, View oSource) {
		List elements = this.m_oRootTemplate
				.selectNodes("//div");
		Element ele = null;
		String sNodeBindName = null;
		// The section check runs first; tables are tried only when it returns null, which also
		// happens for a section without a trs_temp_id. The returned name is not used further.
		for (int i = 0; i < elements.size(); i++) {
			ele = (Element) elements.get(i);
			sNodeBindName = this.findChildSection(ele, oSource);
			if (sNodeBindName == null) {
				sNodeBindName = this.findChildTable(ele, oSource);
			}
		}
	}

	/**
	 * A single template is returned whatever select is. With several, select is required and the
	 * first whose match equals select, or is its last step, wins. For example, select "a/b"
	 * matches match="b".
	 */
	private Element getTemplate(String mode, String select) {
		Object oItem = this.m_oMapTemplates.get(mode);
		if (oItem == null) {
			return null;
		} else if (oItem instanceof ArrayList) {
			if (select == null) {
				return null;
			}
			ArrayList alItem = (ArrayList) oItem;
			Element tmpEle = null;
			String sMatchBind = null;
			try {
				for (Iterator iter = alItem.iterator(); iter.hasNext();) {
					tmpEle = (Element) iter.next();
					sMatchBind = tmpEle.attributeValue("match");
					if (select.equals(sMatchBind)
							|| select.endsWith("/" + sMatchBind)) {
						return tmpEle;
					}
				}
			} catch (Exception ex) {
			}
			return null;
		} else if (oItem instanceof Element) {
			return (Element) oItem;
		}
		return null;
	}

	/**
	 * Needs a direct apply-templates child with a mode, and a resolved template whose first direct
	 * div has xctname Section or RepeatingSection (case-insensitive). That div is marked as a data
	 * section, and a group is recorded only if it has a trs_temp_id.
	 */
	private String findChildSection(Element parentEle, View oSource) {
		Element applyTempate = parentEle.element("apply-templates");
		if (applyTempate == null)
			return null;
		String sMode = applyTempate.attributeValue("mode");
		if (sMode == null)
			return null;
		Element template = this.getTemplate(sMode, applyTempate
				.attributeValue("select"));
		if (null == template)
			return null;
		Element div = template.element("div");
		if (div == null)
			return null;
		String sType = div.attributeValue("xctname");
		if (sType == null)
			return null;
		if (!"RepeatingSection".equalsIgnoreCase(sType)
				&& !"Section".equalsIgnoreCase(sType)) {
			return null;

		}
		div.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPENAME, NAME_DATA_SECTION);
		div.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPE, TYPE_DATA_SECTION);
		String sBind = div.attributeValue("trs_temp_id");
		if (sBind != null) {
			DataGroup oGroup = new DataGroup(sBind, div, oSource);
			this.m_oGroupList.add(oGroup);
		}
		return sBind;
	}

	/**
	 * Only the first tbody marked RepeatingTable is handled, and later tbodies are not examined.
	 */
	private String findChildTable(Element parentEle, View oSource) {
		Element table = parentEle.element("table");
		if (table == null)
			return null;
		Element tbody = null;
		Iterator iTBody = table.elementIterator("tbody");
		String sType = null;
		while (iTBody.hasNext()) {
			tbody = (Element) iTBody.next();
			sType = tbody.attributeValue("xctname");
			if (sType == null)
				continue;
			if ("RepeatingTable".equalsIgnoreCase(sType)) {
				tbody.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPENAME,
						NAME_DATA_SECTION);
				tbody.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPE,
						TYPE_DATA_SECTION);
				String sBind = tbody.attributeValue("trs_temp_id");
				if (sBind != null) {
					DataGroup oGroup = new DataGroup(sBind, tbody, oSource);
					this.m_oGroupList.add(oGroup);
				}
				return sBind;
			}
		}
		return null;

	}

	private void reformElementChildren(Element element, String sParentXPath) {
		Element ele = null;
		for (Iterator iter = element.elementIterator(); iter.hasNext();) {
			ele = (Element) iter.next();
			this.reformElementSelf(ele, sParentXPath);
		}
	}

	private void reformElementSelf(Element element, String sParentXPath) {
		String sCurXPath = sParentXPath;
		// Elements in the XSL namespace extend the path; all others are treated as HTML controls.
		if (this.m_sXSLPrefix.equals(element.getNamespacePrefix())) {
			sCurXPath = this.reformXSLElement(element, sParentXPath);
			// null means apply-templates already walked its template, so its own children are
			// skipped.
			if (sCurXPath == null)
				return;
		} else {
			this.reformHTMLElement(element, sCurXPath);
		}
		this.reformElementChildren(element, sCurXPath);
	}

	private String reformXSLElement(Element element, String sParentXPath) {
		String sCurXPath = sParentXPath;
		String sRelXPath = element.attributeValue("select");
		// XSL elements without select, such as if or choose, pass the parent path through
		// unchanged.
		if (sRelXPath == null)
			return sCurXPath;
		sCurXPath = this.appendXPath(sCurXPath, sRelXPath);
		if ("apply-templates".equals(element.getName())) {
			// The resolved template's children are walked with the path extended by this select.
			this.reformXSLTemplate(element, sCurXPath);
			return null;
		}
		return sCurXPath;
	}

	private void reformXSLTemplate(Element element, String sCurXPath) {
		String sMode = element.attributeValue("mode");
		if (sMode == null)
			return;
		Element template = this.getTemplate(sMode, element
				.attributeValue("select"));
		if (null == template)
			return;
		this.reformElementChildren(template, sCurXPath);
	}

	private void reformBinding(Element element, String type, String sCurXPath) {
		// List and expression-box controls get no binding attributes at all.
		if ("PlainList".equalsIgnoreCase(type)
				|| "BulletedList".equalsIgnoreCase(type)
				|| "NumberedList".equalsIgnoreCase(type)
				|| "ExpressionBox".equalsIgnoreCase(type))
			return;
		String binding = element.attributeValue("binding");
		boolean isUnbound = false;
		if (binding == null) {
			// A repeating table without a binding falls back to the select of its direct for-each
			// child.
			if ("RepeatingTable".equalsIgnoreCase(type)) {
				binding = this.findRepeatingTableBinding(element);
			}
		}
		if (binding != null) {
			sCurXPath = this.appendXPath(sCurXPath, binding);
		} else {
			// An unbound control keeps the parent path.
			isUnbound = true;
		}
		// An unbound control at the top level has an empty path and gets nothing.
		if (sCurXPath == null || sCurXPath.length() <= 0)
			return;
		// Set even on unbound controls, so the section scan and XSLTViewConstrainter can find
		// them. Only bound controls get the attributes that follow.
		element.addAttribute("trs_temp_id", sCurXPath);
		if (isUnbound)
			return;
		element.addAttribute("id", sCurXPath);
		element.addAttribute("name", sCurXPath);
		// Calculated fields are looked up by the full path.
		CalculatedField oCalc = this.m_oManifest.getCalculatedField(sCurXPath);
		if (oCalc != null) {
			element
					.addAttribute("trs_calc_expression", CMyString
							.filterForXsltValue(oCalc.getExpression()));
			element.addAttribute("trs_calc_refresh", oCalc.getRefresh());
		}
		DataType oType = this.m_oRootType.findDataType(sCurXPath,
				this.m_sXSDPrefix);
		if (oType != null) {
			// The title becomes the type's display name, which is written back as elname below.
			oType.setDisplayName(element.attributeValue("title"));
			oType.setBindElement(element);
			oType.setDisplayFieldType(type);
			element.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPENAME,
					NAME_DATA_FIELD);
			element.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPE,
					TYPE_DATA_FIELD);
			if (!oType.isNillable()) {
				// need fillin
				element.addAttribute("not_null", "1");
				element.addAttribute("validation", "required:true");
			}
			element.addAttribute("elname", oType.getDisplayName());
			element.addAttribute("pattern", oType.getTRSTypeName());
			element.addAttribute("trs_field_name", oType.getNewBindName());
			if (!this.containsWith(this.m_oTypeList, oType)) {
				this.m_oTypeList.add(oType);
			}
		}
		ArrayList alMenus = this.m_oManifest.getDefaultView()
				.getContextMenuForBinding(sCurXPath);
		if (alMenus != null) {
			// dom4j's addAttribute replaces an existing value, so walking backward lets the
			// earliest button win when two share a bind action.
			for (int i = alMenus.size() - 1; i >= 0; i--) {
				MenuButton mb = (MenuButton) alMenus.get(i);
				element.addAttribute(mb.getBindAction(), mb.getCaption());
			}
		}
	}

	/**
	 * Matches by bind name only; entries with a null bind name never match.
	 */
	private boolean containsWith(List list, DataType source) {
		DataType temp;
		for (int i = 0; i < list.size(); i++) {
			temp = (DataType) list.get(i);
			if (temp != null && temp.getBindName() != null
					&& temp.getBindName().equals(source.getBindName())) {
				return true;
			}
		}
		return false;
	}

	private void reformHTMLElement(Element element, String sCurXPath) {
		if ("div".equals(element.getName())
				&& element.attributeValue("xmlToEdit") != null) {
			element.addAttribute("style", "display:none");
			// Only this div is hidden; reformElementSelf still walks its children.
			return;
		}
		// Any img is checked, whatever its xctname.
		if ("img".equals(element.getName()))
			this.reformHTMLImage(element);
		String sCtlType = element.attributeValue("xctname");
		if (sCtlType == null)
			return;
		if ("InlineImage".equals(sCtlType))
			this.reformHTMLInlineImage(element);
		if ("ExpressionBox".equals(sCtlType))
			this.reformHTMLExpressionBox(element);
		// Runs after the type-specific steps; reformBinding then ignores ExpressionBox.
		this.reformBinding(element, sCtlType, sCurXPath);
	}

	private void reformHTMLInlineImage(Element element) {
		Attribute oSrc = element.attribute("src");
		if (null != oSrc)
			element.remove(oSrc);
		Element oIf = element.getParent();
		if (oIf != null) {
			Attribute oTest = oIf.attribute("test");
			if (oTest != null)
				oTest.setValue("1=1");
		}
	}

	private void reformHTMLImage(Element element) {
		Attribute oSrc = element.attribute("src");
		if (oSrc == null)
			return;
		if ("res://infopath.exe/calendar.gif".equals(oSrc.getValue()))
			oSrc.setValue("TRSCalendar.gif");
	}

	/**
	 * The box's inner if/value-of select is copied as a calculation refreshed on change.
	 */
	private void reformHTMLExpressionBox(Element element) {
		Element eleIf = element.element("if");
		if (eleIf == null)
			return;
		Element eleValueOf = eleIf.element("value-of");
		if (eleValueOf == null)
			return;
		Attribute oAttSelect = eleValueOf.attribute("select");
		if (oAttSelect == null)
			return;
		String sExpression = oAttSelect.getValue();
		element.addAttribute("trs_calc_expression", CMyString
				.filterForXsltValue(sExpression));
		element.addAttribute("trs_calc_refresh", "onChange");
	}

	/**
	 * Example: parent "a/b/c" with "../d" drops to "a/b" and returns "a/b/d". Parent "a" with
	 * "./x" returns "a/x".
	 */
	private String appendXPath(String sParentXPath, String sRelativePath) {
		if (sParentXPath.length() <= 0)
			// 映射表单尚未进入顶节,父路径相当于空
			return sRelativePath;
		if (sRelativePath.charAt(0) == '/') // 以`/'开头
			return sRelativePath;
		// 相对路径
		if (sRelativePath.equals(".")) // 代表自身
			return sParentXPath;
		// 尝试移除`./'和`../'开头的部分
		while (sRelativePath.charAt(0) == '.') {
			if (sRelativePath.startsWith("./")) {
				sRelativePath = sRelativePath.substring(2);
				continue;
			}
			if (sRelativePath.startsWith("../")) {
				// Example: parent "a" with "../../x" first empties the parent, then returns "../x"
				// here.
				if (sParentXPath.length() <= 0)
					// 已在顶级父节点,无法再移动
					return sRelativePath;
				// 移动到父节点
				int nLevelStart = sParentXPath.lastIndexOf('/');
				// A parent without '/' is a single step and becomes empty.
				if (nLevelStart < 0)
					nLevelStart = 0;
				sParentXPath = sParentXPath.substring(0, nLevelStart);
				sRelativePath = sRelativePath.substring(3);
				continue;
			}
			// A leading '.' that is not "./" or "../" is kept as part of the relative path.
			break;
		}
		// 跳转完成
		if (sParentXPath.length() <= 0)
			return sRelativePath;
		return sParentXPath + '/' + sRelativePath;
	}

	private String findRepeatingTableBinding(Element element) {
		Element eForeach = element.element("for-each");
		if (null == eForeach)
			return null;
		Attribute oAtt = eForeach.attribute("select");
		if (null == oAtt)
			return null;
		return oAtt.getValue();
	}

	public static final String NAME_DATA_SECTION = "DataSection";
	public static final String NAME_DATA_FIELD = "DataField";

	/**
	 * Type codes stored as strings; XSLTViewConstrainter compares attribute values against
	 * TYPE_DATA_SECTION.
	 */
	public static final String TYPE_DATA_SECTION = String.valueOf(1107);
	public static final String TYPE_DATA_FIELD = String.valueOf(1105);

	public static final String FLAG_TRS_OBJ_TYPENAME="trs_obj_typename";

	public static final String FLAG_TRS_OBJ_TYPE="trs_obj_type";

	/**
	 * Read by XSLTViewConstrainter to match section elements to group ids.
	 */
	public static final String FLAG_TRS_OBJ_ID="trs_obj_id";

	public static final String FLAG_TRS_OBJ_PUB="trs_obj_publish";

}
