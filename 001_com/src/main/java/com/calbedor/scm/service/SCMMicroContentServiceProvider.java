/*
 * Serves microblog posts to the web layer by reading ids, text and paging values from a
 * MethodContext, checking the login user's rights, and then handing off to a factory-made content
 * manager or the publish server singleton. Group-level reads check right 5 on an SCMGroup, and
 * account-level actions check right 44 on each Account. Saving and forwarding follow the same
 * sequence: store the post, submit it to a workflow when one is configured, then publish it now or
 * at a scheduled time. Every method gets the current user from ContextHelper, so it must run
 * inside a request that has a logged-in user.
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
import com.calbedor.cms.process.engine.FlowDocs;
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
 * 微博内容管理
 */
public class SCMMicroContentServiceProvider implements IGlueServiceProvider {

	/**
	 * Created by id through DreamFactory, so the class that runs depends on the factory's
	 * configuration. Most reads, saves and deletes go through this manager.
	 */
	private ISCMMicroContentMgr m_oSCMMicroContentMgr = null;
	
	/**
	 * Shared publish server that sends posts to accounts, either immediately or with a schedule
	 * map.
	 */
	private SCMMCPublishServer m_publishserver = null;

	public SCMMicroContentServiceProvider() {
		// Both collaborators are resolved once per provider instance and reused by every call.
		m_oSCMMicroContentMgr = (ISCMMicroContentMgr) DreamFactory
				.createObjectById("ISCMMicroContentMgr");
		m_publishserver = SCMMCPublishServer.getInstance();
	}

	@Override
	public void delete(MethodContext _oMethodContext) throws Throwable {
		String sObjectIds = _oMethodContext.getObjectIds();
		// Only ids the login user can load come back, so null entries are skipped below rather
		// than failing.
		SCMMicroContents oSCMMicroContents = SCMMicroContents.findByIds(
				getLoginUser(), sObjectIds);
		int nSize = oSCMMicroContents.size();
		for (int i = 0; i < nSize; i++) {
			SCMMicroContent oSCMMicroContent = (SCMMicroContent) oSCMMicroContents
					.getAt(i);
			if (oSCMMicroContent != null) {
				m_oSCMMicroContentMgr.delete(oSCMMicroContent);
			}
		}
	}

	public int queryFirstYear(MethodContext _oContext) throws Throwable {
		// Fallback year used when the manager returns no earliest post.
		int nFirstYear = 2012;
		//按照存储的最初一个微博对象计算创建时间的年，获取当前SCM用户使用时间中第一年,若没有，则为2012年
		SCMMicroContent oSCMMicroContent = m_oSCMMicroContentMgr.getTopOne();
		if (oSCMMicroContent!=null){
			// The year comes from the creation time of the post that getTopOne returns.
			nFirstYear = oSCMMicroContent.getCrTime().getYear();
		}
		return nFirstYear;
	}
	@Override
	public Object query(MethodContext _oContext) throws Throwable {
		int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
		SCMGroup oCurrSCMGroup = SCMGroup.findById(nSCMGroupId);

		if (oCurrSCMGroup == null) {
			throw new WCMException("指定的分组未找到！分组ID[" + nSCMGroupId + "]");
		}
		// Right 5 on the group is required before any posts in it are listed.
		if (!SCMAuthServer.hasRight(getLoginUser(), oCurrSCMGroup, 5)) {
			throw new WCMException("用户对当前指定的分组没有查看权限！User["
					+ getLoginUser().getName() + "]& SCMGroupId[" + nSCMGroupId
					+ "]");
		}
		// Posts are limited to the requested group, and any extra filter from the caller is then
		// merged in, so callers can narrow the result but not widen it past the group.
		WCMFilter oFilter = new WCMFilter("", "SCMGROUPID = ?", "");
		oFilter.addSearchValues(nSCMGroupId);
		oFilter.mergeWith(_oContext.getExtraWCMFilter());
		return m_oSCMMicroContentMgr.querySCMMicroContents(oFilter);
	}

