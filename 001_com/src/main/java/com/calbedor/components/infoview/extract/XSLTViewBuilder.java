/*
 * Rewrites a dom4j XSLT view stylesheet so that its HTML controls carry binding, data-type and
 * validation attributes, and collects the schema types and section groups it meets into lists
 * owned by the caller. init must run first to supply the config, the manifest, the root type and
 * the two output lists. build then calls prepare, which indexes the templates by mode and adds
 * script and style links to the root template's head. It next walks the root template recursively,
 * carrying the current XPath context through xsl select attributes and into moded templates, and
 * finally scans the divs for sections and repeating tables. The XSL prefix that prepare finds is
 * shared by every later step and copied onto the View.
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
import org.dom4j.Namespace;

public class XSLTViewBuilder {
	public static final String FLAG_TRS_OBJ_TYPENAME = "trs_obj_typename";
	public static final String FLAG_TRS_OBJ_TYPE = "trs_obj_type";
	public static final String FLAG_TRS_OBJ_ID = "trs_obj_id";
	public static final String FLAG_TRS_OBJ_PUB = "trs_obj_publish";
	public static final String NAME_DATA_SECTION = "DataSection";
	public static final String NAME_DATA_FIELD = "DataField";
	/**
	 * Type codes are kept as strings because they are written as attribute values, and
	 * XSLTViewConstrainter compares them against attribute text.
	 */
	public static final String TYPE_DATA_SECTION = String.valueOf(1107);
	public static final String TYPE_DATA_FIELD = String.valueOf(1105);
	private String m_sXSDURI;
	private String m_sXSDPrefix;
	private String m_sXSLURI;
	private String m_sXSLPrefix;
	private Manifest m_oManifest;
	private InfoViewConfig m_oIVConfig;
	private List m_oGroupList;
	private List m_oTypeList;
	private DataType m_oRootType;
	private Element m_oRootTemplate;
	private Element m_oFormTemplate;
	/**
	 * Maps each mode to a single template Element, or to an ArrayList of Elements once more than
	 * one template shares that mode; getTemplate handles both shapes.
	 */
	private HashMap m_oMapTemplates;

	/**
	 * Must be called before build. groupList and typeList are appended to, not replaced, so the
	 * caller keeps ownership of them and sees what build adds.
	 */
	public void init(InfoViewConfig ivConfig, Manifest manifest, List groupList, DataType rootType, List typeList) {
		m_oIVConfig = ivConfig;
		m_oManifest = manifest;
		m_oGroupList = groupList;
		m_oRootType = rootType;
		m_oTypeList = typeList;
	}

	/**
	 * The order of steps matters. prepare sets the prefix and the root template. The walk starts
	 * from an empty context path and writes the trs_temp_id attributes that reformTopSection later
	 * reads in findChildSection and findChildTable.
	 */
	public void build(View view) {
		Element root = view.getDOM4JDocument().getRootElement();
		if (root == null) {
			return;
		}
		prepare(root, view.getViewWidth());
		view.setXSLPrefix(m_sXSLPrefix);
		reformElementChildren(m_oRootTemplate, "");
		reformTopSection(root, view);
	}

	/**
	 * Works only after build, because m_oFormTemplate is the root template's body element found in
	 * prepare; it appends a hidden textarea holding the given content.
	 */
	void addTemplateXML(String sTemplateContent) {
		Element textarea = m_oFormTemplate.addElement("textarea");
		textarea.addAttribute("name", "ObjectXML");
		textarea.addAttribute("style", "display:none");
		textarea.setText(sTemplateContent);
	}

	/**
	 * Expects the root element to declare both the XSL namespace and the manifest's root schema
	 * namespace, because both prefixes are read from those declarations.
	 */
	private void prepare(Element root, String sViewWidth) {
		Namespace ns = null;
		m_sXSLURI = "http://www.w3.org/1999/XSL/Transform";
		m_sXSDURI = m_oManifest.getRootSchemaURI();
		ns = root.getNamespaceForURI(m_sXSLURI);
		m_sXSLPrefix = ns.getPrefix();
		ns = root.getNamespaceForURI(m_sXSDURI);
		m_sXSDPrefix = ns.getPrefix();
		m_oMapTemplates = new HashMap();
		addOutputIndent(root);
		// Templates without a mode form the root template; moded templates are
		// grouped by mode, several templates of one mode kept in a list.
		Iterator itr = root.elementIterator("template");
		while (itr.hasNext()) {
			Element templateElement = (Element) itr.next();
			String mode = templateElement.attributeValue("mode");
			// If several templates have no mode, the last one in document order becomes the root
			// template.
			if (mode == null) {
				m_oRootTemplate = templateElement;
			} else {
				Object oValue = m_oMapTemplates.get(mode);
				if (oValue == null) {
					m_oMapTemplates.put(mode, templateElement);
				} else {
					if (oValue instanceof ArrayList) {
						((ArrayList) oValue).add(templateElement);
					} else {
						// On the first repeat of a mode, the stored single Element is replaced by
						// a list that holds both templates.
						ArrayList arrayList = new ArrayList(1);
						arrayList.add(oValue);
						arrayList.add(templateElement);
						m_oMapTemplates.put(mode, arrayList);
					}
				}
			}
		}
		// head and body are searched at any depth under the root template; body becomes the form
		// template that addTemplateXML appends to.
		Element head = (Element) m_oRootTemplate.selectSingleNode(".//head");
		m_oFormTemplate = (Element) m_oRootTemplate.selectSingleNode(".//body");
		addScript(head);
		addStyle(head);
	}

	private void addOutputIndent(Element root) {
		Element elOutput = root.element("output");
		if (elOutput != null) {
			elOutput.addAttribute("indent", "yes");
		}
	}

	private void addScript(Element head) {
		// The config value is a comma-separated list, and each entry yields one script element.
		String[] saScript = CMyString.split(m_oIVConfig.getScriptURI(), ",");
		for (int i = 0; i < saScript.length; i++) {
			Element scriptElement = head.addElement("script");
			scriptElement.addAttribute("language", "JavaScript");
			scriptElement.addAttribute("src", saScript[i]);
		}
	}

	private void addStyle(Element head) {
		// Like addScript, each comma-separated entry yields one stylesheet link.
		String[] saStyle = CMyString.split(m_oIVConfig.getStyleURI(), ",");
		for (int i = 0; i < saStyle.length; i++) {
			Element styleElement = head.addElement("link");
			styleElement.addAttribute("rel", "stylesheet");
			styleElement.addAttribute("type", "text/css");
			styleElement.addAttribute("href", saStyle[i]);
		}
	}

	/**
	 * The XPath starts with "//", so it is resolved from the document root and covers every div in
	 * the whole stylesheet. Each div is tried first as a section host and then as a table host;
	 * both helpers record DataGroups as a side effect.
	 */
	private void reformTopSection(Element root,View view) {
		Iterator itr = m_oRootTemplate.selectNodes("//div").iterator();
		while (itr.hasNext()) {
			Element elDiv = (Element) itr.next();
			String sBindname = findChildSection(elDiv,view);
			if (sBindname == null) {
				sBindname = findChildTable(elDiv,view);
			}
		}
	}

	/**
	 * A mode with a single template returns it whatever the select is. A mode with several
	 * templates needs a select that equals a template's match or ends with "/" plus it: for
	 * example, select "my:root/my:group" picks the template matching "my:group". A null select
	 * returns null.
	 */
	private Element getTemplate(String _sMode, String _sCallSelect) {
		Object elTemplate = m_oMapTemplates.get(_sMode);
		if (elTemplate == null) {
			return null;
		}
		if (elTemplate instanceof ArrayList) {
			if (_sCallSelect == null) {
				return null;
			}
			// Several templates share this mode: pick the one whose match fits the select
			ArrayList oTmpList = (ArrayList) elTemplate;
			try {
				Iterator iter = oTmpList.iterator();
				while (iter.hasNext()) {
					Element element = (Element) iter.next();
					String sMatch = element.attributeValue("match");
					if ((_sCallSelect.equals(sMatch))
							|| (_sCallSelect.endsWith("/" + sMatch))) {
						return element;
					}
				}
			} catch (Exception e) {
			}
			return null;
		} else if (elTemplate instanceof Element) {
			return (Element) elTemplate;
		}
		return null;
	}

	/**
	 * Follows the div's moded apply-templates into its template, takes that template's first div
	 * and, if its xctname is Section or RepeatingSection (case-insensitive), marks it as a data
	 * section. A DataGroup is recorded only when the walk has already given the div a trs_temp_id,
	 * and that id is returned.
	 */
	private String findChildSection(Element elDiv,View view) {
		Element elAT = elDiv.element("apply-templates");
		if (elAT == null) {
			return null;
		}
		String mode = elAT.attributeValue("mode");
		if (mode == null) {
			return null;
		}
		Element elTemplate = getTemplate(mode, elAT.attributeValue("select"));
		if (elTemplate == null) {
			return null;
		}
		Element elCtrl = elTemplate.element("div");
		if (elCtrl == null) {
			return null;
		}
		String sCtrlName = elCtrl.attributeValue("xctname");
		if (sCtrlName == null) {
			return null;
		}
		if (!("RepeatingSection".equalsIgnoreCase(sCtrlName) || "Section"
				.equalsIgnoreCase(sCtrlName))) {
			return null;
		}

		elCtrl.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPENAME,
				XSLTViewBuilder.NAME_DATA_SECTION);
		elCtrl.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPE,
				XSLTViewBuilder.TYPE_DATA_SECTION);
		String sBindName = elCtrl.attributeValue("trs_temp_id");
		if (sBindName != null) {
			m_oGroupList.add(new DataGroup(sBindName, elCtrl,view));
		}
		return sBindName;
	}

	/**
	 * Only the first tbody whose xctname is RepeatingTable is considered; its trs_temp_id is
	 * returned, or null when it has none.
	 */
	private String findChildTable(Element elDiv,View view) {
		Element elTable = elDiv.element("table");
		if (elTable == null) {
			return null;
		}
		Iterator itr = elTable.elementIterator("tbody");
		while (itr.hasNext()) {
			Element elTbody = (Element) itr.next();
			String sCtrlName = elTbody.attributeValue("xctname");
			if ("RepeatingTable".equalsIgnoreCase(sCtrlName)) {
				elTbody.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPENAME,
						XSLTViewBuilder.NAME_DATA_SECTION);
				elTbody.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPE,
						XSLTViewBuilder.TYPE_DATA_SECTION);
				String sBindName = elTbody.attributeValue("trs_temp_id");
				if (sBindName != null) {
					m_oGroupList.add(new DataGroup(sBindName, elTbody,view));
				}
				return sBindName;
			}
		}
		return null;
	}

	private void reformElementChildren(Element element, String sParentXPath) {
		for (Iterator iter = element.elementIterator(); iter.hasNext();) {
			Element e = (Element) iter.next();
			reformElementSelf(e, sParentXPath);
		}
	}

	/**
	 * An XSL element may narrow the context path. A null result means apply-templates, whose
	 * target template has already been walked with the new path, so descent stops there. HTML
	 * elements keep the parent path, and their children are still visited.
	 */
	private void reformElementSelf(Element element, String sParentXPath) {
		String sThisXPath = sParentXPath;
		if (m_sXSLPrefix.equals(element.getNamespacePrefix())) {
			sThisXPath = reformXSLElement(element, sParentXPath);
			if (sThisXPath == null) {
				return;
			}
		} else {
			reformHTMLElement(element, sParentXPath);
		}
		reformElementChildren(element, sThisXPath);
	}

	/**
	 * XSL elements without select, such as xsl:if, pass the parent path through unchanged. An
	 * element with select extends the path; apply-templates also walks its target template here
	 * and returns null.
	 */
	private String reformXSLElement(Element element, String sParentXPath) {
		String sSelect = element.attributeValue("select");
		if (sSelect == null) {
			return sParentXPath;
		}
		String sThisXPath = this.appendXPath(sParentXPath, sSelect);
		if ("apply-templates".equals(element.getName())) {
			reformXSLTemplate(element, sThisXPath);
			return null;
		}
		return sThisXPath;
	}

	/**
	 * apply-templates without a mode is not followed, and a null template from getTemplate is
	 * skipped.
	 */
	private void reformXSLTemplate(Element element, String sThisXPath) {
		String sMode = element.attributeValue("mode");
		if (sMode != null) {
			Element elTemplate = getTemplate(sMode, element
					.attributeValue("select"));
			if (elTemplate != null) {
				reformElementChildren(elTemplate, sThisXPath);
			}
		}
	}

	/**
	 * List and expression-box controls get no binding. The binding is resolved against the context
	 * path: for example, parent "my:root/my:group" and binding "my:f1" give
	 * "my:root/my:group/my:f1". An element without a binding inherits the parent path as its
	 * trs_temp_id only, with no id, name or type data.
	 */
	private void reformBinding(Element element, String sCtrlName,
			String sParentXPath) {
		if ("PlainList".equalsIgnoreCase(sCtrlName)
				|| "BulletedList".equalsIgnoreCase(sCtrlName)
				|| "NumberedList".equalsIgnoreCase(sCtrlName)
				|| "ExpressionBox".equalsIgnoreCase(sCtrlName)) {
			return;
		}
		String sBindName = element.attributeValue("binding");
		boolean zInheritParent = false;
		// A RepeatingTable without its own binding takes the select of its xsl:for-each child
		// instead.
		if (sBindName == null && "RepeatingTable".equalsIgnoreCase(sCtrlName)) {
			sBindName = findRepeatingTableBinding(element);
		}
		if (sBindName != null) {
			sBindName = appendXPath(sParentXPath, sBindName);
		} else {
			zInheritParent = true;
			sBindName = sParentXPath;
		}
		// At the top level an element without a binding has an empty parent path, so it is left
		// untouched.
		if (sBindName == null || sBindName.length() <= 0) {
			return;
		}
		element.addAttribute("trs_temp_id", sBindName);
		if (zInheritParent) {
			return;
		}
		element.addAttribute("id", sBindName);
		element.addAttribute("name", sBindName);
		CalculatedField cField = m_oManifest.getCalculatedField(sBindName);
		if (cField != null) {
			element.addAttribute("trs_calc_expression", CMyString
					.filterForXsltValue(cField.getExpression()));
			element.addAttribute("trs_calc_refresh", cField.getRefresh());
		}
		// Field attributes and the type registration happen only when the schema lookup finds a
		// type for the resolved path.
		DataType dataType = m_oRootType.findDataType(sBindName, m_sXSDPrefix);
		if (dataType != null) {
			dataType.setDisplayName(element.attributeValue("title"));
			dataType.setBindElement(element);
			dataType.setDisplayFieldType(sCtrlName);
			element.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPENAME,
					XSLTViewBuilder.NAME_DATA_FIELD);
			element
					.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_TYPE,
							XSLTViewBuilder.TYPE_DATA_FIELD);
			if (!dataType.isNillable()) {
				element.addAttribute("not_null", "1");
				element.addAttribute("validation", "required:true");
			}
			element.addAttribute("elname", dataType.getDisplayName());
			element.addAttribute("pattern", dataType.getTRSTypeName());
			element.addAttribute("trs_field_name", dataType.getNewBindName());

			// Duplicates are detected by bind name, so a type reached through several controls is
			// listed once.
			if (!this.containsWith(m_oTypeList, dataType)) {
				m_oTypeList.add(dataType);
			}
		}

		ArrayList list = m_oManifest.getDefaultView()
				.getContextMenuForBinding(sBindName);
		if (list == null) {
			return;
		}
		// The list is walked backwards, so when two buttons share a bind action, addAttribute
		// overwrites the value and the caption of the earlier button in the list is the one kept.
		for (int i = list.size() - 1; i >= 0; i--) {
			MenuButton mb = (MenuButton) list.get(i);
			element.addAttribute(mb.getBindAction(), mb.getCaption());
		}
	}

	/**
	 * Compares bind names only; list entries that are null or have a null bind name never match,
	 * and a candidate with a null bind name never counts as contained.
	 */
	private boolean containsWith(List typeList, DataType _oCmpDataType) {
		for (int i = 0; i < typeList.size(); i++) {
			DataType dataType = (DataType) typeList.get(i);
			if (dataType == null) {
				continue;
			}
			if (dataType.getBindName() == null) {
				continue;
			}
			if (dataType.getBindName().equals(_oCmpDataType.getBindName())) {
				return true;
			}
		}
		return false;

	}

	/**
	 * A div carrying xmlToEdit is only hidden here; reformElementSelf still descends into its
	 * children.
	 */
	private void reformHTMLElement(Element element, String sParentXPath) {
		if ("div".equals(element.getName())
				&& element.attributeValue("xmlToEdit") != null) {
			element.addAttribute("style", "display:none");
			return;
		}

		// The image source swap applies to every img, whether or not it has an xctname.
		if ("img".equals(element.getName())) {
			reformHTMLImage(element);
		}
		String sCtrlName = element.attributeValue("xctname");
		if (sCtrlName == null) {
			return;
		}
		if ("InlineImage".equals(sCtrlName)) {
			reformHTMLInlineImage(element);
		}
		if ("ExpressionBox".equals(sCtrlName)) {
			reformHTMLExpressionBox(element);
		}
		reformBinding(element, sCtrlName, sParentXPath);

	}

	/**
	 * Drops the source and sets the parent's test to "1=1", an XPath expression that is always
	 * true, so the surrounding conditional always renders.
	 */
	private void reformHTMLInlineImage(Element bindElement) {
		Attribute srcAttribute = bindElement.attribute("src");
		if (srcAttribute != null)
			bindElement.remove(srcAttribute);

		Element parentElement = bindElement.getParent();
		if (parentElement != null) {
			Attribute testAttribute = parentElement.attribute("test");
			if (testAttribute != null)
				testAttribute.setValue("1=1");
		}
	}

	private void reformHTMLImage(Element element) {
		Attribute srcAttr = element.attribute("src");
		if (srcAttr == null) {
			return;
		}
		String sCalendar = "res://infopath.exe/calendar.gif";
		if (sCalendar.equals(srcAttr.getValue())) {
			srcAttr.setValue("TRSCalendar.gif");
		}
	}

	/**
	 * Copies the select of the xsl:value-of inside the first xsl:if child into
	 * trs_calc_expression, with refresh set to onChange; any missing step leaves the element
	 * unchanged.
	 */
	private void reformHTMLExpressionBox(Element element) {
		Element elIf = element.element("if");
		if (elIf == null) {
			return;
		}
		Element elValueOf = elIf.element("value-of");
		if (elValueOf == null) {
			return;
		}
		Attribute atSelect = elValueOf.attribute("select");
		if (atSelect == null) {
			return;
		}
		element.addAttribute("trs_calc_expression", CMyString
				.filterForXsltValue(atSelect.getValue()));
		element.addAttribute("trs_calc_refresh", "onChange");
	}

	// Resolves a relative child path (with leading "./" and "../") against the parent path
	private String appendXPath(String sParentXPath, String sChildXPath) {
		// With an empty parent, the child is returned as given, even when it starts with "./" or
		// "../".
		if (sParentXPath.length() <= 0) {
			return sChildXPath;
		}
		// An absolute child path is returned unchanged.
		if (sChildXPath.charAt(0) == '/') {
			return sChildXPath;
		}
		if (sChildXPath.equals(".")) {
			return sParentXPath;
		}
		// Each "../" trims the last step of the parent: for example, parent "a/b/c" with child
		// "../../d" becomes "a" and "d", giving "a/d". Parent "a" with "../x" leaves the parent
		// empty, giving "x".
		while (sChildXPath.length() > 0 && sChildXPath.charAt(0) == '.') {
			if (sChildXPath.startsWith("./")) {
				sChildXPath = sChildXPath.substring(2);
			} else if (sChildXPath.startsWith("../")) {
				if (sParentXPath.length() <= 0) {
					return sChildXPath;
				}
				int index = sParentXPath.lastIndexOf('/');
				if (index < 0) {
					index = 0;
				}
				sParentXPath = sParentXPath.substring(0, index);
				sChildXPath = sChildXPath.substring(3);
			} else {
				// Another dot prefix, such as "..x", stops the stripping and is appended as it is.
				break;
			}
		}
		if (sParentXPath.length() <= 0) {
			return sChildXPath;
		}
		return sParentXPath + '/' + sChildXPath;
	}

	/**
	 * Returns the select of the element's xsl:for-each child, or null when there is no such child
	 * or attribute.
	 */
	private String findRepeatingTableBinding(Element element) {
		Element elForEach = element.element("for-each");
		if (elForEach == null) {
			return null;
		}
		Attribute atSelect = elForEach.attribute("select");
		if (atSelect == null) {
			return null;
		}
		return atSelect.getValue();
	}
}
