// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of favorites and the total the platform reports.
 */
public class FavoriteWrapper extends ExtraAttributes {

	private List<Favorite> m_oFavorites;
	private long m_lTotalNumber;

	public FavoriteWrapper() {
		this(new ArrayList<Favorite>(), 0L);
	}

	public FavoriteWrapper(List<Favorite> _oFavorites, long _lTotalNumber) {
		m_oFavorites = _oFavorites == null ? new ArrayList<Favorite>() : _oFavorites;
		m_lTotalNumber = _lTotalNumber;
	}

	public List<Favorite> getFavorites() { return m_oFavorites; }
	public void setFavorites(List<Favorite> _oFavorites) { m_oFavorites = _oFavorites == null ? new ArrayList<Favorite>() : _oFavorites; }
	public long getTotalNumber() { return m_lTotalNumber; }
	public void setTotalNumber(long _lTotalNumber) { m_lTotalNumber = _lTotalNumber; }
}
