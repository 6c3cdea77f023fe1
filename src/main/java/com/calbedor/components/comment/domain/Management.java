/*
 * Carries user, site, channel, news and topic IDs and names, and converts them to and from a
 * signed, radix-64 encoded string. getDataWithSign requires user and site to be set, writes four
 * ints, four strings, then the topic ID and title, has SignUtil sign those bytes, appends the
 * signature length and signature, and caches the encoded result. Every setter clears that cache,
 * so the next call re-encodes the current values. The String constructor decodes, reads fields in
 * the same order and throws when verification fails.
 */
package com.calbedor.components.comment.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Management
{
	public Management()
	{
	}
	
	/**
	 * 反序列化
	 * @param data 原始数据
	 * @throws Exception
	 */
	public Management(String data) throws Exception
	{
		byte[] buff = data.getBytes("ISO8859_1");
		
		SignUtil su = SignUtil.getVerify();
		buff = su.decodeRadix64(buff);
		
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buff));
		// Read order must match the write order in getDataWithSign: user, site, channel and news
		// IDs, then their names, then the topic ID and title, then the signature length.
		m_iUserID = is.readInt();
		m_iSiteID = is.readInt();
		m_iChannelID = is.readInt();
		m_iNewsID = is.readInt();
		
		m_sUserName = is.readUTF();
		m_sSiteName = is.readUTF();
		m_sChannelName = is.readUTF();
		m_sNewsTitle = is.readUTF();

		m_nTopicId = is.readInt();
		m_sTopicTitle = is.readUTF();
		
		// SignUtil.verify gets the whole decoded buffer and the stored signature length.
		if (!su.verify(buff,is.readInt())) throw new Exception("sign error");
	}
	
	/**
	 * 得到带签名的信息
	 * @return 带签名的编码字符串
	 * @throws Exception
	 */
	public String getDataWithSign() throws Exception
	{
		if (m_sDataWithSign == null)
		{
			// User and site IDs must be positive and their names non-null; channel, news and topic
			// IDs may be zero.
			if (m_iUserID <= 0 || m_sUserName == null) throw new Exception("setUser must call");
			if (m_iSiteID <= 0 || m_sSiteName == null) throw new Exception("setSite must call");
			// writeUTF rejects null, so missing optional names become "" in the fields themselves,
			// and the getters then return "" rather than null.
			if (m_sChannelName == null) m_sChannelName = "";
			if (m_sNewsTitle == null) m_sNewsTitle = "";
			if(m_sTopicTitle == null)  m_sTopicTitle = "";
			
			SignUtil su = SignUtil.getSign();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeInt(m_iUserID);
			dos.writeInt(m_iSiteID);
			dos.writeInt(m_iChannelID);
			dos.writeInt(m_iNewsID);
			
			dos.writeUTF(m_sUserName);
			dos.writeUTF(m_sSiteName);
			dos.writeUTF(m_sChannelName);
			dos.writeUTF(m_sNewsTitle);

			dos.writeInt(m_nTopicId);
			dos.writeUTF(m_sTopicTitle);
			
			// Flushing first makes the signed bytes include every field.
			dos.flush();
			
			// The signature length and bytes follow the fields in the same stream, producing the
			// layout the constructor expects.
			byte[] buff = su.sign(bos.toByteArray());
			dos.writeInt(buff.length);
			dos.write(buff);
			dos.flush();
			
			m_sDataWithSign = su.encodeRadix64(bos.toByteArray());
		}
		
		return m_sDataWithSign;
	}
	
	/**
	 * 取得新闻的ID号
	 * @return 新闻ID号
	 */
	public int getNewsID()
	{
		return m_iNewsID;
	}
	
	/**
	 * 返回新闻的标题
	 * @return 新闻标题
	 */
	public String getNewsTitle()
	{
		return m_sNewsTitle;
	}
	
	/**
	 * 设置新闻的ID号 慎用
	 * @param iNewsID 新闻的ID号
	 */
	public void setNewsId(int iNewsID)
	{
		// The news title is reset to null here, and encoding will write it as "".
		setNews(iNewsID,null);
	}
	
	/**
	 * 设置新闻的 ID和标题 慎用
	 * @param iNewsID 新闻的ID号
	 * @param sNewsTitle 新闻的标题
	 */
	public void setNews(int iNewsID,String sNewsTitle)
	{
		m_iNewsID = iNewsID;
		m_sNewsTitle = sNewsTitle;
		// Clearing the cached string makes getDataWithSign rebuild and re-sign it with the new
		// values.
		m_sDataWithSign = null;
	}
	
	/**
	 * 取得栏目ID
	 * @return 栏目ID
	 */
	public int getChannelID()
	{
		return m_iChannelID;
	}
	
	/**
	 * 得到栏目名
	 * @return 栏目名
	 */
	public String getChannelName()
	{
		return m_sChannelName;
	}
	
	/**
	 * 设置栏目信息 慎用
	 * @param iChannelID 栏目ID
	 * @param sChannelName 栏目名
	 */
	public void setChannel(int iChannelID,String sChannelName)
	{
		m_iChannelID = iChannelID;
		m_sChannelName = sChannelName;
		m_sDataWithSign = null;
	}
	
	/**
	 * 取得站点ID
	 * @return 站点ID
	 */
	public int getSiteID()
	{
		return m_iSiteID;
	}
	
	/**
	 * 得到站点名称
	 * @return 站点名称
	 */
	public String getSiteName()
	{
		return m_sSiteName;
	}
	
	/**
	 * 设置站点信息 慎用
	 * @param iSiteID 站点ID
	 * @param sSiteName 站点名称
	 */
	public void setSite(int iSiteID,String sSiteName)
	{
		m_iSiteID = iSiteID;
		m_sSiteName = sSiteName;
		m_sDataWithSign = null;
	}
	
	/**
	 * 取得用户ID
	 * @return 用户ID
	 */
	public int getUserID()
	{
		return m_iUserID;
	}
	
	/**
	 * 得到用户名称
	 * @return 用户名称
	 */
	public String getUserName()
	{
		return m_sUserName;
	}
	
	/**
	 * 设置用户信息 慎用
	 * @param iUserID 用户ID
	 * @param sUserName 用户名称
	 */
	public void setUser(int iUserID,String sUserName)
	{
		m_iUserID = iUserID;
		m_sUserName = sUserName;
		m_sDataWithSign = null;
	}
	
	/**
	 * 打印出来所有信息(除了主题信息)
	 * @return String 所有信息
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append("User:");
		sb.append(m_iUserID);
		sb.append('/');
		sb.append(m_sUserName);
		sb.append(",Site:");
		sb.append(m_iSiteID);
		sb.append('/');
		sb.append(m_sSiteName);
		sb.append(",Channel:");
		sb.append(m_iChannelID);
		sb.append('/');
		sb.append(m_sChannelName);
		sb.append(",NewsID:");
		sb.append(m_iNewsID);
		sb.append('/');
		sb.append(m_sNewsTitle);
		
		return sb.toString();
	}
	
	public int getTopicId()
	{
		return m_nTopicId;
	}

	public void setTopicId(int topicId)
	{
		m_nTopicId = topicId;
		m_sDataWithSign = null;
	}

	public String getTopicTitle()
	{
		return m_sTopicTitle;
	}

	public void setTopicTitle(String topicTitle)
	{
		m_sTopicTitle = topicTitle;
		m_sDataWithSign = null;
	}
	/**
	 * IDs default to 0 and names to null until set or decoded; m_sDataWithSign holds the cached
	 * encoded string.
	 */
	private int m_iSiteID;
	private String m_sSiteName;
	private int m_iChannelID;
	private String m_sChannelName;
	private int m_iNewsID;
	private String m_sNewsTitle;
	private int m_iUserID;
	private String m_sUserName;
	private String m_sDataWithSign;
	private int m_nTopicId;
	private String m_sTopicTitle;
}
