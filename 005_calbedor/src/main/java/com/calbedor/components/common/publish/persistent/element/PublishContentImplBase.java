/*
 * Supplies shared behaviour for publishable contents that sit in a folder. Subclasses provide the
 * underlying CMS object, the type and the original home, and this base derives id, equality, info
 * and creation time from that object. The folder passed to setFolder drives encoding and template
 * arguments. Two lazily filled caches, the real home and the detail template, depend on that
 * folder, so setFolder clears both. getRealHome and getDetailTemplate choose which folder to use
 * from getModal, which returns 1 here unless a subclass overrides it.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.HashMap;

public abstract class PublishContentImplBase implements IPublishContent {


	/**
	 * Folder the content is currently being published in; it must be set through setFolder before
	 * getEncoding or getRealHome can work with modal 3.
	 */
	protected IPublishFolder m_folder = null;
	/**
	 * Cached result of getRealHome; null means it has not been resolved yet.
	 */
	protected IPublishFolder m_realHome = null;
	/**
	 * Cached result of getDetailTemplate; a null result is not remembered, so the lookup runs
	 * again on the next call.
	 */
	protected Template m_oDetailTemplate = null;
	/** 详细页模板类型*/
	protected int m_nDetailTemplateType;

	public boolean isFolder() {
		return false;
	}

	public IPublishFolder getFolder() {
		return m_folder;
	}

	 public void setFolder(IPublishFolder folder) {
	 	m_folder = folder;
		// The cached template and real home were derived from the old folder, so both are reset
		// and recomputed against the new one on next use.
		m_oDetailTemplate = null;
		m_realHome = null;
	}

	public String getEncoding() throws WCMException {
		return m_folder.getEncoding();
	}

	/**
	 * 实际父栏目：modal为3时是当前所在栏目，否则是原父栏目
	 * @return IPublishFolder
	 */
	public IPublishFolder getRealHome() throws WCMException {
		if (m_realHome == null) {
			// Math.abs lets a modal of -3 take the same branch as 3.
			if (Math.abs(getModal()) == 3) {
				//modal=3，不能进行RealHome替换
				m_realHome = m_folder;
				if(m_realHome == null) {
					throw new WCMException(1100, "Current folder where this content lies required (call setFolder())!");
				 }
			}
			else {
				 //modal不等于3，RealHome是原父栏目
				m_realHome = getOriginalHome();
				if(m_realHome == null) {
					throw new WCMException(1100, "Original home folder of content not found!");
				}
			}
		}
		return m_realHome;
	}

	/**
	 * 从栏目获得参数信息
	 *
	 * @return HashMap
	 * @throws WCMException
	 */
	public HashMap getTemplateArguments() throws WCMException {
		IPublishFolder fd = getFolder();
		if (fd == null) {
			return null;
		}
		return fd.getTemplateArguments();
	}

	/**
	 * 获得详细页模板，未找到时取栏目对应的模板
	 *
	 * <B>此方法比较耗时，希望使用者注意。</B>
	 *
	 * @return Template
	 */
	public Template getDetailTemplate() {
		if (m_oDetailTemplate == null) {
			TemplateEmployMgr tplEmployMgr = (TemplateEmployMgr) DreamFactory.
				createObjectById("TemplateEmployMgr");
			Template tplObj = null;
			try {
				// The type comes from getDetailTemplateType, so an unset type of 0 asks the
				// manager for type 2.
				tplObj = tplEmployMgr.getDetailTemplate(this, getDetailTemplateType());
			}
			catch (Exception excep) {
				throw new RuntimeException(I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label1",
					"获取模板[")
					+ getInfo() + I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label2", "]失败!"), excep);
			}
			// Fallback when the manager finds nothing: modal 2 takes the original home's detail
			// template, and any other modal takes the current folder's.
			if (tplObj == null) {
				if (m_folder == null) {
					throw new RuntimeException("[" + getInfo()
						+ I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label3",
							"]没有设置所属栏目"));
				}

				try {
					int nModal = getModal();
					if (nModal == 2) {
						tplObj = getOriginalHome().
							getDetailTemplate();
					}
					else {
						tplObj = m_folder.getDetailTemplate();
					}
				}
				catch (WCMException excep) {
					// Raised by getModal or getOriginalHome, and wrapped as unchecked because
					// getDetailTemplate declares no checked exception.
					throw new RuntimeException(I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label4",
						"获取[") + getInfo() + I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label5",
							"]的Modal发生异常!"), excep);
				}
			}
			m_oDetailTemplate = tplObj;
		}
		return m_oDetailTemplate;
	}

	/**
	 * 指定当前详细页的模板类型
	 * @return
	 */
	public int getDetailTemplateType() {
		// Non-positive types are replaced by 2 and stored; for example, after
		// setDetailTemplateType(-1) this returns 2 and the field keeps 2.
		if (m_nDetailTemplateType <= 0) {
			m_nDetailTemplateType = 2;
		}
		return m_nDetailTemplateType;
	}

	public void setDetailTemplateType(int type) {
		m_nDetailTemplateType = type;
	}

	public String getInfo() {
		return getSubstance().toString();
	}

	public boolean canDoPreview() {
		return true;
	}

	/**
	 * Two contents are equal when type and id match; a wrapper around the same content also counts
	 * as equal. hashCode is derived from the id, so equal objects share a hash bucket.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof IPublishContent)) {
			return false;
		}
		IPublishContent anotherContent = (IPublishContent)obj;
		return this.getType() == anotherContent.getType() &&
			this.getId() == anotherContent.getId();
	}

	public int hashCode() {
		return getId();
	}

	public int getId() {
		// A content with no substance reports id 0, which also makes its hashCode 0.
		if(this.getSubstance() == null) return 0;
		return this.getSubstance().getId();
	}

	public boolean isLink() {
		return false;
	}

	public String getLinkUrl() {
		return null;
	}

	public int getModal() throws WCMException {
		return 1;
	}

	public boolean validateCanDoPub() throws WCMException {
		return true;
	}

	public boolean isValidElement() {
		return true;
	}

	public CMyDateTime getCreatedTime() {
		return getSubstance().getCrTime();
	}

	public boolean isFile() {
		return false;
	}

	public String getFileName() {
		return null;
	}

	public FileNamedStyle getFileNamedStyle() {
		// Every content using this base gets the detail file style registered under the
		// CommonFileNamedStyle key.
		return PublishServerConfigMapper.getDetailFileNamedStyle("CommonFileNamedStyle");
	}

}
