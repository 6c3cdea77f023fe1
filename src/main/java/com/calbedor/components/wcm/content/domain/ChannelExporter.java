/*
 * Exports sites or channels through ChannelXmlConverter, returning either the XML text or the name
 * of a generated file. The field lists from the constructor and the encoding (UTF-8 unless
 * setXMLEncoding changes it) go to a new converter on each export. The overloads all end in the
 * five-argument export. It takes a plain path when there are no extension fields and no forced
 * file, or a temp-directory path otherwise, zipping the XML when a file is wanted. On the
 * temp-directory path, the temporary XML file and directory are removed in a finally block
 * whatever the outcome.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.ChannelXmlConverter;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyZip;

import org.apache.log4j.Logger;

public class ChannelExporter {

	private static Logger s_logger = Logger.getLogger(ChannelExporter.class);
	
	/**
	 * Read when each export builds its converter, so a change affects only later exports.
	 */
	private String m_sXMLEncoding = "UTF-8";

    /**
     * Both field lists stay null with the no-argument constructor and are handed unchanged to the
     * converter constructor.
     */
    private String m_sChannelFieldList = null;
    
    private String m_sSiteFieldList = null;

    public ChannelExporter(){
    }

    public ChannelExporter(String sSiteFieldList, String sChannelFieldList){
        m_sChannelFieldList = sChannelFieldList;
        m_sSiteFieldList = sSiteFieldList;
    }
   
    /**
     * 设置输出的xml数据的编码格式
     * @param sEncoding
     */
    public void setXMLEncoding(String sEncoding) {
    	m_sXMLEncoding = sEncoding;
	}

	/**
	 * The typed overloads cast to Object so that every input shares one code path.
	 */
	public String export(Channels channels, boolean bWithChild, boolean bWithExtField)
            throws WCMException{
        return export((Object) channels, bWithChild, bWithExtField);
    }

    public String export(WebSites sites, boolean bWithChild, boolean bWithExtField)
            throws WCMException{
        return export((Object)sites, bWithChild, bWithExtField);
    }

    public String export(BaseChannel channel, boolean bWithChild, boolean bWithExtField)
            throws WCMException{
        return export((Object)channel, bWithChild, bWithExtField);
    }

    public String export(Object obj, boolean bWithChild, boolean bWithExtField)
            throws WCMException{
        // Asks for a file rather than a string (bToXmlContent=false).
        return export(obj, bWithChild, bWithExtField, false);
    }
    
    public String exportToXMLContent(Object obj, boolean bWithChild, boolean bWithExtField)
    throws WCMException{
    	// Same as export(Object, ...) but returns the XML text instead of a file name.
    	return export(obj, bWithChild, bWithExtField, true);
    }

    /**
     * 导出站点/栏目到指定的文件中
     * @param o 需要导出的内容
     * @param bWithChild true：需要将指定对象下的子对象导出，false：只导出指定对象
     * @param bWithExtField true：同时导出扩展字段
     * @param bToXmlContent true：导出并将xml数据以string的形式输出
     * @return String 导出文件的文件名（包含后缀），或xml数据
     * @throws WCMException
     */
    public String export(Object o, boolean bWithChild, boolean bWithExtField, boolean bToXmlContent)
            throws WCMException{
    	return export(o, bWithChild, bWithExtField, bToXmlContent, false);
    }
    
    /**
     * 导出站点/栏目到指定的文件中
     * @param o 需要导出的内容
     * @param bWithChild true：需要将指定对象下的子对象导出，false：只导出指定对象
     * @param bWithExtField true：同时导出扩展字段
     * @param bToXmlContent true：导出并将xml数据以string的形式输出
     * @param bForceFile 是否强制输出到压缩文件
     * @return String 导出文件的文件名（包含后缀），或xml数据
     * @throws WCMException
     */
    public String export(Object o, boolean bWithChild, boolean bWithExtField,
                         boolean bToXmlContent, boolean bForceFile)
            throws WCMException
    {
        if (o == null)
        	throw new WCMException(10, I18NMessage.get(ChannelExporter.class,"ChannelExporter.label1",
			       		 "无效的站点/对象[null]!"));

        FilesMan oFilesMan = FilesMan.getFilesMan();
        // A temporary XML file name is reserved up front, even when only a string will be
        // returned.
        String sTempXMLFileName = oFilesMan.getNextFileName("ST", "xml", null, true);
        String sTempExtFieldPath;
        ChannelXmlConverter oChannelXMLConverter = new ChannelXmlConverter(m_sSiteFieldList, m_sChannelFieldList);
        oChannelXMLConverter.setXmlEncoding(m_sXMLEncoding);
        oChannelXMLConverter.setWithChildren(bWithChild);
        oChannelXMLConverter.setWithExtField(bWithExtField);

        // Plain path: with no extension fields and bForceFile false, no temporary directory is
        // used.
        if(!bWithExtField && !bForceFile) {
            oChannelXMLConverter.setWithTemp(false, null);
            String sXMLContent = null;
            if(bToXmlContent){
                sXMLContent = oChannelXMLConverter.toXMLString(o);
                return sXMLContent;
            } else {
                oChannelXMLConverter.toXMLFile(o, sTempXMLFileName);
                // Only the bare file name is returned; on this path the .xml file is not deleted.
                return CMyFile.extractFileName(sTempXMLFileName);
            }
        } else {
            // The directory for extension data sits beside the temporary XML file and is named by
            // the current millisecond time.
            sTempExtFieldPath = CMyFile.extractFilePath(sTempXMLFileName)
                                + System.currentTimeMillis();
            oChannelXMLConverter.setWithTemp(true, sTempExtFieldPath);
            try {
                String sXMLContent = null;
                if(bToXmlContent){
                    // Even when only the string is returned, the finally block still deletes the
                    // temporary file and directory.
                    sXMLContent = oChannelXMLConverter.toXMLString(o);
                    return sXMLContent;
                } else {
                    oChannelXMLConverter.toXMLFile(o, sTempXMLFileName);
                    // The zip always holds the XML file; the temporary directory is added only for
                    // WebSites or WebSite input, so channel input gets the XML alone.
                    String sZipFileName = oFilesMan.getNextFileName("ST", "zip", null, true);
                    CMyZip oMyZip = new CMyZip();
                    try {
                        oMyZip.setZipFileName(sZipFileName);
                        oMyZip.addToZip(sTempXMLFileName, false);
                        if(o instanceof WebSites || o instanceof WebSite) {
                        oMyZip.addToZip(sTempExtFieldPath, false);
                        }
                        oMyZip.done();
                    } catch (CMyException e) {
                        // On a zip failure the partial zip is deleted and WCMException 1100 is
                        // thrown; the finally block still removes the temporary files.
                        s_logger.error("failed to zip files!", e);
                        CMyFile.deleteFile(sZipFileName);
                        throw new WCMException(1100,I18NMessage.get(ChannelExporter.class,"ChannelExporter.label2",
                        									 "压缩文件失败!"), e);
                    }
                    // Only the zip's file name is returned; by then the XML file and the temporary
                    // directory have been deleted.
                    return CMyFile.extractFileName(sZipFileName);
                }
            } finally {
                //删除临时的xml文件
                CMyFile.deleteFile(sTempXMLFileName);
                //删除导出时使用的临时目录
                CMyFile.deleteDir(sTempExtFieldPath);
            }

        }
    }
}
