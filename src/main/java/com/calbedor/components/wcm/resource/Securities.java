/*
 * Collection type for Security rows in WCMSECURITY keyed by SECURITYID, with the table and key
 * names written inline. Unlike DocLevels and Keywords, its static helpers delegate to the generic
 * CMSBaseObjs factories. They pass Securities.class, so the returned object can be cast back.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Securities extends CMSBaseObjs {

	public Securities(User user) {
		super(user);
	}

	/**
	 * The third argument goes to the parent constructor in the same position where DocLevels
	 * passes its page index.
	 */
	public Securities(User user, int pageSize, int rowNums) {
		super(user, pageSize, rowNums);
	}

	protected String getDbTableName() {
		return "WCMSECURITY";
	}

	public String getIdFieldName() {
		return "SECURITYID";
	}

	public Class getElementClass() {
		return Security.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new Securities(currUser);
	}

	/**
	 * Null or empty ids short-circuit to a new empty collection; otherwise
	 * CMSBaseObjs.findWCMObjsByIds builds the result.
	 */
	public static final Securities findByIds(User operator, String sObjIds)
			throws WCMException {
		if (sObjIds == null || sObjIds.length() <= 0) {
			return createNewInstance(operator);
		}

		return (Securities) CMSBaseObjs.findWCMObjsByIds(operator,
				Securities.class, sObjIds);
	}

	public static final Securities openWCMObjs(User operator, WCMFilter filter)
			throws WCMException {
		return (Securities) CMSBaseObjs.openWCMObjs(operator,
				Securities.class, filter);
	}

	public static Securities createNewInstance(User operator)
			throws WCMException {
		return (Securities) CMSBaseObjs.createInstance(operator,
				Securities.class);
	}

}
