/*
 * Keeps two in-memory maps of the links between SCM groups and accounts, one from group id to that
 * group's active accounts and one from account id to that account's groups. Both maps are read
 * from the database through a preload in doStart and through read-through lookups in the two query
 * methods. The notify methods keep the maps in step when a link row is added or removed, or when
 * an account or group changes. When a link is removed, they also delete publish tasks for that
 * account whose unpublished micro content belongs to the removed group. Both maps are static, so
 * every instance shares the same cache, and ids are used as keys in their decimal string form.
 */
package com.calbedor.scm.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.GroupAccount;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.publish.domain.SCMMCPublishServer;
import com.calbedor.scm.publish.domain.SCMMCPublishTaskCacheMgr;
import com.calbedor.scm.publish.persistent.SCMMCPublishTask;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

// to cache the mappings of SCMGroup and SCMAccount when publishing
public class SCMGroupAccountCacheMgr implements ICacheMgr{
    private static Logger logger = Logger.getLogger(SCMGroupAccountCacheMgr.class);
    
    /**
     * Maps a group id, as a decimal string, to the active accounts linked to it. It is null until
     * doStart builds it or after clear, and the query and group-modify paths may also create it
     * lazily.
     */
    private static Map<String,Accounts> m_hGroupAccountsCache = null;
    /**
     * Reverse map from an account id string to that account's groups, read from the link table. It
     * follows the same null-until-built rule as the group map.
     */
    private static Map<String,SCMGroups> m_hAccountGroupsCache = null;
    
    // the maximum volume of mapping entity to be cached
    private static int MAX_CACHE_SIZE = 100;
    
    /**
     * Empties and then nulls both maps, so later calls treat them as unbuilt. ensureCacheLoaded
     * and doStart rebuild them with a preload, while the query methods start fresh maps holding
     * only what they load.
     */
    public void clear(){
        if(m_hGroupAccountsCache != null){
            m_hGroupAccountsCache.clear();
            m_hGroupAccountsCache = null;
        }
        if(m_hAccountGroupsCache != null){
            m_hAccountGroupsCache.clear();
            m_hAccountGroupsCache = null;
        }
    }
    
    /**
     * Keeps any map that already exists and builds only the missing ones.
     */
    public boolean init()
        throws WCMException{
        return doStart();
    }

    /**
     * Read-through lookup keyed by the id string, so account 42 is found under "42". A miss means
     * there is no map, no key, or a stored null, and it loads from the database. The result is
     * stored even when it is null, so a null result is fetched again on every call.
     */
    public SCMGroups querySCMGroupsOfAccount(int _nAccountId) throws WCMException{
        if(m_hAccountGroupsCache != null){
            SCMGroups oSCMGroups = m_hAccountGroupsCache.get(Integer.toString(_nAccountId));
            if(oSCMGroups != null){
                if(logger.isDebugEnabled()){
                    logger.debug("Load Data from Cache, the releated group size for account [" + _nAccountId + "] is: "
                                + oSCMGroups.size());
                }
                return oSCMGroups;
            }
        }
        SCMGroups oGroups = this.loadSCMGroupsOfAccount(_nAccountId);
        if(logger.isDebugEnabled()){
            logger.debug("No releated Data in Cache, Load data from DB, the releated group size for account ["
                        + _nAccountId + "] is: " + ((oGroups==null)?0 : oGroups.size()));    
        }
        if(m_hAccountGroupsCache == null)
            m_hAccountGroupsCache = new HashMap<String,SCMGroups>();
        // The stored object is the same one returned, so callers that change it, as notifyOnAddObj
        // and notifyOnDelObj do, change the cached entry directly.
        m_hAccountGroupsCache.put(Integer.toString(_nAccountId), oGroups);
        return oGroups;
    }
    