	/**
	 * 保存微博
	 * @param _oContext
	 * @return
	 * @throws Throwable
	 */
	@Override
	public int save(MethodContext _oContext) throws Throwable {
		// A non-zero ObjectId selects the edit branch, which does not change the stored text or
		// accounts. It only reloads the post's accounts so the permission, workflow and publish
		// steps below run again.
		int nSCMMicroContentId = _oContext.getValue("ObjectId", 0);// 0代表新增
		User oCurrUser = getLoginUser(); // 登陆用户
		SCMMicroContent oSCMMicroContent = SCMMicroContent.createNewInstance();// 创建对象
		Accounts oAccounts = null;

		
		//以下是保存微博的代码
		
		if (nSCMMicroContentId != 0) {
			oSCMMicroContent = SCMMicroContent.findById(nSCMMicroContentId);
			// The post must be locked to read its account list, and the finally block releases the
			// lock even when the account lookup throws.
			oSCMMicroContent.validCanEditAndLock(oCurrUser);
			try {
				oAccounts = Accounts.findByIds(getLoginUser(),
						oSCMMicroContent.getPropertyAsString("PUBLISHACCOUNTIDS"));
			} finally {
				oSCMMicroContent.unlock();
			}
		} else {
			String sAccountIds = _oContext.getValue("AccountIds");
			oAccounts = Accounts.findByIds(getLoginUser(), sAccountIds);
			
			String sContent = _oContext.getValue("Content");
			// Length is measured after URLs are shortened, so a long link counts as its short
			// form. Over 280 characters after shortening is rejected.
			String sTempContent = CMyContentTranslate.microContentUrlShortLength(sContent);
			if(sTempContent.length()>280){
				throw new WCMException("输入的微博内容长度过长！最长140个字！");
			}
			if(CMyString.isEmpty(sTempContent)){
				throw new NullPointerException("输入的微博内容为空！");
			}
			// The request field is read as "Source", but the default is written under "SOURCE" so
			// the property copy below picks it up.
			String sSource = _oContext.getValue("Source");
			if (CMyString.isEmpty(sSource)) {
				sSource = "SCM";
				_oContext.setValue("SOURCE", sSource);// 发布源
			}
			// The chosen account ids and status 30 are put into the context so
			// setWCMObjectProperties stores them on the new post.
			_oContext.setValue("PUBLISHACCOUNTIDS", sAccountIds);

			_oContext.setValue("FlowStatus", 30);
			try {
				// These request keys are excluded from the property copy because they are not
				// columns of the post.
				String[] pLogicFields = { "ObjectId", "AccountIds" };
				oSCMMicroContent = (SCMMicroContent) WCMAJAXServiceHelper
						.setWCMObjectProperties(oCurrUser, _oContext,
								oSCMMicroContent, pLogicFields);
				oSCMMicroContent.setCrUser(oCurrUser);// 设置创建人
				oSCMMicroContent = m_oSCMMicroContentMgr.save(
						oSCMMicroContent, oAccounts, _oContext.getParams());
			} finally {
				// The manager's save may leave the post locked, so it is unlocked here whether or
				// not the save succeeded. A failed unlock is reported as a WCMException.
				if (oSCMMicroContent.isLocked()) {
					try {
						oSCMMicroContent.unlock();
					} catch (Exception e) {
						throw new WCMException("解除微博锁时失败");
					}
				}
			}
		}

		// This permission loop runs after the new post is stored, so an account without right 44
		// raises an exception before any workflow or publishing happens.
		int nSize = oAccounts.size();
		for (int i = 0; i < nSize; i++) {
			Account oAccount = (Account) oAccounts.getAt(i);
			if (oAccount != null
					&& !SCMAuthServer.hasRight(oCurrUser, oAccount,
							44)) {
				throw new WCMException("您没有权限使用指定的账号发布微博。[Account="
						+ oAccount.getAccountName() + "]");
			}
		}

		//走完了权限控制之后，进入发起审核流程,若在流程配置项中已经设置了审核，则走审核流程，否则，等同为无需审核
		String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", ""); 
		IFlowServer flowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
		IFlowContent flowContent = FlowContentFactory.makeFlowContent(oSCMMicroContent);
		
		// Review is used only when WORKFLOWS_FOR_SCM is non-empty and the post actually belongs to
		// a flow. In that case status 0 is saved after submission, and otherwise the post keeps
		// the status it already has.
		if(!CMyString.isEmpty(sWorkFlowIds) && flowContent.getOwnerFlow()!=null){
			FlowContext flowContext = new FlowContext(oCurrUser, flowContent);
			// Submission is refused up front if the next flow node has no reviewers.
			checkToUsers(flowContext);
			flowContext.setPostDesc("提交审核。");
			flowServer.submitTo(flowContext);		        		
			oSCMMicroContent.setStatus(0);
			oSCMMicroContent.save(oCurrUser); 
		}

		//然后再发布
		long lScheduleTime = 0;
		long lNowTimeNum = new Date().getTime();

		// 带有定时发布的使用定时发布接口
		String sCheduleTime = _oContext.getValue("ScheduleTime");
		if (!CMyString.isEmpty(sCheduleTime)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The schedule must match yyyy-MM-dd HH:mm:ss, or parse throws a ParseException and
			// nothing is published.
			Date dt = dateFormat.parse(sCheduleTime);
			lScheduleTime = dt.getTime();
		}
		// A schedule time that is already in the past falls through to immediate publishing, as
		// does a missing one.
		if (lScheduleTime != 0 && lNowTimeNum <= lScheduleTime) {
			HashMap<String, CMyDateTime> oScheduleTime = null;// 计划发布时间
			oScheduleTime = new HashMap<String, CMyDateTime>();
			// The publish server reads the planned time from the "ScheduleTime" key of this map.
			oScheduleTime.put("ScheduleTime",
					new CMyDateTime(lScheduleTime));
			m_publishserver.publish(oAccounts, oSCMMicroContent, oScheduleTime);
		} else {
			m_publishserver.publish(oAccounts, oSCMMicroContent, null);
		}
		// The return value is the id of the new or edited post.
		return oSCMMicroContent.getId();
	}

