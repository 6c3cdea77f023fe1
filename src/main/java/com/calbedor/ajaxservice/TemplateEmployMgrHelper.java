/*
 * Binds a template to sites and channels as a non-default template, or removes those bindings.
 * setOtherOutlinesOfChannels reads two id lists from the request, clears bindings for the
 * ExcludeOldIds channels, then adds bindings for the IncludeNewIds channels.
 * setOtherOutlinesOfSite uses the same private add step as the channel path. Every query and save
 * runs as the logged-in user from ContextHelper.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

public class TemplateEmployMgrHelper {

	public static void setOtherOutlinesOfChannels(MethodContext ctx, Template template) throws WCMException
	{
		String chlIds1 = ctx.getValue("IncludeNewIds");
		String chlIds2 = ctx.getValue("ExcludeOldIds");
		User loginUser = ContextHelper.getLoginUser();
		
		// Exclusions are handled before inclusions, so a channel listed in both ends up bound.
		if(!CMyString.isEmpty(chlIds2)) {
			Channels channels = Channels.findByIds(loginUser, chlIds2);
			// When no channel matches, the method returns at once, so the include list below is
			// not processed either.
			if(channels == null || channels.size() == 0) {
				return;
			}
			
			for(int i = 0; i < channels.size(); i++) {
				// 101: 栏目类型的发布对象
				IPublishElement employer = PublishElementFactory.lookupElement(
						Channel.OBJ_TYPE, ((Channel)channels.getAt(i)).getId());
				TemplateEmployMgrHelper.clearEmploymentOfEmployer(employer, template);
			}//Of for i...
		}
		
		if(!CMyString.isEmpty(chlIds1)) {
			Channels channels = Channels.findByIds(loginUser, chlIds1);
			if(channels == null || channels.size() == 0) {
				return;
			}
			
			for(int i = 0; i < channels.size(); i++) {
				IPublishElement employer = PublishElementFactory.lookupElement(
						Channel.OBJ_TYPE, ((Channel)channels.getAt(i)).getId());
				setOtherOutlinesOfEmployer(employer, template);
			}//Of for i...
		}		
	}//Of setOtherOutlinesOfChannels

	/**
	 * 取消某个发布对象的非默认模板
	 * 
	 * @param employer IPublishElement
	 * @param template Template
	 * @return int
	 * @throws WCMException
	 */
	public static int clearEmploymentOfEmployer(IPublishElement employer,
			Template template) throws WCMException {
		// A null employer or template counts as zero removed and runs no query.
		if (employer == null || template == null)
			return 0;
		WCMFilter filter = new WCMFilter("",
				"EMPLOYERID=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?",
				"");
		filter.addSearchValues(0, employer.getId());
		filter.addSearchValues(1, employer.getType());
		filter.addSearchValues(2, template.getId());
		// The value 0 for ISDEFAULT limits the match to non-default bindings, so the employer's
		// default template binding is left alone.
		filter.addSearchValues(3, 0);
		TemplateEmploys employs = TemplateEmploys
				.openWCMObjs(ContextHelper.getLoginUser(), filter);
		
		// The size is read before removeAll, so the return value is the number of records that
		// matched and were passed for removal.
		final int count = employs.size();		
		employs.removeAll(true);
		return count;
	}//Of clearEmploymentOfEmployer

	/**
	 * 设置其他外观模板和站点的模板绑定关系
	 * 
	 * @param osite
	 *            IPublishElement 站点
	 * @param template
	 *            Template 模板对象
	 * @throws WCMException
	 */
	public static void setOtherOutlinesOfSite(IPublishElement osite,
			Template template) throws WCMException {
		setOtherOutlinesOfEmployer(osite, template);
	}// Of setOtherOutlinesOfSite

	/**
	 * 设置发布对象和模板的关系
	 * 
	 * @param employer
	 *            IPublishElement 站点或者频道
	 * @param template
	 *            Template 模板
	 * @throws WCMException
	 *             异常
	 */
	private static void setOtherOutlinesOfEmployer(IPublishElement employer,
			Template template) throws WCMException {
		WCMFilter filter = new WCMFilter(
				"",
				"ISDEFAULT=0 and EmployerType=? and EmployerId=? and TemplateId=?",
				"");
		filter.addSearchValues(0, employer.getType());
		filter.addSearchValues(1, employer.getId());
		filter.addSearchValues(2, template.getId());
		User loginUser = ContextHelper.getLoginUser();
		BaseObjs objs = TemplateEmploys.openWCMObjs(loginUser, filter);
		// If a non-default binding already exists, nothing is saved, so repeated calls create no
		// duplicate records.
		if (!objs.isEmpty())
			return; // 已存在就不用重复操作了
		TemplateEmploy employ = new TemplateEmploy();
		employ.setEmployer(employer);
		// Saving with default set to false matches the ISDEFAULT=0 condition used above and in
		// clearEmploymentOfEmployer, so both can find this record later.
		employ.setDefault(false);
		employ.setTemplate(template);
		employ.save(loginUser);
	}// Of private setOtherOutlinesOfEmployer

}//Of TemplateEmployMgrHelper
