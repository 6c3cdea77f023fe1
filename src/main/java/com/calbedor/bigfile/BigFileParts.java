/*
 * Collection type for BigFilePart rows: the overrides bind BaseObjs to table XWCMBIGFILEPART, key
 * BIGFILEPARTID and element class BigFilePart.
 */
package com.calbedor.bigfile;

import com.calbedor.infra.persistent.BaseObjs;

public class BigFileParts extends com.calbedor.infra.persistent.BaseObjs {
	
	protected String getDbTableName(){
		return BigFilePart.DB_TABLE_NAME;
	}
	
	public String getIdFieldName(){
		return BigFilePart.DB_ID_NAME;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getElementClass() {
		return BigFilePart.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new BigFileParts();
	}
}
