package com.calbedor.components.common.publish.config;

import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.config.persistent.LaborResourceConfig;
import com.calbedor.components.common.publish.config.persistent.PublishDistributionConfig;
import com.calbedor.components.common.publish.config.persistent.PublishElementConfig;
import com.calbedor.components.common.publish.config.persistent.PublishServerConfig;
import com.calbedor.components.common.publish.config.persistent.TargetTypeConfig;
import com.calbedor.components.common.publish.config.persistent.TemplateParseConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 *  This class is to load from the config file.
 */
public class PublishServerConfigMapper implements IClearable {
    
	/**
	 * Class logger.
	 */
    private static final Logger logger = Logger.getLogger(PublishServerConfigMapper.class.getName());
	/*##################################### ATTRIBUTES ##########################################*/

    /**
     * The modal for loading batch contents.
     */
    private int m_nLoadBatchContentsModal = 1;
    
    /**
     * The page size for loading batch contents.
     */
    private int m_nLoadBatchContentsPageSize = 30;
    
    /**
     * Whether the publish directories are divided by date.
     */
    private boolean m_bDirDividedByDate = false;
    
    /**
     * Whether to publish in the root path.
     */
    private boolean m_bPublishInRootPath = false;
    
    /**
     * If the article page (detail page) is seperated to 5 1 style or not.
     */
    private boolean m_bDetailPageSeperateTo51Style = false;
    
    /**
     * The date format of the divided directories, as configured.
     */
    private String m_sDirDividedByDateFormat = null;

    /**
     * The date format of the divided directories, using the local file separator.
     */
    private String m_sDirDividedByDateFormatLocal = null;
    
    
    /**
     * Send the warning opinions if the file-to-be-publishing is not found.
     */
    private boolean m_bSendWarningIfFileNotFound = true;
    /**
     * Whether to ignore a target host that is not found.
     */
    private boolean m_bIgnoreIfHostNotFound = true;
    
    /**
	 * Whether the document is published to the homepage automatically when needed.
	 */
	private boolean m_bAutoPublishDocInHomeWhenNeeded = false;
	
    /**
     * Default encoding.
     */
    private String  m_sDefaultEncoding = null;

    /**
     * Contains the registered element types, keyed by the element type.
     */
    private HashMap m_hElementTypes;

    /**
     * Labour resource configuration.
     */
    private LaborResourceConfig m_oLaborResourceConfig = null;

    /**
     * Template parse configuration.
     */
    private TemplateParseConfig m_oTemplateParseConfig = null;

    /**
     * Contains the tag names attribute of which will be resourced.
     */
    private String[] m_arrTemplateTagsHavingSrc = null;

    /**
     * Contains the resource tag attribute names.
     */
    private String[] m_arrTemplateTagSrcAttributeNames = null;

    /**
     * The supported template extended names.
     */
    private String[] m_arrTemplateSupportedExts = null;

    /**
     * The supported template extended names for apd;
     */
    private String[] m_arrTemplateSupportedApdExts = null;

    /**
     * Tag formatters configurations.
     */
    private java.util.List m_listTagFormattersConfigs = null;

    /**
     * Publish distribution configuration.
     */
    private PublishDistributionConfig m_oDistributionConfig = null;

    /**
     * Contains the registered distribution target types, keyed by the upper-case name.
     */
    private Map m_hDistributionTargetTypes = null;
    
    /** Whether the configuration has been loaded.
     */
    private boolean m_bLoaded = false;

    /** 
     * Singleton class. 
     */
    private static PublishServerConfigMapper s_instance = new PublishServerConfigMapper();

    /*##################################### CONSTRUCTOR ##########################################*/

    /**
     * Constructor.
     */
    private PublishServerConfigMapper() {
		// Containers are created once and kept, so clear() can empty them in place and callers
		// holding them see the reload.
		this.m_hElementTypes = new HashMap(3);
		this.m_hDistributionTargetTypes = new HashMap(2);
		this.m_listTagFormattersConfigs = new ArrayList();
    }    
    
    /*##################################### INTERFACE METHODS ##########################################*/
    /**
     * Return the singleton instance, loading the configuration if needed.
     * @return The loaded instance.
     * @throws WCMException
     */
    public static PublishServerConfigMapper getInstance() throws WCMException {
    	// Double-checked loading: the unsynchronized check avoids locking once loaded, and the
    	// second check inside the lock stops a concurrent caller from loading twice.
    	if(!s_instance.isLoaded()){
	     	synchronized(s_instance){
	     		if(!s_instance.isLoaded()){
	     			s_instance.refresh();
	     		}
	     	}
     	}
     
         return s_instance;
    }
    
