/*
 * Runs manual synchronization for the channel-sync rules whose ids arrive with the request,
 * applying each rule to its whole source channel.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 手工同步执行
 */ 
public class ContentSynServiceProvider implements ISelfDefinedServiceProvider {
    
    public void synUndoContent(MethodContext oContext) throws com.calbedor.infra.common.WCMException {
        User oUser = ContextHelper.getLoginUser();
        // The ids come from the method context as one string, and an empty string ends the call.
        // Rules are looked up for the login user and passed one by one to the batch synContent, so
        // an exception from one rule stops the ones after it.
        String synIds = oContext.getObjectIds();
        if (CMyString.isEmpty(synIds)) return;

        ChannelSyns synsToDoNow = ChannelSyns.findByIds(oUser, synIds);
        IContentSynMgr synMgr = (IContentSynMgr) DreamFactory.createObjectById("IContentSynMgr");
        int nCount = synsToDoNow.size();
        for (int i = 0; i < nCount; i++) {
            synMgr.synContent((ChannelSyn) synsToDoNow.getAt(i));
        }
    }
}
