/*
 * Writes one entry for a batch status change, describing the target status, the raw id list and up
 * to twenty affected documents. startLog resolves the status from StatusId and the
 * channel-document links from the object ids as seen by the logged-in user. It then walks the
 * links to build the text and takes the first document as the entry's subject, with the first
 * link's channel prepended as the location. An empty lookup, no resolvable document or any
 * exception returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 批量修改多个文档的状态
 */
public class DocStatusChangeLogger extends AbstractLogger {
    private static Logger LOG = Logger
            .getLogger(DocStatusChangeLogger.class);

    /**
     * 最多只取20个，避免记录太多日志
     */
    private static final int MAX_DOCSIZE = 20;

    public DocStatusChangeLogger() {
        super();
    }

    public int startLog(MethodConfig methodConfig, MethodContext context) {
        try {
            User user = ContextHelper.getLoginUser();
            Status status = Status.findById(context.getValue("StatusId", 0));
            String ids = context.getObjectIds();
            StringBuffer desc = new StringBuffer(1024);
            desc.append("批量改变文档的状态为");
            desc.append(status.getDisp());
            desc.append("\n被修改的对象为: ");
            desc.append(ids);
            ChnlDocs chnlDocs = ChnlDocs.findByIds(user, ids);
            if (chnlDocs.isEmpty()) {
                return 0;
            }
            Document document = null;
            Channel channel = null;
            int size = chnlDocs.size();
            ChnlDoc chnlDoc = null;
            Document doc = null;
            // 最多只取20个，避免记录太多日志
            for (int i = 0; i < size && i < MAX_DOCSIZE; i++) {
                chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
                if (chnlDoc == null) {
                    continue;
                }
                doc = chnlDoc.getDocument();
                if (doc == null) {
                    continue;
                }
                if (document == null) {
                    document = doc;
                }
                if (channel == null) {
                    channel = chnlDoc.getChannel();
                    // Runs only on the first usable link, since channel is non-null afterwards;
                    // inserting at position 0 puts the channel phrase before the status sentence.
                    desc.insert(0, "在" + channel + "中");
                }
                desc.append(doc);
                desc.append(", ");
            }
            // 超过20个时，省略其余对象并附上ID序列
            if (chnlDocs.size() > MAX_DOCSIZE) {
                desc.append(" ...(略). ID序列为:").append(ids);
            }
            if (document == null) {
                LOG
                        .warn("No need to log a pubish operate: no object found.");
                return 0;
            }
            return log(methodConfig, desc.toString(), document);
        } catch (Exception e) {
            LOG.error("failed to log a docstatus change log", e);
            return 0;
        }
    }

    @Override
    public String getClassDesc() {
        return "修改文档状态";
    }

}
