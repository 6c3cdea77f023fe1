/*
 * Wraps one MetaView as publishable content. loadById, makeFrom or setSubstance fill the single
 * view field, and getSubstance hands that view back. getType delegates to getBodyType, so both
 * report MetaView.OBJ_TYPE. The other overrides return fixed values or have empty bodies.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishContentImplBase;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

/**
 * 视图发布内容
 */
public class PublishContentViewImpl extends PublishContentImplBase {
	private MetaView m_oView = null;

	public int getBodyType() {
		return MetaView.OBJ_TYPE;
	}

	public IPublishFolder getOriginalHome() throws WCMException {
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

	public void setPublishTimeAndURL(CMyDateTime oTime, String strURL)
			throws WCMException {
	}

	/**
	 * Saving is refused for every user, since false is returned without looking at loginUser.
	 */
	public boolean isCanDoSave(User loginUser) throws WCMException {
		return false;
	}

	public void validateCanDoPreview() throws WCMException {
	}

	public CMSObj getSubstance() {
		return this.m_oView;
	}

	public int getType() {
		return this.getBodyType();
	}

	@Override
	public boolean loadById(int id) throws WCMException {
		// The findById result is stored as is, and true is returned whether or not a view was
		// found.
		this.m_oView = MetaView.findById(id);
		return true;
	}

	@Override
	public void makeFrom(CMSObj cmsObj) {
		this.setSubstance(cmsObj);
	}

	public void setSubstance(CMSObj cmsObj) {
		// A null argument is stored as null, and an object that is not a MetaView throws
		// ClassCastException here.
		this.m_oView = (MetaView)cmsObj;
	}

}
