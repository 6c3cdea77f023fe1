/*
 * Gets a searcher from TRSSearcher.getTRSSearcher and calls buildSearcher on it, so callers always
 * receive an already-built instance.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;

public class TRSSearcherFactory {
	
	public static TRSSearcher buildSearcher(RequestHelper request, User auser) throws WCMException, Exception{
		TRSSearcher searcher = TRSSearcher.getTRSSearcher(request,auser);
		searcher.buildSearcher();
		return searcher;
	}

}
