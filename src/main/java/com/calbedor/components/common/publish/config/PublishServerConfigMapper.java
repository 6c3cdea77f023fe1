/*
 * Holds one process-wide set of publish settings read from XMLConfigServer. getInstance loads it
 * lazily through refresh, and every static getter goes through getInstance, so the first getter
 * call may trigger the load and its WCMException. refresh empties the collections, reads the
 * scalar settings, template parse lists and distribution target types from the
 * "CommonPublishServer" config, then reads element types and tag formatters from every
 * PublishServerConfig. setPublishSrvId stores an id and forces a reload. The element-type map,
 * target-type map and formatter list handed out by the getters are the live objects that clear()
 * empties.
 */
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
 * 读取配置信息,及部分公用的方法
 * 一般而言,在CMS启动加载的时候加载该类
 */
public class PublishServerConfigMapper implements IClearable {

    private static final Logger logger = Logger.getLogger(PublishServerConfigMapper.class.getName());

    /**
     * 批量加载内容时使用的模式
     */
    private int m_nLoadBatchContentsModal = 1;
    /**
     * Defaults such as this one hold only until the first load, which overwrites them from the
     * common config.
     */
    private int m_nLoadBatchContentsPageSize = 30;

    /**
     * 是否根据时间来构建存放文件的目录
     */
    private boolean m_bDirDividedByDate = false;
    /**
     * 是否按照5.1的风格，直接存放到根路径下
     */
    private boolean m_bPublishInRootPath = false;
    /**
     * 是否按照5.1的风格，每条信息构成一个静态文件，采用如index_i.htm格式
     */
    private boolean m_bDetailPageSeperateTo51Style = false;
    /**
     * 目录按照时间格式化的格式
     * 用日期格式明确标记的，如yyyy-MM-dd表示目录按照年、月、日时间有序组织(如2005-01-09)
     */
    private String m_sDirDividedByDateFormat = null;
    /**
     * 当前使用的文件目录分隔符下格式化的目录
     */
    private String m_sDirDividedByDateFormatLocal = null;
    /**
     * 是否在发布过程中，发生文件找不到的情况下，发送信息警告信息
     */
    private boolean m_bSendWarningIfFileNotFound = true;
    /**
     * 是否在发布过程中，找不到主机的情况下忽略
     */
    private boolean m_bIgnoreIfHostNotFound = true;
    /**
     * 当文档栏目的首页都没有发布到服务器上时，是否自动地发布文档栏目的首页到服务器，默认为否
     */
    private boolean m_bAutoPublishDocInHomeWhenNeeded = false;
    /**
     * 默认的编码，如果为null表示不设置
     */
    private String m_sDefaultEncoding = null;
    /**
     * IPublishElement的集合
     */
    private HashMap m_hElementTypes;

    /**
     * Stored exactly as the common config returns it; nothing here reads or validates it.
     */
    private LaborResourceConfig m_oLaborResourceConfig = null;

    /**
     * 模板页面解析配置
     */
    private TemplateParseConfig m_oTemplateParseConfig = null;
    /**
     * 比如Script Link Form Return
     */
    private String[] m_arrTemplateTagsHavingSrc = null;
    /**
     * only src
     */
    private String[] m_arrTemplateTagSrcAttributeNames = null;
    /**
     * 直接拷贝的文件扩展名,如*.gif, *.tif
     */
    private String[] m_arrTemplateSupportedExts = null;
    /**
     * 不支持的扩展名(报警)
     */
    private String[] m_arrTemplateSupportedApdExts = null;

    /**
    *  格式化类的配置信息
    */
    private List m_listTagFormattersConfigs = null;

    /**
     * 发布/分发的配置对象
     */
    private PublishDistributionConfig m_oDistributionConfig = null;
    /**
     * 发布/分发的目标类型用来加载自定义的类型， Ope/Forum/Txt..
     */
    private Map m_hDistributionTargetTypes = null;

    /**
     * 配置信息是否已经加载
     */
    private boolean m_bLoaded = false;

    /**
     * Created eagerly when the class initialises, but the constructor reads no configuration;
     * loading waits for the first getInstance call.
     */
    private static PublishServerConfigMapper s_instance = new PublishServerConfigMapper();

    /**
     * 当前实例化到的发布对象
     */
    private static String m_sPublishSrvId;

