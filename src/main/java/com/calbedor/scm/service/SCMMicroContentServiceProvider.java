/*
 * Serves microblog content requests. Each public method reads its inputs from a MethodContext,
 * checks the current login user's rights on a group or an account through SCMAuthServer, and hands
 * the work to an ISCMMicroContentMgr or to the shared SCMMCPublishServer. Creating content in save
 * and forwarding in forwardMicroContent follow the same path: check account rights, store a
 * SCMMicroContent, submit it to a workflow when the WORKFLOWS_FOR_SCM setting is non-empty and the
 * content has an owner flow, then publish at once or with a ScheduleTime. The lookup and timeline
 * methods resolve an Account, repeat the right check and return what the manager gives back. The
 * only state kept between calls is the two collaborators set in the constructor, and the login
 * user is read from ContextHelper on every use.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.AccountMicroContent;
import com.calbedor.scm.persistent.AccountMicroContents;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.publish.domain.SCMMCPublishServer;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.SCMMicroContentAndFlowDoc;
import com.calbedor.scm.sdk.model.SCMMicroContentAndFlowDocs;
import com.calbedor.scm.sdk.util.CMyContentTranslate;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Each public method is a self-contained request handler taking the whole MethodContext. None
 * depends on another having run first, except findPostedMicroContents, which calls
 * findPostedAccounts with the same context.
 */
public class SCMMicroContentServiceProvider implements IGlueServiceProvider {
	/**
	 * Manager obtained from DreamFactory by the id "ISCMMicroContentMgr". Every local query and
	 * delete, and every remote lookup or removal below, goes through it.
	 */
	private ISCMMicroContentMgr m_oSCMMicroContentMgr = null;
	/**
	 * Shared instance from SCMMCPublishServer.getInstance(). It is the only publishing route used
	 * by save, repost and forwardMicroContent.
	 */
	private SCMMCPublishServer m_publishserver = null;
	public SCMMicroContentServiceProvider()
	{
		m_oSCMMicroContentMgr = (ISCMMicroContentMgr) DreamFactory.createObjectById("ISCMMicroContentMgr");
		m_publishserver = SCMMCPublishServer.getInstance();
	}
	
	public void delete(MethodContext ctx) throws Throwable
	{
		// The id list is resolved for the login user, and null entries in the result are skipped.
		// Items are deleted one at a time, so an exception from the manager stops the loop with
		// earlier items already handed over.
		String sObjectIDList = ctx.getObjectIds();
		SCMMicroContents oMicroContents = SCMMicroContents.findByIds(getLoginUser(), sObjectIDList);
		int count = oMicroContents.size();
		for(int i = 0 ; i < count ;i++)
		{
			SCMMicroContent oMicroContent = (SCMMicroContent) oMicroContents.getAt(i);
			if(oMicroContent != null)
			{
				m_oSCMMicroContentMgr.delete(oMicroContent);
			}
		}
	}
	
