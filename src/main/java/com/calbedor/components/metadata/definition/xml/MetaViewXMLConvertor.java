/*
 * Supplies the child elements written under a view when it is exported to XML. There are two: the
 * view's main-table fields, converted by MetaViewFieldXMLConvertor, and the view's field groups,
 * converted by the generic ObjToXmlConverter.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.definition.IMetaViewFieldGroupMgr;
import com.calbedor.components.metadata.definition.MetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewFieldGroups;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;

import org.dom4j.Element;

/**
 * <p>视图对象XML转化器</p>
 */
public class MetaViewXMLConvertor extends BaseObjToXmlConverter
{
	
	/**
	 * 将视图对象转换为XML子元素Element。
	 * 它包括视图中的字段信息列表和字段分组信息列表
	 * @param oMetaView    视图对象
	 * @return 子元素数组
	 */
	protected Element[] getChildElement(BaseObj oMetaView) throws WCMException
	{
        // Null and non-MetaView arguments are rejected before any query runs.
        if(oMetaView == null)
        	throw new WCMException(I18NMessage.get(MetaViewXMLConvertor.class,"MetaViewXMLConvertor.label1","需要生成XML的对象为空！不能处理其子节点"));
        if(!(oMetaView instanceof MetaView))
        	throw new WCMException(I18NMessage.get(MetaViewXMLConvertor.class,"MetaViewXMLConvertor.label2","需要生成XML的对象不是MetaDBTable对象！不能处理其子节点"));
        // The order is fixed: index 0 holds the fields and index 1 holds the groups.
        Element []ret = new Element[2];
        /*处理视图定义的内容字段数据*/
        MetaDataDefMgr oDataDefMgr = (MetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
        
        MetaView oCurrMetaView = (MetaView)oMetaView;
        // Only fields with FROMMAINTABLE=1 are exported; the query is made with a null user.
        MetaViewFields oViewFields = oDataDefMgr.getViewFields(null,oCurrMetaView,new WCMFilter("","FROMMAINTABLE=1",""));
        MetaViewFieldXMLConvertor oViewFieldsConverter = new MetaViewFieldXMLConvertor();
        ret[0] = oViewFieldsConverter.toXmlElement(oViewFields,null);
        /*处理视图字段分组数据
         * */
        IMetaViewFieldGroupMgr oDataDefMgr1 = (IMetaViewFieldGroupMgr)DreamFactory.createObjectById("IMetaViewFieldGroupMgr");
        // All groups of the view are queried, with no user and no filter.
        MetaViewFieldGroups oMetaViewFieldGroups = oDataDefMgr1.queryGroupsForView(null,oCurrMetaView,null);
        ObjToXmlConverter oViewFieldGroupConverter = new ObjToXmlConverter();
        ret[1] = oViewFieldGroupConverter.toXmlElement(oMetaViewFieldGroups,null);
		return ret;
	}
}