    /**
     * If the configuration file is loaded or not.
     * @return boolean	Return true if the configuration file is loaded; count false otherwise.
     */
    public boolean isLoaded(){
    	return this.m_bLoaded;
    }
        
     /**
     * Clear all containers.
     * @see org.aton.container.IClearable#clear()
     */
    public synchronized void clear() {
	logger.debug("to clear configuration...");
	this.m_hElementTypes.clear();
	if (this.m_hDistributionTargetTypes != null) this.m_hDistributionTargetTypes.clear();
	this.m_listTagFormattersConfigs.clear();
    }    
    
    /**
     * Reload the configuration.
     */
    public synchronized void refresh() throws WCMException {
	try {
	    clear();
	    // Kept false during loading so a failed reload leaves the instance marked unloaded and the
	    // next getInstance retries.
	    if(m_bLoaded) m_bLoaded = false;
	    // 1. public publish
		this.loadCommonPublishConfiguration();
	    
		// 2. define publish
		this.loadDefinedPublishConfiguration();
		
	    // Set only after both loading steps succeed; any failure is rethrown as error 12.
	    m_bLoaded = true;
	    logger.debug("publish server config has been loaded successfully!");
	    
	} catch (Exception ex) {
	    throw new WCMException(12,
				      "Failed to load from the config", ex);
	}
    }
    
    /**
     * Load the DefinedPublish config.
     */
    private void  loadDefinedPublishConfiguration() throws WCMException {
        // Every PublishServerConfig is merged in order; element types with the same type number
        // from a later config replace earlier ones.
        PublishServerConfig[] configs = this.getPublishServerConfig();
    	for(int i = 0; i < configs.length; i++){
	    PublishServerConfig config = configs[i];
	    	    
	    // folder + types
	    this.loadOneKindOfElementTypes(config.getFolderTypes(), "FolderTypes", true);
	    this.loadOneKindOfElementTypes(config.getContentTypes(), "ContentTypes", false);   

	    // Tag formatters from all configs are appended, not replaced, so the list grows across the
	    // configs of one load.
	    this.loadTagFormatters(config.getTagFormatters());
    	}
    }

    /**
     * @param _tagFormatters The tag formatter configurations to add.
     */
    private void loadTagFormatters(ArrayList _tagFormatters) {
    	if(_tagFormatters == null || _tagFormatters.size() == 0)
    	    return;
    	// clear() empties this list, so each refresh starts from no formatters.
    	this.m_listTagFormattersConfigs.addAll(_tagFormatters);	    
    }

    /**
     * Loading the CommonPublish configuration.
     */
    private void loadCommonPublishConfiguration() throws WCMException{
    	// Needs the CommonPublishServer config; if it is missing, a RuntimeException is thrown and
    	// refresh rethrows it as error 12.
    	PublishServerConfig commonConfig = this.getPublishServerConfig("CommonPublishServer");
    	this.m_nLoadBatchContentsModal = commonConfig.getLoadBatchContentsModal();
    	this.m_nLoadBatchContentsPageSize = commonConfig.getLoadBatchContentsPageSize();    
	    this.m_bPublishInRootPath = commonConfig.isPublishInRootPath();
	    this.m_bDetailPageSeperateTo51Style = commonConfig.isDetailPageSeperateTo51Style();
	    this.m_bDirDividedByDate = commonConfig.isDirDividedByDate();
	    // A null configured format would cause a NullPointerException at replace when date
	    // division is on.
	    if(this.m_bDirDividedByDate){
	    	this.m_sDirDividedByDateFormat = commonConfig.getDirDividedByDateFormat();
	    	
	    	// convert to the local format.
	    	char fileSperator = File.separatorChar;
	    	// Normalizes both separators to the platform one, e.g. "yyyy\\MM" becomes "yyyy/MM" on
	    	// Unix and "yyyy/MM" becomes "yyyy\\MM" on Windows.
	    	if(fileSperator == '/')
	    		this.m_sDirDividedByDateFormatLocal = this.m_sDirDividedByDateFormat.replace('\\', fileSperator);
	    	else
	    		this.m_sDirDividedByDateFormatLocal = this.m_sDirDividedByDateFormat.replace('/', fileSperator);
	    	
	    }else{
	    	this.m_sDirDividedByDateFormat = null;
	    	this.m_sDirDividedByDateFormatLocal = null;
	    }
	    
	    this.m_bSendWarningIfFileNotFound = commonConfig.isSendWarningIfFileNotFound();
	    this.m_bIgnoreIfHostNotFound = commonConfig.isIgnoreIfHostNotFound();
	    this.m_bAutoPublishDocInHomeWhenNeeded = commonConfig.isAutoPublishDocInHomeWhenNeeded();
	    this.m_sDefaultEncoding = commonConfig.getDefaultEncoding();
	    
	    this.m_oLaborResourceConfig = commonConfig.getLaborResource();
	    // Must be assigned before loadTemplateParseConfig, which checks this field rather than its
	    // argument.
	    this.m_oTemplateParseConfig = commonConfig.getTemplateParse();
	    
	    this.loadTemplateParseConfig(commonConfig.getTemplateParse());
	    this.m_oDistributionConfig = commonConfig.getPublishDistribution();
	    // A config without a publish distribution block causes a NullPointerException in
	    // loadDistributionConfig.
	    this.loadDistributionConfig(commonConfig.getPublishDistribution());
	    
    }

