/*
 * Holds a list of HttpLog records opened on behalf of a user. The table, id column and element
 * class all come from HttpLog. The static factories either fill the list from an id string or open
 * it with a WCMFilter.
 */
package com.calbedor.components.video.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * HTTP 请求日志集合
 */
public class HttpLogs extends CMSBaseObjs {
	
	public HttpLogs(User _currUser) {
		super(_currUser);
	}


	public HttpLogs(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}


	protected String getDbTableName() {
		return HttpLog.DB_TABLE_NAME;
	}


	public String getIdFieldName() {
		return HttpLog.DB_ID_NAME;
	}


	public Class getElementClass() {
		return HttpLog.class;
	}


	public static final HttpLogs findByIds(User _currUser, String _sIds) {
		HttpLogs currHttpLogs = createNewInstance(_currUser);
		// A null or empty id string gives an empty collection. Otherwise the whole string is
		// handed to addElement as one value.
		if (_sIds == null || _sIds.length() <= 0)
			return currHttpLogs;
		currHttpLogs.addElement(_sIds);
		return currHttpLogs;
	}


	public static final HttpLogs openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		HttpLogs currHttpLogs = createNewInstance(_currUser);
		currHttpLogs.open(_filter);
		return currHttpLogs;
	}


	public static HttpLogs createNewInstance(User _currUser) {
		return new HttpLogs(_currUser);
	}


	/**
	 * The copy is bound to the same currUser as this collection.
	 */
	public BaseObjs newInstance() throws Exception {
		return createNewInstance(currUser);
	}

}
