package com.calbedor.components.comment.domain;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 评论组件标签（TRS_COMMENT）生成的新闻评论入口信息：文档、主题、站点、栏目与附加信息，
 * 以签名后的Radix64编码字符串（getDataWithSign）交给评论系统。
 */
public class NewsComment
{
	/** 合法的内容格式（CONTENTTYPE） */
	private static final String[] CONTENT_TYPES = { "JS", "HTML", "XML" };

	/** 合法的排行榜依据（TOPRANGE） */
	private static final String[] TOP_RANGES = { "TIME", "COUNT" };

	private int m_nLimit = 0;

	private int m_nNewsId = 0;

	private String m_sNewsTitle = null;

	private int m_nTopicId = 0;

	private String m_sTopicTitle = null;

	private int m_nSiteId = 0;

	private int m_nChannelId = 0;

	private String m_sAdditionalData = null;

	private String m_sDataWithSign = null;

	public NewsComment()
	{
	}

	/**
	 * 判断是否合法的内容格式（不区分大小写）
	 */
	public static boolean isValidContentType(String _sContentType)
	{
		// Matching trims the value and ignores case, so " html " is accepted; null is rejected.
		return contains(CONTENT_TYPES, _sContentType);
	}

	/**
	 * 判断是否合法的排行榜依据（不区分大小写）
	 */
	public static boolean isValidTopRange(String _sTopRange)
	{
		return contains(TOP_RANGES, _sTopRange);
	}

	private static boolean contains(String[] _arValues, String _sValue)
	{
		if (_sValue == null)
			return false;
		for (int i = 0; i < _arValues.length; i++)
		{
			if (_arValues[i].equalsIgnoreCase(_sValue.trim()))
				return true;
		}
		return false;
	}

	public void setLimit(int _nLimit)
	{
		m_nLimit = _nLimit;
		// Every setter clears the cached string, so the next getDataWithSign signs the changed
		// fields again.
		m_sDataWithSign = null;
	}

	public void setNewsId(int _nNewsId)
	{
		m_nNewsId = _nNewsId;
		m_sDataWithSign = null;
	}

	public void setNewsTitle(String _sNewsTitle)
	{
		m_sNewsTitle = _sNewsTitle;
		m_sDataWithSign = null;
	}

	public void setTopicId(int _nTopicId)
	{
		m_nTopicId = _nTopicId;
		m_sDataWithSign = null;
	}

	public void setTopicTitle(String _sTopicTitle)
	{
		m_sTopicTitle = _sTopicTitle;
		m_sDataWithSign = null;
	}

	public void setSiteId(int _nSiteId)
	{
		m_nSiteId = _nSiteId;
		m_sDataWithSign = null;
	}

	public void setChannelId(int _nChannelId)
	{
		m_nChannelId = _nChannelId;
		m_sDataWithSign = null;
	}

	/**
	 * 设置附加信息，格式：评论次数;内容格式Flag;排行榜依据;地址显示方式;内容生成按照的编码格式
	 */
	public void setAdditionalData(String _sAdditionalData)
	{
		m_sAdditionalData = _sAdditionalData;
		m_sDataWithSign = null;
	}

	/**
	 * 得到带签名的信息：各字段依次写出后签名，再写签名长度与签名，整体Radix64编码
	 * 
	 * @return 带签名的编码字符串
	 * @throws Exception
	 */
	public String getDataWithSign() throws Exception
	{
		if (m_sDataWithSign == null)
		{
			SignUtil su = SignUtil.getSign();

			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(bos);

			// The order and types of these writes are the layout the comment system reads;
			// reordering or adding a field breaks decoding on that side.
			dos.writeInt(m_nLimit);
			dos.writeInt(m_nNewsId);
			// writeUTF cannot take null, so absent texts are written as empty strings; each text
			// must fit in 65535 encoded bytes or the write throws.
			dos.writeUTF(m_sNewsTitle == null ? "" : m_sNewsTitle);
			dos.writeInt(m_nTopicId);
			dos.writeUTF(m_sTopicTitle == null ? "" : m_sTopicTitle);
			dos.writeInt(m_nSiteId);
			dos.writeInt(m_nChannelId);
			dos.writeUTF(m_sAdditionalData == null ? "" : m_sAdditionalData);
			dos.flush();

			// The signature covers only the field bytes written so far. Its length and bytes are
			// then appended to the same stream, so the second toByteArray holds all three parts.
			byte[] buff = su.sign(bos.toByteArray());
			dos.writeInt(buff.length);
			dos.write(buff);
			dos.flush();

			m_sDataWithSign = su.encodeRadix64(bos.toByteArray());
		}
		return m_sDataWithSign;
	}
}