	/**
	 * Publishes an already stored post again, this time to a single account given by AccountId.
	 */
	public boolean repost(MethodContext _oContext) throws Throwable {
		int nSCMMicroContentId = _oContext.getValue("SCMMicroContentId", 0);
		int nAccountId = _oContext.getValue("AccountId", 0);
		User oCurrUser = getLoginUser();
		Account oAccount = Account.findById(nAccountId);
		// Wraps the single account in an Accounts list because the publish server only takes
		// lists.
		Accounts oAccounts = Accounts.createNewInstance(oCurrUser);
		oAccounts.addElement(oAccount);
		if (!SCMAuthServer.hasRight(oCurrUser, oAccount,
				44)) {
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
		}
		SCMMicroContent oSCMMicrocontent = SCMMicroContent
				.findById(nSCMMicroContentId);
		if (oSCMMicrocontent == null) {
			throw new WCMException("微博不存在！[ID=" + nSCMMicroContentId + "]");
		}
		if (oAccount == null) {
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		// No schedule map is passed, so the repost goes out immediately.
		m_publishserver.publish(oAccounts, oSCMMicrocontent, null);
		return true;
	}

	@Override
	public Object findById(MethodContext _oContext) throws Throwable {
		int nSCMMicroContentId = _oContext.getValue("ObjectId", 0);
		SCMMicroContent oSCMMicroContent = SCMMicroContent
				.findById(nSCMMicroContentId);
		if(oSCMMicroContent==null){
			// A missing id or an id of 0 ends in this exception rather than returning null.
			throw new WCMException("微博不存在！[ID=" + nSCMMicroContentId + "]");
		}
		return oSCMMicroContent;
	}
	/**
	 * 根据微博的ID 、和当前的账号，找到 MICROCONTENID一样的对象
	 * @param _oContext 含账号Id(AccountId)和微博Id(MicroContentId)
	 * @return
	 * @throws Exception 
	 */
	public Object findByMicroContentId(MethodContext _oContext)throws Exception{
		
		int nAccountID = _oContext.getValue("AccountId", 0);
		Account oCurrAccount = Account.findById(nAccountID);
		if(oCurrAccount==null){
			throw new NullPointerException("获取到的Account为空！AccountId："+nAccountID);
		}
		User oCurrUser = getLoginUser();
		// Reading a post from an account requires right 44 on that account, the same right as
		// publishing with it.
		if (!SCMAuthServer.hasRight(oCurrUser, oCurrAccount,
				44)) {
			throw new WCMException("您对该账号无操作权限！[ID=" + nAccountID + "]");
		}
		String sMicroContentId = _oContext.getValue("MicroContentId");
		
		// The id is the platform's string id for the post, not a local numeric id, and the result
		// is the SDK model rather than a stored row.
		com.calbedor.scm.sdk.model.MicroContent oMicroResult= m_oSCMMicroContentMgr.findById(oCurrAccount,sMicroContentId);
		return oMicroResult;
		
	}
	@Override
	public Object findByIds(MethodContext _oContext) throws Throwable {
		String sMicroContentIds = _oContext.getValue("ObjectIds");
		User oCurrUser = getLoginUser();
		if(CMyString.isEmpty(sMicroContentIds)){
			// An empty id list is rejected here instead of returning an empty collection.
			throw new WCMException("微博ID字符串为空！");
		}
		return SCMMicroContents.findByIds(oCurrUser, sMicroContentIds);
	}
	/**
	 * 根据微博ID 查找当前状态为已发布的账号对象
	 * @param _oContext 
	 * @return
	 * @throws Throwable 
	 */
	public Accounts findPostedAccounts(MethodContext _oContext) throws Throwable{
		int nSCMMicroContentId = _oContext.getValue("SCMMicroContentId", 0);
		SCMMicroContent oSCMMicroContent = SCMMicroContent.findById(nSCMMicroContentId);
		
		if (oSCMMicroContent == null) {
			throw new WCMException("微博不存在！[ID=" + nSCMMicroContentId + "]");
		}
		// The manager decides which accounts count as posted for this post.
		return m_oSCMMicroContentMgr.findPostedAccounts(oSCMMicroContent);
	}
	
	/**
	 * Builds a map from account id to the live post fetched for that account. Accounts with no
	 * link row, or whose post lookup returns null, are left out of the map.
	 */
	public HashMap<Integer,MicroContent> findPostedMicroContents(MethodContext _oContext) throws Throwable{
		Accounts oPostedAccounts = findPostedAccounts(_oContext);
		HashMap oResult = new HashMap<Integer,MicroContent>();
		MicroContent oCurrResult = null;
		int nSCMMicroContentId = _oContext.getValue("SCMMicroContentId", 0);
		for(int i=0;i<oPostedAccounts.size();i++){
			Account oCurrAccount = (Account)oPostedAccounts.getAt(i);
			if(oCurrAccount!=null){
				int nCurrAccountId = oCurrAccount.getId();
				// Looks up the link row between this account and the local post to get the
				// platform-side MicroContentID.
				WCMFilter oFilter = new WCMFilter("", "ACCOUNTID = ? AND SCMMicroContentID = ?", "","MicroContentID");
				oFilter.addSearchValues(nCurrAccountId);
				oFilter.addSearchValues(nSCMMicroContentId);
				AccountMicroContents oCurrAccountMicroContents = AccountMicroContents.openWCMObjs(
						ContextHelper.getLoginUser(), oFilter);
				// Only the first matching link row is used. getAt(0) gives null when there is
				// none, and the null check below handles that.
				AccountMicroContent oCurrAccountMicroContent = (AccountMicroContent) oCurrAccountMicroContents.getAt(0);
				if(oCurrAccountMicroContent!=null){
					String sMicroContentId = oCurrAccountMicroContent.getMicroContentId();
					oCurrResult = null;
					oCurrResult = m_oSCMMicroContentMgr.findById(oCurrAccount,sMicroContentId);
					if(oCurrResult!=null){
						oResult.put(nCurrAccountId, oCurrResult);
					}
				}
			}
		}
		return oResult;
	}
	public boolean destroyMicroContent(MethodContext oContext) throws Throwable{
		String sMicroContentId = oContext.getValue("MicroContentId");
		int nAccountId = oContext.getValue("AccountId",0);
		Account oAccount = Account.findById(nAccountId);
		if(oAccount==null){
			throw new WCMException("账号不存在！["+nAccountId+"]");
		}
		User oCurrUser = getLoginUser();
		// Deleting a post from the platform needs right 44 on the account that owns it.
		if (!SCMAuthServer.hasRight(oCurrUser, oAccount,
				44)) {
			throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId + "]");
		}
		m_oSCMMicroContentMgr.delete(oAccount,sMicroContentId);
		return true;
	}

