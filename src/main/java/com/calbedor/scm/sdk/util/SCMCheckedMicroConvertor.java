/*
 * Serializes a SCMCheckedMicroContents collection to XML. toXmlString walks the list in order, and
 * parseXML adds one SCMCheckedMicroContent element per item holding audit data, publishing
 * accounts, approval flow history, group and path, and the stored content. When the stored content
 * is a retweet, the retweeted MicroContent is written under ReMicroContent with the same platform
 * translation and T163 picture parsing that MicroContentConvertor uses, but with no deeper
 * nesting. parseXML returns the root it was given, so the loop keeps adding to one document.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.cms.process.ProcessConstants;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.scm.sdk.model.SCMCheckedMicroContent;
import com.calbedor.scm.sdk.model.SCMCheckedMicroContents;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SCMCheckedMicroConvertor implements IXMLConvertor
{

	@Override
	public String toXmlString(MethodContext mctx, Object value) throws ConvertException 
	{
		SCMCheckedMicroContents pSCMCheckedMCs = (SCMCheckedMicroContents)value;
		Element pRoot = DocumentHelper.createElement(makeTagName(value.getClass()));
		
		if(pSCMCheckedMCs == null)
		{
			return pRoot.asXML();
		}
		
		// getList() is read again on each pass, and items are written in list order.
		for(int i=0; i<pSCMCheckedMCs.getList().size(); i++)
		{
			SCMCheckedMicroContent pSCMCheckedMC = pSCMCheckedMCs.getList().get(i);
			
			pRoot = parseXML(pRoot, pSCMCheckedMC);
			
		}
		return pRoot.asXML();
	}

	@Override
	public String[] registerTargetClassName() 
	{
		return new String[]{SCMCheckedMicroContents.class.getName()};
	}
	
	/**
	 * Keeps only the part after the last dot, for example SCMCheckedMicroContents; a name with no
	 * dot is returned unchanged.
	 */
	private String makeTagName(Class pClass)
	{
		String strClassName = pClass.getName();
		int nFlag = strClassName.lastIndexOf('.');
		if (nFlag >= 0) 
		{
			strClassName = strClassName.substring(nFlag + 1);
		}
		return strClassName;
	}
	
	//微内容 + 微内容转发 + 审批信息
	private Element parseXML(Element pRoot, SCMCheckedMicroContent pSCMCheckedMC)
	{	
		Element pSCMCheckedElement = pRoot.addElement("SCMCheckedMicroContent");
		
		//MicroContentId
		Element pMCId = pSCMCheckedElement.addElement("MicroContentId");
		// The id comes from the stored content and is wrapped in CDATA, whereas
		// MicroContentConvertor writes its id as plain text.
		pMCId.add(DocumentHelper.createCDATA(String.valueOf(pSCMCheckedMC.getsMicrocontent().getId())));
		
		//MicroCrTime
		Element pMCCrTime = pSCMCheckedElement.addElement("MicroCrTime");
		// Optional text fields still get an element, left empty when the value is empty, so
		// consumers always see the same tags.
		if(!CMyString.isEmpty(pSCMCheckedMC.getpSCMMCCrtime()))
		{
			pMCCrTime.add(DocumentHelper.createCDATA(pSCMCheckedMC.getpSCMMCCrtime()));
		}

		//AuditTime
		Element pAuditTime = pSCMCheckedElement.addElement("AuditTime");
		if(!CMyString.isEmpty(pSCMCheckedMC.getAuditTime()))
		{
			pAuditTime.add(DocumentHelper.createCDATA(pSCMCheckedMC.getAuditTime()));
		}
		
		//AuditStatus
		Element pAuditStatus = pSCMCheckedElement.addElement("AuditStatus");
		if(!CMyString.isEmpty(pSCMCheckedMC.getAuditStatus()))
		{
			pAuditStatus.add(DocumentHelper.createCDATA(pSCMCheckedMC.getAuditStatus()));
		}
		
		//PubAccounts
		Element pPubAccounts = pSCMCheckedElement.addElement("PubAccounts");
		Accounts pAccs = pSCMCheckedMC.getpPubAccounts();
		// Published accounts are written first.
		for(int i=0; i<pAccs.size(); i++)
		{
			Element pAccXML = pPubAccounts.addElement("Account");
			Account pAcc = (Account)pAccs.getAt(i);
			Element pAccID = pAccXML.addElement("AccountId");
			pAccID.add(DocumentHelper.createCDATA(String.valueOf(pAcc.getId())));
			
			Element pAccName = pAccXML.addElement("AccountName");
			pAccName.add(DocumentHelper.createCDATA(pAcc.getAccountName()));
			
			Element pAccPlat = pAccXML.addElement("AccountPlat");
			pAccPlat.add(DocumentHelper.createCDATA(pAcc.getPlatform()));
		}
		
		// Waiting accounts go into the same PubAccounts element with the same layout, so only
		// their position after the published ones tells the two groups apart.
		Accounts pWaitAccs = pSCMCheckedMC.getpWaitPubAccounts();
		for(int i=0; i<pWaitAccs.size(); i++)
		{
			Element pAccXML = pPubAccounts.addElement("Account");
			Account pAcc = (Account)pWaitAccs.getAt(i);
			Element pAccID = pAccXML.addElement("AccountId");
			pAccID.add(DocumentHelper.createCDATA(String.valueOf(pAcc.getId())));
			
			Element pAccName = pAccXML.addElement("AccountName");
			pAccName.add(DocumentHelper.createCDATA(pAcc.getAccountName()));
			
			Element pAccPlat = pAccXML.addElement("AccountPlat");
			pAccPlat.add(DocumentHelper.createCDATA(pAcc.getPlatform()));
		}
		
		//FlowDocs
		Element pFlowdocs = pSCMCheckedElement.addElement("FlowDocs");
		FlowDocs pFDs = pSCMCheckedMC.getAuditMessage();
		for(int i=0; i<pFDs.size(); i++)
		{
			Element pFlowdoc = pFlowdocs.addElement("Flowdoc");
			FlowDoc pFlowdocDS = (FlowDoc)pFDs.getAt(i);
			//PostTime
			Element pPostTime = pFlowdoc.addElement("PostTime");
			// getPostTime() must not be null, since its toString supplies the text.
			pPostTime.add(DocumentHelper.createCDATA(pFlowdocDS.getPostTime().toString()));
			//FlowdocId
			Element pFlowId = pFlowdoc.addElement("FlowdocId");
			pFlowId.add(DocumentHelper.createCDATA(String.valueOf(pFlowdocDS.getId())));
			//PostUserName
			Element pPostUserName = pFlowdoc.addElement("PostUserName");
			pPostUserName.add(DocumentHelper.createCDATA(pFlowdocDS.getPostUserName()));
			//PostUserId
			Element pPostUserId = pFlowdoc.addElement("PostUserId");
			// PostUserId stays empty when the flow doc has no post user, while PostUserName is
			// always written.
			if(pFlowdocDS.getPostUser() != null)
			{
				pPostUserId.add(DocumentHelper.createCDATA("" + pFlowdocDS.getPostUser().getId()));
			}
			//PostDesc
			Element pPostDesc = pFlowdoc.addElement("PostDesc");
			// The last flow doc gets an empty PostDesc, and its description moves to OperateDesc
			// below.
			if(i != pFDs.size()-1)
			{
				pPostDesc.add(DocumentHelper.createCDATA(pFlowdocDS.getPostDesc()));
			}
			//OperateDesc
			Element pOperateDesc = pFlowdoc.addElement("OperateDesc");
			String strDesc = "";
			// Example with three flow docs: the first two carry their PostDesc and, as
			// OperateDesc, the description ProcessConstants gives for their flag; the third
			// carries only its post description, as OperateDesc.
			if(i == pFDs.size()-1)
			{
				strDesc = pFlowdocDS.getPostDesc();
			}
			else
			{
				strDesc = ProcessConstants.getFlagDesc(pFlowdocDS.getFlag());
			}
			pOperateDesc.add(DocumentHelper.createCDATA(strDesc));
		}
		
		//PubGroup
		Element pPubGroup = pSCMCheckedElement.addElement("PubGroup");
		if(!CMyString.isEmpty(pSCMCheckedMC.getsPubGroup()))
		{
			pPubGroup.add(DocumentHelper.createCDATA(pSCMCheckedMC.getsPubGroup()));
		}
		//PubGroupId
		Element  pPubGroupId= pSCMCheckedElement.addElement("PubGroupId");
		// A zero or negative group id leaves PubGroupId empty.
		if(pSCMCheckedMC.getnPubGroupId() > 0)
		{
			pPubGroupId.setText("" + pSCMCheckedMC.getnPubGroupId());
		}
		//ParentPath
		Element pParentPath = pSCMCheckedElement.addElement("ParentPath");
		if(!CMyString.isEmpty(pSCMCheckedMC.getsParentPath()))
		{
			pParentPath.add(DocumentHelper.createCDATA(pSCMCheckedMC.getsParentPath()));
		}
		//HasReMC
		Element pHasReMC = pSCMCheckedElement.addElement("HasReMC");
		// Always written, as the String.valueOf text of the flag.
		pHasReMC.add(DocumentHelper.createCDATA(String.valueOf(pSCMCheckedMC.getbHasReMC())));
		
		//SCMMicroContent
		SCMMicroContent pSCMMCDS = pSCMCheckedMC.getsMicrocontent();
		Element pMCXML = pSCMCheckedElement.addElement("SCMMicroContent");
		//Content
		Element pContent = pMCXML.addElement("Content");
		pContent.add(DocumentHelper.createCDATA(pSCMMCDS.getContent()));
		//Image
		Element pPic = pMCXML.addElement("IMG");
		
		pPic.add(DocumentHelper.createCDATA(pSCMMCDS.getPicture()));
		
		//ReMicroContent
		if(pSCMMCDS.isRetweeted())
		{
			MicroContent pMicroContent = pSCMCheckedMC.getReMicrocontent();

			Element pMicroContentXML = pMCXML.addElement("ReMicroContent");
			//MicroContentId
			Element pMicroContentId = pMicroContentXML.addElement("MicroContentId");
			pMicroContentId.setText(pMicroContent.getId());
			//Content
			Element pMicroContentcontent = pMicroContentXML.addElement("CONTENT");
			CDATA cdata = null;
			String strContent = "";
			try 
			{
				// The platform comes from the checked item, not from an account lookup as in
				// MicroContentConvertor.
				String strPlat = pSCMCheckedMC.getPlat();
				strContent = CMyContentTranslate.microContentTranslate(pMicroContent.getContent(), strPlat, true);
				
				//t163平台解析图片
				if(strPlat.equals(Platform.T163PlatFormName))
				{
					int nIndex = strContent.indexOf("!#T163#!");
					// Same parsing as MicroContentConvertor: a marker at index 0 is not split, the
					// 8-character marker and the final character are cut, and the URLs are written
					// into pMicroContent itself, with the first as thumbnail and the second, or
					// the first again, as middle and original.
					if(nIndex > 0)
					{
						String strPicUrl = strContent.substring(nIndex+8,strContent.length()-1);
						strContent = strContent.substring(0,nIndex);
						
						String[] picAry = strPicUrl.split("!#T163#!");
						
						pMicroContent.setThumbnailPic(picAry[0]);
						pMicroContent.setBmiddlePic(picAry[picAry.length > 1 ? 1 : 0]);
						pMicroContent.setOriginalPic(picAry[picAry.length > 1 ? 1 : 0]);
					}
				}
				cdata = DocumentHelper.createCDATA(strContent);
			}
			catch (WCMException e) 
			{
				e.printStackTrace();
				cdata = DocumentHelper.createCDATA(pMicroContent.getContent());
			}
			// If translation threw, the untranslated content is used.
			pMicroContentcontent.add(cdata);
			//ThumbnailPic
			Element pMicroContentThumbnailPic = pMicroContentXML.addElement("ThumbnailPic");
			if(!CMyString.isEmpty(pMicroContent.getThumbnailPic()))
			{
				pMicroContentThumbnailPic.add(DocumentHelper.createCDATA(pMicroContent.getThumbnailPic()));
			}
			//BmiddlePic
			Element pMicroContentBmiddlePic = pMicroContentXML.addElement("BmiddlePic");
			if(!CMyString.isEmpty(pMicroContent.getBmiddlePic()))
			{
				pMicroContentBmiddlePic.add(DocumentHelper.createCDATA(pMicroContent.getBmiddlePic()));
			}
			//OriginalPic
			Element pMicroContentOriginalPic = pMicroContentXML.addElement("OriginalPic");
			if(!CMyString.isEmpty(pMicroContent.getOriginalPic()))
			{
				pMicroContentOriginalPic.add(DocumentHelper.createCDATA(pMicroContent.getOriginalPic()));
			}
			//CommentCount
			Element pMicroContentCommentCount = pMicroContentXML.addElement("CommentCount");
			pMicroContentCommentCount.setText(Integer.valueOf(pMicroContent.getCommentCount()).toString());
			//RepostCount
			Element pMicroContentRepostCount = pMicroContentXML.addElement("RepostCount");
			pMicroContentRepostCount.setText(Integer.valueOf(pMicroContent.getRepostCount()).toString());
			//Source
			Element pMicroContentSource = pMicroContentXML.addElement("Source");
			// Removes anchor tags but keeps their link text.
			pMicroContentSource.add(DocumentHelper.createCDATA(pMicroContent.getSource().replaceAll("<a.*href[^>]*>", "").replaceAll("</a>", "")));
			//MicroUser
			Element pMicroUser = pMicroContentXML.addElement("MicroUser");
			//UserName
			Element pUserName = pMicroUser.addElement("UserName");
			pUserName.add(DocumentHelper.createCDATA(pMicroContent.getUser().getName()));
			//UserHeadPic
			Element pUserHead = pMicroUser.addElement("UserHeadPic");
			pUserHead.add(DocumentHelper.createCDATA(pMicroContent.getUser().getHead()));
			//IsRetweeted
			Element pIsRetweeted = pMicroContentXML.addElement("IsRetweeted");
			// This shows the retweeted item's own flag, but any retweet of that item is not
			// written.
			pIsRetweeted.setText(Boolean.valueOf(pMicroContent.isRetweeted()).toString());
			//IsFavorited
			Element pIsFavorited = pMicroContentXML.addElement("IsFavorited");
			pIsFavorited.setText(Boolean.valueOf(pMicroContent.isFavorited()).toString());
			//IsTruncated
			Element pIsTruncated = pMicroContentXML.addElement("IsTruncated");
			pIsTruncated.setText(Boolean.valueOf(pMicroContent.isTruncated()).toString());
			//IsCreateDate
			Element pCreateDate = pMicroContentXML.addElement("IsCreateDate");
			try 
			{
				// Uses the value's toString rather than the yyyy-MM-dd HH:mm:ss pattern of
				// MicroContentConvertor; a null date throws here, is printed, and leaves the
				// element empty.
				pCreateDate.setText(pMicroContent.getCreateDate().toString());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// This is the same root that was passed in, now with one more child.
		return pRoot;
	}
}
