/*
 * Packs the given filters into a zip and returns the zip's file name. FilterXmlConverter writes
 * the filters to a temporary XML file and records the paths of files they refer to in the list
 * given to it. The XML and each recorded file are then added to a new zip from FilesMan, and the
 * temporary XML is removed afterwards.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FilterExporter {
	private static Logger logger = Logger.getLogger(FilterExporter.class);

	public String export(Filters elems) throws WCMException {
		if ((elems == null) || (elems.isEmpty())) {
			throw new WCMException(10, "没有指定要导出的筛选器!");
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		String zipFileName = filesMan.getNextFileName("ST", "zip", null, true);
		String xmlFileName = null;
		List<String> filePathList = new ArrayList<String>();
		// The converter fills filePathList while writing the XML, and getExportFiles is read only
		// after toXMLFile has run.
		FilterXmlConverter fxc = new FilterXmlConverter(filePathList);
		xmlFileName = filesMan.getNextFileName("ST", "xml", null, true);
		fxc.toXMLFile(elems, xmlFileName);
		CMyZip zip = new CMyZip();
		try {
			zip.setZipFileName(zipFileName);
			zip.addToZip(xmlFileName, false);
			List<String> imgList = fxc.getExportFiles();
			int size = imgList.size();
			for (int j = 0; j < size; ++j) {
				String img = imgList.get(j);
				// A missing file is logged with its path before the add is attempted; a failure
				// from CMyZip surfaces as the "create zip failed" exception below.
				if (!CMyFile.fileExists(img)) {
					logger.error( CMyString
							.format("导出筛选器图片时图片不存在[{0}]",
									new String[] { img }));
				}
				zip.addToZip(img, false);
			}
			zip.done();
		} catch (CMyException ce) {
			throw new WCMException(54, "创建Zip文件失败!", ce);
		}
		finally {
			// Runs whether or not zipping succeeded, so the temporary XML never outlives this
			// call.
			CMyFile.deleteFile(xmlFileName);
		}
		// Only the bare file name is returned, not the full path FilesMan produced.
		return CMyFile.extractFileName(zipFileName);
	}
}
