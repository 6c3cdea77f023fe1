/*
 * Loads the templates visible to the system user and rewrites each one's text into the form
 * produced by TagDocumentReader, then saves it. For each template, the marker string is first
 * replaced by the root-path variable, then the text is parsed and turned back into a string.
 * Parsing and saving are logged separately per template, so one bad template does not stop the
 * rest.
 */
package com.calbedor.components.common.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.update.IUpdateCommander;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class PublishUpdateCommderImpl implements IUpdateCommander {
	private static Logger logger = Logger.getLogger(PublishUpdateCommderImpl.class);
    /* (non-Javadoc)
     * @see com.calbedor.infra.update.IUpdateCommander#doUpdate()
     */
    public void doUpdate() {
        User system = User.getSystem();
        Templates templates = null;
        try {
            templates = Templates.openWCMObjs(system, null);
        } catch (Exception e) {
        	logger.error(I18NMessage.get(PublishUpdateCommderImpl.class,"PublishUpdateCommderImpl.label1","获取模板出现异常！"), e);
        }
        // Declared outside the loop so the outer catch can name the template being handled when a
        // failure happened; it stays null if no template was reached.
        Template template = null;
        try {
            // If opening failed above, templates is still null, so this call throws and the outer
            // catch logs it.
            int nSize = templates.size();
            for (int i = 0; i < nSize; i++) {
                template = (Template) templates.getAt(i);
                if (template == null) continue;
                String sNewContent = template.getText();
                try {
                    if (sNewContent.indexOf("$$TRS_IMG_HOLDER$$") >= 0) {
                        sNewContent = CMyString.replaceStr(sNewContent, "$$TRS_IMG_HOLDER$$",
                                                         "${ROOT_PATH}");
                    }
                    // If parsing throws, sNewContent keeps the text after the marker replacement,
                    // or the original text, and that is what gets saved below.
                    sNewContent = TagDocumentReader.read(sNewContent)
                            .toString();
                } catch (Exception e) {
                	logger.error(template + I18NMessage.get(PublishUpdateCommderImpl.class,"PublishUpdateCommderImpl.label2"," 内容有误，不能被标准化！"),
						 e);
                }
                // Saving has its own try, so a failed update is logged and the loop goes on to the
                // next template.
                try {
                    template.setText(sNewContent);
                    template.update();
                    logger.info(I18NMessage.get(PublishUpdateCommderImpl.class,"PublishUpdateCommderImpl.label3","标准化 ")+ template + I18NMessage.get(PublishUpdateCommderImpl.class,"PublishUpdateCommderImpl.label4"," 成功！"));
                } catch (Exception e) {
                	logger.error(template + I18NMessage.get(PublishUpdateCommderImpl.class,"PublishUpdateCommderImpl.label5"," 标准化失败！"),e);
                }
            }
        } catch (Exception e) {
        	logger.error(template + I18NMessage.get(PublishUpdateCommderImpl.class,"PublishUpdateCommderImpl.label5"," 标准化失败！"),e);
        }

    }
}
