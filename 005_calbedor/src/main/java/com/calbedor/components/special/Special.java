package com.calbedor.components.special;

import com.calbedor.cms.content.CMSObj;

public class Special extends CMSObj
{
	public String getDbTableName() { return "XWCMSPECIAL"; }
	public String getIdFieldName() { return "SPECIALID"; }
	public int getWCMType() { return 0; }
}