	/**
	 * 查询系统初建时间
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public int queryFirstYear(MethodContext ctx)throws Throwable{
		// Returned only when the manager's getTopOne yields null; otherwise the year of that
		// item's creation time is returned instead.
		int firstyear = 2012;
		SCMMicroContent oMicroContent = m_oSCMMicroContentMgr.getTopOne();
		if(oMicroContent!=null){
			CMyDateTime oCMyDateTime = oMicroContent.getCrTime();
			int iYear = oCMyDateTime.getYear();
			firstyear = iYear;
		}
		return firstyear;
	}
	public Object query(MethodContext ctx) throws Throwable
	{
		// A missing SCMGroupId defaults to 0, which must still resolve through SCMGroup.findById
		// or the call fails with a WCMException.
		int iSCMGroupId = ctx.getValue("SCMGroupId", 0);
		
		SCMGroup oSCMGroup= SCMGroup.findById(iSCMGroupId);
		if(oSCMGroup == null)
		{
			throw new WCMException("指定的分组未找到！分组ID["+iSCMGroupId+"]");
		}		
		// Only a user who passes SCMAuthServer.hasRight with code 5 on the group gets past here.
		// The message carries the user name and group id.
		if(!SCMAuthServer.hasRight(getLoginUser(), oSCMGroup, 5))
		{
			throw new WCMException("用户对当前指定的分组没有查看权限！User["+getLoginUser().getName()+"]& SCMGroupId["+iSCMGroupId+"]");
		}
		// The group condition is always present and bound to the checked group id. Any extra
		// filter carried by the context is merged into it before the manager runs the query.
		WCMFilter oWCMFilter = new WCMFilter("", "SCMGROUPID = ?","");
		oWCMFilter.addSearchValues(iSCMGroupId);
		oWCMFilter.mergeWith(ctx.getExtraWCMFilter());
		SCMMicroContents oMicroContents = m_oSCMMicroContentMgr.querySCMMicroContents(oWCMFilter);		
		return oMicroContents;
	}
	
	public int save(MethodContext ctx) throws Throwable
	{
		// ObjectId 0, the default, means a new item is built from the request. Any other id reuses
		// the stored item and its stored PUBLISHACCOUNTIDS, and the request's content fields are
		// not applied to it. Both branches then go on to the same right check, workflow and
		// publish steps.
		int iObjectId = ctx.getValue("ObjectId",0);
		User loginUser = getLoginUser();
		SCMMicroContent oMicroContent = SCMMicroContent.createNewInstance();
		Accounts oPublishAccounts=null;
		if(iObjectId !=0)
		{
			oMicroContent = SCMMicroContent.findById(iObjectId);
			// The stored item is locked only while its account list is read. The finally block
			// releases the lock even when Accounts.findByIds throws.
			oMicroContent.validCanEditAndLock(loginUser);
			try
			{
				String sAccountIds = oMicroContent.getPropertyAsString("PUBLISHACCOUNTIDS");
				oPublishAccounts = Accounts.findByIds(getLoginUser(), sAccountIds);
			}finally{
				oMicroContent.unlock();
			}
		}else
		{
			String sAccountIds = ctx.getValue("AccountIds");
			// 获取指定的帐号
			Accounts oAccounts = Accounts.findByIds(getLoginUser(), sAccountIds);
			oPublishAccounts = oAccounts;
			// Right code 44 is checked on every requested account before the content is validated
			// or stored, so one refused account stops the request before anything is saved.
			for(int i = 0 ;i< oPublishAccounts.size() ;i++)
			{
				Account oCheckAccount = (Account) oPublishAccounts.getAt(i);
				if(oCheckAccount!=null && !SCMAuthServer.hasRight(loginUser, oCheckAccount,44))
				{
					throw new WCMException("您没有权限使用指定的账号发布微博。[Account="+oCheckAccount.getAccountName()+"]");
				}
			}
			String sContent = ctx.getValue("Content");
			// Length is measured after CMyContentTranslate.microContentUrlShortLength has
			// rewritten the text. Anything over 280 characters is rejected.
			sContent = CMyContentTranslate.microContentUrlShortLength(sContent);			
			int iContentLength = sContent.length();
			
			if(iContentLength>280)
			{
				throw new WCMException("输入的微博内容长度过长！最长140个字！");
			}
			if(CMyString.isEmpty(sContent))
			{
				throw new NullPointerException("输入的微博内容为空！");
			}
			// Source falls back to "SCM" when the request gives none.
			if(CMyString.isEmpty(ctx.getValue("Source")))
			{
				ctx.setValue("SOURCE","SCM");				
			}
			// These values are put into the context so that setWCMObjectProperties copies them
			// onto the new item along with the other request fields. ObjectId and AccountIds are
			// excluded from that copy.
			ctx.setValue("PUBLISHACCOUNTIDS",sAccountIds);
			ctx.setValue("FlowStatus",30);
			
			try
			{
				oMicroContent = (SCMMicroContent)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,ctx, oMicroContent,
						new String[] { "ObjectId", "AccountIds"});
				oMicroContent.setCrUser(loginUser);
				// The manager receives the item, the resolved accounts and the raw request
				// parameters. Its returned object replaces the local one, so the workflow and
				// publish steps use the saved instance.
				oMicroContent = m_oSCMMicroContentMgr.save(oMicroContent,oPublishAccounts,ctx.getParams());
			}finally{
				// Runs whether or not saving succeeded. A failure to unlock raises a WCMException,
				// which takes the place of any exception from the try block.
				if(oMicroContent.isLocked())
				{
					try
					{
						oMicroContent.unlock();
					}catch(Exception oEx)
					{
						throw new WCMException("解除微博锁时失败");
					}
				}
			}			
		}
		
		// This loop covers both branches, so an edited item is refused when the login user lacks
		// right 44 on any of its stored accounts. For a new item it repeats the earlier check.
		int iAccountCount = oPublishAccounts.size();	
		Account oAccount=null;
		// 判断用户对账号的操作权限
		for(int i = 0 ;i< iAccountCount ;i++)
		{
			oAccount = (Account) oPublishAccounts.getAt(i);
			if(oAccount!=null)
			{
				if(!SCMAuthServer.hasRight(loginUser, oAccount,44))
				{
					throw new WCMException("您没有权限使用指定的账号发布微博。[Account="+oAccount.getAccountName()+"]");
				}
			}
		}
		
		//发送至审核
		String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");
		// Submission happens only when WORKFLOWS_FOR_SCM is non-empty and makeFlowContent gives
		// the item an owner flow. checkToUsers runs first, so a next node with no operators fails
		// before submitTo. After submission the item's status is set to 0 and saved again.
		IFlowServer oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
		IFlowContent oContent = FlowContentFactory.makeFlowContent(oMicroContent);
		if (!CMyString.isEmpty(sWorkFlowIds) && oContent.getOwnerFlow()!=null)
		{
			FlowContext flow_ctx = new FlowContext(loginUser, oContent);
			checkToUsers(flow_ctx);
			flow_ctx.setPostDesc("提交审核。");// 这里指定评语
			oFlowServer.submitTo(flow_ctx);

			oMicroContent.setStatus(0);
			oMicroContent.save(loginUser);
		}
		
		
		// 判断是否为定时发布
		long iScheduleTimeMillis = 0l;
		long iCurrentTimeMillis = new Date().getTime();
		// ScheduleTime is parsed with the pattern yyyy-MM-dd HH:mm:ss, and a parse failure
		// propagates after the item was already stored. An empty value, or a time earlier than
		// now, publishes at once with null parameters. A time equal to or later than now is passed
		// as a CMyDateTime under the key ScheduleTime.
		String sScheduleTime = ctx.getValue("ScheduleTime");
		if(!CMyString.isEmpty(sScheduleTime))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dt = sdf.parse(sScheduleTime);
			iScheduleTimeMillis = dt.getTime();				
		}
		// 无定时发布
		if(iScheduleTimeMillis == 0 || (iCurrentTimeMillis > iScheduleTimeMillis))
		{
			m_publishserver.publish(oPublishAccounts,oMicroContent,null);
		}else
		{
			// 定时发布
			HashMap<String,Object> oParameters = null;
			oParameters = new HashMap<String,Object>();
			oParameters.put("ScheduleTime",new CMyDateTime(iScheduleTimeMillis));
			m_publishserver.publish(oPublishAccounts,oMicroContent,oParameters);
		}
		// Returns the id of the new or edited item, whether publishing was immediate or scheduled.
		return oMicroContent.getId();
	}
	/**
	 * 转发到其他的微博账号
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public boolean repost(MethodContext ctx) throws Throwable
	{
		int iMicroContentId = ctx.getValue("SCMMicroContentId",0);
		
		int iAccountId = ctx.getValue("AccountId", 0);
		User loginUser = getLoginUser();
		Account oAccount = Account.findById(iAccountId);
		// publish takes a list, so the single target account is wrapped in a fresh Accounts list.
		// The stored item is then published to it as it is, with no workflow step and no schedule.
		Accounts oPublishAccounts = Accounts.createNewInstance(loginUser);
		oPublishAccounts.addElement(oAccount);
		// 判断用户对账号的操作权限		
		if(!SCMAuthServer.hasRight(loginUser, oAccount,44))
		{
			throw new WCMException("您对该账号没有操作权限！[ID="+iAccountId+"]");
		}
        
		// The item is looked up after the right check on the account. Either lookup returning null
		// ends the call with a WCMException.
		SCMMicroContent oMicroContent = SCMMicroContent.findById(iMicroContentId);
		if(oMicroContent==null)
		{
			throw new WCMException("微博不存在！[ID="+iMicroContentId+"]");
		}	
		if(oAccount==null)
		{
			throw new WCMException("账号不存在！[ID="+iAccountId+"]");
		}		
		//在该账号上的处理		
		m_publishserver.publish(oPublishAccounts,oMicroContent,null);		
		// Reached only when publish returned without throwing, so the result is always true.
		return true;
	}
	
	public Object findById(MethodContext ctx) throws Throwable
	{
		// ObjectId defaults to 0. A missing item raises a WCMException instead of returning null.
		int iObjectId = ctx.getValue("ObjectId", 0);
		SCMMicroContent oMicroContent = SCMMicroContent.findById(iObjectId);
		if(oMicroContent==null)
		{
			throw new WCMException("微博不存在！[ID="+iObjectId+"]");
		}
		return oMicroContent;		
	}
	
	public Object findByMicroContentId(MethodContext ctx) throws Exception
	{
		int iAccountId = ctx.getValue("AccountId", 0);
		Account oAccount = Account.findById(iAccountId);
		
		if(oAccount == null)
		{
			throw new NullPointerException("获取到的Account为空！AccountId："+iAccountId);
		}
		if(!SCMAuthServer.hasRight(getLoginUser(), oAccount,44))
		{
			throw new WCMException("您对该账号无操作权限！[ID="+iAccountId+"]");
		}
		
		// MicroContentId is the content id on the remote account's side. It is passed as a string
		// to the manager together with the checked account.
		String sMicroContentId = ctx.getValue("MicroContentId");		
		return m_oSCMMicroContentMgr.findById(oAccount,sMicroContentId);
	}
	
	/**
	 * 根据微博ID列表获取微博列表
	 * @param ctx
	 * @return Object：SCMMicroContents
	 * @throws Throwable
	 */
	public Object findByIds(MethodContext ctx) throws Throwable{
		// An empty id string is rejected before any lookup. Otherwise the ids are resolved for the
		// login user.
		String sObjectIDList = ctx.getValue("ObjectIds");
		User loginUser = getLoginUser();
		if(CMyString.isEmpty(sObjectIDList))
		{
			throw new WCMException("微博ID字符串为空！");
		}
		SCMMicroContents oMicroContents = SCMMicroContents.findByIds(loginUser, sObjectIDList);
		return oMicroContents;
	}
	
