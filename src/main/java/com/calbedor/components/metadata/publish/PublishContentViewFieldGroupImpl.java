package com.calbedor.components.metadata.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishContentImplBase;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

/**
 * 视图字段分组（MetaViewFieldGroup）发布元素
 * <p>
 * 作为分组标签的上层宿主，供其内的视图字段标签取该分组的字段；本身不单独发布。
 * </p>
 */
public class PublishContentViewFieldGroupImpl extends PublishContentImplBase {
	/**
	 * 字段分组，在loadById、makeFrom或setSubstance之前为null
	 */
	private MetaViewFieldGroup m_oFieldGroup = null;

	public int getBodyType() {
		return MetaViewFieldGroup.OBJ_TYPE;
	}

	public IPublishFolder getOriginalHome() throws WCMException {
		// No original home, since a field group is not published on its own.
		return null;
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

	public boolean isCanDoSave(User loginUser) throws WCMException {
		// Always false, so a field group is never saved through the publish layer.
		return false;
	}

	public void validateCanDoPreview() throws WCMException {
	}

	public CMSObj getSubstance() {
		return m_oFieldGroup;
	}

	public int getType() {
		return getBodyType();
	}

	@Override
	public boolean loadById(int id) throws WCMException {
		// Returns false when no group has this id; the earlier group is replaced either way.
		m_oFieldGroup = MetaViewFieldGroup.findById(id);
		return m_oFieldGroup != null;
	}

	@Override
	public void makeFrom(CMSObj cmsObj) {
		setSubstance(cmsObj);
	}

	public void setSubstance(CMSObj cmsObj) {
		// Casts without checking: any other CMSObj type throws ClassCastException.
		m_oFieldGroup = (MetaViewFieldGroup) cmsObj;
	}
}
