/*
 * Manages micro-blog posts by linking local SCM records to the copies posted on each account's
 * remote platform. queryMicroContentMgrByAccount builds an OAuth object from an account and gets a
 * platform-specific IMicroContentMgr from PlatformFactory, and every remote call goes through it.
 * For publishing, save stores the SCM record and createMicroContent posts it to each account,
 * writing an AccountMicroContent row that links the account, the SCM id and the remote post id.
 * Deletion runs the other way: the SCM-level delete walks those link rows and calls the
 * per-account delete, which removes the remote post and then clears local rows keyed by the remote
 * id. Read methods pass caller parameters to the platform manager wrapped in ExtraParams.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.AccountMicroContent;
import com.calbedor.scm.persistent.AccountMicroContents;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.persistent.SCMRetweededMC;
import com.calbedor.scm.persistent.SCMRetweededMCs;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.stat.MicroContentStatDatas;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * SCM微内容接口的实现
 *
 */
public class SCMMicroContentMgr implements ISCMMicroContentMgr {

	/**
	 * Only findById uses this logger, for remote lookup failures other than the "already deleted"
	 * message.
	 */
	private static Logger logger = Logger.getLogger(SCMMicroContentMgr.class);
	
	/**
	 * 删除对应的SCM微内容对象，同事删除相关的表XWCMACCOUNTMICROCONTENT中的信息
	 */
	@Override
	public boolean delete(SCMMicroContent _oSCMMicroContent) throws Exception {
		// The check runs first because getCrUser below would fail on a null record.
		if(_oSCMMicroContent == null){
			throw new Exception("指定的要删除的SCM微博数据不存在!");
		}
		// The creator, not the login user, scopes every query and delete in this method; the
		// per-account delete called below uses the login user instead.
		User oUser = _oSCMMicroContent.getCrUser();
		//查询到所有微内容相关信息
		String sWhere = "SCMMICROCONTENTID = ?";
		WCMFilter oFilter = new WCMFilter("",sWhere,"");
		int nSCMMicroContentId = _oSCMMicroContent.getId();
		oFilter.addSearchValues(nSCMMicroContentId);
		// Each link row is resolved to its account and removed through delete(Account, String). If
		// Account.findById gives null, that method skips the remote call and clears only local
		// data. An exception from one account ends the loop, so the flow documents, publish tasks
		// and the record itself are then left in place.
		AccountMicroContents oAccountMCs = AccountMicroContents.openWCMObjs(oUser, oFilter);
		if(oAccountMCs!=null && oAccountMCs.size()>0){
			int nSize = oAccountMCs.size();
			for(int i=0;i<nSize;i++){
				AccountMicroContent tempAccountMC = (AccountMicroContent) oAccountMCs.getAt(i);
				if(tempAccountMC!=null){
					Account oAccount = Account.findById(tempAccountMC.getAccountId());
					this.delete(oAccount, tempAccountMC.getMicroContentId());
				}
			}
		}
		//删除流程文档
		int nContentType = 1844552626;
		// Flow documents are matched on object type and this record's id; the sort order does not
		// change what removeAll deletes.
		WCMFilter oFlowDocFilter = new WCMFilter("", "ObjType=? and ObjId=?", "PostTime desc, FlowDocId desc");
		oFlowDocFilter.addSearchValues(nContentType);
		oFlowDocFilter.addSearchValues(_oSCMMicroContent.getId());
		FlowDocs oFlowDocsResult = FlowDocs.openWCMObjs(oUser, oFlowDocFilter);
		if(oFlowDocsResult!=null && oFlowDocsResult.size()>0){
			oFlowDocsResult.removeAll(true);
		}
		//删除发布队列中的相关任务
		oFilter = new WCMFilter("","SCMMCID = ?","");
		oFilter.addSearchValues(nSCMMicroContentId);
		SCMMCPublishTasks oPublishingTasks = SCMMCPublishTasks.openWCMObjs(oUser, oFilter);
		if(oPublishingTasks!=null && oPublishingTasks.size()>0){
			oPublishingTasks.removeAll(true);
		}
		//删除SCM微内容
		_oSCMMicroContent.delete(oUser);
		
		return true;
	}
	/**
	 * 删除相关的表XWCMACCOUNTMICROCONTENT中的信息
	 */
	@Override
	public boolean delete(Account _oAccount, String _sMicroContentId) throws Exception {
		// An empty remote id is rejected before any lookup or deletion.
		if(CMyString.isEmpty(_sMicroContentId)){
			throw new Exception("要删除的微博的Id为空！");
		}
		
		User oUser = ContextHelper.getLoginUser();
		// A null account or an account with status -1 takes a local-only path: related rows are
		// cleared, nothing is sent to the platform, and the result is true.
		if(_oAccount == null || _oAccount.getStatus()==-1){
			deleteReleatedMCInfo(oUser,_sMicroContentId);
			
			return true;
		}
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		
		try {
			// The finally block runs on every path. Example: if the platform answers with the
			// "already deleted" message, true is returned and local rows are still cleared; any
			// other error is rethrown only after the same cleanup.
			oMicroContentMgr.destroyMicroContent(_sMicroContentId);
		} catch (Exception _oException) {
			if(_oException.getMessage().indexOf("微博或评论已被删除！")>=0){
				return true;
			}
			throw _oException;
		}finally{
			//清空内容，微博转发，微博统计
			deleteReleatedMCInfo(oUser,_sMicroContentId);
		}

		return true;
	}
	
