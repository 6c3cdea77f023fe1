package com.calbedor.components.special;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public interface ISpecialMgr
{
	public Specials query(User loginUser, WCMFilter filter) throws WCMException;
	public boolean existsSimilarName(int targetId, String specialName) throws Exception;
	public Specials findSpecialsByChnlIds(User loginUser,String strHostIds) throws WCMException;
}
