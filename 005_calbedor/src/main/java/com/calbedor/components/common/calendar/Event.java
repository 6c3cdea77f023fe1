package com.calbedor.components.common.calendar;

import com.calbedor.cms.content.CMSObj;

public class Event extends CMSObj
{
	public String getDbTableName() { return "WCMEVENT"; }
	public String getIdFieldName() { return "EVENTID"; }
	public int getWCMType() { return 0; }
}
