/*
 * Logs the saving of metadata view data with the same create-or-edit split as the document save
 * logger. An object id of 0 means a new record: an unsaved MetaViewData is prepared and, when
 * ChannelId names an existing channel, tagged with that channel id and the view the employer
 * manager returns for it. Otherwise the stored record is loaded by id. Missing records and
 * exceptions return 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class MetaViewDataSaveLogger extends AbstractLogger {
    private static final Logger LOG = Logger
            .getLogger(MetaViewDataSaveLogger.class);

    @Override
    public int startLog(MethodConfig methodConfig, MethodContext methodContext) {
        try {
            String operType = null;
            MetaViewData metaViewData = null;
            int objId = methodContext.getObjectId();
            if (objId == 0) {
                // The create and edit labels reuse DocSaveLogger's message keys and defaults, not
                // keys of this class.
                operType = I18NMessage.get(DocSaveLogger.class,
                        "DocSaveLogger.label1", "新建");
                metaViewData = new MetaViewData();
                MetaView metaview = null;
                int channelId = methodContext.getValue("ChannelId", 0);
                // 根据栏目获得元数据视图。
                Channel channel = Channel.findById(channelId);
                // If the channel is not found, the new data gets no channelId and no view, but
                // logging still proceeds with it.
                if (channel != null) {
                    metaViewData.setProperty("channelId",
                            String.valueOf(channelId), false);
                    // The manager is obtained by id from DreamFactory on each call; a null view
                    // leaves the data without one.
                    IMetaViewEmployerMgr employerMgr = (IMetaViewEmployerMgr) DreamFactory
                            .createObjectById("IMetaViewEmployerMgr");
                    metaview = employerMgr.getViewOfEmployer(channel);
                    if (metaview != null) {
                        metaViewData.setView(metaview);
                    }
                }
            } else {
                operType = I18NMessage.get(DocSaveLogger.class,
                        "DocSaveLogger.label2", "修改");
                metaViewData = MetaViewData.findById(objId);
                if (metaViewData == null) {
                    LOG.error("log fail,object not found[DocId=" + objId + "]");
                    return 0;
                }
            }
            return log(methodConfig, operType + metaViewData, metaViewData);
        } catch (Exception e) {
            LOG.error("execute log fail", e);
        }
        return 0;
    }

    @Override
    public String getClassDesc() {
        return "保存元数据";
    }

}