	/**
	 * 清除与微博相关的所有数据
	 * @param _oUser xwcmuser对象
	 * @param _oMicroContentId 微博id
	 * @throws Exception
	 */
	private void deleteReleatedMCInfo(User _oUser,String _oMicroContentId) throws Exception{

		// Removes every local trace of one remote post: link rows, retweet snapshots and stat
		// rows. The caller's user scopes each query.
		String sWhere = "MICROCONTENTID = ?";
		WCMFilter oFilter = new WCMFilter("",sWhere,"");
		oFilter.addSearchValues(_oMicroContentId);
		AccountMicroContents oAccountMCs = AccountMicroContents.openWCMObjs(_oUser, oFilter);
		int nSize = oAccountMCs.size();
		AccountMicroContent oAccountMicroContent = null;
		if(nSize!=0){
			oAccountMicroContent = (AccountMicroContent)oAccountMCs.getAt(0);
		}
		oAccountMCs.removeAll();
		
		// The condition matches snapshots of this post and snapshots that name it as their
		// original, so the same id is bound to both placeholders.
		WCMFilter aFilter = new WCMFilter("","MCID = ? OR ORIGINALMCID = ?","");
		aFilter.addSearchValues(_oMicroContentId);
		aFilter.addSearchValues(_oMicroContentId);
		SCMRetweededMCs oSCMRetweededMCs = SCMRetweededMCs.openWCMObjs(_oUser, aFilter);
		if(oSCMRetweededMCs!=null){
			oSCMRetweededMCs.removeAll();
		}
		
		// The stat table is queried with the same MICROCONTENTID filter that was used for the link
		// rows.
		MicroContentStatDatas oMCStatDatas = MicroContentStatDatas.openWCMObjs(_oUser, oFilter);
		if(oMCStatDatas!=null){
			oMCStatDatas.removeAll();
		}
	}
	
	/**
	 * 根据查询到的微博的Id进行查询，
	 */
	@Override
	public MicroContent findById(Account _oAccount, String _sMicroContentId)throws Exception {
		// An empty id throws. Every remote failure returns null, so callers cannot tell a missing
		// post from an error. Only the "already deleted" message also triggers local cleanup;
		// other errors are just logged.
		if(CMyString.isEmpty(_sMicroContentId)){
			throw new Exception("要获取的微博的Id为空！");
		}
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		MicroContent oMicroContent = null;
		try{
			oMicroContent = oMicroContentMgr.findById(_sMicroContentId);
		}catch(Exception e){
			if(e.getMessage().indexOf("微博或评论已被删除！")>=0){
				deleteReleatedMCInfo(ContextHelper.getLoginUser(),_sMicroContentId);
			}else{
				logger.error("SCMMicroContentMgr.findById异常", e);
			}
			
			return null;
		}

		return oMicroContent;
	}
	
