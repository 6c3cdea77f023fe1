package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 点击记录集合：成员为HitsCount
 */
public class HitsCounts extends CMSBaseObjs {

	public HitsCounts(User _currUser, int _nFromIndex, int _nCount) {
		super(_currUser, _nFromIndex, _nCount);
	}

	protected String getDbTableName() {
		return HitsCount.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return HitsCount.DB_ID_NAME;
	}

	public Class getElementClass() {
		return HitsCount.class;
	}

	public BaseObjs newInstance() throws Exception {
		// The new collection keeps only the user, with from-index 1 and count 1.
		return new HitsCounts(currUser, 1, 1);
	}
}
