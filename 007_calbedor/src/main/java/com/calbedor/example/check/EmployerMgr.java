/*
 * Saves an employer as the user logged in to the current context. An employer that already exists
 * must pass an edit check and take a lock before it is written.
 */
package com.calbedor.example.check;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class EmployerMgr implements IEmployerMgr
{

	@Override
	public Employer save(Employer _employer) throws WCMException
	{
		User loginUser = ContextHelper.getLoginUser();
		// New employers skip the edit-and-lock check because there is no stored record to lock
		// yet.
		if (!_employer.isAddMode())
		{
			_employer.validCanEditAndLock(loginUser);
		}
		// Returns the same object it was given, once the save has run.
		_employer.save(loginUser);
		return _employer;
	}

	@Override
	public boolean delete(Employer _employer) throws WCMException
	{
		return false;
	}

	@Override
	public Employers query(WCMFilter _oExtraFilter) throws WCMException
	{
		return null;
	}

}
