/*
 * Supplies the auto-link URL for content hosts according to the upper host's body type. A link
 * body returns its stored link URL. A file body returns the host's absolute HTTP path plus the
 * real file name. Any other body returns its page URL, with the optional EXT attribute inserted
 * before the page extension.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public abstract class TagParserContentBase extends TagParserCMSObjBase
{

    @Override
    //可能引发的异常情况:  NPE, ClassCastException
    protected String getAutoLinkUrl(PublishTagContext _context) throws WCMException
    {
        // A missing upper host throws. A host that is not content adds a warning with the tag
        // position and returns the placeholder "####", so publishing continues.
        IPublishElement element = _context.getUpperHost();
        if(element == null){
            throw new WCMException(I18NMessage.get(TagParserContentBase.class, "TagParserContentBase.label1", "没有找到UpperHost对象!"));
        }
        if(!(element instanceof IPublishContent)){
            StringBuffer sb = new StringBuffer(256);
            sb.append(m_tagItem.getDescWithPos()).append(I18NMessage.get(TagParserContentBase.class, "TagParserContentBase.label2", "当前UpperHost[")) ;
            sb.append(element.getInfo()).append(I18NMessage.get(TagParserContentBase.class, "TagParserContentBase.label3", "]不是IPublishContent对象"));
            _context.addWarning(sb.toString());
            return "####";
        }
        IPublishContent content = (IPublishContent)element;
        PublishPathCompass compass = _context.getPathCompass();
        
        switch (content.getBodyType())
        {
        case 30://链接
            return content.getLinkUrl();
        case 40://文件
            // A file-type body must be a PublishContentDocumentImpl for this cast to work.
            String sFileName = ((PublishContentDocumentImpl)content).getRealFileName();
            return compass.getAbsoluteHttpPath(_context.getUpperHost()) + sFileName;
        default:
            String sReturnUrl = compass.getHttpUrl((IPublishContent)_context.getUpperHost(),0);
            //需要为自动链接提供一个更改后缀的功能.
            String sExt = _context.getAttribute("EXT");
            if(sExt != null){
                // For example, 'a/b.html' with EXT 'print' becomes 'a/b_print.html'. URLs ending
                // in anything outside the listed extensions are left unchanged.
                sReturnUrl = sReturnUrl.replaceAll("(.htm|.html|.jsp|.asp|.shtml)$", "_" + sExt + "$1");
            }
            return sReturnUrl;
        }
    }

}