	/**
	 * 获取已经将微博发布的账号列表
	 * @param ctx
	 * @return Accounts
	 * @throws Throwable
	 */
	
	public Accounts findPostedAccounts(MethodContext ctx) throws Throwable
	{
		int iSCMMicroContentId = ctx.getValue("SCMMicroContentId",0);
		
		// The item must exist. The manager then decides which accounts count as having posted it.
		SCMMicroContent oMicroContent = SCMMicroContent.findById(iSCMMicroContentId);
		if(oMicroContent==null)
		{
			throw new WCMException("微博不存在！[ID="+iSCMMicroContentId+"]");
		}
		
		return m_oSCMMicroContentMgr.findPostedAccounts(oMicroContent);
	}
	
	/**
	 * 获取已经将微博发布的各账号上的微博
	 * @param ctx
	 * @return HashMap<Integer,MicroContent> key:accountId;value:该账号上的微博
	 * @throws Throwable
	 */
	public HashMap<Integer,MicroContent> findPostedMicroContents(MethodContext ctx) throws Throwable
	{
		// Reuses findPostedAccounts with the same context, so a missing SCMMicroContentId fails
		// there first.
		Accounts oAccounts = findPostedAccounts(ctx);
		HashMap<Integer,MicroContent> oPostedMap = new HashMap<Integer, MicroContent>();
		int iSCMMicroContentId = ctx.getValue("SCMMicroContentId", 0);
		for(int i = 0 ; i < oAccounts.size();i++)
		{
			Account oAccount = (Account)oAccounts.getAt(i);
			if(oAccount==null)
			{
				continue;
			}
			int iAccountId = oAccount.getId();
			// For each account, the link records for that account and this item are loaded, and
			// only the first one is used. Its MicroContentId is fetched from the account through
			// the manager. Accounts with no link record or no fetched content are left out of the
			// map, which is keyed by account id.
			WCMFilter filter = new WCMFilter("", 
					"ACCOUNTID = ? AND SCMMicroContentID = ?", 
					"", "MicroContentID");
			filter.addSearchValues(iAccountId);
			filter.addSearchValues(iSCMMicroContentId);
			AccountMicroContents oAccountMicroContents = AccountMicroContents.openWCMObjs(
					ContextHelper.getLoginUser(),filter);
			AccountMicroContent oAccountMicroContent = (AccountMicroContent)oAccountMicroContents.getAt(0);
			if(oAccountMicroContent!=null)
			{	
				String sRetweettededId = oAccountMicroContent.getMicroContentId();
				MicroContent oMicroContent =  m_oSCMMicroContentMgr.findById(oAccount,sRetweettededId);
				
				
				if(oMicroContent!=null)
				{
					oPostedMap.put(iAccountId,oMicroContent);
				}				
			}
		}
		return oPostedMap;
	}
	
	
	
