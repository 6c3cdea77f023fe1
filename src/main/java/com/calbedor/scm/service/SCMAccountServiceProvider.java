/*
 * Exposes SCM account operations (delete, paged query, save, and lookups by user, group, id, id
 * list and UId) as service methods driven by a MethodContext. Each method reads its parameters
 * from the context, takes the current user from ContextHelper, checks a numeric right through
 * SCMAuthServer, and only then calls one of the two managers built in the constructor. The
 * managers are the only shared state. Failures surface as WCMException, or as a plain Exception in
 * two of the batch finders.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.domain.ISCMAccountMgr;
import com.calbedor.scm.domain.ISCMGroupMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 
 * 类功能描述：账号功能Service
 */
public class SCMAccountServiceProvider implements IGlueServiceProvider {

    /**
     * Account and group managers, resolved once per provider instance by id through DreamFactory
     * and reused by every service method.
     */
    private ISCMAccountMgr m_oSCMAccountMgr = null;
    private ISCMGroupMgr m_oSCMGroupMgr = null;
    public SCMAccountServiceProvider () 
    {
        // The cast assumes the object registered under this id implements ISCMAccountMgr; a
        // different type fails here with ClassCastException.
        m_oSCMAccountMgr = (ISCMAccountMgr) DreamFactory.createObjectById("ISCMAccountMgr");
        m_oSCMGroupMgr = (ISCMGroupMgr) DreamFactory.createObjectById("ISCMGroupMgr");
    }

    /**
     * 接口功能描述：删除账号 
     * @param oContext : ObjectIds 账号Id，多个Id之间以逗号分隔
     * @throws Throwable
     */
    public void delete(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser(); //当前用户
        String sAccIds = oContext.getValue("ObjectIds");
        Accounts oAccounts = Accounts.findByIds(oUser, sAccIds); //通过ID批量获取账号对象列表
        // An id string that matches no account is rejected before any permission check runs.
        if(oAccounts.size() <= 0)
        {
            throw new WCMException("找不到您要删除的账号！[IDS="+sAccIds+"]");
        }      
        for (int i = 0; i < oAccounts.size(); i++) 
        {
            Account oAccount = (Account) oAccounts.getAt(i);
            if(oAccount != null)
            {
                /*
                 * 某个账号可能数据于多个分组
                 * 删除时需要对该账号对应用户对于分组的权限进行校验。
                 */
                SCMGroups oGroups = m_oSCMGroupMgr.getGroups(oAccount);
                // Rights are checked per account just before that account is deleted, so a failing
                // check stops the loop at that account and leaves the later ones untouched.
                boolean bAll = hasRightInGroups(oUser,oGroups,3); // 当前用户对当前账号对应的所有分组是否具有全部删除权限。
                //有一个分组没有全部删除权限，则不允许删除该账号对象。
                if(!bAll)
                {
                    throw new WCMException("您对帐号所属的所有分组没有全部管理权限，不能删除当前账号！");
                }
                m_oSCMAccountMgr.delete(oAccount);
            } 
               
        }     

    }
    /**
     * 
     * 判断oUser对于oGroups各个分组是否都具有权限nRight
     * @param oUser
     * @param oGroups
     * @param nRight
     * @return
     */
    private boolean hasRightInGroups(User oUser,SCMGroups oGroups,int nRight) throws Exception{
       // Null entries in the group list are skipped, so an account with no groups, or only null
       // ones, yields true.
       int iSize = oGroups.size();
       for(int i = 0;i<iSize;i++){
           SCMGroup oGroup = (SCMGroup)oGroups.getAt(i);
           if(oGroup!=null){
               if(!SCMAuthServer.hasRight(oUser, oGroup, nRight)){
                   return false;
               }
           }
       }
       return true;
    }

    /**
     * 接口功能描述：查询现在已经有的账号列表
     * @param oContext
     *          WCM PageList参数
     * @throws Throwable
     */
    public Object query(MethodContext oContext) throws Throwable {
        
        // Paging and filter settings come entirely from the context's extra filter; no permission
        // check is made here.
        WCMFilter oFilter = oContext.getExtraWCMFilter();    
        return m_oSCMAccountMgr.query(oFilter);
    }

