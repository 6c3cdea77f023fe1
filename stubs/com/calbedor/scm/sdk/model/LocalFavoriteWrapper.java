// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import com.calbedor.scm.persistent.LocalFavorite;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an account's locally stored favorites and the total count of the query.
 */
public class LocalFavoriteWrapper {

	private List<LocalFavorite> m_oLocalFavorites;
	private long m_lTotalNumber;

	public LocalFavoriteWrapper(List<LocalFavorite> _oLocalFavorites, long _lTotalNumber) {
		m_oLocalFavorites = _oLocalFavorites == null ? new ArrayList<LocalFavorite>() : _oLocalFavorites;
		m_lTotalNumber = _lTotalNumber;
	}

	public List<LocalFavorite> getLocalFavorites() { return m_oLocalFavorites; }
	public long getTotalNumber() { return m_lTotalNumber; }
}
