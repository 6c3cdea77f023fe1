/*
 * Holds template-parsing settings as plain strings and ints: tags that carry a src attribute, the
 * names of src attributes, supported extensions, two cache size limits and a maximum count of
 * outline contents. Nothing is parsed, split or validated here. Strings start null and ints start
 * 0 until their setters run. The IConfigElement name is ignored, and getName returns null.
 */
package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

public class TemplateParseConfig implements IConfigElement {
	/**
	 * Does nothing, so every field keeps its Java default.
	 */
	public TemplateParseConfig(){
		
	};
	/**
	 * Kept as a single string. If it holds several tags, splitting them is not done here.
	 */
	private String tagsHavingSrc;
	public String getTagsHavingSrc() {
		return tagsHavingSrc;
	}
	public void setTagsHavingSrc(String tagsHavingSrc) {
		this.tagsHavingSrc = tagsHavingSrc;
	}
	public String getTagSrcAttributeNames() {
		return tagSrcAttributeNames;
	}
	public void setTagSrcAttributeNames(String tagSrcAttributeNames) {
		this.tagSrcAttributeNames = tagSrcAttributeNames;
	}
	private String tagSrcAttributeNames;
	public int getNameCacheMaxSize() {
		return nameCacheMaxSize;
	}
	public void setNameCacheMaxSize(int nameCacheMaxSize) {
		this.nameCacheMaxSize = nameCacheMaxSize;
	}
	public int getDomCacheMaxSize() {
		return domCacheMaxSize;
	}
	/**
	 * The parameter is named resultCacheMaxSize, but its value is stored in domCacheMaxSize, which
	 * is what getDomCacheMaxSize returns.
	 */
	public void setDomCacheMaxSize(int resultCacheMaxSize) {
		this.domCacheMaxSize = resultCacheMaxSize;
	}
	public String getSupportedApdExts() {
		return supportedApdExts;
	}
	public void setSupportedApdExts(String supportedApdExts) {
		this.supportedApdExts = supportedApdExts;
	}
	public String getSupportedExts() {
		return supportedExts;
	}
	public void setSupportedExts(String supportedExts) {
		this.supportedExts = supportedExts;
	}
	private String supportedExts;
	private String supportedApdExts;
	private int nameCacheMaxSize;
	private int domCacheMaxSize;
	
	/**
	 * Starts at 0, like the other int fields, until setWcmOutlineContentsMaxNum is called.
	 */
	private int wcmOutlineContentsMaxNum;
	/**
	 * The name is discarded.
	 */
	public void setName(String _sName) {}
	public String getName() {
		return null;
	}
	public int getWcmOutlineContentsMaxNum() {
		return wcmOutlineContentsMaxNum;
	}
	public void setWcmOutlineContentsMaxNum(int wcmOutlineContentsMaxNum) {
		this.wcmOutlineContentsMaxNum = wcmOutlineContentsMaxNum;
	}

}
