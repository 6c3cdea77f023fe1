/*
 * Collection type bound to table XWCMBIGFILE, keyed by BIGFILEID, whose elements are BigFile
 * objects; the overrides hand these names to CMSBaseObjs, and newInstance builds a fresh
 * collection with the no-argument constructor.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class BigFiles extends CMSBaseObjs {

	public BigFiles() {
		super();
	}

	public BigFiles(User _currUser) {
		super(_currUser);
	}

	public BigFiles(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return "XWCMBIGFILE";
	}

	@Override
	public String getIdFieldName() {
		return "BIGFILEID";
	}

	@Override
	public Class getElementClass() {
		return BigFile.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new BigFiles();
	}

}
