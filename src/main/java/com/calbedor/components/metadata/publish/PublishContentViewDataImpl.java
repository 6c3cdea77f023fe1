package com.calbedor.components.metadata.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishContentImplBase;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 视图数据（MetaViewData）发布内容
 * <p>
 * 视图数据所在的栏目为其发布文件夹，文档所在的栏目为其原始栏目；
 * 发布状态、时间由对应文档的发布过程维护，这里不修改。
 * </p>
 */
public class PublishContentViewDataImpl extends PublishContentImplBase {
	private static final Logger s_logger = Logger.getLogger(PublishContentViewDataImpl.class);

	/**
	 * 视图数据，在loadById、makeFrom或setSubstance之前为null
	 */
	private MetaViewData m_oViewData = null;

	public int getBodyType() {
		return MetaViewData.OBJ_TYPE;
	}

	/**
	 * 引用方式：取栏目文档关系中的MODAL属性（取绝对值），没有时视图数据所在栏目即文档栏目为1，否则为2
	 */
	@Override
	public int getModal() throws WCMException {
		// Without loaded, saved view data there is no channel-document relation to read, so direct
		// reference (1) is assumed.
		if (m_oViewData == null || m_oViewData.getId() == 0)
			return 1;
		String sModal = m_oViewData.getChnlDocProperty("MODAL");
		if (sModal != null && sModal.trim().length() > 0) {
			try {
				// A negative stored value is folded to positive, so "-2" and "2" both give 2.
				return Math.abs(Integer.parseInt(sModal.trim()));
			} catch (NumberFormatException e) {
				// A non-numeric MODAL is only logged; the channel comparison below then decides.
				s_logger.warn("Invalid MODAL [" + sModal + "] of view data " + m_oViewData.getId());
			}
		}
		return m_oViewData.getChannelId() == m_oViewData.getDocChannelId() ? 1 : 2;
	}

	public IPublishFolder getOriginalHome() throws WCMException {
		// Null when nothing is loaded or the document has no channel, so callers must accept a
		// null home.
		Channel oChannel = m_oViewData == null ? null : m_oViewData.getDocChannel();
		if (oChannel == null)
			return null;
		return new PublishFolderChannelImpl(oChannel);
	}

	public Iterator getRelatedResources() throws WCMException {
		return null;
	}

	public boolean isPublishedInHome() throws Exception {
		return false;
	}

	public void setPublishStatus(int newStatus) throws WCMException {
	}

	public void setPublishTime(CMyDateTime oTime) throws WCMException {
	}

	public void setPublishTimeAndURL(CMyDateTime oTime, String strURL) throws WCMException {
	}

	/**
	 * Always false, so this element is never saved through the publish layer.
	 */
	public boolean isCanDoSave(User loginUser) throws WCMException {
		return false;
	}

	public void validateCanDoPreview() throws WCMException {
	}

	public CMSObj getSubstance() {
		return m_oViewData;
	}

	public int getType() {
		return getBodyType();
	}

	@Override
	public boolean loadById(int id) throws WCMException {
		// Replaces any substance set earlier; returns false when no view data has this id.
		m_oViewData = MetaViewData.findById(id);
		return m_oViewData != null;
	}

	@Override
	public void makeFrom(CMSObj cmsObj) {
		setSubstance(cmsObj);
	}

	public void setSubstance(CMSObj cmsObj) {
		// Casts without checking: any CMSObj other than MetaViewData throws ClassCastException,
		// and null clears the substance.
		m_oViewData = (MetaViewData) cmsObj;
	}

	/**
	 * 没有设置发布文件夹时，取视图数据所在的栏目
	 */
	@Override
	public IPublishFolder getFolder() {
		// Resolved once and kept in m_folder; a lookup failure is only logged and returns null,
		// and the next call tries again.
		if (m_folder == null && m_oViewData != null) {
			try {
				Channel oChannel = m_oViewData.getChannel();
				if (oChannel != null)
					m_folder = (IPublishFolder) PublishElementFactory.makeElementFrom(oChannel);
			} catch (WCMException e) {
				s_logger.error("Failed to get the channel of view data " + m_oViewData.getId(), e);
			}
		}
		return m_folder;
	}
}
