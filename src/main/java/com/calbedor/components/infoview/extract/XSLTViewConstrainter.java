/*
 * Writes stored field and group settings onto an XSLT view already marked by XSLTViewBuilder. init
 * must run before rebuild. It takes the XSL prefix from the view and, when no lists are passed,
 * uses all of the InfoView's fields and groups. rebuild finds elements whose trs_temp_id equals a
 * field's XPath and writes title, validation, defaults and flags on them. It then sets
 * trs_obj_publish on section elements whose trs_obj_id matches a group id, and returns whether
 * either pass reported a change.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XSLTViewConstrainter {
	String m_sXSLPrefix;

	private InfoView m_oInfoView;

	private InfoViewView m_oInfoViewView;

	private List m_lstViewFields = null;

	private List m_lstViewGroups = null;

	public XSLTViewConstrainter() {
	}

	public void init(InfoView oInfoView, InfoViewView oInfoViewView)
			throws WCMException {
		this.init(oInfoView, oInfoViewView, null, null);
	}

	public void init(InfoView oInfoView, InfoViewView oInfoViewView,
			List alViewGroups, List alViewFields) throws WCMException {
		this.m_oInfoView = oInfoView;
		this.m_oInfoViewView = oInfoViewView;
		this.m_sXSLPrefix = this.m_oInfoViewView.getXSLPrefix();
		// Copies the InfoViewFields into a plain List so both sources are read through the same
		// List calls.
		if (alViewFields == null) {
			InfoViewFields oFields = this.m_oInfoView.allFields();
			this.m_lstViewFields = new ArrayList(oFields.size());
			for (int i = 0; i < oFields.size(); i++)
				this.m_lstViewFields.add(oFields.getAt(i));
		} else {
			this.m_lstViewFields = alViewFields;
		}
		if (alViewGroups == null) {
			this.m_lstViewGroups = this.m_oInfoView.allGroups();
		} else {
			this.m_lstViewGroups = alViewGroups;
		}
	}

	public boolean rebuild(Document domXSLT) throws WCMException {
		boolean bNeedSave = false;
		// The non-short-circuit OR keeps the group pass running even when the field pass already
		// reports a change.
		bNeedSave |= this.reformFields(domXSLT);
		bNeedSave |= this.reformGroups(domXSLT);
		return bNeedSave;
	}

	private boolean reformFields(Document domXSLT) throws WCMException {
		if (this.m_lstViewFields == null)
			return false;
		Element eleRoot = domXSLT.getRootElement();
		if (eleRoot == null)
			return false;
		List eleList = null;
		Element eleTemplate = null;
		String sBindName = null;
		InfoViewField oViewField = null;
		for (Iterator iTemp = eleRoot.elementIterator("template"); iTemp
				.hasNext();) {
			eleTemplate = (Element) iTemp.next();
			for (int i = 0; i < this.m_lstViewFields.size(); i++) {
				oViewField = (InfoViewField) this.m_lstViewFields.get(i);
				sBindName = oViewField.getXPath();
				if (null == sBindName) {
					continue;
				}
				// The '//' path searches from the document root, so each matched element is
				// rewritten once per top-level template. The XPath is placed inside a
				// double-quoted predicate.
				eleList = eleTemplate.selectNodes("//*[@trs_temp_id=\""
						+ sBindName + "\"]");
				for (int il = 0; il < eleList.size(); il++) {
					Element element = (Element) eleList.get(il);
					this.reformHTMLElement(element, oViewField);
				}
			}
		}
		// Reports a change whenever a root exists, even if no element matched.
		return true;
	}

	private boolean reformGroups(Document domXSLT) {
		if (this.m_lstViewGroups == null)
			return false;

		List lstTypes = domXSLT.selectNodes("//*/@"
				+ XSLTViewBuilder.FLAG_TRS_OBJ_TYPE);
		if (lstTypes == null)
			return false;
		HashMap oViewGroupMap = new HashMap();
		InfoViewGroup oViewGroup = null;
		for (int i = 0; i < this.m_lstViewGroups.size(); i++) {
			oViewGroup = (InfoViewGroup) this.m_lstViewGroups.get(i);
			// Keyed by the id as a string, because the trs_obj_id attribute is compared as text.
			oViewGroupMap.put(String.valueOf(oViewGroup.getId()), oViewGroup);
		}
		boolean bChanged = false;
		Attribute oTypeAtt = null;
		Element ele = null;
		for (int i = 0; i < lstTypes.size(); i++) {
			oTypeAtt = (Attribute) lstTypes.get(i);
			// Only data-section elements (TYPE_DATA_SECTION) are considered; field markers are
			// skipped.
			if (!XSLTViewBuilder.TYPE_DATA_SECTION.equals(oTypeAtt.getValue()))
				continue;

			ele = oTypeAtt.getParent();
			oViewGroup = (InfoViewGroup) oViewGroupMap.get(ele
					.attributeValue(XSLTViewBuilder.FLAG_TRS_OBJ_ID));
			if (oViewGroup == null)
				continue;
			ele.addAttribute(XSLTViewBuilder.FLAG_TRS_OBJ_PUB, oViewGroup
					.isPublicFill() ? "1" : "0");
			bChanged = true;
		}
		return bChanged;
	}

	private void reformHTMLElement(Element element, InfoViewField oField)
			throws WCMException {
		if (oField == null)
			return;
		String sCtlType = element.attributeValue("xctname");
		if (sCtlType == null)
			return;
		// title
		element.addAttribute("title", CMyString.filterForXsltValue(oField
				.getDesc()));
		String sVal = null;
		// A non-nillable field gets not_null and a required rule. A nillable one loses any old
		// not_null and validation attributes.
		if (!oField.isNillable()) {
			// need fillin
			element.addAttribute("not_null", "1");
			sVal = "required:true";
		} else {
			Attribute att = element.attribute("not_null");
			if (att != null)
				element.remove(att);
			att = element.attribute("validation");
			if (att != null)
				element.remove(att);
		}
		if (sVal == null) {
			sVal = oField.getDataControl();
		} else {
			// Example: data control "number:true" on a non-nillable field gives
			// "number:true,required:true".
			String sVal2 = oField.getDataControl();
			if (!CMyString.isEmpty(sVal2)) {
				sVal = sVal2 + "," + sVal;
			}
		}
		element.addAttribute("default_value", CMyString
				.filterForXsltValue(CMyString.showNull(oField
						.getDefaultValue())));
		element.addAttribute("gateway_binding", CMyString
				.filterForXsltValue(CMyString.showNull(oField
						.getGateWayBinding())));
		element.addAttribute("trs_readonly_field", Integer.toString(oField
				.isReadOnly() ? 1 : 0));
		element.addAttribute("trs_backreadonly_field", Integer
				.toString(oField.isBackReadOnly() ? 1 : 0));
		element.addAttribute("trs_backshow_field", Integer.toString(oField
				.isBackShowAble() ? 1 : 0));
		// With an empty result, no validation attribute is written; a nillable field already had
		// its old one removed above.
		if (!CMyString.isEmpty(sVal))
			element.addAttribute("validation", CMyString.filterForXsltValue(sVal));
		element.addAttribute("data_pattern", CMyString
				.filterForXsltValue(CMyString.showNull(oField
						.getDataPattern())));
		element.addAttribute("data_type", CMyString
				.filterForXsltValue(CMyString.showNull(oField
						.getDataTypeAsString())));
	}
}
