package com.calbedor.components.gkml.sqgk.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 对应数据库表XWCMAPPLYFORM的对象集合类<br>
 */
public class ApplyForms extends CMSBaseObjs {

	/**
	 * The user is passed through to the base collection, which uses it for its queries.
	 */
	public ApplyForms(User loginUser) {
		super(loginUser);
	}

	@Override
	protected String getDbTableName() {
		return ApplyForm.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return ApplyForm.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return ApplyForm.class;
	}

	/**
	 * Creates the collection and opens it with the filter in one step, for the given user.
	 */
	public static final ApplyForms openWCMObjs(User loginUser, WCMFilter filter) throws WCMException {
		ApplyForms objset = createNewInstance(loginUser);
		objset.open(filter);
		return objset;
	}

	public static ApplyForms createNewInstance(User loginUser) {
		return new ApplyForms(loginUser);
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// Derived collections keep this collection's user.
		return new ApplyForms(this.currUser);
	}
}
