/*
 * Adapts a Template to IRightObj so that template permission checks go through AuthServer. The
 * template is set by the constructors, setSubstance or makeFrom, or loaded by ID. A user with
 * super right on the template passes outright. Otherwise the check is made against the substance
 * of the folder the template belongs to.
 */
package com.calbedor.components.common.publish.domain.auth;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IRightObj;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;

/**
 * 模板权限对象
 */

public class TemplateRightObjImpl implements IRightObj {

	@Override
	public boolean hasRight(User user, int nRight) throws WCMException {
		Template template = (Template) getSubstance();
		if(AuthServer.hasSuperRight(user, template)) {
			return true;
		}

		int nActualRight = nRight;

		// 权限68按模板是否处于新增状态转换为对应的权限
		if (nActualRight == 68) {
			nActualRight = template.isAddMode()
					? 21 
					: 23;
		}
		boolean zFolderMissing = false;
		try {
			IPublishFolder folder = m_oCurrTemplate.getFolder();
			if(folder == null) {
				// The flag lets the catch below tell this exception, rethrown as it is, apart from
				// other failures.
				zFolderMissing = true;
				throw new WCMException(200006,
						"The located folder [Type="
						+m_oCurrTemplate.getFolderType()+
						",Id="+m_oCurrTemplate.getFolderId()
						+"] of this template["+template+"] is not found!");
			}
			return AuthServer.hasRight(user, folder.getSubstance(), nActualRight);
		} catch(Exception ignore) {
			if(zFolderMissing) {
				throw (WCMException) ignore;
			}
			// Any other failure, such as one from AuthServer, is wrapped with code 1100 and the
			// cause kept.
			throw new WCMException(1100,
					"Failed to check the user right!",ignore);
		}
	}

	@Override
	public boolean equals(Object oObj) {
		if(oObj == this) {
			return true;
		}
		if(!(oObj instanceof ICMSObjSubstanceContent)) {
			return false;
		}
		ICMSObjSubstanceContent targetAdaptor = (ICMSObjSubstanceContent) oObj;
		// Any ICMSObjSubstanceContent with the template type and the same ID counts as equal,
		// whatever its class.
		return (this.getType() == targetAdaptor.getType()
				&& this.getId() == targetAdaptor.getId());
	}

	@Override
	public int getType() {
		return Template.OBJ_TYPE;
	}

	@Override
	public int getId() {
		if(m_oCurrTemplate == null) {
			// With no template set, the ID is 0.
			return 0;
		}
		return m_oCurrTemplate.getId();
	}

	@Override
	public CMSObj getSubstance() {
		return m_oCurrTemplate;
	}

	@Override
	public void setSubstance(CMSObj substance) {
		m_oCurrTemplate = (Template) substance;
	}

	@Override
	public String getInfo() {
		if(m_oCurrTemplate == null) {
			return null;
		}
		return m_oCurrTemplate.toString();
	}

	@Override
	public boolean loadById(int id) throws WCMException {
		m_oCurrTemplate = Template.findById(id);
		// Returns false and leaves the field null when Template.findById finds nothing.
		return (m_oCurrTemplate != null);
	}

	@Override
	public void makeFrom(CMSObj substance) {
		m_oCurrTemplate = (Template) substance;
	}

	// 当前实例反映的模板对象
	private Template m_oCurrTemplate = null;

	/**
	 * 默认构造函数
	 */
	public TemplateRightObjImpl() {}

	/**
	 * 构造函数
	 */
	public TemplateRightObjImpl(int nTemplateId) throws WCMException {
		// 按照模板ID获取模板对象
		this.loadById(nTemplateId);
	}

	/**
	 * 根据模板实体对象构造权限对象
	 * @param oTemplate 模板实体对象
	 */
	public TemplateRightObjImpl(CMSObj oTemplate) {
		this.makeFrom(oTemplate);
	}


}
