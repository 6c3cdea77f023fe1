/*
 * Turns an SCMCheckedMicroContents list into XML for the XML server, with one
 * SCMCheckedMicroContent element per item, in list order, under a root named after the result
 * class. Each element carries audit data: the times, the status, the publishing, waiting and group
 * accounts, and the workflow FlowDocs with their descriptions. It also carries the group, the
 * parent path, and the micro content's text and picture. When that content is a retweet, parseXML
 * adds a ReMicroContent block built field by field, with the same T163 picture parsing and anchor
 * stripping as MicroContentConvertor.parseMicroContent but without calling it, so the two layouts
 * only stay alike if both are edited.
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
    /**
     * parseXML appends a child and returns the same root, so the reassignment in the loop leaves
     * rootElement unchanged; an empty list yields just the empty root.
     */
    public String toXmlString(MethodContext _methodContext, Object _result) throws ConvertException
    {
        SCMCheckedMicroContents tempMicorContents = (SCMCheckedMicroContents) _result;

        String sObjectsTagName = makeTagName(_result.getClass());

        Element rootElement = DocumentHelper.createElement(sObjectsTagName);
        
        if (tempMicorContents == null) 
        {
         return rootElement.asXML();   
        }
        
        // Every list entry must be an SCMCheckedMicroContent or the cast below fails.
        for (int i = 0;i < tempMicorContents.getList().size();i++)
        {
            SCMCheckedMicroContent tMicrocontent = (SCMCheckedMicroContent) tempMicorContents.getList().get(i);
            rootElement = parseXML(rootElement,tMicrocontent);
            
        }
        return rootElement.asXML();
    }

    public String[] registerTargetClassName()
    {
        return (new String[] { SCMCheckedMicroContents.class.getName() });

    }

    /**
     * Keeps only the text after the last dot, so a name ending in ".SCMCheckedMicroContents" gives
     * the tag SCMCheckedMicroContents.
     */
    private String makeTagName(Class _objectClass)
    {
        String sObjectsTagName = _objectClass.getName();
        int nPos = sObjectsTagName.lastIndexOf('.');
        if (nPos >= 0)
            sObjectsTagName = sObjectsTagName.substring(nPos + 1);
        return sObjectsTagName;
    }
    
    /**
     * MicrocontentXML解析器
     * @param rootElement
     * @param tMicrocontent
     * @return
     */
    private Element parseXML(Element rootElement,SCMCheckedMicroContent tMicrocontent)
    {
        
        // The optional text fields below still get an empty element when their value is empty, so
        // the client finds the same child names for each item.
        Element eSCMCheckedMicroContent = rootElement.addElement("SCMCheckedMicroContent");
        //-Id
        Element eSId = eSCMCheckedMicroContent.addElement("MicroContentId");
        CDATA oId = DocumentHelper.createCDATA(String.valueOf(tMicrocontent.getsMicrocontent().getId()));
        eSId.add(oId);
        
        //-CrTime
        Element eCrTime = eSCMCheckedMicroContent.addElement("MicroCrTime");
        // The creation time comes from getpSCMMCCrtime and is written only when non-empty.
        if (!CMyString.isEmpty(tMicrocontent.getpSCMMCCrtime()))
        {
            CDATA oAuditTime = DocumentHelper.createCDATA(tMicrocontent.getpSCMMCCrtime());
            eCrTime.add(oAuditTime);
        }
        
        //-AuditTime
        Element eAuditTime = eSCMCheckedMicroContent.addElement("AuditTime");
        if (!CMyString.isEmpty(tMicrocontent.getAuditTime()))
        {
            CDATA oAuditTime = DocumentHelper.createCDATA(tMicrocontent.getAuditTime());
            eAuditTime.add(oAuditTime);
        }
        
        //-AuditStatus
        Element eAuditStatus = eSCMCheckedMicroContent.addElement("AuditStatus");
        if (!CMyString.isEmpty(tMicrocontent.getAuditStatus()))
        {
            CDATA oAuditTimeCdata = DocumentHelper.createCDATA(tMicrocontent.getAuditStatus());
            eAuditStatus.add(oAuditTimeCdata);
        }
        
        //-PubAccounts
        Element ePubAccounts = eSCMCheckedMicroContent.addElement("PubAccounts");
        // getpPubAccounts, getAllAccountsInGroup, getpWaitPubAccounts and getAuditMessage are
        // iterated without a null check, so each must return a collection, possibly an empty one.
        Accounts oPubAccounts = tMicrocontent.getpPubAccounts();
        for (int i = 0;i < oPubAccounts.size();i++)
        {
            Element ePubAccount = ePubAccounts.addElement("Account");
            Account oPubAccount = (Account)oPubAccounts.getAt(i);
            
            Element eAccount = ePubAccount.addElement("AccountId");
            CDATA cAccount = DocumentHelper.createCDATA(String.valueOf(oPubAccount.getId()));
            eAccount.add(cAccount);
            
            Element ePubAccountName = ePubAccount.addElement("AccountName");
            CDATA oPubAccountName = DocumentHelper.createCDATA(oPubAccount.getAccountName());
            ePubAccountName.add(oPubAccountName);
            
            Element ePubAccountPlat = ePubAccount.addElement("AccountPlat");
            CDATA oPubAccountPlat = DocumentHelper.createCDATA(oPubAccount.getPlatform());
            ePubAccountPlat.add(oPubAccountPlat);
        }
        
        //-所有相关群账号
        Element eAllAccountsInGroup = eSCMCheckedMicroContent.addElement("AllAccountsInGroup");
        // Group accounts get their own element, with the same AccountId, AccountName and
        // AccountPlat layout as PubAccounts.
        Accounts oAllAccountsInGroup = tMicrocontent.getAllAccountsInGroup();
        for (int i = 0;i < oAllAccountsInGroup.size();i++)
        {
            Element eOneAccount = eAllAccountsInGroup.addElement("Account");
            Account oOneAccount = (Account)oAllAccountsInGroup.getAt(i);
            
            Element eAccount = eOneAccount.addElement("AccountId");
            CDATA cAccount = DocumentHelper.createCDATA(String.valueOf(oOneAccount.getId()));
            eAccount.add(cAccount);
            
            Element ePubAccountName = eOneAccount.addElement("AccountName");
            CDATA oPubAccountName = DocumentHelper.createCDATA(oOneAccount.getAccountName());
            ePubAccountName.add(oPubAccountName);
            
            Element ePubAccountPlat = eOneAccount.addElement("AccountPlat");
            CDATA oPubAccountPlat = DocumentHelper.createCDATA(oOneAccount.getPlatform());
            ePubAccountPlat.add(oPubAccountPlat);
        }
        
        //-待发布账号也放在PubAccounts下
        Accounts oWaitAccounts = tMicrocontent.getpWaitPubAccounts();
        // Waiting accounts are appended to the PubAccounts element created earlier, after the
        // published ones, and use the same Account tag. Example: 2 published and 1 waiting account
        // give three Account children under PubAccounts, even though AllAccountsInGroup already
        // follows PubAccounts in the document.
        for (int i = 0;i < oWaitAccounts.size();i++)
        {
            Element eWaitAccount = ePubAccounts.addElement("Account");
            Account oWaitAccount = (Account)oWaitAccounts.getAt(i);
            
            Element eAccount = eWaitAccount.addElement("AccountId");
            CDATA cAccount = DocumentHelper.createCDATA(String.valueOf(oWaitAccount.getId()));
            eAccount.add(cAccount);
            
            Element eWaitAccountName = eWaitAccount.addElement("AccountName");
            CDATA oWaitAccountName = DocumentHelper.createCDATA(oWaitAccount.getAccountName());
            eWaitAccountName.add(oWaitAccountName);
            
            Element eWaitAccountPlat = eWaitAccount.addElement("AccountPlat");
            CDATA oWaitAccountPlat = DocumentHelper.createCDATA(oWaitAccount.getPlatform());
            eWaitAccountPlat.add(oWaitAccountPlat);
        }
        
        // AuditMessage
        Element eFlowdocs = eSCMCheckedMicroContent.addElement("FlowDocs");
        FlowDocs Flowdocs = tMicrocontent.getAuditMessage();
        // PostTime is written with toString(), so getPostTime must not return null.
        for (int i = 0;i < Flowdocs.size();i++)
        {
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
            
            //取出审核人的id并放在XML中
            Element ePostUserID = eFlowdoc.addElement("PostUserId");
            // PostUserId stays empty when the flow doc has no post user, while PostUserName is
            // written for every flow doc.
            if(oFlowdoc.getPostUser()!=null){
            	CDATA cPostUserID = DocumentHelper.createCDATA(""+oFlowdoc.getPostUser().getId());
            	ePostUserID.add(cPostUserID);
            }
            
            // The last flow doc's description moves from PostDesc to OperateDesc. Earlier ones
            // keep it in PostDesc and take OperateDesc from ProcessConstants.getFlagDesc of their
            // flag. With three flow docs, indexes 0 and 1 get both texts, and index 2 gets an
            // empty PostDesc with its own description as OperateDesc.
            Element ePostDesc = eFlowdoc.addElement("PostDesc");
            //最后一个节点的postDesc,在前台显示为operateDesc
            if(i!=Flowdocs.size()-1){
            	CDATA oPostUserC = DocumentHelper.createCDATA(oFlowdoc.getPostDesc());
            	ePostDesc.add(oPostUserC);
            }
            
            Element eOperateDesc = eFlowdoc.addElement("OperateDesc");
            String sOperateDesc = null;
            if(i==Flowdocs.size()-1){
            	sOperateDesc = oFlowdoc.getPostDesc();
            }else{
            	sOperateDesc = ProcessConstants.getFlagDesc(oFlowdoc.getFlag());
            }
            CDATA oOperateDesc = DocumentHelper.createCDATA(sOperateDesc);
            eOperateDesc.add(oOperateDesc);
        }
        
        //所属群
        Element ePubGroup = eSCMCheckedMicroContent.addElement("PubGroup");
        if (!CMyString.isEmpty(tMicrocontent.getsPubGroup()))
        {
            CDATA oPubGroup = DocumentHelper.createCDATA(tMicrocontent.getsPubGroup());
            ePubGroup.add(oPubGroup);
        }
        
        //所属群的ID
        Element gPubGroup = eSCMCheckedMicroContent.addElement("PubGroupId");
        // PubGroupId is written only for positive ids, so 0 or a negative id leaves the element
        // empty.
        if (tMicrocontent.getnPubGroupId() > 0)
        {
            gPubGroup.setText("" + tMicrocontent.getnPubGroupId());   
        }
        
        //工作流路径
        Element eParentPath = eSCMCheckedMicroContent.addElement("ParentPath");
        if (!CMyString.isEmpty(tMicrocontent.getsParentPath()))
        {
            CDATA oParentPath = DocumentHelper.createCDATA(tMicrocontent.getsParentPath());
            eParentPath.add(oParentPath);
        }
        
        //是否有转发内容
        Element eHasReMC = eSCMCheckedMicroContent.addElement("HasReMC");
        // HasReMC records getbHasReMC as true or false; the ReMicroContent block below is chosen
        // separately, by tsm.isRetweeted().
        CDATA oHasReMC = DocumentHelper.createCDATA(String.valueOf(tMicrocontent.getbHasReMC()));
        eHasReMC.add(oHasReMC);
        
        //转发数据
        SCMMicroContent tsm = tMicrocontent.getsMicrocontent();
        // tsm is the same object whose id was written as MicroContentId at the top of this item.
        Element eSCMMicroContent = eSCMCheckedMicroContent.addElement("SCMMicroContent");
        //转发内容
        Element eContent = eSCMMicroContent.addElement("Content");
        CDATA oContent = DocumentHelper.createCDATA(tsm.getContent());
        eContent.add(oContent);
        //转发图片
        Element eIMG = eSCMMicroContent.addElement("IMG");
        CDATA oIMG = DocumentHelper.createCDATA(tsm.getPicture());
        eIMG.add(oIMG);
        
        // RetweetedMicroContent
        if (tsm.isRetweeted())
        {
            // The retweet comes from getReMicrocontent and is expanded one level only; a retweet
            // inside it is not nested further.
            MicroContent tempMicor = tMicrocontent.getReMicrocontent(); 
            
            Element microContentElement = eSCMMicroContent.addElement("ReMicroContent");
            Element eId = microContentElement.addElement("MicroContentId");
            // This id is written as text, while the item's own MicroContentId above uses CDATA.
            eId.setText(tempMicor.getId());

            // content
            Element eCon = microContentElement.addElement("CONTENT");
            CDATA oCdata = null;

            String sContent = "";
            try
            {
                // The platform comes from the checked item, not from an account lookup. For T163,
                // "hi!#T163#!A!#T163#!B;" gives content "hi", A as thumbnail, and B as middle and
                // original picture.
                String _plat = tMicrocontent.getPlat();
				// translate content according to _plat
            	sContent = CMyContentTranslate.microContentTranslate(tempMicor
                        .getContent(), _plat, true);
            	if (_plat.equals(Platform.T163PlatFormName))
                {
                    int nStartIndex = sContent.indexOf("!#T163#!");
                    if (nStartIndex > 0)
                    {
						// get picture params
                        String sContentParams = sContent.substring(
                            nStartIndex + 8, sContent.length() - 1);
                        sContent = sContent.substring(0, nStartIndex);
                        String[] pParams = sContentParams.split("!#T163#!");
                        tempMicor.setThumbnailPic(pParams[0]);
                        tempMicor.setBmiddlePic(pParams[1]);
                        tempMicor.setOriginalPic(pParams[1]);
                    }
                }
                oCdata = DocumentHelper.createCDATA(sContent);
            }
            catch (WCMException e)
            {
                // A translation failure falls back to the raw content, so CONTENT still receives
                // CDATA.
                e.printStackTrace();
                oCdata = DocumentHelper.createCDATA(tempMicor.getContent());
            }
            eCon.add(oCdata);

            // ThumbnailPicture
            Element eThumPic = microContentElement.addElement("ThumbnailPic");
            // The picture setters in the T163 branch run before these checks, so URLs parsed out
            // of the content are the ones written here.
            if (!CMyString.isEmpty(tempMicor.getThumbnailPic()))
            {
                CDATA oThumCdata = DocumentHelper.createCDATA(tempMicor
                        .getThumbnailPic());
                eThumPic.add(oThumCdata);
            }

            // BmiddlePic
            Element eMiPic = microContentElement.addElement("BmiddlePic");
            if (!CMyString.isEmpty(tempMicor.getBmiddlePic()))
            {
                CDATA oBmiCdata = DocumentHelper.createCDATA(tempMicor
                        .getBmiddlePic());
                eMiPic.add(oBmiCdata);
            }

            // OriginalPic
            Element eOrigPic = microContentElement.addElement("OriginalPic");
            if (!CMyString.isEmpty(tempMicor.getOriginalPic()))
            {
                CDATA oOrigCdata = DocumentHelper.createCDATA(tempMicor
                        .getOriginalPic());
                eOrigPic.add(oOrigCdata);
            }

            // CommentCount
            Element eCommentCount = microContentElement
                    .addElement("CommentCount");
            // Counts and flags are written as plain text rather than CDATA, since they hold only
            // digits or true/false.
            eCommentCount.setText(Integer.valueOf(tempMicor.getCommentCount())
                    .toString());

            // RepostCount
            Element eRepostCount = microContentElement.addElement("RepostCount");
            eRepostCount.setText(Integer.valueOf(tempMicor.getRepostCount())
                    .toString());

            // Source
            Element eSOURCE = microContentElement.addElement("Source");
            String sSour = tempMicor.getSource();
            // Anchor tags are removed but their link text is kept, the same as in
            // MicroContentConvertor.
            sSour = sSour.replaceAll("<a.*href[^>]*>","");
            sSour = sSour.replaceAll("</a>","");
            CDATA oSourceData = DocumentHelper.createCDATA(sSour);
            eSOURCE.add(oSourceData);

            // MicroUser
            Element eMicroUser = microContentElement.addElement("MicroUser");
            // - UserName
            Element eUserName = eMicroUser.addElement("UserName");
            // getUser() must not be null; the user's name and head picture go in CDATA under
            // MicroUser.
            CDATA oUserNameData = DocumentHelper.createCDATA(tempMicor
                    .getUser().getName());
            eUserName.add(oUserNameData);
            // - UserPic
            Element eUserHeadPic = eMicroUser.addElement("UserHeadPic");
            CDATA oUserPicData = DocumentHelper.createCDATA(tempMicor.getUser()
                    .getHead());
            eUserHeadPic.add(oUserPicData);

            // IsRetweeted
            Element eISRETWEETED = microContentElement
                    .addElement("IsRetweeted");
            eISRETWEETED.setText(Boolean.valueOf(tempMicor.isRetweeted())
                    .toString());

            // isFavorited
            Element eFavorited = microContentElement.addElement("IsFavorited");
            eFavorited.setText(Boolean.valueOf(tempMicor.isFavorited())
                    .toString());

            // isTruncated
            Element eTruncated = microContentElement.addElement("IsTruncated");
            eTruncated.setText(Boolean.valueOf(tempMicor.isTruncated())
                    .toString());

            // eCreateDate
            Element eCreateDate = microContentElement
                    .addElement("IsCreateDate");
            // The date is written in its toString() form, not the yyyy-MM-dd HH:mm:ss pattern
            // MicroContentConvertor uses; a failure is printed and leaves the element empty.
            try
            {
                eCreateDate.setText(tempMicor.getCreateDate().toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        // Returns the caller's root, with this item appended as its last child.
        return rootElement;
    }

}
