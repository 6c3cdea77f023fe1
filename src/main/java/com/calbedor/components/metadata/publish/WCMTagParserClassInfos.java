/*
 * Parses a list tag over metadata category (ClassInfo) nodes. It first resolves a starting node
 * from the tag's Id or ClassInfoName attribute, or from the enclosing host. It can move to that
 * node's parent, then lists the node's children, or the root nodes when none is resolved, or with
 * ReturnBottom every leaf beneath them. parse wraps that list as publish elements and passes
 * itself to TagParseHelper.parse4List as the list source. The record methods share the cursor
 * m_nCurrPos and the running number m_nCurrNumber, and bind each element to the root and host
 * captured in parse.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

/**
 * 分类列表标签解析器 ClassInfo列表的解析器。
 * 
 */
public class WCMTagParserClassInfos extends BaseTagParser implements ITagParser4List {
	/**
	 * Resolved at most once per instance, since makeCurrClassInfo returns early when this is set;
	 * findObjects may replace it with its parent.
	 */
	private ClassInfo m_oCurrClassInfo = null;
	/**
	 * Used only as the folder whose path becomes the AUTOMORE link target.
	 */
	protected IPublishFolder m_oCurrFolder;
	/**
	 * Built in parse from findObjects; getRecordSize and the record methods read it, so parse must
	 * run before them.
	 */
	private IPublishElements m_oPublishClassElements;

	/**
	 * 通过ID找到ClassInfo
	 */
	protected CMSBaseObjs findObjects(PublishTagContext tagParserContext)
			throws WCMException {
		//得到ClassInfo对象
		makeCurrClassInfo(tagParserContext);
		//判断是否要获取父节点的最底层列表
		boolean bReturnBottom = tagParserContext.getAttribute("ReturnBottom", false);
		ClassInfos pParentClassInfo = null;
		//判断本级还是父级
		String sLc = tagParserContext.getAttribute("parent");
		// The parent attribute is matched case-insensitively against "true" and applies only when
		// a node was resolved; if getParent yields null, the root list is taken below.
		if (m_oCurrClassInfo != null && !CMyString.isEmpty(sLc)&&sLc.equalsIgnoreCase("true")) {
			m_oCurrClassInfo = m_oCurrClassInfo.getParent();
		}
		//获取子节点列表或者最底层节点列表
		if (m_oCurrClassInfo != null) {
			pParentClassInfo = m_oCurrClassInfo.getChildren(true);
		} else {// ClassInfo为null的时候获取顶级ClassInfo
			pParentClassInfo = ClassInfo.findRootClassInfos(true);
		}
		if(!bReturnBottom){
			return pParentClassInfo;
		}else{
			// Empty collector filled depth-first by findBottomClassInfo.
			ClassInfos pReturnClassInfo = new ClassInfos(null);
			findBottomClassInfo(pParentClassInfo,pReturnClassInfo);
			return pReturnClassInfo;
		}
	}
	
	/**递归查找父节点的最底层节点
	 * @param pParentClassInfo
	 * @param pReturnClassInfo
	 * @throws WCMException
	 */
	private void findBottomClassInfo(ClassInfos pParentClassInfo,ClassInfos pReturnClassInfo) throws WCMException{
		// Depth-first collection of leaves: a node with children is never added itself. Example: A
		// has children B (no children) and C, and C has child D, so the result is B then D; null
		// entries are skipped.
		int nSize = pParentClassInfo.size();
		for(int i=0;i<nSize;i++){
			ClassInfo pClassInfo = (ClassInfo) pParentClassInfo.getAt(i);
			if(pClassInfo != null ){
				ClassInfos pChildClassInfos = pClassInfo.getChildren(true);
				if (pChildClassInfos != null && !pChildClassInfos.isEmpty()) {
					findBottomClassInfo(pChildClassInfos,pReturnClassInfo);
 				}else{
 					pReturnClassInfo.addElement(pClassInfo);
 				}
			}
		}
	}

	/**
	 * 检查ClassInfos等在解析前是否有效
	 */
	protected boolean isValidate(PublishTagContext tagParserContext)
			throws WCMException {
		makeCurrClassInfo(tagParserContext);
		return true;
	}

