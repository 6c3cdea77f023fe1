package com.calbedor.components.special;

import com.calbedor.components.common.publish.widget.PageStyle;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Special manager, obtained through DreamFactory under the id ISpecialMgr.
 */
public interface ISpecialMgr
{
	public Specials query(User loginUser, WCMFilter filter) throws WCMException;
	public boolean existsSimilarName(int targetId, String specialName) throws Exception;
	public Specials findSpecialsByChnlIds(User loginUser,String strHostIds) throws WCMException;
	public Special findSpecialByChnlId(User loginUser, int nHostId) throws WCMException;
	/**
	 * SpecialServiceProvider passes the publish URL as the third argument.
	 */
	public Special save(User loginUser, Special obj,String strSiteId) throws Throwable;
	public boolean setStyle(Special obj, PageStyle style) throws Exception;
	public PageStyle getStyle(Special obj) throws Exception;
	public boolean createFrom(Special obj) throws Throwable;
	/**
	 * When deleteType is true the special is deleted for good. When it is false the special is
	 * moved to the recycle bin.
	 */
	public void delete(User loginUser, Special obj, boolean deleteType) throws WCMException;
	public void restore(User loginUser, Special special) throws WCMException;
}
