/*
 * Seeds the special component's tables once, at server start. doStart treats any existing Widget
 * row as a sign that seeding already happened and returns. Otherwise it sets the context to the
 * user named admin and runs SubjectDataInitHelper.initData.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.TRSConfigServer;

/**
 * 专题组件初始化Server
 */
public class SpecialDataInitServer extends BaseServer
{
	@Override
	protected void doShutdown()
	{

	}

	@Override
	protected boolean doStart() throws WCMException
	{
		//这里添加是否已经初始化的判断。
		//如果已经初始化，则直接返回。
		Widgets allWgts = Widgets.openWCMObjs(null, null);
		if(allWgts.size()>0) return true;

		//如果专题相关表中没有数据，则进行初始化。
		TRSConfigServer.getAppRootPath();
		ContextHelper.initContext(User.findByName("admin"));
		SubjectDataInitHelper.initData(null);
		return true;
	}
}
