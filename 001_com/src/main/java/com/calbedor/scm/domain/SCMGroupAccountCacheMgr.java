/*
 * Keeps two id lists in a shared list cache so membership queries can skip the database: one list
 * per account holds its group ids, and one list per group holds its account ids. init preloads
 * lists for up to MAX_CACHE_SIZE accounts and up to MAX_CACHE_SIZE groups, then sets one marker
 * key per side. The query methods use a cached list only while both markers and that list exist;
 * otherwise they load from the database and store the result. The notify callbacks keep the lists
 * in step: adding or deleting a GroupAccount pushes or removes single ids, while modifying an
 * Account or SCMGroup reloads the affected lists from the database. Deleting a link also drops
 * that account's pending publish tasks whose micro content belongs to the removed group.
 */
package com.calbedor.scm.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.cache.Cache;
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

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SCMGroupAccountCacheMgr implements ICacheMgr 
{
	private static Logger logger = Logger.getLogger(SCMGroupAccountCacheMgr.class);
	
	/**
	 * One cache instance, obtained from the factory by id and held statically, so every instance
	 * of this manager reads and writes the same keys.
	 */
	private static Cache cache = (Cache) DreamFactory.createObjectById("cache");
	private final String kEY_ACCOUNTS = "Accounts";
	private final String kEY_SCMGROUPS = "SCMGroups";
	/**
	 * Caps how many accounts and how many groups init preloads; entries past the first 100 are
	 * filled lazily by the query methods.
	 */
	private static int MAX_CACHE_SIZE = 100;
	
	/**
	 * The per-group list key is the class name plus ".Accounts." plus the id, e.g. group 7 gives
	 * "com.calbedor.scm.domain.SCMGroupAccountCacheMgr.Accounts.7". A null id gives a null key.
	 */
	private String getKeyAccounts(String _sSCMGroupId)
	{
		if(_sSCMGroupId == null)
		{
			return null;
		}
		return SCMGroupAccountCacheMgr.class.getName()+"."+kEY_ACCOUNTS+"."+_sSCMGroupId;
	}
	/**
	 * Marker key set to "true" once the group-to-accounts lists are preloaded; the other methods
	 * test whether it exists, never its value.
	 */
	private String getKeyAccounts() 
	{
		return SCMGroupAccountCacheMgr.class.getName()+"."+kEY_ACCOUNTS;
	}
	/**
	 * The account-side list key has no segment between class name and id, e.g. account 12 gives
	 * "com.calbedor.scm.domain.SCMGroupAccountCacheMgr.12"; a null id gives a null key.
	 */
	private String getKeySCMGroups(String _sAccountId)
	{
		if(_sAccountId == null)
		{
			return null;
		}
		return SCMGroupAccountCacheMgr.class.getName()+"."+_sAccountId;
	}
	/**
	 * Marker key for the account-to-groups side,
	 * "com.calbedor.scm.domain.SCMGroupAccountCacheMgr.SCMGroups", set once that side is
	 * preloaded.
	 */
	private String getKeySCMGroups()
	{
		return SCMGroupAccountCacheMgr.class.getName()+"."+ kEY_SCMGROUPS;
	}
	public void clear() 
	{
		
	}

	public boolean init() throws WCMException 
	{
		return doStart();
	}
	
	public SCMGroups querySCMGroupsOfAccount(int _nAccountId) throws WCMException
	{
		// Both the side's marker and this account's list must exist; otherwise the database is
		// read and the list is rewritten.
		if(cache.exists(getKeySCMGroups()) && cache.exists(getKeySCMGroups(Integer.toString(_nAccountId))))
		{
			// Range 0 to -1 returns the whole list. A missing list is read from the database below.
			List ids = cache.lrange(getKeySCMGroups(Integer.toString(_nAccountId)), 0, -1);
			// Cached ids are joined into a comma list, e.g. [3, 5] becomes "3,5", and the objects
			// are fetched by id; a null result falls through to the database path below.
			SCMGroups oSCMGroups = SCMGroups.findByIds(null, StringUtils.join(ids.toArray(), ","));
			if(oSCMGroups != null)
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Load Data from Cache, the releated group size for account ["  +
									_nAccountId + "] is: " + oSCMGroups.size());
				}
				return oSCMGroups;
			}
		}

		SCMGroups oGroups = loadSCMGroupsOfAccount(_nAccountId);
		if(logger.isDebugEnabled())
		{
			logger.debug("No releated Data in Cache, "+
							"Load data from DB, the releated group size for account ["  +
							 _nAccountId + "] is: " + (oGroups == null ? 0:oGroups.size()));
		}
		// Stores the freshly loaded ids so the next call for this account can be answered from the
		// cache.
		basesObj2Ids(oGroups,getKeySCMGroups(Integer.toString(_nAccountId)));
		return oGroups;
	}
	
	public Accounts queryAccountsOfSCMGroup(int _nSCMGroupId) throws WCMException
	{
		// Mirrors querySCMGroupsOfAccount for the group side, checking the Accounts marker and
		// this group's account list.
		if(cache.exists(getKeyAccounts()) && cache.exists(getKeyAccounts(Integer.toString(_nSCMGroupId))))
		{
			List ids = cache.lrange(getKeyAccounts(Integer.toString(_nSCMGroupId)), 0, -1);
			Accounts oAccounts = Accounts.findByIds(null, StringUtils.join(ids.toArray(), ","));
			if(oAccounts != null)
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Load Data from Cache, the accouts size for group ["  +
									_nSCMGroupId + "] is: " + oAccounts.size());
				}
				return oAccounts;
			}
		}
		Accounts oAccounts = loadAccountsOfSCMGroup(_nSCMGroupId);
		if(logger.isDebugEnabled())
		{
			logger.debug("No releated Data in Cache, "+
							"Load data from DB, the accounts size for group ["  +
							 _nSCMGroupId + "] is: " + (oAccounts == null ? 0:oAccounts.size()));
		}
		basesObj2Ids(oAccounts,getKeyAccounts(Integer.toString(_nSCMGroupId)));
		return oAccounts;
	}
	
	/**
	 * Synchronized so concurrent callers in this JVM don't run the preload at the same time; it
	 * rebuilds only a side whose marker is missing and always returns true.
	 */
	private synchronized boolean doStart() throws WCMException
	{
		if(cache.exists(getKeyAccounts()) && cache.exists(getKeySCMGroups()))
		{
			return true;
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug("init GroupAccountsCache & AccountGroupCache ....");
		}
		//init the two caches of Mapping Relations
		if(!cache.exists(getKeyAccounts()))
		{
			initGroupAccountsCache();
		}
		if(!cache.exists(getKeySCMGroups()))
		{
			initAccountGroupsCache();
		}
		if(logger.isDebugEnabled())
		{
			logger.debug("GroupAccountsCache & AccountGroupCache are inited....");
		}
		return true;
	}
	
	/**
	 * Preloads group lists for at most the first MAX_CACHE_SIZE accounts with STATUS 1; the marker
	 * is set last, so an exception midway leaves it unset and the next doStart runs this again.
	 */
	private void initAccountGroupsCache() throws WCMException
	{
		WCMFilter oFilter = new WCMFilter("","STATUS = ?","");
		oFilter.addSearchValues(1);
		Accounts oAccounts = Accounts.openWCMObjs(null, oFilter);
		int nSize = oAccounts.size();
		for(int i=0;i<MAX_CACHE_SIZE && i<nSize;i++)
		{
			Account oAccount = (Account)oAccounts.getAt(i);
			if(oAccount != null)
			{
				int nAccountId = oAccount.getId();
				SCMGroups oGroups = loadSCMGroupsOfAccount(nAccountId);
				
				String sKey = Integer.toString(nAccountId); 
				
				basesObj2Ids(oGroups,getKeySCMGroups(sKey));
			}
		}
		cache.set(getKeySCMGroups(),"true");
	}
	/**
	 * Replaces the list under key with the ids of the given objects in collection order; the key
	 * is cleared first so ids are not appended to older entries, and a null collection leaves it
	 * cleared.
	 */
	private void basesObj2Ids(CMSBaseObjs oGroups,String key)
	{
		cache.clear(key);
		if(oGroups != null)
		{
			int size = oGroups.size();
			for(int i=0;i<size;i++)
			{
				BaseObj obj = oGroups.getAt(i);
				Integer id = obj.getId();
				cache.rpush(key, id);
			}
		}
		
	}
	/**
	 * Works like initAccountGroupsCache for the other side: takes the first MAX_CACHE_SIZE groups
	 * with no status filter and stores each group's active accounts.
	 */
	private void initGroupAccountsCache() throws WCMException
	{
		SCMGroups oGroups = SCMGroups.openWCMObjs(null, null);
		int nSize = oGroups.size();
		for(int i=0;i<MAX_CACHE_SIZE && i<nSize;i++)
		{
			SCMGroup oGroup = (SCMGroup)oGroups.getAt(i);
			if(oGroup != null)
			{
				int nGroupId = oGroup.getId();
				Accounts oAccounts = loadAccountsOfSCMGroup(nGroupId);
				
				String sKey = Integer.toString(nGroupId); 
				
				basesObj2Ids(oAccounts,getKeyAccounts(sKey));
			}
		}
		cache.set(getKeyAccounts(),"true");
	}
	
	/**
	 * Runs clear and then doStart, which leaves alone any side whose marker already exists.
	 */
	public boolean reinit() throws WCMException 
	{
		clear();
		return doStart();
	}

	/**
	 * Runs doStart when either marker is missing, so the add and delete handlers work against
	 * preloaded lists.
	 */
	private void ensureCacheLoaded() throws WCMException
	{
		if(!cache.exists(getKeySCMGroups()) ||
				!cache.exists(getKeyAccounts()))
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Ensure the SCM Cache is loaded! init the Cahce....");
			}
			doStart();
		}
	}
	
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException 
	{
    	if(!isListening(_oObjAdded))
		{
    		if(logger.isDebugEnabled())
			{
				logger.debug("Return ----- Not the listening object! ObjectType - ["+ _oObjAdded.getWCMType()+"]");
			}
			return;
		}
		ensureCacheLoaded();
		
		GroupAccount oGroupAccount = (GroupAccount)_oObjAdded;
		int nAccountId = oGroupAccount.getAccountId();
		int nSCMGroupId = oGroupAccount.getSCMGroupId();
		Account oAccount = Account.findById(nAccountId);
		// Links to an account that no longer exists or has status -1 are not pushed into either
		// list.
		if(oAccount == null || oAccount.getStatus() == -1)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("The adding Account is Null or be deleted.....");
			}
			return;
		}
		//update Groups of the adding Account
		String sAccountId = Integer.toString(nAccountId);
		if(logger.isDebugEnabled())
		{
			logger.debug("put the adding Account and its belonging Groups into Cache...");
			logger.debug("The adding Account is: " + nAccountId + "....");
		}
		
		// A list that was never loaded is left for the query methods to fill from the database.
		if(cache.exists(getKeySCMGroups(sAccountId)))
		{
			cache.rpush(getKeySCMGroups(sAccountId), nSCMGroupId);
		}
		
		//update Accounts of the modified Group
		String sSCMGroupId = Integer.toString(nSCMGroupId);
		if(logger.isDebugEnabled())
		{
			logger.debug("put the modified Group and its Accounts into Cache...");
			logger.debug("The modified Group is: " + nSCMGroupId + "....");
		}
		// The group's account list is likewise appended to only if it is already in the cache.
		if(cache.exists(getKeyAccounts(sSCMGroupId)))
		{
			cache.rpush(getKeyAccounts(sSCMGroupId), nAccountId);
		}
	}

	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)throws WCMException 
	{
		if(!isListening(_oObjDeleted))
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Return ----- Not the listening object! ObjectType - ["+ _oObjDeleted.getWCMType()+"]");
			}
			return;
		}
		
		ensureCacheLoaded();
		GroupAccount oGroupAccount = (GroupAccount)_oObjDeleted;
		int nAccountId = oGroupAccount.getAccountId();
		int nSCMGroupId = oGroupAccount.getSCMGroupId();
		//need to remove nSCMGroupId from sAccountId's scmGroups' list;
		String sAccountId = Integer.toString(nAccountId);
		// Removes the deleted link's group id from the account's list; a removed count of 0 is
		// logged as an error rather than thrown, so processing goes on.
		long resultGroup = cache.lrem(getKeySCMGroups(sAccountId), 0, nSCMGroupId);
		if(resultGroup > 0)
		{
			logger.debug("Removing the deleting Group [" + nSCMGroupId + "] from Cache successfully....");
			logger.debug("Put the updated Groups into Cache.....");
		}
		else 
		{
			logger.error("Removing Group [" + nSCMGroupId + "] from Cache failed...");
		}
		//need to remove nAccountId from sSCMGroupId's accounts' list;
		String sSCMGroupId = Integer.toString(nSCMGroupId);
		// The same removal on the group side, taking the account id out of the group's list.
		long resultAccount = cache.lrem(getKeyAccounts(sSCMGroupId), 0, nAccountId);
		if(resultAccount > 0)
		{
			logger.debug("Removing the deleting Account [" + nAccountId + "] from Cache successfully....");
			logger.debug("Put the updated oAccounts into Cache.....");
		}
		else 
		{
			logger.error("Removing Account [" + nAccountId + "] from Cache failed...");
		}
		
		//查询待发布微内容，并将其从发布清单中剔除
		String sWhere = "ACCOUNTID = ?";
		String sFrom = "XWCMSCMMCPUBLISHTASK";
		WCMFilter oFilter = new WCMFilter(sFrom, sWhere, "");
		oFilter.addSearchValues(nAccountId);
		// Pending publish tasks for this account are read as the system user.
		SCMMCPublishTasks oPublishingTasks = SCMMCPublishTasks.openWCMObjs(User.getSystem(), oFilter);
		if (oPublishingTasks != null &&oPublishingTasks.size() > 0)
		{
			SCMMCPublishTaskCacheMgr oCacheMgr = SCMMCPublishTaskCacheMgr
					.getInstance();
			SCMMCPublishServer.getInstance();
			SCMMicroContents oMCs = null;
			try
			{
				// An exception here is printed and not rethrown.
				oMCs = oCacheMgr.queryUnpublishedSCMMCs();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			SCMMCPublishTask oCurrPublishTask = null;
			int nCurrMCId = 0;
			int nCurrGroupId = 0;
			// Walks the tasks from last to first and deletes a task only when its micro content is
			// pending and belongs to the group whose link was removed, e.g. a task for content in
			// group 7 goes when the link to group 7 is deleted.
			for(int i = oPublishingTasks.size() - 1;i>= 0; i--)
			{
				oCurrPublishTask = (SCMMCPublishTask)oPublishingTasks.getAt(i);
				if(oCurrPublishTask != null)
				{
					//取出待发任务中的微内容ID, 并从内存对象微内容列表中取出对象, 判断其所属组
					nCurrMCId = oCurrPublishTask.getSCMMCID();
					// indexOf looks up the micro content by id among the unpublished ones; a
					// negative result means it is not pending, so the task is kept.
					if (oMCs.indexOf(nCurrMCId) >= 0)
					{
						nCurrGroupId = ((SCMMicroContent) oMCs.getAt(oMCs
								.indexOf(nCurrMCId))).getGroupId();
						if (nCurrGroupId == nSCMGroupId)
						{
							oCurrPublishTask.delete(User.getSystem());
						}
					}
				}
			}
		}
	}
	
	public void notifyOnModifyObj(BaseObj _oObjModified,int _nEventType)throws WCMException 
	{
		if(isListeningForAccount(_oObjModified))
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("is Listening For Account Modifying ...");
			}
			// Unlike the add and delete handlers, an Account change does not start a preload; if
			// either marker is missing, the change is ignored.
			if(!cache.exists(getKeySCMGroups()) ||
					!cache.exists(getKeyAccounts()))
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Both the caches are null, nothing could be modified, return...");
				}
				return;
			}
			Account oAccount = (Account)_oObjModified;
			int nAccountId = oAccount.getId();
			
			// Groups come from the link table with no status filter; each group's account list is
			// then reloaded with the STATUS 1 filter and rewritten, so a status change on this
			// account adds it to or drops it from those lists, while its own group list is left
			// unchanged.
			SCMGroups oGroups = loadSCMGroupsOfAccount(nAccountId);
			
			if(oGroups == null || oGroups.size() == 0)
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("The related groups to Account [" + nAccountId + "] is null...");
				}
				return;
			}
			for(int i=0;i<oGroups.size();i++)
			{
				SCMGroup otSCMGroup = (SCMGroup)oGroups.getAt(i);
				if(otSCMGroup != null)
				{
					int nSCMGroupId = otSCMGroup.getId();
					String sSCMGroupId = Integer.toString(nSCMGroupId);
					Accounts oAccounts = loadAccountsOfSCMGroup(nSCMGroupId);
					if(oAccounts == null)
					{
						if(logger.isDebugEnabled())
						{
							logger.debug("the Accounts related to Group [" + nSCMGroupId + "] is null....");
						}
					}
					else 
					{
						if(logger.isDebugEnabled())
						{
							logger.debug("update the Group [" + sSCMGroupId + "] and its belonging accounts, accounts' size = " +oAccounts.size());
						}
						basesObj2Ids(oAccounts,getKeyAccounts(sSCMGroupId));
					}
				}
			}
		}
		else if(_oObjModified != null && _oObjModified instanceof SCMGroup)
    	{
    		if(logger.isDebugEnabled())
			{
				logger.debug("is Listening For SCMGroup Modifying ...");
			}
    		// A group change rewrites the group list of every active account in that group; the
    		// group's own account list is not rewritten here, and no marker check is made.
    		int nSCMGroupId = ((SCMGroup)_oObjModified).getId();
    		Accounts oAccounts = loadAccountsOfSCMGroup(nSCMGroupId);
    		if(oAccounts == null)
    		{
    			if(logger.isDebugEnabled())
    			{
    				logger.debug("the modified Group [" + nSCMGroupId + "] has zero Accounts");
    			}
    			return;
    		}
    		int nSize = oAccounts.size();
    		for(int i=0;i<nSize;i++)
    		{
    			Account oTempAccount = (Account)oAccounts.getAt(i);
    			if(oTempAccount != null)
    			{
    				int nAccountId = oTempAccount.getId();
    				SCMGroups oTempGroups = loadSCMGroupsOfAccount(nAccountId);
    				if(logger.isDebugEnabled())
    				{
    					logger.debug("update the Account [" + nAccountId + "] & its belonged SCMGroups, Groups' size - " +
    									oTempGroups.size());
    				}
    				basesObj2Ids(oTempGroups,getKeySCMGroups(Integer.toString(nAccountId)));
    			}
    		}
    	}
		else if(logger.isDebugEnabled())
		{
			logger.debug("Return ----- Not the listening object! ObjectType - ["+ _oObjModified.getWCMType()+"]");
		}
	}
	
	/**
	 * Only GroupAccount links drive the add and delete handlers.
	 */
	private boolean isListening(BaseObj _oBaseObj)
	{
		return _oBaseObj != null && _oBaseObj instanceof GroupAccount;
	}
	private boolean isListeningForAccount(BaseObj _oBaseObj)
	{
		return _oBaseObj != null && _oBaseObj instanceof Account;
	}
	/**
	 * Selects groups through the XWCMGROUPACCOUNT link table by account id; no status of the
	 * account or group is checked.
	 */
	private SCMGroups loadSCMGroupsOfAccount(int _nAccountId) throws WCMException 
	{
		String sWhere = "ACCOUNTID = ?";
		String sFrom = "XWCMGROUPACCOUNT";
		WCMFilter oFilter = new WCMFilter(sFrom, sWhere, "");
		oFilter.addSearchValues(_nAccountId);
		SCMGroups oGroups = SCMGroups.openWCMObjs(null, oFilter);
		return oGroups;
	}

	private Accounts loadAccountsOfSCMGroup(int _nSCMGroupId) throws WCMException
	{
		// Active accounts (STATUS 1) that have a link row for the group; search values are added
		// in placeholder order, status first and then group id.
		String sWhere = "STATUS = ? and exists(select 1 from XWCMGROUPACCOUNT where XWCMGROUPACCOUNT.ACCOUNTID = XWCMACCOUNT.ACCOUNTID and SCMGROUPID = ?)";
		WCMFilter oFilter = new WCMFilter("XWCMACCOUNT",sWhere,"");
		oFilter.addSearchValues(1);
		oFilter.addSearchValues(_nSCMGroupId);
		Accounts oAccounts = Accounts.openWCMObjs(null, oFilter);
		return oAccounts;
	}
}
