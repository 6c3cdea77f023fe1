/*
 * Copies an XML document's element text and attribute values into an InfoViewData record. Each
 * node's path, with the root element's name stripped, is mapped to a column of the infoview's
 * table, and the string is converted to that column's type. The walk is depth first below the
 * root. When namespace URIs are given, it keeps only elements whose prefix maps to one of them. An
 * element that is part of a complex field group, or whose column already held a value, also yields
 * a ComplexFieldData in a list held by the instance. The walk writes a ParentFlag attribute onto
 * parent elements of the input document.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class XMLContentRender
{
  protected static Logger logger = Logger.getLogger(XMLContentRender.class);
  /**
   * Created lazily and never cleared by this class, so one instance keeps adding entries across
   * render calls.
   */
  private List m_oComplexFieldDatas;
  private static final String ATTR_COMPLEX_FIELD = "complex_field";
  private static final String ATTR_PARENT_FLAG = "ParentFlag";

  public void render(InfoViewData oTable, String xml, String[] hCurNSs)
    throws WCMException
  {
    render(oTable, InfoViewHelper.parseToDocument(xml), hCurNSs);
  }

  public void render(InfoViewData oTable, Document xmlDocument, String[] hCurNSs)
    throws WCMException
  {
    Element elRoot = xmlDocument.getRootElement();
    if (elRoot == null)
      return;
    // ROOTELEMENT must be set first because setProperty reads it to strip the root name from each
    // path.
    addRootElementField(oTable, xmlDocument);
    // If none of the root's declared namespaces match the given URIs, only the root's own prefix
    // is accepted; a root without a prefix leaves the namespace filter off.
    String[] thisNs = getNSPrefix(elRoot, hCurNSs);
    if ((thisNs == null) && !CMyString.isEmpty(elRoot.getNamespacePrefix())) {
      thisNs = new String[] { elRoot.getNamespacePrefix() };
    }

    // Only the root's child elements are walked, so the root's own text and attributes are never
    // stored.
    Iterator itElemChilds = elRoot.elementIterator();
    while (itElemChilds.hasNext()) {
      Element elChild = (Element)itElemChilds.next();
      addElementField(oTable, elChild, thisNs);
    }
  }

  static void addRootElementField(InfoViewData oTable, Document xmlDocument) throws WCMException {
    oTable.setProperty("ROOTELEMENT", 
      xmlDocument.getRootElement().getQualifiedName());
  }

  private void setProperty(InfoViewData oCols, String sInfoPathName, String sValue)
    throws WCMException
  {
    setProperty(oCols, sInfoPathName, sValue, null);
  }

  private void setProperty(InfoViewData oCols, String sInfoPathName, String sValue, Element element)
    throws WCMException
  {
    String sRootElement = oCols.getPropertyAsString("ROOTELEMENT");
    // Case-insensitive removal of the leading root segment, so the path of root "form" and child
    // "title" becomes "title"; the root's qualified name is used as a regular expression.
    String sFieldName = sInfoPathName.replaceAll("(?i)^/" + sRootElement + "/", "");
    String sMetaFieldName = InfoViewHelper.getDBFieldByField(oCols.getInfoViewId(), sFieldName, false);
    String sTrueTableName = InfoViewConstants.makeTrueTableName(oCols.getInfoViewId());
    FieldInfo oFieldMeta = DBManager.getDBManager().getFieldInfo(sTrueTableName, sMetaFieldName);
    // The value held before this node is written; a non-null value marks a repeated column, which
    // is routed into the complex field list below.
    Object oldValue = oCols.isAddMode() ? oCols.getProperty(sMetaFieldName) : oCols.getNewProperty(sMetaFieldName);
    ComplexFieldData oNewValue;
    if (oFieldMeta != null) {
      Object value;
      if (CMyString.isEmpty(sValue))
        sValue = "";

      DataType oDT = oFieldMeta.getDataType();
      if (oDT != null) {
        int nType = oDT.getType();
        // The type codes match java.sql.Types: 2005 CLOB becomes CDBText; 91 DATE and 93 TIMESTAMP
        // become CMyDateTime; 4, 8 and 6 are parsed as int, double and float; anything else stays
        // a string.
        if (nType == 2005) {
          value = new CDBText(DBManager.getDBManager().getDBTypeAsInt(), sValue);
          oCols.setProperty(sMetaFieldName, value);
        } else if ((nType == 91) || (nType == 93)) {
          CMyDateTime oDateTime = new CMyDateTime();
          try {
            // An empty date string skips parsing and stores an unset CMyDateTime; an unparsable
            // one raises a WCMException.
            if ((!(CMyString.isEmpty(sValue))) && 
              (!(oDateTime.setDateTimeWithString(sValue)))) {
              throw new WCMException(I18NMessage.get(XMLContentRender.class, "XMLContentRender.label1", "日期格式不正确")+ sValue);
            }
          }
          catch (CMyException e)
          {
            throw new WCMException(10, I18NMessage.get(XMLContentRender.class, "XMLContentRender.label2", "日期时间字符串值和格式无效（CMyDateTime.setDateTimeWithString）"), e);
          }

          oCols.setProperty(sMetaFieldName, oDateTime);
        } else if (nType == 4) {
          if (CMyString.isEmpty(sValue)) {
            oCols.setProperty(sMetaFieldName, "");
          } else {
            // Empty numeric text is stored as an empty string; non-numeric text makes the parse
            // throw NumberFormatException, which is not wrapped.
            oCols.setProperty(sMetaFieldName, Integer.parseInt(sValue));
          }
        }
        else if (nType == 8) {
          if (CMyString.isEmpty(sValue)) {
            oCols.setProperty(sMetaFieldName, "");
          } else {
            oCols.setProperty(sMetaFieldName, Double.parseDouble(sValue));
          }
        }
        else if (nType == 6) {
          if (CMyString.isEmpty(sValue)) {
            oCols.setProperty(sMetaFieldName, "");
          } else {
            oCols.setProperty(sMetaFieldName, Float.parseFloat(sValue));
          }
        } else
          oCols.setProperty(sMetaFieldName, sValue);
      }
      else {
        oCols.setProperty(sMetaFieldName, sValue);
      }

      // Attribute values arrive without an element, so they never reach the complex field
      // handling.
      if (element == null) {
        return;
      }

      Element elParent = element.getParent();
      if (elParent != null) {
        // The parent is tagged once with its hashCode, so all its child elements report the same
        // ParentFlag and can be grouped together.
        if (elParent.attribute("ParentFlag") == null) {
          elParent.addAttribute("ParentFlag", 
            String.valueOf(elParent.hashCode()));
        }
      }
      String complex_Field = element.attributeValue("complex_field");
      if (elParent != null) {
        complex_Field = CMyString.showNull(
          elParent.attributeValue("complex_field"), 
          complex_Field);
      }
      // An element joins a field group when a complex_field attribute is found on it or its
      // parent, or when its column already had a value.
      boolean hasFieldGroup = (!(CMyString.isEmpty(complex_Field))) || (oldValue != null);
      if (hasFieldGroup) {
        String elName = element.getName();
        if (CMyString.isEmpty(elName)) {
          elName = sFieldName;
        }

        oNewValue = InfoViewHelper.makeComplexFieldData(sMetaFieldName, elName, 
          CMyString.showNull(sValue), elParent != null ? elParent.attributeValue("ParentFlag") : "", oCols);
        if (oNewValue != null) {
          // The creator is the record's CrUser when set, otherwise the logged-in user's name.
          oNewValue.setCrUser(oCols.getPropertyAsString("CrUser", ContextHelper.getLoginUser().getName()));
          getComplexFieldDatas().add(oNewValue);
        }
      }
    }
    else
    {
      // A path with no matching column is dropped; the warning is logged only when debug logging
      // is enabled.
      if (logger.isDebugEnabled())
        logger.warn(
          I18NMessage.get(XMLContentRender.class, "XMLContentRender.label3", "InfoPath名称[") + sFieldName + I18NMessage.get(XMLContentRender.class, "XMLContentRender.label4", "]对应的字段[") + sMetaFieldName + I18NMessage.get(XMLContentRender.class, "XMLContentRender.label5", "]在数据库表[") + sTrueTableName + I18NMessage.get(XMLContentRender.class, "XMLContentRender.label6", "]中不存在。"));
    }
  }

  private String[] getNSPrefix(Element elRoot, String[] hCurNSs)
  {
    if (hCurNSs == null)
      return null;

    List list = elRoot.declaredNamespaces();
    if (list == null)
      return null;

    List hNS = new ArrayList();
    for (int n = 0; n < list.size(); ++n) {
      Namespace ns = (Namespace)list.get(n);
      for (int i = 0; i < hCurNSs.length; ++i) {
        if (ns.getURI().equals(hCurNSs[i])) {
          hNS.add(ns.getPrefix());
        }
      }
    }
    if (hNS.size() <= 0) {
      return null;
    }
    String[] pfx = new String[hNS.size()];
    hNS.toArray(pfx);
    return pfx;
  }

  private void addElementField(InfoViewData oInfo, Element oElement, String[] hCurNSs)
    throws WCMException
  {
    // A rejected element skips its whole subtree, including its attributes and child elements.
    if (!(acceptNamespace(oElement, hCurNSs)))
    {
      return;
    }

    // An element with mixed content and an accepted child element is not stored itself, though its
    // children still are.
    if (acceptElement(oElement, hCurNSs)) {
      newElementField(oInfo, oElement);
    }

    // Attributes are handled before child elements, so a ParentFlag that a child writes onto this
    // element is not read back as a field in the same pass.
    Iterator itAttrs = oElement.attributeIterator();
    while (itAttrs.hasNext()) {
      Attribute oAttribute = (Attribute)itAttrs.next();
      addAttributeField(oInfo, oAttribute, hCurNSs);
    }

    Iterator itElemChilds = oElement.elementIterator();
    while (itElemChilds.hasNext()) {
      Element elChild = (Element)itElemChilds.next();
      addElementField(oInfo, elChild, hCurNSs);
    }
  }

  private final void newElementField(InfoViewData oInfo, Element oElement)
    throws WCMException
  {
    String sValue = oElement.getText();
    setProperty(oInfo, oElement.getPath(), sValue, oElement);
  }

  private boolean acceptElement(Element oElement, String[] hCurNSs)
  {
    if (oElement.hasMixedContent()) {
      Iterator it = oElement.elementIterator();
      while (it.hasNext()) {
        Element e = (Element)it.next();
        if (acceptNamespace(e, hCurNSs)) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean acceptNamespace(Element oRoot, String[] hCurNSs) {
    // With no filter every element is accepted; with a filter an unprefixed element is rejected,
    // unlike an unprefixed attribute below.
    if (hCurNSs == null)
      return true;

    String sNSPrefix = oRoot.getNamespacePrefix();
    if ((sNSPrefix == null) || (sNSPrefix.length() <= 0)) {
      return false;
    }
    for (int n = hCurNSs.length - 1; n >= 0; --n) {
      if (sNSPrefix.equals(hCurNSs[n])) {
        return true;
      }
    }
    return false;
  }

  private boolean acceptNamespace(Attribute oAttr, String[] hCurNSs) {
    if (hCurNSs == null) {
      return true;
    }
    String sNSPrefix = oAttr.getNamespacePrefix();
    if ((sNSPrefix == null) || (sNSPrefix.length() <= 0)) {
      return true;
    }
    for (int n = hCurNSs.length - 1; n >= 0; --n) {
      if (sNSPrefix.equals(hCurNSs[n])) {
        return true;
      }
    }
    return false;
  }

  private void addAttributeField(InfoViewData oInfo, Attribute oAttribute, String[] hCurNSs)
    throws WCMException
  {
    if (acceptNamespace(oAttribute, hCurNSs)) {
      newAttributeField(oInfo, oAttribute);
    }
  }

  private final void newAttributeField(InfoViewData oInfo, Attribute oAttribute) throws WCMException
  {
    String sValue = oAttribute.getValue();
    String sName = oAttribute.getName();
    // Skips attributes the system itself appends, so they are never stored as fields.
    if (isSystemAutoAppendAttr(sName)) {
      return;
    }
    // The attribute's path is mapped like an element's, but it is passed without an element, so it
    // never produces complex field data.
    setProperty(oInfo, oAttribute.getPath(), sValue);
  }

  private boolean isSystemAutoAppendAttr(String sName)
  {
    // Matches a null name, any name starting with "trs" in any case, and complex_field in any
    // case.
    return (sName == null) || 
      (sName.toLowerCase().startsWith("trs")) || 
      ("complex_field".equalsIgnoreCase(sName));
  }

  public List getComplexFieldDatas() {
    // Creates the list on first use so callers never get null.
    if (this.m_oComplexFieldDatas == null) {
      this.m_oComplexFieldDatas = new ArrayList(5);
    }
    return this.m_oComplexFieldDatas;
  }
}
