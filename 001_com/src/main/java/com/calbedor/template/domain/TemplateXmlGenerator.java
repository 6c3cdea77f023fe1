/*
 * Serializes site, base-channel, field and template entities from an InfoEntityFinder into
 * GBK-encoded XML files through XmlObjectPersistentor, and keeps the written paths in three lists.
 * Each list is built on the first call to its getter and then reused. For channels, site info is
 * written first because the per-site base-channel step reads the site entities that this first
 * step loads. Serialization failures are rethrown as RuntimeException. The static zipFiles moves
 * given files into a settings directory beside a new zip path, zips and removes that directory,
 * and returns the zip's bytes.
 */
package com.calbedor.template.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.xml.IXmlPersistentObject;
import com.calbedor.infra.util.xml.XmlObjectPersistentor;
import com.calbedor.template.persistent.InfoEntities;
import com.calbedor.template.persistent.WebSiteInfoEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 使用InfoEntityFinder查找出相关的对象(有层次的实体对象)
 * <br>使用XmlObjectPersistentor将对象序列化为xml格式
 */
public class TemplateXmlGenerator
{
    /**
     * Used both to pre-create each XML file and for the persistor's write, so the two steps agree
     * on encoding.
     */
    private final static String XML_ENCODING = "GBK";

    private static Logger s_logger  = Logger.getLogger(TemplateXmlGenerator.class);

    /**
     * Used to store the channels xml file,fixedly including site info. and base channels info.
     */
    private ArrayList m_arAllRelChannelsXmlFiles = null;

    /**
     * Paths of the field XML files; null means not yet rendered, which is what the lazy getter
     * checks.
     */
    private ArrayList m_arAllRelFieldsXmlFiles   = null;

    /**
     * Paths of the template XML files; null until renderTemplates runs.
     */
    private ArrayList m_arAllRelTemplatesXmlFiles = null;

    /**
     * Created once in the constructor and shared by every make* method.
     */
    private InfoEntityFinder m_oInfoEntityFinder = null;

    /**
     * Kept after makeAllSiteInfo so makeAllBaseChannelInfo can iterate the same sites.
     */
    private InfoEntities m_oSiteInfoEntities     = null;
    private InfoEntities m_oTagFieldInfoEntities = null;
    private InfoEntities m_oTemplateInfoEntities = null;

    public TemplateXmlGenerator()
    {
        this.m_oInfoEntityFinder = new InfoEntityFinder();
    }

    /**
     * Render the currently exporting  channels' xml file.
     *
     */
    protected synchronized void renderChannels()
    {
        // The list must exist before the make* calls, because they append to it; the site file is
        // added first, then one file per site.
        m_arAllRelChannelsXmlFiles = new ArrayList();
        makeAllSiteInfo();//site's info
        // Must follow makeAllSiteInfo, since it reads m_oSiteInfoEntities and returns at once if
        // that is null or empty.
        makeAllBaseChannelInfo();//base channel's info
    }

    /**
     * Render the currently exporting  fields' xml file.
     */
    private synchronized void renderFields()
    {
        // Capacity 1 because makeAllFieldsInfo adds a single path.
        m_arAllRelFieldsXmlFiles = new ArrayList(1);
        makeAllFieldsInfo();
    }

    /**
     * Render the templates xml
     */
    private synchronized void renderTemplates()
    {
        m_arAllRelTemplatesXmlFiles = new ArrayList(1);
        makeAllTemplatesInfo();
    }

    /**
     * Find all site info to be exported in xml
     */
    protected void makeAllSiteInfo()
    {
        try
        {
            m_oSiteInfoEntities = m_oInfoEntityFinder.getSiteEntities( );
            String sSiteInfoFilePath = SourcePathHelper.getSiteInfoFilePath();
            persistentEntities(m_oSiteInfoEntities,sSiteInfoFilePath);
            // The path is added only after persisting succeeds; a failure throws before this line.
            this.m_arAllRelChannelsXmlFiles.add(sSiteInfoFilePath);
        }
        catch (Exception ex)
        {   
            // The message joins the localized text, the cause's message and a closing brace, and
            // the cause is kept for the stack trace.
            throw new RuntimeException(I18NMessage.get(
                TemplateXmlGenerator.class, "TemplateXmlGenerator.label1",      //$NON-NLS-1$ 
                "序列化站点描述信息的xml失败![")     //$NON-NLS-1$ 
                + ex.getLocalizedMessage() + "}", 
                ex);
        }
    }

