/*
 * Guards save and delete so that they act only on objects whose WCM type is in a fixed list, and
 * throws code 10 for anything else. It also offers a schedule query. Both save and delete run the
 * type check first, and that check also rejects null with its own message.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.job.Schedules;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class ResourceMgr {
	/**
	 * Object type numbers accepted by isValidResourceType; an object passes only if getWCMType
	 * equals one of these seven values.
	 */
	private final static int[] RESOURCE_OBJ_TYPE = {
			608, 607,
			610, 205,
			313, 704,
			951 };


	public CMSObj save(User operator, CMSObj resObj) throws WCMException {
		if (!isValidResourceType(resObj)) {
			throw new WCMException(10,
					I18NMessage.get(ResourceMgr.class, "ResourceMgr.label1",
							"\u975e\u914d\u7f6e\u8d44\u6e90\u5bf9\u8c61\uff01"));
		}

		resObj.save(operator); 
		return resObj;
	}

	public boolean delete(User operator, CMSObj resObj) throws WCMException {
		if (!isValidResourceType(resObj)) {
			throw new WCMException(10,
					I18NMessage.get(ResourceMgr.class, "ResourceMgr.label2",
							"\u975e\u914d\u7f6e\u8d44\u6e90\u5bf9\u8c61!"));
		}

		// Reports success only when delete returns exactly 1; any other count gives false.
		return (resObj.delete(operator) == 1) ? true : false;
	}


	private boolean isValidResourceType(CMSObj resObj) throws WCMException {
		if (resObj == null)
			throw new WCMException(10,
					I18NMessage.get(ResourceMgr.class, "ResourceMgr.label3",
							"\u65e0\u6548\u7684\u5bf9\u8c61\u53c2\u6570!"));

		int iObjType = resObj.getWCMType();

		for (int i = 0; i < RESOURCE_OBJ_TYPE.length; i++) {
			if (iObjType == RESOURCE_OBJ_TYPE[i]) {
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Adds SenderType=0 to the caller's conditions through mergeWith. The schedules are opened as
	 * the currently logged-in user from ContextHelper rather than as a passed-in operator.
	 */
	public Schedules getTempPathDeleteSchedules(WCMFilter filter) throws WCMException
	{
		WCMFilter fNew = new WCMFilter("","SenderType=0","");		
		fNew.mergeWith(filter);
		return Schedules.openWCMObjs(ContextHelper.getLoginUser(),fNew);
	}	
}
