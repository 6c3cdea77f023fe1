/*
 * Watches add and modify events for objects whose WCM type is 955, which are treated as
 * distributions, and redistributes the template appendixes of the distribution's folder on a
 * background thread. Only a root folder triggers this. On add, the distribution must be enabled.
 * On modify, it must be enabled with a changed target server or data path, or have a new ENABLED
 * value of 1.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

public class PublishDistributionLCListener implements IObjectLCListenerOnAdd,
		IObjectLCListenerOnModify {

	private static final Logger logger = Logger
			.getLogger(PublishDistributionLCListener.class);

	@Override
	public void notifyOnAddObj(BaseObj objAdded) throws WCMException {
		if (955 == objAdded.getWCMType()) {
			PublishDistribution distribution = (PublishDistribution) objAdded;
			if (distribution.isEnabled()) {
				redistributeAppendixes(distribution.getFolder());
			}
		}
	}

	private void redistributeAppendixes(final IPublishFolder folder)
			throws WCMException {
		// 只有根目录的分发配置才需要在后台重新分发模板附件
		if (folder == null || !folder.isRoot())
			return;
		// The event returns without waiting for the redistribution. The new thread sets up a
		// context for the system user before creating TemplateMgr, and any WCMException is only
		// logged as a warning.
		new Thread() {
			public void run() {
				ContextHelper.initContext(User.getSystem());
				TemplateMgr manager = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
				try {
					manager.redistributeAppendixes(folder, true);
				} catch (WCMException ex) {
					logger.warn("redistribute faile", ex);
				}
			}
		}.start();
	}

	@Override
	public void notifyOnModifyObj(BaseObj objModified, int eventType) throws WCMException {
		if (955 == objModified.getWCMType()) {
			PublishDistribution distribution = (PublishDistribution) objModified;
			// The second branch also covers a distribution that has just been switched on, even
			// when neither target server nor data path changed.
			if ((distribution.isEnabled() && (distribution
					.isChangeProperty("TARGETSERVER") || distribution
					.isChangeProperty("DATAPATH")))
					|| distribution.getNewPropertyAsInt("ENABLED", 0) == 1) {
				redistributeAppendixes(distribution.getFolder());
			}
		}
	}

}
