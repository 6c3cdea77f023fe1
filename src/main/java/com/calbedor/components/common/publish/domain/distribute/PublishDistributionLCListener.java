/*
 * Reacts to distributions being added or modified by redistributing the appendix files of the
 * distribution's folder through TemplateMgr. Only root folders are handled, and the work runs on a
 * new thread so the caller is not held up.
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

public class PublishDistributionLCListener implements IObjectLCListenerOnAdd, IObjectLCListenerOnModify
{
	private static final Logger logger = Logger.getLogger(PublishDistributionLCListener.class);

	public void notifyOnAddObj(BaseObj oParamObj) throws WCMException
	{
		// Other object types pass through untouched, and a disabled new distribution triggers
		// nothing.
		if (PublishDistribution.OBJ_TYPE == oParamObj.getWCMType())
		{
			PublishDistribution pd = (PublishDistribution) oParamObj;
			if (pd.isEnabled())
			{
				redistributeAppendixes(pd.getFolder());
			}
		}
	}

	private void redistributeAppendixes(final IPublishFolder folder) throws WCMException
	{
		if (folder == null || !folder.isRoot())
			return;
		// The thread sets up its own context as the system user. A WCMException is only logged, so
		// the caller never learns of a failure.
		new Thread()
		{
			public void run()
			{
				ContextHelper.initContext(User.getSystem());
				TemplateMgr r = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
				try
				{
					r.redistributeAppendixes(folder, true);
				} catch (WCMException e)
				{
					logger.warn("redistribute faile", e);
				}
			}
		}.start();
	}

	public void notifyOnModifyObj(BaseObj oParamObj, int nEventType) throws WCMException
	{
		if (PublishDistribution.OBJ_TYPE == oParamObj.getWCMType())
		{
			PublishDistribution pd = (PublishDistribution) oParamObj;
			// Grouping: either the distribution is enabled and its TARGETSERVER or DATAPATH
			// changed, or its new ENABLED value is 1.
			if (pd.isEnabled() && (pd.isChangeProperty("TARGETSERVER") || pd.isChangeProperty("DATAPATH"))
					|| pd.getNewPropertyAsInt("ENABLED", 0) == 1)
				redistributeAppendixes(pd.getFolder());
		}
	}
}
