package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Page style operations; query takes only a filter, with no user or page style.
 */
public interface IPageStyleMgr
{
	public PageStyle copy(User user,PageStyle srcPageStyle,PageStyle newPageStyle) throws WCMException;
	public void delete(User user,PageStyle pageStyle) throws WCMException;
	public PageStyles query(WCMFilter searchCondition) throws WCMException;
	public PageStyle save(User user,PageStyle pageStyle) throws WCMException;
	/**
	 * Two CSS builders, one for base style content and one for the page's other style content.
	 */
	public String makeBaseStyleContent(PageStyle pageStyle) throws WCMException;
	public String makePageOtherStyleContent(PageStyle pageStyle) throws WCMException;
	public String previewStyle(PageStyle pageStyle, StyleItems styleItems) throws WCMException;
}
