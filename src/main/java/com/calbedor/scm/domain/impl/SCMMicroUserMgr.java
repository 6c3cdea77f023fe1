/*
 * Looks up the platform user linked to an account: the account's OAuth data and platform select an
 * IMicroUserMgr through PlatformFactory, and showUser is then called on it.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.scm.domain.ISCMMicroUserMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.IMicroUserMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;

public class SCMMicroUserMgr implements ISCMMicroUserMgr {

    /**
     * 通过账号关联的用户
     */
    public MicroUser findRelateMicroUser(Account account) throws Exception {
        
        IMicroUserMgr microUserMgr = queryMicroUserMgrByAccount(account);
        return microUserMgr.showUser();
    }

    private IMicroUserMgr queryMicroUserMgrByAccount(Account account) throws Exception {

        // A null account is rejected before any OAuth data is built; each call creates a new
        // manager.
        if (account == null)
            throw new Exception("指定的账号为空！");
        OAuth oauth = OAuthObjUtil.constructOAuth(account);
        return PlatformFactory.createMicroUserMgr(account.getPlatform(), oauth);
    }
}
