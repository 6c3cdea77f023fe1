// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A micro-content (post) of a platform, with its author, the post it reposts and its pictures.
 * The single-picture fields hold the first picture; the lists hold all of them.
 */
public class MicroContent extends ExtraAttributes {

	private String m_sId;
	private String m_sContent;
	private Date m_dtCreateDate;
	private String m_sSource;
	private MicroUser m_oUser;
	private MicroContent m_oRetweetedMicroContent;
	private boolean m_bRetweeted;
	private boolean m_bFavorited;
	private boolean m_bTruncated;
	private int m_nCommentCount;
	private int m_nRepostCount;
	private List<String> m_oThumbnailPics = new ArrayList<String>();
	private List<String> m_oBmiddlePics = new ArrayList<String>();
	private List<String> m_oOriginalPics = new ArrayList<String>();

	public String getId() { return m_sId; }
	public void setId(String _sId) { m_sId = _sId; }
	public String getContent() { return m_sContent; }
	public void setContent(String _sContent) { m_sContent = _sContent; }
	public Date getCreateDate() { return m_dtCreateDate; }
	public void setCreateDate(Date _dtCreateDate) { m_dtCreateDate = _dtCreateDate; }
	public String getSource() { return m_sSource; }
	public void setSource(String _sSource) { m_sSource = _sSource; }
	public MicroUser getUser() { return m_oUser; }
	public void setUser(MicroUser _oUser) { m_oUser = _oUser; }
	public MicroContent getRetweetedMicroContent() { return m_oRetweetedMicroContent; }
	public void setRetweetedMicroContent(MicroContent _oMicroContent) { m_oRetweetedMicroContent = _oMicroContent; }
	public boolean isRetweeted() { return m_bRetweeted; }
	public void setRetweeted(boolean _bRetweeted) { m_bRetweeted = _bRetweeted; }
	public boolean isFavorited() { return m_bFavorited; }
	public void setFavorited(boolean _bFavorited) { m_bFavorited = _bFavorited; }
	public boolean isTruncated() { return m_bTruncated; }
	public void setTruncated(boolean _bTruncated) { m_bTruncated = _bTruncated; }
	public int getCommentCount() { return m_nCommentCount; }
	public void setCommentCount(int _nCount) { m_nCommentCount = _nCount; }
	public int getRepostCount() { return m_nRepostCount; }
	public void setRepostCount(int _nCount) { m_nRepostCount = _nCount; }

	public String getThumbnailPic() { return first(m_oThumbnailPics); }
	public void setThumbnailPic(String _sPic) { m_oThumbnailPics = single(_sPic); }
	public void addThumbnailPic(String _sPic) { add(m_oThumbnailPics, _sPic); }
	public List getThumbnailPics() { return m_oThumbnailPics; }
	public void setThumbnailPics(List _oPics) { m_oThumbnailPics = copy(_oPics); }

	public String getBmiddlePic() { return first(m_oBmiddlePics); }
	public void setBmiddlePic(String _sPic) { m_oBmiddlePics = single(_sPic); }
	public void addBmiddlePic(String _sPic) { add(m_oBmiddlePics, _sPic); }
	public List getBmiddlePics() { return m_oBmiddlePics; }
	public void setBmiddlePics(List _oPics) { m_oBmiddlePics = copy(_oPics); }

	public String getOriginalPic() { return first(m_oOriginalPics); }
	public void setOriginalPic(String _sPic) { m_oOriginalPics = single(_sPic); }
	public void addOriginalPic(String _sPic) { add(m_oOriginalPics, _sPic); }
	public List getOriginalPics() { return m_oOriginalPics; }
	public void setOriginalPics(List _oPics) { m_oOriginalPics = copy(_oPics); }

	private static String first(List<String> _oPics) {
		return _oPics.isEmpty() ? null : _oPics.get(0);
	}

	private static List<String> single(String _sPic) {
		List<String> oPics = new ArrayList<String>();
		add(oPics, _sPic);
		return oPics;
	}

	private static void add(List<String> _oPics, String _sPic) {
		if (_sPic != null && _sPic.length() > 0) {
			_oPics.add(_sPic);
		}
	}

	private static List<String> copy(List _oPics) {
		List<String> oPics = new ArrayList<String>();
		if (_oPics != null) {
			for (Object oPic : _oPics) {
				add(oPics, oPic == null ? null : oPic.toString());
			}
		}
		return oPics;
	}
}
