/*
 * Writes documents to XML through an XVideoXMLConverter. Each call takes a fresh temporary file
 * name with prefix ST and extension xml from FilesMan, turns appendices off, writes the requested
 * fields and returns only the file name without its directory.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.persistent.XVideoXMLConverter;
import com.calbedor.components.wcm.content.persistent.DocumentXmlConverter;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;

public class XVideoExporter
{
	private DocumentXmlConverter m_docconverter = new XVideoXMLConverter();

	public String export(Documents documents, String sFieldsList) throws WCMException{
		String sTempXmlFile = getNextXMLTempFileName();
		// The converter object lives as long as the exporter, so the flag is set again before
		// every write.
		m_docconverter.setWithAppendix(false);
		m_docconverter.toXMLFile(documents, sTempXmlFile, null, sFieldsList);
		return CMyFile.extractFileName(sTempXmlFile);		
	}
	
	/**
	 * 获取下一个可用的xml文件名(全路径)
	 */
	private String getNextXMLTempFileName() throws WCMException {
		return FilesMan.getFilesMan().getNextFileName("ST", "xml", null, true);
	}
	
}