	/**
	 * 转发微博(仿发布微博形式)
	 * @param _oContext
	 * @return
	 * @throws Throwable 
	 */
	public boolean forwardMicroContent(MethodContext _oContext) throws Throwable {		
		//解析传入的参数
		String sAccountIds = _oContext.getValue("AccountIds");
		String sContent = _oContext.getValue("Content");
		// Unlike save, the length is checked on the raw text without URL shortening, and before
		// the empty check. Empty text becomes the default forward message.
		if(sContent.length()>280){
			throw new WCMException("输入的微博内容长度过长！最长140个字！");
		}
		if(CMyString.isEmpty(sContent)){
			sContent = "转发微博";
		}
		User oCurrUser = getLoginUser(); // 登陆用户		
		
		//以下是保存微博的代码			
		String sErrorMsg = "";
        Accounts oAccounts = Accounts.findByIds(oCurrUser, sAccountIds);
        sAccountIds = "";
        // Accounts without right 44 are removed from the list, and a failed rights check counts as
        // no right. After each removal, j and nSize are stepped back so the element that moves
        // into slot j is checked next.
        for (int j = 0, nSize = oAccounts.size(); j < nSize; j++) {
            Account oAccount = (Account) oAccounts.getAt(j);
            if (oAccount != null) {          
                boolean hasRight = false;
                try {
                    hasRight = SCMAuthServer.hasRight(oCurrUser,
                            oAccount, 44);
                } catch (Exception e) {
                }
                if (!hasRight) {
                	oAccounts.remove(oAccount, false);
                	j--;
                	nSize--;
                    // Names of refused accounts are collected and reported only at the very end,
                    // after the permitted accounts have already been published to.
                    sErrorMsg += oAccount.getAccountName() + ",";
                }else{
                	// Builds a comma-terminated id list. For example, permitted ids 3 and 7 give
                	// "3,7,", and the substring below trims it to "3,7".
                	sAccountIds += oAccount.getId() + ",";
                }
            }
        }
        //获取转发的微博ID
        String sMicroContentId = _oContext.getValue("MicroContentId");
		// With no SCMGroupId given, the forward is stored in group 1.
		int nSCMGroupId = _oContext.getValue("SCMGroupId", 1);
        SCMMicroContent oSCMMicroContent = SCMMicroContent.createNewInstance();// 创建对象
        oSCMMicroContent.setContent(sContent);
        oSCMMicroContent.setIsRetweeted(true);//标定为转发型微博
        oSCMMicroContent.setRetweetedID(sMicroContentId);//设置转发微博ID
        oSCMMicroContent.setGroupId(nSCMGroupId);
        // The source is read here from lower-case "source", unlike save, which reads "Source".
        String sSource = _oContext.getValue("source");
        if (CMyString.isEmpty(sSource)) {
			sSource = "SCM";			
		}
        oSCMMicroContent.setSource(sSource);
		oSCMMicroContent.setPublishAccountIds(sAccountIds.substring(0, sAccountIds.length() - 1));

        // The forward is saved with status 30 first so it has an id for the workflow, the publish
        // step and the retweet records.
        oSCMMicroContent.setStatus(30);
        oSCMMicroContent.save(oCurrUser);

		//走完了权限控制之后，进入发起审核流程,若在流程配置项中已经设置了审核，则走审核流程，否则，等同为无需审核
		String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", ""); 
		IFlowServer flowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
		IFlowContent flowContent = FlowContentFactory.makeFlowContent(oSCMMicroContent);
		// The review rule is the same as in save: submit only when a workflow is configured and
		// the post has an owning flow.
		if(!CMyString.isEmpty(sWorkFlowIds) && flowContent.getOwnerFlow()!=null){
			FlowContext flowContext = new FlowContext(oCurrUser, flowContent);
			checkToUsers(flowContext);
			flowContext.setPostDesc("提交审核！");
			flowServer.submitTo(flowContext);	
			oSCMMicroContent.setStatus(0);
			oSCMMicroContent.save(oCurrUser); 
		}

		//然后再发布
		long lScheduleTime = 0;
		long lNowTimeNum = new Date().getTime();

		// 带有定时发布的使用定时发布接口
		String sCheduleTime = _oContext.getValue("ScheduleTime");
		if (!CMyString.isEmpty(sCheduleTime)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			java.util.Date dt = dateFormat.parse(sCheduleTime);
			lScheduleTime = dt.getTime();
		}
		// Same schedule rule as save: a future time is passed to the publish server, and anything
		// else publishes now.
		if (lScheduleTime != 0 && lNowTimeNum <= lScheduleTime) {
			HashMap<String, CMyDateTime> oScheduleTime = null;// 计划发布时间
			oScheduleTime = new HashMap<String, CMyDateTime>();
			oScheduleTime.put("ScheduleTime",
					new CMyDateTime(lScheduleTime));
			m_publishserver.publish(oAccounts, oSCMMicroContent, oScheduleTime);
		} else {
			m_publishserver.publish(oAccounts, oSCMMicroContent, null);
		}
		//将转发的微博写入RetweededMC表中

        String sRetweetMCs = "";
		for (int i = 0; i < oAccounts.size(); i++) {
			try {
				// Records the link between each remaining account, the new local post and the
				// forwarded platform id. A failure for one account does not stop the others.
				m_oSCMMicroContentMgr.saveRetweededMC((Account) oAccounts
						.getAt(i), oSCMMicroContent.getId(), sMicroContentId,
						null);
			} catch (Exception e) {
				sRetweetMCs += ((Account) oAccounts.getAt(i)).getAccountName()
						+ "：保存转发微博内容异常！\n";
			}
		}
		if(!CMyString.isEmpty(sErrorMsg)){
			// Thrown after publishing, so the caller gets an error even though the permitted
			// accounts did forward the post.
			throw new WCMException("您没有权限使用指定的账号发布微博。[Account="
					+ sErrorMsg.substring(0,sErrorMsg.length()) + "]");
		}		
		return true;	
	}
	
