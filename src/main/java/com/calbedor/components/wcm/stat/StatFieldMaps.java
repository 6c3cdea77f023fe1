/*
 * Represents a list of StatFieldMap records over table WCMSTATFIELDMAP, optionally paged. The
 * static factories build the list with the constructor directly. They either add the given ID
 * string as an element or open the list with a WCMFilter.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class StatFieldMaps extends CMSBaseObjs{

	public StatFieldMaps(User user) {
		super(user);
	}

	public StatFieldMaps(User user, int nCurrPage, int nPerPageCount) {
		super(user, nCurrPage, nPerPageCount);
	}

	protected String getDbTableName() {
		return StatFieldMap.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return StatFieldMap.DB_ID_NAME;
	}

	public Class getElementClass() {
		return StatFieldMap.class;
	}
	
	public BaseObjs newInstance() throws Exception {
		return new StatFieldMaps(currUser);
	}
	
	/**
	 * Unlike Statuses.findByIds, this makes no base-class lookup. The whole ID string is handed to
	 * addElement in one call, and a null or empty string yields an empty list.
	 */
	public static final StatFieldMaps findByIds(User user, String sIds){
		StatFieldMaps ss = createNewInstance(user);
		if (sIds == null || sIds.length() <= 0) {
			return ss;
		}
		ss.addElement(sIds);
		return ss;
	}

	public static final StatFieldMaps openWCMObjs(User user, WCMFilter cf) throws WCMException {
		StatFieldMaps ss = createNewInstance(user);
		// The list is created first and then opened with the filter. Errors from open propagate as
		// WCMException.
		ss.open(cf);
		return ss;
	}
	
	/**
	 * Uses the plain constructor and so cannot throw, which lets findByIds declare no exception.
	 */
	public static StatFieldMaps createNewInstance(User user){
		return new StatFieldMaps(user);
	}
}
