/*
 * Gives publish folders shared behaviour: publish settings from FolderPublishConfig, template
 * lookups through managers fetched by id from DreamFactory, a readable description, and identity
 * by type and id. It calls getRoot, getId, getType, getSubstance and isRoot without defining them
 * itself. Outline and detail templates are looked up on first request and kept in instance fields,
 * so later calls reuse them. A non-root folder without its own detail template can borrow the
 * root's when the static INHERIT_ROOT_DETAIL_TEMPLATE flag is set.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.template.TemplateArgumentCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateQuoteMgr;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.Collection;
import java.util.HashMap;

public abstract class PublishFolderImplBase implements IPublishFolder {
	/**
	 * Public, static and mutable, so it is shared by all folders; changing it only affects folders
	 * that have not yet cached a non-null detail template.
	 */
	public static boolean INHERIT_ROOT_DETAIL_TEMPLATE = false;

	public boolean isFolder() {
		return true;
	}

	public IPublishFolder getFolder() {
		return this;
	}

	/**
	 * Null means not yet found, so a lookup that returns null runs again on every call.
	 */
	private Templates m_oOutlineTemplates = null;
	private Template m_oDetailTemplate = null;

	public String getEncoding() throws WCMException {
		// Encoding comes from the root folder's config, whereas getRootDomain and getDataPath look
		// up this folder's own config.
		FolderPublishConfig config = FolderPublishConfig.findOf(getRoot());
		if (config == null){
			throw new WCMDatainvalidException(1100, "[" + getRoot().getInfo()	+ I18NMessage.get(PublishFolderImplBase.class, "PublishFolderImplBase.label1", "]没有设置发布属性!"));
		}

		return config.getPageEncoding();
	}

	public HashMap getTemplateArguments() throws WCMException {
		// A manager is fetched on each call and the arguments are not cached here.
		TemplateArgumentCacheMgr mgr = (TemplateArgumentCacheMgr) DreamFactory
				.createObjectById("TemplateArgumentCacheMgr");
		return mgr.getArguments(this);
	}

	public Collection getFoldersQuotingMe() throws WCMException {
		TemplateQuoteMgr mgr = (TemplateQuoteMgr) DreamFactory
				.createObjectById("TemplateQuoteMgr");
		return mgr.getFoldersWhoseOutlineQuotesContentsOf(this);
	}

	public Templates getOutlineTemplates() {
		if (m_oOutlineTemplates == null) {
			TemplateEmployMgr mgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");
			try {
				m_oOutlineTemplates = mgr.getOutlineTemplates(this);
			} catch (Exception err) {
				// Checked failures are wrapped in RuntimeException because the method declares
				// none; the message names the folder through getInfo.
				throw new RuntimeException(CMyString.format(I18NMessage.get(PublishFolderImplBase.class, "PublishFolderImplBase.label7", "获取[{0}]的概览模板发生异常"),
						new Object[] { getInfo() }), err);
			}
		}
		return m_oOutlineTemplates;
	}

	public Template getDetailTemplate() {
		if (m_oDetailTemplate == null) {
			TemplateEmployMgr mgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");
			try {
				m_oDetailTemplate = mgr.getDetailTemplate(this);
			} catch (Exception err) {
				throw new RuntimeException(CMyString.format(I18NMessage.get(PublishFolderImplBase.class, "PublishFolderImplBase.label8", "获取[{0}]的细览模板失败"),
						new Object[] { getInfo() }), err);
			}
			// The root is consulted only when this folder's own lookup returned nothing.
			if (m_oDetailTemplate == null) {
				if (
                        // 如果当前对象设置:如果找不到自己的细览模板时,使用根的细览模板
						INHERIT_ROOT_DETAIL_TEMPLATE &&
                        // 而且当前对象不是根
						!isRoot()){
					try{
						IPublishFolder oRoot = this.getRoot();
						// Skips a root equal to this folder; for the same instance, calling its
						// getDetailTemplate would re-enter this method and ask for the root again.
						if (!this.equals(oRoot)){
							m_oDetailTemplate = oRoot.getDetailTemplate();
						}
					}catch(Exception err){
						throw new RuntimeException(CMyString.format(I18NMessage.get(PublishFolderImplBase.class, "PublishFolderImplBase.label9", "获取[{0}]Root的细览模板失败"),
								new Object[] { getInfo() }), err);
					}
				}
			}
		}
		return m_oDetailTemplate;
	}

	public String getRootDomain() throws WCMException {
		FolderPublishConfig config = FolderPublishConfig.findOf(this);
		// Unlike getDataPath, a missing config is an error here, with code 1100.
		if (config == null)
			throw new WCMDatainvalidException(1100, "[" + getInfo()
					+ I18NMessage.get(PublishFolderImplBase.class, "PublishFolderImplBase.label1", "]没有设置发布属性!"));
		return config.getRootDomain();
	}

	public String getDataPath() throws WCMException {
		FolderPublishConfig config = FolderPublishConfig.findOf(this);
		if (config == null) {
			// Falls back to the numeric id, so a folder with id 42 and no config gets the data
			// path "42".
			return String.valueOf(getId());
		}
		return config.getDataPath();
	}

	public String getInfo() {
		// When getSubstance is null, the description is a placeholder built from type and id
		// instead of the substance's own text.
		if (getSubstance() == null)
			return I18NMessage.get(PublishFolderImplBase.class, "PublishFolderImplBase.label6", "对象不存在[Type=") + getType() + ",Id=" + getId() + "]";
		return getSubstance().toString();
	}

	public boolean canDoPreview() {
		return true;
	}

	public boolean equals(Object p_oOther) {
		if (p_oOther == this) {
			return true;
		}
		// Any IPublishFolder counts, whatever its class, so a wrapper around a folder with the
		// same type and id is equal to it.
		if (!(p_oOther instanceof IPublishFolder)) {
			return false;
		}
		IPublishFolder other = (IPublishFolder) p_oOther;
		return (this.getType() == other.getType() && this.getId() == other.getId());
	}

	public String getPathKey() {
		// Id and type as hex joined by a dot, e.g. id 255 and type 3 give "ff.3".
		return Integer.toHexString(getId()) + '.' + Integer.toHexString(getType());
	}
}
