// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.Date;

/**
 * A micro-content the account has marked as favorite, with the time it was marked.
 */
public class Favorite extends ExtraAttributes {

	private MicroContent m_oMicroContent;
	private Date m_dtFavoriteTime;

	public MicroContent getMicroContent() { return m_oMicroContent; }
	public void setMicroContent(MicroContent _oMicroContent) { m_oMicroContent = _oMicroContent; }
	public Date getFavoriteTime() { return m_dtFavoriteTime; }
	public void setFavoriteTime(Date _dtTime) { m_dtFavoriteTime = _dtTime; }
}
