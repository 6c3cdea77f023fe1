/*
 * Converts an office file named by its stored file name into HTML by resolving its full path and
 * passing it to OpenOfficeConverter.
 */
package com.calbedor.gov.editorcenter.office;

import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.OpenOfficeConverter;

/**
 * Title       : 从Office文档生成HTML方式,具体实现类
 */
public class OfficeDocMgr implements IOfficeDocMgr
{

	public String createHTMLFromOffice(String _sOfficeFile) throws Exception 
	{
		// The mapped path serves as a directory prefix, so the file name is appended to it before
		// conversion.
		String sFilePath = FilesMan.getFilesMan().mapFilePath(_sOfficeFile,
				0);
		OpenOfficeConverter converter= new OpenOfficeConverter();
		return converter.convert2Html(sFilePath+_sOfficeFile);
	}

}