	/**
	 * 检查工作流下一节点是否设置了审核人员
	 * 
	 * @param _oFlowContext
	 * @throws WCMException
	 */
	private void checkToUsers(FlowContext _oFlowContext) throws WCMException {
		// Checks the flow's next node and asks for its operator users. A null or empty result
		// means nobody could review the post, so submission is blocked.
		Users oOperusers = _oFlowContext.getNextNode().getOperUsers(null, true);
		if ((oOperusers != null) && (oOperusers.size() != 0)) {

		} else{
			throw new WCMException("工作流的第一个节点上未设置审核人员！请您尽快联系管理员解决后方可提交微博审核！");
		}
	}
	/**
	 * 查询指定账号的微博时间线
	 * 
	 * @param _oContext
	 * @return
	 * @throws Throwable
	 */	
	public MicroContentWrapper queryUserTimeline(MethodContext _oContext)
			throws Throwable {
		// Page index starts at 1 with size 10 by default. Account id 0 usually finds no account
		// and raises the not-found error.
		int nAccountId = _oContext.getValue("AccountId", 0);
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		Account oUserAccount = Account.findById(nAccountId);
		if (oUserAccount == null) {
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		User oCurrUser = getLoginUser();
		if (!SCMAuthServer.hasRight(oCurrUser, oUserAccount,
				44)) {
			throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId + "]");
		}
		// Request params are passed through to the manager, so extra timeline options come
		// straight from the caller.
		return m_oSCMMicroContentMgr.queryUserTimeline(oUserAccount,
				nPageIndex, nPageSize, _oContext.getParams());
	}
	public MicroContentWrapper queryUserTimelineByType(MethodContext _oContext)
	throws Throwable {
		int nAccountId = _oContext.getValue("AccountId", 0);
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		// Type defaults to 0. Its meaning is up to the manager's queryUserTimelineByType.
		int nType = _oContext.getValue("Type", 0);
		Account oUserAccount = Account.findById(nAccountId);
		if (oUserAccount == null) {
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		User oCurrUser = getLoginUser();
		if (!SCMAuthServer.hasRight(oCurrUser, oUserAccount,
				44)) {
			throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId + "]");
		}
		return m_oSCMMicroContentMgr.queryUserTimelineByType(oUserAccount,
				nType, nPageIndex, nPageSize, _oContext.getParams());
	}
	/**
	 * Same checks as the user timeline, but returns the timeline of posts the account sees rather
	 * than its own posts.
	 */
	public MicroContentWrapper queryHomeTimeline(MethodContext _oContext)
	throws Throwable {
		int nAccountId = _oContext.getValue("AccountId", 0);
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		Account oHomeAccount = Account.findById(nAccountId);
		if (oHomeAccount == null) {
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		User oCurrUser = getLoginUser();
		if (!SCMAuthServer.hasRight(oCurrUser, oHomeAccount,
				44)) {
			throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId + "]");
		}
		return m_oSCMMicroContentMgr.queryHomeTimeline(oHomeAccount,
				nPageIndex, nPageSize, _oContext.getParams());
	}

