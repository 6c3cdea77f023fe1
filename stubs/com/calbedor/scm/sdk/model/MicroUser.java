// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

/**
 * A user of a micro-blog platform.
 */
public class MicroUser extends ExtraAttributes {

	private String m_sId;
	private String m_sName;
	private String m_sHead;
	private String m_sDescription;
	private String m_sLocation;
	private int m_nCityCode;
	private int m_nProvinceCode;
	private long m_lFavoritesCount;
	private long m_lFollowersCount;
	private long m_lFriendsCount;
	private long m_lMicroContentCount;
	private boolean m_bMale;
	private boolean m_bVip;
	private boolean m_bFollowMe;
	private boolean m_bFollowing;
	private boolean m_bAllowAllActMsg;
	private boolean m_bAllowAllComment;

	public String getId() { return m_sId; }
	public void setId(String _sId) { m_sId = _sId; }
	public String getName() { return m_sName; }
	public void setName(String _sName) { m_sName = _sName; }
	public String getHead() { return m_sHead; }
	public void setHead(String _sHead) { m_sHead = _sHead; }
	public String getDescription() { return m_sDescription; }
	public void setDescription(String _sDescription) { m_sDescription = _sDescription; }
	public String getLocation() { return m_sLocation; }
	public void setLocation(String _sLocation) { m_sLocation = _sLocation; }
	public int getCityCode() { return m_nCityCode; }
	public void setCityCode(int _nCityCode) { m_nCityCode = _nCityCode; }
	public int getProvinceCode() { return m_nProvinceCode; }
	public void setProvinceCode(int _nProvinceCode) { m_nProvinceCode = _nProvinceCode; }
	public long getFavoritesCount() { return m_lFavoritesCount; }
	public void setFavoritesCount(long _lCount) { m_lFavoritesCount = _lCount; }
	public long getFollowersCount() { return m_lFollowersCount; }
	public void setFollowersCount(long _lCount) { m_lFollowersCount = _lCount; }
	public long getFriendsCount() { return m_lFriendsCount; }
	public void setFriendsCount(long _lCount) { m_lFriendsCount = _lCount; }
	public long getMicroContentCount() { return m_lMicroContentCount; }
	public void setMicroContentCount(long _lCount) { m_lMicroContentCount = _lCount; }
	public boolean isMale() { return m_bMale; }
	public void setMale(boolean _bMale) { m_bMale = _bMale; }
	public boolean getIsVip() { return m_bVip; }
	public void setVip(boolean _bVip) { m_bVip = _bVip; }
	public boolean isFollowMe() { return m_bFollowMe; }
	public void setFollowMe(boolean _bFollowMe) { m_bFollowMe = _bFollowMe; }
	public boolean isFollowing() { return m_bFollowing; }
	public void setFollowing(boolean _bFollowing) { m_bFollowing = _bFollowing; }
	public boolean isAllowAllActMsg() { return m_bAllowAllActMsg; }
	public void setAllowAllActMsg(boolean _bAllow) { m_bAllowAllActMsg = _bAllow; }
	public boolean isAllowAllComment() { return m_bAllowAllComment; }
	public void setAllowAllComment(boolean _bAllow) { m_bAllowAllComment = _bAllow; }
}
