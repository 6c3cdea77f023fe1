/*
 * Holds the values a topic tag needs for one document: site id, channel id, document id and title,
 * plus the topic id and topic title. It is a plain mutable holder with no validation, and
 * CommentParserUtil fills it through the six-argument constructor.
 */
package com.calbedor.components.comment.publish.helper;

/**
 * 主题组件解析类
 * 
 *
 */
public class CommentParserEntity {
	private int m_nSiteId;
	private int m_nChannelId;
	private int m_nId;
	private String m_sTitle;
	private int m_nTopicId;
	private String m_sTopicTitle;
	

	/**
	 * Leaves the ints at 0 and the strings null until the setters run.
	 */
	public CommentParserEntity() {
		super();
	}
	public CommentParserEntity(int siteId,int channelId, int id, String title, int topicId, String topicTitle) {
		super();
		m_nSiteId=siteId;
		m_nChannelId=channelId;
		m_nId = id;
		m_sTitle = title;
		m_nTopicId=topicId;
		m_sTopicTitle=topicTitle;
	}
	
	public int getId() {
		return m_nId;
	}

	public void setId(int id) {
		m_nId = id;
	}

	public String getTitle() {
		return m_sTitle;
	}

	public void setTitle(String title) {
		m_sTitle = title;
	}

	/**
	 * Only the id, title and topic id appear here; site, channel and topic title are left out.
	 */
	public String toString(){
		return "[ID=" + m_nId + "], [Title='" + m_sTitle + "']"+", [topicId?->"+m_nTopicId+"]";
	}

	public int getChannelId() {
		return m_nChannelId;
	}

	public void setChannelId(int channelId) {
		m_nChannelId = channelId;
	}
	public int getSiteId() {
		return m_nSiteId;
	}
	public void setSiteId(int siteId) {
		m_nSiteId = siteId;
	}
	/**
	 * @return the m_nTopicId
	 */
	public int getTopicId() {
		return m_nTopicId;
	}
	/**
	 * @param topicId the m_nTopicId to set
	 */
	public void setTopicId(int topicId) {
		m_nTopicId = topicId;
	}
	/**
	 * @return the m_sTopicTitle
	 */
	public String getTopicTitle() {
		return m_sTopicTitle;
	}
	/**
	 * @param topicTitle the m_sTopicTitle to set
	 */
	public void setTopicTitle(String topicTitle) {
		m_sTopicTitle = topicTitle;
	}
}
