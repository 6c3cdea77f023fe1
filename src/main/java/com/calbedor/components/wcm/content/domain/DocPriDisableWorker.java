/*
 * A scheduled job that takes a channel-document link off the top of its channel. It reads the
 * CHNLDOCID argument, loads the ChnlDoc, sets its top-priority order to NOT_ON_TOP and saves it.
 * It then republishes the channel's folder. A failure to find or save the link is logged, and the
 * republish is skipped; a failed republish only logs a warning.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseScheduleWorker;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class DocPriDisableWorker extends BaseScheduleWorker {
    private static Logger m_oLogger = Logger.getLogger(DocPriDisableWorker.class);

    /**
     * A non-numeric argument makes Integer.parseInt throw NumberFormatException, which execute
     * does not catch.
     */
    protected int getChnlDocId() {
        return Integer.parseInt(getArgAsString("CHNLDOCID"));
    }

    @Override
    protected void execute() {
        ChnlDoc chnlDocRef = null;
        boolean bSuccess = true;
        try {
            chnlDocRef = ChnlDoc.findById(getChnlDocId());
            if (chnlDocRef == null)
                throw new WCMException(10
                        , I18NMessage.get(DocPriDisableWorker.class,"DocPriDisableWorker.label1", "无法找到需要撤销置顶的频道文档!"));

            User user = User.getSystem();
            // If no logged-in user can be read, the job falls back to the system user and sets up
            // the context with it.
            try {
            	user = ContextHelper.getLoginUser();
            } catch (Exception isExp) {
            	ContextHelper.initContext(user);
            }
            chnlDocRef.canEdit(user);            
            chnlDocRef.setDocTopPriOrder(ChnlDoc.NOT_ON_TOP);
            chnlDocRef.save(user);

        } catch (WCMException wcmeExp) {
            m_oLogger.error("failed to set chnldoc not on top", wcmeExp);
            bSuccess = false;
        }
            
        // The page is republished only after the save has succeeded.
        if (bSuccess && chnlDocRef != null) {
            try {
                refreshPage(chnlDocRef.getChannel());
            } catch (Exception ignore) {
                m_oLogger.warn("failed to refresh outline page on undocpri.", ignore);
            }
        }
    }
    
    private void refreshPage(Channel channel) throws WCMException {
        if (channel == null) {
            m_oLogger.warn("no channel to refresh.");
            return;
        }
        IPublishFolder folder = (IPublishFolder)PublishElementFactory
                .makeElementFrom(channel);
        PublishServer.getInstance().publishFolder(folder, 8);
    }


}
