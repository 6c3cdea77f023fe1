package com.calbedor.template.domain;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.support.file.FilesMan;

import java.io.File;

/**
 * 源路径管理类。实际上则是对配置文件的路径的管理
 */
public class SourcePathHelper
{
    /**
     * Filled on the first call to getTemplatePackageDir and reused afterwards. Concurrent first
     * calls can each compute it, but they compute the same string.
     */
    private static String s_sAppRootPath = null;

    private static final String FILENAME_MAPPING          = "channel_mapping.xml";

    private static final String FILENAME_SITEINFO         = "wcm_websites.xml";

    private static final String FILENAME_BASECHANNELINFO  = "channels_of_site";

    private static final String FILENAME_FIELDINFO        = "wcm_fields.xml";

    private static final String FILENAME_FIELDINFO_MOCK   = "wcm_fields_mock.xml";

    private static final String FILENAME_FIELDMAPPING_MOCK= "field_mapping_mock.xml";

    private static final String FILENAME_TEMPLATEINFO     = "wcm_templates.xml";

    private static final String DIRNAME_SETTINGS          = "wcmsetting";

    public static String getTemplatePackageDir( )
    {
        if (s_sAppRootPath == null)
        {
            String sClassName = SourcePathHelper.class.getName( );

            // The package part of this class's name is appended as one directory name, with its
            // dots kept. For example, com.calbedor.template.domain.SourcePathHelper gives <config
            // root>com.calbedor.template.domain plus a separator.
            int nPos = sClassName.lastIndexOf('.');
            s_sAppRootPath = ConfigConstants.getConfigRootPath( ) 
                                + sClassName.substring(0, nPos) + File.separator;
        }
        return s_sAppRootPath;
    }
    
    /**
     * Get the mapping file
     * @return The full qualified path file name of the mapping file
     */
    public static String getMappingFilePath( )
    {
        // Mapping files are read from the package directory. Generated XML files go to the
        // temporary directory instead.
        return getTemplatePackageDir( ) + FILENAME_MAPPING;
    }
    
    /**
     * 字段的映射文件的路径:field_mapping_mock.xml
     */
    public static String getFieldMockMappingFilePath( )
    {
    	return getTemplatePackageDir( ) + FILENAME_FIELDMAPPING_MOCK;
    }
    
    public static String getMockFieldInfoFilePath( )
    {
    	return getTemplatePackageDir( ) + FILENAME_FIELDINFO_MOCK;
    }
    /**
     * Get the temporary file path for storing the site info XML.
     * This site info XML file will be finally zipped into the zip file of template package.
     */
    public static String getSiteInfoFilePath( )
    {
        return getTemplateTemporaryDir( ) + FILENAME_SITEINFO;
    }

    /**
     * @param _nSiteId  The site's ID
     */
    public static String getBaseChannelInfoFilePath(int _nSiteId)
    {
        // For site 12 the file name is channels_of_site_12.xml, so each site gets its own file in
        // the same call's directory.
        return getTemplateTemporaryDir( ) + FILENAME_BASECHANNELINFO +  "_" +_nSiteId+".xml";
    }

    /**
     * BaseField's info including the tag and field info
     */
    public static String getFieldInfoFilePath( )
    {
        return getTemplateTemporaryDir( ) + FILENAME_FIELDINFO;
    }

    public static String getTemplateInfoFilePath()
    {
        return getTemplateTemporaryDir( ) + FILENAME_TEMPLATEINFO;
    }
    
    /**
     * Every call requests a new "ST"/"zip" file name from FilesMan and maps it with 0. Paths
     * returned by separate getter calls are therefore not shown to share one directory.
     */
    private static String getTemplateTemporaryDir()
    {
        try
        {
            FilesMan oFilesMan = FilesMan.getFilesMan();
            return oFilesMan.mapFilePath(
                        oFilesMan.getNextFilePathName("ST", "zip"),
                        0);
        }
        catch (WCMException ex)
        {
            // The WCMException is not chained, so its message and stack are lost. Every caller of
            // the path getters gets this unchecked exception.
            throw new RuntimeException("Failed to get the system temporary file directory!");
        }
    }
    
    /**
     * Get the right settings file directory
     * @param _sUploadedFilePath    The zip file path(relative system root path)
     */
    public static String getFormatedSettingFilesDir( String _sUploadedFilePath )
    {
        // The settings directory is the mapped directory of the given zip path plus "wcmsetting"
        // and a separator. zipFiles moves the exported files into it.
        try
        {
            FilesMan oFilesMan = FilesMan.getFilesMan();
            return oFilesMan.mapFilePath(_sUploadedFilePath, 0) 
                                    + DIRNAME_SETTINGS + File.separator;
        }
        catch (WCMException ex)
        {
            throw new RuntimeException("Failed to get the system temporary file directory!");
        }   
    }
}
