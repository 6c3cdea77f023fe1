/*
 * Adapts a content Channel to the publishing framework's folder interface, so the publisher can
 * walk the channel tree, select its documents and check whether it may be published or previewed.
 * Document queries build a WCMFilter with a DOCSTATUS IN clause from status codes, either eagerly
 * as a list or lazily as an iterator over the filter. The status sets come from the folder status
 * cache manager, keyed by the owning site returned from getRoot. The m_channel field is shared by
 * every method and is set through the constructor, setSubstance, makeFrom or loadById before most
 * methods are called. setPublishStatus and the quoting-folder query go straight to the database
 * through DBManager.
 */
package com.calbedor.components.wcm.publish.element;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.element.IFolderQuoter;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSListImpl;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.element.PublishFolderImplBase;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Impl于栏目的接口
 */
public class PublishFolderChannelImpl extends PublishFolderImplBase
	implements IFolderQuoter {

	private static final Logger logger = Logger.getLogger(PublishFolderChannelImpl.class.getName());
	/**
	 * The wrapped channel; getId, getRoot, getParent and the canDo checks handle null, but isLink,
	 * getChildren, isDeleted and setPublishStatus dereference it directly.
	 */
	private Channel m_channel;

	public PublishFolderChannelImpl() {
	}

	public PublishFolderChannelImpl(Channel _channel) {
		setSubstance(_channel);
	}

	/**
	 * 获取发布元素类型
	 */
	public int getType() {
		return 101;
	}

	/**
	 * 获取数据对象（栏目）
	 */
	public CMSObj getSubstance() {
		return m_channel;
	}

	public void setSubstance(CMSObj _cmsObj) {
		m_channel = (Channel)_cmsObj;
	}

	/**
	 * 根据Id加载栏目
	 * @param _nId 栏目Id
	 * @throws WCMException
	 */
	public boolean loadById(int _nId) throws WCMException{
		// Replaces the current channel even when the lookup fails, so a false return leaves
		// m_channel null.
		m_channel = Channel.findById(_nId);
		return m_channel!=null;
	}
	
	/**
	 * 获取栏目最新变化内容
	 */
	public IPublishElements getIncreasedContents(WCMFilter _filter) throws Exception {
		// The status set depends on the root site rather than on this channel, so all channels of
		// one site share the same increase-publish statuses.
		IPublishFolder root = getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr") ;
		int[] pStatuses = m_oCacheMgr.findStatusesCanDoIncreasePub( root.getType() , root.getId() );
		return getContents( pStatuses , _filter );
	}

	/**
	 * 获取栏目下已发布的内容
	 */
	public IPublishElements getPublishedContents(WCMFilter _filter) throws Exception {
		// Status code 10 is the same single code that setPublishStatus later moves to 16.
		return getContents( new int[]{ 10 } , _filter );
	}

	/**
	 * 获取栏目下所有可发布的内容
	 */
	public IPublishElements getAllContents(WCMFilter _filter) throws Exception {
		IPublishFolder root = getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr") ;
		int[] pStatuses = m_oCacheMgr.findStatusesCanDoPub( root.getType() , root.getId() );
		return getContents( pStatuses , _filter );
	}

	/**
	 * 根据条件获取栏目下的稿件
	 * @param _pStatuses 状态码
	 * @param _filter 根据metadata定义的查询条件，范例：WCMFilter("ChnlId=?" , "TRSID=?,DOCTITLE=?"  , "-TRSID");
	 * @throws Exception
	 */
	private IPublishElements getContents( int[] _pStatuses , WCMFilter _filter ) throws Exception{
		// A null or empty status array yields null rather than an empty collection, and callers
		// must treat null as "no contents".
		if (_pStatuses == null || _pStatuses.length <= 0)
			return null ;
		DebugTimer aTimer = new DebugTimer();
		aTimer.start();
		final String CMD_GET_CHNLQUOTES_WHERE = "WCMCHNLDOC.DOCSTATUS in(?" ;
		//为查询条件赋值
		WCMFilter filter = new WCMFilter("","","" );
		// The row cap comes from the template parse configuration and limits how many documents
		// one call can return.
		filter.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());
		String sWhere = CMD_GET_CHNLQUOTES_WHERE ;
		// Placeholders and search values are added in step, so value index i always matches the
		// i-th question mark; statuses {10,16} give "WCMCHNLDOC.DOCSTATUS in(?,?)" with 10 at
		// index 0 and 16 at index 1.
		filter.addSearchValues(0,_pStatuses[0]);
		for( int i = 1 , nSize = _pStatuses.length ; i < nSize ; i++){
			sWhere += ",?" ;
			filter.addSearchValues(i,_pStatuses[i]);
		}
		sWhere += ")" ;
		filter.setWhere( sWhere );
		if (logger.isDebugEnabled())
			logger.debug("getContents: Where="+sWhere);	
		if(_filter !=null){
			// The caller's filter is merged after the status clause is set, so its conditions are
			// added to the status restriction.
			filter.mergeWith(_filter);
		}
		//获取稿件列表
		Documents docs = null;	
		// A global flag chooses between the helper-based query path and the DocumentMgr path; both
		// receive the same channel and filter.
		if(Document.DOCUMENTS_GET_OPTIMIZE){
			docs = DocumentsGetHelper.getDocuments(m_channel,filter);
		}
		else{
			DocumentMgr mgr = ((DocumentMgr)DreamFactory.createObjectById("DocumentMgr"));
			docs = mgr.getDocuments(m_channel,filter);					
		}
		aTimer.stop();
		if (logger.isDebugEnabled()){
			logger.debug("getContents use ["+aTimer.getTime()+"]ms\nSQL:"+docs.getFilter().toSQL());
		}
		//封装成PublishElement列表返回
		if(docs==null || docs.isEmpty()){
			return null;
		}
		else{
			return new PublishElementsCMSObjsImpl(docs);
		}		
	}

	

	/**
	 * 判断栏目是否为链接
	 */
	public boolean isLink(){
		return m_channel.isLink();
	}

	/**
	 * 获取栏目的链接地址
	 */
	public String getLinkUrl() {
		return m_channel.getLinkUrl();
	}

	/**
	 * 获取数据库表数据id
	 */
	public int getId() {
		// Returns 0 when no channel is loaded instead of failing.
		return ( m_channel==null )?0:m_channel.getId();
	}
	/**
	 * 判断栏目是否是跟,栏目不为根
	 */
	public boolean isRoot() {
		return false;
	}

	/**
	 * 获取根元素（栏目所属站点）
	 */
	public IPublishFolder getRoot() throws WCMException {
		// With no channel loaded the root is null, and callers such as getIncreasedContents then
		// call methods on that null.
		IPublishFolder root = null ;
		if( m_channel != null ){
			WebSite site = m_channel.getSite() ;
			if( site == null ){
				// Fails loudly when the channel's site is missing, naming channel id, name and
				// site id, because no status set or parent can be resolved without it.
				throw new WCMException( I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label1","指定的栏目[Id=")+ m_channel.getId() + ",Name=" + m_channel.getName() + I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label2","]所属站点[SiteId=")+ m_channel.getSiteId() +I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label3","]不存在!"));
			}else{
				root = new PublishFolderWebSiteImpl( site ) ;
			}
		}
		return root;
	}

	/**
	 * 根据CMS对象设置栏目
	 */
	public void makeFrom(CMSObj _cmsObj) {
		m_channel = (Channel)_cmsObj;
	}
	

	

	/**
	 * 获取上级栏目
	 */
	public IPublishFolder getParent() throws WCMException {
		if( m_channel == null ){
			return null ;
		}
		Channel parent = m_channel.getParent() ;
		IPublishFolder folder = null ;
		if( parent == null ){
			// A top-level channel has the web site itself as its parent folder.
			folder = new PublishFolderWebSiteImpl( m_channel.getSite() ) ;
		}else{  
			folder = new PublishFolderChannelImpl( parent ) ;
		}
		return folder ;
	}

	/**
	 * 获取子元素
	 */
	public IPublishElements getChildren() throws WCMException {
		// Children are filtered for the current login user, so different users can see different
		// child lists.
		List children = m_channel.getChildren(ContextHelper.getLoginUser()) ;
		return (children==null)?null: new PublishElementsCMSListImpl(children) ;
	}

	/**
	 * 获取改栏目在兄弟中的索引位置
	 * 
	 * @throws WCMException
	 */
	public int getSiblingIndex() throws WCMException{
		return m_channel.getSiblingIndex();
	}

	/**
	 * 验证当前元素是否可做并发布任务
	 */
	public boolean validateCanDoPub() throws WCMException {
		// Channel types 2 and 1 skip every publish check here and count as publishable.
		int nChannelType = m_channel.getType() ;
		if( nChannelType == 2 || nChannelType == 1 ){
			return true ; //这两类栏目不做发布判断
		}
		// Checks run in a fixed order (publish flag, folder publish config, outline templates),
		// and the first failure is thrown with its own code, 200004, 200001 or 200002.
		if( !m_channel.isCanPub() ){
			throw new WCMDatainvalidException( 200004 , CMyString.format( I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label4","[{0}]设置为不可发布！") , new String[]{ getInfo() } ) ) ;
		}
		FolderPublishConfig folderConfig = FolderPublishConfig.findOf(this) ;
		if( folderConfig == null ){
			throw new WCMDatainvalidException( 200001 , CMyString.format( I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label5","[{0}]没有设置发布属性!") , new String[]{ getInfo() } ) ) ;
			
		}
		Templates templates = getOutlineTemplates();
		if( templates == null || templates.isEmpty() ){
			throw new WCMDatainvalidException( 200002 , CMyString.format( I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label6","[{0}]没有设置概览模板！") , new String[]{ getInfo() } ) ) ;
		}
		return true ;
	}

	/**
	 * 判断当前元素是否可做概览页任务
	 */
	public boolean canDoOutlinePageTask() {
		if( m_channel == null || m_channel.isDeleted() ){
			return false ;
		}
		// Unlike validateCanDoPub, types 2 and 1 are refused for outline pages, so such a channel
		// can pass publish validation yet produce no outline page.
		int nChannelType = m_channel.getType() ;
		if( nChannelType == 2 || nChannelType == 1 ){
			return false ;
		}
		Templates templates = getOutlineTemplates();
		if( templates == null || templates.isEmpty() ){
			return false ;
		}
		return true ;
	}

	/**
	 * 判断当前元素是否可做详情页任务
	 */
	public boolean canDoDetailPageTask() {
		if( m_channel == null ){
			return false ;
		}
		int nChannelType = m_channel.getType() ;
		if( nChannelType == 2 || nChannelType == 1 ){
			return true ; //这两类栏目不做发布判断
		}
		if( !m_channel.isCanPub() ){
			return false ;
		}
		// A detail page task needs a detail template; outline templates are not consulted here.
		return getDetailTemplate() != null ;
	}

	/**
	 * 判断当前元素是否是有效元素
	 */
	public boolean isValidElement() {
		if( m_channel == null ){
			return false ;
		}
		// Validation failures are silently turned into false, while other WCMExceptions are logged
		// before returning false.
		try{
			return validateCanDoPub() ;
		}catch( WCMDatainvalidException de ){

		}catch( WCMException ce){
			logger.error(I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label7","判断发布元素:")+getInfo()+I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label8","的有效性失败!"),ce);
		}
		return false ;
	}

	/**
	 * 验证当前元素是否可做预览任务
	 */
	public void validateCanDoPreview() throws WCMException {
		// Same config and template checks as validateCanDoPub, but without the channel-type and
		// publish-flag checks, so a channel marked unpublishable can still be previewed.
		FolderPublishConfig folderConfig = FolderPublishConfig.findOf(this) ;
		if( folderConfig == null ){
			throw new WCMDatainvalidException( 200001 , CMyString.format( I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label5","[{0}]没有设置发布属性!") , new String[]{ getInfo() } ) ) ;
		}
		Templates templates = getOutlineTemplates();
		if( templates == null || templates.isEmpty() ){
			throw new WCMDatainvalidException( 200002 , CMyString.format( I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label6","[{0}]没有设置概览模板！") , new String[]{ getInfo() } ) ) ;
		}
	}

	/**
	 * 判断当前元素是否可做预览任务
	 */
	public boolean canDoPreview() {
		// Returns false rather than throwing; any exception, including one from a missing template
		// collection, is logged and treated as "cannot preview".
		try{
			FolderPublishConfig folderConfig = FolderPublishConfig.findOf(this) ;
			if( folderConfig == null ){
				return false ;
			}
			Templates templates = getOutlineTemplates();
			if( templates.isEmpty() ){
				return false ;
			}
			return true ;
		}catch(Exception ex ){
			logger.error(I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label9","判断 ")+getInfo()+I18NMessage.get(PublishFolderChannelImpl.class,"PublishFolderChannelImpl.label10"," 是否可以预览发生异常！") , ex );
			return false ;
		}
	}

	/**
	 * @see IPublishFolder#getIncreasedContentsIterator(WCMFilter)
	 */
	public IPublishElementsIterator getIncreasedContentsIterator(WCMFilter _filter)
			throws Exception {
		// Mirrors getIncreasedContents but returns an iterator, so documents are read lazily
		// instead of being loaded into a list.
		IPublishFolder root = getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr") ;
		int[] pStatuses = m_oCacheMgr.findStatusesCanDoIncreasePub( root.getType() , root.getId() );
		return getContentsIterator( pStatuses , _filter );
	}

	/**
	 * @see IPublishFolder#getAllContentsIterator(WCMFilter)
	 */
	public IPublishElementsIterator getAllContentsIterator(WCMFilter _filter)
			throws Exception {
		IPublishFolder root = getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr") ;
		int[] pStatuses = m_oCacheMgr.findStatusesCanDoPub( root.getType() , root.getId() );
		return getContentsIterator( pStatuses , _filter );
	}

	/**
	 * @see IPublishFolder#getPublishedContentsIterator(WCMFilter)
	 */
	public IPublishElementsIterator getPublishedContentsIterator(WCMFilter _filter)
			throws Exception {
		return getContentsIterator( new int[]{ 10 } , _filter );
	}
	
	/**
	 * 根据条件获取栏目下的稿件(ResultSet)迭代器
	 * @param _pStatuses 状态码
	 * @param _filter 根据metadata定义的查询条件，范例：WCMFilter("ChnlId=?" , "TRSID=?,DOCTITLE=?"  , "-TRSID");
	 * @throws Exception
	 */
	private IPublishElementsIterator getContentsIterator( int[] _pStatuses , WCMFilter _filter) throws Exception{
		// The where clause here uses the unqualified column DOCSTATUS, and the status array is
		// indexed without a null or empty check, unlike getContents.
		final String CMD_GET_CHNLQUOTES_WHERE = "WCMCHNLDOC.DOCSTATUS" ;
		// 为查询条件赋值
		WCMFilter filter = new WCMFilter("", "", "");
		filter.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());
		String sWhere = CMD_GET_CHNLQUOTES_WHERE;
		sWhere = "DOCSTATUS in(?";
		filter.addSearchValues(0, _pStatuses[0]);
		for (int i = 1, nSize = _pStatuses.length; i < nSize; i++) {
			sWhere = sWhere + ",?";
			filter.addSearchValues(i, _pStatuses[i]);
		}
		sWhere = sWhere + ")";
		filter.setWhere(sWhere);
		if (logger.isDebugEnabled())
			logger.debug("getContents: Where=" + sWhere);
		if (_filter != null) {
			filter.mergeWith(_filter);
		}
		// 将栏目限定加入到查询条件中
		WCMFilter documentsFilter = null;	
		if(Document.DOCUMENTS_GET_OPTIMIZE){
			// Only the filter is built here, with the channel restriction added; the query itself
			// runs when the returned iterator is used.
			documentsFilter = DocumentsGetHelper.makeChannelFilter(m_channel, filter);
		}
		else{
			DocumentMgr mgr = ((DocumentMgr)DreamFactory.createObjectById("DocumentMgr"));
			documentsFilter = mgr.getFilterForDocuments(m_channel, filter);			
		}
		return new PublishElementsIteratorDocumentsImpl(documentsFilter);
	}

	/**
	 * @see com.calbedor.components.common.publish.persistent.element.IPublishFolder#canDoBatchDetailPageTask()
	 */
	public boolean canDoBatchDetailPageTask() {
		// Batch detail tasks reuse the single detail-page rule unchanged.
		return canDoDetailPageTask();
	}

	/**
	 * @see IPublishFolder#isCanDoSave(User)
	 */
	public boolean isCanDoSave(User _loginUser) throws WCMException {
		// Delegates to the rights server with right code 13 on this channel for the given user.
		return AuthServer.hasRight( _loginUser , m_channel , 13 ) ;
	}
	
	/**
	 * @see com.calbedor.components.common.publish.persistent.element.IPublishFolder#isDeleted()
	 */
	public boolean isDeleted()
	{
		return m_channel.isDeleted();
	}
	
	/**
	 * 手动设置发布状态
	 * 
	 * @param _nStatus
	 */
	public void setPublishStatus(int _nStatus) throws WCMException
	{
		// Only status 10 on a channel that is still publishable triggers any change; every other
		// value is ignored.
		if (_nStatus == 10 && m_channel.isCanPub())
		{
			User currUser = ContextHelper.getLoginUser();
			if (m_channel.canEdit(currUser))
			{
				try
				{
					// The channel is flagged unpublishable only when the current user can edit it;
					// the finally block releases a lock left behind if the update fails or leaves
					// the channel locked.
					m_channel.setCanPub(false);
					m_channel.update(currUser);
				}
				finally
				{
					if (m_channel.isLocked())
					{
						m_channel.cancelUpdate(currUser);
					}
				}
			}
									
			// The status updates below run even when the user could not edit the channel, since
			// they sit outside the canEdit check.
			String sUpdatePublishedDocumentDocChannel = "update WCMDocument set DocStatus=? where DocChannel=? and DocStatus=?";
			String sUpdatePublishedChnlDocChnlId = "update WCMChnlDoc set DocStatus=?, PubStatus = ? where ChnlId=?  and DocStatus=?";
			String sUpdateChnlDocDocChannel = "update WCMChnlDoc set DocStatus=?, PubStatus = ? where DocChannel=? and DocStatus=?";
							
			// Parameter order must match the placeholders: document rows at status 10 in this
			// channel move to 16, and channel-document rows also get PubStatus NOTPUBLISHED.
			int[] documentParams = {16, m_channel.getId(), 10}
						,chnldocParams = {16, MetaDataConstants.PubStatusEnum.NOTPUBLISHED.value, m_channel.getId(), 10};
			
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{sUpdatePublishedDocumentDocChannel}, documentParams);
			// Both channel-document statements share one parameter array, so rows are matched
			// first by ChnlId and then by DocChannel with the same values.
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{sUpdatePublishedChnlDocChnlId, sUpdateChnlDocDocChannel}, chnldocParams);
		}
	}

    public String toString() 
    {
        return getInfo() ;
    }
	
	/**
	 * 获取引用该栏目的发布元素列表
	 * 
	 * @param _bContainsContent 是否同时包括引用该栏目下内容的栏目
	 * @return Collection
	 * @throws WCMException
	 */
	public Collection getFoldersQuotingMe(boolean _bContainsContent)
		throws WCMException
	{
		// Without content quoters this returns only the folders that quote the channel itself.
		Collection quoters = getFoldersQuotingMe();
		if (!_bContainsContent)
			return quoters;
		
		Collection quotersOfContent = getFoldersQuotingCotnent();			
		// The merge may change the first collection in place or return the second one unchanged,
		// depending on which is empty.
		quoters = mergeWith(quoters, quotersOfContent);
		return quoters;
	}
	
	/**
	 * 获取引用该栏目下内容的栏目
	 * 
	 * @throws WCMException
	 */
	private Collection getFoldersQuotingCotnent()
		throws WCMException
	{
		// Selects channels that hold channel-document rows from this channel with modal 2 or 3.
		String sQuerySQL =  "select ChannelId from WCMChannel where exists(select 1 from WCMChnlDoc where docchannel=? and (modal=2 or modal=3) and WCMChannel.ChannelId=WCMChnlDoc.ChnlId)";
		DebugTimer timer = new DebugTimer();
		timer.start();
		Connection oConn = null;
		PreparedStatement oPreStmt = null;		
		ResultSet rsData = null;
		List quotersList = null ;
		
		DBManager dbManager = DBManager.getDBManager();
		try 
		{
			oConn = dbManager.getConnection();						
			oPreStmt = oConn.prepareStatement(sQuerySQL);
			oPreStmt.setInt( 1 , m_channel.getId() ) ;
			rsData = oPreStmt.executeQuery();
			
			// The list is created only after the query runs, so a query with no rows returns an
			// empty list, and any failure raises WCMException code 1100 instead.
			quotersList= new ArrayList();			
			
			while (rsData.next()) 
			{	
				int nFolderId = rsData.getInt(1);
				// Each id is looked up as an element of this channel's own WCM type.
				IPublishElement aFolder = PublishElementFactory.lookupElement( m_channel.getWCMType() , nFolderId) ;
				quotersList.add( aFolder ) ;
			}
			// Closing here and nulling the statement avoids a second close in finally; the result
			// set may still be closed twice, and that second close is only logged on failure.
			rsData.close();
			oPreStmt.close();
			oPreStmt = null;
			
		} catch (Exception ex) {			
			throw new WCMException( 1100, "Failed to Desc!",ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception e) {
					logger.error("Failed to close result",e);
				}
			}

			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement",ex);
				}
			}

			if (oConn != null) {
				// The connection goes back to the manager instead of being closed, on both the
				// success path and the error path.
				dbManager.freeConnection(oConn);
			}
		}
		timer.stop();
		if (logger.isDebugEnabled()){
			logger.debug("get["+m_channel.getInfo()+"] contentQuote use ["+timer.getTime()+"]ms");
		}
			
		return quotersList;
	}
	
	/**
	 * Adds items of collection2 missing from collection1, judged by contains, so duplicates are
	 * skipped; the result can be null when collection1 is empty and collection2 is null.
	 */
	private Collection mergeWith( Collection collection1 , Collection collection2 ) {
		if (collection1 == null || collection1.isEmpty())
			return collection2;
		if (collection2 == null || collection2.isEmpty())
			return collection1;
		for( Iterator iterator = collection2.iterator() ; iterator.hasNext() ; ){
			Object object  = iterator.next()  ;
			if( collection1.contains( object ) )
				continue ;
			// Modifies collection1 in place, so the collection returned by getFoldersQuotingMe()
			// grows too.
			collection1.add( object ) ;
		}
		return collection1 ;
	}
}
