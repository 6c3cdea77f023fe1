/*
 * Exports advisors to XML on top of the generic converter. The CHANNELID column is registered as
 * special and written out as both the channel id and the channel name. Each advisor's appendix
 * file is added by absolute path to the shared export-file list. The advisor's steps are emitted
 * as its child element through StepXmlConverter, which receives the same list so nested levels can
 * add their files to it.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverterForSpecialProperty;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.xmlserver.ConvertException;

import java.util.List;

import org.dom4j.Element;

public class AdvisorXmlConverter extends BaseObjToXmlConverterForSpecialProperty {
	/**
	 * Id under which CHANNELID is registered; getSpecialProperty switches on the same value.
	 */
	private static final int CHANNEL_ID = 1;
	private List m_listExportFiles; // 要转换的文件列表(导出的文件列表)
	private AdvisorMgr m_oAdvisorMgr = null;
	public AdvisorXmlConverter(List listExportFiles) {
		m_listExportFiles = listExportFiles;
		m_oAdvisorMgr = (AdvisorMgr)DreamFactory.createObjectById("AdvisorMgr");
	}
	
	public List getExportFiles(){
		return m_listExportFiles;
	}

	/**
	 * 描述：注册顾问中的特殊字段
	 * 方法：registerHostSpecialProperties
	 * @return void
	 */
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("CHANNELID", CHANNEL_ID);
	}

	/**
	 * 描述：获取特殊字段的值
	 * 方法：getSpecialProperty
	 * @param obj
	 * @param nPropertyID
	 * @param strPropertyName
	 * @param objPropertyValue
	 * @return String[][]
	 * @exception ConvertException
	 */
	protected String[][] getSpecialProperty(BaseObj obj,int nPropertyID, String strPropertyName, Object objPropertyValue)
	throws ConvertException{
		switch(nPropertyID){
			case CHANNEL_ID:{//特殊字段：栏目
				// The stored channel id arrives as a Long and is narrowed to int for the lookup.
				int nChannelId = ((Long)objPropertyValue).intValue();
				try{
					Channel channel = Channel.findById(nChannelId);
					// The name is exported alongside the id because AdvisorXmlToObjConverter
					// resolves the target channel by ChnlName on import.
					return new String[][]{{"ChannelId",String.valueOf(nChannelId)},{"ChnlName",channel.getName()}};
				}
				catch (WCMException e){
					throw new ConvertException("处理栏目字段发生异常！",e);
				}
			}
			// Properties not registered as special return null.
			default: return null;
		}
	}

	protected Element toXmlElement(BaseObj obj, String p_strElementName)
	throws WCMException
	{
		//同时导出该附页文件
		String appendixFileName = ((Advisor)obj).getAppendixFileName();
		if(!CMyString.isEmpty(appendixFileName)){
			FilesMan filesMan = FilesMan.getFilesMan();
			// mapFilePath gives the directory, and the file name is appended to form the absolute
			// path that is exported.
			String absolutePath = filesMan.mapFilePath(appendixFileName,0)+appendixFileName;
			getExportFiles().add(absolutePath);
		}
		return super.toXmlElement(obj,p_strElementName);
	}

	/**
	 * 根据父亲对象,构造子对象的XML Element
	 * 方法：getChildElement
	 * @param objParent    父对象
	 * @return Element[]
	 * @exception WCMException
	 */
	protected Element[] getChildElement(BaseObj objParent)
	throws WCMException
	{
		//查询顾问下的步骤
		Steps steps = m_oAdvisorMgr.queryStepsByAdvisor((Advisor)objParent,null);
		// This converter is passed as the parent, and the same file list is handed down so that
		// step-level files join the same export.
		StepXmlConverter c = new StepXmlConverter(this, m_listExportFiles);
		return new Element[]{c.toXmlElement(steps,null)};
	}
}
