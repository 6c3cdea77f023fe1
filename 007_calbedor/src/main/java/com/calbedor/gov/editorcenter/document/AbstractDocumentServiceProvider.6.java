package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentPublishHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.gov.common.log.MetaDataLogMgr;
import com.calbedor.gov.common.mq.GovMQMessage;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * Base for editor-center document actions (cancel top, send to audit or sign, send back, publish,
 * cancel publish). Subclasses supply the right keys and module right object; every action lets a
 * user through if they are an administrator, hold the key on the module right object, or hold it
 * on the channel (or channel-document for withdrawal).
 */
public abstract class AbstractDocumentServiceProvider implements ISelfDefinedServiceProvider {

	/** 操作权限服务 */
    protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

    /** 文档服务层 */
    protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

    /** 元数据日志服务 */
    protected MetaDataLogMgr m_oMetaDataLogMgr = (MetaDataLogMgr) DreamFactory.createObjectById("MetaDataLogMgr");
    
    /** 取消置顶
     * @param _methodContext
     * @return String
     * @throws Throwable */
    public String cancelTop(MethodContext _methodContext ) throws Throwable {
        User loginUser = ContextHelper.getLoginUser();
        Channel channel = DocumentParameterUtils.getChannel( _methodContext );
        Documents oDocuments = DocumentParameterUtils.getDocuments( _methodContext );
        String systemName = "";
        // Channel may be absent or have id 0; the system name then stays empty for the log.
        if ( channel != null && channel.getId() > 0 ) {
            systemName = channel.queryChnlNav();
        }
        String docNames = "";
        String docIds = "";
        // A null channel is passed straight to the right check and removeToppedDocument; only the
        // log name guards against it.
        for ( int i = 0 ; i < oDocuments.size() ; i++ ) {
            Document document = ( Document ) oDocuments.getAt( i );
            String sPrivilege = toCancelTopOprKey();
            // The key check runs per document although it only depends on the user and channel, so
            // an unauthorised user fails on the first document before anything is removed.
            if ( !loginUser.isAdministrator() &&
                    !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), sPrivilege) && !m_oAuthServer.hasRight( loginUser, channel, sPrivilege) ) {
            	LogAuthUtil.logAuthError( channel, sPrivilege );
                throw new AuthError(I18NMessageProperties.get("DocumentOrderServiceProvider.no.right.cancel.setTop"));
            }
            m_oDocumentMgr.removeToppedDocument( channel, document );
            docNames = docNames + document.getTitle() + ",";
            docIds = docIds + document.getId() + ",";
        }
        // Strip the trailing comma from "a,b,"; an empty selection leaves both strings empty, and
        // the log still records an empty operation.
        if(!docNames.isEmpty()){
        	docNames = docNames.substring(0,docNames.length() - 1);
        }
        if(!docIds.isEmpty()){
        	docIds = docIds.substring(0,docIds.length() - 1);
        }
        //操作日志
        SimpleLogServer.operation(
        		LogConstant.Module.EDITORCENTER.desc,
        		LogUserUtil.getLogUser(),
        		"取消置顶",
        		"取消了文档["+docNames+"][文档IDs="+docIds+"]的置顶",
        		systemName
        		);
        return "取消置顶成功";
    }


	/**
	 * 送审：将文档状态改为待审(18)。
	 */
	public String sendToAudit( MethodContext _oMethodContext ) throws WCMException, ParameterError {
		return changeDocStatus( _oMethodContext, 18, "送审" );
	}

	/**
	 * 送签：将文档状态改为待签(16)。
	 */
	public String sendToSign( MethodContext _oMethodContext ) throws WCMException, ParameterError {
		return changeDocStatus( _oMethodContext, 16, "送签" );
	}

	/**
	 * 根据文档当前状态和目标状态取送审或送签的操作权限键。
	 */
	private String getSongshenOrSongqianOperKey( int _oStatus, String _oTitle,int _newStatus) throws ParameterError, WCMException {
	    String sOprKey = null;
        // From status DAIBIAN the target decides the key: 18 uses the send-to-audit key, 16 the
        // send-to-sign key, any other target is rejected. From DAISHEN any target uses the
        // audit-stage sign key. Every other status is rejected with the title and status in the
        // message.
        if ( DocumentConstants.DocStatusEnum.DAIBIAN.matches( _oStatus ) ) {
            if (18 == _newStatus ) {
                sOprKey = this.getOprKeyOfSongshen();
            }
            else if (16 == _newStatus ) {
                sOprKey = this.getOprKeyOfDaibianSongQian();
            }
            else {
                throw new ParameterError( I18NMessageProperties.get("DocumentStatusServiceProvider.fail.sendtosign.status")); // 文档的新状态错误
            }
        }
        else if ( DocumentConstants.DocStatusEnum.DAISHEN.matches( _oStatus ) ) {
            sOprKey = this.getOprKeyOfDaishenSongQian();
        }
        else {
            throw new ParameterError( I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.document.status",_oTitle,_oStatus) );
        }
        return sOprKey;
    }

	/**
	 * 打回：Node=1 打回到待编，Node=2 打回到待审。
	 */
	public String untread( MethodContext _oMethodContext ) throws  WCMException, ParameterError {
		final int WT_BIANJIAN = 1; // 退到编辑
	    final int WT_SHENHE = 2; // 退到审核
		User loginUser = ContextHelper.getLoginUser();
		int newStatus1 = 1;
		int newStatus2 = 18;
		int Node = _oMethodContext.getValue("Node",0);
		String opinion = _oMethodContext.getValue("Opinion");
		// Node must be 1 (back to editing, status 1) or 2 (back to audit, status 18); anything
		// else, including a missing value defaulting to 0, is rejected before any document is
		// touched.
		if (Node<WT_BIANJIAN||Node>WT_SHENHE) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.channel"));
		}
		ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
		String systemName = "";
		String docNames = "";
		String docIds = "";
		
		for (int i = 0; i <oChnlDocs.size(); i++) {
			ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( i );
            Channel oChannel = oChnlDoc.getChannel();
            Document oDocument = oChnlDoc.getDocument();
            // 获取文档状态
            Status oStatus ;
            oStatus = m_oDocumentMgr.getDocStatus( oDocument, oDocument.getChannelId());
            // The right key depends on the current status read from the document's own channel,
            // not the ChnlDoc entry, so mirrors are checked against the entity status.
            String sOperKey = this.toUntreadOprKey( oStatus.getId() );
            // The channel path for the summary log comes from the first entry only; a batch
            // spanning channels is logged under that one.
            if(i==0){
                systemName = oChannel.queryChnlNav();
            }
            if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), sOperKey ) && !m_oAuthServer.hasRight( loginUser, oChannel, sOperKey ) ) {
        	    LogAuthUtil.logAuthError( oChannel, sOperKey );
        	    throw new AuthError(I18NMessageProperties.get("no.right.to.operate", oChannel.getId()));
            }
            if (oDocument.isDeleted()) {
            	throw new BizError(I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
            }
            MetaViewData oMetaViewData = MetaViewData.findById( oChnlDoc.getDocId() );
            // A document already in status 18 cannot be sent back to audit again; this check
            // follows the right and deletion checks, so earlier documents in the batch may already
            // have been changed.
            if( oStatus.getId() == newStatus2 && Node == WT_SHENHE){
            	throw new ParameterError(
                        I18NMessageProperties.get("DocumentStatusServiceProvider.fail.untread.status"));
            }
            if (Node == WT_BIANJIAN) {
                untreadStatus( oDocument, oChannel, newStatus1, "打回到待编" );
                addLog( oChnlDoc.getChannel(), sOperKey, "打回到待编",oMetaViewData, opinion);
                GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey,
                        oDocument, oChannel, MQDocActionType.DOCUNTREADNEW );
            }
            if (Node == WT_SHENHE) {
                untreadStatus( oDocument, oChannel, newStatus2, "打回到待审" );
                addLog( oChnlDoc.getChannel(), sOperKey, "打回到待审", oMetaViewData, opinion);
                GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange,
                        MQExchange.DOCSTATUSCHANGE.routingkey, oDocument, oChannel, MQDocActionType.DOCUNTREADVERIFY );
            }
            docNames += oDocument.getTitle()+",";
            docIds += oDocument.getId()+",";
        }
		if(!docNames.isEmpty()){
        	docNames = docNames.substring(0,docNames.length() - 1);
        }
        if(!docIds.isEmpty()){
        	docIds = docIds.substring(0,docIds.length() - 1);
        }
        if (Node == WT_BIANJIAN) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"打回到待编",
            		"将文档["+docNames+"][文档ID="+docIds+"]打回到待编",
            		systemName
            		);
        }
        if (Node == WT_SHENHE) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"打回到待审",
            		"将文档["+docNames+"][文档ID="+docIds+"]打回到待审",
            		systemName
            		);
        }
		return "打回成功";
	}
	   /** 根据状态更改新状态 */
    private void untreadStatus( Document _oDocument, Channel _oChannel, int _newStatus, String _sTitle ) throws WCMException {
        // 将文档的新状态
        m_oDocumentMgr.changeStatus( _oDocument, _oChannel, _newStatus );
    }

	/**
	 * 根据状态更改新状态 */
	private String changeDocStatus( MethodContext _oMethodContext, int _newStatus, String _sTitle ) throws ParameterError,
            WCMException {
	    ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
	    String opinion = _oMethodContext.getValue("Opinion");
        User loginUser = ContextHelper.getLoginUser();
        String systemName = "";
        String docNames = "";
        String docIds = "";
        // Documents are processed one at a time with no rollback: a right or status failure on
        // entry N leaves entries before N already changed, logged and announced, while the summary
        // log below is then skipped.
        for ( int i = 0 ; i < oChnlDocs.size(); i++ ) {
            ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( i );
            int _oStatus = oChnlDoc.getStatusId();
            Document document = oChnlDoc.getDocument();
            Channel oChannel = oChnlDoc.getChannel();
            if(i == 0){
                systemName = oChannel.queryChnlNav();
            }
            String sOprKey = this.getSongshenOrSongqianOperKey( _oStatus, _sTitle, _newStatus );
            if ( !loginUser.isAdministrator() && !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), sOprKey ) && !m_oAuthServer.hasRight( loginUser, oChannel, sOprKey ) ) {
        	    LogAuthUtil.logAuthError( oChannel, sOprKey );
        	    throw new AuthError(I18NMessageProperties.get("no.right.to.operate", oChannel.getId()));
            }
            // 将文档的新状态
            m_oDocumentMgr.changeStatus( document, oChannel, _newStatus );
            MetaViewData oMetaViewData = MetaViewData.findById(oChnlDoc.getDocId());
            addLog( oChnlDoc.getChannel(), sOprKey, _sTitle, oMetaViewData, opinion);
            
            // 编辑送审，编辑送签消息
            if (18 == _newStatus ) {
            	GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, document,
            			oChannel, MQDocActionType.DOCAUDIT);
            }
            if (16 == _newStatus ) {
            	GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, document,
            			oChannel, MQDocActionType.DOCSIGN);            	
            }
            docNames += document.getTitle()+",";
            docIds += document.getId()+",";
        }
        if(!docNames.isEmpty()){
        	docNames = docNames.substring(0,docNames.length() - 1);
        }
        if(!docIds.isEmpty()){
        	docIds = docIds.substring(0,docIds.length() - 1);
        }
        if (18 == _newStatus) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"文档送审",
            		"将文档["+docNames+"][文档IDs="+docIds+"]送审",
            		systemName
            		); 
        }
        if (16 == _newStatus ) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"文档送签",
            		"将文档["+docNames+"][文档ID="+docIds+"]送签",
            		systemName
            		);
        }
        return _sTitle;
    }  

    
    /** 保存日志 */
    private void saveMetaDataLog(User loginUser, String sOprKey, ChnlDoc chnlDoc, String _Title, String _opinion ) throws WCMException {
        // 记录日志
        MetaViewData oViewData = MetaViewData.findById(chnlDoc.getDocId());
        // Reads the channel twice from the entry; the last argument prefixes the action title with
        // "管理".
        m_oMetaDataLogMgr.buildMetaDataLog(loginUser, CMyDateTime.now(), oViewData, sOprKey, _Title, chnlDoc.getChannel(), _opinion, chnlDoc.getChannel().getName(),"管理"+_Title );
    }
    
    /** 发布操作 */
    public Reports publish( MethodContext _oMethodContext ) throws Exception {
        String _sTitle = I18NMessageProperties.get("DocumentStatusServiceProvider.publish");
        ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
        // Only the first entry's status picks the right key for the whole batch; entries with
        // other statuses are published under the same key. 8 is the target status passed to
        // documentPublish.
        if (oChnlDocs.size()==0) {
            throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.find.publish.chnldocs"));
        }
        ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( 0 );
        int status = oChnlDoc.getStatusId();
        String sOperType = this.toPublishOprKey( status );
        return this.documentPublish( oChnlDocs, 8, sOperType, _sTitle );
    }

    /** 取消发布 */
    public String cancelPublish( MethodContext _oMethodContext ) throws AuthError, ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String nCancelChannelIDs = _oMethodContext.getValue("CancelChannelIDs");
        ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
        String nCancelPublishReason = _oMethodContext.getValue("CancelPublishReason");
        Channels oChannels = null;
        if (!CMyString.isEmpty(nCancelChannelIDs)) {
            oChannels = Channels.findByIds( loginUser, nCancelChannelIDs );
        }
        // Exactly one document plus explicit channel ids means partial withdrawal; any number of
        // documents without channel ids means full withdrawal. Several documents with channel ids,
        // or no documents, are rejected.
        if (oChnlDocs.size()==1 && oChannels!=null) {
            ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( 0 );
            alternativelyCancelPublish( oChnlDoc, oChannels, nCancelPublishReason );
        }
        else if (oChnlDocs.size()>0 && oChannels==null) {
            entirelyCancelPublish( oChnlDocs, nCancelPublishReason );
        }
        else {
            throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.parameter"));
        }
        return I18NMessageProperties.get("DocumentStatusServiceProvider.cancelPublish");
    }

    /**
     * 部分撤销--只撤销文档在所选栏目中的发布。
     * @param _oChnlDoc
     * @param _oChannels
     * @param _nCancelPublishReason
     * @throws AuthError
     * @throws ParameterError
     * @throws WCMException
     */
    private void alternativelyCancelPublish( ChnlDoc _oChnlDoc, Channels _oChannels, String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
        // Modal 1 marks the entity (original) placement. Selecting the entity's own channel
        // withdraws it together with all its mirrors; otherwise only the mirrors in the selected
        // channels are withdrawn.
        if (1 == _oChnlDoc.getModal()) {
            boolean includeEntityChnl = isIncludeEntityChnl( _oChnlDoc, _oChannels );
            if (includeEntityChnl) {
                cancelEntityPublish( _oChnlDoc, _nCancelPublishReason );
            }
            else {
                int nSize = _oChannels.size();
                for ( int i = 0 ; i < nSize ; i++ ) { // 撤销所选栏目中的镜像
                    Channel sChannel = ( Channel ) _oChannels.getAt( i );
                    // findByDocAndChnl may return null when the document is not placed in a
                    // selected channel; withdrawDocument then rejects it with a parameter error,
                    // aborting the remaining channels.
                    ChnlDoc nChnlDoc = ChnlDoc.findByDocAndChnl(_oChnlDoc.getDocument(), sChannel);
                    withdrawDocument( sChannel, _oChnlDoc.getDocument(), false, nChnlDoc, _nCancelPublishReason );
                }
            }
        }
        else {
            if (_oChannels.size()>1) {
                throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.cancelPublish.parameter.calchannel")); // 镜像只能撤销所对应栏目，不能撤销到其它栏目
            }
            // Non-entity (mirror) entries may only be withdrawn from their own channel; passing a
            // single different channel id is rejected rather than silently ignored.
            if (_oChannels.getAt( 0 ).getId() != _oChnlDoc.getChannelId()) {
                throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.cancelPublish.parameter.channel",_oChnlDoc.getChannelId())); // 撤销的栏目不是镜像所在的栏目
            }
            withdrawDocument( _oChnlDoc.getChannel(), _oChnlDoc.getDocument(), false, _oChnlDoc, _nCancelPublishReason );
        }
    }

    /**
     * 完全撤销--撤销所选文档的发布
     * @param chnlDocs
     * @param _nCancelPublishReason
     * @throws AuthError
     * @throws ParameterError
     * @throws WCMException
     */
    private void entirelyCancelPublish( ChnlDocs chnlDocs,String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
        int nSize = chnlDocs.size();
        for ( int i = 0 ; i < nSize ; i++ ) {
            ChnlDoc aChnlDoc = ( ChnlDoc ) chnlDocs.getAt( i );
            if (1 == aChnlDoc.getModal()) { // 实体栏目则把所在主栏目的所有镜像也要撤下
                cancelEntityPublish( aChnlDoc, _nCancelPublishReason );
            }
            else { // 镜像栏目则只撤下当前栏目的发布
                withdrawDocument( aChnlDoc.getChannel(), aChnlDoc.getDocument(), false, aChnlDoc, _nCancelPublishReason );
            }
        }
    }
    
    /**
     * True as soon as any selected channel is the ChnlDoc's own channel; the loop keeps scanning
     * but the result cannot change.
     */
    private boolean isIncludeEntityChnl( ChnlDoc _chnlDoc, Channels _channels ) {
        boolean flag = false;
        for ( int i = 0 ; i < _channels.size() ; i++ ) {
            Channel channel = ( Channel ) _channels.getAt( i );
            if (channel.getId() == _chnlDoc.getChannelId()) {
                flag = true;
            }
        }
        return flag;
    }

    private void cancelEntityPublish( ChnlDoc aChnlDoc, String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
        withdrawDocument( aChnlDoc.getChannel(), aChnlDoc.getDocument(), false, aChnlDoc, _nCancelPublishReason );
        // Type 3 entries are withdrawn one by one after the entity; note each call passes the
        // entity's ChnlDoc, so status and right checks use the entity's record, which the previous
        // withdrawal may already have changed.
        ChnlDocs aChnlDocs = this.queryChnlDocModel( aChnlDoc, 3 );
        for ( int j = 0 ; j < aChnlDocs.size() ; j++ ) {
            ChnlDoc oChnlDoc = ( ChnlDoc ) aChnlDocs.getAt( j );
            withdrawDocument( oChnlDoc.getChannel(), oChnlDoc.getDocument(), false, aChnlDoc, _nCancelPublishReason );
        }
    }
	/**
	 * 撤销文档发布 
	 * @param _channel 当前执行撤销的栏目
	 * @param _document 要执行撤销的文档
	 * @param _bWithAll 是否一并撤销所有镜像
	 */
	private boolean withdrawDocument( Channel _channel, Document _document, boolean _bWithAll, ChnlDoc chnlDoc, String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
		// The boolean result is always true; failures are reported only by exceptions.
		User loginUser = ContextHelper.getLoginUser();
		if (chnlDoc==null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.parameter")); 
		}
		if (_document==null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.find.document",chnlDoc.getDocId()));
		}
		if (_channel==null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.find.channel",chnlDoc.getChannelId()));
		}

		// 只有已发布的文档才允许撤销发布的操作
		if ( !(DocumentConstants.DocStatusEnum.YIQIANFA.matches( chnlDoc.getStatusId())) ) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.cancelPublish.status")); 
		}
		String oprKey = this.toWithdrawPublishOprKey( chnlDoc.getStatusId() );
		if ( !loginUser.isAdministrator() && !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), oprKey ) && !m_oAuthServer.hasRight( loginUser, chnlDoc, oprKey ) ) {
			LogAuthUtil.logAuthError( chnlDoc, oprKey );
			throw new AuthError(I18NMessageProperties.get("DocumentStatusServiceProvider.no.right.cancelPublish.chnldoc",_channel.getId()));
		}
		// 实体文档：记录该文档发布到的其它栏目信息
		ChnlDocs chnlDocs = null;
		// For an entity placement the type 2 related entries are read before the delete call,
		// since afterwards they may no longer be queryable; they are used only to write
		// per-channel logs and messages.
		if ( 1 == chnlDoc.getModal() ) {
			chnlDocs = this.queryChnlDocModel( chnlDoc, 2 );
		}
		// DocumentPublishHelper.delete takes a collection, so the single document is wrapped in a
		// one-element list.
		Documents documents = new Documents( loginUser, 1, 1 );
		documents.addElement( _document );
		DocumentPublishHelper.delete( documents, _channel, _bWithAll );
		if ( chnlDocs!= null ) {
			for ( int i = 0 ; i < chnlDocs.size() ; i++ ) { // 记录镜像的撤销及日志
				ChnlDoc nChnlDoc = ( ChnlDoc ) chnlDocs.getAt( i );
				saveMetaDataLog(loginUser, oprKey, nChnlDoc, I18NMessageProperties.get("DocumentStatusServiceProvider.cancelPublish"), _nCancelPublishReason);
                
	            // 操作日志
	            SimpleLogServer.operation(
	            		LogConstant.Module.EDITORCENTER.desc,
	            		LogUserUtil.getLogUser(),
	            		"撤销发布",
	            		"撤销发布文档["+nChnlDoc.getDocument().getTitle()+"][文档ID="+nChnlDoc.getId()+"]",
	            		nChnlDoc.getChannel().getName()
	            		);
	            //消息推送
	            GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, nChnlDoc.getDocument(),
	            		nChnlDoc.getChannel(), MQDocActionType.DOCCANCELPUBLISH);		        
			}
		}
		
		// 记录日志
		saveMetaDataLog(loginUser, oprKey, chnlDoc, I18NMessageProperties.get("DocumentStatusServiceProvider.cancelPublish"), _nCancelPublishReason);

        //操作日志
        SimpleLogServer.operation(
        		LogConstant.Module.EDITORCENTER.desc,
        		LogUserUtil.getLogUser(),
        		"撤销发布",
        		"撤销发布文档["+_document.getTitle()+"][文档ID="+_document.getId()+"]",
        		_channel.getName()
        		);
        //消息推送
        GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, _document, _channel,
        		MQDocActionType.DOCCANCELPUBLISH);
		return true;
	}

		
}