    /**
     * 构造函数，类的初始化包括对于ArrayList等对象
     */
    private PublishServerConfigMapper() {
        // The collections are created once here and are only emptied afterwards, which lets
        // clear() call methods on them without null checks.
        m_hElementTypes = new HashMap(3);
        m_hDistributionTargetTypes = new HashMap(2);
        m_listTagFormattersConfigs = new ArrayList();
    }

    /**
     * 获取该类的实例，类的实例只有一个
     *
     * @return PublishServerConfigMapper
     * @throws WCMException
     */
    public static PublishServerConfigMapper getInstance()
        throws WCMException {
        // The unlocked check keeps loaded-state calls cheap; the second check under the lock means
        // that when several threads find the config unloaded, only the first one runs refresh.
        if (!s_instance.isLoaded()) {
            synchronized (s_instance) {
                if (!s_instance.isLoaded()) {
                    s_instance.refresh();
                }
            }
        }
        return s_instance;
    }

    /**
     * 该类配置信息是否已经加载
     *
     * @return boolean
     */
    public boolean isLoaded() {
        return m_bLoaded;
    }

    /**
     * 清空数据
     */
    public synchronized void clear() {
        // This is the IClearable hook, and refresh also calls it before each reload.
        logger.debug("to clear configuration...");
        m_hElementTypes.clear();
        // Only the two maps and the formatter list are emptied; scalar settings keep their old
        // values until the reload overwrites them.
        if (m_hDistributionTargetTypes != null) {
            m_hDistributionTargetTypes.clear();
        }
        m_listTagFormattersConfigs.clear();
    }

    /**
     * 刷新配置文件
     *
     * @throws WCMException
     */
    public synchronized void refresh() throws WCMException {
        try {
            clear();
            // The flag stays false until both loads finish, so a load that throws leaves
            // isLoaded() false and the next getInstance call tries again.
            if (m_bLoaded) {
                m_bLoaded = false;
            }
            // Common settings load first, then the per-server element types and formatters; any
            // exception from either, including the RuntimeException for missing config, is
            // rethrown as code 12.
            loadCommonPublishConfiguration();
            loadDefinedPublishConfiguration();
            m_bLoaded = true;
            logger.debug("publish server config has been loaded successfully!");
        } catch (Exception e) {
            throw new WCMException(12, "Failed to load from the config", e);
        }
    }

    /**
     * 读取元素类型的配置，IPublishElement的实现类及其配置信息
     *
     * @throws WCMException
     */
    private void loadDefinedPublishConfiguration()
        throws WCMException {
        // This takes every PublishServerConfig object registered under the class, not only the
        // common one.
        PublishServerConfig[] publishServerConfig = getPublishServerConfig();
        for (int i = 0; i < publishServerConfig.length; i++) {
            PublishServerConfig publishServerConfigTemp = publishServerConfig[i];
            // Folder and content types share one map keyed by type number, so a later entry with
            // the same number replaces an earlier one, whether it comes from a later config or
            // from the content list.
            loadOneKindOfElementTypes(publishServerConfigTemp.getFolderTypes(),
                                      "FolderTypes", true);
            loadOneKindOfElementTypes(publishServerConfigTemp.getContentTypes(),
                                      "ContentTypes", false);
            loadTagFormatters(publishServerConfigTemp.getTagFormatters());
        }
    }

    /**
     * 加载格式化类的配置信息，可以配置多个
     * @param listTagFormattersConfigs ArrayList 元素为TagFormatterConfig对象
     */
    private void loadTagFormatters(ArrayList listTagFormattersConfigs) {
        if (listTagFormattersConfigs == null ||
            listTagFormattersConfigs.size() == 0) {
            return;
        }
        // clear() empties this list, so each refresh starts from no formatters.
        m_listTagFormattersConfigs.addAll(listTagFormattersConfigs);
    }

