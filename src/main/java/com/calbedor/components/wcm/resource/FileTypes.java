/*
 * Collection type for FileType rows, pointing the inherited CMSBaseObjs loading at WCMFILETYPE and
 * FILETYPEID through FileType's constants. newInstance returns an empty collection for the same
 * current user.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class FileTypes extends CMSBaseObjs {
	public FileTypes(User operator) {
		super(operator);
	}

	public FileTypes(User operator, int iPageSize, int iPageIndex) {
		super(operator, iPageSize, iPageIndex);
	}

	protected String getDbTableName() {
		return FileType.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return FileType.DB_ID_NAME;
	}

	public Class getElementClass() {
		return FileType.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new FileTypes(currUser);
	}
}
