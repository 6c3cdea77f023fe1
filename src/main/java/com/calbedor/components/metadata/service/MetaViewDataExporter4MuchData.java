/*
 * Exports a view's metadata records page by page, THREADS_HOLD at a time, so memory is released
 * after each page. Each page becomes its own XML or Excel file, which is added to one zip and then
 * deleted. Attachment files can also be added to the zip. The record count given at construction
 * sets how many pages are read. The method returns only the zip's file name, not its full path.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.center.xml.MetaViewDataToExcel;
import com.calbedor.components.metadata.center.xml.MetaViewDataToXML;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.CPager;

import java.util.Hashtable;
import java.util.List;

/**
 * 类功能描述：适合于导出数据很大的情况下的类
 */
public class MetaViewDataExporter4MuchData {
	/**
	 * 每处理这么多的数据写到文件中，并释放内存
	 */
	public static final int THREADS_HOLD = 500;
	/**
	 * Only the pages the pager derives from this count are read and exported.
	 */
	private int m_nDataCount = 0; //总的数据量
	private boolean m_bWithAppendix = false;
	private boolean m_bExportAsXml = true;
	/**
	 * MetaViewDataExporter4MuchData 构造子注解。
	 * @param nDataCount int
	 * @param bWithAppendix boolean
	 * @param bExportAsXml boolean
	 */
	public MetaViewDataExporter4MuchData(int nDataCount, boolean bWithAppendix, boolean bExportAsXml) {
		this.m_nDataCount = nDataCount;
		this.m_bWithAppendix = bWithAppendix;
		this.m_bExportAsXml = bExportAsXml;
	}
	/**
	 * @param oRootChannels Channels
	 * @param oMetaView MetaView
	 * @param sEncoding String
	 * @param oFilter WCMFilter
	 * @return java.lang.String
	 * @exception java.lang.Exception
	 */
	public String exportData(Channels oRootChannels, MetaView oMetaView, 
			String sEncoding, WCMFilter oFilter) throws Exception {
		BaseObjToXmlConverter oDataToXMLConverter = null;
		if(m_bExportAsXml) {
			// One converter is used for all pages.
			oDataToXMLConverter = new MetaViewDataToXML(oMetaView);
		} else {
			oDataToXMLConverter = new MetaViewDataToExcel(oMetaView);
		}

		FilesMan oFilesMan = FilesMan.getFilesMan();
		CMyZip oZipper = new CMyZip();
		// The zip name comes from FilesMan's "ST" area.
		String skZipArchieveFileFullName = oFilesMan.getNextFileName("ST", "zip", null, true);
		oZipper.setZipFileName(skZipArchieveFileFullName); 

		CPager oPager = new CPager(THREADS_HOLD);
		oPager.setItemCount(this.m_nDataCount);
		
		int nTotalPage = oPager.getPageCount();

		for (int nPage = 1; nPage <= nTotalPage; nPage ++) {
			// A new collection for each page lets the previous page's records be freed.
			MetaViewDatas oMetaViewDatas = new MetaViewDatas(oMetaView);
			oMetaViewDatas.setPageSize(THREADS_HOLD);
			oMetaViewDatas.setCurrPage(nPage); // 按页读取数据
			
			oPager.setCurrentPageIndex(nPage);
			oMetaViewDatas.open(oRootChannels, oFilter);
			
			MetaViewDatas oToExportMetaViewDatas = new MetaViewDatas();
			oToExportMetaViewDatas.setMetaView(oMetaView);

			MetaViewData oMetaViewData = null;
			Document oTempDoc = null;
			// Pager indexes start at 1 and are shifted down by one for getAt. If the pager gives
			// items 1001 to 1200 for a page, getAt receives 1000 to 1199.
			for (int ii = oPager.getFirstItemIndex(); ii <= oPager.getLastItemIndex(); ii++) {
				oMetaViewData = (MetaViewData) oMetaViewDatas.getAt(ii - 1);
				if (oMetaViewData == null)continue;

				// Only the title and content are loaded. Records whose document is not found are
				// left out of the export.
				oTempDoc = Document.findById(oMetaViewData.getDocumentId(), "DocTitle,DocContent");
				if (oTempDoc == null) continue;

				// 因为这里的MetaViewData是已经按照分页流程加工过的，所以匹配是安全的
				Hashtable oItems = oMetaViewData.getProperties();
				// The document fields go into the record's own property table under upper-case
				// keys, with null shown through showNull.
				oItems.put("DOCTITLE", CMyString.showNull(oTempDoc.getTitle())); // 同时Document相关的字段也要导出
				oItems.put("DOCCONTENT", CMyString.showNull(oTempDoc.getContent())); // 同时Document相关的字段也要导出
				oToExportMetaViewDatas.addElement(oMetaViewData);
			}
			// Each page is written to a separate temporary file.
			String skRealFile = oFilesMan.getNextFileName("ST", m_bExportAsXml ? "xml" : "xls", null, true);
			oDataToXMLConverter.toXMLFile(oToExportMetaViewDatas, skRealFile, null, sEncoding);
			try {
				oZipper.addToZip(skRealFile, false);
			} finally {
				// The page file is deleted even when adding it to the zip fails.
				CMyFile.deleteFile(skRealFile);
			}
			if (this.m_bWithAppendix) {
				List oAppFileList = null;
				if (this.m_bExportAsXml) {
					oAppFileList = ((MetaViewDataToXML) oDataToXMLConverter).getAppFiles();
				} else {
					oAppFileList = ((MetaViewDataToExcel) oDataToXMLConverter).getAppFiles();
				}
				if (oAppFileList != null && !oAppFileList.isEmpty()) {
					String skSourceFileName = null;
					String skSourceFileAllName = null;
					for (int i = oAppFileList.size() - 1; i >= 0; i--) {
						skSourceFileName = (String) oAppFileList.get(i);
						// mapFilePath yields the storage directory for the attachment, and the
						// stored name is appended to it to form the full path.
						skSourceFileAllName = oFilesMan.mapFilePath(skSourceFileName, 0);
						skSourceFileAllName = skSourceFileAllName + skSourceFileName;
						oZipper.addToZip(skSourceFileAllName, false);
					}
					oAppFileList.clear();
				}
			}
		}
		// The zip is finished after the last page.
		oZipper.done();
		return CMyFile.extractFileName(skZipArchieveFileFullName);
	}
}
