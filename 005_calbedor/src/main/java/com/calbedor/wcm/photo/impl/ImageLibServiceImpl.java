/*
 * Serves an image library by passing calls to channel, document and image-library manager
 * services, which the constructor gets once from DreamFactory. Most methods hand their arguments
 * straight on. The real work is in a few places: deleting images together with their quote
 * records, replacing the list of images a document quotes, and importing several appendixes from
 * one template ImageInfo. Some channel lookups first set up the context from the given User, while
 * importImageAppendix reads the logged-in user from ContextHelper, so a login context must exist
 * before it is called.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IChannelService;
import com.calbedor.service.IDocumentService;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.wcm.photo.IImageLibService;
import com.calbedor.wcm.photo.ImageInfo;

import java.util.List;

public class ImageLibServiceImpl implements IImageLibService {
    /**
     * The collaborators are looked up by id string when the instance is built and are not
     * reassigned afterwards; a lookup that yielded null would only show up as a
     * NullPointerException on first use.
     */
    private IImageLibConfig m_oImageLibConfig = null;

    private IChannelService m_oChannelService = null;

    private IDocumentService m_oDocumentService = null;

    private IImageLibMgr m_oImageLibMgr = null;

    public ImageLibServiceImpl() {
        m_oImageLibConfig = (IImageLibConfig) DreamFactory
                .createObjectById("IImageLibConfig");
        m_oChannelService = (IChannelService) DreamFactory
                .createObjectById("IChannelService");
        m_oDocumentService = (IDocumentService) DreamFactory
                .createObjectById("IDocumentService");
        m_oImageLibMgr = (IImageLibMgr) DreamFactory
                .createObjectById("IImageLibMgr");
    }

    @Override
    public void deleteImage(String strIDs) throws WCMException {
        // The documents are deleted first with no channel, then the quote records of each id are
        // removed. For "12,15", documents 12 and 15 are deleted, then deleteDocumentQuoteImage(12)
        // and deleteDocumentQuoteImage(15) run.
        m_oDocumentService.delete(strIDs, null, false);

        int[] intDocumentIds = CMyString.splitToInt(strIDs, ",");
        int intDocumentId;
        for (int i = 0; i < intDocumentIds.length; i++) {
            intDocumentId = intDocumentIds[i];
            m_oImageLibMgr.deleteDocumentQuoteImage(intDocumentId);
        }
    }

    @Override
    public void deleteImage(String strIDs, int nChannelId) throws WCMException {
        // Deletion is scoped to the channel found by id; this overload does not touch quote
        // records.
        m_oDocumentService.delete(strIDs, Channel.findById(nChannelId), false);
    }

    @Override
    public List getChannels(User user, int intChannelId) throws WCMException {
        // The user's context is set up before the lookup, so the children come from the site the
        // image library config relates to, as seen by that user.
        ContextHelper.initContext(user);
        return m_oChannelService.getChildren(
                m_oImageLibConfig.getRelateSite(), intChannelId);
    }

    public List getChannels(User user, int intChannelId,
            Channel channelFilter) throws WCMException {
        ContextHelper.initContext(user);
        // Same as above, but the caller supplies the parent channel instead of the configured
        // site.
        return m_oChannelService.getChildren(channelFilter, intChannelId);
    }

    public List getChannels(User user, int intChannelId, Channel oParentChannel,
            WCMFilter IFilter) throws WCMException {
        // Always throws a WCMException with a localized message; no filtering is done.
        throw new WCMException(
                I18NMessage
                        .get(ImageLibServiceImpl.class,
                                "ImageLibServiceImpl.label1",
                                "没有实现，依赖于WCM52！"));
    }

    @Override
    public Documents getDocuments(BaseChannel channel, WCMFilter wcmFilter)
            throws WCMException {
        return m_oChannelService.getDocuments(channel, wcmFilter);
    }

    /**
     * 保存图片详细信息
     * 
     * @param doc
     * @return
     * @throws WCMException
     */
    public Document saveImageDetail(Document doc) throws WCMException {
        // Saves with null for the two remaining arguments of the document service.
        return  m_oDocumentService.save(doc, null, null);
    }

    @Override
    public ImageInfo saveImageInfo(ImageInfo info) throws WCMException {
        return m_oImageLibMgr.saveImageInfo(info) ;
    }

    @Override
    public void quoteImages(int intDocumentId, String strImageIds)
            throws WCMException {
        // 先将原先的引用删除
        m_oImageLibMgr.deleteDocumentQuoteImage(intDocumentId, strImageIds);

        // An empty string, null or the literal text "null" stops after the removal, which leaves
        // the document quoting nothing.
        if (strImageIds == null || strImageIds.length() == 0
                || "null".equals(strImageIds)) {
            return;
        }

        // 现在添加图片引用
        int[] intImageIds = CMyString.splitToInt(strImageIds, ",");

        int intImageId = -1;
        for (int i = 0; i < intImageIds.length; i++) {
            intImageId = intImageIds[i];

            // One record per parsed id in list order, so "3,7" records images 3 and 7; a repeated
            // id is passed on once per occurrence.
            m_oImageLibMgr.recordDocumentQuoteImage(intDocumentId, intImageId);
        }
    }

    @Override
    public Documents getDocumentsQuoteImage(int intImageId) throws WCMException {
        return m_oImageLibMgr.getDocumentsQuoteImage(intImageId);
    }

    @Override
    public Appendixes getImageAppendixes(WCMFilter filter, BaseChannel channel,
            boolean getImageInfo) throws WCMException {
        return m_oImageLibMgr.getImageAppendixes(filter, channel,
               getImageInfo);
    }

    @Override
    public ImageInfo[] importImageAppendix(String strImageIDs, ImageInfo info)
            throws WCMException {
        // Each appendix id gets its own clone of info, so changes the manager makes for one image
        // cannot leak into another. Each result sits at the same index as its id, even though the
        // loop runs from last to first.
        int[] nImageIDs = CMyString.splitToInt(strImageIDs, ",");
        ImageInfo[] oImageInfos = new ImageInfo[nImageIDs.length];

        for (int i= oImageInfos.length -1 ; i>=0; i--) {
            try {
                oImageInfos[i] = importImageAppendix (nImageIDs[i], (ImageInfo)info.clone());
            }catch(CloneNotSupportedException ex) {
                // A failed clone is wrapped in a WCMException with a localized message, which
                // stops the import of the remaining ids.
                throw new WCMException(I18NMessage.get (
                        ImageLibServiceImpl.class,
                        "ImageLibServiceImpl.label2", "复制ImageInfo对象失败！" ), ex);
            }
        }

        return oImageInfos;
    }

    @Override
    public ImageInfo importImageAppendix(int intAppendixId, ImageInfo infoOfImage)
            throws WCMException {
        // The importing user comes from the current login context, not from a parameter.
        User user = ContextHelper.getLoginUser();
        return m_oImageLibMgr.importImageAppendix(user, intAppendixId, infoOfImage);
    }

    @Override
    public void clearQuotedImages(int intDocumentId) throws WCMException {
        // Removes every quote record of the document, using the one-argument form that deleteImage
        // also uses.
        m_oImageLibMgr.deleteDocumentQuoteImage(intDocumentId);
    }
}