	/**
	 * 查询@属于登陆用户的微博内容	  
	 *
	 */
	public MicroContentWrapper queryMentions(MethodContext _oContext)
	throws Throwable {
		int nAccountId = _oContext.getValue("AccountId", 0);
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		Account oAccount = Account.findById(nAccountId);
		if (oAccount == null) {
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		User oCurrUser = getLoginUser();
		if (!SCMAuthServer.hasRight(oCurrUser, oAccount,
				44)) {
			throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId + "]");
		}
		return m_oSCMMicroContentMgr.queryMentions(oAccount,
				nPageIndex, nPageSize, _oContext.getParams());
	}
	/**
	 * Stores the document field list as the SCMPublishFields property on each channel whose id is
	 * listed in SiteIds.
	 */
	public void setDocumentPublishFieldsForWCM(MethodContext _oContext) throws WCMException{
		String sSiteIds = _oContext.getValue("SiteIds");
		if(sSiteIds.length()==0){
			throw new NullPointerException("指定的站点ID为空！");
		}
		String sDocumentFields = _oContext.getValue("DocumentFields");
		// Both the site id list and the field list must be non-empty. An absent value reaches
		// length() as null and throws too.
		if(sSiteIds.length()==0 || sDocumentFields.length()==0){
			throw new NullPointerException("指定的文档字段为空！");
		}
		String[] pSiteId = sSiteIds.split(",");
		for(int i=0;i<pSiteId.length;i++){
			// Each comma-separated part must be a plain integer, or Integer.valueOf throws a
			// NumberFormatException and stops the loop partway.
			int nSiteId = Integer.valueOf(pSiteId[i]);
			Channel oCurrChannel = Channel.findById(nSiteId);
			// Channels that do not exist or that the user cannot edit are skipped silently.
			if(oCurrChannel!=null && oCurrChannel.canEdit(getLoginUser())){
				try{
					oCurrChannel.validCanEditAndLock(getLoginUser());
					oCurrChannel.setPropertyWithString("SCMPublishFields", sDocumentFields);
					oCurrChannel.save();
				}catch (WCMException e) {
					// A WCMException on one channel is printed and its lock released, and the loop
					// moves on to the next site.
					e.printStackTrace();
					oCurrChannel.unlock();
				}
			}
		}
	}
	
