/*
 * Service contract for saving, deleting and listing employers. Every method may throw
 * WCMException.
 */
package com.calbedor.example.check;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 员工管理服务接口
 * */
public interface IEmployerMgr
{
	Employer save(Employer _employer) throws WCMException;

	boolean delete(Employer _employer) throws WCMException;

	Employers query(WCMFilter _oExtraFilter) throws WCMException;
}
