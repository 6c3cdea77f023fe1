/*
 * Copies the first employed info view from one channel to another. The String form parses the
 * source channel id, ignores targets that are not Channel instances, and logs any failure instead
 * of throwing; it then calls the Channel form, which acts only when the source has type 13 and has
 * an employed info view.
 */
package com.calbedor.ajaxservice;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ServiceHelper;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <b>Description: </b> 
 *    Help class for IChannelServiceProvider
 *
 */
public final class ChannelServiceProviderHelper {
    private static Logger logger = Logger.getLogger(ChannelServiceProviderHelper.class);

    public static void createRelatedEmployes(Channel fromChannel, Channel toChannel) throws WCMException {
        int channelType = fromChannel.getType();
        // Any source type other than 13 returns with no change to the target.
        if (channelType != 13) {
            return;
        }
        IInfoViewService infoviewService = ServiceHelper.createInfoViewService();
        List oInfoViewsList = infoviewService.getEmployedInfoViews(fromChannel);
        InfoView oInfoView = null;
        if (oInfoViewsList != null && oInfoViewsList.size() > 0) {
            // Only the first employed info view is copied; an id of 0 means none was found and the
            // target is left untouched.
            oInfoView = (InfoView) oInfoViewsList.get(0);
        }
        int nInfoViewId = oInfoView == null ? 0 : oInfoView.getId();
        if (nInfoViewId > 0) {
            infoviewService.setEmployedInfoViews(toChannel, String.valueOf(nInfoViewId));
        }
    }
    
    public static void createRelatedEmployes(String newChannelIds, 
    		BaseChannel baseChannel) {
    	if (baseChannel == null || (!(baseChannel instanceof Channel))) {
    		return;
    	}
    	try {
    		// newChannelIds must hold a single integer; a value such as "3,4" fails parseInt and
    		// ends in the error log below.
    		Channel fromChannel = Channel.findById(Integer.parseInt(newChannelIds));
    		if (fromChannel == null) return;
    		
    		createRelatedEmployes(fromChannel, (Channel)baseChannel);
    	}catch (Throwable t) {
    		logger.error(I18NMessage.get(ChannelServiceProviderHelper.class,"ChannelServiceProviderHelper.label1", "同步更新栏目[ID=") + newChannelIds + 
    				I18NMessage.get(ChannelServiceProviderHelper.class,"ChannelServiceProviderHelper.label2", "]的表单和工作流配置关系时出错！"), t);
    	}
    }


}