	/**
	 * 分页查询分组内的微博消息及其流程信息
	 */
	public SCMMicroContentAndFlowDocs queryMCAndFlow(MethodContext _oContext)
	throws Throwable {

		// 先获取相应的组的微博消息对象
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		
		int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
		SCMGroup oCurrSCMGroup = SCMGroup.findById(nSCMGroupId);

		if (oCurrSCMGroup == null) {
			throw new WCMException("指定的分组未找到！分组ID[" + nSCMGroupId + "]");
		}
		if (!SCMAuthServer.hasRight(getLoginUser(), oCurrSCMGroup, 5)) {
			throw new WCMException("用户对当前指定的分组没有查看权限！User["
					+ getLoginUser().getName() + "]& SCMGroupId[" + nSCMGroupId
					+ "]");
		}
		WCMFilter oFilter = new WCMFilter("", "SCMGROUPID = ?", "");
		oFilter.addSearchValues(nSCMGroupId);
		oFilter.mergeWith(_oContext.getExtraWCMFilter());
		// The whole group is loaded and then paged in memory, so the page size affects only what
		// is returned, not the query.
		SCMMicroContents sSCMMCs = m_oSCMMicroContentMgr.querySCMMicroContents(oFilter);
        int nTotalNum = sSCMMCs.size();
        // 计算总的页码数
        int nPageCount = (nTotalNum % nPageSize == 0) ? (nTotalNum / nPageSize) : (nTotalNum / nPageSize + 1);
        // CPager works out the item range for the requested page from the total count and page
        // size.
        CPager currPager = new CPager(nPageSize);
        currPager.setCurrentPageIndex(nPageIndex);
        currPager.setItemCount(nTotalNum);
        
        SCMMicroContentAndFlowDocs oSCMMicroContentAndFlowDocs = new SCMMicroContentAndFlowDocs();
        SCMMicroContent tsc = null;

        // 下面循环获取微博消息和流程信息对象
        for (int i = currPager.getFirstItemIndex() - 1; i < currPager.getLastItemIndex(); i++) {
        	SCMMicroContentAndFlowDoc oSCMMicroContentAndFlowDoc = null;
            tsc = (SCMMicroContent) sSCMMCs.getAt(i);
            if (tsc != null) {
                oSCMMicroContentAndFlowDoc = new SCMMicroContentAndFlowDoc();
                oSCMMicroContentAndFlowDoc.setoSCMMicroContent(tsc);
                // Each post on the page is paired with its flow documents, which are looked up
                // separately for every post.
                FlowDocs oFlowDocs = SCMMicroContent.getFlowDocs(tsc.getId(),getLoginUser());
                oSCMMicroContentAndFlowDoc.setoFlowDocs(oFlowDocs);
                oSCMMicroContentAndFlowDocs.addMicroContentAndFlowDoc(oSCMMicroContentAndFlowDoc);
            }
        }
        return oSCMMicroContentAndFlowDocs;
        
}

	/**
	 * Single source of the current user for every permission check and lookup in this provider.
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