    /**
     * @see makeBaseChannelInfo(int)
     */
    protected void makeAllBaseChannelInfo()
    {
        //遍历所有需要导出为xml的站点
        if(this.m_oSiteInfoEntities==null || this.m_oSiteInfoEntities.size()==0)
            return;

        WebSiteInfoEntity oCurrWebsiteInfoEntity =null;
        // One file per site, named by site ID; sites 3 and 7 give channels_of_site_3.xml and
        // channels_of_site_7.xml.
        for(int i=0;i<this.m_oSiteInfoEntities.size();i++)
        {
            oCurrWebsiteInfoEntity = (WebSiteInfoEntity)this.m_oSiteInfoEntities.getAt(i);
            this.makeBaseChannelInfo(oCurrWebsiteInfoEntity.getSiteId());
        }
    }

    /**
     * 序列化字段管理对象实体
     */
    protected void makeAllFieldsInfo()
    {
        try
        {
            this.m_oTagFieldInfoEntities= m_oInfoEntityFinder.getFieldEntities();
            
            String sFieldInfoFilePath = SourcePathHelper.getFieldInfoFilePath();
            persistentEntities(this.m_oTagFieldInfoEntities,sFieldInfoFilePath);
            //将该序列化文件添加到导出的资源列表中去。
            this.m_arAllRelFieldsXmlFiles.add(sFieldInfoFilePath);
        }
        catch (Exception ex)
        {   
            throw new RuntimeException(I18NMessage.get(
                TemplateXmlGenerator.class, "TemplateXmlGenerator.label2",      //$NON-NLS-1$ 
                "序列化字段描述信息的xml失败![")     //$NON-NLS-1$ 
                + ex.getLocalizedMessage() + "}", 
                ex);
        }
    }

    private void makeAllTemplatesInfo()
    {
    	 // Declared outside the try so the error log can name the path; it is still null if the
    	 // failure happens before the path is obtained.
    	 String sTemplateInfoFilePath = null;
        try
        {
            m_oTemplateInfoEntities=m_oInfoEntityFinder.getTemplateEntities();
            sTemplateInfoFilePath = SourcePathHelper.getTemplateInfoFilePath();
            persistentEntities(m_oTemplateInfoEntities,sTemplateInfoFilePath);
            //将该序列化文件添加到导出的资源列表中去。
            this.m_arAllRelTemplatesXmlFiles.add(sTemplateInfoFilePath);
        }
        catch (Exception ex)
        {
            // Logged here before wrapping, unlike the other make* methods, which only rethrow.
            s_logger.error("failed to serialize mapping file!" + sTemplateInfoFilePath,ex);
            throw new RuntimeException(I18NMessage.get(
               TemplateXmlGenerator.class, "TemplateXmlGenerator.label3",      //$NON-NLS-1$ 
               "序列化模板描述信息的xml失败![")     //$NON-NLS-1$ 
               + ex.getLocalizedMessage() + "}", 
               ex);
        }
    }

    /**
     * 生成某个基准频道id所对应的站点下所有基准频道信息实体到xml文件
     * @param _nSiteId
     */
    private void makeBaseChannelInfo(int _nSiteId)
    {
        try
        {
            //得到基准频道的基础数据实体对象
            //注意，因为是基准频道的导出(包含了所有后代),所以只要调用getBaseChannelEntities()就行了，然后利用xml小框架进行序列化即可
            InfoEntities entities =this.m_oInfoEntityFinder.getBaseChannelEntities(_nSiteId);
            //序列化为xml文件
            String sCurrBaseChannelInfoFilePath = SourcePathHelper.getBaseChannelInfoFilePath(_nSiteId);
            // Any failure for one site stops the loop in makeAllBaseChannelInfo, so later sites
            // get no file.
            persistentEntities(entities,sCurrBaseChannelInfoFilePath);
            //将该序列化文件添加到导出的资源列表中去。
            this.m_arAllRelChannelsXmlFiles.add(sCurrBaseChannelInfoFilePath);
        }
        catch (Exception ex)
        {   
            throw new RuntimeException(I18NMessage.get(
                TemplateXmlGenerator.class, "TemplateXmlGenerator.label4",      //$NON-NLS-1$ 
                "序列化频道描述信息的xml失败![")     //$NON-NLS-1$ 
                + ex.getLocalizedMessage() + "}", 
                ex);
        }
    }

