/*
 * Packs an Advisors collection into a zip archive and returns the zip's file name without its
 * directory. AdvisorXmlConverter writes the advisors to a temporary XML file, and its
 * getExportFiles then supplies further paths to pack beside that XML. The temporary XML is always
 * deleted afterwards, while the zip is left for the caller.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 顾问的导出工具类
 * <p>
 * 输入Advisors对象，转换成文件并打包成zip文件
 */
public class AdvisorExporter {
	private static Logger logger = Logger.getLogger(AdvisorExporter.class);
	
	public String export(Advisors advisors) throws WCMException {
		// Null or empty input is rejected with code 10 before any temporary file name is taken.
		if (advisors == null || advisors.isEmpty()) {
			throw new WCMException(10,
					"没有指定要导出的顾问!");
		}

		FilesMan filesMan = FilesMan.getFilesMan();
		String sDetFileTemp = filesMan.getNextFileName("ST", "zip", null, true);

		ArrayList arrFiles = new ArrayList();
		// The converter receives this list, and after toXMLFile its getExportFiles gives the extra
		// paths added to the zip.
		AdvisorXmlConverter converter = new AdvisorXmlConverter(arrFiles);
		String sTmpFile = filesMan.getNextFileName("ST", "xml", null, true);
		converter.toXMLFile(advisors, sTmpFile);

		CMyZip myZip = new CMyZip();
		try{
			myZip.setZipFileName(sDetFileTemp);
			myZip.addToZip(sTmpFile, false);
			
			List exportFiles = converter.getExportFiles();
			for(int i=0,size=exportFiles.size();i<size;i++) {
				String filePath = (String)exportFiles.get(i);
				// A missing file is only logged; the addToZip call below still runs for it, and a
				// CMyException from it becomes the WCMException with code 54.
				if(!(CMyFile.fileExists(filePath))){
					logger.error(CMyString.format("导出顾问图片时图片不存在[{0}]",new String[]{filePath}));
				}
				myZip.addToZip((String)exportFiles.get(i), false);
			}
			myZip.done();
		}catch(CMyException e){
			throw new WCMException(54,"创建Zip文件失败!",e);
		}finally {
			// This runs on success and on failure, so the XML never outlives the call.
			CMyFile.deleteFile(sTmpFile);
		}

		return CMyFile.extractFileName(sDetFileTemp);
	}

}
