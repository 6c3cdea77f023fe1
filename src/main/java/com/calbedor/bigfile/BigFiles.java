/*
 * Collection type that query uses to load BigFile rows. The overrides bind CMSBaseObjs to table
 * XWCMBIGFILE, key BIGFILEID and element class BigFile, and the operator constructors pass the
 * acting user to the base class.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class BigFiles extends com.calbedor.cms.content.CMSBaseObjs {
	public BigFiles() {
		super();
	}

	public BigFiles(User operator) {
		super(operator);
	}

	public BigFiles(User operator, int maxSize, int estimatedSpareObjs) {
		super(operator, maxSize, estimatedSpareObjs);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getElementClass() {
		return BigFile.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// The new instance is built without an operator, unlike the one query creates.
		return new BigFiles();
	}

	@Override
	protected String getDbTableName() {
		return BigFile.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return BigFile.DB_ID_NAME;
	}
}
