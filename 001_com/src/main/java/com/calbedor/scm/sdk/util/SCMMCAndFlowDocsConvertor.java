/*
 * Serializes a list of micro-content items, each paired with its workflow records, into one XML
 * string. toXmlString builds a root element named after the result's simple class name, then
 * passes it with each item to parseXML, which appends one SCMCheckedMicroContent child per item
 * and returns that same root. For each item parseXML writes the content's id, creation time,
 * publishing accounts, group, audit status, author, text and picture. If the content is a retweet,
 * it then fetches the retweeted content through the first active publishing account, and it
 * finishes with the flow documents. Lookups that fail are printed and either leave an element
 * empty or end that item early, so an item's element can be partial.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.DreamFactory;
import com.calbedor.cms.process.ProcessConstants;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.scm.sdk.model.SCMMicroContentAndFlowDoc;
import com.calbedor.scm.sdk.model.SCMMicroContentAndFlowDocs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 微内容及其流程文档
 */
public class SCMMCAndFlowDocsConvertor implements IXMLConvertor {
    /* (non-Javadoc)
     * @see com.calbedor.webframework.xmlserver.IXMLConvertor#toXmlString(com.calbedor.webframework.context.MethodContext, java.lang.Object)
     */

    @Override
	public String toXmlString(MethodContext _methodContext, Object _result)
			throws ConvertException {

		SCMMicroContentAndFlowDocs tempMicorContents = (SCMMicroContentAndFlowDocs) _result;
		String sObjectsTagName = makeTagName(_result.getClass()); 

		Element rootElement = DocumentHelper.createElement(sObjectsTagName);
		if(tempMicorContents == null){
			return rootElement.asXML();
		}
		// Items are appended in list order. parseXML returns the root it received, so the
		// reassignment keeps pointing at the same element.
		for(int i = 0 ; i < tempMicorContents.getsList().size() ; i ++){
			SCMMicroContentAndFlowDoc tMicrocontent = (SCMMicroContentAndFlowDoc)tempMicorContents.getsList().get(i);
			rootElement = parseXML(rootElement,tMicrocontent);
		}
		return rootElement.asXML();
	}
    
    

    /* (non-Javadoc)
     * @see com.calbedor.webframework.xmlserver.IXMLConvertor#registerTargetClassName()
     */
    @Override
	public String[] registerTargetClassName() {
        // Only SCMMicroContentAndFlowDocs results are routed here, matched by fully qualified
        // class name.
        return new String[] { SCMMicroContentAndFlowDocs.class.getName() };
    }   

    /**
     * 构造类的Tag名
     * 
     * @param _objectClass
     * @return
     */
    private String makeTagName(Class _objectClass) {
        // Keeps the text after the last dot, so
        // com.calbedor.scm.sdk.model.SCMMicroContentAndFlowDocs becomes
        // SCMMicroContentAndFlowDocs; a name with no dot is returned unchanged.
        String sObjectsTagName = _objectClass.getName();
        int nPos = sObjectsTagName.lastIndexOf('.');
        if (nPos >= 0) {
			sObjectsTagName = sObjectsTagName.substring(nPos + 1);
		}
        return sObjectsTagName;
    }
    
