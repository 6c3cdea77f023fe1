/*
 * Collection type for DocKind rows: it points the inherited CMSBaseObjs loading logic at the
 * WCMDOCKIND table and DOCKINDID key by reusing the constants on DocKind. newInstance builds an
 * empty collection bound to the same current user.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class DocKinds extends CMSBaseObjs {
	public DocKinds(User operator) {
		super(operator);
	}

	public DocKinds(User operator, int iPageSize, int iPageIndex) {
		super(operator, iPageSize, iPageIndex);
	}
	
	protected String getDbTableName()
	{
		return DocKind.DB_TABLE_NAME;
	}
	
	public String getIdFieldName()
	{
		return DocKind.DB_ID_NAME;
	}
	
	public Class getElementClass()
	{
		return DocKind.class;
	}
	
	public BaseObjs newInstance() throws Exception
	{
		return new DocKinds(currUser);
	}


	
}