    /**
     * Same read-through pattern as querySCMGroupsOfAccount, in the group-to-accounts direction,
     * using loadAccountsOfSCMGroup on a miss.
     */
    public Accounts queryAccountsOfSCMGroup(int _nSCMGroupId)throws WCMException{
        if(m_hGroupAccountsCache != null){
            Accounts oAccounts = m_hGroupAccountsCache.get(Integer.toString(_nSCMGroupId));
            if(oAccounts != null){
                if(logger.isDebugEnabled()){
                    logger.debug("Load Data from Cache, the accouts size for group [" + _nSCMGroupId + "] is: "
                                + oAccounts.size());
                }
                return oAccounts;
            }
        }
        Accounts oAccounts = this.loadAccountsOfSCMGroup(_nSCMGroupId);
        if(logger.isDebugEnabled()){
            logger.debug("No releated Data in Cache, Load data from DB, the accounts size for group ["
                        + _nSCMGroupId + "] is: " + ((oAccounts==null)?0 : oAccounts.size()));    
        }
        if(m_hGroupAccountsCache == null)
            m_hGroupAccountsCache = new HashMap<String,Accounts>();
        m_hGroupAccountsCache.put(Integer.toString(_nSCMGroupId), oAccounts);
        return oAccounts;
    }
    
    
    /**
     * Synchronized so that init, reinit and ensureCacheLoaded build the maps one caller at a time.
     * It returns at once when both maps exist and otherwise builds only the null ones. It returns
     * true whenever it completes, and loader failures surface as WCMException.
     */
    private synchronized boolean doStart() throws WCMException{
        if(m_hGroupAccountsCache != null && m_hAccountGroupsCache != null)
            return true;
       
        if(logger.isDebugEnabled())
            logger.debug("init GroupAccountsCache & AccountGroupCache ....");
        
        if(m_hGroupAccountsCache == null)
            this.initGroupAccountsCache();
        
        if(m_hAccountGroupsCache == null)
            this.initAccountGroupsCache();
        
        if(logger.isDebugEnabled())
            logger.debug("GroupAccountsCache & AccountGroupCache are inited....");    
        
        return true;
    }
    
    /**
     * Preloads groups only for accounts whose STATUS is 1, taking at most MAX_CACHE_SIZE (100) of
     * them in query order. With 250 active accounts, the first 100 get entries and the rest load
     * on demand.
     */
    private void initAccountGroupsCache() throws WCMException{
        WCMFilter oFilter = new WCMFilter("","STATUS = ?","");
        oFilter.addSearchValues(1);
        Accounts oAccounts = Accounts.openWCMObjs(null, oFilter);
        Map<String,SCMGroups> tempMap = new HashMap<String,SCMGroups>();
        int nSize = oAccounts.size();
        // The size cap applies only to this preload loop and its twin in initGroupAccountsCache.
        // Query and notification calls add entries without checking the size.
        for(int i = 0; i < MAX_CACHE_SIZE && i < nSize; i++){
            Account oAccount = (Account)oAccounts.getAt(i);
            if(oAccount != null){
                int nAccountId = oAccount.getId();
                SCMGroups oGroups = this.loadSCMGroupsOfAccount(nAccountId);
                String sKey = Integer.toString(nAccountId);
                tempMap.put(sKey, oGroups);
            }
        }
        // Filling a local map and assigning it at the end keeps the field null until the whole
        // preload succeeds. An exception midway leaves it null, so the next ensureCacheLoaded
        // retries.
        m_hAccountGroupsCache = tempMap;
    }
    
    /**
     * Preloads accounts for groups opened with no filter, capped at the first 100 in the order
     * returned.
     */
    private void initGroupAccountsCache() throws WCMException{
        // init the Cache of Group related Accounts
        SCMGroups oGroups = SCMGroups.openWCMObjs(null, null);
        Map<String,Accounts> oTempMap = new HashMap<String,Accounts>();
        int nSize = oGroups.size();
        for(int i=0; i < MAX_CACHE_SIZE && i < nSize; i++){
            SCMGroup oGroup = (SCMGroup)oGroups.getAt(i);
            if(oGroup != null){
                int nGroupId = oGroup.getId();
                Accounts oAccounts = this.loadAccountsOfSCMGroup(nGroupId);
                String sKey = Integer.toString(oGroup.getId());
                oTempMap.put(sKey, oAccounts);
            }
        }
        m_hGroupAccountsCache = oTempMap;
    }
    
    /**
     * Unlike init, reinit drops both maps and rebuilds them from the database.
     */
    public boolean reinit() throws WCMException{
        clear();
        return this.doStart();
    }
    
    /**
     * The add and delete handlers call this before writing with put, which needs both maps to be
     * non-null.
     */
    private void ensureCacheLoaded() throws WCMException{
        if(m_hGroupAccountsCache==null || m_hAccountGroupsCache == null){
            if(logger.isDebugEnabled())
                logger.debug("Ensure the SCM Cache is loaded! init the Cahce....");
            this.doStart();
        }
    }
    
