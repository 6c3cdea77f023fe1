/*
 * Converts one Option to XML. When the option has a picture file, it first appends that file's
 * full path to the shared export list. The list must be non-null, because the add is
 * unconditional.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.dom4j.Element;

public class OptionXmlConverter extends ObjToXmlConverter 
{
	//XML Export过程中需要导出的文件列表
	private List m_listExportFiles = null;
	//对应父对象的XML Export类
	private OptionGroupXmlConverter m_oOptionGroupXmlConveter = null;

	public OptionXmlConverter(OptionGroupXmlConverter oOptionGroupXmlConveter,List listExportFiles)
	{
		m_oOptionGroupXmlConveter = oOptionGroupXmlConveter;
		m_listExportFiles = listExportFiles;
	}
	
	public OptionGroupXmlConverter getOptionGroupXmlConverter()
	{
		return m_oOptionGroupXmlConveter;
	}

	public List getExportFiles()
	{
		return m_listExportFiles;
	}

	@Override
	protected Element toXmlElement(BaseObj obj, String sElementName) throws WCMException {
		Option oOption = (Option)obj;
		
		String sPicFilePathName = oOption.getPicFileName();
		if(!CMyString.isEmpty(sPicFilePathName))
		{
			FilesMan filesMan = FilesMan.getFilesMan();
			// The full path is FilesMan's mapped directory for the name followed by the name, the
			// same path Option uses when deleting the file.
			sPicFilePathName = filesMan.mapFilePath(sPicFilePathName, 0) + oOption.getPicFileName();
			getExportFiles().add(sPicFilePathName);
		}
		
		return super.toXmlElement(obj, sElementName);
	}

}
