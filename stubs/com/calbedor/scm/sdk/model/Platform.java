// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

/**
 * A micro-blog platform as configured in its platform.properties: names of its manager classes,
 * display data and sort order.
 */
public class Platform {

	public static final String SinaPlatFormName = "Sina";
	public static final String TencentPlatFormName = "Tencent";
	public static final String T163PlatFormName = "T163";

	private String m_sName;
	private String m_sChineseName;
	private String m_sCommentMgrName;
	private String m_sFavoriteMgrName;
	private String m_sMessageMgrName;
	private String m_sMicroContentMgrName;
	private String m_sMicroUserMgrName;
	private String m_sAuthorizedPic;
	private String m_sAuthorizedUrl;
	private String m_sLogo16;
	private int m_nOrder;

	public String getName() { return m_sName; }
	public void setName(String _sName) { m_sName = _sName; }
	public String getChineseName() { return m_sChineseName; }
	public void setChineseName(String _sName) { m_sChineseName = _sName; }
	public String getCommentMgrName() { return m_sCommentMgrName; }
	public void setCommentMgrName(String _sName) { m_sCommentMgrName = _sName; }
	public String getFavoriteMgrName() { return m_sFavoriteMgrName; }
	public void setFavoriteMgrName(String _sName) { m_sFavoriteMgrName = _sName; }
	public String getMessageMgrName() { return m_sMessageMgrName; }
	public void setMessageMgrName(String _sName) { m_sMessageMgrName = _sName; }
	public String getMicroContentMgrName() { return m_sMicroContentMgrName; }
	public void setMicroContentMgrName(String _sName) { m_sMicroContentMgrName = _sName; }
	public String getMicroUserMgrName() { return m_sMicroUserMgrName; }
	public void setMicroUserMgrName(String _sName) { m_sMicroUserMgrName = _sName; }
	public String getAuthorizedPic() { return m_sAuthorizedPic; }
	public void setAuthorizedPic(String _sPic) { m_sAuthorizedPic = _sPic; }
	public String getAuthorizedUrl() { return m_sAuthorizedUrl; }
	public void setAuthorizedUrl(String _sUrl) { m_sAuthorizedUrl = _sUrl; }
	public String getLogo16() { return m_sLogo16; }
	public void setLogo16(String _sLogo) { m_sLogo16 = _sLogo; }
	public int getOrder() { return m_nOrder; }
	public void setOrder(int _nOrder) { m_nOrder = _nOrder; }
}