    /*
     * When a GroupAccount is put in the table of xwcmgroupaccount, the Cache should be updated
     * Update one SCMGroup's Accounts & the corresponding Account's loading SCMGroups
     * */
    public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException{
        // Only GroupAccount link objects are handled; any other type is logged and ignored.
        if(!isListening(_oObjAdded)){
            if(logger.isDebugEnabled()){
                logger.debug("Return ----- Not the listening object! ObjectType - [" + _oObjAdded.getWCMType() + "]");
            }
            return;
        }
        this.ensureCacheLoaded();
        
        GroupAccount oGroupAccount = (GroupAccount)_oObjAdded;
        int nAccountId = oGroupAccount.getAccountId();
        int nSCMGroupId = oGroupAccount.getSCMGroupId();
        
        // The account is read again from the database, so a missing account or one with status -1
        // never enters either map.
        Account oAccount = Account.findById(nAccountId);
        // status -1 marks a deleted account
        if(oAccount == null || oAccount.getStatus()==-1){
            if(logger.isDebugEnabled())
                logger.debug("The adding Account is Null or be deleted.....");
            return;
        }
        
        String sAccountId = Integer.toString(nAccountId);
        // A missing entry is first loaded from the database through the query method. A null
        // result is replaced by an empty collection before the linked group is appended.
        SCMGroups oGroups = this.querySCMGroupsOfAccount(nAccountId);
        if(oGroups == null){
            oGroups = SCMGroups.createNewInstance(null);
        }
        oGroups.addElement(SCMGroup.findById(nSCMGroupId));
        if(logger.isDebugEnabled()){
            logger.debug("The adding Account belongs to " + oGroups.size() + " Groups...");
            logger.debug("put the adding Account and its belonging Groups into Cache...");
            logger.debug("The adding Account is: " + nAccountId + "....");
        }
        m_hAccountGroupsCache.put(sAccountId, oGroups);
        
        String sSCMGroupId = Integer.toString(nSCMGroupId);
        Accounts oAccounts = this.queryAccountsOfSCMGroup(nSCMGroupId);
        if(oAccounts == null)
            oAccounts = Accounts.createNewInstance(null);
        // The freshly read Account is appended and stored under the group id key, so both
        // directions reflect the new link.
        oAccounts.addElement(Account.findById(nAccountId));
        if(logger.isDebugEnabled()){
            logger.debug("The modified Group has " + oAccounts.size() + " Accounts now...");
            logger.debug("put the modified Group and its Accounts into Cache...");
            logger.debug("The modified Group is: " + nSCMGroupId + "....");    
        }
        m_hGroupAccountsCache.put(sSCMGroupId, oAccounts);
    }
    