	/**
	 * 查询首页最新的微博列表
	 */
	@Override
	public MicroContentWrapper queryHomeTimeline(Account _oAccount,int _nPageIndex,int _nPageSize, Map _oExtraParams) throws Exception {
		// A null map becomes a null ExtraParams, which is passed on to the platform manager
		// unchanged.
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		ExtraParams oExtraParams = getExtraParams(_oExtraParams);
		MicroContentWrapper oMicroContentWrapper = oMicroContentMgr.getHomeTimeline(_nPageIndex, _nPageSize, oExtraParams);
		
		return oMicroContentWrapper;
	}

	/**
	 * 查询@提到当前用户的最新的微博列表
	 */
	@Override
	public MicroContentWrapper queryMentions(Account _oAccount,int _nPageIndex, int _nPageSize, Map _oExtraParams)throws Exception {
		// Paging arguments and parameters go to the platform's mentions query unchanged.
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		ExtraParams oExtraParams = getExtraParams(_oExtraParams);
		MicroContentWrapper oMicroContentWrapper = oMicroContentMgr.getMentions(_nPageIndex, _nPageSize, oExtraParams);
		
		return oMicroContentWrapper;
	}

	@Override
	public MicroContentWrapper queryUserTimeline(Account _oAccount,int _nPageIndex, int _nPageSize, Map _oExtraParams)throws Exception {
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		ExtraParams oExtraParams = getExtraParams(_oExtraParams);
		// UserId is set from the account's uid after the caller's map has been copied in, so the
		// timeline is the account's own.
		String sUid = _oAccount.getUId();
		oExtraParams.setParam("UserId", sUid);
		MicroContentWrapper oMicroContentWrapper = oMicroContentMgr.getUserTimeline(_nPageIndex, _nPageSize, oExtraParams);
		
		return oMicroContentWrapper;
	}


	@Override
	public MicroContentWrapper queryUserTimelineByType(Account _oAccount, int _nType,int _nPageIndex, int _nPageSize, Map _oExtraParams)throws Exception {
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		ExtraParams oExtraParams = getExtraParams(_oExtraParams);
		String sUid = _oAccount.getUId();
		oExtraParams.setParam("UserId", sUid);
		// _nType is passed to the platform unchanged; this method does not interpret it.
		MicroContentWrapper oMicroContentWrapper = oMicroContentMgr.getUserTimelineByType(_nType, _nPageIndex, _nPageSize, oExtraParams);
		
		return oMicroContentWrapper;
	}

	@Override
	public SCMMicroContents querySCMMicroContents(WCMFilter _oFilter)throws Exception {
		// The caller's filter runs under the current login user, not the record's creator.
		return SCMMicroContents.openWCMObjs(ContextHelper.getLoginUser(), _oFilter);
	}

