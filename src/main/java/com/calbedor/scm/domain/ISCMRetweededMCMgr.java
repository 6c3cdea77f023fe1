package com.calbedor.scm.domain;

import com.calbedor.scm.persistent.SCMRetweededMC;

/**
 * Domain manager, answered by SCMRetweetedMCMgr (bean id "ISCMRetweededMCMgr").
 */
public interface ISCMRetweededMCMgr {

	public SCMRetweededMC findBySCMMCIdAndMCId(int _nSCMMCid, String _sMCId) throws Exception;
}
