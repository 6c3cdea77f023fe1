/*
 * Serializes a SCMMicroContentAndFlowDocs list into an XML string whose root tag is the simple
 * class name, appending one SCMCheckedMicroContent element per entry. Each entry combines the
 * stored post's fields, its publish accounts and group looked up by id, an optional retweeted post
 * fetched through ISCMMicroContentMgr using the first active publish account, and the entry's
 * FlowDocs workflow history. A failed lookup is printed and leaves its element empty. An exception
 * anywhere in an entry stops that entry at whatever elements were already added, and later entries
 * are still processed.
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
 * description：自定义返回SCMMicroContent和FlowDocs组合对象的XML
 */
public class SCMMCAndFlowDocsConvertor implements IXMLConvertor {
	/**
	 * Builds the root element from makeTagName, then hands each list item to parseXML, which
	 * appends to that same root and returns it, so every entry ends up under one root in list
	 * order.
	 */
	@SuppressWarnings("unused")
	public String toXmlString(MethodContext oContext, Object oObject)
			throws ConvertException {
		SCMMicroContentAndFlowDocs oSCMMicroContentAndFlowDocs = (SCMMicroContentAndFlowDocs)oObject;
		Element oRoot = DocumentHelper.createElement(makeTagName(oObject.getClass()));
		if(oSCMMicroContentAndFlowDocs == null)
			return oRoot.asXML();
		for (int i = 0; i < oSCMMicroContentAndFlowDocs.getsList().size(); i++) {
			oRoot = parseXML(oRoot,oSCMMicroContentAndFlowDocs.getsList().get(i));
		}
		return oRoot.asXML();
	}

	/**
	 * Tells the XML framework which class this convertor handles; it must match the type cast in
	 * toXmlString.
	 */
	public String[] registerTargetClassName() {
		return new String[] { SCMMicroContentAndFlowDocs.class.getName() };
	}
  
	/**
	 * Keeps only the text after the last dot, so
	 * "com.calbedor.scm.sdk.model.SCMMicroContentAndFlowDocs" becomes
	 * "SCMMicroContentAndFlowDocs"; a name without a dot is returned unchanged.
	 */
	private String makeTagName(Class oClass) {
		String sFullClassName = oClass.getName();
		int nIndex = sFullClassName.lastIndexOf('.');
		if (nIndex >= 0)
			sFullClassName = sFullClassName.substring(nIndex + 1);
		return sFullClassName;
	}