    /**
     * 公共配置的初始化
     *
     * @throws WCMException
     */
    private void loadCommonPublishConfiguration() throws WCMException {
        PublishServerConfig publishServerConfig = getPublishServerConfig(
            "CommonPublishServer");

        m_nLoadBatchContentsModal = publishServerConfig.
            getLoadBatchContentsModal();
        m_nLoadBatchContentsPageSize = publishServerConfig.
            getLoadBatchContentsPageSize();
        m_bPublishInRootPath = publishServerConfig.
            isPublishInRootPath();
        m_bDetailPageSeperateTo51Style = publishServerConfig.
            isDetailPageSeperateTo51Style();
        m_bDirDividedByDate = publishServerConfig.
            isDirDividedByDate();
        // Both format strings are reset to null when date division is off, so
        // getDirDividedByDateFormat returns null in that case.
        if (m_bDirDividedByDate) {
            m_sDirDividedByDateFormat = publishServerConfig.
                getDirDividedByDateFormat();
            //将目录格式化的'/'或者'\'统一成当前文件目录的分隔符
            char cSystemSeperatorChar = File.separatorChar;
            // On a '/' system, "yyyy\MM\dd" becomes "yyyy/MM/dd"; on a '\\' system, "yyyy/MM/dd"
            // becomes "yyyy\MM\dd". The unconverted string stays in m_sDirDividedByDateFormat.
            if (cSystemSeperatorChar == '/') {
                m_sDirDividedByDateFormatLocal = m_sDirDividedByDateFormat.
                    replace('\\',
                            cSystemSeperatorChar);
            } else {
                m_sDirDividedByDateFormatLocal = m_sDirDividedByDateFormat.
                    replace('/', cSystemSeperatorChar);
            }
        } else {
            m_sDirDividedByDateFormat = null;
            m_sDirDividedByDateFormatLocal = null;
        }
        m_bSendWarningIfFileNotFound = publishServerConfig.
            isSendWarningIfFileNotFound();
        m_bIgnoreIfHostNotFound = publishServerConfig.
        	isIgnoreIfHostNotFound();
        m_bAutoPublishDocInHomeWhenNeeded = publishServerConfig.
            isAutoPublishDocInHomeWhenNeeded();
        m_sDefaultEncoding = publishServerConfig.getDefaultEncoding();

        m_oLaborResourceConfig = publishServerConfig.getLaborResource();

        // The field has to be set before the next call, because loadTemplateParseConfig tests this
        // field rather than its argument.
        m_oTemplateParseConfig = publishServerConfig.getTemplateParse();

        // clear() does not reset the four template arrays, so a missing template section or a
        // missing attribute leaves whatever the previous load put there.
        loadTemplateParseConfig(publishServerConfig.getTemplateParse());

        m_oDistributionConfig = publishServerConfig.getPublishDistribution();
        // Target types go into the map that clear() has just emptied, keyed by their upper-cased
        // names.
        loadDistributionConfig(publishServerConfig.getPublishDistribution());
    }

