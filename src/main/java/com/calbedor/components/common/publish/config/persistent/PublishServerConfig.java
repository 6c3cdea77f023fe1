package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

/**
 * Root of the publishing configuration; nested sections stay null until their setters are called.
 */
public class PublishServerConfig implements IConfigElement
{
	
	//是否发布在根目录下
	private boolean m_bPublishInRootPath = false;
	
	//是否将详细页面拆分为v51中的存放方式 false
	private boolean m_bDetailPageSeperateTo51Style = false;
	
	//发布后在文件夹中按日期分别存放,主要用于doc 
	private boolean m_bDirDividedByDate;
	
	/**
	 * Read through getDirDividedByDateFormat, which falls back to yyyyMM when this is null.
	 */
	private String m_sDirDividedByDateFormat;
	
	//找不到文件时是否发送警告
	private boolean m_bSendWarningIfFileNotFound;

	//如果找不到Host对应的主机时怎么办(忽略操作、中止未被处理过的操作任务)
	private boolean m_bIgnoreIfHostNotFound;
	
	//自动发布首页: 当发布主题时自动发布首页上
	private boolean m_bAutoPublishDocInHomeWhenNeeded;
	
	//发布文件的默认编码方式
	private String m_sDefaultEncoding;
	
	/**
	 * Folder and content type lists start empty rather than null, but their setters can still
	 * replace them with null.
	 */
	private ArrayList m_listFolderTypes = new ArrayList();
	
	private ArrayList m_listContentTypes = new ArrayList();

	/**
	 * Unlike the other lists this starts as null, so callers must check before iterating.
	 */
	private ArrayList m_listTagFormatters;
	
	
	/**
	 * This and the next two sections have no default and stay null until set.
	 */
	private LaborResourceConfig m_oLaborResource; 
	
	private com.calbedor.components.common.publish.config.persistent.TemplateParseConfig m_oTemplateParse;
	
	//右发布任务目录配置
	private PublishDistributionConfig m_oPublishDistribution;
	
	//循环加载内容的模式
	private int m_nLoadBatchContentsModal = 1;
	
	//循环加载内容时每页读取的页大小
	private int m_nLoadBatchContentsPageSize = 30;
	
	/**
	 * @return the contentTypes
	 */
	public ArrayList getContentTypes()
	{
		return m_listContentTypes;
	}

	/**
	 * @param contentTypes the contentTypes to set
	 */
	public void setContentTypes(ArrayList contentTypes)
	{
		this.m_listContentTypes = contentTypes;
	}

	/**
	 * @return the folderTypes
	 */
	public ArrayList getFolderTypes()
	{
		return m_listFolderTypes;
	}

	/**
	 * @param folderTypes the folderTypes to set
	 */
	public void setFolderTypes(ArrayList folderTypes)
	{
		this.m_listFolderTypes = folderTypes;
	}

	/**
	 * @return the laborResource
	 */
	public LaborResourceConfig getLaborResource()
	{
		return m_oLaborResource;
	}

	/**
	 * @param laborResource the laborResource to set
	 */
	public void setLaborResource(LaborResourceConfig laborResource)
	{
		this.m_oLaborResource = laborResource;
	}

	/**
	 * @return the publishDistribution
	 */
	public PublishDistributionConfig getPublishDistribution()
	{
		return m_oPublishDistribution;
	}

	/**
	 * @param publishDistribution the publishDistribution to set
	 */
	public void setPublishDistribution(
			PublishDistributionConfig publishDistribution)
	{
		this.m_oPublishDistribution = publishDistribution;
	}

	/**
	 * @return the templateParse
	 */
	public com.calbedor.components.common.publish.config.persistent.TemplateParseConfig getTemplateParse()
	{
		return m_oTemplateParse;
	}

	/**
	 * @param templateParse the templateParse to set
	 */
	public void setTemplateParse(
			com.calbedor.components.common.publish.config.persistent.TemplateParseConfig templateParse)
	{
		this.m_oTemplateParse = templateParse;
	}

	public PublishServerConfig()
	{
		super();
	}

	/**
	 * Ignored, and getName always returns null.
	 */
	public void setName(String p_name)
	{
	}

	public String getName()
	{
		return null;
	}

	/**
	 * @return the autoPublishDocInHomePage
	 */
	public boolean isAutoPublishDocInHomeWhenNeeded()
	{
		return m_bAutoPublishDocInHomeWhenNeeded;
	}

	/**
	 * @param autoPublishDocInHomePage the autoPublishDocInHomePage to set
	 */
	public void setAutoPublishDocInHomeWhenNeeded(
			boolean autoPublishDocInHomePage)
	{
		this.m_bAutoPublishDocInHomeWhenNeeded = autoPublishDocInHomePage;
	}

