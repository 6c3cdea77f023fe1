/*
 * Serializes a MicroContentWrapper to XML under a root named after the class, writing one
 * MicroContent element per post. It translates each post using the platform of the account whose
 * id arrives in the request context as AccountId. parseMicroContent is public static and
 * recursive: it writes a post's fields, then nests the retweeted post as RetweetedMicroContent
 * with the same platform. Null or empty input gives an empty root. A zero AccountId or a failed
 * account lookup returns a plain message string instead of XML.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.text.SimpleDateFormat;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * description：自定义SCMMicroDoc的XML
 */
public class SCMMCWraConvertor implements IXMLConvertor {
	/**
	 * The emptiness check runs before the account lookup, so an empty list returns an empty root
	 * even when no AccountId was passed.
	 */
	public String toXmlString(MethodContext oContext, Object oObject)
			throws ConvertException {
		MicroContentWrapper oMicroContentWrapper = (MicroContentWrapper) oObject;
		Element oRoot = DocumentHelper.createElement(makeTagName(oObject
				.getClass()));
		if (oMicroContentWrapper == null
				|| oMicroContentWrapper.getMicroContents() == null
				|| oMicroContentWrapper.getMicroContents().size() == 0)			
			return oRoot.asXML();
		List<MicroContent> oMicroContentList = oMicroContentWrapper
				.getMicroContents();
		// A missing AccountId reads as 0, which is treated as no account.
		int nAccountId = oContext.getValue("AccountId", 0);
		Account account = null;
		if (nAccountId == 0) {
			return "未传入正确的账号！";
		} else {
			try {
				account = Account.findById(nAccountId);
			} catch (WCMException e) {
				return "查询账号失败！";
			}
		}
		// The platform is read once and used for every post in the list, retweets included.
		String platFormType = account.getPlatform();
		for (int i = 0; i < oMicroContentList.size(); i++) {
			oRoot = parseMicroContent(oRoot, oMicroContentList.get(i),
					"MicroContent",platFormType);
		}
		return oRoot.asXML();
	}

	public String[] registerTargetClassName() {
		return new String[] { MicroContentWrapper.class.getName() };
	}

	private String makeTagName(Class oClass) {
		String sFullClassName = oClass.getName();
		int nIndex = sFullClassName.lastIndexOf('.');
		if (nIndex >= 0)
			sFullClassName = sFullClassName.substring(nIndex + 1);
		return sFullClassName;
	}

	/**
	 * 
	 * Description : 将一条微博（及其转发的微博）追加到根节点下
	 * @param oRoot
	 * @param oMicroContent
	 * @param nodeName
	 * @param platFormType
	 * @return
	 */
	public static Element parseMicroContent(Element oRoot,
			MicroContent oMicroContent, String nodeName,
			String platFormType) {
		// nodeName sets the element name: "MicroContent" for list items, "RetweetedMicroContent"
		// for a nested retweet.
		Element oMicroContentElement = oRoot.addElement(nodeName);
		oMicroContentElement.addElement("MicroContentId").setText(
				oMicroContent.getId());
		Element contentE = oMicroContentElement.addElement("CONTENT");
		CDATA cdata = null;
		String content = "";
		try {
			content = CMyContentTranslate.microContentTranslate(oMicroContent
					.getContent(),platFormType,true);
			
			// Same marker split as for retweets elsewhere: text after the first "!#T163#!" is cut
			// off, and the image URLs are written back onto the passed MicroContent. This changes
			// the caller's object. It must run before the picture elements below, which read these
			// updated values.
			if(platFormType.equals(Platform.T163PlatFormName)){
				int index = content.indexOf("!#T163#!");
				if(index>0){
					String pic = content.substring(index+8, content.length()-1);
					content = content.substring(0,index);
					String pics[] = pic.split("!#T163#!");							
					oMicroContent.setThumbnailPic(pics[0]);
					oMicroContent.setBmiddlePic(pics[pics.length > 1 ? 1 : 0]);
					oMicroContent.setOriginalPic(pics[pics.length > 1 ? 1 : 0]);
				}
				
			}
			cdata = DocumentHelper.createCDATA(content);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		// When translation throws a WCMException, CONTENT is left empty.
		if (cdata != null) {
			contentE.add(cdata);
		}
		// 缩略图
		Element thumbnailPic = oMicroContentElement
				.addElement("ThumbnailPic");
		if (!CMyString.isEmpty(oMicroContent.getThumbnailPic())) {
			thumbnailPic.add(DocumentHelper.createCDATA(oMicroContent
					.getThumbnailPic()));
		}
		// 中图
		Element bmiddlePic = oMicroContentElement
				.addElement("BmiddlePic");
		if (!CMyString.isEmpty(oMicroContent.getBmiddlePic())) {
			bmiddlePic.add(DocumentHelper.createCDATA(oMicroContent
					.getBmiddlePic()));
		}
		// 原始图
		Element oOriginalPic = oMicroContentElement
				.addElement("OriginalPic");
		if (!CMyString.isEmpty(oMicroContent.getOriginalPic())) {
			oOriginalPic.add(DocumentHelper.createCDATA(oMicroContent
					.getOriginalPic()));
		}
		oMicroContentElement.addElement("CommentCount").setText(
				new Integer(oMicroContent.getCommentCount()).toString()
				);
		oMicroContentElement.addElement("RepostCount").setText(
				new Integer(oMicroContent.getRepostCount()).toString()
				);
		
		Element source = oMicroContentElement.addElement("Source");
		// Removes anchor tags from the source but keeps the link text.
		source.add(DocumentHelper.createCDATA(oMicroContent.getSource().replaceAll("<a.*href[^>]*>", "").replaceAll("</a>", "")));
		
		Element microUser = oMicroContentElement.addElement("MicroUser");
		microUser.addElement("UserName").add(DocumentHelper.createCDATA(oMicroContent
				.getUser().getName()));
		microUser.addElement("UserHeadPic").add(DocumentHelper.createCDATA(oMicroContent
				.getUser().getHead()));
		oMicroContentElement.addElement("IsRetweeted").setText(new Boolean(oMicroContent
				.isRetweeted()).toString()
				);
		oMicroContentElement.addElement("IsFavorited").setText(new Boolean(oMicroContent
				.isFavorited()).toString()
				);
		oMicroContentElement.addElement("IsTruncated").setText(new Boolean(oMicroContent
				.isTruncated()).toString()
				);
		Element createdDate = oMicroContentElement.addElement("IsCreateDate");
		try {
			// If formatting throws, for example on a missing date, the exception is printed and
			// IsCreateDate stays empty.
			createdDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(oMicroContent.getCreateDate()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The retweet is nested under this post's element, not under the root, and only when the
		// flag is set and the object is present; nesting depth follows the retweet chain.
		if (oMicroContent.isRetweeted()
				&& oMicroContent.getRetweetedMicroContent() != null)
			parseMicroContent(oMicroContentElement,
					oMicroContent.getRetweetedMicroContent(),
					"RetweetedMicroContent", platFormType);
		// Returns the element it was given; the recursive call's return value is ignored.
		return oRoot;
	}

}
