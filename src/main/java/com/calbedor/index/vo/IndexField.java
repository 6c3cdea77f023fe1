/*
 * Holds one document's fields for indexing as a plain bean. Typed fields cover id, title, content,
 * dates, status, channel, site and type, and a HashMap holds any other named value. Getters and
 * setters only store and return; nothing is validated or converted.
 */
package com.calbedor.index.vo;

import com.calbedor.infra.util.CMyDateTime;

import java.util.HashMap;

public class IndexField {

	/**
	 * id and recId are separate ints, and both stay 0 until set.
	 */
	private int id;
	private String title;
	private String content;
	private CMyDateTime createDate;
	private String keyWords;
	private String cruser;
	private String channelIds;
	private int docStatus;
	private CMyDateTime pubTime;
	private String docSource;
	private String siteId;
	private int recId;
	/**
	 * 其余属性使用map作为存储
	 */
	private HashMap<String, Object> m_property = new HashMap<String, Object>();

	/**
	 * Returns the live map, not a copy, so changes made through it are visible to getProperty.
	 */
	public HashMap<String, Object> getAllProperty() {
		return m_property;
	}

	/**
	 * A second call with the same name replaces the earlier value.
	 */
	public void setProperty(String name, Object value) {
		m_property.put(name, value);
	}

	/**
	 * Returns null both when the name is absent and when null was stored under it.
	 */
	public Object getProperty(String name) {
		return m_property.get(name);
	}

	public int getRecId() {
		return recId;
	}

	public void setRecId(int recId) {
		this.recId = recId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getDocSource() {
		return docSource;
	}

	public void setDocSource(String docSource) {
		this.docSource = docSource;
	}

	public String getChannelIds() {
		return channelIds;
	}

	public void setChannelIds(String channelIds) {
		this.channelIds = channelIds;
	}

	public int getDocStatus() {
		return docStatus;
	}

	public void setDocStatus(int docStatus) {
		this.docStatus = docStatus;
	}

	public CMyDateTime getPubTime() {
		return pubTime;
	}

	public void setPubTime(CMyDateTime pubTime) {
		this.pubTime = pubTime;
	}

	public String getCruser() {
		return cruser;
	}

	public void setCruser(String cruser) {
		this.cruser = cruser;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public CMyDateTime getCreateDate() {
		return createDate;
	}

	public void setCreateDate(CMyDateTime createDate) {
		this.createDate = createDate;
	}

	public void setContent(String content) {
		this.content = content;

	}

	public String getContent() {
		return content;
	}

}
