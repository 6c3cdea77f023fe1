/*
 * Loads the page operators of one operator type, ordered by OprOrder, after merging the caller's
 * extra filter into that base query.
 */
package com.calbedor.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.wcm.config.PageOperators;

public class CustomizeMgrImpl implements ICustomizeMgr{
	public PageOperators getPageOpertators( User _user, String _sOprType, WCMFilter _extraFilter )
			throws WCMException
	{
		WCMFilter filter = new WCMFilter( "", "OprType=?", "OprOrder" );
		// Index 0 binds the single "?" placeholder in the OprType condition.
		filter.addSearchValues( 0, _sOprType );
		filter.mergeWith( _extraFilter ); 
		return PageOperators.openWCMObjs( null, filter );
	}
}