	public boolean destroyMicroContent(MethodContext ctx) throws Throwable{
		// Removes the content with this remote id from the given account through the manager. The
		// same existence check and right 44 check as the timeline queries apply first. No local
		// SCMMicroContent is looked up.
		String sRetweettededId = ctx.getValue("MicroContentId");
		int iAccountId = ctx.getValue("AccountId",0);
		Account oAccount = Account.findById(iAccountId);
		if(oAccount==null)
		{
			throw new WCMException("账号不存在！["+iAccountId+"]");
		}
		if(!SCMAuthServer.hasRight(getLoginUser(), oAccount,44))
		{
			throw new WCMException("您对该账号无操作权限！[ID="+iAccountId+"]");
		}
		m_oSCMMicroContentMgr.delete(oAccount,sRetweettededId);
		return true;
	}
	
	/**
	 * 转发微博
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	@SuppressWarnings("unchecked")
	public boolean forwardMicroContent(MethodContext ctx) throws Throwable{
		//原帖微博ID
		String sMicroContentId = ctx.getValue("MicroContentId");
		// SCMGroupId defaults to 1 here, unlike the 0 default in query.
		int iGroupId = ctx.getValue("SCMGroupId",1);
		String sSina_AccountId = ctx.getValue("AccountIds");
		
		
		String sContent = ctx.getValue("Content");
		// The 280-character limit applies to the raw text, with no URL rewriting as in save. Empty
		// content is replaced by a fixed default text.
		int iContentLength = sContent.length();
		if(iContentLength>280)
		{
			throw new WCMException("输入的微博内容长度过长！最长140个字！");
		}
		if(CMyString.isEmpty(sContent))
		{
			//添加内容自动添加‘转发微博’
			sContent = "转发微博";
		}
		
		User loginUser = getLoginUser();
		String sAccountNoRight = "";
		Accounts oAccounts = Accounts.findByIds(loginUser, sSina_AccountId);
		Account oAccount = null;
		String sAccountIds = "";
		int iCount = oAccounts.size();
		//判断用户是否有权限在被选账号上发布微博。
		for(int i = 0 ;i< iCount ;i++)
		{
			oAccount = (Account) oAccounts.getAt(i);
			if(oAccount!=null)
			{
				// An exception from hasRight is swallowed and counts as no right.
				boolean isAccess = false;
				try{
					isAccess = SCMAuthServer.hasRight(loginUser, oAccount,44);
				}catch(Exception oEx)
				{
					
				}
				if(!isAccess)
				{	
					// The refused account is removed, and i and iCount both step back, so the next
					// pass reads whatever now sits at position i. With accounts A, B, C and B
					// refused, C moves to index 1 and the loop visits index 1 again. The refused
					// name is collected for the final message.
					oAccounts.remove(oAccount, false);						
					i--;
					iCount--;
					sAccountNoRight += oAccount.getAccountName()+",";
					continue;
				}				
				// Permitted ids collect with a trailing comma, for example "3,7,". The comma is
				// trimmed to "3,7" before being stored as the publish account ids.
				sAccountIds += oAccount.getId() +",";
			}
		}
		// Fails here only when no account at all is permitted.
		if(CMyString.isEmpty(sAccountIds))
		{
			throw new WCMException("您没有权限使用指定的账号发布微博。[Account="+sAccountNoRight+"]");
		}
		//微博转发纳入工作流的管理范畴
		SCMMicroContent oMicroContent = SCMMicroContent.createNewInstance();
		oMicroContent.setContent(sContent);
		oMicroContent.setIsRetweeted(true);
		oMicroContent.setRetweetedID(sMicroContentId);
		
		oMicroContent.setGroupId(iGroupId);
		String sCRSource = ctx.getValue("source");
		if(CMyString.isEmpty(sCRSource))
		{
			sCRSource = "SCM";
		}
		oMicroContent.setSource(sCRSource);
		oMicroContent.setPublishAccountIds(sAccountIds.substring(0, sAccountIds.length()-1));
		oMicroContent.setStatus(30);
		oMicroContent.save(loginUser);
		
		
		//发送至审核
		String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");
		IFlowServer oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
		// Same workflow gate as in save: a non-empty WORKFLOWS_FOR_SCM and an owner flow. On
		// submission, status 0 is saved.
		IFlowContent oContent = FlowContentFactory.makeFlowContent(oMicroContent);
		if(!CMyString.isEmpty(sWorkFlowIds) && oContent.getOwnerFlow()!=null)
		{
			FlowContext flow_ctx = new FlowContext(loginUser, oContent);
			checkToUsers(flow_ctx);
			flow_ctx.setPostDesc("提交审核！");// 这里指定评语
			oFlowServer.submitTo(flow_ctx);

			oMicroContent.setStatus(0);
			oMicroContent.save(loginUser);
		}
		
		// 判断是否为定时发布
		long iScheduleTimeMillis = 0l;
		long iCurrentTimeMillis = new Date().getTime();
		// Same schedule handling as in save: empty or earlier times publish at once, and later or
		// equal times are passed as a CMyDateTime.
		String sScheduleTime = ctx.getValue("ScheduleTime");
		if(!CMyString.isEmpty(sScheduleTime))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dt = sdf.parse(sScheduleTime);
			iScheduleTimeMillis = dt.getTime();				
		}
		// 无定时发布
		if(iScheduleTimeMillis == 0 || (iCurrentTimeMillis > iScheduleTimeMillis))
		{
			m_publishserver.publish(oAccounts,oMicroContent,null);
		}else
		{
			// 定时发布
			HashMap<String,Object> oParameters = null;
			oParameters = new HashMap<String,Object>();
			oParameters.put("ScheduleTime",new CMyDateTime(iScheduleTimeMillis));
			m_publishserver.publish(oAccounts,oMicroContent,oParameters);
		}	
				
		String sMicroContnetIdList = "";
		// Each permitted account gets a saveRetweededMC record linking the local item id and the
		// original post id. A failure for one account is caught and its name appended to
		// sMicroContnetIdList, so the remaining accounts still run.
		for(int i = 0 ;i< oAccounts.size() ;i++)
		{
			try
			{
				m_oSCMMicroContentMgr.saveRetweededMC((Account)oAccounts.getAt(i),oMicroContent.getId(),sMicroContentId,null);
			}catch(Exception oEx)
			{
				sMicroContnetIdList += ((Account)oAccounts.getAt(i)).getAccountName()+"："+"保存转发微博内容异常！\n";
			}
		}
		// When some accounts were refused, this throws only after publishing to the permitted
		// ones. A WCMException here does not mean nothing was published.
		if(!CMyString.isEmpty(sAccountNoRight))
		{
			throw new WCMException("您没有权限使用指定的账号发布微博。[Account="+sAccountNoRight.substring(0, sAccountNoRight.length())+"]");
		}
		return true;
	}
	
	
	private void checkToUsers(FlowContext flow_ctx) throws WCMException
	{
		// Asks the flow's next node for its operators. A null or empty result throws, so save and
		// forwardMicroContent never call submitTo on a node with no operators.
		Users toUsers = flow_ctx.getNextNode().getOperUsers(
				null, true);
		if (toUsers == null || toUsers.size() == 0)
		{
			throw new WCMException("工作流的第一个节点上未设置审核人员！请您尽快联系管理员解决后方可提交微博审核！");
		}
	}
	/**
	 * 查询用户发布的微博
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public MicroContentWrapper queryUserTimeline(MethodContext ctx) throws Throwable{
		// PageIndex defaults to 1 and PageSize to 10. The account must exist and pass right 44
		// before the manager is given the paging values and the raw request parameters.
		int iAccountId = ctx.getValue("AccountId", 0);
		int iPageIndex = ctx.getValue("PageIndex", 1);
		int iPageSize = ctx.getValue("PageSize", 10);
		Account oAccount = Account.findById(iAccountId);
		if(oAccount==null)
		{
			throw new WCMException("账号不存在！[ID="+iAccountId+"]");
		}	
		if(!SCMAuthServer.hasRight(getLoginUser(), oAccount,44))
		{
			throw new WCMException("您对该账号无操作权限！[ID="+iAccountId+"]");
		}	
		return m_oSCMMicroContentMgr.queryUserTimeline(oAccount, iPageIndex, iPageSize, ctx.getParams());
	}
	public MicroContentWrapper queryUserTimelineByType(MethodContext ctx) throws Throwable{
		int iAccountId = ctx.getValue("AccountId", 0);
		int iPageIndex = ctx.getValue("PageIndex", 1);
		int iPageSize = ctx.getValue("PageSize", 10);
		// Type defaults to 0 and is passed to the manager unchanged. The paging defaults and
		// checks match queryUserTimeline.
		int iType = ctx.getValue("Type", 0);
		Account oAccount = Account.findById(iAccountId);
		if(oAccount==null)
		{
			throw new WCMException("账号不存在！[ID="+iAccountId+"]");
		}	
		if(!SCMAuthServer.hasRight(getLoginUser(), oAccount,44))
		{
			throw new WCMException("您对该账号无操作权限！[ID="+iAccountId+"]");
		}	
		return m_oSCMMicroContentMgr.queryUserTimelineByType(oAccount,iType, iPageIndex, iPageSize, ctx.getParams());
	}
	/**
	 * 查询用户首页微博
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public MicroContentWrapper queryHomeTimeline(MethodContext ctx) throws Throwable{
		// Same defaults and account checks as queryUserTimeline, routed to the manager's home
		// timeline query.
		int iAccountId = ctx.getValue("AccountId", 0);
		int iPageIndex = ctx.getValue("PageIndex", 1);
		int iPageSize = ctx.getValue("PageSize", 10);
		Account oAccount = Account.findById(iAccountId);
		if(oAccount==null)
		{
			throw new WCMException("账号不存在！[ID="+iAccountId+"]");
		}	
		if(!SCMAuthServer.hasRight(getLoginUser(), oAccount,44))
		{
			throw new WCMException("您对该账号无操作权限！[ID="+iAccountId+"]");
		}		
		return m_oSCMMicroContentMgr.queryHomeTimeline(oAccount, iPageIndex, iPageSize, ctx.getParams());
	}
	/**
	 * 查看@我的微博
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public MicroContentWrapper queryMentions(MethodContext ctx) throws Throwable{
		// Same defaults and account checks as queryUserTimeline, routed to the manager's mentions
		// query.
		int iAccountId = ctx.getValue("AccountId", 0);
		int iPageIndex = ctx.getValue("PageIndex", 1);
		int iPageSize = ctx.getValue("PageSize", 10);
		Account oAccount = Account.findById(iAccountId);
		if(oAccount==null)
		{
			throw new WCMException("账号不存在！[ID="+iAccountId+"]");
		}	
		if(!SCMAuthServer.hasRight(getLoginUser(), oAccount,44))
		{
			throw new WCMException("您对该账号无操作权限！[ID="+iAccountId+"]");
		}		
		return m_oSCMMicroContentMgr.queryMentions(oAccount, iPageIndex, iPageSize, ctx.getParams());
	}
	
	/**
	 * 为指定WCM站点设置微博模板中文档字段的Mapping关系
	 * @param ctx
	 * @throws WCMException
	 */
	public void setDocumentPublishFieldsForWCM(MethodContext ctx) throws WCMException{
		// Site ids arrive as a comma-separated list. Each piece goes through Integer.valueOf, so a
		// non-numeric piece throws NumberFormatException. Channels that are not found, or that the
		// login user cannot edit, are skipped silently.
		String sSiteIds = ctx.getValue("SiteIds");
		if(sSiteIds.length()==0)
		{
			throw new NullPointerException("指定的站点ID为空！");
		}
		String sDocumentFields = ctx.getValue("DocumentFields");
		if(sSiteIds.length()==0||sDocumentFields.length()==0)
		{
			throw new NullPointerException("指定的文档字段为空！");
		}
		String[] oSiteIds = sSiteIds.split(",");
		for(int i =0 ;i <oSiteIds.length;i++ )
		{
			Channel oChannel = Channel.findById(Integer.valueOf(oSiteIds[i]));
			if(oChannel == null)
				continue;
			if(!oChannel.canEdit(getLoginUser()))
				continue;
			// A WCMException from locking, setting or saving prints its trace and unlocks the
			// channel. The loop then continues with the next site.
			try{
				oChannel.validCanEditAndLock(getLoginUser());
				oChannel.setPropertyWithString("SCMPublishFields", sDocumentFields);
				oChannel.save();
			}catch(WCMException oEx)
			{
				
				oEx.printStackTrace();
				oChannel.unlock();
			}
		}
	}