    /**
     * Appends one SCMCheckedMicroContent element for the given item and returns rootElement. Any
     * exception thrown while building is printed, and the root is returned holding whatever was
     * added so far, so the caller goes on with the next item.
     */
    private Element parseXML(Element rootElement,
			SCMMicroContentAndFlowDoc oMicrocontent) {
		try {
			SCMMicroContent tMicrocontent = oMicrocontent.getoSCMMicroContent();
			if (rootElement == null) {
				return null;
			}
			Element eSCMCheckedMicroContent = rootElement.addElement("SCMCheckedMicroContent");
			
			Element eSId = eSCMCheckedMicroContent.addElement("MicroContentId");
			CDATA oId = DocumentHelper.createCDATA(String.valueOf(tMicrocontent.getId()));
			eSId.add(oId);
			
			Element eCrTime = eSCMCheckedMicroContent.addElement("MicroCrTime");
			// The creation time is formatted twice, once to test it and once to write it. When the
			// formatted string is empty, MicroCrTime stays an empty element.
			if(!CMyString.isEmpty(CMyDateTime.getStr(
					tMicrocontent.getCrTime(), "yyyy-MM-dd HH:mm:ss"))){
				CDATA oAuditTime = DocumentHelper.createCDATA(CMyDateTime.getStr(
						tMicrocontent.getCrTime(), "yyyy-MM-dd HH:mm:ss"));
				eCrTime.add(oAuditTime);
			}
			
			
			Element ePubAccounts = eSCMCheckedMicroContent.addElement("PubAccounts");
			// The ids are comma separated, and split drops trailing empty segments, so "3,,5"
			// gives three Account elements and "3,5," gives two. A segment still gets an Account
			// element, left empty, when it is blank, does not parse, fails lookup or names an
			// account whose status is not positive.
			String[] sIds = tMicrocontent.getPublishAccountIds().split(",");
			
			// Holds the first active publishing account in list order. It later picks the platform
			// and is passed to the retweet lookup, and it stays null when no account was active.
			Account oPlatAccount = null;
			//获得微博首发账号对象
			for (int i=0; i<sIds.length; i++) {
				Element ePubAccount = ePubAccounts.addElement("Account");
				if (!CMyString.isEmpty(sIds[i])) {
					Account oPubAccount = null;
					try {
						oPubAccount = Account.findById(Integer.parseInt(sIds[i])) ;
					}
					catch (NumberFormatException ne) {
						ne.printStackTrace();
					} catch (WCMException e) {
						e.printStackTrace();
					}
					if (oPubAccount != null
							&& oPubAccount.getStatus() > 0) {
						if (oPlatAccount == null) {
							oPlatAccount = oPubAccount;
						}	
						Element eAccount = ePubAccount.addElement("AccountId");
						CDATA cAccount = DocumentHelper.createCDATA(String.valueOf(oPubAccount.getId())); 
						eAccount.add(cAccount);
						
						Element ePubAccountName = ePubAccount.addElement("AccountName");
						CDATA oPubAccountName = DocumentHelper.createCDATA(oPubAccount.getAccountName()) ;
						ePubAccountName.add(oPubAccountName);
						Element ePubAccountPlat = ePubAccount.addElement("AccountPlat");
						CDATA oPubAccountPlat = DocumentHelper.createCDATA(oPubAccount.getPlatform());
						ePubAccountPlat.add(oPubAccountPlat);
					}
				}
			}			
			
			Element ePubGroupId = eSCMCheckedMicroContent.addElement("PubGroupId");
			ePubGroupId.setText("" + tMicrocontent.getGroupId());
			
			Element ePubGroupName = eSCMCheckedMicroContent.addElement("PubGroup");
			CDATA oParentPath = null;
			try {
				oParentPath = DocumentHelper.createCDATA(SCMGroup.findById(tMicrocontent.getGroupId()).getGroupName());
			} catch (WCMException e2) {
				e2.printStackTrace();
			}
			// When the group lookup fails, the item ends here: HasReMC, AuditStatus, MicroAuthor,
			// SCMMicroContent and FlowDocs are not written for it.
			if(null == oParentPath)return rootElement;
			ePubGroupName.add(oParentPath);
			
			
			Element eHasReMC = eSCMCheckedMicroContent.addElement("HasReMC");
			CDATA oHasReMC = DocumentHelper.createCDATA(String.valueOf(
					tMicrocontent.isRetweeted()
					));
			eHasReMC.add(oHasReMC);
			
			Element eAuditStatus = eSCMCheckedMicroContent.addElement("AuditStatus");
			CDATA oAuditStatus = DocumentHelper.createCDATA("" + tMicrocontent.getStatusId());
			eAuditStatus.add(oAuditStatus);
			
			Element eAuthor = eSCMCheckedMicroContent.addElement("MicroAuthor");
			CDATA oAuthor = DocumentHelper.createCDATA(tMicrocontent.getCrUserName());
			eAuthor.add(oAuthor);
			
			Element eSCMMicroContent = eSCMCheckedMicroContent.addElement("SCMMicroContent");
			Element eContent = eSCMMicroContent.addElement("Content");
			CDATA oContent = DocumentHelper.createCDATA(tMicrocontent.getContent());
			eContent.add(oContent);
			
			Element eIMG = eSCMMicroContent.addElement("IMG");
			CDATA oIMG = DocumentHelper.createCDATA(tMicrocontent.getPicture());
			eIMG.add(oIMG);
			
			
			//被转发微内容
			if(tMicrocontent.isRetweeted()){
				String sMicroContentId = tMicrocontent.getRetweetedID();
				//转发微内容
				ISCMMicroContentMgr m_oSCMMicroContentMgr= (ISCMMicroContentMgr)DreamFactory
						.createObjectById("ISCMMicroContentMgr");
				MicroContent	oMicroResult = null;
				try {
					oMicroResult = m_oSCMMicroContentMgr.findById(oPlatAccount, sMicroContentId);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// If the retweeted content can't be fetched, the item ends without ReMicroContent
				// and without FlowDocs.
				if(null == oMicroResult)return rootElement;
				//有被转发微内容---内容
				MicroContent tempMicor = oMicroResult;
				Element microContentElement = eSCMMicroContent.addElement("ReMicroContent");
				Element eId = microContentElement.addElement("MicroContentId");
				eId.setText(tempMicor.getId());
				Element eCon = microContentElement.addElement("CONTENT");
				CDATA oCdata = null;
				String sContent = "";
				try {
					// The platform defaults to Platform.SinaPlatFormName and is replaced by the
					// first active account's platform when there is one; it selects how the text
					// is translated.
					String _plat = Platform.SinaPlatFormName;
					if (oPlatAccount != null) {
						_plat = oPlatAccount.getPlatform();
					}
					sContent = CMyContentTranslate.microContentTranslate(tempMicor.getContent(), _plat, true);
					// For T163 the translated text may carry picture addresses after a marker.
					// "hi!#T163#!a!#T163#!b!" has the marker at index 2, and the parameters become
					// "a!#T163#!b" because the final character is dropped. These split into a and
					// b, so the text becomes "hi", the thumbnail a, and both middle and original
					// pictures b. A marker at index 0 is left in place.
					if (_plat.equals(Platform.T163PlatFormName)) {
						int nStartIndex = sContent.indexOf("!#T163#!");
						if (nStartIndex > 0) {
							String sContentParams = sContent.substring(nStartIndex + 8, sContent.length() - 1);
							sContent = sContent.substring(0, nStartIndex) ;						
							String[] pParams = sContentParams.split("!#T163#!");
							tempMicor.setThumbnailPic(pParams[0]) ;
							tempMicor.setBmiddlePic(pParams[1]) ;
							tempMicor.setOriginalPic(pParams[1]);
						}
					}
					oCdata = DocumentHelper.createCDATA(sContent);
				} catch (WCMException e) {
					
					e.printStackTrace();
				}
				eCon.add(oCdata);
				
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
				// Removes anchor tags but keeps their text, so <a href="x">Web</a> becomes Web.
				// The first pattern is greedy and removes everything from the first "<a" up to the
				// '>' that follows the last href.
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
					eCreateDate.setText(CMyDateTime.getStr(tempMicor.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			// FlowDocs is written even when the item has no flow documents, as an empty element.
			Element eFlowdocs = eSCMCheckedMicroContent.addElement("FlowDocs");
			FlowDocs	Flowdocs = oMicrocontent.getoFlowDocs();
			if(Flowdocs != null && Flowdocs.size() > 0){
				for(int i = 0 ; i < Flowdocs.size() ; i ++){
					Element eFlowdoc = eFlowdocs.addElement("Flowdoc");
					FlowDoc oFlowdoc = (FlowDoc)Flowdocs.getAt(i);
					Element ePostTime = eFlowdoc.addElement("PostTime");
					CDATA ePostTimeC = DocumentHelper.createCDATA(oFlowdoc.getPostTime().toString());
					ePostTime.add(ePostTimeC);
					
					Element eFlowdocId = eFlowdoc.addElement("FlowdocId");
					CDATA eFlowdocC = DocumentHelper.createCDATA(String.valueOf(oFlowdoc.getId()));
					eFlowdocId.add(eFlowdocC);
					
					Element ePostUser = eFlowdoc.addElement("PostUserName");
					CDATA ePostUserC = DocumentHelper.createCDATA(oFlowdoc.getPostUserName());
					ePostUser.add(ePostUserC);
					
					Element ePostUserID = eFlowdoc.addElement("PostUserId");
					// PostUserId stays empty when the flow document has no post user.
					if(oFlowdoc.getPostUser() != null){
						CDATA cPostUserID = DocumentHelper.createCDATA(""+oFlowdoc.getPostUser().getId());
						ePostUserID.add(cPostUserID);
					}
					
					Element ePostDesc = eFlowdoc.addElement("PostDesc");

					//节点审核意见
					if(i!=Flowdocs.size() - 1){
						CDATA oPostUserC = DocumentHelper.createCDATA(oFlowdoc.getPostDesc());
						ePostDesc.add(oPostUserC);
					}
					
					Element eOperateDesc = eFlowdoc.addElement("OperateDesc");
					String sOperateDesc = null;
					if(i==Flowdocs.size() - 1){
						//操作意见
						sOperateDesc = oFlowdoc.getPostDesc();
					}else{
						sOperateDesc = ProcessConstants.getFlagDesc(oFlowdoc.getFlag());
					}
					CDATA oOperateDesc = DocumentHelper
							.createCDATA(sOperateDesc);
					
					eOperateDesc.add(oOperateDesc);
				}
			}
			return rootElement;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootElement;
	}

    

    
}
