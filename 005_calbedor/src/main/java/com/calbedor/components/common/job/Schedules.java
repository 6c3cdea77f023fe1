package com.calbedor.components.common.job;

import com.calbedor.cms.content.CMSBaseObjs;

public class Schedules extends CMSBaseObjs
{
}
