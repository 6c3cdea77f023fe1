/*
 * Applies stored field and group settings to a stylesheet that has already been built. init takes
 * the view definition and optionally explicit group and field lists, falling back to all of the
 * view's own. rebuild then updates every element whose trs_temp_id equals a field's XPath with the
 * field's title, validation, default value and flags. It also sets the publish flag on
 * data-section elements whose trs_obj_id names a known group. It relies on the trs_temp_id and
 * trs_obj_type attributes that XSLTViewBuilder writes.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XSLTViewConstrainter {
	private InfoView m_oInfoView = null;
	private InfoViewView m_oInfoViewView = null;
	String m_sXSLPrefix;
	private List m_lstViewFields = null;
	private List m_lstViewGroups = null;
	
	public void init(InfoView _oInfoView,InfoViewView _oInfoViewView) throws WCMException
	{
		 init(_oInfoView, _oInfoViewView,null,null);
	}
	
	/**
	 * A null list means the view's full list of groups or fields is used instead.
	 */
	public void init(InfoView _oInfoView,InfoViewView _oInfoViewView,List _lsGroups,List _lsFields) throws WCMException
	{
		m_oInfoView = _oInfoView;
		m_oInfoViewView = _oInfoViewView;
		m_sXSLPrefix = m_oInfoViewView.getXSLPrefix();
		if (_lsFields == null) {
			m_lstViewFields = m_oInfoView.allFields();
		}else{
			m_lstViewFields = _lsFields;
		}
		if (_lsGroups == null){
			m_lstViewGroups = m_oInfoView.allGroups();
		}
		else{
			m_lstViewGroups = _lsGroups ;
		}
		
	}
	
	/**
	 * reformGroups sits on the left of the OR so it always runs. The result is true when either
	 * step reports a change, and reformFields reports true whenever it ran, even if no element
	 * matched.
	 */
	public boolean rebuild(Document _oXslDocument) throws WCMException
	{
		boolean bResult = false;
		bResult = reformFields(_oXslDocument);
		bResult = reformGroups(_oXslDocument) ||bResult;
		return bResult;
	}
	
	private boolean reformFields(Document _oXslDocument) throws WCMException
	{
		if (m_lstViewFields == null) {
			return false;
		}
		Element root = _oXslDocument.getRootElement();
		if (root == null) {
			return false;
		}
		Iterator itr = root.elementIterator("template");
		while (itr.hasNext()) {
			Element templateElement = (Element) itr.next();
			Iterator iter = m_lstViewFields.iterator() ;
			while(iter.hasNext()){
				InfoViewField oField = (InfoViewField)iter.next();
				String sXPath = oField.getXPath();
				if (sXPath != null) {
					// Compare the bound path in Java rather than splicing it into the XPath
					Iterator itrNodes = templateElement.selectNodes(
							"//*[@trs_temp_id]").iterator();
					while (itrNodes.hasNext()) {
						Element oElement = (Element) itrNodes.next();
						if (sXPath.equals(oElement.attributeValue("trs_temp_id"))) {
							reformHTMLElement(oElement, oField);
						}
					}
				}
			}
		}
		return true;
	}
	private boolean reformGroups(Document _oXslDocument) {
		if (m_lstViewGroups == null) {
			return false;
		}
		// Selects every trs_obj_type attribute in the document; only those with the data-section
		// code are kept below.
		String sAttrXPath = "//*/@"+XSLTViewBuilder.FLAG_TRS_OBJ_TYPE;
		List list = _oXslDocument.selectNodes(sAttrXPath);
		if (list == null) {
			return false;
		}
		// Groups are keyed by the string form of their id so they can be compared directly with
		// the text of the trs_obj_id attribute.
		HashMap hsGroups = new HashMap();
		Iterator iter = m_lstViewGroups.iterator();
		while(iter.hasNext()){
			InfoViewGroup oGroup = (InfoViewGroup) iter.next();
			hsGroups.put(String.valueOf(oGroup.getId()), oGroup);
		}
		Iterator itrNodes = list.iterator();
		boolean bChanged = false;
		while (itrNodes.hasNext()) {
			Attribute attr = (Attribute)itrNodes.next();
			if(!XSLTViewBuilder.TYPE_DATA_SECTION.equals(attr.getValue())){
				continue;
			}
			Element elDiv = attr.getParent();
			String id = elDiv.attributeValue("trs_obj_id");
			InfoViewGroup oGroup = (InfoViewGroup)hsGroups.get(id);
			if(oGroup==null){
				continue;
			}
			String sFlag = (oGroup.isPublicFill())?"1":"0";
			elDiv.addAttribute("trs_obj_publish", sFlag);
			bChanged = true;
		}
		return bChanged;
	}

	/**
	 * For a required field, validation becomes the data control followed by "required:true", for
	 * example "email,required:true". For a nillable field, any old not_null and validation
	 * attributes are removed and only the data control is kept.
	 */
	private void reformHTMLElement(Element element,InfoViewField _oField) throws WCMException {
		if(_oField==null){
			return;
		}
		String sCtrlName = element.attributeValue("xctname");
		if (sCtrlName == null) {
			return;
		}
		element.addAttribute("title", CMyString.filterForXsltValue(_oField
				.getDesc()));
		String sValidation = null;
		if (!_oField.isNillable()) {
			element.addAttribute("not_null", "1");
			sValidation = "required:true";
		} else {
			Attribute attrNotNull = element.attribute("not_null");
			if (attrNotNull != null) {
				element.remove(attrNotNull);
			}
			Attribute attrValidation = element.attribute("validation");
			if (attrValidation != null) {
				element.remove(attrValidation);
			}
		}
		if (sValidation == null) {
			sValidation = _oField.getDataControl();
		} else {
			String sDataControl = _oField.getDataControl();
			if (!CMyString.isEmpty(sDataControl)) {
				sValidation = sDataControl + "," + sValidation;
			}
		}
		element.addAttribute("default_value", CMyString
				.filterForXsltValue(CMyString.showNull(_oField.getDefaultValue())));
		element.addAttribute("gateway_binding", CMyString
				.filterForXsltValue(CMyString.showNull(_oField.getGateWayBinding())));
		// The boolean flags are written as "1" or "0".
		element.addAttribute("trs_readonly_field", Integer
				.toString((_oField.isReadOnly()) ? 1 : 0));
		element.addAttribute("trs_backreadonly_field", Integer
				.toString((_oField.isBackReadOnly()) ? 1 : 0));
		element.addAttribute("trs_backshow_field", Integer
				.toString((_oField.isBackShowAble()) ? 1 : 0));
		// An empty validation writes nothing, so a nillable field without a data control ends up
		// with no validation attribute at all.
		if (!CMyString.isEmpty(sValidation)) {
			element.addAttribute("validation", CMyString
					.filterForXsltValue(sValidation));
		}
		element.addAttribute("data_pattern", CMyString
				.filterForXsltValue(CMyString.showNull(_oField.getDataPattern())));
		element.addAttribute("data_type", CMyString
				.filterForXsltValue(CMyString.showNull(_oField.getDataTypeAsString())));
	}

}
