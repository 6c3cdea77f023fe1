/*
 * Converts a wrapper of micro-content items into XML, translating each item's text for the
 * platform of the account named by the AccountId value in the method context. toXmlString resolves
 * that account once and then calls parseMicroContent for each item. parseMicroContent writes the
 * item's fields and calls itself to nest any retweeted content under the item.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.text.SimpleDateFormat;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 微内容包装类
 */
public class SCMMCWraConvertor implements IXMLConvertor {

	@Override
	public String toXmlString(MethodContext _methodContext, Object _result)
			throws ConvertException {
		MicroContentWrapper oMw = (MicroContentWrapper) _result;
		String sObjectsTagName = makeTagName(_result.getClass()); 
		
		Element rootElement = DocumentHelper.createElement(sObjectsTagName);
		// An absent wrapper or an empty list returns just the empty root element, before any
		// account lookup.
		if(oMw == null || oMw.getMicroContents() == null || oMw.getMicroContents().size() == 0 ){
			return rootElement.asXML(); 
		}
		List<MicroContent> mcs = oMw.getMicroContents();         
		int nAccountId = _methodContext.getValue("AccountId", 0);
		// When AccountId is missing (it defaults to 0) or the account lookup throws, a plain
		// message string is returned instead of XML.
		if(nAccountId == 0)return "未传入正确的账号！";
		Account oAccount = null;
		try {
			oAccount = Account.findById(nAccountId);
		} catch (WCMException e) {
			return "查询账号失败！";
		}
		
		// Every item, and every nested retweet, is translated with this one account's platform.
		String sPlat = oAccount.getPlatform();
		for(int i = 0 ; i< mcs.size() ; i ++){
			MicroContent tempMicor = mcs.get(i);
			rootElement = parseMicroContent(rootElement,tempMicor,"MicroContent",sPlat);
		}
		
		return rootElement.asXML();
	}

	@Override
	public String[] registerTargetClassName() {
		return new String[] { MicroContentWrapper.class.getName() };
	}
	
