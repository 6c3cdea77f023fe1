/*
 * Turns the MetaViewData records of one metadata view into an XML tree for Excel export, on top of
 * the special-property converter base. registerHostSpecialProperties registers every view field
 * with a column heading and records that heading in m_FieldMap. getSpecialProperty then renders
 * each value, and it and getChildElement both add referenced file names to m_arAppFiles, which
 * getAppFiles exposes. toXmlElement pads a one-record result with two blank rows whose tags come
 * from m_FieldMap. The instance keeps this state between calls, so a converter that is reused
 * keeps adding to the same file list.
 */
package com.calbedor.components.metadata.center.xml;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverterForSpecialProperty;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.xmlserver.ConvertException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 功能：把元数据相关信息导出成ExcelBytes。
 *               导出字段列：使用如下配置项进行控制
 *               <SystemConfig>
 *               	<Config Key="METADATA_EXPORTEXCEL_FIELD_ISCNNAME" Value="true"/>
 *               </SystemConfig>
 *               true：使用字段的汉字名称，false：以字头名
 */
public class MetaViewDataToExcel extends BaseObjToXmlConverterForSpecialProperty
{
    /**
     * Log output goes under the MetaViewDataToXML category, the same one the sibling converter
     * uses.
     */
    private static Logger logger = Logger.getLogger(MetaViewDataToXML.class);

    /**
     * Resolved through the factory once per instance; it supplies the field definitions of a view,
     * looked up by view id.
     */
    private IMetaDataDefCacheMgr m_oCacheMgr = (IMetaDataDefCacheMgr)DreamFactory
            .createObjectById("IMetaDataDefCacheMgr");

    /**
     * Must be non-null before registration runs, since registerHostSpecialProperties calls getId
     * on it and catches only WCMException.
     */
    private MetaView m_oView = null;

    /**
     * Collects file names from appendix fields, HTML fields and document appendixes; nothing here
     * clears it, so repeated conversions keep appending, duplicates included.
     */
    private ArrayList m_arAppFiles = new ArrayList();

    /**
     * 将导出的元数据字段（大写字段名 -> 导出后的字头）
     */
    private Map m_FieldMap = new HashMap();

    public MetaViewDataToExcel(MetaView oView)
    {
        m_oView = oView;
    }

    /**
     * 取得元素据导出过程中，文档附件中的附件信息
     * @return ArrayList 附件list
     */
    public ArrayList getAppFiles()
    {
        // Returns the live list, so later conversions keep changing what the caller holds.
        return m_arAppFiles;
    }

