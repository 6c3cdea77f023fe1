/*
 * Root bean for publish-server settings: boolean flags, a default encoding, a format string for
 * date-divided directories, raw lists of folder types, content types and tag formatters, and three
 * nested config objects (labor resources, template parsing, distribution). Getters and setters
 * pass references straight through, so a caller that changes a returned list changes this object's
 * state. Two string getters fall back to defaults when their field is null. The batch-loading ints
 * get their defaults from field initializers. The IConfigElement name is not kept, and getName
 * returns null.
 */
package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

public class PublishServerConfig implements IConfigElement {

	private boolean m_bPublishInRootPath = false;

	private boolean m_bDetailPageSeperateTo51Style = false;

	/**
	 * Flags without an initializer start false, the same as the two set explicitly above.
	 */
	private boolean m_bDirDividedByDate;

	private String m_sDirDividedByDateFormat;

	private boolean m_bSendWarningIfFileNotFound;

	private boolean m_bIgnoreIfHostNotFound;

	private boolean m_bAutoPublishDocInHomeWhenNeeded;

	/**
	 * Null until set. getDefaultEncoding hides the null behind a default.
	 */
	private String m_sDefaultEncoding;

	private ArrayList m_listFolderTypes;

	private ArrayList m_listContentTypes;

	/**
	 * The constructor does not create this list, so getTagFormatters returns null until
	 * setTagFormatters is called.
	 */
	private ArrayList m_listTagFormatters;

	/**
	 * All three nested configs are null until their setters run. Callers of these getters must
	 * handle null.
	 */
	private LaborResourceConfig m_oLaborResource;

	private TemplateParseConfig m_oTemplateParse;

	private PublishDistributionConfig m_oPublishDistribution;

	/**
	 * Only the folder-type and content-type lists are created here.
	 */
	public PublishServerConfig() {
		this.m_listFolderTypes = new ArrayList();
		this.m_listContentTypes = new ArrayList();
	}

	public ArrayList getContentTypes() {
		return m_listContentTypes;
	}

	/**
	 * Stores the given reference without copying it. Passing null makes getContentTypes return
	 * null.
	 */
	public void setContentTypes(ArrayList contentType) {
		m_listContentTypes = contentType;
	}

	public ArrayList getFolderTypes() {
		return m_listFolderTypes;
	}

	public void setFolderTypes(ArrayList folderType) {
		m_listFolderTypes = folderType;
	}


	public LaborResourceConfig getLaborResource() {
		return m_oLaborResource;
	}
	public void setLaborResource(LaborResourceConfig laborResource) {
		this.m_oLaborResource = laborResource;
	}
	public PublishDistributionConfig getPublishDistribution() {
		return m_oPublishDistribution;
	}
	public void setPublishDistribution(PublishDistributionConfig publishDistribution) {
		this.m_oPublishDistribution = publishDistribution;
	}

	public TemplateParseConfig getTemplateParse() {
		return m_oTemplateParse;
	}
	public void setTemplateParse(TemplateParseConfig templateParse) {
		this.m_oTemplateParse = templateParse;
	}

	/**
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(java.lang.String)
	 */
	public void setName(String _sName) {
	}

	/**
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
	public String getName() {
		// Always null, and setName above stores nothing.
		return null;
	}

	/**
	 * 需要时是否自动发布引用数据
	 */
	public boolean isAutoPublishDocInHomeWhenNeeded() {
		return m_bAutoPublishDocInHomeWhenNeeded;
	}

	/**
	 * @param autoPublishDocInHomeWhenNeeded the autoPublishDocInHomeWhenNeeded to set
	 */
	public void setAutoPublishDocInHomeWhenNeeded(boolean autoPublishDocInHomeWhenNeeded) {
		this.m_bAutoPublishDocInHomeWhenNeeded = autoPublishDocInHomeWhenNeeded;
	}