    /*
     * When a GroupAccount is removed from the table of xwcmgroupaccount, the Cache should be updated
     * Update one SCMGroup's Accounts & the corresponding Account's loading SCMGroups
     * */
    public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
        throws WCMException{
        if(!isListening(_oObjDeleted)){
            if(logger.isDebugEnabled()){
                logger.debug("Return ----- Not the listening object! ObjectType - ["
                            + _oObjDeleted.getWCMType() + "]");
            }
            return;
        }
        ensureCacheLoaded();
        
        GroupAccount oGroupAccount = (GroupAccount)_oObjDeleted;
        int nAccountId = oGroupAccount.getAccountId();
        int nSCMGroupId = oGroupAccount.getSCMGroupId();
        
        String sAccountId = Integer.toString(nAccountId);
        // The group id is removed from the account's cached groups and then the account id from
        // the group's cached accounts. When remove reports false, an error is logged and that
        // entry is not stored back.
        SCMGroups oGroups = this.querySCMGroupsOfAccount(nAccountId);
        if(oGroups != null){
            if(oGroups.remove(nSCMGroupId, false)){
                if(logger.isDebugEnabled()){
                    logger.debug("Removing the deleting Group [" + nSCMGroupId + "] from Cache successfully....");
                    logger.debug("Put the updated Groups into Cache.....");
                    logger.debug("the updated Account -[" + sAccountId
                                + "] & Groups' size - " + oGroups.size());
                }
                m_hAccountGroupsCache.put(sAccountId, oGroups);
            }else{
                logger.error("Removing Group [" + nSCMGroupId + "] from Cache failed...");
            }
        }
        
        String sSCMGroupId = Integer.toString(nSCMGroupId);
        Accounts oAccounts = this.queryAccountsOfSCMGroup(nSCMGroupId);
        if(oAccounts != null){
            if(oAccounts.remove(nAccountId, false)){
                if(logger.isDebugEnabled()){
                    logger.debug("Removing the deleting Account [" + nAccountId + "] from Cache successfully....");
                    logger.debug("Put the updated oAccounts into Cache.....");
                    logger.debug("the updated Group -[" + sSCMGroupId
                                + "] & Accounts' size - " + oAccounts.size());
                }
                m_hGroupAccountsCache.put(sSCMGroupId, oAccounts);
            }else{
                logger.error("Removing Account [" + nAccountId + "] from Cache failed...");
            }
        }
        
        // 发布账号组关联关系缓存管理, 账号id作为查询条件
        String sWhere = "ACCOUNTID = ?";
    	// After both maps are updated, this looks up the publish tasks of the removed account by
    	// ACCOUNTID as the system user. It returns early when the account has no tasks.
    	String sFrom = "XWCMSCMMCPUBLISHTASK";
    	WCMFilter oFilter = new WCMFilter(sFrom,sWhere,"");
    	oFilter.addSearchValues(nAccountId);
    	SCMMCPublishTasks oPublishingTasks  = SCMMCPublishTasks.openWCMObjs(User.getSystem(),oFilter);
    	if(oPublishingTasks == null || oPublishingTasks.size()<=0)  
    		return;
    	SCMMCPublishTaskCacheMgr oCacheMgr = SCMMCPublishTaskCacheMgr.getInstance();
    	SCMMCPublishServer.getInstance();
    	SCMMicroContents oMCs = null;
    	try {
    		// Holds the micro content not yet published. Exceptions from this call are printed and
    		// not rethrown.
    		oMCs = oCacheMgr.queryUnpublishedSCMMCs(); //所有未被发布的微内容
		} catch (Exception e) {
			e.printStackTrace();
		}
		SCMMCPublishTask oCurrPublishTask = null;
		int i = 0;
		int nCurrMCID = 0;
		int nCurrGroupID = 0;
		// Walks the tasks from last to first. A task is skipped when it is null or when its micro
		// content is not among the unpublished ones.
		for(i = oPublishingTasks.size() - 1; i >= 0 ; i--){
			oCurrPublishTask = (SCMMCPublishTask)oPublishingTasks.getAt(i);
			if(oCurrPublishTask == null){
				continue;
			}
			// 判断所删除的账号所属于的账号组同正在被发布的账号组是否一致, 一致则删除该任务.
			nCurrMCID = oCurrPublishTask.getSCMMCID();
			if(oMCs.indexOf(nCurrMCID) < 0){
				continue;
			}
			// The micro content's group decides the outcome, and only matching tasks are deleted
			// as the system user. For example, removing account 5 from group 9 deletes account 5's
			// tasks for unpublished content in group 9 and keeps tasks for content in group 3.
			nCurrGroupID = ((SCMMicroContent)oMCs.getAt(oMCs.indexOf(nCurrMCID))).getGroupId();
			if(nCurrGroupID == nSCMGroupId){
				oCurrPublishTask.delete(User.getSystem());//停止发布―删除发布任务
			}
		}
    }
    