	/**
	 * 构造类的Tag名
	 * 
	 * @param _objectClass
	 * @return
	 */
	private String makeTagName(Class _objectClass) {
		String sObjectsTagName = _objectClass.getName();
		int nPos = sObjectsTagName.lastIndexOf('.');
		if (nPos >= 0) {
			sObjectsTagName = sObjectsTagName.substring(nPos + 1);
		}
		return sObjectsTagName;
	}
	/**
	 * 转换为xml
	 * @param rootElement
	 * @param tempMicor
	 * @param tagName
	 * @param _plat
	 * @return
	 */
	public static Element parseMicroContent(Element rootElement,
			MicroContent tempMicor, String tagName,String _plat) {
		// Adds a child named tagName under rootElement and returns rootElement, not the new child.
		Element microContentElement = rootElement.addElement(tagName);
		Element eId = microContentElement.addElement("MicroContentId");
		eId.setText(tempMicor.getId());
		Element eCon = microContentElement.addElement("CONTENT");
		CDATA oCdata = null;
		String sContent = "";
		try {
			sContent = CMyContentTranslate.microContentTranslate(tempMicor.getContent(), _plat, true);
			// "hi!#T163#!a!#T163#!b!" leaves the text "hi", thumbnail a, and middle and original
			// pictures b. A marker at index 0 is left in place.
			if (_plat.equals(Platform.T163PlatFormName)) {
				int nStartIndex = sContent.indexOf("!#T163#!");
				if (nStartIndex > 0) {
					String sContentParams = sContent.substring(nStartIndex + 8, sContent.length() - 1);
					sContent = sContent.substring(0, nStartIndex) ;						
					
					//以"!#T163#!"分割出图片信息
					String[] pParams = sContentParams.split("!#T163#!");
					// These setters change the passed MicroContent itself, and the picture
					// elements below read the new values.
					tempMicor.setThumbnailPic(pParams[0]) ;
					tempMicor.setBmiddlePic(pParams[1]) ;
					tempMicor.setOriginalPic(pParams[1]);
				}
			}
			oCdata = DocumentHelper.createCDATA(sContent);
		} catch (WCMException e) {
			
			e.printStackTrace();
		}
		// If translation fails, oCdata is still null and CONTENT is left empty.
		if (oCdata != null) {
			eCon.add(oCdata);
		}
		
		Element eThumPic = microContentElement.addElement("ThumbnailPic");
		if(!CMyString.isEmpty(tempMicor.getThumbnailPic())){
			CDATA oThumCdata = DocumentHelper.createCDATA(tempMicor.getThumbnailPic());
			eThumPic.add(oThumCdata);
		}
		Element eMiPic = microContentElement.addElement("BmiddlePic");
		if(!CMyString.isEmpty(tempMicor.getBmiddlePic())){
			CDATA oBmiCdata = DocumentHelper.createCDATA(tempMicor.getBmiddlePic());
			eMiPic.add(oBmiCdata);
		}
		Element eOrigPic = microContentElement.addElement("OriginalPic");
		if(!CMyString.isEmpty(tempMicor.getOriginalPic())){
			CDATA oOrigCdata = DocumentHelper.createCDATA(tempMicor.getOriginalPic());
			eOrigPic.add(oOrigCdata);
		}
		Element eCommentCount = microContentElement.addElement("CommentCount");
		eCommentCount.setText(new Integer(tempMicor.getCommentCount()).toString());
		Element eRepostCount = microContentElement.addElement("RepostCount");
		eRepostCount.setText(new Integer(tempMicor.getRepostCount()).toString());
		Element eSOURCE = microContentElement.addElement("Source");
		String sSour = tempMicor.getSource();
		// Strips anchor tags around the source text and keeps the link text, so <a
		// href="x">Web</a> becomes Web.
		sSour = sSour.replaceAll("<a.*href[^>]*>","");
		sSour = sSour.replaceAll("</a>","");
		CDATA oSourceData = DocumentHelper.createCDATA(sSour);
		eSOURCE.add(oSourceData);
		
		Element eMicroUser = microContentElement.addElement("MicroUser");
		Element eUserName = eMicroUser.addElement("UserName");
		CDATA oUserNameData = DocumentHelper.createCDATA(tempMicor.getUser().getName());
		eUserName.add(oUserNameData);
		Element eUserHeadPic = eMicroUser.addElement("UserHeadPic");
		CDATA oUserPicData = DocumentHelper.createCDATA(tempMicor.getUser().getHead());
		eUserHeadPic.add(oUserPicData);
		Element eISRETWEETED = microContentElement.addElement("IsRetweeted");
		eISRETWEETED.setText(new Boolean(tempMicor.isRetweeted()).toString());
		Element eFavorited = microContentElement.addElement("IsFavorited");
		eFavorited.setText(new Boolean(tempMicor.isFavorited()).toString());
		Element eTruncated = microContentElement.addElement("IsTruncated");
		eTruncated.setText(new Boolean(tempMicor.isTruncated()).toString());
		Element eCreateDate = microContentElement.addElement("IsCreateDate");
		try {
			// A formatting failure is printed and leaves IsCreateDate empty.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			eCreateDate.setText(df.format(tempMicor.getCreateDate()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Retweeted content is nested inside this item's element as RetweetedMicroContent, using
		// the same platform, and the recursion goes as deep as the chain of retweets. The call
		// returns microContentElement itself, so the reassignment leaves it unchanged.
		if(tempMicor.isRetweeted() && tempMicor.getRetweetedMicroContent() != null){
			microContentElement = parseMicroContent(microContentElement, tempMicor.getRetweetedMicroContent(), "RetweetedMicroContent",_plat);
		}
		return rootElement;
	}
	
}
