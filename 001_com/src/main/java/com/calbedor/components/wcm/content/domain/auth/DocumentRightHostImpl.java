/*
 * Adapts a single document to the IRightHost contract: it is a leaf with no children, carries one
 * right category, and reports its channel as its parent. Before rights on it may be set,
 * validateCanDoSetRight requires the inherited m_oCurrDocument to be present and not deleted. It
 * then hands the user check for right 61 to DocumentAuthServer.hasRight together with the
 * document's own channel. Creator, document-level, channel and security-level rules all apply
 * there.
 */
package com.calbedor.components.wcm.content.domain.auth;

import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.RightHostFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.DocumentSubstanceImplBase;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 文档权限对象
 * 
 */
public class DocumentRightHostImpl extends DocumentSubstanceImplBase implements
        IRightHost {

    public DocumentRightHostImpl() {}

    public DocumentRightHostImpl(int _nId) throws WCMException {
        super(_nId);
    }

    public DocumentRightHostImpl(CMSObj _cmsObj) {
        super(_cmsObj);
    }

    /**
     * Each guard throws WCMException, and the deleted check runs before the user is considered. A
     * normal return means the user may set rights.
     */
    @Override
    public void validateCanDoSetRight(User _user) throws WCMException {
        if (m_oCurrDocument == null) {
            throw new WCMException(I18NMessage.get(
                    DocumentRightHostImpl.class,
                    "DocumentRightHostImpl.label2", "没有指定频道！"));
        }

        if (m_oCurrDocument.isDeleted()) {
            throw new WCMException(m_oCurrDocument.getTitle() + " [Document-"
                    + m_oCurrDocument.getId()
                    + I18NMessage.get(DocumentRightHostImpl.class,
                            "DocumentRightHostImpl.label4", "]已经被删除！"));
        }
        int nRightIndex = 61;
        // Because a concrete channel is passed rather than a site or null, DocumentAuthServer uses
        // it directly instead of resolving the channel from the document.
        if (!DocumentAuthServer.hasRight(_user, m_oCurrDocument.getChannel(),
                m_oCurrDocument, nRightIndex)) {
            throw new WCMException(I18NMessage.get(
                    DocumentRightHostImpl.class,
                    "DocumentRightHostImpl.label5", "用户[") + _user.getName()
                    + I18NMessage.get(DocumentRightHostImpl.class,
                            "DocumentRightHostImpl.label6", "]对于指定的文档[")
                    + m_oCurrDocument.getTitle() + "][ID="
                    + m_oCurrDocument.getId()
                    + I18NMessage.get(DocumentRightHostImpl.class,
                            "DocumentRightHostImpl.label7", "]不能设置权限！"));
        }
    }

    /**
     * Returns null, not an empty array, so callers walking the host tree stop at documents.
     */
    public IRightHost[] getChildren() {
        return null;
    }

    /**
     * Holds one entry, matched by index with RIGHT_TYPE_NAMES.
     */
    private final static String[] RIGHT_TYPE_IDS = { "document" };

    private final static String[] RIGHT_TYPE_NAMES = { I18NMessage.get(
            DocumentRightHostImpl.class, "DocumentRightHostImpl.label1", "文档类") };

    public String[] getRightTypeIds() {
        return RIGHT_TYPE_IDS;
    }

    public String[] getRightTypeNames() {
        return RIGHT_TYPE_NAMES;
    }

    /**
     * The parent is built by RightHostFactory from the document's channel.
     */
    public IRightHost getParent() throws WCMException {
        return RightHostFactory.makeRightHostFrom(m_oCurrDocument.getChannel());
    }

}