    /**
     * 接口功能描述：保存、修改账号
     * @param oContext : ObjectId账号Id，为0时新建
     *                  SCMGroupId用户组Id
     *                  Appkey
     *                  其余参数作为账号属性
     * @throws Throwable
     */
    public int save(MethodContext oContext) throws Throwable 
    {
        User oUser = getLoginUser();//当前登录用户
        // A missing ObjectId defaults to 0, which selects the create path below.
        int nAccountId = oContext.getValue("ObjectId",0);//账号Id  
        //关联分组Id 默认分组Id为1
        int nGroupId = oContext.getValue("SCMGroupId",1);
        SCMGroup oGroup = SCMGroup.findById(nGroupId);
        if (oGroup == null) {
            throw new WCMException("指定的账号组不存在！[ID=" + nGroupId + "]");
        }
        //向分组中添加账号的权限
        if (!SCMAuthServer.hasRight(oUser, oGroup, 4)) {
            throw new WCMException("您对该分组没有操作权限！[ID=" + nGroupId + "]");
        }
        // A fresh instance is made first and replaced only when an id is given, so the create path
        // needs no lookup.
        Account oAccount = Account.createNewInstance();
        if (nAccountId != 0)//账号Id不为零，该方法表示该操作为修改，而如果为0，则为保存操作
        {
            oAccount = m_oSCMAccountMgr.findById(nAccountId);    
            if (oAccount == null) 
            {
                throw new WCMException("指定的帐号不存在！[ID=" + nAccountId + "]");
            }
            //修改权限
            if (!SCMAuthServer.hasRight(oUser, oAccount, 42)) 
            {
                throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId + "]");   
            }
            // This runs only on the edit path, so only edited accounts can be locked when the
            // finally block runs.
            oAccount.validCanEditAndLock(oUser);         
        }
        try 
        {
            // Context values are copied onto the account except ObjectId, so a client cannot
            // change the id; the returned object replaces the local reference and is what the
            // finally block checks.
            oAccount = (Account) WCMAJAXServiceHelper.setWCMObjectProperties(oUser, oContext, oAccount, new String[] { "ObjectId" });     
            oAccount.setPropertyWithString("Appkey", oContext.getValue("Appkey"));
            // The saved account, not the pre-save object, is linked to the group, so a new account
            // has its id at this point.
            oAccount = m_oSCMAccountMgr.save(oAccount);
            //关联组和账号
            m_oSCMGroupMgr.addAccountToGroup(oAccount, oGroup);

            //成功后返回ID
            return oAccount.getId();    
        } finally {
            // Releases the lock on success and on failure alike; an exception from unlock replaces
            // any exception thrown by the try block.
            if (oAccount.isLocked()) {
                try {
                    oAccount.unlock();
                } catch (Exception e) {
                    throw new WCMException("解锁对象时出现异常" + nAccountId);
                }
            }
        }
     }
    
    /**
     * 接口功能描述：查询用户下的账号列表
     * @param oContext : UserId用户Id
     * @throws Throwable
     */
    public Accounts findAccountsOfUser(MethodContext oContext) throws Throwable {
        // A missing UserId becomes 0 and is looked up like any other id.
        int nUserId = oContext.getValue("UserId", 0);//用户Id
        
        User oUser = User.findById(nUserId);
        if (oUser == null) {
            throw new WCMException("指定的用户不存在！[ID=" + nUserId + "]");
        } else {
            //他人的账号列表只有SCM管理员(或权限审核人员)可查看
            if (oUser.getId() != getLoginUser().getId() && !SCMAuthServer.canManageSCMRights(getLoginUser(), 23))
            {
                throw new WCMException("您没有查看该用户账号的权限！[ID=" + nUserId + "]");
            }
            return m_oSCMAccountMgr.findAccountsForUser(oUser);
        }
    }

    /**
     * 接口功能描述：查询分组下的账号列表
     * @param oContext : SCMGroupId分组Id
     * @throws Throwable
     */
    public Accounts findAccountsOfGroup(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();//当前登录用户
        int nGroupId = oContext.getValue("SCMGroupId", 0);//分组Id
        
        // A missing SCMGroupId becomes 0, unlike save, which defaults to 1.
        SCMGroup oGroup = SCMGroup.findById(nGroupId);
        if (oGroup == null) {
            throw new WCMException("指定的账号组不存在！[ID=" + nGroupId + "]");
        } else {
            //查看权限
            if (!SCMAuthServer.hasRight(oUser, oGroup, 5))
            {
                throw new WCMException("您对该分组没有操作权限！[ID=" + nGroupId + "]");
            }
            return m_oSCMAccountMgr.findAccountsByGroup(oGroup);
        }
    }

    /**
     * 接口功能描述：通过帐号Id查找帐号
     * @param oContext : ObjectId帐号Id
     */
    public Object findById(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();
        int nAccountId = oContext.getValue("ObjectId", 0);//帐号Id
        Account oAcoount = Account.findById(nAccountId);
        // The account is passed to the right check as found, without a null check of its own.
        if (SCMAuthServer.hasRight(oUser, oAcoount, 44)) 
        {
          return oAcoount;
        }
        else
        {
            throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
        }
    }

    /**
     * 接口功能描述：通过微博Id获取帐号
     * @param oContext : UId微薄用户Id
     */
    public Accounts findByUId(MethodContext oContext) throws Throwable {
       User oUser = getLoginUser();
       String sUid = oContext.getValue("UId");
       Accounts oAccounts = new Accounts(oUser);
       // The UId is bound as a parameter to the MICROUID condition rather than joined into the
       // query text.
       WCMFilter oFilter = new WCMFilter("", "MICROUID=?", "");
       oFilter.addSearchValues(0, sUid);
       oAccounts.open(oFilter);  
       // All matches must pass right 44; one failing account rejects the whole result instead of
       // filtering it.
       for(int i=0; i<oAccounts.size(); i++){
           Account oAccount = (Account)oAccounts.getAt(i);
           if(null != oAccount && !SCMAuthServer.hasRight(oUser, oAccount, 44)){
               throw new Exception("您没有操作该账号集合的权限。[Account="+oAccount.getAccountName()+"]");
           }
       }
       return oAccounts;
    }

    /**
     * 接口功能描述：通过账号Id批量查询Account
     * @param oContext : ObjectIds
     */
    public Object findByIds(MethodContext oContext) throws Throwable {
       User oUser =   getLoginUser(); 
       String sAccountIds = oContext.getValue("ObjectIds");
       Accounts oAccounts = Accounts.findByIds(oUser, sAccountIds);
       int iSize = oAccounts.size();
       Account oAccount;
       for(int i=0; i<iSize; i++){
           oAccount = (Account)oAccounts.getAt(i);
           // Same all-or-nothing rule as findByUId: any account without right 44 aborts the call,
           // and null entries are skipped.
           if(null != oAccount){
               if(!SCMAuthServer.hasRight(oUser, oAccount, 44)){
                   throw new Exception("您没有操作该账号集合的权限。[Account="+oAccount.getAccountName()+"]");
               }
           }
       }
       return oAccounts;
    }

    
    //获取当前登录用户
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }
}
