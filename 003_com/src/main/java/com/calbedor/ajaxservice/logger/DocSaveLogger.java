/*
 * Logs a document save, labelled as a creation or an edit depending on the request's object id.
 * startLog builds or loads the Document the entry is about, then passes a description and that
 * object to the inherited log method. A missing document or any exception ends in a return of 0
 * instead of an entry.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.DefaultSaveLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 编辑栏目文档
 *  
 */
public class DocSaveLogger extends DefaultSaveLogger {
    private static final Logger LOG = Logger.getLogger(DocSaveLogger.class);

    public DocSaveLogger() {
        super();
    }

    @Override
    public int startLog(MethodConfig methodConfig, MethodContext context) {
        try {
            String operType = null;
            Document doc = null;
            // An object id of 0 marks a new document that is not yet stored, so an unsaved
            // Document carrying only the submitted DOCTITLE becomes the log subject.
            int objId = context.getObjectId();
            if (objId == 0) {
                operType = I18NMessage.get(DocSaveLogger.class, "DocSaveLogger.label1", "新建");
                doc = new Document();
                doc.setTitle(CMyString.showEmpty(context.getValue("DOCTITLE")));// 新建时，会对title进行处理
            } else {
                operType = I18NMessage.get(DocSaveLogger.class, "DocSaveLogger.label2", "修改");
                doc = Document.findById(objId);
                if (doc == null) {
                    LOG.error("log fail,object not found[DocId=" + objId + "]");
                    return 0;
                }
            }
            // The description is the label followed by the document's string form; log is called
            // with the same document as the subject.
            return log(methodConfig, operType + doc, doc);
        } catch (Exception e) {
            LOG.error("execute log fail", e);
        }
        return 0;
    }

    @Override
    public String getClassDesc() {
        return "文档保存";
    }

}
