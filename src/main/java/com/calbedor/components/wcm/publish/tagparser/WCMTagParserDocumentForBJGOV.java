/*
 * Extends the TRS_DOCUMENT tag parser with an EDOCRELID special property. That property outputs
 * the absolute HTTP path of the channel whose id is stored in the document's EDOCRELID field. All
 * other special property ids fall through to the inherited handling.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;

/**
 * 在TRS_DOCUMENT标签基础上增加EDOCRELID属性的解析类
 *
 */

public class WCMTagParserDocumentForBJGOV extends WCMTagParserDocument {

	/**
	 * This id links the name registered in registerHostSpecialProperties to the branch in
	 * parseHostSpecialProperty.
	 */
	private static final int EDOCRELID = 30;
	
	public WCMTagParserDocumentForBJGOV() {
	}


	/**
	 * 实现此BasicTagParse关于主元素特殊属性的指定名称获取<br>
	 * <p>用于实现模板标签中"特殊属性"的标识及标签对象输出该属性内容
	 * @param nHostSpecialPropertyId final int
	 * @param tcx PublishTagContext
	 * @return String[]
	 * @throws WCMException
	 */
	protected String[] parseHostSpecialProperty(int nHostSpecialPropertyId, PublishTagContext tcx)throws WCMException{
		if(nHostSpecialPropertyId == EDOCRELID){
			IPublishElement pe = tcx.getUpperHost();
			// When the upper host is a PublishContentDocumentImpl, nothing is output. Otherwise
			// its substance is cast to Document.
			if(pe instanceof PublishContentDocumentImpl){
				return null;
			}else{
				Document oDoc = (Document)pe.getSubstance();
				// A missing value reads as 0, which makeChannelLink turns into a null entry in the
				// returned array.
				int relId = oDoc.getPropertyAsInt("EDOCRELID", 0);
				return new String[]{makeChannelLink(relId, tcx)};
			}
			
		}
		return super.parseHostSpecialProperty(nHostSpecialPropertyId, tcx);
	}

	// 生成关联频道(类型101)的绝对访问路径
	private String makeChannelLink(int relId, PublishTagContext tcx) throws WCMException {
		// Ids of 0 or less give null without any element lookup.
		if(relId <= 0) {
			return null;
		}
		IPublishElement pe = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, relId);
		return tcx.getPathCompass().getAbsoluteHttpPath(pe);
	}
	
    /**
     * 在本方法中注册属于本对象的各种特殊属性<br>
     * 系统将执行本方法,检测相关属性
     * 
     */
    protected void registerHostSpecialProperties() {
    	// The parent's registrations are kept, and EDOCRELID is added to them.
    	super.registerHostSpecialProperties();
		registerHostSpecialProperty("EDOCRELID", EDOCRELID);
	}
}
