/*
 * Handles service calls for micro-content templates by reading request values from a MethodContext
 * and handing them to a template manager that the constructor fetches once. Saving either creates
 * a new template or loads, checks and locks an existing one, copies the request properties onto
 * it, stores it through the manager and then releases any lock. The other calls look a template up
 * by host id and type, or have the manager build template content for a channel document record.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.domain.ISCMMicroContentTemplateMgr;
import com.calbedor.scm.persistent.SCMMicroContentTemplate;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class SCMMicroContentTemplateServiceProvider implements IGlueServiceProvider {

	private ISCMMicroContentTemplateMgr m_SCMMicroContentTemplateMgr = null;

	public SCMMicroContentTemplateServiceProvider() {
		m_SCMMicroContentTemplateMgr = (ISCMMicroContentTemplateMgr) DreamFactory
				.createObjectById("ISCMMicroContentTemplateMgr");
	}
	
	@Override
	public void delete(MethodContext _oContext) throws Throwable {

	}

	@Override
	public int save(MethodContext _oContext) throws Throwable {
		User oLoginUser = ContextHelper.getLoginUser();
		// An ObjectId of 0, which is also the default when the parameter is absent, selects create
		// mode; any other value must match a stored template, or the call fails with that id in
		// the message.
		int nObjectId = _oContext.getValue("ObjectId", 0);
		SCMMicroContentTemplate oSCMMicroContentTemplate = null;
		if (nObjectId == 0) {
			// 创建模式
			oSCMMicroContentTemplate = SCMMicroContentTemplate
					.createNewInstance();
		} else {
			// 编辑模式
			oSCMMicroContentTemplate = SCMMicroContentTemplate
					.findById(nObjectId);
			if (oSCMMicroContentTemplate == null) {
				throw new WCMException("指定的样式不存在【" + nObjectId + "】");
			}
			// 判断是否可锁定、编辑
			oSCMMicroContentTemplate.validCanEditAndLock(oLoginUser);
		}
		try {
			String[] sLogicFields = { "ObjectId" };
			oSCMMicroContentTemplate = (SCMMicroContentTemplate) WCMAJAXServiceHelper
					.setWCMObjectProperties(oLoginUser, _oContext,
							oSCMMicroContentTemplate, sLogicFields);
			return m_SCMMicroContentTemplateMgr.save(oSCMMicroContentTemplate)
					.getId();
		} finally {
			// This runs whether the save succeeded or threw, so a lock taken while editing is
			// released; if unlocking fails, a WCMException naming the requested id replaces the
			// original result.
			if (oSCMMicroContentTemplate.isLocked()) {
				try {
					oSCMMicroContentTemplate.unlock();
				} catch (Exception e) {
					throw new WCMException("解锁对象时出现异常" + nObjectId);
				}
			}
		}
	}

	// 根据宿主寻找SCMMicroContentTemplate
	public SCMMicroContentTemplate findByHost(MethodContext _oContext)throws Throwable{
		
		User oLoginUser = ContextHelper.getLoginUser();
		// HostId and HostType both default to 0 when absent and go to the manager unchecked, and
		// its answer is returned as is.
		int HostId = _oContext.getValue("HostId", 0);
		int HostType = _oContext.getValue("HostType", 0);
		
		SCMMicroContentTemplate oSCMMicroContentTemplate = m_SCMMicroContentTemplateMgr.getMicroContentTemplate(HostId, HostType);
		
		return oSCMMicroContentTemplate;
		
	}
	/**
	 * 获取散化到某个栏目下的模板解析内容
	 * 
	 * @param _oContext
	 * @return
	 * @throws Throwable
	 */
	public String getSCMMicroContent(MethodContext _oContext) throws Throwable {
		int nRecId = _oContext.getValue("RecId", 0);
		int nSiteType = _oContext.getValue("SiteType", 0);
		ChnlDoc oChnlDoc = ChnlDoc.findById(nRecId);
		// A missing ChnlDoc stops the call before the manager builds any content; SiteType
		// defaults to 0 when absent.
		if (oChnlDoc == null)
			throw new WCMException("不存在ID为【" + nRecId + "】的ChanelDoc记录");
		return m_SCMMicroContentTemplateMgr.getSCMMicroContent(oChnlDoc, nSiteType);
	
	}
	

	@Override
	public Object query(MethodContext context) throws Throwable {
		return null;
	}

	@Override
	public Object findById(MethodContext context) throws Throwable {
		return null;
	}

	@Override
	public Object findByIds(MethodContext context) throws Throwable {
		return null;
	}

}
