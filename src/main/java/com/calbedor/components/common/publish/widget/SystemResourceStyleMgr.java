/*
 * Copies the system resource styles, the ones with PageStyleId 0, into a page style. copyFor loads
 * them oldest first as the logged-in user. It then passes each non-null entry, together with the
 * caller's user, to the resource style manager created at construction.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class SystemResourceStyleMgr implements ISystemResourceStyleMgr {

	private IResourceStyleMgr m_oResourceStyleMgr = null;

	public SystemResourceStyleMgr() {
		m_oResourceStyleMgr = ((IResourceStyleMgr) DreamFactory.createObjectById("IResourceStyleMgr"));
	}

	/**
	 * 将系统提供的资源风格复制到指定的页面风格
	 *
	 * @param user
	 *            User 当前用户对象实例
	 * @param pageStyle
	 *            PageStyle 目标页面风格对象实例
	 * @throws WCMException
	 */
	public void copyFor(User user, PageStyle pageStyle) throws WCMException {
		ResourceStyles pcClassSample = getSystemResourceStyles();
		ResourceStyle cc = null;
		for (int i = 0; i < pcClassSample.size(); i++) {
			cc = (ResourceStyle) pcClassSample.getAt(i);
			if (cc != null) {
				m_oResourceStyleMgr.copy(user, pageStyle, cc);
			}
		}
	}

	public ResourceStyles getSystemResourceStyles() throws WCMException {
		// 取得要复制的系统提供的资源风格数组
		WCMFilter filter = new WCMFilter("", "PageStyleId=0", "CrTime asc");
		return ResourceStyles.openWCMObjs(getLoginUser(), filter);
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
}
