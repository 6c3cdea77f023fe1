/*
 * Manages documents and their placements in channels, which are ChnlDoc rows of WCMCHNLDOC. It
 * deletes documents to the recycle bin or drops them, restores them, and moves, copies, quotes or
 * mirrors them between channels. It also changes placement status and orders and tops documents
 * within a channel. Most operations find the placement for a document and channel through
 * findChnlDoc, check canEdit for the login user taken from ContextHelper, change properties and
 * save. Listing methods build WCMFilter objects whose select, from, where and order clauses are
 * rewritten so that field names shared by WCMDOCUMENT and WCMCHNLDOC carry a table name. Ordering
 * uses the DocOrder and DocOrderPri columns; under the default descending order, larger values
 * list first, and a new placement takes the channel's highest DocOrder plus one.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.components.wcm.publish.logo.Logo;
import com.calbedor.components.wcm.publish.logo.Logos;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.database.TableInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 处理文档对象的Domain对象.<br>
 * 包括新建文档、删除文档、文档排序等功能.
 */
public class DocumentMgr {
	/**
	 * 日志组件.
	 */
	private static Logger m_oLogger = Logger.getLogger(DocumentMgr.class);
	/**
	 * 在复制文档时，读取配置标题前缀使用的配置标识.
	 */
	private static final String CONFIG_COPY_TITLE_PREFIX = "DOC_COPY_TITLE_PRE";

	/**
	 * 文档关键词管理器.
	 */
	private IDocKeywordMgr m_oDocKeywordMgr  = null;
	/**
	 * 文档的发布范围管理器.
	 */
	private IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;
	/**
	 * 视图管理器.
	 */
	private IMetaViewEmployerMgr m_oEmployerMgr = null;

	/**
	 * 顺序移动方向:向前移动.
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1;
	/**
	 * 顺序移动方向:向后移动.
	 */
	private static final int DIRECTION_MOVE_BACK = -1;
	/**
	 * 顺序移动方向:不移动.
	 */
	private static final int DIRECTION_MOVE_NO = 0;
	/**
	 * 插入位置:目标文档之前.
	 */
	public static final int POSITION_BEFORE = 1;
	/**
	 * 插入位置:目标文档之后.
	 */
	public static final int POSITION_AFTER = 0;
	/**
	 * 插入位置:插入新的顺序.
	 */
	public static final int POSITION_AFTER_NEW = -1;