    /**
     * 将相应的InfoEntities的实体序列化为xml到文件系统中
     * 注意，文件的编码采用默认的GBK编码
     */
    private void persistentEntities(IXmlPersistentObject entities,String sCurrBaseChannelInfoFilePath)
            throws CMyException
    {
        //序列化为xml文件
        XmlObjectPersistentor objPersistentor = new XmlObjectPersistentor();
        // Every entity kind is written with the same mapping file from SourcePathHelper.
        objPersistentor.setMappingSrc(SourcePathHelper.getMappingFilePath());
        //首先自动创建这个基准频道的xml文件,编码采用默认的GBK
        CMyFile.writeFile(sCurrBaseChannelInfoFilePath,"",XML_ENCODING);
        // Writes into the empty file created just above, using the same GBK encoding.
        objPersistentor.updateInstance(entities,sCurrBaseChannelInfoFilePath,XML_ENCODING);

        // The guard avoids building the debug string when debug logging is off.
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("Has generated file[" + sCurrBaseChannelInfoFilePath + "] successfully");
        }
    }

    public ArrayList getAllRelChannelsXmlFiles()
    {
        if(this.m_arAllRelChannelsXmlFiles==null)
        {
            this.renderChannels();
        }
        return this.m_arAllRelChannelsXmlFiles;
    }

    public ArrayList getAllRelFieldsXmlFiles()
    {
        if(this.m_arAllRelFieldsXmlFiles==null)
        {
            this.renderFields();
        }
        return this.m_arAllRelFieldsXmlFiles;
    }

    public ArrayList getAllRelTemplatesXmlFiles()
    {
        if(this.m_arAllRelTemplatesXmlFiles == null)
        {
            this.renderTemplates();
        }
        return this.m_arAllRelTemplatesXmlFiles;
    }

    /**
     * zip the files to be exported
     */
    public static byte[] zipFiles(List arFiles) throws CMyException
    {
        // Returns null, not an empty array, when there is nothing to zip.
        if(arFiles==null || arFiles.size()==0)
            return null;
        
        CMyZip zip = new CMyZip();
        //Step1:get the uniqued file name of zip
        FilesMan oFilesMan = FilesMan.getFilesMan();
        // A fresh, unique zip path from FilesMan with prefix "ST" and extension "zip".
        String sZipFilePath = oFilesMan.getNextFilePathName("ST","zip");
        zip.setZipFileName(sZipFilePath);
        //Step2:copy the files exported into a new settings directory( moved )
        String sFormatedSettingFilesDir = SourcePathHelper.getFormatedSettingFilesDir(sZipFilePath);
        for(int i=0;i<arFiles.size();i++)
        {
            String sFile2Zip = (String)arFiles.get(i);
            // Files are moved, not copied, so they are gone from their original paths afterwards;
            // files with the same name map to the same destination.
            CMyFile.moveFile(sFile2Zip,sFormatedSettingFilesDir + CMyFile.extractFileName(sFile2Zip));
        }
        //Step3:zip the settings directory which is as the destination of file copying
        zip.addToZip(sFormatedSettingFilesDir);
        // done() completes the archive, which must happen before the bytes are read below.
        zip.done();
        //Step4:delete all the directory after finishing the zipping.( all the moved files have been deleted)
        CMyFile.deleteDir(sFormatedSettingFilesDir);
        // The zip file itself is not deleted here; its whole content is returned in memory.
        return CMyFile.readBytesFromFile(sZipFilePath);
    }
}