    /**
     * Return the first publish server config registered under the given id.
     * @throws RuntimeException if no such config exists.
     */
    private PublishServerConfig getPublishServerConfig(String _sConfigId){
		List configObjects;
    	logger.debug("to load publish server config...");
		configObjects = XMLConfigServer.getInstance().
			getConfigObjects(_sConfigId);
		
		// Only the first matching config object is used; more than one under the same id are
		// ignored.
		if(configObjects == null || configObjects.size() == 0) {
			throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class, "PublishServerConfigMapper.label1", "没有配置!"));
		}    		
		return (PublishServerConfig) configObjects.get(0);
	}
    
    /**
     * Return all registered publish server configs.
     * @throws RuntimeException if none exists.
     */
    private PublishServerConfig[] getPublishServerConfig(){
    	List configObjects;
        logger.debug("to load publish server config...");
        configObjects = XMLConfigServer.getInstance().
        getConfigObjects(PublishServerConfig.class);
                
        if(configObjects == null || configObjects.size() == 0) {
        	throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class, "PublishServerConfigMapper.label2", "没有关于发布属性的配置!"));
        }    
        
        PublishServerConfig[] result = new PublishServerConfig[configObjects.size()];
        for(int i = 0; i < result.length; i++)
        	result[i] = (PublishServerConfig)configObjects.get(i);
        return  result;
    }
    
    /**
     * Load an element config block.
     *
     * @param _subConfigs PublishElementConfig list
     * @param _sNodeName The config node name.
     * @param _bIsFolder If the node represents the informations of folder.
     */
    private void loadOneKindOfElementTypes
    (List _subConfigs, String _sNodeName, boolean _bIsFolder) throws WCMException {
	// A missing list is an error, while an empty list simply registers nothing.
	if (_subConfigs == null){
		String sElementName = _bIsFolder ? "FolderTypeConfig" : "ContentTypeConfig";
		throw new WCMException(152,
					  "config element of " + sElementName + " is not found!");
	}else if(_subConfigs.size() == 0){
		return;
	}
	
	try{
		for (int i = 0; i < _subConfigs.size(); i++) {
		    PublishElementType aFactorType = new PublishElementType();
		    aFactorType.fromConfigElement((PublishElementConfig)_subConfigs.get(i));
		    aFactorType.setIsFolder(_bIsFolder);
	
		    // Keyed by the type number taken from the bean, so two configured classes with the
		    // same type keep only the last one.
		    this.m_hElementTypes.put(new Integer(aFactorType.getType()), aFactorType);
		}
	}catch(Exception ex){
		throw new WCMException(150, 
				  				  "Failed to load the element types from XML element "
				  				  + _sNodeName, 
				  				  ex);
	}
    }
    
    /**
     * Load the template parse configuration.
     * @param _oConfig TemplatParseConfig bean instance.
     */
    private void loadTemplateParseConfig(TemplateParseConfig _oConfig){
    	logger.debug("to load template parse config ...");
    	// Each attribute is split only when present; a missing attribute leaves the array from the
    	// previous load unchanged rather than resetting it to null.
    	if(m_oTemplateParseConfig != null){
    		String sValue = _oConfig.getTagsHavingSrc();
    		if(sValue != null) 
    			m_arrTemplateTagsHavingSrc = CMyString.split(sValue, ",");
    		
    		sValue = _oConfig.getTagSrcAttributeNames();
    		if(sValue != null) 
    			m_arrTemplateTagSrcAttributeNames = CMyString.split(sValue, ",");
    		
    		sValue = _oConfig.getSupportedExts();
    		if(sValue != null) 
    			m_arrTemplateSupportedExts = CMyString.split(sValue, ",");

    		sValue = _oConfig.getSupportedApdExts();
    		if(sValue != null)
        		m_arrTemplateSupportedApdExts = CMyString.split(sValue, ",");
    	}
    }

    /**
     * This method will load automatically the distribution configuration.
     * @param _oDistributionConfig
     * @throws WCMException
     */
    private void loadDistributionConfig(PublishDistributionConfig _oDistributionConfig) throws WCMException{
    	logger.debug("to load distribution config ...");
		List targetTypeConfigs = _oDistributionConfig.getTargetTypes();
		// Target type names are stored in upper case, which lets
		// lookupDistributionTargetTypeByName match any case; a repeated name keeps the last entry.
		if(targetTypeConfigs != null){
			for(int i = 0; i < targetTypeConfigs.size(); i ++){
				PublishDistributionTargetType type = new PublishDistributionTargetType();
				type.fromConfigElement((TargetTypeConfig)targetTypeConfigs.get(i));
				
				this.m_hDistributionTargetTypes.put(type.getName().toUpperCase(), type);
			}
		}
 	} 
    
    
	/*##################################### RUNTIME MACRO METHODS ##########################################*/
	public static boolean isDirDividedByDate() throws WCMException{
		// Each of these accessors triggers loading on first use and may throw WCMException if that
		// fails.
		return PublishServerConfigMapper.getInstance()
			.m_bDirDividedByDate;
	}
	
	public static boolean isPublishInRootPath() throws WCMException{
		return PublishServerConfigMapper.getInstance()
			.m_bPublishInRootPath;
	}
	
	public static boolean isDetailPageSeperateTo51Style() throws WCMException{
		return PublishServerConfigMapper.getInstance()
			.m_bDetailPageSeperateTo51Style;
	}

	/**
	 * Get the modal for loading contents.
	 * @return	The modal for loading contents.
	 * @see com.calbedor.components.common.publish.config.persistent.PublishServerConfig
	 */
	public static int getLoadBatchContentsModal() throws WCMException{
		return PublishServerConfigMapper.getInstance()
			.m_nLoadBatchContentsModal;
	}

	public static int getLoadBatchContentsPageSize() throws WCMException{
		return PublishServerConfigMapper.getInstance()
			.m_nLoadBatchContentsPageSize;
	}

	/**
	 * With true, the format uses the local file separator; both are null when date division is
	 * off.
	 */
	public static String getDirDividedByDateFormat(boolean _bLocalFileSystemFormat) throws WCMException{
	    if(_bLocalFileSystemFormat)
			return PublishServerConfigMapper.getInstance()
				.m_sDirDividedByDateFormatLocal;
	    
		return PublishServerConfigMapper.getInstance()
			.m_sDirDividedByDateFormat;	    
	}	

	public static boolean isSendWarningIfFileNotFound() throws WCMException{
	    return PublishServerConfigMapper.getInstance().m_bSendWarningIfFileNotFound;	    
	}	

	public static boolean isIgnoreIfHostNotFound() throws WCMException{
		return PublishServerConfigMapper.getInstance().m_bIgnoreIfHostNotFound;
	}
	public static boolean isAutoPublishDocInHomeWhenNeeded() throws WCMException{
		return PublishServerConfigMapper.getInstance().m_bAutoPublishDocInHomeWhenNeeded;
	}

	public static String getDefaultEncoding()throws WCMException{
		return PublishServerConfigMapper.getInstance().m_sDefaultEncoding;
	}
	
    /**
     * Return the publish element type according to the given type.
     *
     * @param _nType The element type;
     */
    public static PublishElementType getElementType(int _nType) throws WCMException {
	// Returns null for an unregistered type number.
	return (PublishElementType)PublishServerConfigMapper.getInstance().m_hElementTypes.get(new Integer(_nType));
    }	
    
    /**
     * Return the LaborResourceConfig.
     * @return LaborResourceConfig	Return the labour resource configuration.
     */
    public static LaborResourceConfig getLaborResourceConfig() throws WCMException{
		return PublishServerConfigMapper.getInstance().m_oLaborResourceConfig;
    }

	/**
	 * Return the TemplateParseConfig.
	 * @return TemplateParseConfig The template parse configuration.
	 */
    public static TemplateParseConfig getTemplateParseConfig() throws WCMException {
    	return PublishServerConfigMapper.getInstance().m_oTemplateParseConfig;
    }

    /**
     * Return a array contains the supported tag name attribute of which will be resourced.
     *
     * @return String[] The supported tag names.
     */
    public static String[] getTemplateTagsHavingSrc() throws WCMException {
	// These arrays are null when the attribute was absent from the template parse config.
	return PublishServerConfigMapper.getInstance().m_arrTemplateTagsHavingSrc;
    }

    /**
     * Return a array of the supported tag attribute names.
     *
     * @return String[] The supported tag attribute names.
     */
    public static String[] getTemplateTagSrcAttributeNames() throws WCMException {
	return PublishServerConfigMapper.getInstance().m_arrTemplateTagSrcAttributeNames;
    }

    /**
     * Return a array of the supported template extended names.
     *
     * @return String[] The supported template extended names.
     */
    public static String[] getTemplateSupportedExts() throws WCMException {
	return PublishServerConfigMapper.getInstance().m_arrTemplateSupportedExts;
    }

    /**
     * Return a array of the supported template extended names in APD prj.
     *
     * @return String[] The supported template extended names.
     */
    public static String[] getTemplateSupportedApdExts() throws WCMException {
	return PublishServerConfigMapper.getInstance().m_arrTemplateSupportedApdExts;
    }

    /**
     * Returns the live internal list, so changes made by callers affect later reads.
     */
    public static java.util.List getTagFormattersConfigs() throws WCMException{
    	return PublishServerConfigMapper.getInstance().
    		m_listTagFormattersConfigs;
    }
    
    /**
     * Return the DistributionConfig.
     *
     * @return DistributionConfig
     */
    public static PublishDistributionConfig getDistributionConfig() throws WCMException{
	return PublishServerConfigMapper.getInstance().m_oDistributionConfig;
    }

    /**
     * Return the registered target types.
     *
     * @return Map
     */
    public static Map getDistributionTargetTypes() throws WCMException{
		// Returns the live internal map keyed by upper-case name.
		return PublishServerConfigMapper.getInstance().m_hDistributionTargetTypes;
    }
    
    /**
     * Return the distribution target type object of the given name.
     *
     * @return PublishDistributionTargetType
     */
    public static PublishDistributionTargetType lookupDistributionTargetTypeByName(String _sName) throws WCMException {
    	// Null or blank names give null without loading; otherwise the trimmed name is matched
    	// case-insensitively.
    	if(_sName == null || (_sName = _sName.trim()).length() == 0)
    		return null;
    	
    	return (PublishDistributionTargetType) 
    			PublishServerConfigMapper.getInstance().m_hDistributionTargetTypes.get(_sName.toUpperCase());
    }
    
    /**
     * The publish server id.
     */
    private static String m_sPublishSrvId;

    public static String getPublishSrvId() {
	return m_sPublishSrvId;
    }

    /**
     * Set the publish server id and reload the configuration.
     *
     * @param publishSrvId
     *
     * @throws RuntimeException
     * @see com.calbedor.components.common.publish.config.persistent.PublishServerConfig
     */
    public static void setPublishSrvId(String publishSrvId)  {
	// The id is stored before the reload and stays set even if the reload fails.
	m_sPublishSrvId = publishSrvId;
	try{
	    // getInstance may already load the configuration, in which case refresh loads it a second
	    // time.
	    PublishServerConfigMapper.getInstance().refresh();
	}catch(WCMException ex){
		throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class, "PublishServerConfigMapper.label3", "试图读取[") + publishSrvId + I18NMessage.get(PublishServerConfigMapper.class, "PublishServerConfigMapper.label4", "]配置信息时出错") + ex.getMessage(), ex);
	}
    }
   
   /*################################# 命名规则 ################################*/
   
   
   public static FileNamedStyle getDetailFileNamedStyle(String _sFileNamedStyleId){
		// Read from the config server on each call with no caching; a missing id throws a
		// RuntimeException, and only the first match is returned.
		List configObjects;
		configObjects = XMLConfigServer.getInstance().
				getConfigObjects(_sFileNamedStyleId);
		
		if(configObjects == null || configObjects.size() == 0) {
			throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class, "PublishServerConfigMapper.label5", "在没有找到关联到[") + _sFileNamedStyleId + I18NMessage.get(PublishServerConfigMapper.class, "PublishServerConfigMapper.label6", "]关于发布文件命名的配置设置!"));
		}    
		
		FileNamedStyle result = (FileNamedStyle)configObjects.get(0);
	    return result;
	}
   
   /**
	 * @return The common detail file named style.
	 */
	public static FileNamedStyle getDetailFileNamedStyle(){
		return PublishServerConfigMapper.getDetailFileNamedStyle("CommonFileNamedStyle");	   
	}    
	

}
