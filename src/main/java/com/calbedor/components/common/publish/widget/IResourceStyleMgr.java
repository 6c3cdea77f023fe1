package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

/**
 * Counterpart of IContentStyleMgr for ResourceStyle, with getResourceStyles in place of
 * queryContenetStyles.
 */
public interface IResourceStyleMgr
{
	public void delete(User _currUser, ResourceStyle _resourceStyle) throws WCMException;
	public String makeCssContent(ResourceStyle _resourceStyle) throws WCMException;
	public ResourceStyles query(PageStyle _pageStyle, WCMFilter _filter) throws WCMException;
	public ResourceStyle save(User _currUser, ResourceStyle _resourceStyle) throws WCMException;
	public ResourceStyle copy(User _currUser, PageStyle _oTargetPageStyle, ResourceStyle _oResourceStyle) throws WCMException;
	public ResourceStyle copy(User _currUser, PageStyle _oTargetPageStyle, ResourceStyle _oResourceStyle, int _nCopyMode, Reports _oCopyReports) throws WCMException;
	public ResourceStyles getResourceStyles(PageStyle _oPageStyle) throws WCMException;
	/**
	 * Both checks take the page style, the current resource style and the candidate value.
	 */
	public boolean checkCssFlag(PageStyle _oPageStyle, ResourceStyle _oCurrResourceStyle, String _sCssFlag) throws WCMException;
	public boolean checkStyleName(PageStyle _oPageStyle, ResourceStyle _oCurrResourceStyle, String _sStyleName) throws WCMException;
}