    @Override
    protected void registerHostSpecialProperties()
    {
        try
        {
            // Column indexes 1..n follow the iteration order of the returned map.
            Map fields = m_oCacheMgr.getMetaViewFields(m_oView.getId());
            int index = 1;
            boolean flag = false;
            for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                MetaViewField field = (MetaViewField) entry.getValue();
                // Read again for every field, with "true" as the default; parseBoolean treats any
                // value other than a case-insensitive "true" as false.
                flag = Boolean.parseBoolean(ConfigServer.getServer()
                        .getSysConfigValue(
                                "METADATA_EXPORTEXCEL_FIELD_ISCNNAME", "true"));
                // 集合中存储导出后的字头，转大写
                String _EN = field.getName().toUpperCase();
                // Example: for a field "title", true mode registers the field with its other name
                // as an extra argument and stores "TITLE" -> that name; false mode stores "TITLE"
                // -> "TITLE".
                if (flag)
                {
                    registerHostSpecialProperty(field.getName(), index++, field
                            .getAnotherName());
                    m_FieldMap.put(_EN, field.getAnotherName());
                }
                else
                {
                    registerHostSpecialProperty(field.getName(), index++);
                    m_FieldMap.put(_EN, _EN);
                }
            }
        }
        catch (WCMException e)
        {
            // The exception is only printed, so a failure leaves the fields that are already
            // registered and no others.
            e.printStackTrace();
        }
    }

    @Override
    protected String[][] getSpecialProperty(BaseObj obj, int no,
            String sPropName, Object oPropValue) throws ConvertException
    {
        try
        {
          MetaViewField mField = m_oCacheMgr.getMetaViewField(m_oView.getId(),
                  sPropName);
          // Names the view does not define get null instead of a rendered value.
          if (mField == null)
          {
              return null;
          }
          // For type 8, appendix names are collected and the plain string value below is still
          // returned; only types 12 and 16 return early with HTML content.
          switch (mField.getType())
          {
              case 8:
                  // A null value throws here; the catch below logs it and the method still falls
                  // through to the plain value.
                  MetaViewData.FieldAppendix[] apps = MetaViewData.getFieldAppendixes(oPropValue
                          .toString());
                  for (int i = 0; i < apps.length; i++)
                  {
                      m_arAppFiles.add(apps[i].getName());
                  }
                  break;
              case 12:
              case 16:
                  HTMLContent htmlContent = new HTMLContent(oPropValue.toString());
                  m_arAppFiles.addAll(htmlContent.getWCMFiles());
                  // The cell holds getRealProperty rather than the string form; style tags are
                  // stripped when EXPORT_METADATA_WITHOUTSTYLE is "true" in any case.
                  String newValue = ((MetaViewData)obj).getRealProperty(sPropName);
                  String includeStyleValue=ConfigServer.getServer().getSysConfigValue("EXPORT_METADATA_WITHOUTSTYLE", "false");
                  if("true".equalsIgnoreCase(includeStyleValue)){
                      newValue = CMyString.excludeTag("style", newValue);
                  }
                  String[][] ret = {
                      {newValue}
                  };
                  return ret;
              default:
                  break;
          }
        }
        catch (Exception e1) // 文件追加失败不影响属性转换
        {
            // Any exception in the block above, the HTML branch included, is only logged, so the
            // field still gets a cell from the plain value below.
            logger.error("Exception to record files!", e1);
        }
        try
        {
            // showNull turns a null property into "", so an empty field gives an empty cell
            // instead of null; the result is one row with one column.
            String sPropertyValue = CMyString.showNull( ((MetaViewData)obj).getPropertyAsString(sPropName), "" );
        	// 生成返回值
        	return new String[][]
            {   {sPropertyValue}};
        }
        catch (Exception e)
        {
            // The message puts the property name between two localized labels.
            throw new ConvertException( 
                I18NMessage.get( MetaViewDataToExcel.class, "MetaViewDataToExcel.label1", 
                "转换[")+ sPropName + I18NMessage.get( MetaViewDataToExcel.class, "MetaViewDataToExcel.label2", 
                "]属性失败！"), e);
        }
    }

    @Override
    protected Element[] getChildElement(BaseObj obj) throws WCMException
    {
        Element[] result = null;
        Element eleAppendix = null;

        // 处理附件信息
        MetaViewData metaViewData = (MetaViewData) obj;
        // If the owning document is missing, the error is logged and null is returned, so the
        // record gets no appendix element.
        Document metaData = Document
                .findById(metaViewData.getMetaDataId());
        if (metaData == null)
        {
            logger.error(I18NMessage.get(MetaViewDataToExcel.class, "MetaViewDataToExcel.label3",
                    "数据可能有误，所属文档不存在！[ID=")
                    + metaViewData.getMetaDataId() + "]");
            return null;
        }
        // 与元数据相关的文件，关联元数据内容
        AppendixMgr appendixMgr = (AppendixMgr) DreamFactory
                .createObjectById("AppendixMgr");
        Appendixes appendixes = appendixMgr.getAppendixes(metaData, -1);
        // An appendix set that is null or empty also yields null, so no child element is added.
        if (appendixes == null || appendixes.size() <= 0)
        {
            return null;
        }
        appendixes.setMaxBufferSize(appendixes.size());
        int nSize = appendixes.size();
        Appendix a = null;
        for (int i = 0; i < nSize; i++)
        {
            a = (Appendix) appendixes.getAt(i);
            // Entries with flag 40 are left out of the file list, but they stay in the XML, since
            // the whole collection is converted below.
            if (a == null || a.getFlag() == 40)
                continue;
            m_arAppFiles.add(a.getFile()); // 取得附件数据
        }
        ObjToXmlConverter conv = new ObjToXmlConverter();
        // Converts the whole Appendixes collection into one element, which is the only child
        // returned.
        eleAppendix = conv.toXmlElement(appendixes, null);

        result = new Element[1];
        result[0] = eleAppendix;
        return result;
    }


    /**
     * 转换数据集合；数据少于2条时补上2行空数据。
     * @param objs
     *            要转换的数据集合。
     * @param sFields
     *            制定要转换的字段名，为null或为""时，转换所有字段。
     * @return
     * @throws WCMException
     *             转换失败时抛出此异常
     */
    public Element toXmlElement(BaseObjs objs, String sFields)
            throws WCMException
    {
        // The normal conversion runs first; padding happens only when objs is non-null and has
        // fewer than two entries.
        Element mainElem = super.toXmlElement(objs, sFields);
        if (objs == null || objs.size() >= 2)
        {// 多于等于2条数据，不进行补空
            return mainElem;
        }
        // 构造一个补空数据
        BaseObj baseObj = null;
        // With zero records this loop never runs and baseObj stays null, so only a one-record
        // collection with a non-null entry is padded, for example 1 record becomes 3 rows.
        for (int i = 0; i < objs.size(); i++)
        {// 找出第1个非null的对象
            baseObj = objs.getAt(i);
            if (baseObj != null)
            {
                break;
            }
        }
        if (baseObj == null)
        {// 若未找到，则直接返回
            return mainElem;
        }
        
        // 追加2行数据
        for (int i = 0; i < 2; i++)
        {
            // Each blank row is added as a child of the collection element, after the real record.
            mainElem.add(appendBlankRecord(baseObj, sFields));
        }
        return mainElem;
    }

    /**
     * 当Objs数据等于1时，此时元数据只有表头，需要补上2行空数据
     * @param oBaseObj
     * @param sFields
     * @return
     * @throws WCMException
     */
    private Element appendBlankRecord(BaseObj oBaseObj, String sFields)
            throws WCMException
    {
        String sFieldName = null;
        // The property table is used only when no field list is available.
        Hashtable htProperties = oBaseObj.getAllProperty();
        Element oBaseObjElement = DocumentHelper
                .createElement(getElementTag(oBaseObj));
        Element propertiesElement = oBaseObjElement.addElement("PROPERTIES");
        Enumeration oFieldEnums = null;
        String sFieldList = sFields;
        // A null or blank sFields falls back to the converter's own field list for this object.
        if (sFieldList == null || sFieldList.trim().length() == 0)
        {
            sFieldList = getFieldList(oBaseObj);
        }

        if (sFieldList != null && sFieldList.trim().length() > 0)
        {
            // Upper-cased so that the tokens match the m_FieldMap keys stored at registration; for
            // example "title, body" yields "TITLE" and " BODY", and the leading space is trimmed
            // below.
            oFieldEnums = new StringTokenizer(sFieldList.toUpperCase(), ",");
        }
        else
        {
            // Property keys are used as they are, without upper-casing, so the heading lookup
            // matches only keys already in upper case.
            oFieldEnums = htProperties.keys();
        }
        while (oFieldEnums.hasMoreElements())
        {
            try
            {
                sFieldName = ((String) oFieldEnums.nextElement()).trim();
                // Uses the registered heading when there is one, and otherwise the raw field name
                // as the tag.
                String _m = (String) m_FieldMap.get(sFieldName);
                if (_m == null)
                {
                    _m = sFieldName;
                }
                propertiesElement.addElement(_m).setText("");
            }
            catch (Throwable t)
            {
                // Any failure, including a token that is not a String, is wrapped with the field
                // name.
                throw new WCMException(I18NMessage.get(MetaViewDataToExcel.class,
                        "MetaViewDataToExcel.label4", "处理[") + sFieldName + I18NMessage.get(MetaViewDataToExcel.class,
                        "MetaViewDataToExcel.label5", "]字段失败!"), t);
            }

        }
        return oBaseObjElement;
    }

    @Override
    public String getElementTag(BaseObj oBaseObj)
    {
        return "MetaViewData";
    }

    @Override
    public String getElementTag(BaseObjs objs)
    {
        return "MetaDataS";
    }
    
    public boolean isAddVersion()
    {
    	return false;
    }
}