	/**
	 * 
	 * Description : 将一条微博及其流转记录追加到根节点下
	 * @param oRoot
	 * @param oSCMMicroContentAndFlowDoc
	 * @return
	 */
	private Element parseXML(Element oRoot,
			SCMMicroContentAndFlowDoc oSCMMicroContentAndFlowDoc) {
		try {
			SCMMicroContent oSCMMicroContent = oSCMMicroContentAndFlowDoc.getoSCMMicroContent();
			if (oRoot == null)
				return null;
			// 获取当前SCMMicroContent
			Element oSCMMicroContentElement = oRoot.addElement("SCMCheckedMicroContent");
			Element oMicroContentId =  oSCMMicroContentElement.addElement("MicroContentId");
			oMicroContentId.add(DocumentHelper.createCDATA(String.valueOf(oSCMMicroContent.getId())));
			// 微博创建时间：
			Element oMicroCrTime = oSCMMicroContentElement.addElement("MicroCrTime");
			// The creation time is formatted twice, once for the emptiness check and once for the
			// value; MicroCrTime stays empty when the formatted string is empty.
			if(!CMyString.isEmpty(CMyDateTime.getStr(oSCMMicroContent.getCrTime(), "yyyy-MM-dd HH:mm:ss")))
				oMicroCrTime.add(DocumentHelper.createCDATA(CMyDateTime.getStr(oSCMMicroContent.getCrTime(), "yyyy-MM-dd HH:mm:ss")));
			// 获取账号信息
			Element oPubAccounts = oSCMMicroContentElement.addElement("PubAccounts");
			String sPubAccountIds =  oSCMMicroContent .getPublishAccountIds();
			// Publish account ids are a comma separated list, e.g. "12,,15" splits into three
			// entries.
			String[] sAccountIds = sPubAccountIds.split(",");
			Account pAccount = null;
			for(int i = 0;i<sAccountIds.length;i++){
				Account account;
				// The Account element is added before any check, so an empty id, an unparsable id,
				// a missing account or one with status 0 or below still leaves an empty Account
				// element; "12,,15" yields three Account elements with the middle one empty.
				Element oAccount = oPubAccounts.addElement("Account");
				if(CMyString.isEmpty(sAccountIds[i]))
					continue;
				account=null;
				try {
					account = Account.findById(Integer.parseInt(sAccountIds[i]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (WCMException e) {
					e.printStackTrace();
				}
				if (account != null&&account.getStatus()>0) {
					// pAccount keeps the first account that passes the status check; it is used
					// later for the retweet lookup and to pick the translation platform.
					if(pAccount==null){
						pAccount = account;
					}
					Element accountId = oAccount.addElement("AccountId");
					accountId.add(DocumentHelper.createCDATA(String.valueOf(account.getId())));
					Element accountName = oAccount.addElement("AccountName");
					accountName.add(DocumentHelper.createCDATA(account.getAccountName()));
					Element accountPlat = oAccount.addElement("AccountPlat");
					accountPlat.add(DocumentHelper.createCDATA(account.getPlatform()));
				}
			}
			oSCMMicroContentElement.addElement("PubGroupId").setText(oSCMMicroContent.getGroupId()+"");
			// 发布分组
			Element pubGroup = oSCMMicroContentElement.addElement("PubGroup");
			// Any exception from the group lookup, including a missing group, leaves PubGroup
			// empty while PubGroupId still holds the raw id.
			CDATA cData = null;
			try {
				cData = DocumentHelper.createCDATA(SCMGroup.findById(oSCMMicroContent.getGroupId()).getGroupName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cData != null)
				pubGroup.add(cData);
			// 是否转发
			Element hasReMC = oSCMMicroContentElement.addElement("HasReMC");
			hasReMC.add(DocumentHelper.createCDATA(String.valueOf(oSCMMicroContent.isRetweeted())));
			// 审核状态
			Element auditStatus = oSCMMicroContentElement.addElement("AuditStatus");
			auditStatus.add(DocumentHelper.createCDATA(oSCMMicroContent.getStatusId()+""));
			// 作者
			Element microAuthor = oSCMMicroContentElement.addElement("MicroAuthor");
			microAuthor.add(DocumentHelper.createCDATA(oSCMMicroContent.getCrUserName()));
			// 微博内容
			Element scmMicroContent = oSCMMicroContentElement.addElement("SCMMicroContent");
			Element content = scmMicroContent.addElement("Content");
			content.add(DocumentHelper.createCDATA(oSCMMicroContent.getContent()));
			Element img = scmMicroContent.addElement("IMG");
			img.add(DocumentHelper.createCDATA(oSCMMicroContent.getPicture()));
			// ReMicroContent
			if (oSCMMicroContent.isRetweeted()) {
				// 获取转发的微博
				MicroContent oRetweetedMicroContent = null;
				String sRetweetedID = oSCMMicroContent.getRetweetedID();
				// pAccount is passed to findById as is and may be null when no active publish
				// account was found.
				ISCMMicroContentMgr oService = (ISCMMicroContentMgr) DreamFactory.createObjectById("ISCMMicroContentMgr");
				
				try {
					oRetweetedMicroContent = oService.findById(pAccount, sRetweetedID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// ReMicroContent is added only when the lookup returned a post; otherwise
				// SCMMicroContent holds just Content and IMG.
				if(oRetweetedMicroContent !=null) {
				Element scmRemicroContent = scmMicroContent.addElement("ReMicroContent");
				// 微博内容
				scmRemicroContent.addElement("MicroContentId").setText(oRetweetedMicroContent.getId());
				CDATA cdata = null;
				String content1 = "";
				Element contentE = scmRemicroContent.addElement("CONTENT");
				try {
					String source = null;
					// The platform of the first active account selects the translation rules; the
					// Sina platform name is used when there is none.
					if(pAccount!=null)
						source = pAccount.getPlatform();
					else 
						source =Platform.SinaPlatFormName;
					content1 = CMyContentTranslate.microContentTranslate(oRetweetedMicroContent.getContent(),source,true);
					// For this platform the translated text can carry image URLs after the
					// 8-character "!#T163#!" marker. index+8 skips the marker and the last
					// character of the string is dropped. "text!#T163#!a!#T163#!bX" gives content
					// "text", thumbnail "a", and "b" for both middle and original. A marker at
					// position 0 is ignored because index must be above 0.
					if(source.equals(Platform.T163PlatFormName)){
						int index = content1.indexOf("!#T163#!");
						if(index>0){
							String pic = content1.substring(index+8, content1.length()-1);
							content1 = content1.substring(0,index);
							String pics[] = pic.split("!#T163#!");
							oRetweetedMicroContent.setThumbnailPic(pics[0]);
							oRetweetedMicroContent.setBmiddlePic(pics[pics.length > 1 ? 1 : 0]);
							oRetweetedMicroContent.setOriginalPic(pics[pics.length > 1 ? 1 : 0]);
						}
						
					}
					cdata = DocumentHelper.createCDATA(content1);
				} catch (WCMException e) {
					e.printStackTrace();
				}
				contentE.add(cdata);
				// 缩略图
				Element thumbnailPic = scmRemicroContent.addElement("ThumbnailPic");
				if (!CMyString.isEmpty(oRetweetedMicroContent.getThumbnailPic())) {
					thumbnailPic.add(DocumentHelper.createCDATA(oRetweetedMicroContent
							.getThumbnailPic()));
				}
				// 中图
				Element bmiddlePic = scmRemicroContent.addElement("BmiddlePic");
				if (!CMyString.isEmpty(oRetweetedMicroContent.getBmiddlePic())) {
					bmiddlePic.add(DocumentHelper.createCDATA(oRetweetedMicroContent
							.getBmiddlePic()));
				}
				// 原始图
				Element oOriginalPic = scmRemicroContent.addElement("OriginalPic");
				if (!CMyString.isEmpty(oRetweetedMicroContent.getOriginalPic())) {
					oOriginalPic.add(DocumentHelper.createCDATA(oRetweetedMicroContent
							.getOriginalPic()));
				}
				scmRemicroContent.addElement("CommentCount").setText(new Integer(oRetweetedMicroContent
						.getCommentCount()).toString()
						);
				scmRemicroContent.addElement("RepostCount").setText(new Integer(oRetweetedMicroContent
						.getRepostCount()).toString()
						);
				
				Element source = scmRemicroContent.addElement("Source");
				// Removes anchor tags but keeps their inner text, so "<a href=\"x\">Web</a>"
				// becomes "Web".
				source.add(DocumentHelper.createCDATA(oRetweetedMicroContent.getSource().replaceAll("<a.*href[^>]*>", "").replaceAll("</a>", "")));
				
				Element microUser = scmRemicroContent.addElement("MicroUser");
				microUser.addElement("UserName").add(DocumentHelper.createCDATA(oRetweetedMicroContent
						.getUser().getName()));
				microUser.addElement("UserHeadPic").add(DocumentHelper.createCDATA(oRetweetedMicroContent
						.getUser().getHead()));
				scmRemicroContent.addElement("IsRetweeted").setText(new Boolean(oRetweetedMicroContent
						.isRetweeted()).toString()
						);
				scmRemicroContent.addElement("IsFavorited").setText(new Boolean(oRetweetedMicroContent
						.isFavorited()).toString()
						);
				scmRemicroContent.addElement("IsTruncated").setText(new Boolean(oRetweetedMicroContent
						.isTruncated()).toString()
						);
				// Holds the retweet's creation time formatted as yyyy-MM-dd HH:mm:ss; if
				// conversion throws, the element stays empty.
				Element createdDate = scmRemicroContent.addElement("IsCreateDate");
				try {
					createdDate.setText(CMyDateTime.getStr(
							new CMyDateTime(oRetweetedMicroContent.getCreateDate().getTime()),
							"yyyy-MM-dd HH:mm:ss"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
			}

			// FlowDocs
			Element oFlowDocs = oSCMMicroContentElement.addElement("FlowDocs");
			// The FlowDocs element is always written and stays empty when the entry has no
			// FlowDocs.
			FlowDocs oflowDocs = oSCMMicroContentAndFlowDoc.getoFlowDocs();
			// FlowDoc
			if (oflowDocs != null) {
				for (int i = 0; i < oflowDocs.size(); i++) {
					Element oFlowDoc = oFlowDocs.addElement("Flowdoc");
					FlowDoc flowDoc = (FlowDoc) oflowDocs.getAt(i);
					oFlowDoc.addElement("PostTime").add(DocumentHelper.createCDATA(flowDoc
							.getPostTime().toString()));
					oFlowDoc.addElement("FlowdocId").add(DocumentHelper.createCDATA(String.valueOf(flowDoc.getId())));
					oFlowDoc.addElement("PostUserName").add(DocumentHelper.createCDATA(flowDoc
							.getPostUserName()));
					Element postUserId = oFlowDoc.addElement("PostUserId");
					if(flowDoc.getPostUser()!=null)
						postUserId.add(DocumentHelper.createCDATA(flowDoc.getPostUser().getId()+""));
					Element PostDesc = oFlowDoc.addElement("PostDesc");
					// The last flow doc is treated differently. Its PostDesc stays empty and its
					// post description becomes OperateDesc. Earlier docs get their description in
					// PostDesc and the ProcessConstants flag text in OperateDesc. With three docs,
					// indices 0 and 1 use flag text and index 2 uses its description.
					if(i!=oflowDocs.size()-1)
						PostDesc.add(DocumentHelper.createCDATA(flowDoc.getPostDesc()));
					Element operateDesc = oFlowDoc.addElement("OperateDesc");
					String sOperate = null;
					if(i==oflowDocs.size()-1)
						sOperate = flowDoc.getPostDesc();
					else 
						sOperate = ProcessConstants.getFlagDesc(flowDoc.getFlag());
					operateDesc.add(DocumentHelper.createCDATA(sOperate));
				}
			}

		} catch (Exception e) {
			// The exception is only printed; the root is still returned, so the current entry is
			// left partial and the loop in toXmlString continues.
			e.printStackTrace();
		}
		return oRoot;
	}

}