	/**
	 * 转发
	 */
	@Override
	public boolean forwardMicroContent(Accounts _oAccounts, String _sContent, String _sMicroContentId, Map _oExtraParams)throws Exception {
		// Reposts to every account in turn. Each account has three separate try blocks, so a
		// failure in one step or one account does not stop the others.
		if(CMyString.isEmpty(_sMicroContentId)){
			throw new Exception("要转发的微博的Id为空！");
		}
		// The map must hold an Integer under SCMMicroContentID; if the key is missing, unboxing
		// throws NullPointerException before anything is posted.
		int nSCMMCID = (Integer) _oExtraParams.get("SCMMicroContentID");
		SCMMicroContent oTarget = SCMMicroContent.findById(nSCMMCID);

		if (oTarget == null)
		{
			throw new Exception("未查找到相关SCM微博记录，不能进行微博的转发！");
		}
		String sAccountNames = "";
		String sAccountMicroContents = "";
		String sRetweetMCs = "";
		for(int i=0;i<_oAccounts.size();i++){
			Account oCurrAccount = (Account)_oAccounts.getAt(i);
			IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(oCurrAccount);
			ExtraParams oExtraParams = getExtraParams(_oExtraParams);
			MicroContent oMicroContent = null;
			//有错误信息要收集回来
			try{
				oMicroContent = oMicroContentMgr.repostMicroContent(_sContent, _sMicroContentId, oExtraParams);
			}catch(Exception e){
				// Messages build up one line per failing account. Example: if only account A fails
				// with "x", this holds "A:x\n".
				sAccountNames += oCurrAccount.getAccountName() + ":" + e.getMessage() + "\n";
			}
			
			// When the repost threw, oMicroContent is still null, so building the link row fails
			// and the error is caught in the block below.
			AccountMicroContent oAccountMicroContent = null;
			
			try{
				oAccountMicroContent = createAccountMicroContent(oCurrAccount.getId(),nSCMMCID,oMicroContent);
				oAccountMicroContent.setIsRetweeted(true);
				// The link row is marked retweeted and saved under the target record's creator.
				oAccountMicroContent.save(oTarget.getCrUser());
			}catch(Exception e){
				sAccountMicroContents += oCurrAccount.getAccountName() + ":保存数据库异常！\n";
			}
			
			try{
				// The snapshot gets the raw map rather than the ExtraParams built above.
				saveRetweededMC(oCurrAccount,nSCMMCID,_sMicroContentId,_oExtraParams);
			}catch(Exception e){
				sRetweetMCs += oCurrAccount.getAccountName() + "：保存转发微博内容异常！\n";
			}
		}
		
		if(!CMyString.isEmpty(sAccountNames)){
			// The trailing newline is cut, so "A:x\n" becomes "A:x". Only the repost messages
			// reach the caller in this exception.
			String sErrorMsg = sAccountNames.substring(0,sAccountNames.length()-1);
			throw new WCMException(sErrorMsg);
		}
		
		return true;
	}
	
	/**
	 * 保存被转发的微博内容
	 */
	@Override
	public void saveRetweededMC(Account _oAccount,int _nSCMMCId,String _sMicroContentId,Map _oExtraParams) throws Exception
	{
		// Stores a local snapshot of the post that was reposted, under the system user.
		if(_oAccount == null){
			throw new Exception("转发微博的账号为空！");
		}
		
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(_oAccount);
		MicroContent oMicroContent = oMicroContentMgr.findById(_sMicroContentId);
		if(oMicroContent == null){
			throw new Exception("被转发的微博为空！");
		}
		SCMRetweededMC oRetweededMC = SCMRetweededMC.createNewInstance();
		//设置被转发微博的信息
		if(oMicroContent.isRetweeted()){
			oMicroContent = oMicroContent.getRetweetedMicroContent();
			oRetweededMC.setOriginalMCId(oMicroContent.getId());
		}
		oRetweededMC.setContent(oMicroContent.getContent());
		oRetweededMC.setMCId(_sMicroContentId);
		oRetweededMC.setSCMMCId(_nSCMMCId);
		
		CMyDateTime oDate = new CMyDateTime();
		// The platform's create date is copied into a CMyDateTime before it is stored.
		oDate.setDateTime(oMicroContent.getCreateDate());
		oRetweededMC.setCreateDate(oDate);
		
		MicroUser oMicroUser = oMicroContent.getUser();
		if(oMicroUser!=null){
			oRetweededMC.setAccountNickName(oMicroUser.getName());
		}
		
		oRetweededMC.setThumbnailPics(oMicroContent.getThumbnailPics());
		oRetweededMC.setBmiddlePics(oMicroContent.getBmiddlePics());
		oRetweededMC.setOriginalPics(oMicroContent.getOriginalPics());
		oRetweededMC.setSource(oMicroContent.getSource());
		oRetweededMC.save(User.getSystem());
	}

