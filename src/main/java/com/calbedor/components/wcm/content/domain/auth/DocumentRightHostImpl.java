/*
 * Presents a single document as a leaf in the rights tree, whose parent is the document's channel.
 * Permission to set rights on it is decided by DocumentAuthServer.hasRight with index 61, so
 * creator, document-specific, administrator, channel and level rules all apply. Only the document
 * right type is exposed.
 */
package com.calbedor.components.wcm.content.domain.auth;

import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.RightHostFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.DocumentSubstanceImplBase;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class DocumentRightHostImpl extends DocumentSubstanceImplBase implements
		IRightHost {
	public DocumentRightHostImpl() {
	}

	public DocumentRightHostImpl(int Id) throws WCMException {
		super(Id);
	}

	public DocumentRightHostImpl(CMSObj oWrappedTables) {
		super(oWrappedTables);
	}

	/**
	 * Throws when no document is loaded, when the document is deleted, or when the user fails the
	 * index 61 check. The null check must come first, because the later checks read fields of the
	 * document.
	 */
	public void validateCanDoSetRight(User user) throws WCMException {
		// 1.不能设置已经被删除的文档的权限
		if (m_oCurrDocument == null)
			throw new WCMException(I18NMessage.get(DocumentRightHostImpl.class, "DocumentRightHostImpl.label2",
					"\u6ca1\u6709\u6307\u5b9a\u9891\u9053\uff01"));
		
		if (m_oCurrDocument.isDeleted())
			throw new WCMException(m_oCurrDocument.getTitle() + " [Document-"
					+ m_oCurrDocument.getId() + I18NMessage.get(DocumentRightHostImpl.class,
							"DocumentRightHostImpl.label4", "]\u5df2\u7ecf\u88ab\u5220\u9664\uff01"));

		// 2.操作用户必须对于被操作对象有设置权限的权限
		if (!DocumentAuthServer.hasRight(user,
				m_oCurrDocument.getChannel(), 
				m_oCurrDocument,
				61)) {
			throw new WCMException(I18NMessage.get(DocumentRightHostImpl.class, "DocumentRightHostImpl.label5",
					"\u7528\u6237[")
					+ user.getName()
					+ I18NMessage.get(DocumentRightHostImpl.class, "DocumentRightHostImpl.label6",
							"]\u5bf9\u4e8e\u6307\u5b9a\u7684\u6587\u6863[")
					+m_oCurrDocument.getTitle()
					+ "][ID=" + m_oCurrDocument.getId() + I18NMessage.get(DocumentRightHostImpl.class,
							"DocumentRightHostImpl.label7", "]\u4e0d\u80fd\u8bbe\u7f6e\u6743\u9650\uff01"));
		}
	}

	/* (非 Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getChildren()
	 */
	public IRightHost[] getChildren() {
		// Documents have no child hosts.
		return null;
	}

	private static final String[] RIGHT_TYPE_IDS = new String[] { "document" };
	private static final String[] RIGHT_TYPE_NAMES = {
		I18NMessage.get(DocumentRightHostImpl.class, "DocumentRightHostImpl.label1", "\u6587\u6863\u7c7b") };
	public String[] getRightTypeIds() {
		return RIGHT_TYPE_IDS;
	}

	public String[] getRightTypeNames() {
		return RIGHT_TYPE_NAMES;
	}

	/**
	 * Rights are inherited from the document's own channel, not from any channel it is viewed
	 * through.
	 */
	public IRightHost getParent() throws WCMException {
		return RightHostFactory.makeRightHostFrom(m_oCurrDocument.getChannel());
	}
}
