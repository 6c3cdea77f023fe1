/*
 * Declares the operations for tracking which persistent objects a user has subscribed to, and for
 * building a query filter over them.
 */
package com.calbedor.gov.editorcenter.subscribe;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

public interface IWCMSubscribeMgr
{

	WCMFilter makeQueryBaseObjFilter(User user, Class<?> objClass) throws Exception;

	/**
	 * 加入到订阅集
	 * 
	 * @param _user
	 * @param _instance
	 * @throws Exception
	 */
	void addSubscribe(User _user, BaseObj _instance) throws Exception;
	
	void removeSubscribe(User _user, BaseObj _instance) throws Exception;
	/**
	 * Callers treat a result of zero or less as no subscription.
	 */
	int findSubscribeId(User _user, BaseObj _instance) throws WCMException;

}
