/*
 * Lets the auth layer check rights on a Template through the IRightObj contract. A super user on
 * the template passes at once; otherwise the right is checked against the CMSObj of the publish
 * folder that holds the template, so template rights follow folder rights. The template is set by
 * loadById, makeFrom or setSubstance, and hasRight, getId, getSubstance and getInfo read it.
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

public class TemplateRightObjImpl implements IRightObj {
	// Current Template object.
	private Template m_oCurrTemplate;
	
	public TemplateRightObjImpl() {
		this.m_oCurrTemplate = null;
	}
	
	public TemplateRightObjImpl(int _nId) throws WCMException {
		// The boolean from loadById is dropped here, so when no template is found getId later
		// gives 0 and getSubstance gives null.
		loadById(_nId);
	}
	
	public TemplateRightObjImpl(CMSObj _cmsObj) {
		makeFrom(_cmsObj);
	}
	
	/**
	 * 检查是否拥有指定的权限.
	 * 1. 检查是否为Super用户，如果是Supuser，则直接返回true.
	 * 2. 否则根据模板所属目录针对该用户的相应权限返回结果.
	 * @param _currUser	用户
	 * @param _nRightIndex 权限
	 * @return true/false 是否拥有权限
	 */
	public boolean hasRight(User _currUser, int _nRightIndex)
			throws WCMException {
		//首先判断该用户是否是超级用户，如果是则直接返回true
		if (AuthServer.hasSuperRight(_currUser, getSubstance())) {
			return true ;
		}
		
		//提取模板的发布目录，因为模板的权限是根据发布目录的权限
		int nRightIndex = _nRightIndex ;
		// 权限68按模板是否处于新建状态转换为对应的权限
		if(_nRightIndex == 68) {
			// Right 68 is never checked as given: it becomes 21 while the template is in add mode
			// and 23 otherwise. This call is outside the try, so its exceptions reach the caller
			// unwrapped.
			nRightIndex = getSubstance().isAddMode() 
							? 21 : 23 ;
		}
		// Marks the folder-not-found error so the catch below rethrows it unchanged instead of
		// wrapping it as error 1100.
		boolean bThrowExceptionDirectly = false;
		try {
			IPublishFolder folder = m_oCurrTemplate.getFolder();
			if (folder == null) {
				bThrowExceptionDirectly = true;
				throw new WCMException(200006,
						"The located folder [Type=" + m_oCurrTemplate.getFolderType() 
						+ ",Id=" + m_oCurrTemplate.getFolderId() + "] " 
						+ "of this template[" + getSubstance() + "] is not found!");
			}
 			//重定向权限检查对象，以根据发布目录检查该模板的相应权限
 			CMSObj obj = folder.getSubstance();
			return AuthServer.hasRight(_currUser, obj, nRightIndex);
		} catch (Exception ex) {
			//如果为自定义异常，则需要向外抛出
			if (bThrowExceptionDirectly) {
				throw (WCMException)ex;
			}
			// Any other failure, from the folder lookup or from AuthServer, is wrapped as error
			// 1100 with the cause kept.
			throw new WCMException(1100, "Failed to check the user right!", ex);
		}
	}
	public boolean equals(Object _another)
	{
		if(_another == this)
		{
			return	true ;
		}
		if(!(_another instanceof ICMSObjSubstanceContent))
		{
			return	false ;
		}
		ICMSObjSubstanceContent	anotherCMS = (ICMSObjSubstanceContent)_another ;
		// Objects are equal when type and id match, so this equals any ICMSObjSubstanceContent of
		// type 102 with the same id.
		return	getType() == anotherCMS.getType()
				&& getId() == anotherCMS.getId() ;
	}

	public int getType() {
		//模板的ObjType类型
		return 102;
	}

	public int getId() {
		if (m_oCurrTemplate == null)
			return 0;

		return m_oCurrTemplate.getId();
	}

	public CMSObj getSubstance() {
		return m_oCurrTemplate;
	}

	public void setSubstance(CMSObj _cmsObj) {
		// The cast throws ClassCastException for a CMSObj that is not a Template; makeFrom does
		// the same.
		m_oCurrTemplate = (Template) _cmsObj;
	}

	public String getInfo() {
		if (m_oCurrTemplate == null)
			return null;

		// Use info object's toString as it's output message.
		return m_oCurrTemplate.toString();
	}
	
	public boolean loadById(int _nId) throws WCMException {
		m_oCurrTemplate = Template.findById(_nId);
		return m_oCurrTemplate != null;
	}
	
	public void makeFrom(CMSObj _cmsObj) {
		m_oCurrTemplate = (Template)_cmsObj;
	}
}
