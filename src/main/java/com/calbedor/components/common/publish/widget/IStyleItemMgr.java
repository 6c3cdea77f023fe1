package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import java.util.HashMap;

/**
 * The PageOtherStyleItem methods accept only a PageStyle, while the others accept any BaseStyle.
 * The ids of items to delete are passed as one String.
 */
public interface IStyleItemMgr
{
	public StyleItems queryStyleItems(BaseStyle pageStyle, WCMFilter filter) throws WCMException;
	public StyleItem save(User user, BaseStyle pageStyle, StyleItem styleItem) throws WCMException;
	public void deleteUnuseStyleItems(BaseStyle pageStyle, String unUseStyleItemIds) throws WCMException;
	public void delete(User user, BaseStyle pageStyle) throws WCMException;
	public HashMap queryStyleItemMap(BaseStyle pageStyle, WCMFilter filter) throws WCMException;
	public void deleteUnusePageOtherStyleItems(PageStyle pageStyle, String unUseStyleItemIds) throws WCMException;
	public StyleItem savePageOtherStyleItem(User user, PageStyle pageStyle, StyleItem styleItem) throws WCMException;
	public StyleItems queryPageOtherStyleItems(PageStyle pageStyle, WCMFilter filter) throws WCMException;
	public HashMap queryPageOtherStyleItemMap(PageStyle pageStyle, WCMFilter filter) throws WCMException;
}