	/**
	 * 是否按根目录下的目录名称发布
	 */
	public boolean isPublishInRootPath() {
		return m_bPublishInRootPath;
	}

	public void setPublishInRootPath(boolean _bPublishInRootPath) {
		this.m_bPublishInRootPath = _bPublishInRootPath;
	}

	/**
	 * 是否使用5与1的形式分割文档详细信息页文件
	 */
	public boolean isDetailPageSeperateTo51Style() {
		return m_bDetailPageSeperateTo51Style;
	}

	public void setDetailPageSeperateTo51Style(boolean _bDetailPageSeperateTo51Style) {
		this.m_bDetailPageSeperateTo51Style = _bDetailPageSeperateTo51Style;
	}

	/**
	 * 是否按日期分割目录
	 */
	public boolean isDirDividedByDate() {
		return this.m_bDirDividedByDate;
	}

	public void setDirDividedByDate(boolean dirDividedByDate) {
		this.m_bDirDividedByDate = dirDividedByDate;
	}

	/**
	 * 如果对应File发布时发现xml文件中指定工作目录在系统中找不到时，是否忽略本地配置对应关系
	 */
	public boolean isIgnoreIfHostNotFound() {
		return m_bIgnoreIfHostNotFound;
	}

	public void setIgnoreIfHostNotFound(boolean ignoreIfHostNotFound) {
		this.m_bIgnoreIfHostNotFound = ignoreIfHostNotFound;
	}

	/**
	 * 是否在发布时发现文件没找到就发送告警
	 */
	public boolean isSendWarningIfFileNotFound() {
		return m_bSendWarningIfFileNotFound;
	}

	public void setSendWarningIfFileNotFound(boolean sendWarningIfFileNotFound) {
		this.m_bSendWarningIfFileNotFound = sendWarningIfFileNotFound;
	}

	/**
	 * 模版标记Formatter，都用类名表示
	 */
	public ArrayList getTagFormatters() {
		return m_listTagFormatters;
	}

	public void setTagFormatters(ArrayList templateFormat) {
		this.m_listTagFormatters = templateFormat;
	}

	/**
	 * 模版默认的文件编码
	 */
	public String getDefaultEncoding() {
		// Null means unset and yields "utf-8". An empty string that was set explicitly is returned
		// unchanged.
		if (m_sDefaultEncoding == null)
			return "utf-8";
		else
			return m_sDefaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		m_sDefaultEncoding = defaultEncoding;
	}

	/**
	 * 按日期分目录的格式串
	 */
	public String getDirDividedByDateFormat() {
		// Null yields "yyyyMM". This default is returned whether or not isDirDividedByDate is
		// true, because the flag is a separate field.
		if (m_sDirDividedByDateFormat == null)
			return "yyyyMM";
		else
			return m_sDirDividedByDateFormat;
	}

	public void setDirDividedByDateFormat(String dirDividedByDateFormat) {
		m_sDirDividedByDateFormat = dirDividedByDateFormat;
	}

	/**
	 * 批量发布索引分类
	 */
	private int m_nLoadBatchContentsModal = 1;

	/**
	 * Defaults to 1 through the field initializer. The setter accepts any int.
	 */
	public int getLoadBatchContentsModal() {
		return m_nLoadBatchContentsModal;
	}

	public void setLoadBatchContentsModal(int loadBatchContentsModal) {
		m_nLoadBatchContentsModal = loadBatchContentsModal;
	}

	/**
	 * 批量发布索引节点的页大小
	 */
	private int m_nLoadBatchContentsPageSize = 30;

	/**
	 * Defaults to 30. The setter accepts zero or negative values without a check.
	 */
	public int getLoadBatchContentsPageSize() {
		return m_nLoadBatchContentsPageSize;
	}

	public void setLoadBatchContentsPageSize(int loadBatchContentsPageSize) {
		m_nLoadBatchContentsPageSize = loadBatchContentsPageSize;
	}
}
