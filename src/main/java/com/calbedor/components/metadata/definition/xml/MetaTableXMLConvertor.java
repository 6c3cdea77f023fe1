/*
 * Builds the child XML elements for a metadata table during export. It returns two elements: the
 * table's database fields, and the views that use the table. When a set of views is given, views
 * outside that set are dropped before they are serialised.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.definition.MetaDBFields;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import org.dom4j.Element;

public class MetaTableXMLConvertor extends BaseObjToXmlConverter {

    /**
     * A null value means every view that uses the table is exported.
     */
    private MetaViews m_oExportViews = null;
    
    public MetaTableXMLConvertor(MetaViews oExportViews) {
        m_oExportViews = oExportViews;
    }
    
    /**
     * The result always has length two, with fields at index 0 and views at index 1. A null input
     * or one that is not a MetaDBTable throws.
     */
    protected Element[] getChildElement(BaseObj oObj) throws WCMException {
        if (oObj == null) {
            throw new WCMException(I18NMessage.get(MetaTableXMLConvertor.class, "MetaTableXMLConvertor.label1", "需要生成XML的对象为空！不能处理其子节点") );
        }
        if (! (oObj instanceof MetaDBTable)) {
            throw new WCMException(I18NMessage.get(MetaTableXMLConvertor.class, "MetaTableXMLConvertor.label2", "需要生成XML的对象不是MetaDBTable对象！不能处理其子节点") );
        }
        Element[] oChildResults = new Element[2];
        // The factory object is cast to the concrete MetaDataDefMgr class, not the interface.
        MetaDataDefMgr oDefMgr = (MetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
        MetaDBTable oTable = (MetaDBTable) oObj;
        MetaDBFields oDBFields = oDefMgr.getDFieldInfos(null, oTable, null);
        MetaDBFieldXMLConvertor oFieldConvertor = new MetaDBFieldXMLConvertor();
        oChildResults[0] = oFieldConvertor.toXmlElement(oDBFields, null);
        
        MetaViews oViews = oDefMgr.getViewsUsingTable(oTable);
        //只导出被选中的视图
        for (int i = oViews.size() - 1; i >= 0; i--) {
            int viewId = oViews.getIdAt(i);
            if (m_oExportViews != null && m_oExportViews.indexOf(viewId) < 0) {
                oViews.removeAt(i, false);
            }
        }
        MetaViewXMLConvertor oViewConvertor = new MetaViewXMLConvertor();
        oChildResults[1] = oViewConvertor.toXmlElement(oViews, null);
        return oChildResults;
    }
}
