/*
 * Mirrors changes to channel-document records into the publishing store. Deleting a record at
 * status 10 whose channel still exists withdraws matching detail pages in the channels that also
 * carry the document. Three seconds later, on a timer thread, it deletes the published content.
 * Modifying DOCSTATUS or CHNLID runs three steps in a fixed order: move synchronisation,
 * status-change handling, then previous/next refresh, each guarded so that an exception in one
 * does not stop the next. Adding a record at status 10 rewrites its status to the site-configured
 * value, and changePublishedStatus applies the same rule for moves and deletions.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ChnlDocLCListnerForPublish implements IObjectLCListenerOnAdd,
 IObjectLCListenerOnDel, IObjectLCListenerOnModify{
	private static Logger logger = Logger
			.getLogger(ChnlDocLCListnerForPublish.class);

	/**
	 * Created once per listener through the object factory and used only to find the channels that
	 * quote a document.
	 */
	private DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory
			.createObjectById("DocumentMgr");	

	/* ====================================================================================
	 * 	ChnlDoc删除的监听操作
	 * ====================================================================================
	 */

	/**
	 * 当ChnlDoc对象被删除的时候，检查是否为已发布稿件，如果是，就要在发布库中删除其发布内容
	 */
	public void notifyOnDelObj(BaseObj obj, int key) {
		if(!(obj instanceof ChnlDoc)){
			logger.error("Listener["+ this.getClass() +
					I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label1","]不能监听对象[")
					+ obj.getClass() +I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label2","]的删除！"));
			return;
		}

		ChnlDoc oChnlDoc = (ChnlDoc) obj;
		//只有已发布的稿件被删除时，才从发布库删除内容
		int statusValue = oChnlDoc.getStatusId();
		// Only status exactly 10 goes on; every other value, negative ones included, returns here.
		if(statusValue < 0 || statusValue != 10){
			return;
		}
		// Catching Throwable keeps any publishing failure, including the WCMException for a
		// missing folder, from reaching the code that deleted the record; the failure is only
		// logged.
		try{
			this.destroyChnlDoc(oChnlDoc);
		}catch(Throwable th){
			logger.error(I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label3","文档删除撤回稿件失败！"),th);
		}
	}

	/**
	 * 删除已发布的ChnlDoc时，进行相应的发布库内容删除操作的处理
	 */
	private void destroyChnlDoc(ChnlDoc oChnlDoc) throws WCMException,Exception {
		if(oChnlDoc.getChannelId() < 0){
			return; //不对删除的引用稿件进行发布操作
		}
		final Channel oChannel = oChnlDoc.getChannel();
		if(oChannel == null || oChannel.isDeleted()){
			return;//如果已经不存在，则不能进行删除操作
		}

		// The folder is looked up by element type 101 and the channel id; without it the content
		// has no location, so the method fails.
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory.lookupElement(
				101, oChnlDoc.getChannelId());
		if (oPublishFolder == null) {
			throw new WCMException(I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label7","没有找到文档[Id=")+ oChnlDoc.getDocId() + I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label8","]指定的folder[Id=") +oChnlDoc.getChannelId() + "]!");
		}
		IPublishElements poPublishContents
			= PublishElementFactory.lookupElements(605, String.valueOf(oChnlDoc.getDocId()));

		//如果没有单文件发布，不需要多次发布
		Channels poChannels = null;
		// For an entity record the channels to clean come from the other rows of the same
		// document. For DocId 42 the filter reads DocId=42 AND ChnlId>0 AND (DocStatus=10 OR
		// DocStatus=-10) AND NOT MODAL=1, and ChnlId is aliased to ChannelId so that Channels can
		// load it.
		if(oChnlDoc.isEntity()){ //单文件发布
			poChannels = new Channels(null);
			StringBuffer sbWhere = new StringBuffer(64);
			sbWhere.append("DocId=").append(oChnlDoc.getDocId());
			sbWhere.append(" AND ChnlId>0 AND (");
				sbWhere.append("DocStatus=").append(10);
				sbWhere.append(" OR ");
				sbWhere.append("DocStatus=-").append(10);
			sbWhere.append(") AND NOT MODAL=").append(1);
			poChannels.open(new WCMFilter("WCMChnlDoc", sbWhere.toString(), "", "ChnlId AS ChannelId")); //查找所有引用过的Channels
			//获取引用栏目的列表之后, 添加上当前栏目
			poChannels.addElement(oChannel);
		}

		IPublishElements poFolders = null;
		if(poChannels != null && !poChannels.isEmpty()){ //如果没有找到任何引用的Channel，就不需要多次发布了
			poFolders = PublishElementFactory.makeElementsFrom(poChannels);
			// One content object is re-pointed at each folder in turn, and its detail page is
			// withdrawn only where its modal value is 3 or -3.
			IPublishContent oPublishContent = (IPublishContent)poPublishContents.get(0); //最多只有一个文档
			for(int i = 0; i < poFolders.size(); i++){
				//挨个对引用过的folder撤回Modal为3的稿件页面
				oPublishContent.setFolder((IPublishFolder)poFolders.get(i));
				if(Math.abs(oPublishContent.getModal()) == 3) {
					PageDestroyer.withdraw(oPublishContent, null);
				}
			}
		}

		// Final copies are needed for the anonymous task; ffolders stays null when the record is
		// not an entity.
		final IPublishElements ffolders = poFolders;
		final IPublishFolder ffolder = oPublishFolder;
		final IPublishElements fcontents = poPublishContents;
		// The caller's login user is captured here and set again inside the task, so
		// deleteContents runs as the same user on the timer thread.
		final User currentUser = ContextHelper.getLoginUser();

		final Timer timer = new Timer();
		// Deletion runs on a new Timer thread after 3000 ms; the task and its timer are cancelled
		// after one run, and failures are only printed, not rethrown.
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					ContextHelper.setLoginUser(currentUser);
					PublishServer.getInstance().deleteContents(fcontents, ffolder, ffolders, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				cancel();
				timer.cancel();
			}
		}, 3000); //延迟3秒在单独线程中删除发布内容
	}

	/* ====================================================================================
	 * 	ChnlDoc对象更新的监听操作
	 * ====================================================================================
	 */

	public void notifyOnModifyObj(BaseObj obj, int key) {
		if(!(obj instanceof ChnlDoc)){
			logger.error("Listener["+ this.getClass() + I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label1","]不能监听对象[") + obj.getClass() + I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label4","]的修改！"));
			return;
		}

		ChnlDoc oChnlDoc = (ChnlDoc) obj;
		//当ChnlDocStatus或者ChnlID被修改的时候，要触发相应的发布事件
		if(oChnlDoc.isChangeProperty("DOCSTATUS")
				|| oChnlDoc.isChangeProperty("CHNLID")){
			this.onMovePublishedChnlDoc(oChnlDoc);
			try {
				this.onChangePublishedChnlDocStatus(oChnlDoc);
			} catch (Exception e) {
				logger.error(I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label5","状态触发的操作发生异常！"), e);
			}
			this.refreshPreNextPagesIfNeed(oChnlDoc);
		}
	}
	/* ====================================================================================
	 * 	移动Document文档位置时的同步发布操作
	 * ====================================================================================
	 */
	/**
	 * 修改上下篇的相关页面.
	 * @param doc {@link ChnlDoc}
	 */
	protected void refreshPreNextPagesIfNeed(ChnlDoc doc) {
		try {
			if (doc.getModal() == 2
					|| doc.isChangeProperty("CHNLID")	//移动不需要更新上下篇页面，会更新源栏目和目标栏目的对应页面
					|| !doc.isPublished()
					|| ContextParameters.get(0, true) == Boolean.TRUE) {//上下篇信息同步时，不进行上下篇信息的更新
				return;
			}
			new PreNextPageRefresher(doc.getDocument()).refresh();;
		} catch (Exception e) {
			logger.error("refresh prenext detail pages failed.", e);
		}
	}
	/**
	 * 当ChnlDoc所对应的文档已经发布，同时需要移动文档到另外的一个栏目中的时候 <br>
	 * 
	 */
	private void onMovePublishedChnlDoc(ChnlDoc oChnlDoc) {
		// The target channel comes from the pending change; when no new ChnlId is present, the
		// default 0 also fails the check below.
		int nChannelId = oChnlDoc.getNewPropertyAsInt("ChnlId", 0);
		//1-非删除稿件; 2) 栏目移动操作; 3) ChanngelId>0，目标栏目存在; 4) 属于已经发布; 
		if(oChnlDoc.isDeleted() || !oChnlDoc.isChangeProperty("CHNLID") || nChannelId <= 0 || !oChnlDoc.isPublished()){
			return;
		}
		boolean bWithdrawOldDetailPage = true;
		try {
			// KEEP_PUBLISH_STATUS_MOVE picks the branch below. The value true, in any case, keeps
			// the document published in the target channel, and any other value rewrites its
			// status. A failure while reading the setting leaves the flag at true.
			String keepPub = ConfigServer.getServer()
							.getSysConfigValue("KEEP_PUBLISH_STATUS_MOVE", "true").trim();
			bWithdrawOldDetailPage = "true".equalsIgnoreCase(keepPub);
		} catch (Exception e1) {
		}
		try{
			Channel oChannel = Channel.findById(nChannelId);
			if(oChannel == null){ //目标栏目不存在,不进行相关的同步发布操作
				return;
			}
			final Channel oFromChnl = oChnlDoc.getChannel();//源栏目，需要发布源栏目的栏目发布页
			if(oFromChnl == null){
				return;
			}
			Document oDoc = null;
			boolean bOneDoc = false;
			// Entity records and modal 3 records are handled as a single document whose detail
			// page moves. The record's Modal is copied into the document properties so that the
			// factory builds the content with it.
			if(oChnlDoc.isEntity() || oChnlDoc.getModal() == 3){ 
				oDoc = oChnlDoc.getDocument();
				if(oDoc == null){
					return;
				}
				bOneDoc = true;
				//为PublishElementFactory准备必要的数据
				oDoc.getProperties().put("MODAL", oChnlDoc.getProperty("Modal"));
			}	
			IPublishFolder ffolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oChannel);

			Channels poQutotedChannels = null;
			// On the keep-published path the document is published into the target and its detail
			// page is withdrawn from the source. The target and source are then added to the
			// quoting channels unless already listed. For anything other than a single document,
			// only the two channels are refreshed.
			if(bWithdrawOldDetailPage && ffolder.canDoDetailPageTask()) {//保持发布状态，且目标栏目可发布细览页
				if(bOneDoc) {	
					IPublishContent fcontent = PublishElementFactory.makeContentFrom(oDoc, ffolder);
					PublishServer.getInstance().publishContent(fcontent);
					poQutotedChannels = this.m_oDocumentMgr.getQutoedChannels(oDoc,
							0, "DocStatus=10");
					boolean bInList = (poQutotedChannels.indexOf(oChannel.getId()) >= 0);
					if(!bInList){ //目标栏目不在列表中时加入
						poQutotedChannels.addElement(oChannel);
					}
					withdraw(oFromChnl, oDoc);
					if(poQutotedChannels.indexOf(oFromChnl.getId()) < 0){
						poQutotedChannels.addElement(oFromChnl);
					}
				}else {
					poQutotedChannels = new Channels(null, 2, 1);
					poQutotedChannels.addElement(oFromChnl);
					poQutotedChannels.addElement(oChannel);
				}
			}else{
				if(oChnlDoc.isEntity()) {
					poQutotedChannels = this.m_oDocumentMgr.getQutoedChannels(oDoc,
							0, "DocStatus=10");
				}
				changePublishedStatus(oChnlDoc, oChannel.getSiteId());
				if(bOneDoc) {
					withdraw(oFromChnl, oDoc);
				}
				if(poQutotedChannels == null) {
					poQutotedChannels = new Channels(null, 1, 1);
				} 
				poQutotedChannels.addElement(oFromChnl);
			}
			//publish outline page of refered channels
			for(int i = 0,size=poQutotedChannels.size(); i < size; i++){
				Channel oChnl = (Channel)poQutotedChannels.getAt(i);
				if(oChnl == null){
					continue;
				}								
				IPublishFolder fimpl = (IPublishFolder) PublishElementFactory
						.makeElementFrom(oChnl);
				ffolder = fimpl;
				if(ffolder.canDoOutlinePageTask()){
					PublishServer.getInstance().publishFolder(ffolder, 12);
				} 
			}
		}catch(Throwable e){
			logger.error(I18NMessage.get(ChnlDocLCListnerForPublish.class,"ChnlDocLCListnerForPublish.label6","移动文档时候同步发布操作出现异常！[DocId=")
					+ oChnlDoc.getDocId() + ", FromChannel="+ oChnlDoc.getChannelId() +", ToChannel=" + nChannelId + "]", e);
		}
	}

	/**
	 * 文档发布之后，如果修改了ChnlDoc的状态，需要进行相应的的发布操作
	 * @throws WCMException 
	 */
	private void onChangePublishedChnlDocStatus(ChnlDoc oChnlDoc) throws WCMException {
		if(!oChnlDoc.isChangeProperty("DocStatus")){
			return;
		}
		Channel oChannel = oChnlDoc.getChannel();
		if(oChannel == null){
			return;
		}
		// A deleted record is handled only at status -10, where the published status is rewritten
		// by the site setting; deleted records never reach the page steps below.
		if(oChnlDoc.isDeleted()){
			//已删除且状态为-10时，修改已发布稿件的状态
			if(oChnlDoc.getStatusId() == -10){
				this.changePublishedStatus(oChnlDoc, oChannel.getSiteId());
			}
			return;
		}

		//只有处理“已发布”的状态
		if(!oChnlDoc.isPublished()){
			return;
		}
		Document oDoc = null;
		boolean bOneDoc = false;
		oDoc = oChnlDoc.getDocument();
		if(oDoc == null){
			return;
		}
		if(oChnlDoc.isEntity() || oChnlDoc.getModal() == 3){ 
			bOneDoc = true;
			//为PublishElementFactory准备必要的数据
			oDoc.getProperties().put("MODAL", oChnlDoc.getProperty("Modal"));
		}	
		Channels poQutotedChannels = null;
		// Only entity records gather quoting channels, drawn from rows at status 10 or -10.
		if(oChnlDoc.isEntity()){
			poQutotedChannels = this.m_oDocumentMgr.getQutoedChannels(oDoc, 0,
					"DocStatus in(10,-10)", true); //需要包括已经删除的相关栏目
		}
		//删除跟的当前链接相关的内容
		if(bOneDoc){
			// A failed withdrawal of the record's own detail page is only logged, so the outline
			// pages below are still republished.
			try{
				withdraw(oChannel, oDoc);
			}catch (Exception e) {
				logger.error("Failed to delete file.", e);
			}
		}
		if(poQutotedChannels == null){
			poQutotedChannels = new Channels(null, 1, 1);
		}
		// The record's own channel is always appended, so the loop has at least this channel even
		// for non-entity records.
		poQutotedChannels.addElement(oChannel);
		boolean b=oChnlDoc.isEntity();
		IPublishContent cont=PublishElementFactory.makeContentFrom(oDoc, null);
		//publish outline page of refered channels
		for(int i = 0,size=poQutotedChannels.size(); i < size; i++){
			Channel oChnl = (Channel)poQutotedChannels.getAt(i);
			if(oChnl == null){
				continue;
			}
			IPublishFolder fimpl = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oChnl);
			// Each listed channel's outline page is republished first. Only for entity records is
			// the detail page then withdrawn from that channel, and never for modal 2.
			PublishServer.getInstance().publishFolder(fimpl, 12);
			if(b){
				cont.setFolder(fimpl);
				try {
					if(cont.getModal()!=2) PageDestroyer.withdraw(cont, null);
				} catch (Exception e) {
					logger.error("withdraw detail fail:"+cont.getInfo(),e);
				} //撤掉关联栏目上的详细页
			}
		}
	}

	/**
	 * Builds the document's content inside the given channel's folder and withdraws its page;
	 * errors propagate to the caller.
	 */
	private void withdraw(Channel channel,Document doc) throws WCMException,Exception{
		IPublishContent cont=PublishElementFactory.makeContentFrom(doc, (IPublishFolder) PublishElementFactory
		.makeElementFrom(channel));

		PageDestroyer.withdraw(cont, null);
		
	}
	/**
	 * 按照站点配置，修改已发布稿件的状态ID
	 * @throws WCMException 
	 */
	private void changePublishedStatus(ChnlDoc oChnlDoc, int siteId) throws WCMException {
		// 根据站点配置，修改稿件的状态设置。
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf(103, siteId);
		// The new status is the site's configured status for type 103 when it is non-zero, and 2
		// otherwise. A configured 5 gives 5; a configured 0, or no config at all, gives 2.
		int nOldContentedStatus = 2;//默认状态
		if(config != null){
			int iChangeStatus = config.getStatusIdAfterModify();
			if (iChangeStatus != 0) {
				nOldContentedStatus = iChangeStatus;
			}
		}

		String[] poSQLs = null;
		int[] poParams = null;
		String oSQL2ChnlDoc = null, oSql2Doc = null;
		// Both statements share the parameters {new status, id, 10}, and the DocStatus=? guard
		// changes only rows still at 10. With new status 2 and DocId 42, an entity record moves
		// every channel row and the document row of 42 to 2 and clears their publish time.
		// Otherwise only the one channel row, matched by RecId, changes, and the second statement
		// is null.
		if(oChnlDoc.isEntity()){
			//需要对于Document的状态进行修改操作
			oSQL2ChnlDoc = "UPDATE WCMChnlDoc SET DocStatus=?,DocPubTime=null WHERE DocId=? and DocStatus=?";
			oSql2Doc = "UPDATE WCMDocument SET DocStatus=?,DocPubTime=null WHERE DocId=? and DocStatus=?";
			poParams = new int[]{ nOldContentedStatus,oChnlDoc.getDocId(), 
					10};
		}else{
			//仅仅需要对于ChnlDoc的状态进行修改操作
			oSQL2ChnlDoc = "UPDATE WCMChnlDoc SET DocStatus=?,DocPubTime=null WHERE RecId=? and DocStatus=?";
			poParams = new int[]{ nOldContentedStatus,oChnlDoc.getId(), 
				10};
		}
		poSQLs = new String[]{ oSQL2ChnlDoc,oSql2Doc};
		DBManager.getDBManager().sqlExecuteUpdate(poSQLs, poParams);
	}

	/* ====================================================================================
	 * ChnlDoc监听添加操作
	 * ====================================================================================
	 */
	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		if(!this.isListening(obj)){
			return;
		}
		ChnlDoc oChnlDoc = (ChnlDoc)obj;
		//如果不是新建为“已发布”的稿件，就不更新栏目稿件的状态
		if(10 != oChnlDoc.getStatusId()){
			return;
		}
		Channel oChannel = oChnlDoc.getChannel();
		if(oChannel == null){
			return;
		}
		
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf(103, oChannel.getSiteId());
		int nOldContentedStatus = 2;		
		if(config != null){
			int iChangeStatus = config.getStatusIdAfterModify();
			if (iChangeStatus != 0) {
				nOldContentedStatus = iChangeStatus;
			}
		}
		
		String[] poSQLs = null;
		String oSQL2ChnlDoc = null, oSql2Doc = null;
		// The channel row is rewritten by RecId whatever its status. The document row changes only
		// while it is still at 10 and its DocChannel is this record's channel: for DocId 42 in
		// channel 7 the filter ends AND DocStatus=10 AND DocChannel=7.
		oSQL2ChnlDoc = "UPDATE WCMCHNLDOC SET DocStatus=" + nOldContentedStatus +" WHERE RecId=" + oChnlDoc.getId();
		oSql2Doc = "UPDATE WCMDOCUMENT SET DocStatus=" + nOldContentedStatus +" WHERE DocId=" + oChnlDoc.getDocId() + " AND DocStatus=" + 10 +" AND DocChannel=" + oChnlDoc.getChannelId();
		poSQLs = new String[]{ oSQL2ChnlDoc,oSql2Doc};
		DBManager.getDBManager().sqlExecuteUpdate(poSQLs);
	}

	private boolean isListening(BaseObj obj){
		return obj != null && obj instanceof ChnlDoc;
	}
}
