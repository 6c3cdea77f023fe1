/*
 * Hooks into content publishing. After a page is published successfully, it sends a DOCPUBLISH
 * message to the DOCSTATUSCHANGE exchange for a document in a non-root folder. It takes the
 * document from the published content, looks up the ChnlDoc that links the document to the folder,
 * and hands that record to GovMQMessage. Lookup errors are logged to both log4j and
 * SimpleLogServer, and failed publishes trigger nothing.
 */
package com.calbedor.gov.common.mq;

import com.calbedor.components.common.publish.domain.publisher.IEventAfterPublishContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.infra.common.WCMException;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import org.apache.log4j.Logger;

public class SendMqmsgOnDocPub implements IEventAfterPublishContent {
    private Logger logger = Logger.getLogger(SendMqmsgOnDocPub.class);


    @Override
    public void onSuccess(IPublishContent content, String sPageURL, PublishPageContext pageContext) {
        // Other kinds of published substance produce no message.
        if (content.getSubstance() instanceof Document) {
            Document document = (Document) content.getSubstance();
            //非根目录，且文档状态不为10
            if (!content.getFolder().isRoot() && document.getStatusId()!=10) {
                IPublishFolder iPublishFolder = content.getFolder();
                ChnlDoc chnlDol = null;
                try {
                    // The folder id serves as the channel id for the lookup.
                    chnlDol = ChnlDoc.findByDocAndChnl(document.getDocId(), iPublishFolder.getId());
                    // A missing link record sends nothing and logs nothing.
                    if (chnlDol != null && chnlDol.getStatusId() == 10) {
                        GovMQMessage.sendTopicMessage(MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, chnlDol, MQDocActionType.DOCPUBLISH);
                    }
                } catch (WCMException e) {
                    logger.error("发送发布消息失败");
                    SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                            SystemWarn.MQMESSAGE.oper,SystemWarn.MQMESSAGE.type, "发送MQ发布消息失败,文档[ID="+document.getId()+"]", e);
                }
            }
        }
    }

    @Override
    public void onFail(IPublishContent _content, String _sPageURL, PublishPageContext _oPageContext) throws WCMException {

    }
}
