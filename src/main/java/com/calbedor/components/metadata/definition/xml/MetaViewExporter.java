/*
 * Exports a set of views together with the tables they are based on. Views are reduced to their
 * distinct main table ids, and MetaTableXMLConvertor, restricted to the given views, writes each
 * table with its fields and only the chosen views into an XML file. exportZip also puts that XML
 * into a zip with each view's HTML design file and JSP, which are copied from the view's
 * application template folder.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.components.metadata.definition.MetaDBTables;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyZip;

import java.io.File;

/**
 * 视图导出包括视图所对应的数据库表
 * 
 * 压缩包导出时同时包含视图的HTML设计文件和JSP文件
 */
public class MetaViewExporter {
    
    public MetaViewExporter() {
    }
    
    public String export(MetaViews oTobeExports) throws WCMException {
        FilesMan oFilesMan = FilesMan.getFilesMan();
        // A generated file name with prefix "ST" and extension "xml" is used when the caller gives
        // none.
        String strFilename = oFilesMan.getNextFileName("ST", "xml");
        return export(oTobeExports, strFilename);
    }
    
    /**
     * Returns the name as given, not the mapped path that was written.
     */
    public String export(MetaViews oTobeExports, String strFilename) throws WCMException {
    	String strFilePath = strFilename;
    	/**
		 * 查找文件时先以绝对路径检查然后以相对路径检查
		 */
		if (!CMyFile.pathExists(strFilePath)) {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			strFilePath = oFilesMan.mapFilePath(strFilename, 0) + strFilename;
		}
        //提取相关的MetaDBTables
        MetaDBTables oTables = new MetaDBTables(null);
        int iSize = oTobeExports.size();
        for (int i = 0; i <iSize; i ++) {
            MetaView oTempView =  (MetaView) oTobeExports.getAt(i);
            if (oTempView == null) {
                continue;
            }
            int iTempTableId = oTempView.getMainTableId();
            if (oTables.indexOf(iTempTableId) < 0) {
                oTables.addElement(iTempTableId);
            }
        }
        MetaTableXMLConvertor oTableConvertor = new MetaTableXMLConvertor(oTobeExports);
        oTableConvertor.toXMLFile(oTables, strFilePath);
        return strFilename;
    }
    
    public String exportZip(MetaViews oTobeExports) throws WCMException {
    	FilesMan oFilesMan = FilesMan.getFilesMan();
        // The zip goes to a full temporary path, while the XML uses a separate generated name that
        // is deleted in the finally block.
        String strTempFilename = oFilesMan.getNextFilePathName("ST", "zip");
        
        CMyZip oZip = new CMyZip();
    	String strFilename = oFilesMan.getNextFileName("ST", "xml", null, true);
        MetaDBTables oTables = new MetaDBTables(null);
        int iSize = oTobeExports.size();
        for (int i = 0; i <iSize; i ++) {
            MetaView oTempView =  (MetaView) oTobeExports.getAt(i);
            if (oTempView == null) {
                continue;
            }
            int iTempTableId = oTempView.getMainTableId();
            if (oTables.indexOf(iTempTableId) < 0) {
                oTables.addElement(iTempTableId);
            }
        }
        MetaTableXMLConvertor oTableConvertor = new MetaTableXMLConvertor(oTobeExports);
        oTableConvertor.toXMLFile(oTables, strFilename);
        try {
            oZip.setZipFileName(strTempFilename);
            // The XML is added first, so it is the first entry in the zip.
            oZip.addToZip(strFilename, false);
            int size = oTobeExports.size();
            for(int i = 0; i < size; i++){
            	MetaView oTempView = (MetaView)oTobeExports.getAt(i);
            	if(oTempView==null){
            		continue;
            	}
            	int iTempViewId = oTempView.getId();
            	// Copies are written under a folder named after the view, so two views do not
            	// overwrite each other's files.
            	String sDestHtml =  oTempView.getName() +  File.separator + "metaviewdata_addedit_design.html";
            	String sDestJsp = oTempView.getName() +  File.separator + "metaviewdata_addedit.jsp";
            	
            	copyFileToDest(iTempViewId, sDestHtml, sDestJsp);
            	// 多个视图时按视图名分目录，避免项名重复；单个视图的项名不变
            	String sEntryDir = size > 1 ? oTempView.getName() + "/" : "";
            	String strHtmlEntryName = sEntryDir + CMyFile.extractMainFileName("metaviewdata_addedit_design.html");
            	String strJspEntryName = sEntryDir + CMyFile.extractMainFileName("metaviewdata_addedit.jsp");
            	oZip.addToZip(sDestHtml, strHtmlEntryName);
            	oZip.addToZip(sDestJsp, strJspEntryName);
            }
            oZip.done();
        } catch (CMyException e) {
            // On a zip error the partial archive is deleted before the exception is wrapped.
            CMyFile.deleteFile(strTempFilename);
            throw new WCMException(I18NMessage.get(MetaViewExporter.class, "MetaViewExporter.label1", "将文件sFileName添加到压缩包失败。"), e);
        } finally {
        	// The XML file is deleted on both success and failure, since it only lives inside the
        	// zip.
        	CMyFile.deleteFile(strFilename);
        }
        // Only the file name of the zip is returned, not its full path.
        return CMyFile.extractFileName(strTempFilename);
    }
    
    /**
     * 拷贝HTML设计文件和JSP到指定目录
     * 
     * @param iTempViewId 当前视图id
     * @param sDestHtml 目标HTML文件
     * @param sDestJsp 目标JSP文件
     * @throws WCMException 
     */
    private void copyFileToDest(int iTempViewId, String sDestHtml,String sDestJsp) throws WCMException {
    	// The source folder is WCM_PATH, then the APP_PATH_NAME setting, then application and the
    	// view id; backslashes become the platform separator, so view 12 reads from
    	// .../application/12/template/.
    	String strWcmPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
    	String strAppPathName = ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "WCMV6") + "\\application\\";
    	strWcmPath = (strWcmPath + strAppPathName).replace('\\', File.separatorChar);
    	strAppPathName = strWcmPath +  iTempViewId; 
    	String source = strAppPathName + File.separatorChar 
    						  + "template" + File.separatorChar + "metaviewdata_addedit_design.html";
    	// Despite its name, this variable holds the source path of the JSP.
    	String destination =  strAppPathName + File.separatorChar 
			 + "template" + File.separatorChar + "metaviewdata_addedit.jsp";
    	try {
			CMyFile.copyFile(source, sDestHtml,true);
			CMyFile.copyFile(destination, sDestJsp,true);
		} catch (CMyException e) {
			// Either failed copy is wrapped, so exportZip's CMyException handler does not catch it
			// and the temporary zip is not deleted on this path.
			throw new WCMException(I18NMessage.get(MetaViewExporter.class, "MetaViewExporter.label2", "拷贝文件失败"), e);
		}
    	
    }
}
