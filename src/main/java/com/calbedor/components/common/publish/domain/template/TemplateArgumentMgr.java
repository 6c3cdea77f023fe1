package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 模板参数（WCMTemplateArgument）的管理：发布对象（站点、栏目等雇主）的参数查询、保存和删除。
 * 保存或删除后清除该雇主在TemplateArgumentCacheMgr中的缓存。由DreamFactory以"TemplateArgumentMgr"创建。
 */
public class TemplateArgumentMgr {

	private static Logger s_logger = Logger.getLogger(TemplateArgumentMgr.class);

	/**
	 * 发布对象的全部模板参数（按ID排序），对象为空时为空的集合
	 */
	public TemplateArguments getArguments(IPublishElement _element) throws WCMException {
		User oUser = getUser();
		if (_element == null) {
			return TemplateArguments.createNewInstance(oUser);
		}
		// Ordered by TEMPLATEARGUMENTID, so arguments come back in creation order.
		WCMFilter filter = new WCMFilter("", "EMPLOYERTYPE=? AND EMPLOYERID=?", "TEMPLATEARGUMENTID");
		filter.addSearchValues(_element.getType());
		filter.addSearchValues(_element.getId());
		return TemplateArguments.openWCMObjs(oUser, filter);
	}

	/**
	 * 保存（新增或修改）模板参数
	 * @return 保存后的模板参数
	 */
	public TemplateArgument save(TemplateArgument _argument) throws WCMException {
		if (_argument == null) {
			throw new WCMException(10, I18NMessage.get(TemplateArgumentMgr.class, "TemplateArgumentMgr.label1",
					"要保存的模板参数无效[null]!"));
		}
		_argument.save(getUser());
		// The cache is cleared after the save, so the next cached read sees the new value.
		clearCache(_argument);
		return _argument;
	}

	/**
	 * 删除模板参数
	 * @return 删除了记录时为true
	 */
	public boolean delete(TemplateArgument _argument) throws WCMException {
		if (_argument == null) {
			return false;
		}
		boolean bDeleted = _argument.delete(getUser()) > 0;
		// The cache is cleared even when no row was deleted.
		clearCache(_argument);
		return bDeleted;
	}

	private void clearCache(TemplateArgument _argument) {
		try {
			TemplateArgumentCacheMgr oCacheMgr = (TemplateArgumentCacheMgr) DreamFactory
					.createObjectById("TemplateArgumentCacheMgr");
			if (oCacheMgr != null) {
				// The cache manager handles add, modify and delete alike by dropping the
				// employer's entry, so the event type passed here is not used.
				oCacheMgr.notifyOnModifyObj(_argument, 0);
			}
		} catch (Exception ex) {
			// A cache failure is only logged; the save or delete that came before it stands.
			s_logger.warn("clearing the template argument cache failed", ex);
		}
	}

	private User getUser() {
		User oUser = ContextHelper.getLoginUser();
		// Falls back to the system user when no user is logged in.
		return oUser != null ? oUser : User.getSystem();
	}
}
