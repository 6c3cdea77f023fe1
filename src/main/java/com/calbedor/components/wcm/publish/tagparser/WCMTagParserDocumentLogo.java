/*
 * Finds the document whose logo the TRS_LOGO tag outputs. A positive ID attribute loads that
 * document directly and wraps it as publish content placed in the page folder. Without one, the
 * upper host is used only when it is a PublishContentDocumentImpl; otherwise a warning is added
 * and null returned.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * TRS_LOGO标签用在概览模板和内容模板,但应该的使用应该是在内容模板中
 *
 */

public class WCMTagParserDocumentLogo extends WCMTagParserLogoBase {
	
    public WCMTagParserDocumentLogo() {
    }

    /**
     * 根据标签上下文寻找主对象
     * @param tcx
     * @return IPublishElement
     */
    public IPublishElement findHost(PublishTagContext tcx) throws WCMException {
    	int iId = tcx.getAttribute("ID",0);
    	Document oDoc = null;
    	// ID defaults to 0, so a missing or non-positive ID takes the upper-host branch.
    	if(iId > 0) {
    		oDoc = Document.findById(iId);
    		if(oDoc == null) {
    			return null;
    		}
    		IPublishContent pubContent = new PublishContentDocumentImpl(oDoc);
			// The loaded document is given the folder of the page being published.
			pubContent.setFolder(tcx.getPageFolder());
			return pubContent;
    	}else {
	    	IPublishElement pubPE = tcx.getUpperHost();
	    	if(pubPE == null) {
	    		return null;
	    	}
			// Any other kind of upper host yields a warning and no host.
			if(pubPE instanceof PublishContentDocumentImpl) {
				return pubPE;
			}else {
				tcx.addWarning(I18NMessage.get(WCMTagParserDocumentLogo.class,"WCMTagParserDocumentLogo.label1","TRS_LOGO\u76f4\u63a5\u4f7f\u7528\u5728\u4e86\u6982\u89c8\u6a21\u677f\u4e2d!"));
				return null;
			}
    	}
    }

}