    /**
     * 从配置文件，获取某个PublishServerConfig
     *
     * @return PublishServerConfig
     * @throws RuntimeException 没有找到配置时
     */
    private PublishServerConfig getPublishServerConfig(String configName) {
        logger.debug("to load publish server config...");
        // Only the first object registered under the name is used; any further entries are
        // ignored.
        List publishServerConfigs = XMLConfigServer.getInstance().getConfigObjects(configName);
        if (null == publishServerConfigs || publishServerConfigs.size() ==0){
            // The message is looked up by key, with the given default text used as the fallback.
            throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class,
            "PublishServerConfigMapper.label1", "\u6ca1\u6709\u914d\u7f6e!"));
        }else{
        	return  (PublishServerConfig)publishServerConfigs.get(0);
        }     
    }
    
    private PublishServerConfig[] getPublishServerConfig() {
        logger.debug("to load publish server config...");

        // The lookup here is by type rather than by name, and the objects are copied into an array
        // in list order.
        List ls = XMLConfigServer.getInstance().getConfigObjects(PublishServerConfig.class);
        if (null == ls || ls.size() ==0){
            throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class,
            "PublishServerConfigMapper.label2", "\u6ca1\u6709\u5173\u4e8e\u53d1\u5e03\u5c5e\u6027\u7684\u914d\u7f6e!"));
        }else{
        	PublishServerConfig[] publishServerConfigs = new PublishServerConfig[ls.size()];
       	 	for(int i = 0;i < publishServerConfigs.length;i++){
    		publishServerConfigs[i] = (PublishServerConfig)ls.get(i);
       	 	}
       	 	return publishServerConfigs;
        }       
    }

    /**
     * 加载某种内容类型
     *
     * @param xmlElementName String
     * @param bIsFolder boolean 如果true表示是FolderType，否则为ContentType
     * @throws WCMException
     */
    private void loadOneKindOfElementTypes(List elementconfigs,
    									   String xmlElementName,
                                           boolean bIsFolder) throws
        WCMException {

        // A null list is treated as a missing section and fails with code 152, while an empty list
        // simply adds nothing.
        if (elementconfigs == null) {
            String tagName = null;
            tagName = (bIsFolder)?("FolderTypeConfig"):("ContentTypeConfig");
            throw new WCMException(152,
                                   "config element of " + tagName + " is not found!");
        }

        int nCount = elementconfigs.size();
        if (nCount == 0) {
            return;
        }

        // 添加元素
        PublishElementType element;

        try {
            for (int i = 0; i < nCount; i++) {
                element = new PublishElementType();
                // fromConfigElement creates an instance of the configured bean class to learn its
                // type number, so every listed class must be instantiable at load time.
                element.fromConfigElement((PublishElementConfig) elementconfigs.get(i));
                // The folder flag is set after fromConfigElement because that method does not set
                // it.
                element.setIsFolder(bIsFolder);
                // The map key is the type number reported by the bean, not anything written in the
                // config entry.
                m_hElementTypes.put(new Integer(element.getType()), element);
            }
        } catch (Exception e) {
            throw new WCMException(150,
                                   "Failed to load the element types from XML element " + xmlElementName, e);
        }
    }

    /**
     * Load configuration of template tags to be replaced.
     *
     * @param config TemplateParseConfig 模板解析配置对象
     */
    private void loadTemplateParseConfig(TemplateParseConfig  config) {
        logger.debug("to load template parse config ...");
        // Each comma-separated attribute is split into its own array; an attribute that is null
        // leaves its array unchanged.
        if (m_oTemplateParseConfig != null){
            String strTagNames = config.
                getTagsHavingSrc();
            if (strTagNames != null) {
                m_arrTemplateTagsHavingSrc = CMyString.split(strTagNames, ",");
            }

            String strSrcAttributes = config.
                getTagSrcAttributeNames();
            if (strSrcAttributes != null) {
                m_arrTemplateTagSrcAttributeNames = CMyString.
                    split(strSrcAttributes, ",");
            }

            strTagNames = config.getSupportedExts();
            if (strTagNames != null) {
                m_arrTemplateSupportedExts = CMyString.split(strTagNames, ",");
            }

            strTagNames = config.getSupportedApdExts();
            if (strTagNames != null) {
                m_arrTemplateSupportedApdExts = CMyString.split(strTagNames,
                    ",");
            }

        }
    }

    /**
     * load Distribution target type configuration
     * @param oDistributionConfig PublishDistributionConfig
     */
    private void loadDistributionConfig(PublishDistributionConfig oDistributionConfig) throws
        WCMException {
        logger.debug("to load distribution config ...");
        List configTargetTypes = oDistributionConfig.
            getTargetTypes();
        if (configTargetTypes != null) {
            PublishDistributionTargetType oTargetType;
            for (int i = 0; i < configTargetTypes.size(); i++) {
                oTargetType = new PublishDistributionTargetType();
                oTargetType.fromConfigElement((TargetTypeConfig) configTargetTypes.get(i));
                // Keys are upper-cased here and lookups upper-case too, so "txt" and "TXT" find
                // the same entry; a later target with the same name replaces the earlier one.
                m_hDistributionTargetTypes.put(oTargetType.getName().toUpperCase(),
                                               oTargetType);
            }
        }
    }

    
    /**
     * 是否根据时间来构建存放文件的目录
     *
     * @return boolean
     * @throws WCMException
     */
    public static boolean isDirDividedByDate() throws WCMException {
        // Like every static getter below, this goes through getInstance, which may load the whole
        // configuration first and can throw WCMException.
        return getInstance().m_bDirDividedByDate;
    }

    /**
     * 发布在根目录下
     * @return boolean
     * @throws WCMException
     */
    public static boolean isPublishInRootPath() throws WCMException {
        return getInstance().m_bPublishInRootPath;
    }

    /**
     * 详细页面是否按照5.1风格被分隔为独立的文件
     * @return boolean
     * @throws WCMException
     */
    public static boolean isDetailPageSeperateTo51Style() throws WCMException {
        return getInstance().m_bDetailPageSeperateTo51Style;
    }

    /**
     * @return 批量加载内容时使用的模式，默认1
     * @throws WCMException
     */
    public static int getLoadBatchContentsModal() throws WCMException {
        return getInstance().m_nLoadBatchContentsModal;
    }

    public static int getLoadBatchContentsPageSize() throws WCMException {
        return getInstance().m_nLoadBatchContentsPageSize;
    }

    /**
     * 目录按照时间格式化的格式, 用日期格式明确标记的，如 yyyy-MM-dd表示目录按照年、月、日时间有序组织(如2005-01-09)。
     * 如果为null，表示目录不根据时间来按层次构建。
     *
     * @param bLocal boolean 是否是当前系统使用的文件分隔符格式化的路径
     */
    public static String getDirDividedByDateFormat(boolean bLocal) throws
        WCMException {
        // With bLocal true the separators have already been converted to File.separatorChar; with
        // false the format comes back exactly as configured.
        if (bLocal) {
            return getInstance().m_sDirDividedByDateFormatLocal;
        } else {
            return getInstance().m_sDirDividedByDateFormat;
        }
    }

    /**
     * @return 如果发布的时候文件找不到，是否发送信息警告信息，默认为true
     * @throws WCMException
     */
    public static boolean isSendWarningIfFileNotFound() throws WCMException {
        return getInstance().m_bSendWarningIfFileNotFound;
    }

    /**
     * @return 如果发布的时候没有找到主机名，则发布操作无效, 默认为true
     * @throws WCMException
     */
	public static boolean isIgnoreIfHostNotFound() throws WCMException {
		return getInstance().m_bIgnoreIfHostNotFound;
	}

	/**
	 * @return 当文档栏目的首页都没有发布到服务器上时，是否自动地发布文档栏目的首页到服务器,默认为否
	 * @throws WCMException
	 */
	public static boolean isAutoPublishDocInHomeWhenNeeded() throws WCMException {
		return getInstance().m_bAutoPublishDocInHomeWhenNeeded;
	}

	/**
	 * 获取默认元素的编码
	 * @return String 默认元素的编码(如GB2312),如果为null表示不设置
	 * @throws WCMException
	 */
	public static String getDefaultEncoding() throws WCMException {
		return getInstance().m_sDefaultEncoding;
	}

	/**
	 * 根据元素的类型获取PublishElementType
	 * @param nType int
	 * @return PublishElementType
	 * @throws WCMException
	 */
	public static PublishElementType getElementType(int nType) throws
			WCMException {
		// Returns null for a type number that no folder or content entry declared.
		return (PublishElementType) getInstance().m_hElementTypes.get(new Integer
				(nType));
	}

	/**
	 * 获得间接人力资源管理的配置信息, 间接人力资源类似作者机构
	 * @return LaborResourceConfig
	 * @throws WCMException
	 */
	public static LaborResourceConfig getLaborResourceConfig() throws WCMException {
		return getInstance().m_oLaborResourceConfig;
	}

	/**
	 * 获得模板页面解析配置
	 * @return TemplateParseConfig
	 * @throws WCMException
	 */
	public static TemplateParseConfig getTemplateParseConfig() throws WCMException {
		return getInstance().m_oTemplateParseConfig;
	}

	/**
	 * 获得要替换的模板标记 比如src, herf
	 * @return String[]
	 * @throws WCMException
	 */
	public static String[] getTemplateTagsHavingSrc() throws WCMException {
		return getInstance().m_arrTemplateTagsHavingSrc;
	}

	/**
	 * 获得模板标记的属性
	 * @return String[]
	 * @throws WCMException
	 */
	public static String[] getTemplateTagSrcAttributeNames() throws WCMException {
		return getInstance().m_arrTemplateTagSrcAttributeNames;
	}

	/**
	 * 获得直接支持的扩展名
	 * @return String[]
	 * @throws WCMException
	 */
	public static String[] getTemplateSupportedExts() throws WCMException {
		return getInstance().m_arrTemplateSupportedExts;
	}

	/**
	 * 获得支持的修改后的扩展名
	 * @return String[]
	 * @throws WCMException
	 */
	public static String[] getTemplateSupportedApdExts() throws WCMException {
		return getInstance().m_arrTemplateSupportedApdExts;
	}

    /*
     * 获取格式化类的配置定义，对于栏目标题/发布开始日等系统参数修改的支持
     * @return List 每个元素都是TagFormatterConfig对象
     */
    public static List getTagFormattersConfigs() throws WCMException{
        // Callers receive the live list that clear() empties on every refresh, not a snapshot.
        return getInstance().m_listTagFormattersConfigs;
    }

    /**
     * 获取发布/分发的配置对象
     * 包括分发的目标类型配置，每个目标类型的class对象等
     * @return PublishDistributionConfig
     * @throws WCMException
     */
    public static PublishDistributionConfig getDistributionConfig() throws WCMException{
        return getInstance().m_oDistributionConfig;
    }

    /**
     * 获取发布/分发的目标类型集合
     * 每个元素为PublishDistributionTargetType的实例
     * @return Map
     * @throws WCMException
     */
    public static Map getDistributionTargetTypes()
        throws WCMException {
        // The live map is returned, keyed by upper-cased target names; use
        // lookupDistributionTargetTypeByName for case-insensitive access.
        return getInstance().m_hDistributionTargetTypes;
    }

    /**
     * 根据名称查询发布目标类型TargetType
     * @param sName String
     * @return PublishDistributionTargetType
     */
    public static PublishDistributionTargetType lookupDistributionTargetTypeByName(String sName) throws
        WCMException {
        // A null or blank name returns null before getInstance is called, so it never triggers a
        // load.
        if (sName == null || (sName = sName.trim()).length() == 0) {
            return null;
        }
        // The trimmed name is upper-cased to match how loadDistributionConfig stored the key.
        return (PublishDistributionTargetType) getInstance().
            m_hDistributionTargetTypes.get(sName.toUpperCase());
    }

    /**
     * 获取当前的发布对象ID
     * 在数据库中标识具体的PublishServer的ID
     * @return String
     */
    public static String getPublishSrvId(){
        // This is a plain static read; unlike the other getters it does not call getInstance.
        return m_sPublishSrvId;
    }
    /**
     * 设置当前的发布对象ID，并重新加载配置
     * @param nPublishSrvId String
     */
    public static void setPublishSrvId(String nPublishSrvId){
        // The id is stored before the reload, so it stays set even when the reload fails.
        m_sPublishSrvId = nPublishSrvId;
        try {
			// When nothing has been loaded yet, getInstance loads once and refresh then loads a
			// second time.
			getInstance().refresh();
		} catch (WCMException e) {
			// The WCMException becomes a RuntimeException whose message holds the id and the
			// cause's message, with the cause attached.
			throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class,
            "PublishServerConfigMapper.label3", "\u8bd5\u56fe\u8bfb\u53d6[")+m_sPublishSrvId+I18NMessage.get(PublishServerConfigMapper.class,
            "PublishServerConfigMapper.label4", "]\u914d\u7f6e\u4fe1\u606f\u65f6\u51fa\u9519") + e.getMessage(), e);
		}
    }

    /**
     * 获得对于发布目标文件命名风格的定义(对应偶于详细页面的)
     * @return FileNamedStyle 在任何时刻应该有且必须有一个
     * @throws RuntimeException 没有找到配置时
     */
    public static FileNamedStyle getDetailFileNamedStyle(String name)  {
    	// The config is looked up on every call rather than cached, and only the first object
    	// registered under the name is used.
    	List fileNamedStyles = XMLConfigServer.getInstance().getConfigObjects(name);
    	if(null == fileNamedStyles || fileNamedStyles.size() == 0){
    		throw new RuntimeException(I18NMessage.get(PublishServerConfigMapper.class,
            "PublishServerConfigMapper.label5", "\u5728\u6ca1\u6709\u627e\u5230\u5173\u8054\u5230[")+name+I18NMessage.get(PublishServerConfigMapper.class,
            "PublishServerConfigMapper.label6", "]\u5173\u4e8e\u53d1\u5e03\u6587\u4ef6\u547d\u540d\u7684\u914d\u7f6e\u8bbe\u7f6e!"));
    	}else{
    		return (FileNamedStyle)fileNamedStyles.get(0);
    	}
    }
	
	public static FileNamedStyle getDetailFileNamedStyle(){
		// Uses the fixed name "CommonFileNamedStyle", so it throws the same RuntimeException when
		// that entry is missing.
		return getDetailFileNamedStyle("CommonFileNamedStyle");
	}
}
