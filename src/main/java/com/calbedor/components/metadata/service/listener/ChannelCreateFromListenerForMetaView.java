/*
 * After a service creates channels from a source channel, this binds each new channel to the
 * metadata view that the source channel uses. The created ids come from the context's "reports"
 * value and the source id from "SrcChannelId". The view manager, obtained once in the constructor,
 * finds the source view and writes each binding. A missing source, view or new channel ends or
 * skips the work without error.
 */
package com.calbedor.components.metadata.service.listener;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

/**
 * 
 * 设置栏目和元数据视图的关联关系. 
 */
public class ChannelCreateFromListenerForMetaView implements IServiceListener {

	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

	public ChannelCreateFromListenerForMetaView() {
		// Looked up by id through DreamFactory once per listener instance and reused on every
		// call.
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
	}

	public void afterServiceExecuted(ServiceListenerConfig servicelistenerconfig, MethodContext context, Object obj) {
		//1、取得源栏目生成新栏目的栏目id
		int[] ifaCreated = (int[]) context.getObjectValue("reports");
		// No created-id array means nothing was created, so there is nothing to bind.
		if (ifaCreated == null){
			return;
		}
		
		try {
			//2、获取原栏目，并设置视图栏目信息
			int iSrcChannelId = context.getValue("SrcChannelId", 0);
			Channel oSrcChannel = Channel.findById(iSrcChannelId);
			if (oSrcChannel == null){
				return;
			}
			MetaView oView = m_oMetaViewEmployerMgr.getViewOfEmployer(oSrcChannel);
			if (oView == null){
				return;
			}
			
			if(ifaCreated.length<=0){
				return ;
			}
			
			// The same logged-in user is recorded for every binding in the loop.
			User loginUser = ContextHelper.getLoginUser();
			//3、设置新栏目的视图信息
			for (int i = 0; i < ifaCreated.length; i++) {
				Channel oChnl = Channel.findById(ifaCreated[i]);
				if (oChnl == null){
					continue;
				}
				m_oMetaViewEmployerMgr.setEmployer(loginUser, oChnl, oView);
			}
		} catch (Exception ex) {
			// Failures are only printed; the listener returns normally.
			ex.printStackTrace();
		}
	}

}
