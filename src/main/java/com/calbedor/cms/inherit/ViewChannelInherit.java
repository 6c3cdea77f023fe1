/*
 * Inheritance step that makes the destination channel use the same metadata view as the source
 * channel, through IMetaViewEmployerMgr.
 */
package com.calbedor.cms.inherit;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class ViewChannelInherit extends BaseChannelInherit {

	private static Logger logger = Logger.getLogger(ViewChannelInherit.class);

	public void doInherit(BaseChannel sourceChan, BaseChannel destChan) {

		IMetaViewEmployerMgr mgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");

		// Only Channel sources are handled; other BaseChannel kinds return without any change.
		if (!(sourceChan instanceof Channel)) {
			return;
		}
		Channel parentChan = (Channel) sourceChan;
		MetaView parentView = null;

		/**
		 * 获取父栏目视图
		 */
		try {
			// A lookup failure is logged and stops the step before any assignment is made.
			parentView = mgr.getViewOfEmployer(parentChan);
		} catch (WCMException e) {
			logger.error(I18NMessage.get(ViewChannelInherit.class ,"ViewChannelInherit" ,"\u83b7\u53d6\u7236\u680f\u76ee\u89c6\u56fe\u5f02\u5e38"), e);
			return;
		}

		/**
		 * 设置新栏目视图使用父栏目视图
		 */
		if (parentView != null) {
			// A source with no view leaves the destination untouched; the assignment is made as
			// the logged-in user from ContextHelper, and a failure is only logged.
			try {
				mgr.setEmployer(ContextHelper.getLoginUser(),
						(Channel) destChan, parentView);
			} catch (WCMException e) {
				logger.error(I18NMessage.get(ViewChannelInherit.class ,"ViewChannelInherit" ,"\u7ee7\u627f\u7236\u680f\u76ee\u89c6\u56fe\u5f02\u5e38"), e);
				return;
			}
		}

	}

}