	/**
	 * 查找当前解析器对应的对象ClassInfo
	 */
	private void makeCurrClassInfo(PublishTagContext tagParserContext)
			throws WCMException {
		// Makes the call idempotent, so isValidate and findObjects can both call it.
		if (m_oCurrClassInfo != null)
			return;
		String sId = tagParserContext.getAttribute("Id");
		// A trimmed, non-blank Id is tried first as a numeric ID and then as a name; a lookup that
		// finds nothing throws.
		if (sId != null && (sId = sId.trim()).length() > 0) {
			// 先看字符串能不能转换为数字
			int nId = -1;
			try {
				nId = Integer.parseInt(sId);// 看行不行
				m_oCurrClassInfo = ClassInfo.findById(nId);
				if (m_oCurrClassInfo == null) {
					// This WCMException is not caught by the NumberFormatException handler below,
					// so it propagates.
					throw new WCMException(I18NMessage.get(WCMTagParserClassInfos.class,
					        "WCMTagParserClassInfos.label1",
                        "指定的ClassInfo不存在！[ID=")
							+ nId + "]");
				}
			} catch (NumberFormatException e) {
			}
			// nId stays -1 only when parsing failed, and then the Id string is treated as a CName.
			if (nId == -1) { // 转换int型失败，说明是ClassInfo名字
				// Checks that some ClassInfo has this exact CName before loading it by name, so an
				// unknown name throws instead of leaving the node unset.
				WCMFilter filter = new WCMFilter("", "CName=?", "");
				filter.addSearchValues(sId);
				ClassInfos pFoldes = ClassInfos.openWCMObjs(null, filter);
				if(pFoldes.isEmpty()){
					throw new WCMException(I18NMessage.get(WCMTagParserClassInfos.class,
					        "WCMTagParserClassInfos.label2",
                    "指定的ClassInfo不存在！[Name=")
							+ sId +"]");
				}
				m_oCurrClassInfo = ClassInfo.findByName(sId);
			}
		} else { // 采用ClassInfoName属性
			 // Used only when Id is absent or blank; a non-empty ClassInfoName takes precedence
			 // over the host.
			 String sClassInfoName = tagParserContext.getAttribute("ClassInfoName");
				if (!CMyString.isEmpty(sClassInfoName)) {
					m_oCurrClassInfo = ClassInfo.findByName(sClassInfoName);
					return;
				}

			// Last fallback: the upper host counts only if its substance is a ClassInfo; otherwise
			// the node stays null and findObjects lists root nodes.
			CMSObj pObj = tagParserContext.getUpperHost().getSubstance();
			//当前父对象是否是ClassInfo对象
			if (pObj instanceof ClassInfo) {
				m_oCurrClassInfo = (ClassInfo) tagParserContext.getUpperHost().getSubstance();
				return;
			}
		}
	}

	/**
	 * Index of the next element, advanced by both getNextRecordContext and substantiateContext;
	 * setStartPos overwrites it.
	 */
	private int m_nCurrPos = 0;
	/**
	 * Sequence number given to each record, starting at 1; neither parse nor setStartPos resets
	 * it.
	 */
	protected int m_nCurrNumber = 1;
	/**
	 * A single context reused for every record; only its sequence number and upper host change.
	 */
	private PublishTagContext m_nextRecordContext = null;
	private IPublishFolder m_oRoot = null;
	private IPublishElement m_oUpperHost = null;
	