    /*
     * When Group or Account is updated
     * 1) Account: update loading Groups and update the loaded Accounts in the Groups
     * 2) Group: update loaded Accounts and update the loading Groups in the Accounts
     * */
    public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
        throws WCMException{
        
        // Account updated.....
        if(isListeningForAccount(_oObjModified)){
            if(logger.isDebugEnabled()){
                logger.debug("is Listening For Account Modifying ...");
            }
            // Unlike the add and delete handlers, this branch does not build missing maps; it
            // skips the update unless both already exist.
            if(m_hGroupAccountsCache == null || m_hAccountGroupsCache == null){
                if(logger.isDebugEnabled())
                    logger.debug("Both the caches are null, nothing could be modified, return...");
                return;
            }
            Account oAccount = (Account)_oObjModified;
            int nAccountId = oAccount.getId();
            // query the related Groups from DB
            SCMGroups oGroups = loadSCMGroupsOfAccount(nAccountId);
            if(oGroups == null || oGroups.size()==0){
                if(logger.isDebugEnabled()){
                    logger.debug("The related groups to Account [" + nAccountId + "] is null...");
                }
                return;
            }
            // Each linked group's account list is reloaded and replaces the cached one, so the
            // account's status (active means STATUS 1) is reflected in every group that links it.
            // The account's own entry in the account-to-groups map is left as it was.
            for(int i=0 ; i < oGroups.size(); i++){
                SCMGroup otSCMGroup = (SCMGroup)oGroups.getAt(i);
                if(otSCMGroup!=null){
                    int nSCMGroupId = otSCMGroup.getId();
                    String sSCMGroupId = Integer.toString(nSCMGroupId);
                    // query the related Accounts of each Group from DB
                    Accounts oAccounts = loadAccountsOfSCMGroup(nSCMGroupId);
                    // A null reload leaves that group's cached entry unchanged.
                    if(oAccounts==null){
                        if(logger.isDebugEnabled())
                            logger.debug("the Accounts related to Group ["+nSCMGroupId+"] is null....");
                    }else{
                        if(logger.isDebugEnabled())
                            logger.debug("update the Group [" + sSCMGroupId
                                    + "] and its belonging accounts, accounts' size = " + oAccounts.size());
                         m_hGroupAccountsCache.put(sSCMGroupId, oAccounts);
                    }
                }
            }
            return;
        }
        
        // Group updated.....
        if(_oObjModified != null && _oObjModified instanceof SCMGroup){
            if(logger.isDebugEnabled()){
                logger.debug("is Listening For SCMGroup Modifying ...");
            }
            
            // get the modified Group
            int nSCMGroupId = _oObjModified.getId();
            // query related Accounts of the modified Group
            Accounts oAccounts = loadAccountsOfSCMGroup(nSCMGroupId);
            // A null account list for the group ends the call with no cache change.
            if(oAccounts == null){
                if(logger.isDebugEnabled()){
                    logger.debug("the modified Group ["+nSCMGroupId+"] has zero Accounts");
                }
                return;
            }
            // loop the related Accounts of the Group
            int nSize = oAccounts.size();
            for(int i=0; i<nSize; i++){
                Account oTempAccount = (Account)oAccounts.getAt(i);
                if(oTempAccount == null)
                    continue;
                // get AccountId
                int nAccountId = oTempAccount.getId();
                // find Groups related to the Account
                SCMGroups oTempGroups = this.loadSCMGroupsOfAccount(nAccountId);
                if(m_hAccountGroupsCache == null)
                    m_hAccountGroupsCache = new HashMap<String,SCMGroups>();
                if(logger.isDebugEnabled()){
                    logger.debug("update the Account [" + nAccountId
                                 + "] & its belonged SCMGroups, Groups' size - "+oTempGroups.size());
                }
                m_hAccountGroupsCache.put(Integer.toString(nAccountId), oTempGroups);
            }
            return;
        }       
        // Objects that are neither an Account nor an SCMGroup reach here and change nothing.
        if(logger.isDebugEnabled()){
            logger.debug("Return ----- Not the listening object! ObjectType - [" + _oObjModified.getWCMType() + "]");
        }
    }
    
    /*
     * whether listening SCMGroupAccount or not
     * */
    private boolean isListening(BaseObj _oBaseObj){
        // True only for a non-null GroupAccount; these are the link objects the add and delete
        // handlers act on.
        if(_oBaseObj != null && _oBaseObj instanceof GroupAccount){
            return true;
        }
        return false;
    }
    /*
     * whether listening Account or not
     * */
    private boolean isListeningForAccount(BaseObj _oBaseObj){
        // True only for a non-null Account, which selects the account branch of notifyOnModifyObj.
        if(_oBaseObj != null && _oBaseObj instanceof Account){
            return true;
        }
        return false;
    }
    
    /*
     * get the right SCMGroups with accountId
     * actually, the result comes from the DB table XWCMGROUPACCOUNT
     * */
    private SCMGroups loadSCMGroupsOfAccount(int _nAccountId)
                    throws WCMException{
        // Opens SCMGroups through a filter whose FROM is the link table XWCMGROUPACCOUNT. Its
        // single bound value is the account id, and no status filter is applied to groups.
        String sWhere = "ACCOUNTID = ?";
        String sFrom = "XWCMGROUPACCOUNT";
        WCMFilter oFilter = new WCMFilter(sFrom,sWhere,"");
        oFilter.addSearchValues(_nAccountId);
        SCMGroups oGroups = SCMGroups.openWCMObjs(null, oFilter);
        return oGroups;
    }
    
    /*
     * get the right Accounts with groupId
     * actually, the result comes from Account Table and the table XWCMGROUPACCOUNT
     * */
    private Accounts loadAccountsOfSCMGroup(int _nSCMGroupId)
                    throws WCMException{
        // The placeholders are bound in the order added: 1 for STATUS, then the group id for
        // SCMGROUPID. Swapping the addSearchValues calls would swap their meaning. The EXISTS
        // subquery correlates on ACCOUNTID, so each XWCMACCOUNT row is returned at most once.
        String sWhere = "STATUS = ? and " +
                        "exists(select 1 from XWCMGROUPACCOUNT where XWCMGROUPACCOUNT"
                        + ".ACCOUNTID = XWCMACCOUNT.ACCOUNTID and SCMGROUPID = ?)";
        WCMFilter oFilter = new WCMFilter("XWCMACCOUNT",sWhere,"");
        oFilter.addSearchValues(1);
        oFilter.addSearchValues(_nSCMGroupId);
        Accounts oAccounts = Accounts.openWCMObjs(null, oFilter);
        return oAccounts;
    }
}
