package com.calbedor.scm.domain.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.persistent.LocalFavorite;
import com.calbedor.scm.persistent.LocalFavorites;
import com.calbedor.scm.sdk.model.LocalFavoriteWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Search of an account's locally stored favorites (XWCMLOCALFAVORITE). Copied originals of
 * retweets (RETWEETEDORIGINALID -2) are not listed on their own.
 */
public class SCMLocalFavoriteMgr {

	/**
	 * One page of the account's favorites, newest favorite first; parameter "sSearchContent"
	 * narrows them to those whose content contains it.
	 */
	public LocalFavoriteWrapper queryLocalFavorites(int _nAccountId, int _nPageIndex, int _nPageSize,
			Map<String, String> _oParams) throws Exception {
		String sSearch = _oParams == null ? null : _oParams.get("sSearchContent");
		String sWhere = "ACCOUNTID=? and RETWEETEDORIGINALID<>?";
		if (!CMyString.isEmpty(sSearch)) {
			sWhere += " and CONTENT like ?";
		}
		WCMFilter oFilter = new WCMFilter(LocalFavorite.DB_TABLE_NAME, sWhere, "FAVORITETIME desc, LOCALFAVORITEID desc");
		oFilter.addSearchValues(_nAccountId);
		oFilter.addSearchValues(-2);
		if (!CMyString.isEmpty(sSearch)) {
			oFilter.addSearchValues("%" + sSearch + "%");
		}
		User oUser = ContextHelper.getLoginUser();
		LocalFavorites oAll = LocalFavorites.openWCMObjs(oUser == null ? User.getSystem() : oUser, oFilter);
		int nPageIndex = _nPageIndex < 1 ? 1 : _nPageIndex;
		int nPageSize = _nPageSize < 1 ? 10 : _nPageSize;
		int nStart = (nPageIndex - 1) * nPageSize;
		List<LocalFavorite> oPage = new ArrayList<LocalFavorite>();
		for (int i = nStart; i < oAll.size() && i < nStart + nPageSize; i++) {
			LocalFavorite oFavorite = (LocalFavorite) oAll.getAt(i);
			if (oFavorite != null) {
				oPage.add(oFavorite);
			}
		}
		return new LocalFavoriteWrapper(oPage, oAll.size());
	}
}
