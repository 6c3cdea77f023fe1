/*
 * Turns one MicroContent into an XML string for the web framework's XML server, which finds this
 * convertor through registerTargetClassName. toXmlString reads AccountId from the method context
 * and loads that Account to learn its platform name. It then hands the name to parseMicroContent,
 * which writes each field as a child element and runs the content through CMyContentTranslate for
 * that platform. parseMicroContent recurses once per retweet level, so a retweeted item nests
 * under a RetweetedMicroContent element.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.text.SimpleDateFormat;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MicroContentConvertor implements IXMLConvertor
{

    /**
     * Returns the XML of the filled root, or a plain message string instead of XML when AccountId
     * is 0 or the account lookup throws, so callers get a String either way and must tell the two
     * apart by its content.
     */
    public String toXmlString(MethodContext _methodContext, Object _result)
            throws ConvertException
    {
        MicroContent tempMicor = (MicroContent) _result;

        String sObjectsTagName = makeTagName(_result.getClass());
        Element rootElement = DocumentHelper.createElement(sObjectsTagName);
        if (tempMicor == null)
        {
            return rootElement.asXML();
        }
		// according to AccountId, to get Platform
        int nAccountId = ((Integer)_methodContext.getValue("AccountId", 0)).intValue();
        // An AccountId of 0 stops the conversion here with a message rather than XML.
        if(nAccountId == 0)
        	return "未传入正确的账号！";
        Account oAccount = null;
        try
        {
        	oAccount = Account.findById(nAccountId);
        }
        catch (WCMException e)
        {
        	return "查询账号失败！";
        }
        // This platform name drives both the content translation and the T163 picture parsing in
        // parseMicroContent.
        String sPlat = oAccount.getPlatform();
        rootElement = parseMicroContent(rootElement, tempMicor, null, sPlat);
        return rootElement.asXML();
    }

    /**
     * With a null tagName the fields go straight into rootElement; otherwise a new child with that
     * tag is added and filled. Either way rootElement is returned, so the caller keeps the element
     * it passed in. _plat must be non-null because it is compared with equals.
     */
    public static Element parseMicroContent(Element rootElement,
            MicroContent tempMicor, String tagName, String _plat)
    {
        Element microContentElement = null;
        if (tagName != null)
            microContentElement = rootElement.addElement(tagName);
        else
            microContentElement = rootElement;
        // Id
        Element eId = microContentElement.addElement("MicroContentId");
        eId.setText(tempMicor.getId());

        // content
        Element eCon = microContentElement.addElement("CONTENT");
        CDATA oCdata = null;

        String sContent = "";
        try
        {
			// translate content according to _plat
        	sContent = CMyContentTranslate.microContentTranslate(tempMicor
                    .getContent(), _plat, true);
        	// For T163 the translated text may carry picture URLs after "!#T163#!" markers; they
        	// are cut off and set on tempMicor so the picture elements below pick them up.
        	// Example: "hi!#T163#!A!#T163#!B;" has the marker at 2, the params become "A!#T163#!B"
        	// (8 skips the marker, length-1 drops the last character) and the content becomes
        	// "hi". The split then gives A as thumbnail and B as both middle and original picture.
        	// Only nStartIndex > 0 is handled, so a marker at index 0 is left in the content.
        	if (_plat.equals(Platform.T163PlatFormName))
            {
                int nStartIndex = sContent.indexOf("!#T163#!");
                if (nStartIndex > 0)
                {
					// get picture params
                    String sContentParams = sContent.substring(nStartIndex + 8, sContent
                            .length() - 1);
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
            // A translation failure is only printed; the raw, untranslated content is written
            // instead, so the XML is still produced.
            e.printStackTrace();
            oCdata = DocumentHelper.createCDATA(tempMicor.getContent());
        }
        eCon.add(oCdata);

        // ThumbnailPicture
        Element eThumPic = microContentElement.addElement("ThumbnailPic");
        // The picture elements are added even when empty, so every item has the same set of child
        // names.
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
        Element eCommentCount = microContentElement.addElement("CommentCount");
        eCommentCount.setText(Integer.valueOf(tempMicor.getCommentCount())
                .toString());

        // RepostCount
        Element eRepostCount = microContentElement.addElement("RepostCount");
        eRepostCount.setText(Integer.valueOf(tempMicor.getRepostCount())
                .toString());

        // Source
        Element eSOURCE = microContentElement.addElement("Source");
        String sSour = tempMicor.getSource();
        // Removes anchor tags but keeps their text, so <a href="u">Client</a> becomes Client.
        // Because .* is greedy, with two anchors on one line everything from the first <a to the
        // second tag's > is removed.
        sSour = sSour.replaceAll("<a.*href[^>]*>", "");
		sSour = sSour.replaceAll("</a>", "");
        CDATA oSourceData = DocumentHelper
                .createCDATA(sSour);
        eSOURCE.add(oSourceData);

        // MicroUser
        Element eMicroUser = microContentElement.addElement("MicroUser");
        // - UserName
        Element eUserName = eMicroUser.addElement("UserName");
        CDATA oUserNameData = DocumentHelper.createCDATA(tempMicor.getUser()
                .getName());
        eUserName.add(oUserNameData);
        // - UserPic
        Element eUserHeadPic = eMicroUser.addElement("UserHeadPic");
        CDATA oUserPicData = DocumentHelper.createCDATA(tempMicor.getUser()
                .getHead());
        eUserHeadPic.add(oUserPicData);

        // IsRetweeted
        Element eISRETWEETED = microContentElement.addElement("IsRetweeted");
        eISRETWEETED.setText(Boolean.valueOf(tempMicor.isRetweeted())
                .toString());

        // isFavorited
        Element eFavorited = microContentElement.addElement("IsFavorited");
        eFavorited.setText(Boolean.valueOf(tempMicor.isFavorited()).toString());

        // isTruncated
        Element eTruncated = microContentElement.addElement("IsTruncated");
        eTruncated.setText(Boolean.valueOf(tempMicor.isTruncated()).toString());

        // eCreateDate
        Element eCreateDate = microContentElement.addElement("IsCreateDate");
        // A formatting failure is printed and leaves IsCreateDate empty instead of aborting the
        // conversion.
        try
        {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            eCreateDate.setText(df.format(tempMicor.getCreateDate()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // RetweetedMicroContent
        if (tempMicor.isRetweeted())
        {
            // The retweet is converted with the same platform. The nested call returns the element
            // it was given, so microContentElement still points at the same node afterwards.
            if (tempMicor.getRetweetedMicroContent() != null)
                microContentElement = parseMicroContent(microContentElement,
                    tempMicor.getRetweetedMicroContent(),
                    "RetweetedMicroContent", _plat);
        }

        if (tagName != null)
            return rootElement;
        return microContentElement;
    }

    public String[] registerTargetClassName()
    {
        return (new String[]
        { MicroContent.class.getName() });
    }

    /**
     * Strips the package, so "com.calbedor.scm.sdk.model.MicroContent" becomes "MicroContent". A name
     * with no dot is kept whole.
     */
    private String makeTagName(Class _objectClass)
    {
        String sObjectsTagName = _objectClass.getName();
        int nPos = sObjectsTagName.lastIndexOf('.');
        if (nPos >= 0)
            sObjectsTagName = sObjectsTagName.substring(nPos + 1);
        return sObjectsTagName;
    }
}
