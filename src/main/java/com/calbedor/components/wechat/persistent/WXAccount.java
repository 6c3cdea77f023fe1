package com.calbedor.components.wechat.persistent;

/**
 * A WeChat public account as shown to the account screens: the fields are copied from the
 * account's metadata record (view data of the account channel) and the login user.
 */
public class WXAccount {

	/**
	 * Ids default to 0 and strings to null until set; nothing here checks or loads values.
	 */
	private int m_nId;
	private int m_nChannelId;
	private int m_nGroupId;
	private int m_nWxType;
	private String m_sName;
	private String m_sWxid;
	private String m_sAppId;
	private String m_sAppSecret;
	private String m_sDescription;
	private String m_sWxHeadImg;
	private String m_sLoginUserName;

	/**
	 * Getters return exactly what was set, with no defaults or trimming.
	 */
	public int getId() { return m_nId; }
	public void setId(int _nId) { m_nId = _nId; }
	public int getChannelId() { return m_nChannelId; }
	public void setChannelId(int _nChannelId) { m_nChannelId = _nChannelId; }
	public int getGroupId() { return m_nGroupId; }
	public void setGroupId(int _nGroupId) { m_nGroupId = _nGroupId; }
	public int getWxType() { return m_nWxType; }
	public void setWxType(int _nWxType) { m_nWxType = _nWxType; }
	public String getName() { return m_sName; }
	public void setName(String _sName) { m_sName = _sName; }
	public String getWxid() { return m_sWxid; }
	public void setWxid(String _sWxid) { m_sWxid = _sWxid; }
	public String getAppId() { return m_sAppId; }
	public void setAppId(String _sAppId) { m_sAppId = _sAppId; }
	public String getAppSecret() { return m_sAppSecret; }
	public void setAppSecret(String _sAppSecret) { m_sAppSecret = _sAppSecret; }
	public String getDescription() { return m_sDescription; }
	public void setDescription(String _sDescription) { m_sDescription = _sDescription; }
	public String getWxHeadImg() { return m_sWxHeadImg; }
	public void setWxHeadImg(String _sWxHeadImg) { m_sWxHeadImg = _sWxHeadImg; }
	public String getLoginUserName() { return m_sLoginUserName; }
	public void setLoginUserName(String _sLoginUserName) { m_sLoginUserName = _sLoginUserName; }
}