	@Override
	public SCMMicroContent getTopOne() throws Exception 
	{
		SCMMicroContent oMicroContent = null;
		// Ordering and limit are left to WCMFilter's own arguments here.
		WCMFilter oFilter = new WCMFilter("", "", "CRTIME" , "CRTIME", 1);
		User loginUser = ContextHelper.getLoginUser();
		SCMMicroContents oTarget = SCMMicroContents.openWCMObjs(loginUser, oFilter);
		if (oTarget==null || oTarget.size()==0)
		{
			return null;
		}
		
		// The first non-null entry is returned; an empty result gives null.
		for (int i=0; i<oTarget.size(); i++)
		{
			SCMMicroContent oTempSCMMicroContent = (SCMMicroContent)oTarget.getAt(i);
			if (oTempSCMMicroContent!=null)
			{
				oMicroContent = oTempSCMMicroContent;
				break;
			}
		}
		
		return oMicroContent;
	}
	
	@Override
	public SCMMicroContent save(SCMMicroContent _oMicroContent,Accounts _oAccounts,Map _oExtraParams) throws Exception
	{
		// Both checks must pass, but only the record itself is stored here; posting to the
		// accounts is done by createMicroContent.
		if(_oMicroContent == null ){
			throw new Exception("要发布的微博为空！");
		}
		if(_oAccounts==null || _oAccounts.size()==0){
			throw new Exception("要发布到的账号为空！");
		}
		User oUser = _oMicroContent.getCrUser();
		_oMicroContent.save(oUser);
		
		return _oMicroContent;
	}

	/**
	 * 发布
	 */
	@Override
	public void createMicroContent(Accounts _oAccounts, SCMMicroContent _oMicroContent,Map _oExtraParams) throws Exception {
		String sContent = _oMicroContent.getContent();
		String sPicPaths = _oMicroContent.getPicture();
		String sPicPath = "";
		StringBuffer sBufPicPaths= new StringBuffer();
		boolean bWithPic = false;//发布微博附带图片的标记
		//由这些图片资源转换成绝对的图片资源
		if(!CMyString.isEmpty(sPicPaths)){
			String[] sPicPathArray = sPicPaths.split(",");
			for(int i=0;i<sPicPathArray.length;i++){
				sPicPath = sPicPathArray[i];
				sPicPath = FilesMan.getFilesMan().mapFilePath(sPicPath, 0)	+ sPicPath;
				//确定该图片路径下面是否真的有图片文件
				if(!CMyFile.fileExists(sPicPath)){
					// A missing file stops the whole publish before any account is posted to.
					throw new NullPointerException("指定的图片找不到，图片路径为["+sPicPath+"]");
				}
				sBufPicPaths.append(sPicPath);
				// The separator goes only between entries, so the joined string has no trailing
				// comma.
				if(sPicPathArray.length-1!=i){
					sBufPicPaths.append(",");
				}
			}
			bWithPic = true;
		}
		// One ExtraParams object is shared by every account in the loop.
		ExtraParams oExtraParams = getExtraParams(_oExtraParams);
		int nSCMMicroContentId = _oMicroContent.getId();
		User oUser = _oMicroContent.getCrUser();
		int nSize = _oAccounts.size();
		for(int i=0;i<nSize;i++){
			Account oAccount = (Account)_oAccounts.getAt(i);
			// Null entries in the account list are skipped without error.
			if(oAccount==null)
				continue;
			IMicroContentMgr oMicroContentMgr = queryMicroContentMgrByAccount(oAccount);
			MicroContent oMicroContent = null;
			if(bWithPic){
				oMicroContent = oMicroContentMgr.createMicroContent(sContent, sBufPicPaths.toString(), oExtraParams);
			}else{
				oMicroContent = oMicroContentMgr.createMicroContent(sContent, oExtraParams);
			}
			// Each post is linked to the SCM record's id. If one account fails, the method throws,
			// and link rows already saved for earlier accounts stay in place.
			AccountMicroContent oAccountMicroContent = createAccountMicroContent(oAccount.getId(),nSCMMicroContentId,oMicroContent);
			oAccountMicroContent.save(oUser);
		}
	}
	