	/**
	 * 用于解析多个子数据的TagParser对所有子元素进行解析的方法。
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		// With no child tags there is no body to repeat, so nothing is produced.
		if(!context.getTagItem().hasChildren())
			return null;
		if(!isValidate(context))
			return null;

		m_oRoot = context.getRoot();
		m_oUpperHost = context.getUpperHost();
		// When nested inside another category list, the upper host is a category wrapper, so its
		// own host is taken instead, making every record point at the real page host.
		if(m_oUpperHost instanceof PublishFolderClassImpl)
			m_oUpperHost = ((PublishFolderClassImpl) m_oUpperHost).getHost();

		//替换为专用的列表
		m_oPublishClassElements = PublishElementFactory.makeElementsFrom(findObjects(context));
		//此处传进去的context不一定是自己,有可能包含了子节点
		m_nextRecordContext = new PublishTagContext(context, context.getTagItem(), this);
		
		String[] parsedResult = TagParseHelper.parse4List(context.getTagItem(),context, this);
		// The more link is added only when AUTOMORE is set and the list produced exactly one
		// string.
		if(parsedResult!=null&&parsedResult.length==1&&context.getAttribute("AUTOMORE", false)){
			String sHtml = parseAutoMore(m_oCurrFolder,context);
			if(sHtml!=null)
				parsedResult[0] += sHtml;
		}
		return parsedResult;
	}
	
	private String parseAutoMore(IPublishFolder thisFolderImpl,PublishTagContext tagParserContext)
	throws WCMException{
		// 根据属性，设置输出
		String sAutoMoreBegin = tagParserContext.getAttribute("BEGINMORE");
		String sAutoMoreEnd = tagParserContext.getAttribute("ENDMORE");
		String sAutoMoreText = tagParserContext.getAttribute("MORETEXT");
		String sAutoMoreTarget = tagParserContext.getAttribute("MORETARGET");
		String sAutoMoreAttribute = tagParserContext.getAttribute("MOREEXTRA");
		// A blank MORETEXT falls back to a localized default, and a blank MORETARGET to "_blank".
		if (sAutoMoreText == null || (sAutoMoreText = sAutoMoreText.trim()).length() == 0) {
			sAutoMoreText = I18NMessage.get(WCMTagParserClassInfos.class,
					"WCMTagParserClassInfos.label3",
            "更多内容...");
		}
		if (sAutoMoreTarget == null || (sAutoMoreTarget = sAutoMoreTarget.trim()).length() == 0) {
			sAutoMoreTarget = "_blank";
		}
		StringBuffer sHtmlBuf = new StringBuffer();
		String sTemp;
		try {
			// The link URL is the folder's absolute HTTP path made relative to the current page's
			// path.
			sTemp = tagParserContext.getPathCompass().getAbsoluteHttpPath(
					thisFolderImpl);
			String sUrl = HtmlUtil.calRelativePath(sTemp, tagParserContext
					.getPageHttpPath());
			if (sAutoMoreBegin != null && sAutoMoreBegin.length() > 0) {
				sHtmlBuf.append(sAutoMoreBegin);
			}
			sHtmlBuf.append("<A href=\"").append(sUrl);
			sHtmlBuf.append("\" target=\"").append(sAutoMoreTarget).append(
					"\" ");
			// MOREEXTRA is inserted as-is inside the opening A tag.
			if (sAutoMoreAttribute != null) {
				sHtmlBuf.append(sAutoMoreAttribute);
			}
			sHtmlBuf.append('>').append(sAutoMoreText).append("</A>");
			if (sAutoMoreEnd != null && sAutoMoreEnd.length() > 0) {
				sHtmlBuf.append(sAutoMoreEnd);
			}
			sTemp = sHtmlBuf.toString();
		} finally {
			sHtmlBuf.setLength(0);
		}
		return sTemp;
	}

	public int getRecordSize() {
		return getObjectsSize();
	}

	private int getObjectsSize() {
		return m_oPublishClassElements.size();
	}

	public void setStartPos(int startPos) {
		m_nCurrPos = startPos;
	}

	/**
	 * Returns null once the cursor reaches the record count; null elements are skipped by
	 * recursing, each skip advancing the cursor.
	 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		if (m_nCurrPos >= getRecordSize())
			return null;
		try {
			PublishFolderClassImpl pFolderClassPub = (PublishFolderClassImpl) m_oPublishClassElements.get(m_nCurrPos++);
			if(pFolderClassPub==null)
				return getNextRecordContext();
			pFolderClassPub.setRoot(m_oRoot);
			pFolderClassPub.setHost(m_oUpperHost);
			
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(pFolderClassPub);
			return m_nextRecordContext;
		} catch (Exception e) {
			// Any failure, including an element that is not a PublishFolderClassImpl, is rethrown
			// with code 220 and the already advanced position.
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos,e);
		}
	}

	/**
	 * Gives the shared context with its upper host cleared, without moving the cursor.
	 */
	public PublishTagContext getDelegatedContext() {
		if (m_nCurrPos >= getRecordSize())
			return null;

		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	/**
	 * Works like getNextRecordContext but fills the caller's context, and has no end-of-list check
	 * of its own.
	 */
	public PublishTagContext substantiateContext(PublishTagContext tagParserContext) throws WCMException {
		try {
			PublishFolderClassImpl pFolderClassPub = (PublishFolderClassImpl) m_oPublishClassElements.get(m_nCurrPos++);
			if(pFolderClassPub==null)
				return substantiateContext(tagParserContext);
			pFolderClassPub.setRoot(m_oRoot);
			pFolderClassPub.setHost(m_oUpperHost);
			
			tagParserContext.setSequenceNumber(m_nCurrNumber++);
			tagParserContext.setUpperHost(pFolderClassPub);
			return tagParserContext;
		} catch (Exception e) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "+ m_nCurrPos,e);
		}
	}
}
