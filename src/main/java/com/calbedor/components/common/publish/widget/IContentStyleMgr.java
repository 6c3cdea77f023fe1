package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

/**
 * Content style operations within a page style: query, save, copy, delete, CSS generation and
 * checks on CSS flag and style name.
 */
public interface IContentStyleMgr
{
	public void delete(User user , ContentStyle oContentStyle) throws WCMException;
	public String makeCssContent(ContentStyle oContentStyle) throws WCMException;
	public ContentStyles query(PageStyle oPageStyle, WCMFilter filter) throws WCMException;
	public ContentStyle save(User oUser ,ContentStyle oContentStyle) throws WCMException;
	public ContentStyle copy(User oUser ,PageStyle oPageStyle, ContentStyle oSrcContentStyle) throws WCMException;
	/**
	 * Overload with a paste flag and a Reports object; the shorter copy above takes neither.
	 */
	public ContentStyle copy(User oUser , PageStyle oPageStyle, ContentStyle oSrcContentStyle, int iPasteFlag, Reports oReports) throws WCMException;
	public ContentStyles queryContenetStyles(PageStyle oPageStyle) throws WCMException;
	public boolean checkCssFlag(PageStyle oPageStyle , ContentStyle oContentStyle , String cssflag) throws WCMException;
	public boolean checkStyleName(PageStyle oPageStyle , ContentStyle oContentStyle , String styleName) throws WCMException;
}