	/**
	 * Builds an unsaved link row with both counts at zero; the caller saves it. A null
	 * _oMicroContent makes getId throw.
	 */
	private AccountMicroContent createAccountMicroContent(int _nAccountId,int _nSCMMicroContentId,MicroContent _oMicroContent) throws Exception{
		AccountMicroContent oAccountMicroContent = AccountMicroContent.createNewInstance();
		oAccountMicroContent.setAccountId(_nAccountId);
		oAccountMicroContent.setCommentCount(0L);
		oAccountMicroContent.setRepostCount(0L);
		oAccountMicroContent.setSCMMicroContentId(_nSCMMicroContentId);
		oAccountMicroContent.setMicroContentId(_oMicroContent.getId());
		
		return oAccountMicroContent;
	}

	/**
	 * 查询微博已发布到的账号
	 */
	@Override
	public Accounts findPostedAccounts(SCMMicroContent _oMicroContent)throws Exception {
		if(_oMicroContent==null){
			throw new Exception("指定的SCM微博对象为空！");
		}
		// The EXISTS subquery returns each account once, however many link rows it has for this
		// SCM id.
		String sWhere = "EXISTS(select 1 from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID = ? and XWCMACCOUNTMICROCONTENT.ACCOUNTID = XWCMACCOUNT.ACCOUNTID)";
		WCMFilter oFilter = new WCMFilter("",sWhere,"");
		oFilter.addSearchValues(_oMicroContent.getId());
		
		Accounts oAccounts = Accounts.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		
		return oAccounts;
	}

	private ExtraParams getExtraParams(Map _oExtraParamMap){
		// A null map gives null rather than an empty ExtraParams.
		if(_oExtraParamMap == null){
			return null;
		}
		ExtraParams oExtraParams = new ExtraParams();
		oExtraParams.setParams(_oExtraParamMap);			
		
		return oExtraParams;
	}
	
	/**
	 * 根据账号对象，获取IMicroContentMgr微博管理接口对象
	 * @param _oAccount 账号对象
	 * @return
	 * @throws Exception
	 */
	private IMicroContentMgr queryMicroContentMgrByAccount(Account _oAccount) throws Exception{
		// Every remote operation calls this once per account, building OAuth from the account's
		// stored data and choosing the platform from the account's platform value.
		if(_oAccount==null){
			throw new Exception("指定的账号为空！");
		}
		//OAuth保存授权相关的参数信息
		OAuth oOAuth = OAuthObjUtil.constructOAuth(_oAccount);
		String	sPlatform = _oAccount.getPlatform();
		IMicroContentMgr oMicroContentMgr = PlatformFactory.createMicroContentMgr(sPlatform, oOAuth);
		
		return oMicroContentMgr;
	}

	public void changeFlowStatus(SCMMicroContent _SCMMicroContent, Status _NewStatus) throws WCMException {
		// A null status throws WCMException with code 10 before the record is looked at.
		if(_NewStatus == null)
			throw new WCMException(10, "New status required!");
		changeStatus(_SCMMicroContent, _NewStatus.getId());
	}
	
	private void changeStatus(SCMMicroContent _MicroContent, int _nNewStatus) throws WCMException {
		if(_MicroContent==null){
			throw new NullPointerException("要更新审核状态的微博为空！");
		}
		// If the status is unchanged, nothing is saved and unlock is not called.
		if(_MicroContent.getStatusId() == _nNewStatus)
			//No status change.
			return;
		
		User currUser = ContextHelper.getLoginUser();
		// If the user cannot edit, the method returns silently with no change. The finally block
		// unlocks the record whether or not the save throws.
		if(_MicroContent.canEdit(currUser)){
			try{
				// The review time is set only when the new status id is 10.
				boolean bPublished = (10 == _nNewStatus);
				if(bPublished){
					_MicroContent.setReviewTime(new CMyDateTime());
				}
				_MicroContent.setStatus(_nNewStatus);
				_MicroContent.save(currUser);
			}finally{
				_MicroContent.unlock();
			}
		}
	}

}