	public SCMMicroContentAndFlowDocs queryMCAndFlow(MethodContext ctx)throws Throwable {
		int iPageIndex = ctx.getValue("PageIndex", 1);
		int iPageSize = ctx.getValue("PageSize", 10);
		int iSCMGroupId = ctx.getValue("SCMGroupId", 0);
		
		SCMGroup oSCMGroup= SCMGroup.findById(iSCMGroupId);
		if(oSCMGroup == null)
		{
			throw new WCMException("指定的分组未找到！分组ID["+iSCMGroupId+"]");
		}		
		if(!SCMAuthServer.hasRight(getLoginUser(), oSCMGroup, 5))
		{
			throw new WCMException("用户对当前指定的分组没有查看权限！User["+getLoginUser().getName()+"]& SCMGroupId["+iSCMGroupId+"]");
		}
		WCMFilter oWCMFilter = new WCMFilter("", "SCMGROUPID = ?","");
		oWCMFilter.addSearchValues(iSCMGroupId);
		oWCMFilter.mergeWith(ctx.getExtraWCMFilter());
		// The whole filtered list for the group is fetched first and then paged in memory with
		// CPager.
		SCMMicroContents oMicroContents = m_oSCMMicroContentMgr.querySCMMicroContents(oWCMFilter);
		
		int iCount = oMicroContents.size();
		int iPagerCount = (iCount%iPageSize==0?iCount/iPageSize:iCount/iPageSize+1);

		// 带分页效果
		CPager oCPager = new CPager(iPageSize);
		oCPager.setCurrentPageIndex(iPageIndex);
		oCPager.setItemCount(iCount);
		SCMMicroContentAndFlowDocs oMicroContentAndFlowDocs = new SCMMicroContentAndFlowDocs();
		// The pager's first index is treated as one-based, so subtracting one gives a zero-based
		// start for getAt, and the last index serves as an exclusive bound. If the pager reports
		// items 11 to 20, positions 10 to 19 are read.
		for (int i = oCPager.getFirstItemIndex() - 1; i < oCPager.getLastItemIndex(); i++) {
			SCMMicroContent oMicroContent = (SCMMicroContent) oMicroContents.getAt(i);
			if(oMicroContent!=null){
				SCMMicroContentAndFlowDoc oMicroContentAndFlowDoc = new SCMMicroContentAndFlowDoc();
				oMicroContentAndFlowDoc.setoSCMMicroContent(oMicroContent);
				// Each item on the page is paired with its workflow documents, looked up by item
				// id for the login user.
				oMicroContentAndFlowDoc.setoFlowDocs(SCMMicroContent.getFlowDocs(oMicroContent.getId(), getLoginUser()));
				oMicroContentAndFlowDocs.addMicroContentAndFlowDoc(oMicroContentAndFlowDoc);
			}
		}
		return oMicroContentAndFlowDocs;
	}
	
	private User getLoginUser(){
		// Read fresh on every call, so methods that call this several times ask the context each
		// time.
		return ContextHelper.getLoginUser();
	}
}
