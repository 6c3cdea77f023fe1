/*
 * Turns a MicroContent into dom4j XML for the web framework's XML server. toXmlString looks up the
 * account named by the AccountId context value and passes that account's platform to
 * parseMicroContent. parseMicroContent adds one child element per field. It calls itself once for
 * each level of retweet, nesting each retweeted item under a RetweetedMicroContent element.
 * Content text is translated for the platform before it is wrapped in CDATA, and for the T163
 * platform the picture URLs embedded in the translated text are split off into the picture fields.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.text.SimpleDateFormat;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MicroContentConvertor implements IXMLConvertor
{

	@Override
	public String toXmlString(MethodContext mctx, Object value) throws ConvertException {
		MicroContent pMc = (MicroContent)value;
		// The tag is the value's simple class name, so a subclass gets its own tag;
		// MicroContent.class is used when the value is null, which gives an empty MicroContent
		// element.
		Element pRoot = DocumentHelper.createElement(makeTagName(pMc == null ? MicroContent.class : value.getClass()));
		if(pMc == null)
		{
			return pRoot.asXML();
		}
		
		// A missing or zero AccountId returns a plain message string instead of XML rather than
		// throwing, and so does a failed lookup below.
		int nId = mctx.getValue("AccountId",0);
		if(nId == 0)
		{
			return "未传入正确的账号！";
		}
		
		Account pAccount = null;
		try
		{
			pAccount = Account.findById(nId);
		}
		catch(WCMException e)
		{
			return "查询账号失败！";
		}
		
		// The account's platform decides how content is translated and whether T163 picture
		// parsing runs, for this item and for every nested retweet.
		pRoot = parseMicroContent(pRoot,pMc,null,pAccount.getPlatform());

		return pRoot.asXML();
	}

	/**
	 * 如果strElementName不为空，则将第一层元素的子节点下加一个strElementName元素，
	 * 用于存放转发的微内容
	 * 如果为空，则代表本层的微内容直接加到第一层
	 * 
	 */
	public static Element parseMicroContent(Element pFirst,MicroContent pMc,String strElementName,String strPlat)
	{
		// Either way the method returns pFirst: with no element name pRoot is pFirst itself, and
		// the recursive call below returns the element it was given.
		Element pRoot = null;
		if(strElementName != null)
		{
			pRoot = pFirst.addElement(strElementName);
		}
		else
		{
			pRoot = pFirst;
		}
		
		//MicroContentId
		Element pMCId = pRoot.addElement("MicroContentId");
		pMCId.setText(pMc.getId());
		
		//CONTENT
		Element pContent = pRoot.addElement("CONTENT");
		CDATA cdata = null;
		String strContent = "";
		try 
		{
			strContent = CMyContentTranslate.microContentTranslate(pMc.getContent(), strPlat, true);
			
			//t163平台解析图片
			if(strPlat.equals(Platform.T163PlatFormName))
			{
				int nIndex = strContent.indexOf("!#T163#!");
				// A marker at index 0 is not split, so text that starts with the marker is kept
				// whole.
				if(nIndex > 0)
				{
					// The marker is 8 characters long and the final character of the text is
					// dropped; for example "Hi!#T163#!t.jpg!#T163#!b.jpgX" gives content "Hi" and
					// the URLs t.jpg and b.jpg.
					String strPicUrl = strContent.substring(nIndex+8,strContent.length()-1);
					strContent = strContent.substring(0,nIndex);
					
					String[] picAry = strPicUrl.split("!#T163#!");
					
					// This writes into pMc itself, so the caller's object keeps the parsed URLs:
					// the first URL becomes the thumbnail, and the second URL, or the first if
					// there is only one, becomes both the middle and the original picture.
					pMc.setThumbnailPic(picAry[0]);
					pMc.setBmiddlePic(picAry[picAry.length > 1 ? 1 : 0]);
					pMc.setOriginalPic(picAry[picAry.length > 1 ? 1 : 0]);
				}
			}
			
			cdata = DocumentHelper.createCDATA(strContent);
		}
		catch (WCMException e) 
		{
			e.printStackTrace();
			cdata = DocumentHelper.createCDATA(pMc.getContent());
		}
		// If translation throws, the stack trace is printed and the untranslated content is used.
		pContent.add(cdata);
		
		//ThumbnailPic
		Element pThumbnailPic = pRoot.addElement("ThumbnailPic");
		// Picture elements are always added and are left empty when the URL is empty, so the set
		// of tags stays fixed.
		if(!CMyString.isEmpty(pMc.getThumbnailPic()))
		{
			pThumbnailPic.add(DocumentHelper.createCDATA(pMc.getThumbnailPic()));
		}
		
		//BmiddlePic
		Element pBmiddlePic = pRoot.addElement("BmiddlePic");
		if(!CMyString.isEmpty(pMc.getBmiddlePic()))
		{
			pBmiddlePic.add(DocumentHelper.createCDATA(pMc.getBmiddlePic()));
		}
		
		//OriginalPic
		Element pOriginalPic = pRoot.addElement("OriginalPic");
		if(!CMyString.isEmpty(pMc.getOriginalPic()))
		{
			pOriginalPic.add(DocumentHelper.createCDATA(pMc.getOriginalPic()));
		}
		
		//CommentCount
		Element pCommentCount = pRoot.addElement("CommentCount");
		pCommentCount.setText(Integer.valueOf(pMc.getCommentCount()).toString());
		
		//RepostCount
		Element pRepostCount = pRoot.addElement("RepostCount");
		pRepostCount.setText(Integer.valueOf(pMc.getRepostCount()).toString());
				
		//Source
		Element pSource = pRoot.addElement("Source");
		// Removes anchor tags but keeps their text, for example '<a href="u">web</a>' becomes
		// 'web'.
		pSource.add(DocumentHelper.createCDATA(pMc.getSource().replaceAll("<a.*href[^>]*>", "").replaceAll("</a>", "")));
		
		//MicroUser
		Element pMicroUser = pRoot.addElement("MicroUser");
		
		//UserName
		Element pUserName = pMicroUser.addElement("UserName");
		pUserName.add(DocumentHelper.createCDATA(pMc.getUser().getName()));
		
		//UserHeadPic
		Element pUserHead = pMicroUser.addElement("UserHeadPic");
		pUserHead.add(DocumentHelper.createCDATA(pMc.getUser().getHead()));
		
		//IsRetweeted
		Element pIsRetweeted = pRoot.addElement("IsRetweeted");
		pIsRetweeted.setText(Boolean.valueOf(pMc.isRetweeted()).toString());
		
		//IsFavorited
		Element pIsFavorited = pRoot.addElement("IsFavorited");
		pIsFavorited.setText(Boolean.valueOf(pMc.isFavorited()).toString());
		
		//IsTruncated
		Element pIsTruncated = pRoot.addElement("IsTruncated");
		pIsTruncated.setText(Boolean.valueOf(pMc.isTruncated()).toString());
		
		//IsCreateDate
		Element pCreateDate = pRoot.addElement("IsCreateDate");
		try 
		{
			// Any exception here, such as a null date, is printed and leaves IsCreateDate empty
			// instead of stopping the conversion.
			pCreateDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pMc.getCreateDate()));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Both conditions must hold; the call goes one level deeper for each retweet in the chain,
		// each under its own RetweetedMicroContent element.
		if(pMc.isRetweeted() && pMc.getRetweetedMicroContent() != null)
		{
			pRoot = parseMicroContent(pRoot,pMc.getRetweetedMicroContent(),"RetweetedMicroContent",strPlat);
		}
		
		if(strElementName != null)
		{
			return pFirst;
		}
		else
		{
			return pRoot;
		}
	}

	@Override
	public String[] registerTargetClassName() {
		return new String[] { MicroContent.class.getName() };
	}
	
	/**
	 * Keeps only the part after the last dot, for example com.calbedor.scm.sdk.model.MicroContent
	 * becomes MicroContent; a name with no dot is returned unchanged.
	 */
	private String makeTagName(Class pClass){
		String strClassName = pClass.getName();
		int nFlag = strClassName.lastIndexOf('.');
		if (nFlag >= 0) {
			strClassName = strClassName.substring(nFlag + 1);
		}
		return strClassName;
	}
}
