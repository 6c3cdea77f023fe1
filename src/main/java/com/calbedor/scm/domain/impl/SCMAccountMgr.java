/*
 * Manages social-platform accounts by combining persisted Account records, a cached
 * group-to-account lookup and per-platform user managers. Group-based queries read through the
 * cache manager created once in the constructor, while platform, id and remote-user lookups query
 * the account table through WCMFilter. Deletion is soft: the status becomes -1 and the account's
 * group links are removed. Saving a new account first fetches the remote profile through the
 * platform manager built from the account's OAuth data. If a record with the same remote user id
 * and platform already exists, that record is revived instead of inserting a second one.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMAccountMgr;
import com.calbedor.scm.domain.ISCMGroupMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.domain.SCMGroupAccountCacheMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.GroupAccounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.scm.sdk.IMicroUserMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;

public class SCMAccountMgr implements ISCMAccountMgr{
	
	/**
	 * 维护了分组和账号的一个容器类
	 */
	private SCMGroupAccountCacheMgr m_oSCMGroupAccountCacheMgr;
	
	public SCMAccountMgr(){
		// Every group-based lookup in this class reads through this single instance, which is
		// fetched by id from the factory and cast.
		m_oSCMGroupAccountCacheMgr = (SCMGroupAccountCacheMgr) DreamFactory.createObjectById("SCMGroupAccountCacheMgr");
	}

	public boolean delete(Account account) throws Exception {
	    // 1.验证
	    if (account==null) {
	        throw new Exception("要删除的账号为空！");
	    }
	    int nAccountId = account.getId();
	    // 2.删除账号
	    User loginUser = ContextHelper.getLoginUser();
	    // 不要真实删除，只把状态置为已删除
	    account.setStatus(-1);
        // The row stays in the table with status -1. findByIds and findAccountsByPlatform keep
        // only status 1, so they stop returning it. findByUIdAndPlatform ignores status, so it
        // still finds the row and save can revive it.
        account.save(loginUser);
	    
	    // 3.删除账号分组的关系
	    WCMFilter filter = new WCMFilter("XWCMGROUPACCOUNT", "ACCOUNTID = ?", "", "");
	    filter.addSearchValues(nAccountId);
	    GroupAccounts groupAccounts = GroupAccounts.openWCMObjs(loginUser, filter);
	    groupAccounts.removeAll(true);
	    
		return true;
	}

	public Accounts findAccountsByGroup(SCMGroup group) throws Exception {
		// 1.验证
	    if (group==null) {
	        throw new Exception("指定的分组为空！");
	    }
	    int nGroupId = group.getId();
		return this.m_oSCMGroupAccountCacheMgr.queryAccountsOfSCMGroup(nGroupId);
	}
	
	public Accounts findAccountsByGroupAndPlatform(SCMGroup group, String sPlatform) throws Exception{
	    // 1.验证
	    if (group==null) {
            throw new Exception("指定的分组为空！");
        }
	    if (sPlatform==null) {
	        throw new Exception("指定的平台名称为空！");
	    }
	    int nGroupId = group.getId();
	    Accounts accounts = this.m_oSCMGroupAccountCacheMgr.queryAccountsOfSCMGroup(nGroupId);
        // The loop walks backwards so that removing an element never shifts an index still to be
        // visited. For example, with size 3, removing index 2 leaves indexes 1 and 0 unchanged.
        for (int i=accounts.size()-1; i>=0; i--) {
        	Account at = (Account) accounts.getAt(i);
        	if (at==null) {
        	    continue;
            }
        	// The match ignores case, so "Sina" keeps an account stored as "sina". An account
        	// whose platform is null is removed, because equalsIgnoreCase(null) is false.
        	if (!sPlatform.equalsIgnoreCase(at.getPlatform())) {
                accounts.remove(at, false);
            }
        }
        return accounts;
	}

	public Accounts findAccountsByGroupId(int nGroupId) throws Exception {
		return this.m_oSCMGroupAccountCacheMgr.queryAccountsOfSCMGroup(nGroupId);
	}
	
	public Accounts findAccountsByPlatform(User user, String sPlatform) throws Exception{
	    // 1.验证
	    if (sPlatform==null) {
	        throw new Exception("指定的平台名称为空！");
	    }
	    // Only live accounts (status 1) on the given platform are selected, straight from the
	    // account table and regardless of group.
	    WCMFilter filter=new WCMFilter("","STATUS = ? AND PLATFORM = ?","");
	    filter.addSearchValues(1);
	    filter.addSearchValues(sPlatform);
	    Accounts objs=Accounts.openWCMObjs(user,filter);
	    return objs;
	}
	
	public Accounts findAccountsForUser(User user) throws Exception{
	    // 1.验证
	    if (user==null) {
            throw new Exception("指定的用户为空！");
        }
	    // 2.查询出用户所能管理的分组
	    ISCMGroupMgr groupMgr = (ISCMGroupMgr) DreamFactory.createObjectById("ISCMGroupMgr");
        SCMGroups groups = groupMgr.getAllUserCanMgrGroups(user);
        // An empty collection, not null, is returned when the user can manage no groups.
        Accounts accounts = Accounts.createNewInstance(null);
        // 3.循环从每个分组下面取出账号
        if (groups==null || groups.size()==0) {
            return accounts;
        }
        int nCount = groups.size();
        for (int i = 0; i < nCount; i++) {
            SCMGroup at = (SCMGroup) groups.getAt(i);
            if (at==null) {
                continue;
            }
            int nGroupId = at.getId();
            Accounts acctsOfAGroup = this.m_oSCMGroupAccountCacheMgr.queryAccountsOfSCMGroup(nGroupId);
            if (acctsOfAGroup==null || acctsOfAGroup.size()==0) {
                continue;
            }
            // 合并集合
            accounts.addElements(acctsOfAGroup);
        }
        return accounts;
	}

	public Account findById(int nAccoountId) throws Exception{
	    return Account.findById(nAccoountId);
	}

	public Accounts findByIds(String ids) throws Exception{
	    Accounts accts = Accounts.findByIds(ContextHelper.getLoginUser(),ids);
	    // 过滤已删除的账号
	    for(int i=accts.size()-1;i>=0;i--){
	        Account at = (Account)accts.getAt(i);
	        // Any status other than 1 is dropped, including the -1 written by delete. The
	        // backwards loop keeps removal index-safe.
	        if(at.getStatus() != 1)
	            accts.remove(at, false);
	    }
	    return accts;
	}

	public Account findByUIdAndPlatform(String sUId, String sPlatform) throws Exception{
	    // 1.验证
	    if (sUId==null || sPlatform==null) {
            throw new Exception("指定的第三方的用户Id或平台名称为空！");
        }
	    // No status condition is applied, so soft-deleted accounts also match. Only the first
	    // match is returned, and null is returned when there is none.
	    WCMFilter filter = new WCMFilter("", "MICROUID = ? and PLATFORM = ?", "");
	    filter.addSearchValues(sUId);
	    filter.addSearchValues(sPlatform);
	    Accounts accounts = Accounts.openWCMObjs(ContextHelper.getLoginUser(), filter);
	    if (accounts==null || accounts.size()==0) {
            return null;
        }
	    return (Account) accounts.getAt(0);
	}

	public Accounts query(WCMFilter filter) throws Exception {
		return Accounts.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}

	public Account save(Account account) throws Exception {
		// 1.验证
	    if (account==null) {
	        throw new Exception("要保存的账号对象为空！");
	    }
	    User loginUser = ContextHelper.getLoginUser();
	    int nAccountId = account.getId();
	    // An id above 0 means the record already exists, so it is saved as is without contacting
	    // the platform. Only ids of 0 or less go on to the remote profile lookup.
	    if (nAccountId>0) {
            account.save(loginUser);
            return account;
        }
	    IMicroUserMgr microUserMgr = getMicroUserMgrByAccount(account);
		// showUser asks the platform for the user the OAuth data belongs to. Its id and name
		// overwrite whatever UId and name the caller set.
		MicroUser microUser = microUserMgr.showUser();
		account.setUId(microUser.getId());
		String sAccountName = microUser.getName();
		account.setAccountName(sAccountName);
		String sHead = getHead(microUser);
		if (!CMyString.isEmpty(sHead)) {
            account.setHeadPic(sHead);
        }
	    // 查找是否有一样的账号，如果有就把状态置为可用 
		Account oldAccount = this.findByUIdAndPlatform(microUser.getId(), account.getPlatform());
        if(oldAccount != null){
            oldAccount.validCanEditAndLock(loginUser);
            oldAccount.setNewProperties(account.getProperties());
        	oldAccount.setStatus(1);
            oldAccount.save(loginUser);
            return oldAccount;
        }
	    account.save(loginUser);
		return account;
	}
	
	/**
	 * Downloads the avatar into a newly named file and returns just that file's name. It falls
	 * back to the remote URL when no file results or any exception occurs, and returns null when
	 * the profile has no avatar.
	 */
	private String getHead(MicroUser microUser){
	    String sHead = microUser.getHead();
        if (CMyString.isEmpty(sHead)) {
            return null;
        }
        try {
            String sExtName = CMyFile.extractFileExt(sHead);
            if (CMyString.isEmpty(sExtName)) {
            	sExtName = "png";
            }
            String sFileName = FilesMan.getFilesMan().getNextFileName("W0", "png", null, true);
            CMy3WLib.getFile(sHead, sFileName);
            if (!CMyFile.fileExists(sFileName)) {
                return sHead;
            }
            else {
            	sFileName = CMyFile.extractFileName(sFileName);
				return sFileName;
            }
        } catch (Exception e) {
            return sHead;
        }
	}

	private IMicroUserMgr getMicroUserMgrByAccount(Account account) throws Exception{
		if (account==null) {
		    throw new Exception("指定的账号为空！");
        }
	    // The platform name picks the manager implementation, and the OAuth object built from the
	    // account authorises its calls.
	    OAuth oAuth = OAuthObjUtil.constructOAuth(account);
        IMicroUserMgr microUserMgr = PlatformFactory.createMicroUserMgr(account.getPlatform(), oAuth);
		return microUserMgr;
	}

	public MicroUser getMicroUser(Account account) throws Exception{
		// Unlike save, which asks for the authorised user, this looks the user up by the UId
		// already stored on the account.
		return this.getMicroUserMgrByAccount(account).findUserById(account.getUId());
	}
}
