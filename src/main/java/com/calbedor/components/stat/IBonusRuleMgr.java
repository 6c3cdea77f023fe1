package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 奖励规则的管理接口，由DreamFactory以Id"IBonusRuleMgr"创建
 */
public interface IBonusRuleMgr {

	public boolean delete(User oUser, BonusRules oRules) throws WCMException;

	public BonusRules query(User oUser, WCMFilter oFilter) throws WCMException;

	/**
	 * Builds a rule from type, range and unit price; the other overload saves a rule built by the
	 * caller.
	 */
	public BonusRule save(User oUser, int nType, String sRange, float nPricePerUnit) throws WCMException;

	public BonusRule save(User oUser, BonusRule oBonusRule) throws WCMException;
}
