/*
 * Exports an OptionGroup to XML, nesting one element that holds the group's options. The options
 * are rendered by an OptionXmlConverter that shares this converter's export file list, so picture
 * paths found during the export gather in one list.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import java.util.List;

import org.dom4j.Element;

public class OptionGroupXmlConverter extends BaseObjToXmlConverter 
{
	//XML Export过程中需要导出的文件列表
	private List m_listExportFiles = null;
	//对应父对象的XML Export类
	private StepXmlConverter m_oStepXmlConveter = null;
	// 业务管理对象
	private AdvisorMgr m_oAdvisorMgr = null;

	public OptionGroupXmlConverter(StepXmlConverter oStepXmlConveter,List listExportFiles)
	{
		m_oStepXmlConveter = oStepXmlConveter;
		m_listExportFiles = listExportFiles;
		// The manager comes from the factory under the ID "AdvisorMgr" and is used to query the
		// group's options.
		m_oAdvisorMgr = (AdvisorMgr)DreamFactory.createObjectById("AdvisorMgr") ;
	}
	
	public StepXmlConverter getAdvisorXmlConverter()
	{
		return m_oStepXmlConveter;
	}

	public List getExportFiles()
	{
		return m_listExportFiles;
	}
	
	@Override
	protected Element[] getChildElement(BaseObj parentObj) throws WCMException
	{
		OptionGroup oOptionGroup = (OptionGroup)parentObj;
		
		// A null second argument is passed on to the manager's query unchanged.
		Options oOptions = m_oAdvisorMgr.queryOptionsByOptionGroup(oOptionGroup,null);
		
		OptionXmlConverter oOptionXmlConveter = new OptionXmlConverter(this,m_listExportFiles);
		Element elementOptionGroups =  oOptionXmlConveter.toXmlElement(oOptions, null);

		return new Element[]{elementOptionGroups};
	}
}
