/*
 * Computes the hyperlink for the content element that currently hosts the tag, for use by
 * subclasses. getAutoLinkUrl throws when the context has no upper host, and records a warning and
 * returns a placeholder when the host is not content. Otherwise it builds the URL from the
 * content's body type, using the context's PublishPathCompass for generated paths.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public abstract class TagParserContentBase extends TagParserCMSObjBase {
    // 自动得到超链接的对象
    protected String getAutoLinkUrl(PublishTagContext tagContext) throws WCMException {
        IPublishElement upperHostObj = tagContext.getUpperHost();
        if(upperHostObj == null){
            throw new WCMException(I18NMessage.get(
                    TagParserContentBase.class, "TagParserContentBase.label1", "没有找到UpperHost对象!"));
        }
        else if (!(upperHostObj instanceof IPublishContent)) {
            StringBuffer warn = new StringBuffer(256);
            warn.append(this.m_tagItem.getDescWithPos()).append(
                    I18NMessage.get(
                    TagParserContentBase.class, "TagParserContentBase.label2","当前UpperHost["));
            warn.append(upperHostObj.getInfo()).append(
                    I18NMessage.get(
                    TagParserContentBase.class, "TagParserContentBase.label3","]不是IPublishContent对象"));
            tagContext.addWarning(warn.toString());
            // The warning, prefixed with the tag's position, goes onto the context and rendering
            // continues with "####" in place of a URL.
            return "####"; // 如果当前Upper不是IPublishContent，则返回####。
        } else {
            IPublishContent pubContent = (IPublishContent) upperHostObj;
            String linkUrl = null;
            PublishPathCompass pathCompass = tagContext.getPathCompass();
            switch (pubContent.getBodyType()) {
            case 30: // 是URL类型静态页，直接返回LinkUrl即可
                linkUrl = pubContent.getLinkUrl();
                break;
            case 40: // downloadfile，是附件
                // 这里获取的是真实存储的附件
                String realFileName = ((PublishContentDocumentImpl)pubContent).getRealFileName();
                linkUrl = pathCompass.getAbsoluteHttpPath(tagContext.getUpperHost()) + realFileName;
                break;
            default: // 其他类型的文档
                linkUrl = pathCompass.getHttpUrl((IPublishContent) tagContext.getUpperHost(), 0);
                String ext = tagContext.getAttribute("EXT");
                if (ext != null) {
                    // 在页面文件扩展名前插入"_"+EXT
                    linkUrl = linkUrl.replaceAll("(.htm|.html|.jsp|.asp|.shtml)$", "_" + ext + "$1");
                }
                break;
            }
            return linkUrl;
        }
    }

}
