package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**********************************************
 * 文档对象集合：成员为Document
 *
 */
public class Documents extends CMSBaseObjs {

	public Documents(User _currUser) {
		super(_currUser);
	}

	public Documents(User _currUser, int _nFromIndex, int _nCount) {
		super(_currUser, _nFromIndex, _nCount);
	}

	protected String getDbTableName() {
		return Document.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return Document.DB_ID_NAME;
	}

	public Class getElementClass() {
		return Document.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new Documents(currUser);
	}

	public static final Documents findByIds(User _currUser, String _sIds)
			throws WCMException {
		if (_sIds == null || _sIds.length() == 0)
			return createNewInstance(_currUser);
		return (Documents) CMSBaseObjs.findWCMObjsByIds(_currUser,
				Documents.class, _sIds);
	}

	public static final Documents openWCMObjs(User _currUser, WCMFilter _filter)
			throws WCMException {
		return (Documents) CMSBaseObjs.openWCMObjs(_currUser, Documents.class,
				_filter);
	}

	public static Documents createNewInstance(User _currUser) {
		return new Documents(_currUser);
	}
}
