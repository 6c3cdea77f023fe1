/*
 * After a service call runs, loads the document whose id the call context carries and hands it to
 * the content sync manager as a MODIFY sync. Calls that carry no object id are skipped. A
 * WCMException is logged and not rethrown, so a failed sync does not fail the service call.
 */
package com.calbedor.gov.common.listerner;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.ContentSaveServiceListernerForDocSyn;
import com.calbedor.components.wcm.content.domain.IContentSynMgr;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

/**
 * 文档保存中的文档同步
 *
 */

public class DocumentSaveServiceListernerForDocSyn
        implements
            IServiceListener
{
    /**
     * The logger is registered under ContentSaveServiceListernerForDocSyn, so this listener's
     * messages appear under that class's log category.
     */
    private static Logger logger = Logger.getLogger(ContentSaveServiceListernerForDocSyn.class);

    private IContentSynMgr oContentSynMgr = (IContentSynMgr) DreamFactory.createObjectById("IContentSynMgr");

    @Override
    public void afterServiceExecuted(ServiceListenerConfig oSListenerConfig,
            MethodContext oMContext, Object oServiceResult)
    {
        logger.debug("afterServiceExecuted DocumentSaveServiceListernerForDocSyn......");
        try
        {
            int nObjectId = oMContext.getObjectId();
            // An object id of 0 means the context names no document, so there is nothing to sync.
            if (oMContext.getObjectId() == 0)
            {
                return;
            }
            Document oDocument = Document.findById(nObjectId);
            // The sync is issued as "MODIFY" whatever the service call was.
            oContentSynMgr.synContent("MODIFY", oDocument);
        }
        catch (WCMException e)
        {
            logger.error("Fail to execute listener for doc syn", e);
        }
    }
}