	/**
	 * Gets the three collaborators by id through DreamFactory, once per instance. The keyword
	 * manager serves getRelatedDocuments modes 10 and 20, and the time range manager adds
	 * start-time limits in makeFilterForSite and makeFilterForChannel. The view employer manager
	 * compares channel views in transmitTo; makeFilterForChannel creates its own view manager
	 * instead of using this field.
	 */
	public DocumentMgr(){
		m_oDocKeywordMgr = (IDocKeywordMgr)DreamFactory.createObjectById("IDocKeywordMgr");
		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr)DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
		m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}
	/**
	 * 删除指定的文档镜象对象(仅移动至回收站或是直接丢弃).<br>
	 * 注意:要删除的文档对象，必须在此方法调用本方法前已经加锁，也必须在调用本法后自行释放.
	 * 
	 * @param _currChnlDoc 要删除的文档对象.
	 * @param _bDrop 是否直接丢弃删除的文档对象，还是移动至回收站.
	 * 
	 * @throws WCMException 删除文档对象失败时抛出.
	 */
	private void delete(ChnlDoc _currChnlDoc, boolean _bDrop) throws WCMException{
		//当前文档镜象对象为空，则抛出异常，无法删除空的对象.
		if(_currChnlDoc == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label1", "频道文档为空，无法删除！"));  //$NON-NLS-1$
		}

		//丢弃删除的频道文档.
		if(_bDrop){
			// With _bDrop the placement row is deleted outright. Otherwise it is only flagged as
			// deleted, and only when the login user can edit it. A placement locked by someone
			// else is left unchanged and no exception is raised, so the caller gets the same
			// outcome as a success.
			_currChnlDoc.delete(getLoginUser());
		}else if(_currChnlDoc.canEdit(getLoginUser())){
			//设置删除标志(放入回收站，并不是真正的删除文档对象).
			//删除的同时，要修改操作时间、操作人为当前登录用户.
			_currChnlDoc.setDeleted(true);
			_currChnlDoc.setOperUser(getLoginUser());	//修改操作人为当前登录用户.
			_currChnlDoc.setOperTime();		//修改操作时间为当前.
			// update, not save, writes the flagged row. restore(ChnlDoc) repeats these same steps
			// with setDeleted(false).
			_currChnlDoc.update(getLoginUser());
		}
	}

	/**
	 * 删除指定的文档对象.<br>
	 * 注意:要删除的文档对象，必须在此方法调用本方法前已经加锁，也必须在调用本法后自行释放.
	 * 
	 * @param _currDocument 要删除的文档对象.
	 * @param _bDrop 是否直接丢弃删除的文档对象，还是移动至回收站.
	 * 
	 * @throws WCMException 删除文档对象失败时抛出.
	 */
	private void delete(Document _currDocument, boolean _bDrop) throws WCMException{
		//当前文档对象为空，则抛出异常，无法删除空的对象.
		if(_currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label1", "频道文档为空，无法删除！"));  //$NON-NLS-1$
		}

		//丢弃删除的文档.
		if(_bDrop){
			// Same rules as the ChnlDoc variant, but on the document record itself: drop deletes
			// it, and otherwise the deleted flag is set only when the user can edit. The operator
			// and operation time are not stamped on this path.
			_currDocument.delete(getLoginUser());
		}else if(_currDocument.canEdit(getLoginUser())){
			_currDocument.setDeleted(true);	//设置删除标志(放入回收站，并不是真正的删除文档对象).
			_currDocument.update(getLoginUser());
		}		
	}

	/**
	 * 移动文档镜象到目标栏目下.
	 * 
	 * @param _fromChnlDoc 要移动的原文档镜象.
	 * @param _toChannel 移动的目标栏目对象.
	 * 
	 * @return ChnlDoc 目标文档对象.
	 * 
	 * @throws WCMException 如果移动文档失败.
	 */
	private ChnlDoc moveTo(ChnlDoc _fromChnlDoc, Channel _toChannel) throws WCMException{
		//获取当前登录用户.
		User loginUser = getLoginUser();

		//文档已经被锁定，无法移动.
		if (!_fromChnlDoc.canEdit(loginUser)){
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label2", "对象已被[") + _fromChnlDoc.getLockerUser() + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label3", "]锁定！")); //$NON-NLS-1$
		}

		//获取目标栏目下的最大的顺序值.
		String sql = "SELECT MAX(DocOrder) FROM WCMCHNLDOC WHERE ChnlId=" + _toChannel.getId(); //$NON-NLS-1$
		// The moved placement goes to the end of the target channel's numbering. With existing
		// orders up to 57 it gets 58, which lists first among untopped rows under the descending
		// DocOrder order.
		int nMaxOrder = getDBManager().sqlExecuteIntQuery(sql);

		//修改镜象的顺序值为最大顺序值+1.
		_fromChnlDoc.setDocOrder(nMaxOrder + 1);

		//如果栏目的频道文档置顶顺序切换不被允许，则设置移动后的文档为不置顶文档.
		if (!Boolean.parseBoolean( ConfigServer.getServer().getSysConfigValue("DOCUMENT_SETTOP_ALLOW_SWITCH", "false"))){  //$NON-NLS-1$//$NON-NLS-2$
			// DOCUMENT_SETTOP_ALLOW_SWITCH decides what happens to topping. When the setting is
			// missing or not "true", the moved placement is untopped. When it is true, a topped
			// placement stays topped but its priority is reset to 1, and an untopped one stays
			// untopped.
			_fromChnlDoc.setDocOrderPri(ChnlDoc.NOT_ON_TOP);
		}else if(_fromChnlDoc.isTopped()){
			//设置为第一个置顶文档.
			_fromChnlDoc.setDocOrderPri(1);
		}

		//修改栏目编号.
		_fromChnlDoc.setChannelId(_toChannel.getId());

		//保存到数据库中.
		_fromChnlDoc.save(loginUser);
		//返回移动后的文档镜象对象.
		return _fromChnlDoc;
	}

	/**
	 * 删除指定的文档对象至回收站或是彻底删除(丢弃).
	 * 
	 * @param _currDocument 要删除的文档对象，如果已被锁定，则抛出异常.
	 * @param _currChannel 删除文档时所在的频道对象.如果为空，则使用首发栏目.
	 * @param _bDrop 如果为真时，彻底删除文档，否则仅删除到回收站.
	 * 
	 * @throws WCMException 删除文档对象失败时抛出.
	 */
	public void delete(Document _currDocument, Channel _currChannel, boolean _bDrop) throws WCMException{
		//当前文档对象为空，则抛出异常，无法删除空的文档对象.
		if(_currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label4", "文档无效，无法删除！")); //$NON-NLS-1$
		}

		//获取当前操作的栏目对象(要区分当前的文档对象是首发还是镜象).
		Channel currChannel = _currChannel;
		// The channel decides which placement is removed. When no channel is passed, the
		// document's home channel is used, which makes bEntiy true below.
		if (currChannel == null){
			currChannel = _currDocument.getChannel();	//如果未指定栏目对象，则获取文档首发栏目对象.
		}
		//栏目不能为空，否则抛出异常.
		if (currChannel == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label5", "频道无效，无法删除！")); //$NON-NLS-1$
		}

		// bEntiy is true when the channel is the document's home channel. Example: with home
		// channel 5 and _currChannel 9 it is false, so only the placement in channel 9 is touched,
		// and the document lock is neither checked nor released.
		boolean bEntiy = _currDocument.getChannelId() == currChannel.getId();
		//获取当前登录用户
		User user = getLoginUser();
		//如果为首发栏目下的文档对象，则判断是否锁定.
		if (bEntiy && (_currDocument.isLocked())){
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label6", "文档[") + _currDocument.getTitle() + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label7", "]已被[") + _currDocument.getLockerUser() + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label8", "]锁定,无法删除!")); //$NON-NLS-1$
		}
		// There are four routes. Dropping from the home channel with channel id 0 deletes the
		// document record. Dropping from a non-zero home channel removes every placement of the
		// document in every channel, because modal 0 means no modal filter in getChnlDocs. Any
		// other case with channel id 0 deletes or flags the document record. Otherwise only the
		// placement in this channel is deleted or flagged, and a missing placement raises an
		// exception.
		try{
			//需要彻底删除文档对象，且当前删除的是首发文档.
			if (_bDrop && bEntiy){
				if (currChannel.getId() == 0){
					delete(_currDocument, _bDrop);
				}else {
					//删除频道文档集合对象(此处不区分栏目、删除所有镜象).
					getChnlDocs(_currDocument.getId(), 0, null).removeAll(true);	//直接删除关联表对象.
				}
			}else {
				if (currChannel.getId() == 0){
					delete(_currDocument, _bDrop);
				}else {
					//获取需要删除的关联表对象.
					ChnlDoc delChnlDoc = findChnlDoc(_currDocument, currChannel);

					//如果删除的关联表对象找不到、则抛出异常.
					if (delChnlDoc == null){
						throw new WCMException(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label9", "没有找到预删除的频道文档!") + currChannel + ":" + _currDocument); //$NON-NLS-1$
					}else {
						delete(delChnlDoc, _bDrop);
					}
				}
			}
		}finally {
			// Runs even when the deletion throws. For the home channel, a lock held by the login
			// user is released here; locks held by other users stay in place.
			if(bEntiy){
				//如果为首发文档,且由当前用户锁定文档，则解除锁定.
				if (_currDocument.isLocked() && _currDocument.getLocker().lockUserIs(user)){
					_currDocument.unlock();
				}
			}
		}
	}
	/**
	 * 获取当前登录用户的对象.
	 * 
	 * @return User 当前登录用户.
	 */
	private User getLoginUser(){
		//获取当前登录用户
		return ContextHelper.getLoginUser();
	}

	/**
	 * 判断指定的文档是否为转发文档.<br>
	 * 如果栏目为空、或是栏目ID为0，则文档肯定不是转发的文档.
	 * 
	 * @param _currDocument 要判断的文档对象.
	 * @param _currChannel 相关的栏目对象.
	 * 
	 * @return Boolean 如果为转发文档，则返回“true”、否则返回“false”.
	 */
	private boolean isDocumentLink(Document _currDocument, Channel _currChannel) throws WCMException{
		//文档为空，则抛出异常，无法判断.
		if (_currDocument == null){
			throw new WCMException(20, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label10", "文档为空，无法判断是否转发！")); //$NON-NLS-1$
		}

		//初始化为首发文档(不是转发文档).
		boolean bLinkDoc = false;
		//如果栏目不为空，且文档的首发栏目不是当前栏目，则为转发文档.
		if (_currChannel == null || _currChannel.getId() == 0){
			bLinkDoc = false;
		}else if (_currDocument.getChannelId() != _currChannel.getId()){
			bLinkDoc = true;
		}

		return bLinkDoc;
	}
	/**
	 * 查找指定文档和栏目的频道文档镜象.<br>
	 * 
	 * @param _currDocument	文档对象.
	 * @param _currChannel	栏目对象.
	 * 
	 * @return ChnlDoc 找到的频道文档镜象，如果找不到，则返回“null”.
	 */
	public ChnlDoc findChnlDoc(Document _currDocument, Channel _currChannel) throws WCMException{
		//查找栏目下文档的关联对象.
		return ChnlDoc.findByDocAndChnl(_currDocument, _currChannel);
	}
	/**
	 * 根据文档创建指定栏目下的频道文档对象(未保存).
	 */
	ChnlDoc createChnlDocWithEntity(Document _document, Channel _channel, boolean _bLinkModle) throws WCMException  {
		// Builds an unsaved placement for the document. When
		// Document.SYNCHRONIZE_PROPERTIES_TO_CHNLDOC is set, every field listed in
		// Document.SYNCHRONIZED_FIELDS is copied first. The setters that follow then override any
		// copied field of the same name.
		ChnlDoc newChnldoc = new ChnlDoc();
		if (Document.SYNCHRONIZE_PROPERTIES_TO_CHNLDOC) {
			String sFieldName = null;
			for (int i = 0; i < Document.SYNCHRONIZED_FIELDS.length; i++) {
				sFieldName = Document.SYNCHRONIZED_FIELDS[i];
				newChnldoc.setProperty(sFieldName, _document.getProperty(sFieldName));
			}
		}
		newChnldoc.setDocId(_document.getId());
		int nChnlId = _document.getChannelId();
		// Modal 1 is kept when no channel is given or the channel is the document's home channel.
		// For another channel, modal 2 results when _bLinkModle is true or the channel type is 1
		// or 2; otherwise the modal is 3. quoteTo passes true and mirrorTo passes false, so
		// mirroring into a channel of any other type gives 3, and into a type 2 channel gives 2.
		int nModal = 1;
		if ( _channel != null && nChnlId != _channel.getId() ) {
			int nChnlType = _channel.getType();
			if ( _bLinkModle || nChnlType == 2 || nChnlType == 1 ) {
				nModal = 2;
			} else {
				nModal = 3;
			}
			nChnlId = _channel.getId();
		}
		newChnldoc.setModal(nModal);
		newChnldoc.setChannelId(nChnlId);
		int nOrgDocStatusId = _document.getStatusId();
		newChnldoc.setStatusId(_document.getStatusId());
		//镜象或者映射的发布状态可能需要单独确定
		if(nModal != 1 ){
			if(nOrgDocStatusId == 10 || nOrgDocStatusId == 1027){
				WCMPubStatusConfig config = WCMPubStatusConfig.findOf(WebSite.OBJ_TYPE, Channel.findById(nChnlId).getSiteId());
				int nStatusId = 2;
				if( config != null ){
					int nTemp = config.getStatusIdAfterModify();
					if( nTemp != 0){
						nStatusId = nTemp;
					}
				}
				newChnldoc.setStatusId( nStatusId );
			}
		}
		// The site id comes from the given channel and is 0 when no channel is passed, even though
		// the channel id then falls back to the document's home channel.
		int nSiteId = 0 ;
		if( _channel != null ){
			nSiteId = _channel.getSiteId();
		}
		newChnldoc.setSiteId( nSiteId );
		
		// The order is the channel's current maximum plus one. If the maximum query returns 0 for
		// an empty channel, the first placement gets order 1.
		String sSql = "SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE ChnlId="+nChnlId;
		int nDocOrder = getDBManager().sqlExecuteIntQuery( sSql );
		nDocOrder++;
		newChnldoc.setDocOrder(nDocOrder);
		return newChnldoc;
	}
	/**
	 * 推送指定的文档至栏目.
	 * 
	 * @param _currDocument 要推送的文档.
	 * @param _toChannel	推送的目标栏目.
	 * @param _bIsQuote   是否以链接方式引用
	 * @return Report 推送栏目文档的操作结果.
	 */
	private Report transmitTo(Document _currDocument, Channel _toChannel,boolean _bIsQuote) throws WCMException
	{
		// Passes a null source channel, so the source-view lookup receives null and the topping
		// copy further down is skipped. The "false" photo flag keeps the document wording in
		// messages.
		return  transmitTo(_currDocument, null, _toChannel, _bIsQuote,"false");
	}
	/**
	 * 推送指定的文档至栏目.
	 * 
	 * @param _currDocument 要推送的文档.
	 * @param _fromChannel  文档所在栏目
	 * @param _toChannel	推送的目标栏目.
	 * @param _bIsQuote   是否以链接方式引用
	 * @param _sIsPhoto   是否为图片("true"表示图片)
	 * @return Report 推送栏目文档的操作结果，目标栏目状态小于0时返回null.
	 */	
	private Report transmitTo(Document _currDocument, Channel _fromChannel,Channel _toChannel,boolean _bIsQuote,String _sIsPhoto) throws WCMException{
		String sEntryName = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label105", "文档");  //$NON-NLS-N$
		// _sIsPhoto only changes the noun used in messages. Any value other than "true", after
		// trimming, keeps the document wording.
		if(_sIsPhoto!=null&&_sIsPhoto.trim().equals("true"))
		{
			sEntryName = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label106", "图片");  //$NON-NLS-N$
		}
		//文档对象无效，则抛出异常.
		if (_currDocument == null){
			throw new WCMException(20, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label11", "{0}不存在，无法转发！"), new String[]{sEntryName}));  //$NON-NLS-N$
		}

		//栏目参数无效，抛出异常.
		if (_toChannel == null){
			throw new WCMException(20, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label12", "目标频道为空，无法转发！")); //$NON-NLS-N$
		}
		//目标栏目状态小于0时不予推送.
		if (_toChannel.getStatus()<0){
			return null;
		}
		
		//草稿状态不能转发.
		if (_currDocument.getStatusId() == 1028) {
			throw new WCMException(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label121", "{1}[{0}]状态为草稿，无法转发！"),new String[]{_currDocument.getTitle(),sEntryName}));  //$NON-NLS-N$
		}
		
		Report report = null;
		ChnlDoc newChnlDoc = null;
		// The duplicate check, the view checks and the save run while holding this instance's
		// monitor. Two calls through the same DocumentMgr therefore cannot both pass the duplicate
		// check for one channel. Calls through different instances do not share this lock.
		synchronized(this)
		{
			ChnlDoc oldChnlDoc = findChnlDoc(_currDocument, _toChannel);
			// An existing placement in the target fails the operation with report type 5, even
			// when that placement is in the recycle bin. The detail text says whether it is in the
			// recycle bin or gives its translated status from getChnlDocStatusDesc.
			if (oldChnlDoc != null){
				//文档不能推送到同一个栏目中.
				report = new Report(CMyString.format(
						I18NMessage.get(DocumentMgr.class, "DocumentMgr.label101", "{0}引用{5}[{1}][ID={2}]到栏目[{3}][ID={4}]失败！"),    //$NON-NLS-N$
						new String[]{(_bIsQuote ? I18NMessage.get(DocumentMgr.class, "DocumentMgr.label13", "链接") : I18NMessage.get(DocumentMgr.class, "DocumentMgr.label14", "镜像")) , _currDocument.getTitle(), String.valueOf(_currDocument.getId()), _toChannel.getDispDesc(), String.valueOf(_toChannel.getId()),sEntryName}
				));
				report.setRportDetail(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label18", "由于引用在") + (oldChnlDoc.isDeleted() ? I18NMessage.get(DocumentMgr.class, "DocumentMgr.label19", "回收站") : I18NMessage.get(DocumentMgr.class, "DocumentMgr.label20", "目标栏目" + getChnlDocStatusDesc(oldChnlDoc))) + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label21", "中已经存在！")); //$NON-NLS-1$
				report.setType(5);	//设置为操作失败！

				//返回操作失败的报告对象.
				return report;
			}
			
			//如果文档所属栏目没有视图,引用栏目有视图,或者两者视图不一致,则不可转发
			MetaView fromView = m_oEmployerMgr.getViewOfEmployer(_fromChannel);
			MetaView toView = m_oEmployerMgr.getViewOfEmployer(_toChannel);
			// Both view lookups use _fromChannel, which is null for the three-argument overload. The
			// message then falls back to the document's home channel id.
			if(fromView==null&&toView!=null)
			{				
					report = new Report("引用失败！ 引用的记录["+_currDocument.getTitle()+"]的原始栏目[id="+(_fromChannel == null ? _currDocument.getChannelId() : _fromChannel.getId())+"]未设置视图，目标栏目[id="+_toChannel.getId()+"]设置了视图!");  //$NON-NLS-N$
					report.setType(5);	//设置为操作失败！
					//返回操作失败的报告对象.
					return report;
			}
			// Both views present but with different ids fails with type 5. Both views absent, or
			// only the source view present, passes on to creating the placement.
			if( fromView != null && toView != null && fromView.getId() != toView.getId()){
				report = new Report( "引用失败！ 引用的记录["+_currDocument.getTitle()+"]所在栏目[id="+_fromChannel.getId()+"]与目标栏目[id="+_toChannel.getId()+"]的视图不匹配!");  //$NON-NLS-N$
				report.setType(5);	//设置为操作失败！
				//返回操作失败的报告对象.
				return report;
			}
			
			// _bIsQuote chooses between modal 2 and modal 3 inside createChnlDocWithEntity;
			// channel types 1 and 2 give modal 2 either way.
			newChnlDoc = createChnlDocWithEntity(_currDocument, _toChannel, _bIsQuote);
			
			//新镜象的置顶顺序、置顶截止时间为原来的属性(只有开放置顶切换操作时，才保持原始置顶).
			if (_fromChannel!=null){
				ChnlDoc fromChnlDoc = ChnlDoc.findByDocAndChnl(_currDocument, _fromChannel);
				boolean isAllowTopProperySyn = Boolean.parseBoolean( ConfigServer.getServer().getSysConfigValue("DOCUMENT_SETTOP_ALLOW_SWITCH", "false"));  //$NON-NLS-1$//$NON-NLS-2$
				if( fromChnlDoc.isTopped() && isAllowTopProperySyn  ){
					newChnlDoc.setDocOrderPri(1);
					newChnlDoc.setInvalidTime(fromChnlDoc.getInvalidTime());
				}
			}

			newChnlDoc.save(getLoginUser());
		}
		//end synchronized
		
		//目标栏目镜象或者映射按照发布配置改变发布状态
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf( WebSite.OBJ_TYPE,  newChnlDoc.getChannel().getSiteId() );
		if( config != null){
			int nStatusId = config.getStatusIdAfterModify();
			if( (nStatusId == 10  || nStatusId == 1027) &&  _currDocument.getStatusId() == 10){
				IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom( newChnlDoc.getChannel() );
				IPublishContent content = PublishElementFactory.makeContentFrom( newChnlDoc.getDocument(), folder);
				PublishServer.getInstance().publishContent(content, 3);
				if(nStatusId == 1027 ){
					ChnlDoc doc = newChnlDoc;
					changeStatus( 1027, doc);
				}
			}
		}
		
		//返回操作成功的报告对象.
		report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label102", "{0}引用{5}[{1}][ID={2}]到栏目[{3}][ID={4}]成功！"),   //$NON-NLS-N$
					new String[]{(_bIsQuote ? I18NMessage.get(DocumentMgr.class, "DocumentMgr.label13", "链接") : I18NMessage.get(DocumentMgr.class, "DocumentMgr.label14", "镜像")) , _currDocument.getTitle(),String.valueOf(_currDocument.getId()),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId()),sEntryName}
					));
		return report;
	}

	/**
	 * Translates the placement's own status id into display text through the Status object the
	 * placement returns.
	 */
	private String getChnlDocStatusDesc(ChnlDoc chnlDoc) throws WCMException {
		Status chnlDocStatus = chnlDoc.getStatus();
		return chnlDocStatus.translateIdToDesc(chnlDocStatus.getId());
	}

	/**
	 * 获取文档在栏目中的状态.
	 * @param _currDocument 要获取状态的文档对象.
	 * @param _nChnlId 栏目ID.
	 * @return Status 文档当前的状态.
	 * @throws WCMException 如果获取文档的ChnlDoc失败则抛出异常
	 */
	public Status getDocStatus(Document _currDocument, int _nChnlId) throws WCMException {
		//根据文档ID和栏目ID查找到文档所属的栏目文档对象.
		WCMFilter aFilter = new WCMFilter("WCMChnlDoc", "DocId="+_currDocument.getId()+" and ChnlId="+_nChnlId,""); //$NON-NLS-N$
		aFilter.setMaxRowNumber(1);

		try {
			ChnlDocs aChnlDocs = ChnlDocs.openWCMObjs(getLoginUser(), aFilter);

			//根据查找条件，最多只有一个ChnlDoc
			ChnlDoc aChnlDoc = (ChnlDoc)aChnlDocs.getAt(0);
			return aChnlDoc.getStatus();
		} catch (WCMException ex) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label23", "获取文档的ChnlDoc失败!")); //$NON-NLS-N$
		}
	}

	/**
	 * 修改文档指定范围内的状态.<br>
	 * 注意:此方法直接修改频道-文档镜象关联表的状态信息.
	 * 
	 * @param _currDocument 要修改状态的文档对象.
	 * @param _currChannel 要修改的文档镜象的栏目对象.
	 * @param _newStatus 新的文档状态.
	 * 
	 * @throws WCMException 如果文档对象、栏目对象或状态为空，则抛出异常.
	 */
	public void changeStatus(Document _currDocument, Channel _currChannel, Status _newStatus) throws WCMException{
		// A null status is rejected here; the int overload has no such check.
		if (_newStatus == null) {
			throw new WCMException (10, "New status required!"); //$NON-NLS-N$
		}
		changeStatus(_currDocument, _currChannel, _newStatus.getId());
	}


	public void changeStatus(Document _currDocument, Channel _currChannel, int _newStatusId) throws WCMException  {
		//文档对象、频道对象为空，则无法继续进行处理，抛出异常.
		if (_currDocument == null || _currChannel == null ){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label24", "文档、频道或者状态参数为空，无法修改文档状态！")); //$NON-NLS-N$
		}

		//获取文档镜象对象.
		ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currChannel);
		// The document and channel must be non-null. A channel without a placement for the
		// document yields a null ChnlDoc, which the int overload treats as nothing to do.
		changeStatus(_newStatusId, currChnlDoc);

	}
	/**
	 * A null placement or an unchanged status returns quietly. A placement locked by another user
	 * is not changed and no exception is raised, but the final step still runs on its current
	 * status. When the placement was at status 10 before the change, its DocPubTime is set to now
	 * before the new status is saved.
	 */
	public void changeStatus(int _newStatusId, ChnlDoc _currChnlDoc) throws WCMException {

		//文档镜象对象为空，则不做处理.
		if (_currChnlDoc == null)
			return;
		else if(_currChnlDoc.getStatusId() == _newStatusId)
			return;

		//获取当前登录用户.
		User currUser = getLoginUser();
		//如果当前文档镜象未被其他用户锁定，则能够修改状态.
		if (_currChnlDoc.canEdit(currUser)) {
			//当前是否为发布态.
			boolean bPublished = 10 == _currChnlDoc.getStatusId();
			//如果原始为发布态，则修改发布时间.
			if(bPublished){
				//修改发布时间为当前.
				_currChnlDoc.setDocPubTime(new CMyDateTime());
			}
			//设置状态.
			_currChnlDoc.setStatusId(_newStatusId);
			_currChnlDoc.save(currUser);
		}
		//如果为首发栏目的文档镜象，且状态为发布态，则清空文档主表的发布时间.
		if (_currChnlDoc.isEntity() && _currChnlDoc.getStatusId() == 10){
			//获取数据库管理对象.
			DBManager manager = getDBManager();
			// For a home placement (isEntity) that is at status 10 after this call, the document
			// table's DOCPUBTIME is set to NULL with a direct SQL update rather than through the
			// Document object.
			String sUpdateDocumentPubTimeSql = "update WCMDocument set DOCPUBTIME=NULL where DocId="+ _currChnlDoc.getDocId(); //$NON-NLS-N$
			manager.sqlExecuteUpdate(sUpdateDocumentPubTimeSql);
		}
	}
	/**
	 * 获取站点或栏目下的所有文档<br>
	 * 注意:站点或栏目不允许为空.
	 * 
	 * @param _oChannel	站点或栏目对象 
	 * @param _filter	文档过滤器，在该过滤器的基础上增加与文档主附表的关联关系
	 * 
	 * @return Documents 符合条件的文档对象集合.
	 * 
	 * @throws WCMException 读取文档记录失败时抛出.
	 * 
	 * @see #getFilterForDocuments(BaseChannel, WCMFilter)
	 */
	public Documents getAllDocuments(BaseChannel _oChannel, WCMFilter _filter) throws WCMException{
		if (_oChannel == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label25", "没有指定站点或频道")); //$NON-NLS-N$
		}

		// getFilterForDocuments joins the caller's filter with the channel or site condition. A
		// failure while opening is logged at debug level and rethrown as error 1100 with the cause
		// attached.
		WCMFilter docFilter = getFilterForDocuments(_oChannel, _filter);

		try {
			return Documents.openWCMObjs(getLoginUser(), docFilter);
		} catch (WCMException ex) {
			m_oLogger.debug("failed to get documents.", ex); //$NON-NLS-N$
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label26", "获取频道的文档集合失败"), ex); //$NON-NLS-N$
		}
	}
	/**
	 * 获取站点或栏目下的文档集合.<br>
	 * 注意:站点或栏目不允许为空.
	 * 
	 * @param _oChannel	站点或栏目对象 
	 * @param _filter	过滤器条件串.
	 * 
	 * @return Documents 查找到的文档集合.
	 * @throws WCMException 
	 */
	public Documents getDocuments(BaseChannel _oChannel, WCMFilter _filter) throws WCMException {
		
		if( _oChannel == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label27", "无效的站点/频道对象")); //$NON-NLS-N$
		}
		//是否是在查询条件或者排序中直接使用了WCMDocument字段
		boolean bSearchOrOrder = false;
		// Any caller where clause counts as touching WCMDocument fields, without inspecting it. An
		// order counts when it contains DOCTITLE at any position.
		if( _filter != null
				&&( ( _filter.getOrder() != null &&  _filter.getOrder().length( ) > 0 )
					|| ( _filter.getWhere() != null && _filter.getWhere().length() > 0 ))
			){
			if( _filter.getWhere()!= null && _filter.getWhere().length() > 0 ){
				bSearchOrOrder = true;
			}else{
				String sChannelOrder = _filter.getOrder(); 
				bSearchOrOrder = sChannelOrder != null && sChannelOrder.trim().length() > 0 && sChannelOrder.toUpperCase().indexOf("DOCTITLE")>=0;  //$NON-NLS-N$
			}
		}else{
			//栏目设置了排序字段，而且栏目排序字段包含标题
			if( ! _oChannel.isSite() ) {
				// When the caller gave neither where nor order, the channel's own OrderBy decides.
				// For a site, bSearchOrOrder stays false, which has no effect because sites never
				// take the optimized path. Example: channel order "DocTitle asc" gives true, and
				// "DocOrder desc" gives false.
				Channel channel = (Channel) _oChannel;
				String sChannelOrder = channel.getOrderBy(); 
				bSearchOrOrder = sChannelOrder != null && sChannelOrder.trim().length() > 0 && sChannelOrder.toUpperCase().indexOf("DOCTITLE")>=0;  //$NON-NLS-N$
			}
		}
		//栏目查文档 在满足下列条件的时候，执行性能优化
		//1. 查询条件中没有WCMDocument的字段
		//2. 排序中没有WCMDocument的字段
		 
		WCMFilter aFilter = null;
		// Sites get a filter on positive WCMDOCUMENT status and channel. Channels use the join
		// filter when a WCMDocument field is involved or Document.DOCUMENTS_GET_OPTIMIZE is off.
		// Otherwise DocumentsGetHelper runs the query with the raw caller filter, and the
		// getAllDocuments path is skipped entirely.
		if(_oChannel.isSite()){
			String sSiteQueryWhere = "WCMDOCUMENT.DocStatus>0 and DocChannel>0";   //非新增状态和回收站中的数据 //$NON-NLS-N$
			aFilter = new WCMFilter("",sSiteQueryWhere,"");  //$NON-NLS-N$
		}else{
			if (bSearchOrOrder || !Document.DOCUMENTS_GET_OPTIMIZE) {
				String sChnlQueryWhere = "WCMCHNLDOC.DocStatus>0 and WCMCHNLDOC.DocChannel>0 and WCMDocument.DocStatus>0";   //非新增状态和回收站中的数据 //$NON-NLS-N$
				aFilter = new WCMFilter("",sChnlQueryWhere,""); //$NON-NLS-N$	
			} else {
				return DocumentsGetHelper.getDocuments((Channel) _oChannel, _filter);
			}
		}
		// The status filter is merged with the caller's filter before getAllDocuments adds the
		// join, the time range and the table prefixes.
		aFilter.mergeWith( _filter );

		return getAllDocuments(_oChannel, aFilter);
	}

	/**
	 * 获取站点或栏目下的回收站中的文档集合.
	 * 
	 * @param _currChnl 要获取回收站中文档集合的站点或栏目对象.
	 * @param _filter	过滤器条件串.
	 * 
	 * @return Documents 栏目的回收文档集合.
	 * 
	 * @see #getDocuments(BaseChannel, WCMFilter)
	 */
	public Documents getRecycleDocuments(BaseChannel _currChnl, WCMFilter _filter) throws WCMException {
		WCMFilter aFilter = null;
		// Recycle-bin rows are those with a negative status. For a channel, a negative Modal on
		// the placement table also counts. The caller's filter is merged in, and the result goes
		// through the same getAllDocuments path as getDocuments.
		if( _currChnl.isSite()){
			String sSiteQueryWhere = "WCMDocument.DOCSTATUS<0";   //回收站中的数据 //$NON-NLS-N$
			//栏目过滤器.
			aFilter = new WCMFilter("",sSiteQueryWhere,"");  //$NON-NLS-N$
		}else{
			String sChnlQueryWhere = "(WCMCHNLDOC.DOCSTATUS<0  OR WCMCHNLDOC.Modal<0)";   //回收站中的数据 //$NON-NLS-N$
			//栏目过滤器.
			aFilter = new WCMFilter("",sChnlQueryWhere,""); //$NON-NLS-N$
		}
		aFilter.mergeWith( _filter );
		return getAllDocuments( _currChnl ,aFilter);
	}

	/**
	 * 获取站点或栏目下的文档查找的文档对象集合的过滤器.
	 * 
	 * @param _oChannel 要进行查找的站点或栏目对象.
	 * @param _docFilter 需要和多表联合的过滤器.
	 * 
	 * @return WCMFilter 查找整字表联接后的过滤器.
	 */
	public WCMFilter getFilterForDocuments(BaseChannel _oChannel, WCMFilter _docFilter) throws WCMException{
		// Dispatches on isSite: sites join through channel membership in WCMCHANNEL, and channels
		// join through WCMCHNLDOC placements.
		if( _oChannel.isSite() ){
			return makeFilterForSite( (WebSite)_oChannel, _docFilter);
		}else{
			return makeFilterForChannel( (Channel) _oChannel, _docFilter );
		}
	}

	/**
	 * 构造获取站点下所有栏目文档的过滤器.
	 * 
	 * @param _currSite 指定的站点(所有的栏目文档集合)
	 * @param _filter 要进行查找文档的过滤器信息.
	 * 
	 * @return WCMFilter 进行过关联分析和重组装的新的过滤器.
	 */
	private WCMFilter makeFilterForSite(WebSite _currSite, WCMFilter _filter){
		// The EXISTS clause keeps documents whose channel belongs to this site and has Status 0.
		// The site id is bound as search value 0.
		String sGetSiteDocumsntsWhere = "EXISTS(SELECT  CHANNELID FROM WCMCHANNEL where SiteId=? and Status=0 and CHANNELID=WCMDOCUMENT.DOCCHANNEL)";
		//获取站点设置的默认排序字段.
		String sDefaulOrder = _currSite.getOrderBy();
		// A null site order falls back to DocId DESC; an empty string is kept as it is.
		if( sDefaulOrder == null){
			sDefaulOrder="DocId DESC";  //$NON-NLS-N$
		}
		//过滤器的构造参数.
		WCMFilter aFilter = new WCMFilter("",sGetSiteDocumsntsWhere,sDefaulOrder);  //$NON-NLS-N$
		//添加过滤器中的参数值，用于设置搜索条件中相应的变量
		aFilter.addSearchValues( 0,_currSite.getId() );	//站点ID.

		//获取指定站点的发布时间点
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime( _currSite.getId(),WebSite.OBJ_TYPE);
		//当存在时间时，添加时间查询条件.
		if( dtStartTime != null){
			// When the time range manager returns a start time, CrTime >= ? is appended and bound
			// as value 1, after the site id. The caller's filter is merged last.
			sGetSiteDocumsntsWhere =  sGetSiteDocumsntsWhere+" and CrTime >= ?";  //$NON-NLS-N$
			aFilter.setWhere( sGetSiteDocumsntsWhere );
			aFilter.addSearchValues( 1,dtStartTime );
		}
		aFilter.mergeWith( _filter );
		//返回查找文档的过滤器对象.
		return aFilter;
	}
	/**
	 * 构造获取栏目下文档的过滤器(关联WCMDocument和WCMChnlDoc).
	 * 
	 * @param _currChannel 文档所属的栏目对象.
	 * @param _filter 要进行查找文档的过滤器信息.
	 * @return WCMFilter 进行过关联分析和重组装的新的过滤器.
	 * @throws WCMException 
	 */
	private WCMFilter makeFilterForChannel(Channel _currChannel, WCMFilter _filter) throws WCMException {
		// Builds the condition in this order: WCMCHNLDOC.CHNLID=? when the channel is not
		// search-only, then the DOCID join, then the channel's own query in parentheses, then
		// MODAL=1 for search-only channels. Example for a normal channel with query Q:
		// "WCMCHNLDOC.CHNLID=? AND WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID AND (Q)", with the channel
		// id bound later.
		StringBuffer buff = new StringBuffer();
		String sQuery = _currChannel.getQuery();		//栏目过滤条件.

		//在当前栏目内搜索，那么增加“栏目ID”字段.
		boolean bInCurrChannelSearch = !_currChannel.isOnlySearch();	
		// A search-only channel searches without a channel id condition. Both the placeholder and
		// its bound value are then absent, and the start time takes index 0.
		if (bInCurrChannelSearch){
			buff.append("WCMCHNLDOC").append(".CHNLID=?"); //$NON-NLS-N$
			buff.append(" AND "); //$NON-NLS-N$
		}
		//合并的表同时需要栏目参数条件和“关联条件”.
		buff.append("WCMCHNLDOC").append(".DOCID="); //$NON-NLS-N$
		buff.append("WCMDOCUMENT").append(".DOCID"); //$NON-NLS-N$
		if (!CMyString.isEmpty(sQuery)){
			buff.append(" AND (") //$NON-NLS-N$
				.append(sQuery)
			    .append(')');
		}
		//当前栏目仅用于检索时，只查找首发的文档.
		if(_currChannel.isOnlySearch()){
			buff.append(" AND (") //$NON-NLS-N$
				.append("WCMCHNLDOC").append(".MODAL=") //$NON-NLS-N$
				.append(1)
				.append(')');
		}
		//增加新的过滤条件.
		String sWhere = buff.toString();
		buff.setLength(0);
		//转换为大写后替换其中的条件
		String sUperCaseWhere = sWhere.toUpperCase();
		if(sUperCaseWhere.indexOf("SRCCHNLID=0") >= 0){  //$NON-NLS-N$
			sUperCaseWhere =CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0","MODAL=1");  //$NON-NLS-N$
			sWhere = sUperCaseWhere;
		}
		if(sUperCaseWhere.indexOf( "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0 ){  //$NON-NLS-N$
			sUperCaseWhere =CMyString.replaceStr(sUperCaseWhere, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID","1=1");  //$NON-NLS-N$
			sWhere = sUperCaseWhere;
		}

		//栏目没有设置排序时使用站点的排序.
		String sOrder  = _currChannel.getOrderBy();
		if( sOrder == null || sOrder.trim().length() == 0){
			sOrder = _currChannel.getSite().getOrderBy();
			if( sOrder == null ){
				sOrder = ""; //$NON-NLS-N$ 
			}
		}
		
		//栏目设置了视图时，同时关联视图的数据表.
		IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");  //$NON-NLS-N$
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(_currChannel);
		WCMFilter aFilter = null;
		// A channel with a view puts WCMChnlDoc and the view's data table into the from list, and
		// filterFromForChannel then appends WCMDOCUMENT. Without a view the from list stays empty
		// and becomes WCMCHNLDOC,WCMDOCUMENT.
		if (view != null)
		{
			aFilter = new WCMFilter("WCMChnlDoc,"+view.getTrueTableName(),sWhere,sOrder);   //$NON-NLS-N$
		}
		else
		{
			aFilter = new WCMFilter("",sWhere,sOrder);   //$NON-NLS-N$
		}
		// nSearchParamIndex keeps the bound values in step with the placeholders: the channel id
		// at 0 when present, then the start time at 0 or 1.
		int nSearchParamIndex = 0;
		if( bInCurrChannelSearch ) {
			aFilter.addSearchValues( nSearchParamIndex ++,_currChannel.getId() );	//添加栏目ID作为查询参数.
		}
		//获取当前栏目的发布时间.
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime( _currChannel.getId() ); 
		//当时间存在时，添加发布时间过滤功能.
		if( dtStartTime != null){
			// DocRelTime >= ? is appended to the already rewritten sWhere and set back on the
			// filter, so in the SQL text it comes after the channel placeholder.
			if( sWhere.length() > 0){
				sWhere = sWhere+" and ";  //$NON-NLS-N$
			}
			sWhere += "DocRelTime >= ?";  //$NON-NLS-N$
			aFilter.setWhere  ( sWhere );
			aFilter.addSearchValues( nSearchParamIndex , dtStartTime );
		}
		//在原有的过滤器上，合并查找文档所需的信息.
		aFilter.mergeWith( _filter );
		// Table prefixes are added only after the caller's filter is merged, so the caller's
		// clauses are rewritten as well.
		return analyseFilterForChannel( aFilter);
	}
	/**
	 * 分析并整理栏目文档合并文档表对象时的过滤器条件.<br>
	 * 对select、from、where、order子句中的通用字段添加正确的表名(WCMDocument,WCMChnlDoc).<br>
	 *  
	 * @param _filter 原始的过滤器.
	 * 
	 * @return WCMFilter 复制、过滤后的文档查找过滤器.
	 * 
	 * @throws WCMException 
	 */
	private WCMFilter analyseFilterForChannel(WCMFilter _filter) throws WCMException{
		//拷贝一个新的过滤器、避免修改原来的过滤器对象
		WCMFilter newFilter = new WCMFilter( _filter );
		
		//单独处理select、from、where、order等子句.
		String sSelect = _filter.getSelect();
		String sFrom = _filter.getFrom();
		String sWhere = _filter.getWhere();
		String sOrder = _filter.getOrder();
		// Failures while rewriting select, where or order are wrapped as error 1100 with a message
		// naming the clause; the from rewrite declares no checked exception. The filter passed in
		// is copied first, so it keeps its original clauses.
		try{
			sSelect = filterSelectForChannel( sSelect );
			//设置新的过滤器的select子句
			newFilter.setSelect( sSelect );
		} catch (Exception ex) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label28","重整Select语句失败！"), ex); //$NON-NLS-N$
		}
		
		//添加文档的Document表和栏目文档的WCMChnlDoc表.
		sFrom = filterFromForChannel( sFrom );
		//设置新的过滤器的from子句
		newFilter.setFrom( sFrom );

		//过滤where子句，首先过滤WCMChnlDoc中的所有通用字段
		try{
			sWhere = filterWhereForChannel( sWhere );
			//设置新的过滤器的where子句.
			newFilter.setWhere( sWhere );
		}catch (Exception ex) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label29","重整where语句失败！"), ex); //$NON-NLS-N$
		}
		//过滤order子句，
		try{
			sOrder = filterOrderForChannel( sOrder );
			//设置新的过滤器的Order子句.
			newFilter.setOrder( sOrder );
		}catch (Exception ex) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label30","重整Order语句失败！"), ex); //$NON-NLS-N$
		}
		//返回新的过滤器.
		return newFilter;
	}
	/**
	 * 为select子句中与WCMCHNLDOC表同名的字段添加WCMDOCUMENT表名.
	 * @return String
	 */
	private String filterSelectForChannel(String _sSelect) throws Exception {
		//获取数据库管理器
		DBManager dbManager = DBManager.getDBManager();

		//获取源表WCMDOCUMENT的信息表.
		TableInfo tblDocument = dbManager.getTableInfo("WCMDOCUMENT");
		// When table metadata for either table is missing, the select becomes "*", even if
		// specific fields were requested.
		if(tblDocument == null){
			return "*";  //$NON-NLS-N$
		}
		//获取关联表WCMCHNLDOC的信息表.
		TableInfo tblChnlDoc = dbManager.getTableInfo("WCMCHNLDOC");
		if(tblChnlDoc == null){
			return "*";  //$NON-NLS-N$
		}		 
		String sSelect = _sSelect;
		
		// Every WCMCHNLDOC field name found in the select gets the WCMDOCUMENT prefix, so shared
		// names read from the document table. Example: "docid,doctitle", where DOCTITLE is not a
		// WCMCHNLDOC field, becomes "WCMDOCUMENT.DOCID,doctitle". The loop reads the first field
		// name before it tests for more names.
		if( sSelect != null && sSelect.length() > 0){
			//组合新的select语句.
			Enumeration enFiledNames = tblChnlDoc.getFieldNames( );
			String sFieldName = ""; 
			//对关联表中的每个字段名进行处理.
			do{
				sFieldName = (String)enFiledNames.nextElement();
				//过滤select子句中的字段（不区分大小写）
				sSelect = filterExpression(sSelect,sFieldName,"WCMDOCUMENT");
			}while( enFiledNames.hasMoreElements( ) );
		}
		return sSelect;
	}
	/**
	 * 修改表的from子句，内部增加WCMDOCUMENT和WCMCHNLDOC两张表.
	 * 
	 * @return String 改造后的from子句.
	 */
	private String filterFromForChannel( String _sFrom){
		// Each comma-separated entry is trimmed and compared in upper case, and the returned list
		// is upper-cased. Example: "XTable" becomes "XTABLE,WCMCHNLDOC,WCMDOCUMENT", and a null or
		// empty list becomes "WCMCHNLDOC,WCMDOCUMENT".
		String sFrom = _sFrom;
		if( sFrom!= null && sFrom.length() > 0){
			sFrom = sFrom.toUpperCase();
			boolean bIncludeChnlDoc = false;
			boolean bIncludeDoc = false;
			//扫描from子句中的所有表名.
			StringTokenizer stTemp =
				new StringTokenizer(
					sFrom,
					",");  //$NON-NLS-N$
			do{
				String sTemp = (String)stTemp.nextElement();
				//去除所有空格.
				String sSingleTable = sTemp.trim().toUpperCase();
				if( sSingleTable.equals("WCMCHNLDOC")){
					bIncludeChnlDoc = true;
				}else if( sSingleTable.equals("WCMDOCUMENT")){
					bIncludeDoc = true;
				}
			}while( stTemp.hasMoreElements( ));

			//如果没有栏目文档表或是文档主表，则将其放入from子句中.
			if(!bIncludeChnlDoc){
				sFrom = sFrom+","+"WCMCHNLDOC";  //$NON-NLS-N$
			}
			if(!bIncludeDoc){
				sFrom =sFrom+","+"WCMDOCUMENT"; //$NON-NLS-N$
			}
		}else{
			sFrom = "WCMCHNLDOC"+","+"WCMDOCUMENT"; //$NON-NLS-N$
		}
		return sFrom;
	}
	/**
	 * 为where子句中与WCMCHNLDOC表同名的字段添加WCMCHNLDOC表名.
	 * @param _sWhere 带有通用字段的where语句.
	 * @return String 在where子句中将通用字段区分开的语句.
	 */
	private String filterWhereForChannel( String _sWhere )throws Exception{
		// A blank or null where becomes "", and missing metadata returns the where unchanged.
		// Otherwise every WCMCHNLDOC field name gets the WCMCHNLDOC prefix, so a shared name in
		// the join refers to the placement's value. Example: "DocStatus>0" becomes
		// "WCMCHNLDOC.DOCSTATUS>0".
		if( _sWhere!=null && _sWhere.trim().length()>0 ){
			//获取数据库管理器
			DBManager dbManager = DBManager.getDBManager();

			//获取源表WCMDOCUMENT的信息表.
			TableInfo tblDocument = dbManager.getTableInfo("WCMDOCUMENT");
			if(tblDocument == null){
				return _sWhere;
			}
			//获取关联表WCMCHNLDOC的信息表.
			TableInfo tblChnlDoc = dbManager.getTableInfo("WCMCHNLDOC");
			if(tblChnlDoc == null){
				return _sWhere;
			}
			String sWhere = _sWhere;

			Enumeration enFiledNames = tblChnlDoc.getFieldNames( );
			String sFieldName = "";  //$NON-NLS-N$
			do{
				sFieldName = (String)enFiledNames.nextElement();
				sWhere = filterExpression(sWhere,sFieldName,"WCMCHNLDOC");
			}while( enFiledNames.hasMoreElements( ) );
			return sWhere;
		}else{
			return "";  //$NON-NLS-N$
		}
	}
	
	/**
	 * 过滤order子句，为各个排序字段添加所属的表名.
	 * @param _sOrder 栏目上的排序字段
	 * @return String 重整Order子句.
	 */
	private String filterOrderForChannel(String _sOrder) throws Exception{
		//order子句.
		 String sDefaultOrder = "";  
		DBManager dbManager = DBManager.getDBManager();
		// The default order puts DOCORDERPRI desc first when the constant ChnlDoc.IS_ORDER_BY_PRI
		// is set, then DOCORDER desc. The default is used for an empty order and when table
		// metadata is missing; the IS_ORDER_BY_PRI config read by isTopEnabled does not affect it.
		if( ChnlDoc.IS_ORDER_BY_PRI ){
			//置顶优先
			sDefaultOrder = "WCMCHNLDOC.DOCORDERPRI desc,";
		}
		
		sDefaultOrder += "WCMCHNLDOC.DOCORDER desc ";  //$NON-NLS-N$
		if( _sOrder == null || _sOrder.length( )==0){
			return sDefaultOrder;
		}
		//获取源表WCMDOCUMENT的信息表.
		TableInfo tblDocument = dbManager.getTableInfo("WCMDOCUMENT");
		if(tblDocument == null){
			return sDefaultOrder;
		}
		//获取关联表WCMCHNLDOC的信息表.
		TableInfo tblChnlDoc = dbManager.getTableInfo("WCMCHNLDOC");
		if(tblChnlDoc == null){
			return sDefaultOrder;
		}
		//先分解输入获得的Order子句
		String sNewOrder = "";  //$NON-NLS-N$
		// Each comma-separated item is split at its first space into field and direction. An item
		// without a space gets "asc" and keeps its original case. With a space, both parts are
		// upper-cased and the direction keeps its leading space. Example: "DocTitle desc" becomes
		// "WCMDOCUMENT.DOCTITLE" followed by " " and " DESC".
		StringTokenizer stOrderField =
			new StringTokenizer(
				_sOrder,
				",");  //$NON-NLS-N$
		int i = -1;
		do{
			String sOrderFiled = (String)stOrderField.nextElement();
			//某个排序字段(f desc)
			sOrderFiled = sOrderFiled.trim();
			i ++;
			//字段与排序方式之间必须用空格分隔
			int nEndPose = sOrderFiled.indexOf( " " ); 
			String sField = "";  //$NON-NLS-N$
			String sOrderMode = "";  //$NON-NLS-N$
			if( nEndPose < 0 ){
				sField = sOrderFiled;
				sOrderMode = "asc";
			}else{
				sField = sOrderFiled.substring(0, nEndPose).toUpperCase();
				sOrderMode = sOrderFiled.substring(nEndPose).toUpperCase();
			}
			//字段已经带有表名时直接使用
			int nTablePose = sField.indexOf( "." );
			// A field that already has a table name is kept as written. Otherwise WCMDOCUMENT is
			// tried before WCMCHNLDOC, so a name found in both tables sorts by the document table.
			// A name found in neither raises error 10.
			if( nTablePose >= 0 ){
				if( i>0){
					sNewOrder+=","+sField+" "+sOrderMode;
				}else{
					sNewOrder = sField+" "+sOrderMode;
				}
			}else{					
				if( tblDocument.getFieldInfo(sField) != null ){
					sField = "WCMDOCUMENT" +"."+sField;
				}else if(tblChnlDoc.getFieldInfo(sField) != null ){
					sField = "WCMCHNLDOC" +"."+sField;
				}else{
					Exception ex = new Exception(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label31","字段不存在!"));  //$NON-NLS-N$
					throw new WCMException(
							10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label32","指定的排序字段[") + sField + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label33", "]在系统中不存在!"), ex 
					);
				}
				if(i>0){
					sNewOrder+=","+sField+" "+sOrderMode;
				}else{
					sNewOrder=sField+" "+sOrderMode;
				}
			}
		}while(stOrderField.hasMoreElements());
		
		return sNewOrder;
		
	}
	/**
	 * 在表达式中出现的指定字段前添加表名.
	 *  
	 * @param _sExpression 带有通用字段的表达式.
	 * @param _sFieldName 表中的字段名.
	 * @param _sPrexName 添加的表名.
	 * @return 添加表名后的表达式，如果字段不出现则原样返回
	 */
	private String filterExpression(String _sExpression, String _sFieldName, String _sPrexName){
		if( _sExpression == null){
			return "";  //$NON-NLS-N$
		}
		if( _sFieldName == null || _sFieldName.trim().length() == 0){
			return _sExpression;
		}
		//栏目文档查询的表达式.
		String sSrcExpress = _sExpression;
		//表字段名.
		String sFieldName = _sFieldName.toUpperCase();
		//表字段的长度.
		int nFieldLen = sFieldName.length();
		//开始位置.
		int nStartPose = 0;
		//栏目文档查询表达式中的临时信息.
		String sTemp;
		// Searches an upper-cased copy but edits the original text, so surrounding text keeps its
		// case while the inserted name is upper-case. A match is skipped when preceded by a letter
		// A–Z or a dot, or followed by a letter A–Z; digits and underscores do not count as name
		// characters. Example: field DOCID, prefix WCMCHNLDOC, "DocId=1 and x.DocId=2 and
		// SrcDocId=3" becomes "WCMCHNLDOC.DOCID=1 and x.DocId=2 and SrcDocId=3".
		do{
			sTemp = sSrcExpress.toUpperCase();
			//在上述信息中寻找是否存在字段_sFieldName.
			nStartPose = sTemp.indexOf( sFieldName , nStartPose);
			if( nStartPose  < 0){
				return sSrcExpress;	
			}
			//前、后续字符参数.
			char chStart,chEnd;
			if( nStartPose > 0 ){
				//获取出现位置前一个字符.
				chStart = sTemp.charAt( nStartPose -1 );
				if( chStart >= 'A' && chStart <= 'Z' ){
					// 属于其他字段名的一部分
					nStartPose += nFieldLen;
					continue;
				}else if( chStart  == '.'){
					// 已经带有表名
					nStartPose += nFieldLen;
					continue;
				}
			}
			
			int nEndPose =  nStartPose + nFieldLen;
			if( nEndPose < sTemp.length()){
				//获取出现位置后一个字符.
				chEnd = sTemp.charAt( nEndPose );
				if( chEnd >= 'A' && chEnd <= 'Z' ){
					nStartPose += nFieldLen;
					continue;
				}
			}
			// 将当前表达式中的字段换成带表名的字段，然后继续处理
			String sNewFieldName = _sPrexName +"."+sFieldName;
			sSrcExpress 
				= sSrcExpress.substring(0,nStartPose)
					+sNewFieldName
					+sSrcExpress.substring( nEndPose );
			// After a replacement, the search resumes past the inserted qualified name, so the
			// same occurrence is not matched again.
			nStartPose += sNewFieldName.length();
		}while( nStartPose >= 0 && nStartPose < sSrcExpress.length());
		return sSrcExpress;
	}
	/**
	 * 获得系统设置的最大可以置顶的文档个数.
	 * @return int 栏目的最大置顶文档个数.
	 */
	public int getMaxToppedNum(){
		try{
			ConfigServer server = ConfigServer.getServer();
			// Reads PRI_DOCS_SIZE from the system config. An empty value, or any failure such as
			// the non-numeric value "abc", gives ChnlDoc.PRI_DOCS_SIZE.
			String sValue = server.getSysConfigValue("PRI_DOCS_SIZE", "");		
			if("".equals(sValue)){  //$NON-NLS-N$
				return ChnlDoc.PRI_DOCS_SIZE ;
			}
			return Integer.parseInt(sValue);			
		}catch( Exception e){
			return ChnlDoc.PRI_DOCS_SIZE ;
		}
	}

	/**
	 * 判断文档的置顶功能是否正常启动.
	 * @return boolean 文档置顶是启动的, 则返回”true“.
	 */
	public boolean isTopEnabled(){
		//获取配置信息中设置的顺序优先值.
		try{
			ConfigServer server = ConfigServer.getServer();
			// An empty IS_ORDER_BY_PRI setting or a config failure gives ChnlDoc.IS_ORDER_BY_PRI.
			// Any other value counts as true only when it is "true" in any letter case.
			String sValue = server.getSysConfigValue("IS_ORDER_BY_PRI", "");		
			if("".equals(sValue)){ //$NON-NLS-N$
				return ChnlDoc.IS_ORDER_BY_PRI ;
			}
			return Boolean.parseBoolean( sValue );
		}catch( Exception e){
			return ChnlDoc.IS_ORDER_BY_PRI ;
		}
	}

	/**
	 * 获取栏目下置顶的文档集合.
	 * 
	 * @param _currChannel 要获取置顶文档集合的栏目对象.
	 * @param _docFilter 要过滤的条件.
	 * 
	 * @return Documents 检索到的所有置顶文档.
	 * @throws WCMException  
	 */
	public Documents getToppedDocuments(Channel _currChannel, WCMFilter _docFilter) throws WCMException{
		//不允许栏目为空，如果为空，则抛出异常.
		if (_currChannel == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label34", "频道为空，无法获得其下的置顶文档集合!")); //$NON-NLS-N$
		}
		// Topped means WCMCHNLDOC.DOCORDERPRI>0. Because this filter has a where clause,
		// getDocuments takes the join path for the channel and never uses DocumentsGetHelper.
		WCMFilter topDocFilter = new WCMFilter("","WCMCHNLDOC.DOCORDERPRI>0",""); //$NON-NLS-N$    
		return getDocuments(_currChannel, topDocFilter.mergeWith( _docFilter ));
	}

	/**
	 * 判断文档对象在栏目中是否被置顶.<br>
	 * 如果栏目或者文档为空、或是找不到对应的镜象，则返回“false”.
	 * 
	 * @param _currDocument 要判断的文档.
	 * @param _currChannel 要判断的栏目.
	 * 
	 * @return boolean 如果文档被置顶、则返回“true”，否则返回“false”.
	 * 
	 * @throws WCMException 判断文档置顶属性时，查找镜象失败.
	 */
	public boolean isDocumentTopped(Document _currDocument,	Channel _currChannel) throws WCMException{
		//文档或是栏目为空、均无法判断，直接返回“false”.
		if(_currChannel == null || (_currDocument == null)){
			return false;
		}

		//查找文档指定栏目的镜象对象.
		ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currChannel);
		//如果指定的镜象对象为空，则返回未置顶.	
		if(currChnlDoc == null){
			// The result reads DOCORDERPRI directly with a default of 0. A missing or zero value
			// counts as not topped, and any positive priority counts as topped.
			return false;
		}
		//返回镜象的置顶状态(如果状态大于“0”则被置顶).
		return currChnlDoc.getPropertyAsInt( "DOCORDERPRI", 0) > 0;
	}

	/**
	 * 设置或修改栏目下的置顶文档.<br>
	 * 如果文档已经被锁定，则抛出异常.
	 * 
	 * @param _currChannel 要置顶文档的栏目.
	 * @param _currDocument 要置顶的文档.
	 * @param _nToppedOrder 要置顶的顺序位置(“NOT_ON_TOP”表示不置顶)，置顶的位置超过“最大置顶数”时抛出异常.
	 * @param _dtValidUntil 文档置顶的截止时间，如果为空值，则永不撤销.
	 * 
	 * @throws WCMException如果文档、栏目对象为空，则抛出异常；如果文档已经被其他用户锁定，则抛出异常.
	 */
	public void setTopDocument(Channel _currChannel, Document _currDocument, int _nToppedOrder, CMyDateTime _dtValidUntil) throws WCMException{
		//获取频道文档镜象对象.
		ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currChannel);
		//如果指定的镜象对象为空，则直接返回.	
		if(currChnlDoc == null){
			// The placement lookup comes before the argument checks, so a document with no
			// placement in the channel is a quiet no-op.
			return;
		}
		//栏目与文档对象都必须存在，否则抛出异常.
		if (_currChannel == null || _currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label35", "传入的文档和频道参数无效，无法设置置顶标志！")); //$NON-NLS-N$
		}

		//置顶的顺序值不允许超过系统配置的“最大置顶文档数量”,如果超过则抛出异常.
		if (_nToppedOrder > getMaxToppedNum()){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label36", "对不起, 文档置顶的位置无效，无法继续!")); //$NON-NLS-N$
		}

		//如果当前的文档为草稿文档，则不作任何修改.
		if (_currDocument.isDraft()){
			return;
		}

		//如果置顶顺序为“不置顶”，则表示取消当前频道文档镜象的置顶属性设置.
		//如果没有指定有效的置顶顺序，抛出异常.
		if (_nToppedOrder == ChnlDoc.NOT_ON_TOP){	//取消当前镜象的置顶状态.
			// NOT_ON_TOP removes the topping through removeToppedDocument, and any other value
			// below 1 is rejected with error 10.
			removeToppedDocument(_currChannel, _currDocument);
			return;
		}else if (_nToppedOrder < 1){			//无效的置顶顺序，抛出异常信息.
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label36", "对不起, 文档置顶的位置无效，无法继续!")); //$NON-NLS-N$
		}else if (_nToppedOrder == ChnlDoc.NOT_ON_TOP && currChnlDoc.getDocOrderPri() != ChnlDoc.NOT_ON_TOP){
			return;
		}

		//如果文档的顺序位置不一致，则调整当前设置文档的顺序到指定位置.
		if(currChnlDoc.getDocOrderPri() != _nToppedOrder){
			// A changed position goes through moveTopped, which saves this placement and may first
			// shift the placement that holds the target slot.
			moveTopped(currChnlDoc, _nToppedOrder);
		}

		//如果原截止时间与新的截止时间都为空，则直接返回.
		if(currChnlDoc.getInvalidTime() == null && _dtValidUntil == null){
			return;
		}

		//获取当前登录用户.
		User loginUser = getLoginUser();
		// A null expiry removes the stored INVALIDTIME. A non-null expiry is set together with the
		// priority. Each path checks canEdit before saving.
		if (_dtValidUntil == null){
			//如果当前文档镜象已经被其他用户锁定，则抛出异常.
			if (!currChnlDoc.canEdit(loginUser)){
				throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label37", "对不起，频道下的文档对象已经被锁定，无法设置其置顶!")); //$NON-NLS-N$
			}

			//移除失效时间属性.
			currChnlDoc.removeProperty("INVALIDTIME");
			//保存文档镜象的失效时间.
			currChnlDoc.save(loginUser);
		}else {
			//如果当前文档镜象已经被其他用户锁定，则抛出异常.
			if (!currChnlDoc.canEdit(loginUser)){
				throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label37", "对不起，频道下的文档对象已经被锁定，无法设置其置顶!")); //$NON-NLS-N$
			}
			//设置失效时间.
			currChnlDoc.setDocOrderPri(_nToppedOrder);
			currChnlDoc.setInvalidTime(_dtValidUntil);
			//保存文档镜象的失效时间.
			currChnlDoc.save(loginUser);
		}
	}
	/**
	 * 直接设置文档镜象的置顶顺序和置顶截止时间.
	 * 
	 * @param _document 文档对象.
	 * @param _channel 栏目对象.
	 * @param _nTopOrder 置顶顺序.
	 * @param _dtTopedValid 置顶截止时间.
	 * @throws WCMException 如果文档镜象已被其他用户锁定.
	 */
	public void setTopedDocument( Document _document,Channel _channel,int _nTopOrder,CMyDateTime _dtTopedValid) throws WCMException{
		// Unlike setTopDocument, there is no range, draft or NOT_ON_TOP handling. The priority is
		// set through setDocTopPriOrder, and the expiry, which may be null, replaces the old one.
		// No placement means a quiet return, and a locked placement fails with error 1013.
		ChnlDoc chnldoc = findChnlDoc(_document,_channel);
		if(chnldoc == null){
			return;
		}
		if(!chnldoc.canEdit(getLoginUser())){
			throw new WCMException(1013,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label38", "对不起,文档已被") + chnldoc.getLockerUser()+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label39", "锁定!"));      //$NON-NLS-N$
		}
		chnldoc.setDocTopPriOrder(_nTopOrder);
		chnldoc.setInvalidTime(_dtTopedValid);
		chnldoc.save(getLoginUser());
	}

	/**
	 * 取消栏目下的置顶文档设置.<br>
	 * 
	 * 注意:如果当前镜象不属于指定的栏目，则操作无效.
	 * 
	 * @param _currChannel 要取消置顶镜象的栏目.
	 * @param _currDocument要取消置顶的文档.
	 * 
	 * @throws WCMException  如果文档或栏目无效，或是文档已经被锁定，则抛出异常.
	 */
	public void removeToppedDocument(Channel _currChannel, Document _currDocument) throws WCMException{
		//栏目与文档对象都必须存在，否则抛出异常.
		if (_currChannel == null || _currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label35", "传入的文档和频道参数无效，无法设置置顶标志！")); //$NON-NLS-N$
		}
		//如果当前的文档为草稿文档，则不作任何修改.
		if (_currDocument.isDraft()){
			return;
		}
		//如果文档未被置顶，则直接返回成功.
		if(!isDocumentTopped(_currDocument, _currChannel) ){
			// The topped check runs before the lock check, so an untopped document locked by
			// another user still returns quietly. The priority is reset to NOT_ON_TOP and the
			// expiry removed in a single save.
			return;
		}

		//获取当前登录用户.
		User loginUser = getLoginUser();
		//获取频道文档镜象对象.
		ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currChannel);

		//如果指定的镜象对象为空，则抛出异常.	
		if(currChnlDoc == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label40", "找不到频道下对应的文档，无法置顶!")); //$NON-NLS-N$
		}

		//如果当前频道文档镜象已经被其他用户锁定，则抛出异常.
		if (!currChnlDoc.canEdit(loginUser)){
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label41", "对不起，频道下的文档对象已经被锁定，无法取消其置顶设置!")); //$NON-NLS-N$
		}

		//将镜象编号修改为“不置顶”.
		currChnlDoc.setDocOrderPri(ChnlDoc.NOT_ON_TOP);
		//移除失效时间属性.
		currChnlDoc.removeProperty("INVALIDTIME");
		//保存频道镜象对象.
		currChnlDoc.save(loginUser);
	}

	/**
	 * 移动已经存在的置顶文档位置.<br>
	 * 如果镜象已经被其他用户锁定，则操作失败.
	 * 
	 * @param _currChnlDoc 需要移动的文档镜象.
	 * @param _nNewToppedOrder 新的置顶位置.
	 * 
	 * @throws WCMException 如果镜象已经被其他用户锁定，则抛出异常。如果镜象无效，则也抛出异常.
	 */
	private void moveTopped(ChnlDoc _currChnlDoc, int _nNewToppedOrder) throws WCMException{
		//镜象对象无效，抛出异常信息.
		if(_currChnlDoc == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label42", "频道文档无效，无法移动其置顶顺序!")); //$NON-NLS-N$
		}

		//如果置顶的顺序无效，抛出异常.
		if (_nNewToppedOrder < 1 || _nNewToppedOrder > ChnlDoc.PRI_DOCS_SIZE){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label43", "对不起, 文档新的置顶位置无效，无法继续!")); //$NON-NLS-N$
		}

		//如果当前镜象的置顶顺序已经与新的顺序一致，则不予调整.
		if(_currChnlDoc.getDocOrderPri() == _nNewToppedOrder){
			return;
		}

		//获取当前登录用户.
		User loginUser = getLoginUser();

		//查找当前新的置顶顺序下是否存在有置顶文档.
		ChnlDoc oldChnlDoc = findChnlDoc(_currChnlDoc.getChannel(), _nNewToppedOrder);
		//该栏目顺序存在文档，则移动指定置顶文档
		if (oldChnlDoc != null){
			moveTopped(oldChnlDoc, _nNewToppedOrder + 1);
		}

		//如果频道镜象已经被其他用户锁定，则抛出异常信息.
		if(!_currChnlDoc.canEdit(loginUser)){
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label44", "对不起，频道下的文档对象已经被锁定，无法移动其置顶属性!")); //$NON-NLS-N$
		}

		//设置镜象的置顶位置.
		_currChnlDoc.setDocOrderPri(_nNewToppedOrder);
		//保存频道文档.
		_currChnlDoc.save(loginUser);
	}
	/**
	 * 查找栏目下文档的置顶镜象.
	 * @param _currChannel 查找镜象的栏目对象.
	 * @param _nTopOrder 置顶的顺序位置
	 * @return ChnlDoc 对应的置顶文档镜象.
	 */
	private ChnlDoc findChnlDoc( Channel _currChannel, int _nTopOrder ) throws WCMException
	{
		if( _currChannel == null)
		{
			return null;
		}
		// Slot n is matched as DocOrderPri = getMaxToppedNum()+1-n. With a maximum of 10, slot 1
		// looks for 10 and slot 3 looks for 8. Only the first row found is returned.
		WCMFilter aFilter = new WCMFilter("",
			"ChnlId="+_currChannel.getId()+" and "+
			"DocOrderPri="+(getMaxToppedNum()+1-_nTopOrder),""
		);
		ChnlDocs aChnlDocs = ChnlDocs.openWCMObjs(getLoginUser(), aFilter);

		if( aChnlDocs != null && ! aChnlDocs.isEmpty() )
		{
			return (ChnlDoc)aChnlDocs.getAt(0);
		}
		return null;
	}
	/**
	 * 获取文档在栏目下的置顶顺序.
	 * 
	 * @param _currChannel 栏目对象.
	 * @param _currDocument 文档对象.
	 * @return int 置顶顺序.
	 * @throws WCMException 如果栏目或文档为空，或找不到对应的频道文档.
	 */
	public int getTopPosition( Channel _currChannel, Document _currDocument) throws WCMException{
		//文档和栏目都不可以为空
		if( _currChannel != null && _currDocument != null){
			//根据频道文档关联表查找置顶位置
			ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currChannel);
			//如果找不到对应的镜象，则抛出异常
			if( currChnlDoc == null ){
				// Returns the raw DocOrderPri of the placement, the same value moveTopped stores
				// and isDocumentTopped compares with 0. Null arguments and missing placements
				// raise error 10.
				throw new WCMException( 10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label46","频道文档没有找到，无法获得其置顶顺序！")); //$NON-NLS-N$
			}
			//返回频道镜像中存储的置顶顺序.
			return currChnlDoc.getDocOrderPri( );
		}else{
			throw new WCMException( 10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label45","频道或者文档为空，无法获得其置顶顺序!")); //$NON-NLS-N$
		}
	}

	/**
	 * 保存指定的文档对象，并在频道/文档映射表中更新信息.
	 *  
	 * @param _currDocument 要保存操作的文档对象.
	 * @return	返回保存成功的文档对象.
	 * @throws WCMException 保存文档对象失败时抛出.
	 */
	public Document save( Document _currDocument ) throws WCMException{
		//文档对象为空，则抛出异常，无法进行保存空的文档记录!!!
		if (_currDocument == null){
			throw new BizError(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label47", "文档为空，无法保存！")); //$NON-NLS-N$
		}

		//判断该文档的操作标志
		if(_currDocument.isDoMove()) {
			throw new BizError(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label48", "移动文档到另一个栏目请通过移动操作进行，无法通过直接修改文档属性完成！")); //$NON-NLS-N$
		}
		if(_currDocument.isDoDelete()) {
			throw new BizError(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label49", "删除文档到回收站请通过删除操作进行，无法通过直接修改文档属性完成！")); //$NON-NLS-N$
		}
		if(_currDocument.isDoRecover()) {
			throw new BizError(I18NMessage.get(DocumentMgr.class,"DocumentMgr.label50","从回收站中恢复文档请通过恢复操作进行，无法通过直接修改文档属性完成！")); //$NON-NLS-N$
		}
		boolean bIsAddmode = _currDocument.isAddMode();
		boolean bIsDraft = _currDocument.isDraft();
		boolean bIsStatusChanged = false;

		// bIsStatusChanged tells the final step whether to copy the status to the home placement.
		// For an existing document whose status stays 1, the status is raised to 2 and treated as
		// changed. Example: saving an unchanged status-1 document writes 2 to both the document
		// and its home placement.
		if(!bIsAddmode && _currDocument.isChangeProperty( "DOCSTATUS")){
			bIsStatusChanged = true;
		}
		//非新建且状态未修改时，如果状态为1，则改为状态2
		if ( !bIsStatusChanged &&  1 == _currDocument.getStatusId() && !bIsAddmode){
			_currDocument.setStatus(2);
			bIsStatusChanged = true;
		}
		//如果是新建文件类型文档，则将文件放入Protected文件夹中
		if(bIsAddmode && 40== _currDocument.getType()){
			String sFile = _currDocument.getPropertyAsString("DOCFILENAME");		
			FilesMan filesMan = FilesMan.getFilesMan();
			//将文件复制到Protected目录，并将其文件名保存至DOCFILENAME
			String sFileProtected = filesMan.copyWCMFile(sFile,"P0");
			_currDocument.setProperty("DOCFILENAME", CMyFile.extractFileName(sFileProtected));

			try {
				//只有当是上传的文件才需要删除原有文件
				if( sFile.indexOf( "U0") == 0  ){
					filesMan.deleteFile( sFile );
				}
			} catch (Exception ex) {}
		}

		//如果修改了文档类型，则删除原来保存的内容.
		if(_currDocument.isChangeProperty( "DOCTYPE")){
			// A DOCTYPE change clears the content fields of the old type before saving.
			clearOldContent(_currDocument);
		}
		//记录操作用户，操作时间
		User loginUser = getLoginUser();
		// The operator name and time are stamped on every save, including drafts and new
		// documents.
		_currDocument.setPropertyWithString( "OperUser",loginUser.getName() );
		_currDocument.setProperty("OperTime",CMyDateTime.now( ) );
		//根据正文中是否含有图片设置图片标志.
		boolean bContentHasImage = _currDocument.hasImgInDocContent();
		int nAttachPic = _currDocument.getAttachPic();
		// AttachPic is recomputed from the content. A value of 1 becomes 3 when the content has an
		// image and stays 1 otherwise. Any other value becomes 2 with an image and 0 without.
		// Example: a value of 3 whose content no longer has an image becomes 0.
		if( nAttachPic == 1){
			if( bContentHasImage ){
				_currDocument.setAttachPic(3);
			}
		}else{
			if( bContentHasImage ){
				_currDocument.setAttachPic(2);
			}else{
				_currDocument.setAttachPic(0);
			}
		}
		
		// The document row is saved before any placement work, so a failure below leaves the
		// document saved without its placement change.
		_currDocument.save(loginUser);
		//草稿不需要建立栏目文档关系
		if(bIsDraft){
			// Drafts get no placement here; moveTo from the draft channel creates one later.
			return _currDocument;
		}
		//如果是新建的文档,需要在关联表中建立对象.
		if(bIsAddmode){
			// A new document gets its home placement only when its table name equals "WCMDOCUMENT"
			// exactly. The placement copies CrTime and CrUser as strings when they are present,
			// and gets the operator stamp.
			String sDBTableName = _currDocument.getDbTableName();
			if(sDBTableName.equals( "WCMDOCUMENT")){
				ChnlDoc newChnlDoc = createChnlDocWithEntity(_currDocument,_currDocument.getChannel(),false);
				String sCrTime = _currDocument.getPropertyAsString( "CrTime" );
				if( sCrTime != null ){
					newChnlDoc.setPropertyWithString("CrTime",sCrTime);
				}
				String sCrUser = _currDocument.getPropertyAsString("CrUser");
				if( sCrUser != null ){
					newChnlDoc.setPropertyWithString("CrUser",sCrUser);
				}
				newChnlDoc.setPropertyWithString( "OperUser",loginUser.getName());
				newChnlDoc.setProperty("OperTime",CMyDateTime.now( ) );
				newChnlDoc.save(getLoginUser());
			}
			return _currDocument;
		}
		//状态修改后，同步首发镜象的状态.
		if(bIsStatusChanged){
			// For an existing document, a changed status is copied to the home placement after a
			// canEdit check. An unchanged status only refreshes the placement's operator stamp.
			// Both paths expect the home placement to exist.
			ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currDocument.getChannel());
			if(!currChnlDoc.canEdit(getLoginUser())){
				throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label51", "保存文档时,由于ChnlDoc被") + currChnlDoc.getLockerUser() + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label52", "锁定,无法同步其属性")); //$NON-NLS-N$
			}
			currChnlDoc.setStatusId(_currDocument.getStatusId());
			currChnlDoc.save(getLoginUser());
		}
		if(!bIsStatusChanged ){
			ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currDocument.getChannel());
			currChnlDoc.setPropertyWithString( "OperUser",loginUser.getName());
			currChnlDoc.setProperty("OperTime",CMyDateTime.now( ) );
			currChnlDoc.save(getLoginUser());
		}
		return _currDocument;
	}
	
	/**
	 * 根据文档原来的类型，清除相应保存的内容.
	 * 
	 * @param _currDocument 要删除内容的文档对象.
	 * 
	 * @throws WCMException 删除文件失败时抛出.
	 */
	private void clearOldContent(Document _currDocument) throws WCMException{
		//文档原始的类型.
		int nFormDocType = _currDocument.getType();
		//将要保存的文档类型.
		int nToDocType = _currDocument.getNewPropertyAsInt("DOCTYPE",20);
		//逐个类型分析，清除相应的字段信息.
		switch( nFormDocType){
			// The switch uses the current type from getType and the pending new value from
			// getNewPropertyAsInt, which defaults to 20. Type 10 clears DOCCONTENT, and also
			// DOCHTMLCON unless the new type is 20. Example: changing from 10 to 20 keeps
			// DOCHTMLCON, while changing from 10 to 30 clears both.
			case 10:
				_currDocument.setPropertyWithString("DOCCONTENT",""); //$NON-NLS-N$
				if(20 != nToDocType){
					_currDocument.setPropertyWithString("DOCHTMLCON",""); //$NON-NLS-N$
				}
				break;
			case 20:
				// Type 20 deletes the files referenced by the HTML content only when the document
				// has no backup row of type 20. File deletion errors are logged at debug level and
				// skipped. DOCHTMLCON is always cleared, and DOCCONTENT is cleared unless the new
				// type is 10.
				if( unUsedByDocBak( _currDocument.getId(),20 )){
					//获取文档内容中包含的所有文件.
					List listFiles = _currDocument.getHTMLWCMFiles();
					String sFile = null;
					if( listFiles != null ){
						//删除这些文件.
						for(int i=0 ; i< listFiles.size(); i++){
							sFile = (String)listFiles.get(i);
							if( sFile!= null && sFile.trim( ).length( )>0 ){
								try{
									FilesMan.getFilesMan().deleteFile( sFile );
								}catch (Exception ex) {
									if (m_oLogger.isDebugEnabled()) {
										m_oLogger.debug(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label53", "删除文档包含的HTML文件[") + sFile + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label54", "]时发生异常！"), ex); //$NON-NLS-N$
									}
								}
							}
						}
					}
				}
				//将设置的文档内容清空.
				_currDocument.setPropertyWithString("DOCHTMLCON",""); //$NON-NLS-N$
				if(10 != nToDocType){
					_currDocument.setPropertyWithString("DOCCONTENT",""); //$NON-NLS-N$
				}
				break;
			// Type 30 clears DOCLINK. Type 40 deletes the stored file only when it exists and no
			// backup row names it, then clears DOCFILENAME. Other types match no case and nothing
			// is cleared.
			case 30:
				_currDocument.setPropertyWithString("DOCLINK",""); //$NON-NLS-N$
				break;
			case 40:
				String sExternalFile = _currDocument.getPropertyAsString("DOCFILENAME"); //文件名称
				if (sExternalFile != null && sExternalFile.trim().length() > 0) {
					//删除本地文件.
					FilesMan filesMan = FilesMan.getFilesMan();
					if (filesMan.fileExists(sExternalFile) && unUsed( _currDocument.getId(), sExternalFile)) {
						filesMan.deleteFile(sExternalFile);
					}
				}
				_currDocument.setPropertyWithString("DOCFILENAME",""); //$NON-NLS-N$
				break;
		}
	}

	/**
	 * 判断文档的指定文件未被文档的备份引用.
	 * 
	 * @param _nDocId	要判断的文档ID.
	 * @param _sFile 需要判断的文件
	 * @return boolean 判断结果.真表示没有被文档的备份文档引用.
	 * @throws WCMException 查询失败时抛出异常.
	 */
	private boolean unUsed(int _nDocId,String _sFile) throws WCMException{
		//拼装数据查找
		String sql = "SELECT COUNT(DocBakId) FROM WCMDOCBAK WHERE DocId=" + _nDocId + " AND DocFileName='" + String.valueOf(_sFile).replace("'", "''") + "'"; //$NON-NLS-N$
		// Single quotes in the file name are doubled before it is placed in the SQL literal, and
		// String.valueOf turns a null name into "null". True means no WCMDOCBAK row of this
		// document names the file.
		return DBManager.getDBManager().sqlExecuteIntQuery(sql) == 0;
	}
	
	private boolean unUsedByDocBak(int _nDocId,int _nDocType ) throws WCMException{
		// True when no backup row of this document has the given type; clearOldContent keeps the
		// HTML files when such a row exists.
		String sSQL ="SELECT COUNT(DocBakId) FROM WCMDOCBAK WHERE DocId=" + _nDocId + " AND DocType="+_nDocType;
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL)==0;
	}
	/**
	 * 将指定的文档复制到另外的栏目下.<br>
	 * 
	 * @param _fromDocument 原始栏目的文档对象.
	 * @param _fromChannel 被复制的文档所在的原始栏目，如果为空,则默认原始的栏目作为复制源栏目.
	 * @param _toChannel 复制的目标栏目.
	 * @return Document 产生的新文档对象.
	 */
	public Document copyDocument(Document _fromDocument, Channel _fromChannel, Channel _toChannel) throws WCMException {
		//当前登录用户.
		User loginUser = getLoginUser();
		
		//原文档对象为空，则抛出异常.
		if (_fromDocument == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label55", "原文档为空，无法复制文档！")); //$NON-NLS-N$
		}
		//目标栏目为空，则抛出异常.
		if (_toChannel == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label56", "目标栏目为空，无法复制文档！")); //$NON-NLS-N$
		}
		//确定原始栏目(默认使用传入的栏目，如果传入的原始栏目为空，则使用文档的原始栏目).
		Channel fromChannel = _fromChannel == null ? _fromDocument.getChannel() : _fromChannel;

		if (_fromDocument.isDraft()){
			// A draft source always uses Channel.DRAFT_CHANNEL, overriding any source channel that
			// was passed.
			fromChannel = Channel.DRAFT_CHANNEL;
		}

		//原始栏目仍然为空，则抛出异常信息.
		if (fromChannel == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label57", "原始栏目为空，无法复制文档！")); //$NON-NLS-N$
		}else if (_fromDocument.getStatusId() == 1028) {
			throw new WCMException(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label122", "文档[{0}]状态为草稿，无法复制！"),new String[]{_fromDocument.getTitle()}));  //$NON-NLS-N$
		}else if(isDocumentLink(_fromDocument, fromChannel)){
			// When the source channel is not the document's home channel, only the placement is
			// copied. An existing placement in the target returns null. Otherwise the source
			// placement is cloned into the target channel and the original document is returned,
			// not a new one.
			ChnlDoc chnldoc = ChnlDoc.findByDocAndChnl(_fromDocument, _toChannel);
			//目标栏目已存在该文档，则直接返回
			if( chnldoc != null ){
				return null;
			}
			//如果原始栏目为转发的栏目，则直接执行复制频道文档操作
			ChnlDoc fromChnlDoc = findChnlDoc(_fromDocument, fromChannel);
			
			ChnlDoc newChnlDoc = (ChnlDoc)fromChnlDoc.cloneToNewObj( );
			newChnlDoc.setChannelId( _toChannel.getId() );
			
			//允许置顶切换时，保持原始的置顶属性
			if( fromChnlDoc.isTopped() && Boolean.parseBoolean( ConfigServer.getServer().getSysConfigValue("DOCUMENT_SETTOP_ALLOW_SWITCH", "false"))  ){
				newChnlDoc.setDocOrderPri(1);
				newChnlDoc.setInvalidTime( fromChnlDoc.getInvalidTime() );
			}
			
			//是否允许继承源文档的属性(此处仅仅是CHNLDOC表中的CRTIME属性)
			boolean bInheritFromSrcDocument = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_COPY_INHERIT", "false"));  //$NON-NLS-1$//$NON-NLS-2$
			//如果配置了直接继承CrTime属性
			if( bInheritFromSrcDocument ){
				// With DOCUMENT_COPY_INHERIT set to "true" in any letter case, CRTIME is taken
				// from the source placement.
				newChnlDoc.setProperty("CRTIME", fromChnlDoc.getCrTime());
			}
			newChnlDoc.save(getLoginUser());
			return _fromDocument;
		}else{
			//不同类型的栏目之间不允许复制
			if(_toChannel.getType() != fromChannel.getType()){				
				// A full copy requires equal channel types. For type 13, the two channels together
				// may not employ more than one distinct InfoViewId under EmployerType 101;
				// channels using views 4 and 6 count 2, and the copy fails. A document whose
				// DocKind is not 0 needs the target channel to employ that view.
				throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label111", "复制文档[{0}]到栏目[{1}][ID={2}]失败！因为不同类型之间的栏目不允许复制数据！"), 
						new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId())}));
			}
			//配置了不同表单的栏目之间不允许复制
			if (fromChannel.getType() == 13) {
				String strInChannelIds = fromChannel.getId()+","+_toChannel.getId();
				String sqlQuery = "select count(distinct InfoViewId) from WCMInfoViewEmploy where EmployerType=101 and EmployerID in("+strInChannelIds+")";				
				int nCount = DBManager.getDBManager().sqlExecuteIntQuery(sqlQuery);
				if (nCount > 1) {
					throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label112", "复制文档[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同表单的栏目不允许复制数据！"), 
							new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId())}));
				}
			}
			//目标栏目没有配置文档所用的视图时不允许复制
			int nDocKind = _fromDocument.getPropertyAsInt("DocKind", 0);
			if (nDocKind != 0) {
				//目标栏目ID
				int nToChnlId = _toChannel.getId();
				String sqlQuery = "select count(distinct ViewId) from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ChannelId="
					+ nToChnlId + " and XWCMMetaViewEmployer.ViewId=" + nDocKind;
				
				int nCount = DBManager.getDBManager().sqlExecuteIntQuery(sqlQuery);
				if (nCount <= 0) {
					throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label114", "复制文档[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同视图的栏目不允许复制数据！"), 
							new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId())}));
				}
			}
			
			//克隆产生新的文档对象.
			Document newDoc = (Document) _fromDocument.cloneToNewWCMObj();
			//设置目标栏目.
			newDoc.setChannel(_toChannel);

			//配置文档复制时的前缀
			String sTitle = getDoctitleWhenCopy(newDoc.getTitle());
			newDoc.setTitle(sTitle);
			//是否允许继承源文档的属性(CRTIME属性)
			boolean bInheritFromDocument = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_COPY_INHERIT", "false"));  //$NON-NLS-1$//$NON-NLS-2$
			if( bInheritFromDocument ){
				newDoc.setProperty("CRTIME", _fromDocument.getCrTime() );
				//已发布的文档改变状态，其他状态继承
				if(_fromDocument.getStatusId() == 10 || _fromDocument.getStatusId() == 1027 ){
					newDoc.setStatus( 1 );
				} 
			}else{
				newDoc.setStatus(1);
			}
			//文档复制时是否要切换文档的创建者为当前登陆用户
			String sChangeStatus = ConfigServer.getServer().getSysConfigValue("CHANGENAME", "false");  //$NON-NLS-1$ //$NON-NLS-2$
			if( "true".equalsIgnoreCase( sChangeStatus)){
				newDoc.setCrUser( loginUser.getName() );
			}
			
			//复制新文档的原始文档ID指向被复制的文档ID.
			newDoc.setOutUpId(_fromDocument.getId());
			//复制后的文档不是首次发布的
			newDoc.setProperty("DOCFIRSTPUBTIME", null);
			// save() applies every rule of a normal document save. For a document in add mode this
			// includes creating its home placement, which findChnlDoc(newDoc, _toChannel) looks up
			// below.
			newDoc = save( newDoc );
			
			//将原文档的图标复制到复制后的文档
			Logos currLogos = Logos.findOf(loginUser, Document.OBJ_TYPE, _fromDocument.getDocId(), null);
			// Each logo of the source is cloned, loses its CRTIME and is attached to the new
			// document id; null entries are skipped.
			int nSize = currLogos.size();
			for (int k = 0; k < nSize; k++) {
				Logo logo = (Logo) currLogos.getAt(k);
				if(logo!=null){
					Logo temp = (Logo) logo.cloneToNewObj();
					temp.removeProperty("CRTIME");
					temp.setHostId( newDoc.getId() );
					temp.save(loginUser);
				}
			}
			
			//是否在复制后启动文档流转
			boolean bDocumentInFlowOnCopy = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"));  //$NON-NLS-1$//$NON-NLS-2$
			// With DOCUMENT_INFLOW_ONCOPY set to true, the new document is submitted to a workflow
			// through startInFlow.
			if( bDocumentInFlowOnCopy ){
				startInFlow( newDoc );//文档触发流转
			}
			//获取频道文档之间的关联对象
			ChnlDoc fromChnlDoc = findChnlDoc(_fromDocument,fromChannel);
			ChnlDoc toChnlDoc = findChnlDoc(newDoc,_toChannel);					
			//允许置顶切换时，保持原始的置顶属性
			boolean isAllowTopProperySyn = Boolean.parseBoolean( ConfigServer.getServer().getSysConfigValue("DOCUMENT_SETTOP_ALLOW_SWITCH", "false"));  //$NON-NLS-1$//$NON-NLS-2$
			// Topping is copied to the new placement only when the source placement exists and is
			// topped and DOCUMENT_SETTOP_ALLOW_SWITCH is true. It is written with update() rather
			// than save(user).
			if( fromChnlDoc != null && fromChnlDoc.isTopped() && isAllowTopProperySyn  ){
				toChnlDoc.setDocOrderPri(1);	//设为第一个置顶文档.
				toChnlDoc.setInvalidTime(fromChnlDoc.getInvalidTime());
				toChnlDoc.update();
			}
			
			//返回产生的新文档对象.
			return newDoc;
		}
	}
	
	/**
	 * 从当前保存的文档启动并提交流程
	 * 
	 * @param _newDoc 保存后的当前文档对象
	 */
	private void startInFlow(Document _newDoc) throws WCMException {
		// Wraps the document as flow content. When the content has no owner flow, it returns
		// without submitting; otherwise it submits as the login user with a fixed system remark.
		IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
		IFlowContent flowContent = FlowContentFactory.makeFlowContent( _newDoc );
		FlowContext flowContext = null ;
		
		//如果通过流转内容对象无法获取流程，则直接返回.
		if( flowContent.getOwnerFlow() == null ){
			return;	
		}
		//创建流转上下文对象
		flowContext = new FlowContext( ContextHelper.getLoginUser() ,flowContent);
		//设置流转意见
		flowContext.setPostDesc( I18NMessage.get(DocumentMgr.class, "DocumentMgr.label58", "系统根据栏目工作流配置自动驱动流转！"));  //$NON-NLS-1$
		flowServer.submitTo(flowContext);
	}
	
	/**
	 * 查询指定的文档所引用的所有的栏目对象.
	 * 
	 * @param _currDocument 要查询的文档.
	 * @param _nDocModal 要查询的文档镜象类型过滤器(0表示不过滤).
	 * @param _sExtraChnlDocWhere 在频道文档表中使用的过滤条件
	 * 
	 * @return Channels  符合过滤条件的对象集合.
	 * 
	 * @throws WCMException 如果要查询的文档镜象过滤器有错误、或是文档对象不存在，则抛出异常.
	 */
	public Channels getQutoedChannels(Document _currDocument, int _nDocModal, String _sExtraChnlDocWhere ) throws WCMException{
		// This overload leaves out placements in the recycle bin.
		return getQutoedChannels( _currDocument,_nDocModal, _sExtraChnlDocWhere,false );
	}
	
	/**
	 * 查询指定的文档所引用的所有的栏目对象.
	 * 
	 * @param _currDocument 要查询的文档，无效时抛出异常.
	 * @param _nDocModal 要查询的文档镜象类型过滤器(0表示不过滤).
	 * @param _sExtraChnlDocWhere 在频道文档表中使用的过滤条件
	 * @param _bIsIncludeTrashed 是否包含位于回收站中的记录
	 * 
	 * @return Channels  符合过滤条件的对象集合.
	 * 
	 * @throws WCMException 如果要查询的文档镜象过滤器有错误、或是文档对象不存在，则抛出异常.
	 */
	public Channels getQutoedChannels(Document _currDocument, int _nDocModal, String _sExtraChnlDocWhere, boolean _bIsIncludeTrashed ) throws WCMException{
		//如果文档对象为空，则抛出异常
		if (_currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label59", "无效的文档对象,获取存在该文档镜像的所有频道失败")); //$NON-NLS-N$
		}
		//如果是草稿,也不需要获取,直接返回空.
		if (_currDocument.isDraft()){
			// Drafts return null rather than an empty Channels object.
			return null;
		}

		//查询镜象表中文档为当前文档对象的镜象列表.
		StringBuffer sbWhere = new StringBuffer(128);
		// The where keeps placements of this document outside the draft channel (ChnlId>0) and,
		// unless trashed rows are wanted, with positive status. Example: home channel 5 adds "AND
		// (ChnlId>5 OR ChnlId<5)", which drops the home placement. The extra condition is appended
		// as given, in parentheses.
		sbWhere.append("DocId=").append(_currDocument.getId()); //文档ID
		sbWhere.append(" AND ChnlId>0"); //非草稿栏目镜象
		if(!_bIsIncludeTrashed){
			sbWhere.append(" AND DocStatus>0"); //非回收站镜象
		}
		
		//排除首发栏目镜象
		sbWhere.append(" AND (ChnlId>");
		sbWhere.append(_currDocument.getChannelId());
		sbWhere.append(" OR ChnlId<");
		sbWhere.append(_currDocument.getChannelId()).append(")");
		
		if (_nDocModal != 0){
			sbWhere.append(" AND Modal=").append(_nDocModal); //过滤器
		}
		//在搜索条件串不为空的情况下添加搜索条件串
		if( ! CMyString.isEmpty( _sExtraChnlDocWhere ) ){
			sbWhere.append(" AND (").append(_sExtraChnlDocWhere).append(")");
		}
		
		Channels channels = new Channels(getLoginUser());
		// The select names ChnlId as ChannelId, so the placement rows open as channels identified
		// by their channel id.
		WCMFilter aFilter = new WCMFilter("WCMChnlDoc",sbWhere.toString(),"","ChnlId as ChannelId");  //$NON-NLS-N$
		channels.open(aFilter);
		
		return channels;
	}	
	
	/**
	 * 获取所有引用该文档的栏目
	 * 
	 * @param _currDocument 要查询的文档.
	 * @param _nDocModal 要查询的文档镜象类型过滤器(0表示不过滤).
	 * @param _sExtraChnlDocWhere 在频道文档表中使用的过滤条件
	 * 
	 * @return Channels  符合过滤条件的对象集合.
	 * 
	 * @throws WCMException 如果要查询的文档镜象过滤器有错误、或是文档对象不存在，则抛出异常.
	 */
	public Channels getChannels(Document _currDocument, int _nDocModal, String _sExtraChnlDocWhere ) throws WCMException{
		//如果文档对象为空，则抛出异常
		if (_currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label59", "无效的文档对象,获取存在该文档镜像的所有频道失败")); //$NON-NLS-N$
		}
		//如果是草稿,也不需要获取,直接返回空.
		if (_currDocument.isDraft()){
			return null;
		}

		//查询镜象表中文档为当前文档对象的镜象列表(非草稿栏目、非回收站).
		StringBuffer sbWhere = new StringBuffer(128);
		// Unlike getQutoedChannels, the home channel is included and the values are bound as
		// parameters: document id first, then modal when it is non-zero, matching the order of the
		// placeholders.
		sbWhere.append("DocId=?  AND ChnlId>0 AND DocStatus>0 ");
		
		if (_nDocModal != 0){
			sbWhere.append(" AND Modal=?"); //过滤器
		}
		//在搜索条件串不为空的情况下添加搜索条件串
		if( ! CMyString.isEmpty( _sExtraChnlDocWhere ) ){
			sbWhere.append(" AND (").append(_sExtraChnlDocWhere).append(")");
		}
		
		Channels channels = new Channels(getLoginUser());
		WCMFilter aFilter = new WCMFilter("WCMChnlDoc",sbWhere.toString(),"","ChnlId as ChannelId");  //$NON-NLS-N$
		aFilter.addSearchValues(_currDocument.getId());
		if (_nDocModal != 0){
			aFilter.addSearchValues(_nDocModal);
		}

		channels.open(aFilter);
		
		return channels;
	}	
	
	/**
	 * 移动文档到目标栏目下.<br>
	 * 允许从草稿中移动进来.
	 * 
	 * @param _fromDocument 被移动的文档.
	 * @param _fromChannel 文档所在的原始栏目，如果为空,则默认原始的栏目作为移动源头栏目.
	 * @param _toChannel 移动的目标栏目.
	 * 
	 * @return Report 操作的成功信息、或者是失败原因.
	 * 
	 * @throws WCMException 移动失败时抛出异常.
	 */
	public Report moveTo(Document _fromDocument, Channel _fromChannel, Channel _toChannel) throws WCMException{
		// Reports use the document wording.
		return moveTo( _fromDocument, _fromChannel, _toChannel,"false");
	}
	/**
	 * 移动文档(或是图片)到目标栏目下.<br>
	 * 允许从草稿中移动进来.
	 * 
	 * @param _fromDocument 被移动的文档(或是图片).
	 * @param _fromChannel 文档(或是图片)所在的原始栏目，如果为空,则默认原始的栏目作为移动源头栏目.
	 * @param _toChannel 移动的目标栏目.
	 * @param _sIsPhoto 是否为图片("true"表示图片).
	 * 
	 * @return Report 操作的成功信息、或者是失败原因.
	 * 
	 * @throws WCMException 移动失败时抛出异常.
	 */
	public Report moveTo(Document _fromDocument, Channel _fromChannel, Channel _toChannel,String _sIsPhoto) throws WCMException{
		String sEntryName = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label105", "文档");  //$NON-NLS-N$
		if(_sIsPhoto!=null&&_sIsPhoto.trim().equals("true"))
		{
			sEntryName = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label106", "图片");  //$NON-NLS-N$
		}
		//文档对象为空，则抛出异常.
		if (_fromDocument == null) {
			throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label108", "{0}为空，无法移动！"), new String[]{sEntryName})); //$NON-NLS-N$
		}
		//确定原始栏目(使用传入的栏目，如果传入的原始栏目为空,则使用文档的原始栏目).
		Channel fromChannel = _fromChannel == null ? _fromDocument.getChannel() : _fromChannel;
		
		// A draft source is treated as coming from the draft channel, whichever source channel was
		// passed.
		if (_fromDocument.isDraft()){
			fromChannel = Channel.DRAFT_CHANNEL;
		}
		
		if (fromChannel == null) {
			throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label107", "原始栏目为空，无法移动{0}！"), new String[]{sEntryName})); //$NON-NLS-N$
		}
		
		//文档已经在目标栏目存在，则报告返回信息.
		Report report = null;
		// A placement that already exists in the target fails with report type 5 instead of an
		// exception.
		ChnlDoc dest = ChnlDoc.findByDocAndChnl(_fromDocument, _toChannel);
		if(dest != null && dest.getChannelId() == _toChannel.getId()){
			report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label96", "移动{3}[{0}]到栏目[{1}][ID={2}]失败！"), new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc(), String.valueOf(_toChannel.getId()),sEntryName }));
			report.setRportDetail(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label104", "因为已经在目标栏目中存在！")); //$NON-NLS-N$
			report.setType(5);
			return report;
		}

		//如果从草稿中移动进来，则直接创建首发镜象.
		if (fromChannel == Channel.DRAFT_CHANNEL){
			// A document from drafts gets a new placement in the target with modal forced to 1.
			// The document record is not changed here, and the type, form and view checks below do
			// not apply.
			ChnlDoc newChnlDoc = createChnlDocWithEntity( _fromDocument,_toChannel,false );
			newChnlDoc.setModal( 1);
			newChnlDoc.save(getLoginUser());
			report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label97", "移动{3}[{0}]到栏目[{1}][ID={2}]成功！"), new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc(), String.valueOf(_toChannel.getId()),sEntryName }));
			report.setType(3);
			return report;
		}
		//草稿状态不能移动.
		if (_fromDocument.getStatusId() == 1028) {
			// Status 1028 yields a failure report here, while copyDocument throws for the same
			// status.
			report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label120", "{1}[{0}]状态为草稿，无法移动！"),new String[]{_fromDocument.getTitle(),sEntryName}));  //$NON-NLS-N$
			report.setType(5);
			return report;
		}
		
		//取得当前原始的文档镜象对象.
		ChnlDoc srcChnlDoc = findChnlDoc(_fromDocument, fromChannel);
		// The source placement must exist. For a home placement, the same type, form and view
		// checks as in copyDocument apply, but failures become type 5 reports instead of
		// exceptions. DocKind is read from the placement, not from the document.
		if (srcChnlDoc.isEntity()){
			//不同类型的栏目之间不允许移动
			if(_toChannel.getType() != fromChannel.getType()){				
				report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label98", "移动{3}[{0}]到栏目[{1}][ID={2}]失败！因为不同类型之间的栏目不允许移动数据！"), 
						new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId()),sEntryName}));
				report.setType(5);
				return report;
			}
			//配置了不同表单的栏目之间不允许移动
			if (fromChannel.getType() == 13) {
				String strInChannelIds = fromChannel.getId()+","+_toChannel.getId();
				String sqlQuery = "select count(distinct InfoViewId) from WCMInfoViewEmploy where EmployerType=101 and EmployerID in("+strInChannelIds+")";				
				int nCount = DBManager.getDBManager().sqlExecuteIntQuery(sqlQuery);
				if  (nCount > 1) {
					report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label110", "移动{3}[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同表单的栏目不允许移动数据！"), 
							new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId()),sEntryName}));
					report.setType(5);
					return report;
				}
			}
			//目标栏目没有配置文档所用的视图时不允许移动
			int nDocKind = srcChnlDoc.getPropertyAsInt("DocKind", 0);
			if (nDocKind != 0) {
				//目标栏目ID
				int nToChnlId = _toChannel.getId();
				String sqlQuery = "select count(distinct ViewId) from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ChannelId="
					+ nToChnlId + " and XWCMMetaViewEmployer.ViewId=" + nDocKind;
				
				int nCount = DBManager.getDBManager().sqlExecuteIntQuery(sqlQuery);
				if (nCount <= 0) {
					report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label113", "移动{3}[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同视图的栏目不允许移动数据！"), 
							new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),String.valueOf(_toChannel.getId()),sEntryName}));
					report.setType(5);
					return report;
				}
			}
		}
		// Moving a home placement needs the document to be editable by the login user, and the
		// document is unlocked in finally whether or not the move succeeds. A non-home placement
		// skips this document check, but moveTo(ChnlDoc) still checks the placement's own lock.
		if (srcChnlDoc.isEntity()){
			//取得当前登录用户.
			User loginUser = getLoginUser();
			//如果源文档已被其他用户锁定，则报告失败.
			if (!_fromDocument.canEdit(loginUser)){
				report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label99", "移动{4}[{0}]到栏目[{1}][ID={3}]失败！因为{4}被{2}锁定！"),
						new String[]{_fromDocument.getTitle(),_toChannel.getDispDesc(),_fromDocument.getLockerUserName(),String.valueOf(_toChannel.getId()),sEntryName }));
				report.setType(5);
				return report;
			}
			try{
				//移动源文档到目标栏目.
				moveTo(srcChnlDoc, _toChannel);
			}finally{
				_fromDocument.unlock();	//释放文档的锁定状态.
			}
		} else {
			//移动源文档到目标栏目.
			moveTo(srcChnlDoc, _toChannel);
		}
		report = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label97", "移动{3}[{0}]到栏目[{1}][ID={2}]成功！"), new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc(), String.valueOf(_toChannel.getId()),sEntryName }));
		report.setType(3);
		return report;
	}
	/**
	 * 恢复指定的被删除的文档(回收站中的文档恢复).<br>
	 * 此实现方法只恢复当前栏目下的文档.
	 * 
	 * @param _delDocument 被删除的文档对象.
	 * @param _currChannel 要恢复文档的所在的栏目.
	 * 
	 * @throws WCMException 恢复操作如果失败，则抛出异常.如果在栏目下找不到要恢复的文档信息,则抛出异常.
	 * 
	 * @see #restore(ChnlDoc)
	 */
	public void restore(Document _delDocument, Channel _currChannel) throws WCMException{
		//文档对象为空，则抛出异常.
		if (_delDocument == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label66", "无效的文档对象,不能进行恢复操作!")); //$NON-NLS-N$
		}
		//确定原始栏目(使用传入的栏目，如果传入的原始栏目为空,则使用文档的原始栏目).
		Channel currChannel = _currChannel == null ? _delDocument.getChannel() : _currChannel;
		
		if(_delDocument.isDraft()){
			currChannel = Channel.DRAFT_CHANNEL;
		}
		
		if (currChannel == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label67", "频道为空，无法恢复文档！")); //$NON-NLS-N$
		}

		//栏目ID为0时，直接恢复文档对象的删除标志.
		if(currChannel.getId() == 0){
			// Channel id 0 restores the flag on the document record itself and quietly skips a
			// document the user cannot edit. Any other channel restores that channel's placement,
			// which fails when the placement is missing or locked.
			if(_delDocument.canEdit(getLoginUser())){
				_delDocument.setDeleted(false);
				_delDocument.update(getLoginUser());
			}
		}//非草稿栏目,根据文档和栏目恢复关联表对象.
		else{
			restore(findChnlDoc(_delDocument, currChannel));
		}
	}
	
	/**
	 * 恢复指定的被删除的文档镜象(回收站中的文档恢复).
	 * 
	 * @param _oChnlDocDeleted 被删除的文档镜象.
	 * 
	 * @throws WCMException 如果文档镜象为空或已被其他用户锁定，则抛出异常.
	 */
	public void restore(ChnlDoc _oChnlDocDeleted) throws WCMException
	{
		if(_oChnlDocDeleted==null)
		{
			throw new WCMException(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label68", "无法找到频道文档，不能进行恢复操作！")); //$NON-NLS-N$
		}
		if(_oChnlDocDeleted.canEdit(getLoginUser()))
		{
			_oChnlDocDeleted.setDeleted(false);
			_oChnlDocDeleted.setOperUser(getLoginUser());	//修改操作人为当前登录用户.
			_oChnlDocDeleted.setOperTime();		//修改操作时间为当前.
			_oChnlDocDeleted.update(getLoginUser());
		}
		else
		{
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label69", "当前文档已经被其他用户锁定，无法恢复！")); //$NON-NLS-N$
		}
	}

	/**
	 * 恢复所有的被删除的文档镜象(回收站中的文档恢复).<br>
	 * 注意：只恢复当前用户拥有权限的文档.
	 * 
	 * @throws WCMException 恢复操作如果失败，则抛出异常.
	 */
	public void restoreAll(User _currUser, BaseChannel _oSiteOrChannel) throws WCMException {
		// 是否在栏目中还是站点中.true : 栏目中;false : 是站点中.
		boolean bClearInChannel = true;
		
		//过滤器的构造语句参数.
		String sQueryChnlDocsSQL = "";
		
		//如果是栏目，则只查找当前栏目ID下的所有已删除的文档信息.
		if (!_oSiteOrChannel.isSite()){
			// Channel scope binds the channel id. Site scope binds the site id inside an EXISTS
			// over channels of that site with Status>=0. Rows with a negative DocStatus or a
			// negative Modal are candidates and are checked again with isDeleted.
			sQueryChnlDocsSQL = "ChnlId=? and (DocStatus<0 or Modal<0)";
		}else{
			bClearInChannel = false;
			sQueryChnlDocsSQL = "(DocStatus<0 or Modal<0)" + 
								" and exists(" + 
								" select c.ChannelId" + 
								" from WCMChannel c " + 
								"  Where c.Status>=0 and c.SiteId=? and " + "WCMChnlDoc"+".ChnlId=c.ChannelId" +
								")";
		}
		//过滤器
		WCMFilter filter = new WCMFilter("WCMChnlDoc", sQueryChnlDocsSQL, "");  //$NON-NLS-N$
		//设置查询入口参数
		filter.addSearchValues(_oSiteOrChannel.getId());
		// The set is opened with a null user; permissions are judged per row below, not by the
		// query.
		ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(null, filter);
		int nSize = chnlDocs.size();
		for(int i = 0; i < nSize; i++){
			ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
			if (chnlDoc == null){
				continue;
			}

			//如果没有删除信息，继续下一条.
			if(!chnlDoc.isDeleted()) continue;
			
			//判断是否具有恢复权限.
			if ((bClearInChannel && !DocumentAuthServer.isDefineRightOnDocument(chnlDoc.getDocId()) || DocumentAuthServer.hasRight(_currUser, chnlDoc, 33))
				|| !bClearInChannel && DocumentAuthServer.hasRight(_currUser, chnlDoc, 33))
			{
				// The condition reduces to this: right 33 on the placement, or, in channel scope
				// only, no document-specific rights defined. Example: in a site, a document
				// without defined rights is restored only when the user has right 33.
				restore(chnlDoc);
			}					
		}
	}
	
	/**
	 * 完全删除所有的被删除的文档镜象(回收站中的文档彻底删除).
	 * 
	 * @throws WCMException 
	 */
	public void clearAll(User _currUser, BaseChannel _oSiteOrChannel) throws WCMException {
		//是否在栏目中还是在站点中 false : 是在站点中;true : 是在栏目中
		boolean bClearInChannel = true;
		
		String sQueryChnlDocsSQL = "";  //$NON-NLS-N$
		
		if (!_oSiteOrChannel.isSite()){
			//如果是栏目，则只查找当前栏目ID下的所有已删除的文档信息.
			sQueryChnlDocsSQL = "ChnlId=? and (DocStatus<0 or Modal<0)";  //$NON-NLS-N$
		}else{
			bClearInChannel = false;
			sQueryChnlDocsSQL = "(DocStatus<0 or Modal<0)" +   //$NON-NLS-N$
								" and exists(" +  //$NON-NLS-N$
								" select c.ChannelId" +  //$NON-NLS-N$
								" from WCMChannel c " +  //$NON-NLS-N$
								"  Where c.Status>=0 and c.SiteId=? and " + "WCMChnlDoc"+".ChnlId=c.ChannelId" +  //$NON-NLS-N$
								")"; //$NON-NLS-N$
		}
		WCMFilter filter = new WCMFilter("WCMChnlDoc",sQueryChnlDocsSQL,"");  //$NON-NLS-N$
		//设置入口参数
		filter.addSearchValues(_oSiteOrChannel.getId());
		ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(null, filter);
		int nSize = chnlDocs.size();
		for(int i = 0; i < nSize ; i++){
			// Unlike restoreAll, rows are not checked again with isDeleted; every row the query
			// returns is a candidate.
			ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
			if (chnlDoc == null){
				continue;
			}
			//判断是否具有操作权限.
			if ((bClearInChannel && !DocumentAuthServer.isDefineRightOnDocument(chnlDoc.getDocId()) || DocumentAuthServer.hasRight(_currUser, chnlDoc, 33))
				|| !bClearInChannel && DocumentAuthServer.hasRight(_currUser, chnlDoc, 33))
			{
				// Uses the same permission rule as restoreAll. For a home placement, every
				// placement of the document is removed first; then delete(chnlDoc, true) drops
				// this row. Any exception is printed and the loop moves on to the next row.
				if (chnlDoc.isEntity()) {
					//先删除文档的所有镜象信息.
					getChnlDocs(chnlDoc.getDocId(),0,null).removeAll(true);	//直接删除关联表对象.
				}
				//最后删除ChnlDoc
				try
				{
					delete(chnlDoc, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}					
			}								
		}
	}
	
	/**
	 * 引用指定的文档至栏目.<br>
	 * 
	 * @param _fromDocument 要引用的文档.
	 * @param _toChannel	引用的目标栏目.
	 * 
	 * @return Report 引用栏目文档的操作结果.
	 */
	public Report quoteTo(Document _fromDocument, Channel _toChannel) throws WCMException {
		// The overloads default the source channel to null and the photo flag to "false".
		return quoteTo( _fromDocument, null,_toChannel,"false");
	}
	public Report quoteTo(Document _fromDocument, Channel _fromChannel, Channel _toChannel)
			throws WCMException {
		return quoteTo( _fromDocument, _fromChannel,_toChannel,"false");
	}
	public Report quoteTo(Document _fromDocument, Channel _toChannel, String _sIsPhoto)
			throws WCMException {
		return quoteTo( _fromDocument, null, _toChannel,_sIsPhoto);
	}
	/**
	 * 引用指定的文档至栏目.<br>
	 * 
	 * @param _fromDocument 要引用的文档.
	 * @param _fromChannel 文档所在的栏目.
	 * @param _toChannel	引用的目标栏目.
	 * @param _sIsPhoto 是否为图片("true"表示图片).
	 * 
	 * @return Report 引用栏目文档的操作结果.
	 */
	public Report quoteTo(Document _fromDocument, Channel _fromChannel, Channel _toChannel,String _sIsPhoto) throws WCMException{
		String sEntryName = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label105", "文档");  //$NON-NLS-N$		
		if(_sIsPhoto!=null&&_sIsPhoto.trim().equals("true"))
		{
			sEntryName = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label106", "图片");    //$NON-NLS-N$
		}
		//文档对象为空，则抛出异常.
		if (_fromDocument == null) {
			throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label70", "{0}为空，无法转发！"), new String[]{sEntryName})); //$NON-NLS-N$
		}
		//文档不属于任何栏目,抛出异常信息.
		if (_fromDocument.getChannel() == null) {
			throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label71", "{0}不属于任何频道，无法转发！"), new String[]{sEntryName}));  //$NON-NLS-N$
		}
		if(_fromDocument.isDraft()){
			throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label72", "无法从草稿箱中转发{0}！"), new String[]{sEntryName}));  //$NON-NLS-N$
		}
		// true selects link mode, which gives modal 2 in createChnlDocWithEntity. Documents
		// without a home channel and drafts are rejected before this call.
		return transmitTo(_fromDocument, _fromChannel, _toChannel, true,_sIsPhoto);
	}

	/**
	 * 映射指定的文档至栏目.<br>
	 * 
	 * @param _fromDocument 要映射的文档.
	 * @param _toChannel	映射的目标栏目.
	 * 
	 * @return Report 映射栏目文档的操作结果.
	 */
	public Report mirrorTo(Document _fromDocument, Channel _toChannel) throws WCMException {
		return mirrorTo( _fromDocument, null ,_toChannel ); 
	}

	/**
	 * 映射指定的文档至栏目.<br>
	 * 
	 * @param _fromDocument 要映射的文档.
	 * @param _fromChannel 文档所在的栏目.
	 * @param _toChannel	映射的目标栏目.
	 * 
	 * @return Report 映射栏目文档的操作结果.
	 */
	public Report mirrorTo(Document _fromDocument,Channel _fromChannel, Channel _toChannel)
			throws WCMException {
		//文档对象为空，则抛出异常.
		if (_fromDocument == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label70", "文档为空，无法转发！")); //$NON-NLS-N$
		}
		//文档不属于任何栏目,抛出异常信息.
		if (_fromDocument.getChannel() == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label71", "文档不属于任何频道，无法转发！")); //$NON-NLS-N$
		}
		if(_fromDocument.isDraft()){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label72", "无法从草稿箱中转发文档！")); //$NON-NLS-N$
		}
		// false gives modal 3, except in target channels of type 1 or 2, which get modal 2.
		return transmitTo(_fromDocument, _fromChannel,_toChannel, false,"false");
	}

	/**
	 * 获取指定文档的相关文档集合.
	 * 
	 * @param _currDocument 执行相关文档查找的来源文档.
	 * @param _nGetByWhich 获取方式.
	 * @param _filter 查询信息.
	 * 
	 * @return Documents 获取到的相关文档集合.
	 * 
	 * @see DocumentMgr#getAllRelatedDocuments(Document, WCMFilter, boolean, boolean)
	 */
	public Documents getRelatedDocuments(Document _currDocument, int _nGetByWhich, WCMFilter _filter) throws WCMException{
		// Defaults to exact matching on and cross-site lookup off.
		return getRelatedDocuments( _currDocument,_nGetByWhich,_filter, true,false );
	}
    /**
     * 获取指定文档的相关文档集合.
     * 
     * @param _currDocument 执行相关文档查找的来源文档.
     * @param _nGetByWhich 获取方式.
     * @param _filter 查询信息.
     * @param _bExactMatch	关键字是否精确匹配的标志.
     * @param _bMultiSites  是否可以跨站点获取
     * 
     * @return Documents 获取到的相关文档集合.
	 * @throws WCMException 
     * 
     * @see DocumentMgr#getAllRelatedDocuments(Document, WCMFilter, boolean, boolean)
     */
	public Documents getRelatedDocuments(Document _currDocument, int _nGetByWhich, WCMFilter _filter, boolean _bExactMatch, boolean _bMultiSites) throws WCMException{
        // Passes a null list of existing titles and asks for duplicate titles to be removed.
        return getRelatedDocuments(_currDocument,_nGetByWhich,_filter,_bExactMatch,_bMultiSites,null,true);
    }
	
    /**
     * 获取指定文档的相关文档集合.
     * 
     * @param _currDocument 执行相关文档查找的来源文档.
     * @param _nGetByWhich 获取方式.
     * @param _filter 查询信息.
     * @param _bExactMatch	关键字是否精确匹配的标志.
     * @param _bMultiSites  是否可以跨站点获取
     * @param bRemoveRepeatTitle 是否去除同名文章
     * @return Documents 获取到的相关文档集合.
	 * @throws WCMException 
     * 
     * @see DocumentMgr#getAllRelatedDocuments(Document, WCMFilter, boolean, boolean)
     */
    public Documents getRelatedDocuments(Document _currDocument, int _nGetByWhich, WCMFilter _filter, boolean _bExactMatch,
            boolean _bMultiSites,boolean bRemoveRepeatTitle) throws WCMException{
        return getRelatedDocuments(_currDocument,_nGetByWhich,_filter,_bExactMatch,_bMultiSites,null,bRemoveRepeatTitle);
    }
    
    /**
     * 获取指定文档的相关文档集合.
     * 
     * @param _currDocument 执行相关文档查找的来源文档.
     * @param _nGetByWhich 获取方式.
     * @param _filter 查询信息.
     * @param _bExactMatch	关键字是否精确匹配的标志.
     * @param _bMultiSites  是否可以跨站点获取
     * @param _arExistDocumentTitles  已经存在的文档标题(返回的结果不包含该列表)
     * @param bRemoveRepeatTitle 是否删除重复的文档标题 
     * @return Documents 获取到的相关文档集合.
	 * @throws WCMException 
     * 
     * @see DocumentMgr#getAllRelatedDocuments(Document, WCMFilter, boolean, boolean)
     */
    private Documents getRelatedDocuments(Document _currDocument, int _nGetByWhich, WCMFilter _filter, boolean _bExactMatch,
            boolean _bMultiSites, ArrayList _arExistDocumentTitles,boolean bRemoveRepeatTitle) throws WCMException{
		if (_currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label73", "当前文档为空,无法取到与它相关的文档!"));   //$NON-NLS-N$
		}
		
		//过滤器
		WCMFilter docFilter = null;
		// Mode 0 combines relations and keywords, modes 10 and 20 both use the keyword manager,
		// and mode 30 reads WCMRelation rows. Any other value raises error 10.
		switch(_nGetByWhich){
			case 0:
                return getAllRelatedDocuments( _currDocument, _filter, _bExactMatch,_bMultiSites);

            case 10:
            case 20: {
				int[] pStatusesId = {10};
				boolean bFilterStatus = false;
				int nMaxSize = 100;
				String sSelectFields = "";
				// With a filter, its select and maximum row count are passed on; without one the
				// maximum is 100. The keyword query is limited to status 10 only when the
				// upper-cased where contains DOCSTATUS and contains "10" at a position after the
				// start. Example: "DocStatus=10" gives the status filter {10}, and "DocStatus>0"
				// gives no status filter.
				if( _filter != null ){
					sSelectFields = _filter.getSelect();
					nMaxSize = _filter.getMaxRowNumber();
					// 判断是否要求只检索出已经发布的文档
					String sWhere = _filter.getWhere();
					sWhere = sWhere.toUpperCase();
					if( sWhere.indexOf( "DOCSTATUS") >= 0){
						if( sWhere.indexOf(String.valueOf( 10 ))>0 ){
							bFilterStatus = true;
							pStatusesId = new int[]{10};
						}
					}
				}
				return m_oDocKeywordMgr.getRelatedDocumentsByKeywords(_currDocument, nMaxSize, sSelectFields
						,(bFilterStatus?pStatusesId:null) ,_bMultiSites,_arExistDocumentTitles,bRemoveRepeatTitle);
			}

            case 30:
			{
				docFilter = constructRelationFilter(_currDocument,_filter,_bMultiSites);
				try{
					return Documents.openWCMObjs(getLoginUser(), docFilter);
				} catch (WCMException ex) {
					throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label75", "获取与当前文档相关的文档集合失败!"), ex);  //$NON-NLS-N$
				}
			}
            default:
				//无效的相关文档获取类型
				throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label74", "无效的相关文档获取方式!"));   //$NON-NLS-N$
        }
	}
	
	/**
	 * 获取与指定的文档所有相关的文档集合(关系文档+关键字相关).
	 * 
	 * @param _currDocument 要获取相关文档集合的文档对象.
	 * @param _filter 查找相关文档的过滤器.
     * @param _bExactMatch  文档主题词是否精确匹配
     * @param _bMultiSites  是否可以跨站点获取文档
	 * 
	 * @return Documents 查找到的相关文档集合.
	 * @throws WCMException 
	 */
	private Documents getAllRelatedDocuments(Document _currDocument, WCMFilter _filter, boolean _bExactMatch,boolean _bMultiSites) throws WCMException{
		Documents allRelDocs = null;	//所有相关文档集合
		Documents relDocs = null;		//其他相关文档集合

		//获取查找的相关文档的最大个数.
		int nMaxSize =  (_filter != null && _filter.getMaxRowNumber() > 0) ? _filter.getMaxRowNumber() : 30; // deafult max size is 30.
		int nSize = nMaxSize;	//文档需要查找的个数.

		//首先查找关系相关文档，形成相关文档集合.
		allRelDocs = getRelatedDocuments(_currDocument, 30, _filter, _bExactMatch, _bMultiSites);
		allRelDocs.setMaxBufferSize(allRelDocs.size());	//确定读取文档的最大个数.
		
		ArrayList arExistDocumentTitles = new ArrayList(nSize);		//文档标题，用于避免标题重复.
		Document document = null;
		String sTitle;
		//去除集合中的空文档和标题重复的文档.
		for(int i=allRelDocs.size()-1; i>=0; i--){
			// Walks from the end, so of two documents with the same title the one nearer the end
			// is kept. The kept titles are also passed to the keyword query so that it excludes
			// them.
			document = (Document)allRelDocs.getAt(i);
			if(document==null){	//如果文档为空，则删除.
				allRelDocs.removeAt(i,false);
				continue;
			}
				
			sTitle = document.getTitle();
			if(arExistDocumentTitles.contains(sTitle)) //相关文档中文档不能与已存在的重名.
				allRelDocs.removeAt(i,false);	//已在结果集中存在,从结果移除.
			else
				arExistDocumentTitles.add(sTitle);
		}
		
		//已经达到最大个数时直接返回.
		if(allRelDocs.size() >= nSize){
			// Otherwise the keyword search fills the gap. With a maximum of 30 and 12 related
			// documents left after removing duplicates, the caller's own filter is set to 18 rows,
			// which the caller will see afterwards. The keyword query then runs in mode 10 with
			// duplicate titles removed.
			return allRelDocs;		
		}

		//确定需要再次查找的文档个数.
		nSize = nMaxSize - allRelDocs.size();
		//设置文档查找时的最大个数.
		if(_filter != null) _filter.setMaxRowNumber(nSize);
		
		//根据关键字查找相关文档集合，排除已经获取的文档标题.
		relDocs = getRelatedDocuments(_currDocument, 10, _filter, _bExactMatch, _bMultiSites, arExistDocumentTitles,true);

		//将关系相关文档、关键字相关文档合并到一起.
		allRelDocs.addWith(relDocs);
		
		//返回最终的文档集合
		return allRelDocs;
	}

	/**
	 * 构造相关联文档的过滤器，即获取与当前文档相关联的文档集合.<br>
	 * @param _currDocument 指定的文档对象.
	 * @param _filter 原始的信息过滤器.
	 * @param _bMultiSite  是否可以跨站点获取文档
	 * 
	 * @return WCMFilter
	 */
	private WCMFilter constructRelationFilter(Document _currDocument,WCMFilter _filter, boolean _bMultiSite) throws WCMException{
		//获取当前文档所在的站点ID.
		Channel currChannel = _currDocument.getChannel();
		// Selects documents named by WCMRelation rows of this document, ordered by SERN, with
		// positive status and channel. Without _bMultiSite, an EXISTS clause limits them to
		// channels of the current document's site, bound after the document id.
		int nSiteId = currChannel.getSiteId();
		
		String sFrom ="WCMDocument"+","+
						"WCMRelation";
		String sOrder ="WCMRelation.SERN";
		
		//关联文档ID、有效的文档状态和栏目.
		String sWhere ="(WCMRelation.DocId=?) and (WCMDocument.DocId=WCMRelation.RelDocId) and (WCMDocument.DocStatus>0) AND (WCMDocument.DocChannel>0)";
		
		if( !_bMultiSite ){
			sWhere += "and exists(select 1 from WCMChannel where WCMChannel.Siteid=? and WCMChannel.Channelid=WCMDocument.DocChannel)" ;
		}
		
		//构造文档相关信息过滤器.
		WCMFilter relationFilter =  new WCMFilter(sFrom,sWhere,sOrder);
		relationFilter.addSearchValues(_currDocument.getId());	//设置文档ID参数.
		if( !_bMultiSite ){
			relationFilter.addSearchValues(nSiteId);	//设置站点编号参数.
		}
		
		// The caller's select is rewritten in place on the caller's own filter, so an unqualified
		// DOCID reads WCMDocument's column, and then the filter is merged.
		if (_filter != null){
			String sSelect = _filter.getSelect();
			sSelect = filterSelectForRelations(sSelect);
			_filter.setSelect(sSelect);
		}
		
		//合并查询条件,返回最终过滤器信息.
		relationFilter.mergeWith(_filter);
		return relationFilter;
	}
	
	/**
	 * 为select子句中没有表名的DOCID字段添加WCMDocument表名.
	 */
	private String filterSelectForRelations(String _sSelect){
		String sSelect = "";

		// The select is trimmed and upper-cased, then each DOCID at the start or not preceded by a
		// dot gets the "WCMDocument." prefix. An insertion moves the name 12 characters to the
		// right, and the next search starts 18 past the match, beyond both prefix and name.
		// Example: "docid,title" becomes "WCMDocument.DOCID,TITLE". A null or empty select becomes
		// "".
		if (_sSelect != null && _sSelect.length() > 0){
			sSelect = _sSelect.trim( ).toUpperCase();
			// 检查DocId
			int nPos = 0;
			for (nPos = sSelect.indexOf("DOCID", nPos); nPos >= 0; nPos = sSelect.indexOf("DOCID", nPos + 18)){	//有可能出现多次
				// 如果在开头或前面无'.'则自动加上前缀
				if (nPos == 0 || (nPos > 0 && sSelect.charAt(nPos - 1) != '.')){
					sSelect = sSelect.substring(0, nPos) + "WCMDocument" + "." +
							sSelect.substring(nPos);
				}
			}
		}
		return sSelect;
	}
	
	/**
	 * 获取数据库管理器
	 * @throws WCMException 如果没有正确运行则抛出异常
	 */
	private DBManager getDBManager() throws WCMException{
		// A null or unstarted DBManager raises error 10.
		DBManager currDBManager = DBManager.getDBManager();
		//DBManager没有启动，抛出异常.
		if(currDBManager == null || !currDBManager.isStarted()){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label76", "DBManaer配置不正确！")); //$NON-NLS-N$
		} else if(!currDBManager.isStarted()){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label77", "DBManaer没有启动！")); //$NON-NLS-N$
		}
		return currDBManager;
	}

	/**
	 * 获取文档在指定栏目下的置顶截止时间点.
	 * @param _currDocument 要获取置顶截止时间的文档对象.
	 * @param _currChannel 要获取其下的置顶截止时间的栏目对象.
	 * @return CMyDateTime 返回的置顶截止时间.
	 */
	public CMyDateTime getDocumentTopTime(Document _currDocument, Channel _currChannel) throws WCMException{
		//文档对象、栏目对象不允许为空.
		if(_currDocument == null){
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label78", "文档为空，无法获得其置顶截止时间！")); //$NON-NLS-N$
		}
		if(_currChannel == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label79", "频道为空，无法获得其下文档的置顶截止时间！")); //$NON-NLS-N$
		}
		//如果文档在指定的栏目下未被置顶，则返回空置顶时间.
		if (!isDocumentTopped(_currDocument, _currChannel)){
			return null;
		}
		//获取文档的频道文档对象.
		ChnlDoc currChnlDoc = findChnlDoc(_currDocument, _currChannel);
		// An expiry that is null or holds an empty time (isNull) is reported as null, meaning the
		// topping has no expiry.
		if (currChnlDoc.getInvalidTime() != null && !currChnlDoc.getInvalidTime().isNull()){
			return currChnlDoc.getInvalidTime();
		}else {
			return null;
		}
	}
	
	/**
	 * 获取指定文档对象的所有频道文档关联集合(具体镜象的集合).
	 * 
	 * @param _nDocId 指定的文档编号.
	 * @param _nDocModal	镜象的类型(为0时表示获取所有的首发和镜象，不过滤)
	 * @param _extraFilter 其他的过滤条件
	 * @param excludedChnlId 将其不包含在检索结果里面的栏目ID，为0时包含所有栏目
	 * 
	 * @return ChnlDocs 符合过滤条件的对象集合.
	 * 
	 * @throws WCMException 如果过滤器数据信息有错误.
	 */
	public ChnlDocs getChnlDocs(int _nDocId, int _nDocModal, WCMFilter _extraFilter, int excludedChnlId) throws WCMException{
		// Search values are added in placeholder order: document id, then the excluded channel
		// when it is positive, then the modal when it is non-zero. Example: document 42, modal 2,
		// excluded channel 7 gives "DOCID=? and CHNLID <> ? and MODAL=?" bound to 42, 7 and 2.
		// Modal 0 returns every placement of the document.
		ChnlDocs chnldocs = new ChnlDocs(getLoginUser());
		WCMFilter filter = new WCMFilter();
		filter.addSearchValues( _nDocId );
		String sWhere = "DOCID=?";
		// 如果需要过滤不包括指定ID的栏目
		if (excludedChnlId>0){
			sWhere += " and CHNLID <> ?";
			filter.addSearchValues( excludedChnlId );
		}
		// 如果需要所有文档镜象则不添加镜象过滤条件.
		if (_nDocModal != 0 ){
			sWhere += " and MODAL=?";
			filter.addSearchValues( _nDocModal );
		}
		filter.setWhere( sWhere );
		if( _extraFilter != null ){
			filter.mergeWith( _extraFilter );
		}
		chnldocs.open( filter );
		return chnldocs;
	}
	/**
	 * 获取指定文档对象的所有频道文档关联集合(包含所有栏目).
	 * @param _nDocId
	 * @param _nDocModal
	 * @param _extraFilter
	 * @return ChnlDocs
	 * @throws WCMException
	 */
	public ChnlDocs getChnlDocs(int _nDocId, int _nDocModal, WCMFilter _extraFilter ) throws WCMException{
		return getChnlDocs( _nDocId, _nDocModal, _extraFilter,0 );
	}
	/**
	 * 从内容关联表中删除指定文档的所有引用信息.
	 * 
	 * @param _currDocument 指定的文档对象.
	 * @param _sExcludeChannelIds 排除的栏目ID列表
	 * 
	 * @throws WCMException 删除引用信息时抛出.
	 */
	public void deleteDocQuotes(Document _currDocument, String _sExcludeChannelIds) throws WCMException{
		addQuoteType( _currDocument,_sExcludeChannelIds,2 );
	}

	/**
	 * 删除指定文档的所有映射关系.
	 * @param _currDocument 指定的文档对象.
	 * @param _sExcludeChannelIds 排除的栏目ID列表
	 * @throws WCMException 删除映射信息时抛出.
	 */
	public void deleteDocMirrors(Document _currDocument, String _sExcludeChannelIds) throws WCMException{
		addQuoteType( _currDocument,_sExcludeChannelIds,3 );
	}
	
	/**
	 * 删除指定类型的镜象(引用或者映射)，具体的类型由_nQuoteType指定.
	 * @param _currDocument	文档对象.
	 * @param _sExcludeChannelIds 排除的栏目列表(即不对这些栏目下的关系进行删除，默认为空.)
	 * @param _nQuoteType 镜象的类型.
	 */
	private void addQuoteType(Document _currDocument, String _sExcludeChannelIds, int _nQuoteType) throws WCMException{
		
		//文档对象为空、则抛出异常.
		if (_currDocument == null){
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label80", "文档为空，，无法转发！")); //$NON-NLS-N$
		}

		String sWhere = "";
		// A blank exclude list deletes every placement of the given modal. Otherwise the ids are
		// checked as integers and excluded with NOT IN. removeAll(true) then deletes the rows
		// directly.
		if ( _sExcludeChannelIds==null || _sExcludeChannelIds.trim().length() == 0){
			sWhere = "";
		}else{
			sWhere = "CHNLID NOT IN(" + toChannelIdList(_sExcludeChannelIds) + ")"; 
		}
		
		//构造过滤器对象.
		WCMFilter unusedFilter = new WCMFilter("",sWhere,"");

		//删除所有的镜象.
		ChnlDocs delChnlDocs = getChnlDocs(_currDocument.getId(),_nQuoteType,unusedFilter);
		delChnlDocs.removeAll(true);
	}

	/**
	 * 将逗号分隔的栏目ID列表解析为整数并重新组装.
	 * @param _sChannelIds 逗号分隔的栏目ID列表.
	 * @return String 由整数栏目ID组成的列表.
	 * @throws WCMException 列表中含有非整数的栏目ID时抛出.
	 */
	private String toChannelIdList(String _sChannelIds) throws WCMException{
		StringBuffer buff = new StringBuffer();
		// Splitting with limit -1 keeps empty pieces, so "3,,7" or a trailing comma fails the same
		// way a non-number does. Example: " 3, 7,12" becomes "3,7,12".
		String[] pIds = _sChannelIds.split(",", -1);
		for (int i = 0; i < pIds.length; i++){
			try{
				int nId = Integer.parseInt(pIds[i].trim());
				if (i > 0){
					buff.append(',');
				}
				buff.append(nId);
			}catch (NumberFormatException ex){
				throw new WCMException(10, "Invalid channel id list: " + _sChannelIds); //$NON-NLS-N$
			}
		}
		return buff.toString();
	}

	/**
	 * 复制文档时，对于标题的处理规则(增加前缀).
	 * @param _sOldTitle 原始的标题.
	 * @return String 复制时处理后的新标题.
	 */
	private String getDoctitleWhenCopy( String _sOldTitle ) {
		// Blank or null titles are returned unchanged. Other titles get the configured
		// DOC_COPY_TITLE_PREFIX, which is empty when not set.
		if( _sOldTitle == null || _sOldTitle.trim( ).length( )==0 ){
			return _sOldTitle;
		}
		String sPrefix = getCopyPrefix();
		return  sPrefix+_sOldTitle;
	}
	
	/**
	 * 获取复制文档时可以增加的标题前缀.
	 * @return String 复制文档标题前缀.
	 */
	private String getCopyPrefix( ){
		String sPrefix = "";
		// A config failure is logged at debug level and gives the empty prefix.
		try{
			sPrefix = ConfigServer.getServer().getSysConfigValue(CONFIG_COPY_TITLE_PREFIX, "");  //$NON-NLS-1$
			return sPrefix;
		}catch (Exception ex){
			//获取配置失败，日志记录异常.
			m_oLogger.debug( I18NMessage.get(DocumentMgr.class, "DocumentMgr.label81", "读取配置文件中的文档复制时需要增加的前缀项目失败！"));  //$NON-NLS-N$
		}		
		return "";
	}

	/**
	 * 在栏目下移动文档的位置信息.<br>
	 * 如果栏目为空或仅用于检索，则直接返回.<br>
	 * 如果任一文档被置顶，则抛出异常.<br>
	 * 
	 * @param _fromDocument 要移动位置的文档对象.
	 * @param _toDocument 要移向的目标文档对象.
	 * @param _currChannel 当前的栏目.
	 * @param _nPosition 插入的位置( 0:插入后面,1:插入前面).
	 * 
	 * @throws WCMException如果找不到频道下的文档或者文档被置顶，则抛出异常.
	 */
	public void moveDocumentInChannel(Document _fromDocument, Document _toDocument, Channel _currChannel, int _nPosition) throws WCMException
	{
		if(_currChannel == null || _currChannel.isOnlySearch()){
			return;
		}
		// Orders are shifted while holding the channel's doc-order lock object, and only
		// placements of this channel are touched. Both documents must have placements here, and
		// neither may be topped.
		synchronized( _currChannel.getDocOrderLock() ){
			//查找两个文档关于栏目的文档镜象
			ChnlDoc fromChnlDoc = findChnlDoc(_fromDocument, _currChannel);
			ChnlDoc toChnlDoc = findChnlDoc(_toDocument, _currChannel);
			if( fromChnlDoc == null || toChnlDoc == null ){
				throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label82", "无法找到频道下的文档！"));  //$NON-NLS-N$
			}
			//如果原始文档被置顶
			if( fromChnlDoc.isTopped()){
				throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label83", "这篇文档是置顶文档，您不能这样对其调整顺序，请通过改变置顶顺序完成这样的操作！"));  //$NON-NLS-N$
			}
			//如果目标文档被置顶
			if( toChnlDoc.isTopped()){
				throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label109", "您无法将这篇文档与置顶文档调整顺序，请选择其它位置！"));  //$NON-NLS-N$
			}
			//目标文档、原始文档均没有置顶
			int nFromDocOrder = fromChnlDoc.getDocOrder();
			int nToDocOrder = toChnlDoc.getDocOrder();
			// 如果是同一个文档或顺序相同，则不需要操作了
			if( fromChnlDoc.equals( toChnlDoc ) || nFromDocOrder == nToDocOrder ){
				return;
			}
			
			// 新的顺序
			int nNewOrder = nFromDocOrder;
			
			// nOldOffset compares the two orders; under the descending DocOrder listing, a larger
			// order appears earlier. Example with order 10 and target 5: AFTER moves orders 5..9
			// to 6..10 and gives the placement 5, just below the target now at 6. BEFORE moves
			// 6..9 to 7..10 and gives it 6, just above the target at 5. With order 3 and target 8:
			// AFTER moves 4..7 to 3..6 and gives it 7, and BEFORE moves 4..8 to 3..7 and gives it
			// 8.
			int nOldOffset = nFromDocOrder - nToDocOrder;
			// 将指定范围内的顺序进行移动(闭区间)
			int nMoveBeginAt = 0;
			int nMoveEndAt = 0;
			int nMoveDirection = 0;
			
			// An offset of -1 for AFTER, or 1 for BEFORE, means the placement is already next to
			// the target and nothing changes. Any other _nPosition value leaves the direction at
			// 0, so the update adds nothing and the placement is saved with its old order.
			switch(_nPosition){
				case POSITION_AFTER:	//插入到目标文档之后
					if( nOldOffset == -1)	//如果已经紧接在目标文档之后，则直接返回
						return;
					else if( nOldOffset > 0 ){
						nMoveBeginAt = nToDocOrder;
						nMoveEndAt = nFromDocOrder -1;
						nNewOrder = nMoveBeginAt;
						nMoveDirection = DIRECTION_MOVE_FORWARD;
					}else if( nOldOffset < 0 ){
						nMoveBeginAt = nFromDocOrder + 1;
						nMoveEndAt = nToDocOrder - 1;
						nNewOrder = nMoveEndAt;
						nMoveDirection = DIRECTION_MOVE_BACK;
					}
					break;
				case POSITION_BEFORE:	//插入到目标文档之前
					if( nOldOffset == 1)	//如果已经紧接在目标文档之前，则直接返回
						return;
					else if( nOldOffset > 0){
						nMoveBeginAt = nToDocOrder + 1;
						nMoveEndAt = nFromDocOrder -1;
						nNewOrder = nMoveBeginAt;
						nMoveDirection = DIRECTION_MOVE_FORWARD;
					}else if( nOldOffset < 0 ){
						nMoveBeginAt = nFromDocOrder + 1;
						nMoveEndAt = nToDocOrder;
						nNewOrder = nMoveEndAt;
						nMoveDirection = DIRECTION_MOVE_BACK;
					}
					break;
			}


			if( !fromChnlDoc.canEdit( getLoginUser() ) ){
				throw new WCMException(1013,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label38", "对不起,文档已被") + fromChnlDoc.getLockerUser()+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label39", "锁定!"));      //$NON-NLS-N$
			}
			// The range update and the final save run after the canEdit check. The UPDATE is bound
			// as begin, end and channel id, and it covers every row of this channel in that range,
			// topped or not.
			String sRegionWhere = "DocOrder>=? AND DocOrder <=? and ChnlId=?";
			String sMoveSql
				= "UPDATE WCMChnlDoc SET DocOrder = DocOrder+("
					+nMoveDirection+") WHERE "
					+sRegionWhere;
			DBManager.getDBManager().sqlExecuteUpdate(
					new String[]{ sMoveSql }, 
					new int[]{ nMoveBeginAt, nMoveEndAt ,
									_currChannel.getId()
					}
			);
			// 执行完移动操作后，移动原始文档
			fromChnlDoc.setDocOrder(nNewOrder);
			fromChnlDoc.save( getLoginUser() );
		}
	}

	/**
	 * 在栏目下将文档移动到目标文档之前.<br>
	 * 
	 * @param _fromDocument 要移动位置的文档对象.
	 * @param _toDocument 要移向的目标文档对象.
	 * @param _currChannel 当前的栏目.
	 * 
	 * @throws WCMException如果找不到频道下的文档或者文档被置顶，则抛出异常.
	 */
	public void moveDocumentInChannel(Document _fromDocument, Document _toDocument, Channel _currChannel) throws WCMException
	{
		// Defaults to placing the document before the target.
		moveDocumentInChannel( _fromDocument, _toDocument,_currChannel,POSITION_BEFORE);
	}

	/**
	 * 获取当前文档镜象的前一个文档镜象<br>
	 * 如果当前镜象无效、返回null<br>
	 * 这里有一个问题，在获取时存在其他人对那些栏目下的文档顺序进行修改的情况如何处理
	 * @param _currChnlDoc
	 * @param _bIncludeTop	是否包括栏目的置顶信息.
	 */
	public ChnlDoc getPreviousChnlDoc(ChnlDoc _currChnlDoc, boolean _bIncludeTop) throws WCMException{
		//如果当前镜象对象为空，则返回“null”，表示前一个不存在.
		if (_currChnlDoc == null){
			return null;
		}
		//按照镜象顺序值从大到小排序，获取顺序大于当前文档的所有镜象的最小顺序.
		String sSql = "";    //$NON-NLS-N$
		// In the descending listing, the previous placement is the one with the smallest order
		// above the current one. Without _bIncludeTop only untopped placements count. A result of
		// 0 is read as none found.
		if( _bIncludeTop ){
			sSql = "SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER>" + _currChnlDoc.getDocOrder() + 
					" AND CHNLID="+_currChnlDoc.getChannelId();
		}else{
			sSql = "SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER>" + _currChnlDoc.getDocOrder() + 
					" AND CHNLID="+_currChnlDoc.getChannelId()+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		//查找前一个文档的顺序值
		int nCurrOrder = DBManager.getDBManager().sqlExecuteIntQuery( sSql);
		if( nCurrOrder == 0 ){	//如果顺序值为0,则说明找不到.
			return null;
		}else{
			//返回当前文档在同一栏目下的前一个文档镜象对象.
			return getChnlDocByDocOrder(_currChnlDoc.getChannel(), nCurrOrder);
		}
	}

	/**
	 * 获取当前文档镜象的下一个文档镜象<br>
	 * 如果当前镜象无效、返回null<br>
	 * 这里有一个问题，在获取时存在其他人对那些栏目下的文档顺序进行修改的情况如何处理
	 * @param _currChnlDoc
	 * @param _bIncludeTop	是否包括栏目的置顶信息.
	 */
	public ChnlDoc getNextChnlDoc(ChnlDoc _currChnlDoc, boolean _bIncludeTop) throws WCMException{
		//如果当前镜象对象为空，则返回“null”，表示下一个不存在.
		if (_currChnlDoc == null){
			return null;
		}
		//按照镜象顺序值从大到小排序，获取顺序小于当前文档的所有镜象的最大顺序.
		String sSql = "";    //$NON-NLS-N$
		// The next placement is the one with the largest order below the current one, with the
		// same topped filter and the same meaning of 0.
		if( _bIncludeTop ){
			sSql = "SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER<" + _currChnlDoc.getDocOrder() + 
					" AND CHNLID="+_currChnlDoc.getChannelId();
		}else{
			sSql = "SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER<" + _currChnlDoc.getDocOrder() + 
					" AND CHNLID="+_currChnlDoc.getChannelId()+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		//查找下一个文档的顺序值
		int nCurrOrder = DBManager.getDBManager().sqlExecuteIntQuery( sSql);
		if( nCurrOrder == 0 ){	//如果顺序值为0,则说明找不到.
			return null;
		}else{
			//返回当前文档在同一栏目下的下一个文档镜象对象.
			return getChnlDocByDocOrder(_currChnlDoc.getChannel(), nCurrOrder);
		}
	}

	/**
	 * 获取当前文档镜象列表内的第一个文档镜象.<br>
	 * 如果当前镜象无效、返回null<br>
	 * @param _currChnlDoc
	 * @param _bIncludeTop	是否包括栏目的置顶信息.
	 */
	public ChnlDoc getFirstChnlDoc(ChnlDoc _currChnlDoc,boolean _bIncludeTop) throws WCMException{
		//如果当前镜象对象为空，则返回“null”.
		if (_currChnlDoc == null){
			return null;
		}
		//按照镜象顺序值从大到小排序，第一个为最大顺序
		String sSql = "";    //$NON-NLS-N$
		// The first placement is the channel's largest order, optionally only among untopped
		// placements.
		if( _bIncludeTop ){
			sSql = "SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+_currChnlDoc.getChannelId();
		}else{
			sSql = "SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+_currChnlDoc.getChannelId()+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		//查找第一个文档的顺序值
		int nCurrOrder = DBManager.getDBManager().sqlExecuteIntQuery( sSql);
		if( nCurrOrder == 0 ){	//如果顺序值为0,则说明找不到.
			return null;
		}else{
			return getChnlDocByDocOrder(_currChnlDoc.getChannel(), nCurrOrder);
		}
	}

	/**
	 * 获取当前文档镜象列表内的最后一个文档镜象.<br>
	 * 如果当前镜象无效、返回null<br>
	 * @param _currChnlDoc
	 * @param _bIncludeTop	是否包括栏目的置顶信息.
	 */
	public ChnlDoc getLastChnlDoc(ChnlDoc _currChnlDoc,boolean _bIncludeTop) throws WCMException{
		//如果当前镜象对象为空，则返回“null”.
		if (_currChnlDoc == null){
			return null;
		}
		//按照镜象顺序值从大到小排序，最后一个为最小顺序
		String sSql = "";    //$NON-NLS-N$
		// The last placement is the channel's smallest order, optionally only among untopped
		// placements.
		if( _bIncludeTop ){
			sSql = "SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+_currChnlDoc.getChannelId();
		}else{
			sSql = "SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+_currChnlDoc.getChannelId()+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		//查找最后一个文档的顺序值
		int nCurrOrder = DBManager.getDBManager().sqlExecuteIntQuery( sSql);
		if( nCurrOrder == 0 ){	//如果顺序值为0,则说明找不到.
			return null;
		}else{
			return getChnlDocByDocOrder(_currChnlDoc.getChannel(), nCurrOrder);
		}
	}
	/**
	 * 根据栏目和顺序值查找文档镜象.
	 * @param _currChannel 要查找的栏目.
	 * @param _nDocOrder	查找的顺序值.
	 * @return ChnlDoc 查找到的文档镜象.
	 */
	private ChnlDoc getChnlDocByDocOrder(Channel _currChannel, int _nDocOrder ) throws WCMException{
		if( _currChannel == null){
			return null;
		}
		// Returns the first placement with that order; when several share it, the query decides
		// which comes first.
		String sWhere = "DOCORDER="+_nDocOrder+" AND CHNLID="+_currChannel.getId();
		WCMFilter currFilter = new WCMFilter("",sWhere,"");
		ChnlDocs aChnlDocs = ChnlDocs.openWCMObjs(
			getLoginUser(),
			currFilter
		);
		if( aChnlDocs != null && ! aChnlDocs.isEmpty() ){
			return (ChnlDoc) aChnlDocs.getAt(0);
		}
		return null;
	}
	/**
	 * 判断指定的用户是否对指定的站点或者栏目下具有指定的文档的特定权限.
	 * @param _loginUser 指定的用户对象.
	 * @param _channelOrSite 指定的站点或者栏目对象.
	 * @param _document 指定的文档对象.
	 * @param _nRightIndex 需要判断权限的权限索引.
	 * @return boolean 如果拥有指定的权限则返回”true“，否则为”false“.
	 */
	private boolean hasRight(User _loginUser, BaseChannel _channelOrSite, Document _document, int _nRightIndex) throws WCMException{
		// Delegates to DocumentAuthServer with the site or channel as the scope of the right.
		return DocumentAuthServer.hasRight(_loginUser, _channelOrSite, _document, _nRightIndex);
	}
	
	/**
	 * 将一个栏目下的所有文档移动到另一栏目下
	 * @param _fromChannel 要被移动文档的栏目
	 * @param _toChannel 目标栏目
	 * @return Reports 消息报告对象的集合
	 */
	public Reports moveAllDocumentsToChannel( Channel _fromChannel,Channel _toChannel ) throws WCMException{
		
		// Selects documents whose home channel is the source and whose status is positive, so
		// placements quoted or mirrored into the source are not moved. A page size of -1 is set
		// before open.
		WCMFilter filter = new WCMFilter("","DocChannel=? and DocStatus>0","");
		filter.addSearchValues(_fromChannel.getId());
		ViewDocuments viewDocuments = new ViewDocuments(getLoginUser(),1,1);
		// 获取全部的栏目下的符合条件的文档
		viewDocuments.setPageSize( -1 );
		
		viewDocuments.open( _fromChannel,filter );
		return moveDocumentsToChannel(viewDocuments,_fromChannel,_toChannel);
	}
	
	/**
	 * 将指定的文档移动到另一栏目下
	 * @param _sViewDocuments 要移动的文档
	 * @param _fromChannel 原始栏目
	 * @param _toChannel 目标栏目
	 * @return Reports 消息报告对象的集合
	 */
	public Reports moveDocumentsToChannel( ViewDocuments _sViewDocuments,Channel _fromChannel,Channel _toChannel )
		throws WCMException{
		
		// Null channels give a Reports object with one failed entry instead of an exception.
		if( _fromChannel == null || _toChannel == null ){
			Reports reports 
				= new Reports(
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label84", "移动所有文档！")
				);
			reports.addFailedReport(
				I18NMessage.get(DocumentMgr.class, "DocumentMgr.label85", "指定栏目不存在！"),
				null
			);
			return reports;
		}
		String sDesc = 
			CMyString.format( 
				I18NMessage.get(DocumentMgr.class, "DocumentMgr.label87", "从栏目【{0}】移动所有文档到【{1}】"),
				new String[]{
					_fromChannel.getDispDesc( ),
					_toChannel.getDispDesc( )
				}
		);
		Reports reports 
			= new Reports(sDesc);
		//逐个移动文档到目标栏目。
		for( int i=_sViewDocuments.size()-1; i>=0; i-- ){
			// Walks from the last entry and moves each document through moveTo(Document, Channel,
			// Channel). Any Throwable, including errors, is recorded as a failed report, so the
			// remaining documents are still moved.
			ViewDocument currViewDocument = (ViewDocument)_sViewDocuments.getAt( i );
			if( currViewDocument == null ){
				continue;
			}
			Document document = currViewDocument.getDocument( );
			try{
				//移动指定的文档
				reports.addReport( moveTo( document ,_fromChannel,_toChannel) );
			}catch (Throwable e) {
				//产生异常,则放到错误队列中.
				reports.addFailedReport(
					CMyString.format( 
						I18NMessage.get(DocumentServiceProvider.class,"DocumentServiceProvider.label102","从栏目[{0}移动文档[{1}]到栏目[{2}]失败."),
						new String[]{
							_fromChannel.getDispDesc( ),
							document.getTitle( ),
							_toChannel.getDispDesc( )
					}),
					e
				);
			}
		}
		return reports;
	}

	/**
	 * 修改或者设置指定位置的置顶文档状态.<br>
	 * 注意:
	 * 1--此实现可以修改已经处于置顶状态下的文档，将其移动至其顺序之前或者顺序之后.<br>
	 * 2--此实现也可以将非置顶文档置顶在指定文档之前或者之后.<br>
	 * 
	 * @param _currChannel	栏目对象.
	 * @param _fromDocument 要移动的文档对象.
	 * @param _toDocument	移到指定文档的[之前/之后].
	 * @param _nPosition	_fromDocument的放置位置.1为_toDocument的之前;0为_toDocument的之后.
	 * @param dtValid 置顶截止时间.为null时清除截止时间；为空时间值时不改变原来的截止时间；否则改为新的截止时间.
	 * 
	 * @throws WCMException如果找不到频道下的文档，或者目标文档未置顶，则抛出异常.
	 */
	public void setTopDocument(
		Channel _currChannel,
		Document _fromDocument,
		Document _toDocument,
		int _nPosition,
		CMyDateTime	dtValid
	)	throws WCMException{
		//确定栏目合法，否则直接返回.
		if(_currChannel == null || _currChannel.isOnlySearch()){
			return;
		}

		User loginUser = getLoginUser();
		// 查找原始文档关于栏目的文档镜象
		ChnlDoc fromChnlDoc = findChnlDoc(_fromDocument, _currChannel);
		if( fromChnlDoc == null ){
			throw new WCMException(10,
				I18NMessage.get(DocumentMgr.class, "DocumentMgr.label91", "无法找到频道[")+ _currChannel +I18NMessage.get(DocumentMgr.class, "DocumentMgr.label92", "]下的文档[") + _fromDocument +"]！");  //$NON-NLS-N$
		}
		// 如果目标文档_toDocument为空，则
		// (1)如果原始文档已被置顶，则仅修改到期时间；
		// (2)如果原始文档未被置顶.则对原始文档进行置顶，并修改到期时间.
		if( _toDocument == null ){
			// This branch checks editability and locks before changing anything. It tops an
			// untopped document one above the current maximum priority, or at 1 when the channel
			// has none topped.
			fromChnlDoc.validCanEditAndLock( loginUser );
			if( ! fromChnlDoc.isTopped()){
				//将原始文档置顶到最大的置顶位置
				int nMaxDocOrderPri = DBManager.getDBManager().sqlExecuteIntQuery(
					"select max(DocOrderPri) from WCMChnlDoc where ChnlId=? and DocOrderPri>0", new int[]{_currChannel.getId()});
				fromChnlDoc.setProperty( "DOCORDERPRI",nMaxDocOrderPri + 1);
			}
			// The expiry follows the same three-way rule as at the end of this method.
			if( dtValid != null && ! dtValid.isNull()){
				fromChnlDoc.setInvalidTime( dtValid );
			}else if( dtValid == null ){
				fromChnlDoc.setInvalidTime( null );
			}
			fromChnlDoc.save( loginUser );
			return;
		}
		// 目标文档_toDocument不为空，则
		// (1)如果目标文档未置顶，则报错
		// (2)否则调整原始文档的置顶顺序到目标文档的前后
		ChnlDoc toChnlDoc = findChnlDoc(_toDocument, _currChannel);
		if( toChnlDoc == null ){
			throw new WCMException(10,
				I18NMessage.get(DocumentMgr.class, "DocumentMgr.label91", "无法找到频道[")+ _currChannel +I18NMessage.get(DocumentMgr.class, "DocumentMgr.label92", "]下的文档[") + _toDocument +"]！");  //$NON-NLS-N$
		}
		// 目标文档未置顶
		if( !toChnlDoc.isTopped()){
			throw new WCMException(1101,
				I18NMessage.get(DocumentMgr.class, "DocumentMgr.label93", "目标频道没有置顶，传入的TargetDocument[Id=")+ toChnlDoc.getDocId()+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label94", "]有误！"));  //$NON-NLS-N$
		}
		// 新的顺序
		int nFromDocOrderPri = fromChnlDoc.getDocOrderPri( true );
		int nToDocOrderPri = toChnlDoc.getDocOrderPri( true );
		int nNewOrder = nFromDocOrderPri;
		int nOldOffset = nFromDocOrderPri - nToDocOrderPri;
		// 将指定范围内的顺序进行移动
		int nMoveBeginAt = 0;
		int nMoveEndAt = 0;
		int nMoveDirection = 0;
		// 如果原始文档没有被置顶，则将目标位置之后的置顶顺序整体后移
		if( ! fromChnlDoc.isTopped() ){
			// For an untopped source, every topped placement from the target's priority plus
			// _nPosition up to the channel maximum moves up by 1, and the source takes the freed
			// slot. Example with the target at 3 and maximum 6: BEFORE (1) moves 4..6 to 5..7 and
			// gives the source 4, just above the target. AFTER (0) moves 3..6 to 4..7 and gives
			// the source 3, just below the target now at 4.
			nMoveBeginAt = nToDocOrderPri + _nPosition;
			nMoveEndAt = getMaxDocOrderPri(_currChannel);
			nNewOrder = nMoveBeginAt;
			nMoveDirection = DIRECTION_MOVE_FORWARD;
		}else{
			// For a topped source, the same offset arithmetic as in moveDocumentInChannel is
			// applied to DocOrderPri. Example with source 6 and target 2: AFTER moves 2..5 to 3..6
			// and gives the source 2. In the adjacent cases the switch breaks out and the source
			// keeps its priority.
			switch(_nPosition){
				case POSITION_AFTER:	//插入到目标文档之后
					if( nOldOffset == -1){	//如果已经紧接在目标文档之后，则不移动
						break;
					}else if( nOldOffset > 0 ){
						nMoveBeginAt = nToDocOrderPri;
						nMoveEndAt = nFromDocOrderPri -1;
						nNewOrder = nMoveBeginAt;
						nMoveDirection = DIRECTION_MOVE_FORWARD;
					}else if( nOldOffset < 0 ){
						nMoveBeginAt = nFromDocOrderPri + 1;
						nMoveEndAt = nToDocOrderPri - 1;
						nNewOrder = nMoveEndAt;
						nMoveDirection = DIRECTION_MOVE_BACK;
					}
					break;
				case POSITION_BEFORE:	//插入到目标文档之前
					if( nOldOffset == 1){	//如果已经紧接在目标文档之前，则不移动
						break;
					}else if( nOldOffset > 0){
						nMoveBeginAt = nToDocOrderPri + 1;
						nMoveEndAt = nFromDocOrderPri -1;
						nNewOrder = nMoveBeginAt;
						nMoveDirection = DIRECTION_MOVE_FORWARD;
					}else if( nOldOffset < 0 ){
						nMoveBeginAt = nFromDocOrderPri + 1;
						nMoveEndAt = nToDocOrderPri;
						nNewOrder = nMoveEndAt;
						nMoveDirection = DIRECTION_MOVE_BACK;
					}
					break;
			}
		}

		if( !fromChnlDoc.canEdit( loginUser ) ){
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label44", "对不起，频道下的文档对象已经被锁定，无法移动其置顶属性!")); //$NON-NLS-N$
		}
		// The shift runs only when the new priority differs. The range is limited to topped rows
		// (DocOrderPri>0) of this channel and bound as begin, end and channel id.
		if( nNewOrder != nFromDocOrderPri ){
			String sRegionWhere = "DocOrderPri>=? AND DocOrderPri <=? and ChnlId=? and DocOrderPri>0";
			String sMoveSql
				= "UPDATE WCMChnlDoc SET DocOrderPri = DocOrderPri+("
					+nMoveDirection+") WHERE "
					+sRegionWhere;
			DBManager.getDBManager().sqlExecuteUpdate(
					new String[]{ sMoveSql }, 
					new int[]{ nMoveBeginAt, nMoveEndAt ,
									_currChannel.getId()
					}
			);
			// 执行完移动操作后，移动原始文档
			fromChnlDoc.setProperty( "DOCORDERPRI",nNewOrder);
		}

		// No lock is taken on this path. Only the
		// _toDocument == null branch calls validCanEditAndLock.
		// A null dtValid clears the expiry time. A non-null but empty time keeps the old expiry.
		// Any other value replaces it.
		if( dtValid != null && ! dtValid.isNull()){
			fromChnlDoc.setInvalidTime( dtValid );
		}else if( dtValid == null ){
			fromChnlDoc.setInvalidTime( null );
		}
		// One save writes both the new priority and the expiry.
		fromChnlDoc.save( loginUser );
	}

	/**
	 * 获取栏目下的最大置顶顺序
	 * @param _currChannel
	 * @return 栏目下的最大置顶顺序
	 */
	private int getMaxDocOrderPri( Channel _currChannel ) throws WCMException{
		String SQL
			= "select max(DocOrderPri) from WCMChnlDoc where ChnlId=? and DocOrderPri>0";
		int nMaxDocOrderPri =
			DBManager.getDBManager().sqlExecuteIntQuery(SQL, new int[]{_currChannel.getId()});
		// Never below 1, even when nothing is topped, so the untopped-source case in
		// setTopDocument always has a range end of at least 1.
		return nMaxDocOrderPri > 0 ? nMaxDocOrderPri : 1;
	}

	/**
	 * 获取栏目下的最大顺序
	 * @param _currChannel
	 * @return 栏目下的最大顺序
	 */
	private int getMaxDocOrder( Channel _currChannel ) throws WCMException{
		String SQL
			= "select max(DocOrder) from WCMChnlDoc where ChnlId=?";
		int nMaxDocOrder =
			DBManager.getDBManager().sqlExecuteIntQuery(SQL, new int[]{_currChannel.getId()});
		// A maximum of zero or below is reported as 0.
		return nMaxDocOrder > 0 ? nMaxDocOrder : 0;
	}

    /**
     * 删除指定文档在已删除的栏目中的引用和映射关系
     * @param _currDocument 指定的文档对象
     * @param _sDelChannelIds 已删除的栏目ID列表
     * @throws WCMException 删除引用信息时抛出.
     */
    public void deleteDocQuotesInDelChnlIds(Document _currDocument, String _sDelChannelIds) throws WCMException
    {
        //文档对象为空、则抛出异常.
        if (_currDocument == null)
        {
            throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label80", "文档为空，，无法转发！"));  //$NON-NLS-N$
        }

        // Unlike addQuoteType, the list selects the channels to clean, using IN instead of NOT IN.
        // A blank list means no channel restriction, so every modal 2 and modal 3 placement of the
        // document is deleted.
        String sWhere = "";
        if ( _sDelChannelIds==null || _sDelChannelIds.trim().length() == 0)
        {
            sWhere = "";
        }
        else
        {
            sWhere = "CHNLID IN(" + toChannelIdList(_sDelChannelIds)+")";
        }

        //构造过滤器对象.
        WCMFilter unusedFilter = new WCMFilter("",sWhere,"");  //$NON-NLS-N$

        //删除所有的链接镜象.
        ChnlDocs delChnlDocs = getChnlDocs(_currDocument.getId(),2, unusedFilter);
        delChnlDocs.removeAll(true);

        //删除所有的映射镜象.
        delChnlDocs = getChnlDocs(_currDocument.getId(),3, unusedFilter);
        delChnlDocs.removeAll(true);
    }	
}
