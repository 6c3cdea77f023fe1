/*
 * Copies the attachment files named in a document's XML content to new managed paths and records
 * each copy as an Appendix of that document. processInfoViewAppendix parses the content and
 * collects every FileName attribute. processAppendix then rewrites each parent element's text to
 * the new file name, and the changed XML replaces the document content. Source names are resolved
 * against the constructor's directory, and each Appendix is saved as the given user.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class InfoviewDataProcessor {

	private String m_sAppendixFilePath = null;

	private User m_oCurrUser = null;
	
	public InfoviewDataProcessor(User oCurrUser, String sAppendixFilePath){
		this.m_oCurrUser = oCurrUser;
		// The path is forced to end with a separator so that appending a bare file name gives a
		// path inside the directory.
		this.m_sAppendixFilePath = CMyString.setStrEndWith(sAppendixFilePath, File.separatorChar);
	}

	public Document processInfoViewAppendix(Document f_document) throws Exception {
		org.dom4j.Document oXmlDocument = null;
		try {
            StringReader oReader = new StringReader(f_document.getContent());
            SAXReader oXmlBuilder = new SAXReader();
            // 禁止解析外部实体
            oXmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            oXmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            oXmlBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            oXmlDocument = oXmlBuilder.read(oReader);
		} catch (Exception err) {
			throw new WCMException("构造DOM4J对象失败", err);
		}
        // Each parent element's text is the stored file name, and the attribute's value is the
        // description.
        List lstFileNames = oXmlDocument.selectNodes("//@FileName");
        processAppendix(f_document, lstFileNames);
        // 把处理后的xml写回文档
        f_document.setContent(oXmlDocument.asXML());
        return f_document;
    }

	private void processAppendix(Document f_Document, List lstFileNames)throws Exception {
        FilesMan oFilesMan = FilesMan.getFilesMan();
        for (int c = 0; c < lstFileNames.size(); c++) {
            Element oElement = ((Node) lstFileNames.get(c)).getParent();
            String sAppendixPhysicalName = oElement.getTextTrim();
            String sSrcfile = m_sAppendixFilePath + sAppendixPhysicalName;
            // Names that resolve outside the appendix directory, such as ones containing "..", are
            // skipped without error, as are files that don't exist.
            if (!isInAppendixPath(sSrcfile)) {
            	continue;
            }
            if (!CMyFile.fileExists(sSrcfile)) {
            	continue;
            }
            int iFlag = 10;
            String sPrefix = "P0";
            if (sAppendixPhysicalName == null || sAppendixPhysicalName.equals("")) {
            	continue;
            }
            // Names starting with 'W' get flag 20 and prefix "W0"; all others get flag 10 and
            // "P0".
            if(sAppendixPhysicalName.charAt(0)=='W'){
                iFlag = 20;
                sPrefix = "W0";
            }
            String sDesc = oElement.attributeValue("FileName");
            String sExt = CMyFile.extractFileExt(sAppendixPhysicalName);
            String sDestfile = oFilesMan.getNextFilePathName(sPrefix, sExt);
            CMyFile.copyFile(sSrcfile, sDestfile);
            sDestfile = CMyFile.extractFileName(sDestfile);
            // 把新的附件名写回xml
            oElement.setText(sDestfile);
            Appendix oNewAppendix = new Appendix();
            oNewAppendix.setFlag(iFlag);
            oNewAppendix.setSrcFile(sAppendixPhysicalName);
            oNewAppendix.setFile(sDestfile);
            oNewAppendix.setFileExt(sExt);
            oNewAppendix.setDesc(CMyString.showNull(sDesc,sAppendixPhysicalName));
            oNewAppendix.setRelatedColumn(oElement.getName());
            oNewAppendix.setDocId(f_Document.getId());
            oNewAppendix.setUsedByVersion(f_Document.getVersion(), true);
            // The serial number is the position in the full attribute list, so skipped entries
            // leave gaps.
            oNewAppendix.setSerialNo(c);
            oNewAppendix.save(m_oCurrUser);
        }
	}

	/**
	 * Both paths are made canonical and the base gets a trailing separator, so a sibling such as
	 * "/data/appx2" doesn't count as inside "/data/appx".
	 */
	private boolean isInAppendixPath(String sFile) throws IOException {
		String sBase = new File(m_sAppendixFilePath).getCanonicalPath();
		String sPath = new File(sFile).getCanonicalPath();
		return sPath.startsWith(CMyString.setStrEndWith(sBase, File.separatorChar));
	}
	
}
