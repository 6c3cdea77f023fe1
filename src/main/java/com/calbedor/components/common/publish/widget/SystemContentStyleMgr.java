/*
 * Copies the system content styles, the ones with PageStyleId 0, into a page style. copyFor loads
 * them oldest first as the logged-in user. It then passes each non-null entry, together with the
 * caller's user, to the content style manager created at construction.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class SystemContentStyleMgr implements ISystemContentStyleMgr {

	private IContentStyleMgr m_oContentStyleMgr = null;

	public SystemContentStyleMgr() {
		m_oContentStyleMgr = ((IContentStyleMgr) DreamFactory.createObjectById("IContentStyleMgr"));
	}

	/**
	 * 将系统提供的内容风格复制到指定的页面风格
	 *
	 * @param user
	 *            User 当前用户对象实例
	 * @param pageStyle
	 *            目标页面风格对象实例
	 * @throws WCMException
	 */
	public void copyFor(User user, PageStyle pageStyle) throws WCMException {
		// 取得要复制的系统提供的内容风格数组
		ContentStyles pcClassSample = getSystemContentStyles();
		ContentStyle cc = null;
		for (int i = 0; i < pcClassSample.size(); i++) {
			cc = (ContentStyle) pcClassSample.getAt(i);
			if (cc != null) {
				//复制
				m_oContentStyleMgr.copy(user, pageStyle, cc);
			}
		}
	}

	public ContentStyles getSystemContentStyles() throws WCMException {
		// 系统提供的内容风格不属于任何页面风格
		WCMFilter filter = new WCMFilter("", "PageStyleId=0", "CrTime asc");
		return ContentStyles.openWCMObjs(getLoginUser(), filter);
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
}
