/*
 * Makes a document the upper host for the tag's children. It finds the document by the ChnlDocID
 * attribute or from the current upper host, wraps it as a publish element, sets it on the context
 * and returns the children's parse output. The found document is cached in an instance field, so
 * later parse calls on the same instance reuse it without another lookup.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

public class WCMTagParserDocContext
	extends BaseTagParser {

	/**
	 * 保存当前解析文档
	 */
	protected CMSObj m_host = null;

	private static TagBeanInfo s_TagBeanInfo = null;

	@SuppressWarnings("synthetic-access")
	@Override
	public TagBeanInfo getBeanInfo() {
		// Built once and shared; declares only the numeric ChnlDocID attribute.
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = null;
			beanInfo = new TBI();
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			beanInfo.setName("TRS_DocContext");
			beanInfo.setDesc("TRS_DocContext");

			TagBeanAttrInfo field = new TagBeanAttrInfo();
			field.setName("ChnlDocID");
			field.setType(TagBeanAttrInfo.Type.NUMBER);
			beanInfo.addAttrInfo(field);

			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * TRS_DocContext 置标的描述信息，不做语义检查.
	 */
	private class TBI
		extends TagBeanInfo {
		public TBI() {
		}

		/**
		 * Unlike the operation tags' bean info, no channel check is made here, so this tag may be
		 * used outside a channel.
		 */
		@Override
		public void checkSemantic(IPublishFolder node, TagItem tagItem, StringBuffer buf) {
			// 不做文档下的父标签检测
		}
	}

	/**
	 * 具体的解析实现，这个方法是解析时真正调用的方法.
	 *
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		// 解析到相应节点时，才把解析出来的CMSOBJ 对象保存起来.
		// 如果是多次引用相同的文档，直接获取变量中的值
		if (this.m_host == null) {
			m_host = findHost(context);
		}

		IPublishElement element = PublishElementFactory.makeElementFrom(m_host);
		// Children that read the upper host now see this document; this method does not restore
		// the previous one.
		context.setUpperHost(element); // 设置上级文档

		// 解析子节点
		return TagParseHelper.parseItems(context.getTagItem().getChildren(), context);
	}

	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		Document doc = null;

		// 如果指定了相应的属性，直接通过WCMChnlDoc的ID来查找文档
		int chnlDocId = context.getAttribute("ChnlDocID", 0);
		// The default of 0 skips the lookup. ChnlDocID=35, for example, loads that ChnlDoc record
		// and then the Document with its doc id.
		if (chnlDocId != 0) {
			doc = Document.findById(ChnlDoc.findById(chnlDocId).getDocId());
		}
		// If the id lookup found no document, the upper host is used instead.
		if (doc != null) {
			return doc;
		}

		// 获得当前操作的宿主对象
		IPublishElement upperHost = context.getUpperHost();
		if (upperHost == null){
			throw new WCMException(234,
					"Upper host object required in tag context!");
		}
		// 获得宿主
		CMSObj obj = upperHost.getSubstance();
		// A substance that is not a Document, including null, throws code 234 asking for the ID
		// attribute.
		if (obj instanceof Document)
			return obj;
		else
			throw new WCMException(234,
					"Upper host object must be document context, please set the ID attribute!");
	}

}
