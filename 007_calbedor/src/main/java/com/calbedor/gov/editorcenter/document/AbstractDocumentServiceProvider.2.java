package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.JSONToCMSObj;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.gov.common.mq.GovMQMessage;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.gov.editorcenter.document.enums.MessageTypeEnum;
import com.calbedor.gov.editorcenter.extVersion.ExtObjectVersionMgr;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class AbstractDocumentServiceProvider implements ISelfDefinedServiceProvider {
	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
	protected ISiteMgr m_oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");
	protected RelationMgr m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
	protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	protected IGovDocumentMgr m_oGovDocumentMgr = (IGovDocumentMgr) DreamFactory.createObjectById("IGovDocumentMgr");
	protected IDocumentTransmitorFactory m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory) DreamFactory.createObjectById("IDocumentTransmitorFactory");
	protected ExtObjectVersionMgr m_extversionMgr = (ExtObjectVersionMgr) DreamFactory.createObjectById("ExtObjectVersionMgr");

	private Channels getAllChildren(BaseChannel oSiteOrChannel ) throws Exception{
		if( oSiteOrChannel.isSite() ){
			return this.m_oSiteMgr.queryChannels( (WebSite) oSiteOrChannel , null);
		} else {
			Channels channels = this.m_oSiteMgr.queryAllChildren((Channel) oSiteOrChannel );
			 // A channel's descendants do not include the channel itself, so it is added here; for
			 // a site, the site's channels are returned instead.
			 channels.addElement( oSiteOrChannel );
			 return channels;
		}
	}
	/** 文档保存时,需要做的额外处理(比如附件)*/
	abstract void handleAttachment( MetaViewData _oViewData , MethodContext _oMethodContext ) throws Exception;
	
	/**
	 * 返回保存文档时日志标题
	 * @param nMetaDataId
	 * @return
	 */
	public String titleforSaving(int nMetaDataId) {
		// An id of 0 or less is treated as a new document.
		if (nMetaDataId > 0)// 传递过来的元数据Id大于0 视为修改
			return I18NMessageProperties.get("DocumentServiceProvider.document.update");
		else
			return I18NMessageProperties.get("DocumentServiceProvider.document.insert");
	}
	
	/**
	 * 保存文档(包含新增和修改)
	 * 
	 * @param _oMethodContext
	 * @return 保存后的MetaViewData
	 * @throws Exception
	 */
	protected MetaViewData saveDocument(MethodContext _oMethodContext) throws Exception {
		//当前登录人
		User loginUser = ContextHelper.getLoginUser();
		//获取文档id
		int nMetaDataId = _oMethodContext.getObjectId();
		_oMethodContext.getValue("DOCRELTIME");
		//文档所在栏目id
		int nChannelId = _oMethodContext.getValue("ChannelID", 0);
		Channel oCurrChannel = null;
		Channel oHostChannel = null;
		ChnlDoc oChnlDoc = null;
		//获取标题
		String sTitle = titleforSaving(nMetaDataId);
		MQDocActionType docActionType;
		if (nMetaDataId > 0) {// 视为修改
			oChnlDoc = ChnlDoc.findByDocAndChnl(nMetaDataId, nChannelId);
			// The ChnlDoc must exist and belong to the requested document; otherwise the channel
			// in the request does not hold this document and the edit is refused.
			if( oChnlDoc == null ||  oChnlDoc.getDocId() != nMetaDataId )
					throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc" , nMetaDataId) );
			oCurrChannel = oChnlDoc.getChannel();
			// The host channel is taken from the document's own DocChannel, not the channel in the
			// request, so editing through a quoted or mirrored copy still saves against the owning
			// channel.
			oHostChannel = Channel.findById(oChnlDoc.getPropertyAsInt("DocChannel" , 0) );
			docActionType=MQDocActionType.DOCMODIFY;
		} else { // 视为新增
			oCurrChannel = Channel.findById(nChannelId);
			if( oCurrChannel == null )
				throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.fail.find.channel", nChannelId) );
			oHostChannel = oCurrChannel;
			docActionType=MQDocActionType.DOCCREATE;
		}
		MetaViewData oViewData = makeViewData(nMetaDataId, oHostChannel);// 文档
		CMyDateTime docRelTime = CMyDateTime.now();

		// Only an edit has a ChnlDoc. Its properties are copied onto the view data before the
		// request values are applied, so the request can override them.
		if (oChnlDoc != null) {
			oViewData.putAllChnlDocProperty(oChnlDoc.getProperties());
			oViewData.setProperty("DOCRELTIME", docRelTime.toString());
		}
		int nStatusId =0;
		if (nMetaDataId > 0) {
			//获取文档状态
			nStatusId = oViewData.getDocument().getStatusId();
			// A document in the YIQIANFA status cannot be saved at all, even by an administrator,
			// because this check runs before the rights check.
			if(DocumentConstants.DocStatusEnum.YIQIANFA.matches( nStatusId)) {
				throw new AuthError(
						I18NMessageProperties.get("DocumentServiceProvider.fail.saveDocument.document.isYiqianfa", oViewData.getDocumentId())
				);
			}
		}
		// Only an id of exactly 0 uses the add key. A negative id takes the new-document branch
		// but gets the edit key for status 0.
		String sOprKey = (nMetaDataId == 0) ? toAddOprKey() : toEditOprKey(nStatusId);
		// Saving is allowed if the user is an administrator, has the right at module level, or has
		// it on this document; only when all three fail is the attempt logged and refused.
		if(!loginUser.isAdministrator() 
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprKey )
			&& !m_oAuthServer.hasRight(loginUser,oViewData,sOprKey)){
			//记录操作用户没有权限日志
			LogAuthUtil.logAuthError(oViewData, sOprKey);
			throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.savedocument"));
		}
		// These fields are skipped when request values are copied onto the view data; relations
		// and other-publish entries are stored by their own methods.
		String[] pLogicFields = { "ObjectId", "RecId", "DocRelNews", "DocRelPic","DocRelVideo","DocRelFile", "OtherPublish" };
		oViewData = (MetaViewData) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _oMethodContext, oViewData,
				pLogicFields);
		// For a new document with no DOCRELTIME in the request, the release time is set to now. An
		// edit keeps the value copied from its ChnlDoc unless the request overrides it.
		if(nMetaDataId <= 0 && CMyString.isEmpty(_oMethodContext.getValue("DOCRELTIME"))){
			//新建时未传发布时间,取当前时间
			oViewData.setProperty("DOCRELTIME", docRelTime.toString());
		}
		// The data must be saved before attachments, logs, versions and the message are handled,
		// because those steps need the saved document and its id.
		oViewData.save(loginUser);

		handleAttachment(oViewData, _oMethodContext);
		
		
		MetaDataLog oMetaDataLog = addLog(oHostChannel, sOprKey, sTitle, oViewData, null);
		if(nMetaDataId > 0){//修改
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"修改文档",
					"修改了文档[" + oViewData.getDocument().getTitle() + "][文档ID=" + oViewData.getDocument().getId() + "]",
					oHostChannel.queryChnlNav()
			);
		}else{//新建
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"新建文档",
					"新建了文档[" + oViewData.getDocument().getTitle() + "][文档ID=" + oViewData.getDocument().getId() + "]",
					oHostChannel.queryChnlNav()
			);
		}
		// The version is built from the operation log just written. On a create (id 0) the version
		// process is also updated for the current user.
		saveDocVersion(oViewData, oMetaDataLog , nMetaDataId);
		
		// The message is sent last, after the save, log and version have succeeded; if any earlier
		// step throws, no message goes out.
		GovMQMessage.sendTopicMessage( MQExchange.CREATEORMODIFY.exchange, MQExchange.CREATEORMODIFY.routingkey, oViewData, docActionType);
		return oViewData;
	}

	public void saveDocVersion( MetaViewData viewData , MetaDataLog metaDataLog  , int metaDataId)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		this.m_extversionMgr.buildVersion(viewData, metaDataLog);
		// Only a new document (id 0) gets its version process updated; a negative id is also
		// treated as new when saving but does not reach this branch.
		if (metaDataId == 0) {
			this.m_extversionMgr.updateProcess(loginUser.getName(), viewData.getId());
		}
	}
	
	/** 查看文档的权限控制 */
	abstract void rightOnFindDocument(User loginUser , ChnlDoc oChnlDoc , Channel oHostChannel , Document oDocument) throws Exception;
	/**
	 * 查找文档
	 * 
	 * @param _oMethodContext
	 * @return 查到的文档对象,查不到时返回null
	 * @throws Exception
	 */
	public BaseObj findDocumentById(MethodContext _oMethodContext)
			throws Exception {
		//当前登录人
		User loginUser = ContextHelper.getLoginUser();
		//查询文档id
		int nDocId = _oMethodContext.getValue("DocID", 0);
		Document oDocument = Document.findById(nDocId, "DocId,DocKind,DocChannel");
		if( oDocument == null)
			throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.document", nDocId));
		if(oDocument.isDeleted()) {
			throw new BizError( I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
		}
		//获取栏目id
		int nChannelId = _oMethodContext.getValue("ChannelID", 0);
		Channel oChannel = Channel.findById(nChannelId);
		if( oChannel == null )
			throw new ParameterError( 
					I18NMessageProperties.get("DocumentServiceProvider.invalid.channel",nChannelId) 
					);			
		
		ChnlDoc oChnlDoc = m_oDocumentMgr.findChnlDoc(oDocument, oChannel);
		if( oChnlDoc == null )
			throw new ParameterError( 
					I18NMessageProperties.get("DocumentServiceProvider.invalid.doc.vs.channel" , nDocId , nChannelId )
					);
		if(oChnlDoc.isDeleted()) {
			throw new BizError( I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
		}
		// 由子类校验查看文档的权限
		rightOnFindDocument(loginUser , oChnlDoc , oChannel , oDocument);
		
		BaseObjs oObjs;
		int nViewId = oDocument.getPropertyAsInt("DocKind", 0);
		// A DocKind above 0 names the view that defines the document's data; 0 or less queries the
		// ChnlDoc without a view.
		if (nViewId > 0) {
			MetaView oView = MetaView.findById(nViewId);
			//定义了模板
			oObjs = m_oGovDocumentMgr.queryDatas(oView, oChnlDoc);
		} else {
			//未定义模板
			oObjs = m_oGovDocumentMgr.queryDatas(oChnlDoc);
		}
		
		// Returns null instead of throwing when the ChnlDoc has no data rows, and in that case no
		// find log is written.
		if( oObjs.isEmpty() ) return null;
		BaseObj baseDocument = oObjs.getAt(0);
		//查看后记录操作日志
		this.addFindLog(baseDocument,nDocId,oChannel.queryChnlNav());
		return baseDocument;
	}
	
	private void addFindLog(BaseObj baseDocument,int docId,String chnlNav){
		String docTitle = "";
		// The title is read only from the two known result types; for any other type the log
		// records an empty title.
		if (baseDocument instanceof MetaViewData){
			MetaViewData metaViewData = (MetaViewData)baseDocument;
			docTitle = metaViewData.getPropertyAsString("DOCTITLE");
		} else if (baseDocument instanceof ViewDocument){
			ViewDocument viewDocument = (ViewDocument)baseDocument;
			docTitle = viewDocument.getPropertyAsString("DOCTITLE");
		}
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"查找文档",
				"查找结果[文档ID="+docId+"][文档标题="+docTitle+"]",
				chnlNav
		);
	}
	
	/** 删除文档时的权限控制 */
	abstract void rightOnRemoveDocument( User oCurrUser, ChnlDoc oChnlDoc, Document oDocument, Channel oHostChannel ) throws Exception;

	protected String getDocDispName() {
		return MessageTypeEnum.DOCUMENT.desc;
	}
	
	/**
	 * 删除文档
	 * 
	 * @param _oMethodContext
	 * @return
	 * @throws Exception
	 */
	public String remove(MethodContext _oMethodContext) throws Exception {
		User loginUser  = ContextHelper.getLoginUser();
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );

		// 因为同一个document有可能在不同的频道中删除,所以作权限控制时按照 ChnlDocs来遍历控制
		String systemName = "";
		String docNames = "";
		String docIds = "";
		ChnlDoc oChnlDoc;
		Channel oChannel;
		Document oDocument;
		for (int i = 0; i < chnlDocs.size(); i++) {
			oChnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			if (oChnlDoc == null) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc", chnlDocs.getIdAt(i)));
			}
			oChannel = oChnlDoc.getChannel();
			oDocument = oChnlDoc.getDocument();
			if(oDocument.isDeleted()) {
				throw new BizError( I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
			}
			// The operation key comes from the status of this ChnlDoc, so the same document can
			// need a different right in each channel.
			String sOperKey = toRemoveOprKey(oChnlDoc.getStatusId());
			rightOnRemoveDocument(loginUser, oChnlDoc, oDocument, oChannel);
			m_oDocumentMgr.delete( oDocument, oChannel, false);
			// The document is deleted first and reloaded afterwards, so the log entry refers to
			// the document as it is after deletion.
			MetaViewData oMetaViewData=MetaViewData.findById(oDocument.getDocId());
			addLog(oChannel,sOperKey, I18NMessageProperties.get("WXDocumentServiceProvider.delete") , oMetaViewData,"");
			GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, oDocument, oChannel, MQDocActionType.DOCREMOVE);
			
			// The names and ids gathered here feed a single summary log once the loop ends. If any
			// entry throws, the entries already deleted are not included in that log.
			docNames = docNames + oDocument.getTitle() + ",";
			docIds = docIds + oDocument.getId() + ",";
		}
		
		//去掉末尾多出的逗号
		if (!docNames.isEmpty()) {
			docNames = docNames.substring(0, docNames.length()-1);
		}
		if (!docIds.isEmpty()) {
			docIds = docIds.substring(0, docIds.length()-1);
		}

		// With an empty selection the summary log still runs, with an empty channel path and empty
		// name and id lists.
		if(chnlDocs.size()>0){
			systemName = ((ChnlDoc)chnlDocs.getAt(0)).getChannel().queryChnlNav();
		}
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"删除" + getDocDispName(),
				"删除了"+getDocDispName()+"[" + docNames + "][" + getDocDispName() + "IDs=" + docIds + "]",
				systemName
		);
		return I18NMessageProperties.get("DocumentServiceProvider.remove");
	}

	/**
	 * 对引用,复制,镜像的处理
	 * 
	 * @param _oMetaViewData
	 * @param _oMethodContext
	 * @throws Exception
	 */
	protected JSONArray dowithOtherPublish(MetaViewData _oMetaViewData, MethodContext _oMethodContext) throws Exception {
		// If the parameter is absent, the other-publish records are left unchanged and null is
		// returned.
		if (!_oMethodContext.containsParameter("OtherPublish")) {
			return null;
		}
		//当前登录人
		User user = ContextHelper.getLoginUser();
		String sJSONText = _oMethodContext.getValue("OtherPublish");
		JSONArray jsonArray = JSONArray.fromObject(sJSONText);

		Map hNewJsonObj = createKeyforNewPulish(jsonArray, _oMetaViewData);

		ChnlDocs oOldChnlDocs = m_oDocumentMgr.getChnlDocs(_oMetaViewData.getMetaDataId(),0, null, _oMetaViewData.getChannelId());
		Map<String ,ChnlDoc> hOldChnlDoc = createKeyforOldPulish(oOldChnlDocs, _oMetaViewData);
		ChnlDoc oChnlDoc = null;
		String sOprKey;
		// 第一步: 仅在编辑时,按前端传来的标志删除或恢复已有的其它发布记录
		if( _oMethodContext.getObjectId() != 0 ){
			// Walked from the end toward index 0 so that deleting or restoring one record cannot
			// shift the entries still to be visited.
			for (int i = oOldChnlDocs.size() - 1; i >= 0; i--) {// 从后向前删,避免操作的影响
				oChnlDoc = (ChnlDoc) oOldChnlDocs.getAt(i);
				if (oChnlDoc == null)  continue;
				String sKey = makeChnlDocKey(_oMetaViewData, oChnlDoc);
				if (hNewJsonObj.containsKey(sKey) ) {// 处理已有
					JSONObject jsonObject = (JSONObject) hNewJsonObj.get(sKey);
					// DELETED must be a numeric string. A missing or non-numeric value throws and
					// aborts the whole other-publish handling.
					int deleted = Integer.parseInt(jsonObject.getString( "DELETED"));
					// 删除
					if (DocumentConstants.OtherPublish.DELETE.matche(deleted) ) {
						sOprKey = toRemoveOprKey(oChnlDoc.getStatusId());
						if(	! user.isAdministrator() && 
								! m_oAuthServer.hasRight(user ,getModuleRightObj() ,sOprKey) && 
								! m_oAuthServer.hasRight(user ,oChnlDoc ,sOprKey)){
							//记录操作用户没有权限日志
							LogAuthUtil.logAuthError(oChnlDoc, sOprKey);
							continue;
						}
						m_oDocumentMgr.delete(_oMetaViewData.getDocument(), oChnlDoc.getChannel() , false);
					}
					// 逻辑删除已存在的把逻辑删除置为正常
					if (oChnlDoc.getStatusId() < 0 
							&& DocumentConstants.OtherPublish.ENABLE.matche(deleted)) {
						sOprKey = toRemoveOprKey(oChnlDoc.getStatusId());
						if(	! user.isAdministrator() && 
								! m_oAuthServer.hasRight(user ,getModuleRightObj() ,sOprKey) && 
								! m_oAuthServer.hasRight(user ,oChnlDoc ,sOprKey)){
							//记录操作用户没有权限日志
							LogAuthUtil.logAuthError(oChnlDoc, sOprKey);
							//用户无权限进访下一个
							continue;
						}
						oChnlDoc.setDeleted(false);
						oChnlDoc.save(user);
					}
				}
			}
		}
		
		//第二步: 对新加的栏目按方式(引用、镜像、复制)建立关联,已有的不做处理
		Channel oChannel;
		String[] saKeys;
		for (Iterator iter = hNewJsonObj.entrySet().iterator(); iter.hasNext();) {
			Map.Entry map = (Map.Entry) iter.next();
			JSONObject jsonObject = (JSONObject) map.getValue();
			// A null entry here has no channel or modal to link, so it is passed over rather than
			// failing the whole batch.
			if(jsonObject == null){
				continue;
			}
			String sKey = (String) map.getKey();
			// A key that already has a ChnlDoc was handled in the first step; only channel and
			// modal pairs with no existing record are linked here.
			if (hOldChnlDoc.containsKey(sKey)) {
				continue;
			}
			int chnlId = Integer.parseInt(jsonObject.getString("CHNLID"));
			int modal = Integer.parseInt(jsonObject.getString("MODAL"));
			oChannel = Channel.findById(chnlId);
			
			// 原文状态 权限控制
			saKeys = toCiteOprKeys(_oMetaViewData.getDocument().getStatusId());
			if ( ! user.isAdministrator() &&
					! m_oAuthServer.hasRight(user,getModuleRightObj() ,saKeys) && 
					 ! m_oAuthServer.hasRight(user,_oMetaViewData.getChannel() ,saKeys)
				   ) {
				//记录操作用户没有权限日志
				LogAuthUtil.logAuthError(_oMetaViewData.getChannel(), saKeys);
				continue;
			}
			
			sOprKey = toAddOprKey();
			if ( ! user.isAdministrator() &&
					! m_oAuthServer.hasRight(user,getModuleRightObj(),sOprKey) && 
					 ! m_oAuthServer.hasRight(user,oChannel,sOprKey)
				) {
				//记录操作用户没有权限日志
				LogAuthUtil.logAuthError(oChannel, sOprKey);
				continue;
			}

			IDocumentTransmitor oTransmitor;
			// Modal 2 quotes, 3 mirrors and 4 copies the document. Any other modal passes both
			// rights checks but creates nothing.
			switch (modal) {
			case 2: // 引用
				this.m_oDocumentMgr.quoteTo(_oMetaViewData.getDocument(), _oMetaViewData.getChannel(), oChannel);
				break;
			case 3: // 镜像
				this.m_oDocumentMgr.mirrorTo(_oMetaViewData.getDocument(), _oMetaViewData.getChannel(), oChannel);
				break;
			case 4: // 复制
				oTransmitor = this.m_oDocumentTransmitorFactory.getTransmitor(_oMetaViewData.getDocument());
				oTransmitor.copy(_oMetaViewData.getChannel(), _oMetaViewData.getDocument(), oChannel);
				break;
			}
		}
		return jsonArray;
	}

	/**
	 * 以已有的其它发布记录生成key到ChnlDoc的映射
	 * 
	 * @param chnlDocs
	 *            已有的ChnlDoc集合
	 * @param oMetaViewData
	 * @return
	 */
	private Map<String ,ChnlDoc> createKeyforOldPulish(ChnlDocs chnlDocs,MetaViewData oMetaViewData){
		Map<String ,ChnlDoc> hOldChnlDoc = new HashMap<String ,ChnlDoc>( chnlDocs.size() );
		for (int i = 0, nSize = chnlDocs.size(); i < nSize; i++) {
			ChnlDoc  oChnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			if ( oChnlDoc != null) {
				String sKey  = makeChnlDocKey(oMetaViewData,oChnlDoc);
				hOldChnlDoc.put(sKey, oChnlDoc);
			}
		}
		return hOldChnlDoc;
	}
	
	
	/**
	 * 以前端传来的其它发布参数生成key到JSONObject的映射
	 */
	private Map<String ,JSONObject> createKeyforNewPulish(JSONArray jsonArray,MetaViewData metaViewData){
		// When two entries share a channel and modal, the later one in the array replaces the
		// earlier, since they produce the same key.
		Map<String ,JSONObject> hNewJsonObj = new HashMap<String ,JSONObject>(jsonArray.size());
		for (Object anOld_jsonarray : jsonArray) {
			JSONObject jsonObject = JSONObject.fromObject(anOld_jsonarray);
			int chnlId = Integer.parseInt(jsonObject.getString("CHNLID"));
			int modal = Integer.parseInt(jsonObject.getString("MODAL"));
			String key = makeChnlDocKey(metaViewData,chnlId,modal);
			hNewJsonObj.put(key, jsonObject);
		}
		return hNewJsonObj;
	}
	
	/**
	 * 生成ChnlDoc对应的key
	 * @param metaViewData
	 * @param oChnlDoc
	 * @return
	 */
	private String makeChnlDocKey(MetaViewData metaViewData, ChnlDoc oChnlDoc) {
		// The key is "metaDataId.channelId.modal". For example, data 15 in channel 7 with modal 2
		// gives "15.7.2", so old and new entries match only when channel and modal are the same.
		return metaViewData.getMetaDataId() + "." + oChnlDoc.getChannelId() + "." + oChnlDoc.getModal();
	}

	/**
	 * 生成JsonObject<br>
	 * 前台传递的値对应的key
	 * @param metaViewData
	 * @param channelId
	 * @param modalId
	 * @return
	 */
	private String makeChnlDocKey(MetaViewData metaViewData, int channelId , int modalId ){		
		return metaViewData.getMetaDataId() + "." + channelId + "." + modalId;
	}
	
	
	/**
	 * 处理相关新闻
	 * @param oCurrChnlDoc
	 * @param _oMethodContext
	 * @throws WCMException
	 */
	protected List<CMSObj> dowithDocRelNews(MetaViewData oCurrChnlDoc, MethodContext _oMethodContext) throws WCMException {
		if( !_oMethodContext.containsParameter("DocRelNews") ) return null;		
		String sJSONText = (String) _oMethodContext.getValue("DocRelNews");
		List<CMSObj> pRelations = JSONToCMSObj.makeCMSOjbsList (sJSONText, Relation.createNewInstance());
		this.m_oRelationMgr.saveRelations(oCurrChnlDoc.getDocument(), pRelations);
		return pRelations;
	}

}
