package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * Template parsing settings; the String fields stay null and the int limits stay 0 unless set, and
 * no setter checks its value.
 */
public class TemplateParseConfig implements IConfigElement
{
	private String tagsHavingSrc;

	private String tagSrcAttributeNames;

	/**
	 * 静态资源名称缓存区
	 */
	private int nameCacheMaxSize;

	/**
	 * 静态资源DOM缓存区
	 */
	private int domCacheMaxSize;

	/**
	 * 支持解析的模板文件扩展名
	 */
	private String supportedExts;
	
	/**
	 * 支持解析的apd文件扩展名
	 */
	private String supportedApdExts;
	
	/**
	 * wcm内容集 内容最大显示数（分页时）
	 */
	private int wcmOutlineContentsMaxNum;

	public TemplateParseConfig()
	{
	}

	public int getNameCacheMaxSize()
	{
		return nameCacheMaxSize;
	}

	/**
	 * The parameter name differs from the field, but this sets nameCacheMaxSize.
	 */
	public void setNameCacheMaxSize(int staticResourceSizeCacheMaxSize)
	{
		this.nameCacheMaxSize = staticResourceSizeCacheMaxSize;
	}

	public int getDomCacheMaxSize()
	{
		return domCacheMaxSize;
	}

	/**
	 * The parameter name differs from the field, but this sets domCacheMaxSize.
	 */
	public void setDomCacheMaxSize(int staticResourceDomCacheMaxSize)
	{
		this.domCacheMaxSize = staticResourceDomCacheMaxSize;
	}

	/**
	 * @return the supportedApdExts
	 */
	public String getSupportedApdExts()
	{
		return supportedApdExts;
	}

	/**
	 * @param supportedApdExts the supportedApdExts to set
	 */
	public void setSupportedApdExts(String supportedApdExts)
	{
		this.supportedApdExts = supportedApdExts;
	}

	/**
	 * @return the supportedExts
	 */
	public String getSupportedExts()
	{
		return supportedExts;
	}

	/**
	 * @param supportedExts the supportedExts to set
	 */
	public void setSupportedExts(String supportedExts)
	{
		this.supportedExts = supportedExts;
	}

	/**
	 * @return the tagsHavingSrc
	 */
	public String getTagsHavingSrc()
	{
		return tagsHavingSrc;
	}

	/**
	 * @param tagsHavingSrc the tagsHavingSrc to set
	 */
	public void setTagsHavingSrc(String tagsHavingSrc)
	{
		this.tagsHavingSrc = tagsHavingSrc;
	}

	/**
	 * @return the tagSrcAttributeNames
	 */
	public String getTagSrcAttributeNames()
	{
		return tagSrcAttributeNames;
	}

	/**
	 * @param tagSrcAttributeNames the tagSrcAttributeNames to set
	 */
	public void setTagSrcAttributeNames(String tagSrcAttributeNames)
	{
		this.tagSrcAttributeNames = tagSrcAttributeNames;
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
	 * @return the wcmOutlineContentsMaxNum
	 */
	public int getWcmOutlineContentsMaxNum()
	{
		return wcmOutlineContentsMaxNum;
	}

	/**
	 * @param wcmOutlineContentsMaxNum the wcmOutlineContentsMaxNum to set
	 */
	public void setWcmOutlineContentsMaxNum(int wcmOutlineContentsMaxNum)
	{
		this.wcmOutlineContentsMaxNum = wcmOutlineContentsMaxNum;
	}

}
