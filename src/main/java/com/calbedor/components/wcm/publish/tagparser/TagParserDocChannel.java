/*
 * Supplies the host object for the inherited channel tag logic of WCMTagParserChannel by
 * overriding findHost, for the TRS_DOCCHANNEL tag. The host is the substance of the home folder of
 * the document being published. The ORIGINAL attribute chooses between the document's original
 * home and its real home.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;

/**
 * 获取稿件所在的栏目
 */
public class TagParserDocChannel extends WCMTagParserChannel {
	
	private static TagBeanInfo s_TagBeanInfo = null;
	
	public TagBeanInfo getBeanInfo(){
		if(s_TagBeanInfo == null){
			TagBeanInfo tagInfo = new TagBeanInfo();
			tagInfo.setName("TRS_DOCCHANNEL");
			tagInfo.setDesc("文档栏目");
			
			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ORIGINAL");
			attrInfo.setDesc("取所属栏目");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("false");
			tagInfo.addAttrInfo(attrInfo);
			
			 // The parent's attributes are appended after ORIGINAL, so this tag accepts everything
			 // the parent tag does plus ORIGINAL.
			 Iterator attrInfos = (super.getBeanInfo()).getAttrInfos();
			 while(attrInfos.hasNext()) {
				 tagInfo.addAttrInfo((TagBeanAttrInfo)attrInfos.next());
			 }
			 
			s_TagBeanInfo = tagInfo;
		}
		return s_TagBeanInfo;
	}
	
	
	@Override
	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		IPublishElement host = context.getUpperHost();

		// Only content hosts are accepted; any other host, including null, raises error 234.
		if (!(host instanceof IPublishContent)) {
			throw new WCMException(234,
					"Invalid context, content only.");
		}

		// 605: document type
		CMSObj sub = host.getSubstance();
		// Content whose substance is missing or is not a document yields null instead of an error.
		if (sub == null || sub.getWCMType() != Document.OBJ_TYPE) {
			return null;
		}

		IPublishContent content = (IPublishContent) host;

		boolean isOriginal = context.getAttribute("ORIGINAL", false);

		// ORIGINAL set to true takes the original home; otherwise the real home is used.
		if (isOriginal) {
			return content.getOriginalHome().getSubstance();
		}

		return content.getRealHome().getSubstance();
	}
}