	/**
	 * @return the publishInRootPath
	 */
	public boolean isPublishInRootPath()
	{
		return m_bPublishInRootPath;
	}

	/**
	 * @param publishInRootPath the publishInRootPath to set
	 */
	public void setPublishInRootPath(boolean publishInRootPath)
	{
		this.m_bPublishInRootPath = publishInRootPath;
	}

	/**
	 * @return the detailPageSeperateTo51Style
	 */
	public boolean isDetailPageSeperateTo51Style()
	{
		return m_bDetailPageSeperateTo51Style;
	}

	/**
	 * @param detailPageSeperateTo51Style the detailPageSeperateTo51Style to set
	 */
	public void setDetailPageSeperateTo51Style(boolean detailPageSeperateTo51Style)
	{
		this.m_bDetailPageSeperateTo51Style = detailPageSeperateTo51Style;
	}

	/**
	 * @return the dirDividedByDate
	 */
	public boolean isDirDividedByDate()
	{
		return m_bDirDividedByDate;
	}

	/**
	 * @param dirDividedByDate the dirDividedByDate to set
	 */
	public void setDirDividedByDate(boolean dirDividedByDate)
	{
		this.m_bDirDividedByDate = dirDividedByDate;
	}

	/**
	 * @return the ignoreIfHostNotFound
	 */
	public boolean isIgnoreIfHostNotFound()
	{
		return m_bIgnoreIfHostNotFound;
	}

	/**
	 * @param ignoreIfHostNotFound the ignoreIfHostNotFound to set
	 */
	public void setIgnoreIfHostNotFound(boolean ignoreIfHostNotFound)
	{
		this.m_bIgnoreIfHostNotFound = ignoreIfHostNotFound;
	}

	/**
	 * @return the sendWarningIfFileNotFound
	 */
	public boolean isSendWarningIfFileNotFound()
	{
		return m_bSendWarningIfFileNotFound;
	}

	/**
	 * @param sendWarningIfFileNotFound the sendWarningIfFileNotFound to set
	 */
	public void setSendWarningIfFileNotFound(boolean sendWarningIfFileNotFound)
	{
		this.m_bSendWarningIfFileNotFound = sendWarningIfFileNotFound;
	}

	/**
	 * @return the m_listTagFormatters
	 */
	public ArrayList getTagFormatters()
	{
		return m_listTagFormatters;
	}

	/**
	 * @param tagFormatters the m_listTagFormatters to set
	 */
	public void setTagFormatters(ArrayList tagFormatters)
	{
		m_listTagFormatters = tagFormatters;
	}

	/**
	 * @return the m_sDefaultEncoding
	 */
	public String getDefaultEncoding()
	{
		// Only null falls back to UTF-8; an empty string is returned as it stands.
		if(m_sDefaultEncoding == null)
		{
			return "UTF-8";
		}
		else
		{
			return m_sDefaultEncoding;
		}
	}

	/**
	 * @param defaultEncoding the m_sDefaultEncoding to set
	 */
	public void setDefaultEncoding(String defaultEncoding)
	{
		m_sDefaultEncoding = defaultEncoding;
	}

	/**
	 * @return the m_sDirDividedByDateFormat
	 */
	public String getDirDividedByDateFormat()
	{
		// Only null falls back to yyyyMM, which gives four-digit year then month, for example
		// 202403; an empty string is returned as it stands.
		if(m_sDirDividedByDateFormat == null)
		{
			return "yyyyMM";
		}
		else
		{
			return m_sDirDividedByDateFormat;
		}
	}

	/**
	 * @param dirDividedByDateFormat the m_sDirDividedByDateFormat to set
	 */
	public void setDirDividedByDateFormat(String dirDividedByDateFormat)
	{
		m_sDirDividedByDateFormat = dirDividedByDateFormat;
	}

	/**
	 * @return the m_nLoadBatchContentsModal
	 */
	public int getLoadBatchContentsModal()
	{
		return m_nLoadBatchContentsModal;
	}

	/**
	 * @param loadBatchContentsModal the m_nLoadBatchContentsModal to set
	 */
	public void setLoadBatchContentsModal(int loadBatchContentsModal)
	{
		m_nLoadBatchContentsModal = loadBatchContentsModal;
	}

	/**
	 * @return the m_nLoadBatchContentsPageSize
	 */
	public int getLoadBatchContentsPageSize()
	{
		return m_nLoadBatchContentsPageSize;
	}

	/**
	 * @param loadBatchContentsPageSize the m_nLoadBatchContentsPageSize to set
	 */
	public void setLoadBatchContentsPageSize(int loadBatchContentsPageSize)
	{
		m_nLoadBatchContentsPageSize = loadBatchContentsPageSize;
	}
}
