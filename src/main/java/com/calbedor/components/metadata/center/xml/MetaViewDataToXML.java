/*
 * Turns the MetaViewData records of one metadata view into XML, adding the channel name and the
 * owning document's appendixes to each record. registerHostSpecialProperties registers only fields
 * of certain types, with indexes counted across all fields. getSpecialProperty returns HTML fields
 * as a single value and other registered fields as a pair labelled RealValue, collecting
 * referenced files into m_arAppFiles along the way. getChildElement adds the appendix collection
 * and records its files too, and getAppFiles exposes the accumulated list.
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
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class MetaViewDataToXML extends BaseObjToXmlConverterForSpecialProperty
{
	private static Logger logger = Logger.getLogger(MetaViewDataToXML.class);
	
	/**
	 * Resolved through the factory once per instance, for field definitions looked up by view id.
	 */
	private IMetaDataDefCacheMgr m_oCacheMgr = ( IMetaDataDefCacheMgr ) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	
	private MetaView m_oView = null;
	
	/**
	 * Never cleared here, so it grows with every conversion this instance performs.
	 */
	private ArrayList m_arAppFiles = new ArrayList();
	
	public MetaViewDataToXML( MetaView oView )
	{
		m_oView = oView;
	}
	
	/**
	 * 取得元素据导出过程中，文档附件中的附件信息
	 * @return ArrayList 附件list
	 */
	public ArrayList getAppFiles( )
	{
		return m_arAppFiles;
	}
	
	protected String[][] getSpecialProperty( BaseObj oBaseObj , int nElementIndex , String sPropName , Object oPropValue ) throws ConvertException
	{
		try 
		{
			// Fields the view does not define return null instead of a value.
			MetaViewField mField = m_oCacheMgr.getMetaViewField( m_oView.getId() , sPropName );
			if(mField==null){
				return null;
			}
			switch (mField.getType()) 
			{
				case 8:
					// After collecting names, type 8 falls through to the RealValue pair below.
					MetaViewData.FieldAppendix[] apps = MetaViewData.getFieldAppendixes(oPropValue.toString());
					for(int i=0;i<apps.length;i++){
						m_arAppFiles.add(apps[i].getName());
					}
					break;
				case 12:
				case 16:
					HTMLContent htmlContent = new HTMLContent(oPropValue.toString());
					m_arAppFiles.addAll(htmlContent.getWCMFiles());
					String newValue = ((MetaViewData)oBaseObj).getRealProperty(sPropName);
					if("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("EXPORT_METADATA_WITHOUTSTYLE", "false"))){
						newValue = CMyString.excludeTag("style", newValue);
					}
					String[][] ret = {{newValue}};
					return ret;
				default:
					break;
			}
		}
		// 文件追加失败不影响属性转换
		catch (Exception e1) 
		{
			// Failures are only logged; the RealValue pair is still produced.
			logger.error( "Exception to record files!" , e1);
		}
		
		try
		{
			// Non-HTML fields give one row with two entries, the label "RealValue" and the raw
			// property.
			String[][] ret = {{"RealValue",((MetaViewData)oBaseObj).getRealProperty(sPropName)}};
			return ret;
		}
		catch (Exception e)
		{
			throw new ConvertException( 
					I18NMessage.get( MetaViewDataToXML.class , "MetaViewDataToXML.label1", 
					"转换[")+ sPropName + I18NMessage.get( MetaViewDataToXML.class , "MetaViewDataToXML.label2", 
					"]属性失败！"), e);
		}
	}

	protected void registerHostSpecialProperties() 
	{
		HashMap alField;
		try
		{
			// On any lookup failure nothing is registered.
			alField = m_oCacheMgr.getMetaViewFields( m_oView.getId() );
		}catch(Exception e){e.printStackTrace(); return;}
		int nIndex = 1;
		// nIndex advances for every field, registered or not; for example, if the second field's
		// type is not listed, it is skipped and the third field still gets index 3.
		for(Iterator oIter = alField.values().iterator();oIter.hasNext();)
		{
			MetaViewField oViewField = (MetaViewField)oIter.next();
			switch ( oViewField.getType() )
			{
			case -1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 16:
				registerHostSpecialProperty( oViewField.getName(),nIndex);
				break;
			default:
				break;
			}
			nIndex++;
		}
	}
	
	protected Element toXmlElement( BaseObj oBaseObj, String sFields ) throws WCMException 
	{
		Element element = super.toXmlElement(oBaseObj, sFields);
		// Every record gets an empty CHNLNAME element, which is then filled with the channel name
		// as CDATA.
		element.element("PROPERTIES").addElement("CHNLNAME");
		MetaViewData oMeta = (MetaViewData)oBaseObj;
		if(oMeta!=null)
		{
			String sChnlName = oMeta.getChannel().getName();
			element.element("PROPERTIES").element("CHNLNAME").addCDATA(sChnlName);
		}
		return element;
	}
	
    /**
     * 元数据处理附件相关信息 。
     * @param       baseObj  一个元数据对象。
     * @return      附件集合的XML元素；所属文档不存在时返回null。
     * @exception   WCMException  生成附件XML时失败，抛出此异常。
     */
	protected Element[] getChildElement( BaseObj baseObj ) throws WCMException
    {
    	Element[] res = null;
    	Element eleAppendix = null;
        // 处理附件信息
        MetaViewData metaViewData = (MetaViewData)baseObj;
        Document metaData = Document.findById(metaViewData.getMetaDataId());
        if(metaData==null)
        {
        	logger.error(I18NMessage.get(MetaViewDataToXML.class, "MetaViewDataToXML.label3",
        			"数据可能有误，所属文档不存在！[ID=")+metaViewData.getMetaDataId()+"]");
        	return null;
        }
        // 与元数据相关的文件，关联元数据内容
        AppendixMgr appendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
        // This set is used without a null or size check; an empty set skips the loop and still
        // converts to an appendix element.
        Appendixes appendixes = appendixMgr.getAppendixes( metaData, -1 );
        appendixes.setMaxBufferSize(appendixes.size());
        int nSize = appendixes.size();
    	Appendix a = null;
    	for(int i=0;i<nSize;i++)
       	{
    		a = ( Appendix ) appendixes.getAt( i );
    		// Entries with flag 40 are left out of the file list but remain in the converted XML.
    		if(a == null || a.getFlag() == 40)   continue;
    		m_arAppFiles.add(a.getFile()); // 取得附件数据
        }
        ObjToXmlConverter conv = new ObjToXmlConverter();
        eleAppendix = conv.toXmlElement(appendixes,null);
        
        res = new Element[1];
        res[0] = eleAppendix;
        return res;
    }

	public String getElementTag(BaseObj oBaseObj) 
	{
		return "MetaViewData";
	}

	public String getElementTag(BaseObjs objs) 
	{
		// The collection tag differs from the one the Excel converter uses.
		return "MetaViewDataS";
	}

}
