/*
 * Passes the parent channel's metadata view on to the child channel and records the logged-in user
 * as the one who set it.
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

/**
 * <p>Title: ViewChannelInherit.java</p>
 *  
 * <p>Description: 只继承视图</p>
 * 
 */
public class ViewChannelInherit extends BaseChannelInherit {
    private static Logger logger = Logger.getLogger(ViewChannelInherit.class);
	@Override
	public void doInherit(BaseChannel parentChannel, BaseChannel childChannel) {
		IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
			m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
					.createObjectById("IMetaViewEmployerMgr");
        // The manager is created before this check. A parent that is not a Channel returns without
        // touching the child.
        if(!( parentChannel instanceof Channel))
        {
            return;
        }
        Channel o_parent = (Channel)parentChannel;
        MetaView o_MetaView = null;
		// A failed lookup is logged and leaves o_MetaView null, which skips the assignment below
		// instead of aborting.
		try {
			o_MetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(o_parent);
		} catch (WCMException e) {
            logger.error(I18NMessage.get(ViewChannelInherit.class,"ViewChannelInherit","获取父栏目视图异常"),e);
		}
        if (o_MetaView != null) {// 认为栏目视图都是正确的，不做视图验证
            // The child is cast to Channel and the view is assigned for the login user from
            // ContextHelper. A failure here is only logged.
            try {
                m_oMetaViewEmployerMgr.setEmployer(ContextHelper.getLoginUser(), (Channel)childChannel, o_MetaView);
            } catch (WCMException e) {
            	logger.error(I18NMessage.get(ViewChannelInherit.class,"ViewChannelInherit","继承父栏目视图异常"),e);
            }
        }
	}
}
