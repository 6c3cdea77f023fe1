package com.calbedor.components.wcm.advisor;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import java.util.List;

import org.dom4j.Element;

/**
 * Exports a step by adding its option groups as a child element; the export file list is shared
 * with the parent (advisor) converter.
 */
public class StepXmlConverter extends BaseObjToXmlConverter
{
	//XML Export过程中需要导出的文件列表
	private List m_listExportFiles = null;
	//对应父对象的XML Export类
	private AdvisorXmlConverter m_oAdvisorXmlConverter = null;
	// 业务管理对象
	private AdvisorMgr m_oAdvisorMgr = null;

	/**
	 * The export file list is kept by reference, so files added by this converter and its child
	 * converters go into the same list the advisor converter holds.
	 */
	public StepXmlConverter(AdvisorXmlConverter oAdvisorXmlConverter, List listExportFiles)
	{
		m_oAdvisorXmlConverter = oAdvisorXmlConverter;
		m_listExportFiles = listExportFiles;
		m_oAdvisorMgr = (AdvisorMgr) DreamFactory.createObjectById("AdvisorMgr");
	}

	public AdvisorXmlConverter getAdvisorXmlConverter()
	{
		return m_oAdvisorXmlConverter;
	}

	public List getExportFiles()
	{
		return m_listExportFiles;
	}

	/**
	 * Returns exactly one child element, the step's option groups. They are converted with this
	 * converter as parent and with the shared export file list.
	 */
	@Override
	protected Element[] getChildElement(BaseObj parentObj) throws WCMException
	{
		Step oStep = (Step) parentObj;

		// 步骤下的选项组
		OptionGroups oOptionGroups = m_oAdvisorMgr.queryOptionGroupsByStep(oStep, null);

		OptionGroupXmlConverter oOptionGroupXmlConverter = new OptionGroupXmlConverter(this, m_listExportFiles);
		Element elementOptionGroups = oOptionGroupXmlConverter.toXmlElement(oOptionGroups, null);

		return new Element[]{elementOptionGroups};
	}
}
