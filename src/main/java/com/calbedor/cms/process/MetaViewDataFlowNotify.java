/*
 * Sends workflow notices for documents that carry a view kind, picking a properties template by
 * that kind and adding the view record's own fields to the message values.
 */
package com.calbedor.cms.process;

import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 视图信息的流程发送类
 */
public  class MetaViewDataFlowNotify extends DefaultFlowNotify
{

	private static Logger logger = Logger.getLogger(MetaViewDataFlowNotify.class);

	public MetaViewDataFlowNotify(IFlowContent flowContent, int iFlag)
	{
		super(flowContent, iFlag);
	}

	/*
	 * 仅处理视图数据类型（605）且带有视图类型的文档
	 */
	@Override
	public boolean accept()
    {
        // The substance is cast to Document only after the type check, so other content types
        // never reach the cast.
        if (m_oFlowContent.getContentType() == Document.OBJ_TYPE) {
            return ((Document)m_oFlowContent.getSubstance()).getKindId() != 0;
        }
	    return false;
    }
	
	@Override
	protected synchronized Properties getTemplate()
	{
		if (this.bLoadedTemplate == true)
		{
			return properties;
		}
		// For kind 12 the path is /flowservertemplate/metaviewdata/12.properties. A null result
		// falls back to the parent template, and the flag caches whichever template was found.
		properties = super.loadTemplate("/flowservertemplate/metaviewdata/" + ((Document)m_oFlowContent.getSubstance()).getKindId() + ".properties");
		if (properties == null)
		{
			properties = super.getTemplate();
		}
		this.bLoadedTemplate = true;
		return properties;
	}

	@Override
	protected synchronized Map getProperties() throws WCMException
	{
		super.getProperties();
		Hashtable otherProperties = null;
		otherProperties = MetaViewData.findById(((Document)m_oFlowContent.getSubstance()).getId()).getAllProperty();
		// putAll runs after the parent fills propertiesMap, so a view field with the same key
		// replaces the parent's value.
		propertiesMap.putAll(otherProperties);
		return propertiesMap;
	}
	
}
