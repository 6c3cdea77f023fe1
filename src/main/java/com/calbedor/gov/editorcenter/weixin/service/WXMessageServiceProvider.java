/*
 * Serves the editor center's WeChat message actions: grouping documents into a message, adding or
 * removing its documents, moving it through the flow statuses (send to audit or sign, send back,
 * publish), phone preview, the recycle bin, scheduled publishing and list queries. A typical
 * mutating action reads its parameters from the MethodContext, loads the message and channel,
 * derives an operation key such as "weixin.daibian.modify" from the message's current flow status,
 * and checks it with validateRight. It then acts through the message manager or the WeChat bridge
 * and writes both a metadata log (addMetaDataLog) and an operation log (SimpleLogServer). The same
 * key drives the rights check and the metadata log, so changing a key changes both. The
 * collaborating managers are instance fields obtained once from DreamFactory, while the login user
 * is fetched from ContextHelper on each call.
 */
package com.calbedor.gov.editorcenter.weixin.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightEditorCenterObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wechat.service.WXConstants;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.gov.common.log.MetaDataLogMgr;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.gov.editorcenter.weixin.IWechatBridge;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessage;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContent;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContents;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessages;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WXMessageServiceProvider implements ISelfDefinedServiceProvider {
    private static Logger logger = Logger.getLogger(WXMessageServiceProvider.class);

    /**
     * Separator for the id lists split in addDocsToMessage and publish; availableDocId splits on
     * its own literal comma.
     */
    private static final String SEPARATE_COMMA = ",";

    /**
     * Request parameter names read from the MethodContext; some methods also use the literal
     * "CHANNELID" or "time" instead of these constants.
     */
    private static final String PARAM_MESSAGE_CONTENT_IDS = "MESSAGECONTENTIDS";

    private static final String PARAM_MESSAGE_ID = "MESSAGEID";
    
    private static final String PARAM_MESSAGE_IDS = "MESSAGEIDS";
    
	private static final String PARAM_DOC_IDS = "DOCIDS";
	
	private static final String PARAM_DOC_ID = "DOCID";

	
    private static final String PARAM_CHANNEL_ID = "CHANNELID";

    private static final String PARAM_SITE_ID = "SITEID";
    
    private static final String PARAM_MSGTYPE = "MSGTYPE";
    
    private static final String PARAM_OPINION = "OPINION";

    private static final String PARAM_USER_ID = "USERID";
    
    private static final String PARAM_TIME = "TIME";
    
    private static final String PARAM_NODE = "NODE"; 

    private static final String PARAM_MESSAGETYPE = "MessageType";

    //关联或依赖的对象:
    private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

    /**
     * Persists message contents and status changes, supplies content ordering, saves schedule
     * times, builds card news and runs the list queries.
     */
    private IWXMessageMgr m_oWXMessageMrg = (IWXMessageMgr) DreamFactory.createObjectById("IWXMessageMgr");

    /**
     * Resolves which MetaView a channel or site uses, for document loading and for the query table
     * name.
     */
    private IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

    private MetaDataLogMgr m_oMetaDataLogMgr = (MetaDataLogMgr) DreamFactory.createObjectById("MetaDataLogMgr");

    /**
     * Talks to WeChat itself: phone previews and publishing a message.
     */
    private IWechatBridge m_WeChatBridge = (IWechatBridge) DreamFactory.createObjectById("IWechatBridge");
    
    // 从消息素材中移除素材
    public ApiResult removeDocsFromMessage(MethodContext methodContext) throws Exception {
    	// Removes contents one by one, checking the modify right of each content's parent message
    	// before removing it. A failed check or an invalid status throws mid-loop, so contents
    	// removed in earlier iterations stay removed.
    	User user = ContextHelper.getLoginUser();
    	
    	// 获取参数
    	String nMessageContentIds = methodContext.getValue(PARAM_MESSAGE_CONTENT_IDS);
    	// 根据id获取消息素材对象列表
    	WXMessageContents oWXMessageContents = WXMessageContents.findByIds(user, nMessageContentIds);
    	
    	// The message and its key are cached across iterations, so consecutive contents of the
    	// same message reuse one lookup and one key derivation.
    	WXMessage oWXMessage = null;
    	String oprKey = null;

    	// 对消息素材进行遍历
    	for (int i = 0; i < oWXMessageContents.size(); i++) {
    		WXMessageContent oWXMessageContent = (WXMessageContent) oWXMessageContents.getAt(i);
    		// 判断消息对象是否为空，若为空，根据其所属消息ID进行获取
    		if (null == oWXMessage || oWXMessage.getId() != oWXMessageContent.getWxMessageId()) {
    			oWXMessage = WXMessage.findById(oWXMessageContent.getWxMessageId());
    			// Clearing the key when the message changes forces a new key to be derived from
    			// the new message's status.
    			oprKey = null;
    		}
    		
    		// 根据消息状态获取操作
    		if (null == oprKey) {
    			// Throws ParameterError unless the message is in the DAIBIAN, DAISHEN or DAIQIAN
    			// stage.
    			oprKey = getModifyOprKey(oWXMessage.getFlowStatus());
    		}
    		
    		// 根据操作校验权限
    		validateRight(oWXMessage, oprKey);
    		
    		// remove the media document from message
    		m_oWXMessageMrg.removeWXMessageContent(user, oWXMessageContent);
    	}
    	
    	// 添加视图日志
    	Channel oChannel = Channel.findById(oWXMessage.getNodeId());
    	// Logged once after the loop, against the last message processed and its key, not once per
    	// message.
    	addMetaDataLog(oChannel, oprKey, oWXMessage, I18NMessageProperties.get(
                "WXMessageServiceProvider.remove.documents.from.message"), "");
    	
    	// 添加系统日志
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
                LogUserUtil.getLogUser(), "移除微信素材", "移除了素材["
                        + CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][素材ID="
                        + oWXMessage.getId() + "]", oChannel.queryChnlNav());
    	return new ApiResult();
    }

	/**
	 * Only the three editable stages map to a modify key, e.g. a DAISHEN message gives
	 * "weixin.daishen.modify"; any other status throws ParameterError.
	 */
	private String getModifyOprKey(int nStatus) throws ParameterError {
		String oprKey = null;
		if (WXConstants.FlowStatus.DAIBIAN.matches(nStatus)) {
			oprKey = "weixin.daibian.modify";
		} else if (WXConstants.FlowStatus.DAISHEN.matches(nStatus)) {
			oprKey = "weixin.daishen.modify";
		} else if (WXConstants.FlowStatus.DAIQIAN.matches(nStatus)) {
			oprKey = "weixin.daiqian.modify";
		} else {
			throw new ParameterError(I18NMessageProperties.get("invalid.parameter"));
		}
		return oprKey;
	}
	
	// 往消息素材中添加素材
	public ApiResult addDocsToMessage(MethodContext methodContext) throws Exception {
    	// Loads the message, checks its modify right, validates the ids, then appends new content
    	// rows after the message's existing ones and saves them in one call.
    	User user = ContextHelper.getLoginUser();
    	    	
    	// 获取参数
    	int nMessageId = methodContext.getValue(PARAM_MESSAGE_ID, 0);

		String sDocIds = methodContext.getValue(PARAM_DOC_IDS);
		// Parses "12,15" into {12, 15}; the result is checked for null or empty below.
		int[] arrDocIds = CMyString.splitToInt(sDocIds, SEPARATE_COMMA);
		
		WXMessage oWXMessage = WXMessage.findById(nMessageId);
		// The key follows the message's current stage, so adding documents is only possible in
		// DAIBIAN, DAISHEN or DAIQIAN.
		String oprKey = getModifyOprKey(oWXMessage.getFlowStatus());
		// 根据操作校验权限
		validateRight(oWXMessage, oprKey);
        
		// 若消息ID不合法则抛出参数错误(素材ID列表同理)
         if (nMessageId <= 0 || null == arrDocIds || arrDocIds.length == 0) {
            throw new ParameterError(
                    I18NMessageProperties.get("WXMessageServiceProvider.parameter.error"));
        }

        // 构建消息素材列表
        List<WXMessageContent> aWXMsgContents = buildWXMessageContents(nMessageId, arrDocIds);
        // 保存消息素材列表
        m_oWXMessageMrg.saveWXMessageContents(user, aWXMsgContents);
        // 添加视图日志
        Channel oChannel = Channel.findById( oWXMessage.getNodeId());
        addMetaDataLog(oChannel, oprKey, oWXMessage, I18NMessageProperties.get(
                "WXMessageServiceProvider.add.documents.to.message"), "");
        // 添加系统日志
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
                LogUserUtil.getLogUser(), "添加微信素材", "添加了素材["
                        + CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][素材ID="
                        + oWXMessage.getId() + "]", oChannel.queryChnlNav());
        
        return new ApiResult();
    }
	
	//根据消息ID和素材ID数组来构建新的消息素材
	private List<WXMessageContent> buildWXMessageContents(int nMessageId, int[] arrDocIds) throws ParameterError, WCMException {
        // Builds unsaved content rows; nothing is persisted here, so a bad id discards the whole
        // batch.
        User user = ContextHelper.getLoginUser();
        List<WXMessageContent> aWXMsgContents = new ArrayList<WXMessageContent>();
        // 遍历素材ID，逐个创建其对应的对象到容器中
        int maxOrder = 0;
        for (int i = 0; i < arrDocIds.length; i++) {
            int nDocId = arrDocIds[i];
            // A non-positive id throws before any row reaches saveWXMessageContents.
            if (nDocId <= 0) {
                throw new ParameterError(
                        I18NMessageProperties.get("WXMessageServiceProvider.parameter.error"));
            }
            WXMessageContent oWXMessageContent = WXMessageContent.createNewInstance();
            oWXMessageContent.setWxMessageId(nMessageId);
            oWXMessageContent.setWxDocId(nDocId);

            // The lookup is skipped once a non-zero maximum is known. When the manager returns 0
            // (no existing rows), the lookup repeats for each id, but the orders still come out as
            // 1, 2, ...
            if(maxOrder == 0){
                maxOrder = m_oWXMessageMrg.getMaxOrderOfMessageContent(user, oWXMessageContent);
            }
            // Orders follow the existing maximum in request order. Example: existing max 3 with
            // ids [12, 15] gives orders 4 and 5.
            oWXMessageContent.setWxContentOrder(maxOrder + i + 1);
            aWXMsgContents.add(oWXMessageContent);
        }
        return aWXMsgContents;
    }
	
	
	public ApiResult saveMessage(MethodContext methodContext) throws ParameterError, WCMException {
		// Requires an existing channel and the "weixin.sucai.zuban" right on that channel. The
		// check is on the channel because the message may not exist yet.
		User oCurrUser = ContextHelper.getLoginUser();
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		Channel oChannel = Channel.findById(nChannelId);
		if (null == oChannel) {
			throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.invalid.channel", nChannelId));
		}
		
		String oprKey = "weixin.sucai.zuban";
		validateRight(oChannel, oprKey);
		
		return saveWXMessage(methodContext);
	}


	//保存微信信息的消息素材组到数据库
	private ApiResult saveWXMessage(MethodContext methodContext) throws ParameterError, WCMException {
		// A MESSAGEID of 0 means a new message; a non-zero id must resolve to an existing message,
		// or ParameterError is thrown.
		WXMessage oWXMsg = null;
        User user = ContextHelper.getLoginUser();

		//若消息ID为空，则创建一个新的对象
		int messageId = methodContext.getValue(PARAM_MESSAGE_ID, 0);
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);

		String sDocIds = methodContext.getValue(PARAM_DOC_IDS);
		// The object loaded here is only used for the existence check and one log line;
		// saveCardNews reads the same parameters and loads the message again itself.
		if (messageId != 0) {
			oWXMsg = WXMessage.findById(messageId);
		} else {
			oWXMsg = WXMessage.createNewInstance();
		}
		
		//当找不到该消息时抛异常
		if (null == oWXMsg) {
			throw new ParameterError(I18NMessageProperties.get(
					"WXDocumentServiceProvider.invalid.previewMessage.message", messageId));
		}
		
		//保存图文信息，得消息ID
		int nMessageId = saveCardNews(methodContext);
		ApiResult apiResult = new ApiResult(I18NMessageProperties.get(
				"WXMessageServiceProvider.saveMessage"));

		// saveCardNews returns 0 when the manager saved nothing. That result is reported as
		// unsuccessful, and no logs are written.
		if(nMessageId != 0){
			// 添加素材的时候需要记录日志
			WXMessageContents wxMsgContents = getWxMessageContents(nMessageId);
			// The channel and message are reloaded by id so the logs carry the saved message's
			// title and id.
			Channel oChannel = Channel.findById(nChannelId);
			WXMessage oWXMessage = WXMessage.findById(nMessageId);
			addMetaDataLog(oChannel, "weixin.sucai.zuban", oWXMessage, I18NMessageProperties.get("WXMessageServiceProvider.saveMessage"), "");
			// The log wording depends on whether the request named an existing message (documents
			// added) or created one (grouping).
			if(messageId != 0) {
					SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
							LogUserUtil.getLogUser(), "添加微信素材", "将素材" + getDocNamesFromMsg(wxMsgContents) + "[素材IDs=" + sDocIds + "]添加到微信信息["
									+ CMyString.showNull(oWXMessage.getMessageTitle()) + "][信息ID="
									+ oWXMsg.getId() + "]", oChannel.queryChnlNav());
			}else {
					SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
							LogUserUtil.getLogUser(), "微信组版", "将素材" + getDocNamesFromMsg(wxMsgContents) + "[素材IDs=" + sDocIds + "]组版到微信信息["
									+ CMyString.showNull(oWXMessage.getMessageTitle()) + "][信息ID="
									+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
			}
			// The response carries every content row of the message, not only those added by this
			// request.
			apiResult.data(wxMsgContents);
		}else{
			apiResult.setIsSuccess(false);
		}
		return apiResult;	
	}

	/**
	 * Joins document titles as "[A],[B]", skipping ids whose document no longer exists. Example:
	 * titles A and B build "[A],[B]," and the trailing comma is cut.
	 */
	private String getDocNamesFromMsg(WXMessageContents wxMsgContents) throws WCMException {

		if(wxMsgContents != null && wxMsgContents.size()>0){
			String docNames = "";
			for (int i = 0; i < wxMsgContents.size(); i++) {
				int id = ((WXMessageContent)wxMsgContents.getAt(i)).getWxDocId();
				Document wxDocument = Document.findById(id);
				if (wxDocument != null){
					docNames += "["+wxDocument.getTitle()+"],";
				}
			}
			// 没有找到任何素材时不截取末尾逗号
			if (docNames.isEmpty()) {
				return docNames;
			}
			// Safe to cut one character here because the string is non-empty and every appended
			// entry ends with a comma.
			return docNames.substring(0, docNames.length()-1);	
		}else{
			return "";
		}	
	}
	/*************微信消息审核********************/
	
	
	public ApiResult sendToAudit(MethodContext methodContext) throws AuthError, ParameterError, WCMException {
		// Delegates with a fixed target status; getSendToSignOperType decides from it and the
		// current status whether the move is allowed.
		return changeMessageStatus(methodContext, 18, I18NMessageProperties.get("WXMessageServiceProvider.sendToAudit"));
	}
	
	public ApiResult sendToSign(MethodContext methodContext) throws AuthError, ParameterError, WCMException {
		// Same path as sendToAudit with a different target status, which selects the DAIQIAN
		// branch of getSendToSignOperType.
		return changeMessageStatus(methodContext, 16, I18NMessageProperties.get("WXMessageServiceProvider.sendToSign"));
	}
	
	private ApiResult changeMessageStatus(MethodContext _oMethodContext, int _newStatus, String _sTitle) 
	throws AuthError, ParameterError, WCMException {
		// For each message in MESSAGEIDS: derive the key from current and target status, check the
		// right, change the status, then log. Any failure throws and stops the loop, and messages
		// earlier in the list keep their new status.
		User oCurrUser = ContextHelper.getLoginUser();
		int nChannelId = _oMethodContext.getValue(PARAM_CHANNEL_ID, 0);
		String nMessageIds = _oMethodContext.getValue(PARAM_MESSAGE_IDS);
		String nOpinion = _oMethodContext.getValue(PARAM_OPINION);
		
		Channel oChannel = Channel.findById(nChannelId);
		
		WXMessages oWXMsgs = WXMessages.findByIds(oCurrUser, nMessageIds);
		
		for (int i = 0; i < oWXMsgs.size(); i++) {
			WXMessage oWXMessage = (WXMessage)oWXMsgs.getAt(i);
			int nStatus = oWXMessage.getFlowStatus();
			
			// Throws ParameterError when the current status cannot move to the target.
			String oprKey = getSendToSignOperType(nStatus, _newStatus);
			
			validateRight(oWXMessage, oprKey);
			
			m_oWXMessageMrg.changeStatus(oWXMessage, _newStatus);
			
			addMetaDataLog(oChannel, oprKey, oWXMessage, _sTitle, nOpinion);
			// The operation log text is chosen by whether the target status matches DAIQIAN.
			if (WXConstants.FlowStatus.DAIQIAN.matches(_newStatus)) {
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), "微信送签", "将信息["
								+ CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][信息ID="
								+ oWXMessage.getId() + "]"+"送签", oChannel.queryChnlNav());
			} else {
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), "微信送审", "将信息["
								+ CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][信息ID="
								+ oWXMessage.getId() + "]"+"送审", oChannel.queryChnlNav());
			}
		}
		return new ApiResult(_sTitle);
	}

	/**
	 * Allowed moves: to DAIQIAN from DAISHEN or DAIBIAN, and to DAISHEN only from DAIBIAN.
	 * Example: current DAIBIAN, target DAIQIAN gives "weixin.daibian.songqian". The error message
	 * reflects the target: sendToSign for DAIQIAN, sendToAudit otherwise.
	 */
	private String getSendToSignOperType(int nStatus, int newStatus) throws ParameterError {
		String sOprKey = null;
		if (WXConstants.FlowStatus.DAIQIAN.matches(newStatus)) {
			if (WXConstants.FlowStatus.DAISHEN.matches(nStatus)) {
				sOprKey = "weixin.daishen.songqian";
			} else if (WXConstants.FlowStatus.DAIBIAN.matches(nStatus)) {
				sOprKey = "weixin.daibian.songqian";
			} else {
				throw new ParameterError(I18NMessageProperties.get(
						"WXMessageServiceProvider.invalid.message.sendToSign"));
			}
		} else {
			if (WXConstants.FlowStatus.DAISHEN.matches(newStatus)
					&& WXConstants.FlowStatus.DAIBIAN.matches(nStatus)) {
				sOprKey = "weixin.daibian.songshen";
			} else {
				throw new ParameterError(I18NMessageProperties.get(
						"WXMessageServiceProvider.invalid.message.sendToAudit"));
			}
		}
		return sOprKey;
	}
    
    
    public ApiResult previewMaterialOnMobile(MethodContext methodContext) throws Exception {
    	// USERID names the user whose WeChat account receives the preview; it need not be the
    	// login user.
    	int channelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
    	int nDocId = methodContext.getValue(PARAM_DOC_ID, 0);
    	int nUserId = methodContext.getValue(PARAM_USER_ID, 0);
    	
    	//sWXName微信号，若用户没有设置则抛出异常
    	User oUser = User.findById(nUserId);
		// A missing user is treated like a user with an empty WeChat name and rejected the same
		// way.
		String sWXName = oUser == null ? "" : oUser.getWxname();
		if (CMyString.isEmpty(sWXName)) {
			throw new ParameterError(I18NMessageProperties.get(
					"user.has.no.wxname"));
		}
    	Channel oChnl = Channel.findById(channelId);
    	if (null == oChnl) {
			throw new ParameterError(I18NMessageProperties.get(
					"WXMessageServiceProvider.invalid.channel", channelId));
		}
    	
    	//先判断该用户有没有预览的权限
    	User user = ContextHelper.getLoginUser();

		// Preview of a single document is checked against the channel's site with a fixed key, not
		// against the channel.
		String oprKey = getPreviewSucaiOprKey();
		WebSite oSite = oChnl.getSite();
		validateRight(oSite, oprKey);
		m_WeChatBridge.previewSucai(oChnl, nDocId, sWXName);
		return new ApiResult();
	}
    
    
    public ApiResult previewMessage(MethodContext methodContext) throws Exception {
    	// Pushes a saved message to a user's phone. The rights key depends on the message's flow
    	// status, and logs are written only when the bridge reports success.
    	User oCurrUser = ContextHelper.getLoginUser();
		int channelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		int MessageId = methodContext.getValue(PARAM_MESSAGE_ID, 0);
		int nUserId = methodContext.getValue(PARAM_USER_ID, 0);
		
		//sWXName微信号，若用户没有设置则抛出异常
    	User oUser = User.findById(nUserId);
		String sWXName = oUser == null ? "" : oUser.getWxname();
		if (CMyString.isEmpty(sWXName)) {
			throw new ParameterError(I18NMessageProperties.get("user.has.no.wxname"));
		}
		WXMessage oWXMessage = WXMessage.findById(MessageId);
		
		
		if (null == oWXMessage) {
			throw new ParameterError(I18NMessageProperties.get(
					"WXDocumentServiceProvider.invalid.previewMessage.message", MessageId));
		}
		
		// 获取消息类型，仅支持mpnews(微信编辑器的图文消息素材)
		String MsgType = oWXMessage.getMessageType();
		// The message type is written back into the context before the type check, so it is set
		// even when the check fails.
		methodContext.setValue("MsgType", MsgType);
		// Only "mpnews" messages can be previewed; any other type, including null, throws
		// WCMException.
		if (!"mpnews".equals (MsgType)) {
			throw new WCMException(I18NMessageProperties.get(
					"WXDocumentServiceProvider.invalid.previewMessage.message.msgtype"));
		}
		
		//先判断该用户有没有预览的权限
		Channel oChannel = Channel.findById(channelId);
		String oprKey = getPreviewOprKey(oWXMessage);
		validateRight(oWXMessage, oprKey);
		ApiResult result = m_WeChatBridge.preview(oWXMessage, sWXName);
		// A failed bridge result is returned to the caller unchanged and nothing is logged.
		if (result.getIsSuccess()) {
			addMetaDataLog(oChannel, oprKey, oWXMessage, I18NMessageProperties.get(
					"WXMessageServiceProvider.message.preview"), "");
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), "微信手机端预览", "预览了信息["
							+ CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][信息ID="
							+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
		}

		return result;
    }
    

	/**
	 * Publishes each id independently. Bridge failures are collected as type-5 Reports and mark
	 * the overall result unsuccessful, but the loop continues. An exception from any id propagates
	 * and skips the remaining ids.
	 */
	public ApiResult publish(MethodContext methodContext) throws Throwable {
		User oUser = ContextHelper.getLoginUser();
		String sMessageIds = methodContext.getValue(PARAM_MESSAGE_IDS);
		String sOpinion = methodContext.getValue(PARAM_OPINION);
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		// An id list such as "4,9" gives {4, 9}; each element drives one call to the private
		// publish.
		int[] aTempIds = CMyString.splitToInt(sMessageIds, SEPARATE_COMMA);
		
		ApiResult apiResult = new ApiResult();
		List<Report> data = null;
		for (int nMessageId : aTempIds) {
			ApiResult oResult = publish(nMessageId, nChannelId, sOpinion);
			if (!oResult.getIsSuccess()) {
				apiResult.setIsSuccess(false);
				apiResult.setMsg("发布失败");
				// Created lazily so the response carries no data at all when every publish
				// succeeds.
				if (null == data) data = new ArrayList<Report>();
				Report oReport = new Report(oResult.getMsg());
				oReport.setType(5);
				data.add(oReport);
			}
		}
		if (null != data) {
			apiResult.setData(data);
		}
		return apiResult;
	}
	
	/**
	 * The key is the message's stage plus ".publish", so only the four stages known to toOprType
	 * can be published.
	 */
	private ApiResult publish(int nMessageId, int nChannelId, String sOpinion) throws Throwable {
		Channel oChannel = Channel.findById(nChannelId);
		WXMessage oWXMessage = WXMessage.findById(nMessageId);
		if (null == oWXMessage) 
			throw new WCMException("指定的信息不存在！[ID=" + nMessageId + "]");
		String oprKey = toPublishOprKey(oWXMessage.getFlowStatus());
		validateRight(oWXMessage, oprKey);

		ApiResult oResult = m_WeChatBridge.publish(oWXMessage);
		if (oResult.getIsSuccess()) { //上传素材成功后
			// The flow status changes only after the bridge reports success; it is set to the
			// first value of the document YIQIANFA status.
			m_oWXMessageMrg.changeStatus(oWXMessage, DocumentConstants.DocStatusEnum.YIQIANFA.value[0]);
			addMetaDataLog(oChannel, oprKey, oWXMessage, I18NMessageProperties.get(
					"WXMessageServiceProvider.message.publish"), sOpinion);
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), "微信签发", "签发了信息["
							+ CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][信息ID="
							+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
		}
		return oResult;
	}

    private String getPreviewSucaiOprKey() throws ParameterError {
    	// Fixed key, independent of any message status.
    	return "weixin.sucai.preview";
    }
    
    private String getPreviewOprKey(WXMessage oWXMessage) throws ParameterError {
    	// 根据消息状态确定预览操作
    	int nStatus = oWXMessage.getFlowStatus();
		String sOprKey = null;
		// Status 1 and 2 both map to the daibian preview key; 10, 16 and 18 map to the yifa,
		// daiqian and daishen keys. Any other status throws ParameterError.
		switch (nStatus) {
	    	case 1:
	    		sOprKey = "weixin.daibian.preview";
	    		break;
	    	case 2:
	    		sOprKey = "weixin.daibian.preview";
	    		break;
	    	case 10:
	    		sOprKey = "weixin.yifa.preview";
	    		break;
	    	case 16:
	    		sOprKey = "weixin.daiqian.preview";
	    		break;
	    	case 18:
	    		sOprKey = "weixin.daishen.preview";
	    		break;
	    	default:
	    		throw new ParameterError(I18NMessageProperties.get(
				"WXDocumentServiceProvider.invalid.previewMessage.message.status"));
		}
		return sOprKey;
    }
    
    // 以消息ID为查询条件，获取消息素材对象列表
    private WXMessageContents getWxMessageContents(int nMessageId) throws WCMException {
        // Selects every content row of one message; the message id is bound as the single search
        // value.
        WCMFilter oFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXMESSAGEID = ?", "", "");
        oFilter.addSearchValues(nMessageId);
        return WXMessageContents.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
    }

    /**
     * 频道对象转换成对应的公共号id
     */
    private String channelToWxId(Channel oChannel) throws WCMException{
		// An empty string is returned when no account is bound to the channel's site and channel
		// pair.
		GovWxAccount wexAccount =  GovWxAccount.findWxAccount(oChannel.getSiteId(), oChannel.getId());
		return wexAccount == null ? "":wexAccount.getWxId();
	}
	
	private int saveCardNews(MethodContext methodContext) throws ParameterError, WCMException{
		
		// 从上下文中解析素材ID字符串
		String nDocIds = methodContext.getValue(PARAM_DOC_IDS);
		String MsgType = methodContext.getValue(PARAM_MSGTYPE);

		// 从上下文解析信息所属栏目及其ID，由ID获取栏目对象，并将栏目对象转换为公众号ID
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		int nInfoObjectId = methodContext.getValue(PARAM_MESSAGE_ID, 0);
		// 根据ID获取栏目实例
		Channel oChannel = Channel.findById(nChannelId);
		// 转换为公众号ID
		String WxId = channelToWxId(oChannel);
		
		// 获取可用的素材ID列表
		List<Integer> aAvailableDocId = availableDocId(nDocIds, oChannel);
		
		// A fresh instance is replaced by the stored message when MESSAGEID is given. The node id
		// and type are overwritten in both cases.
		WXMessage oWXMessage = WXMessage.createNewInstance();
		if (0 != nInfoObjectId ) {
			// 若消息ID不为0，获取消息对象
			oWXMessage = WXMessage.findById(nInfoObjectId);
			// 若消息对象为空，抛出异常
			if (null == oWXMessage) {
				throw new ParameterError(I18NMessageProperties
						.get("WXMessageServiceProvider.fail.find.message", nInfoObjectId));
			}
		}
		
		oWXMessage.setNodeId(nChannelId);
		oWXMessage.setMessageType(MsgType);
		
		// The manager returns the saved message id; saveWXMessage treats 0 as failure.
		int nMessageId = m_oWXMessageMrg.saveCardNews(WxId, oWXMessage, aAvailableDocId);
		return nMessageId;
	}
    

    public ApiResult erase(MethodContext methodContext) throws ParameterError, WCMException {

        // Permanently deletes messages. For each one it verifies the message and channel, checks
        // the recycle-bin erase right, deletes the content rows and then the message, and logs. An
        // error stops the loop with earlier messages already gone.
        User oUser = ContextHelper.getLoginUser();
        String nInfoObjectIds = methodContext.getValue(PARAM_MESSAGE_IDS);
        int nChannelId = methodContext.getValue("CHANNELID", 0);
        WXMessages wxMsgs = WXMessages.findByIds(oUser, nInfoObjectIds);
        for (int i = 0; i < wxMsgs.size(); i++) {
            // Each message is reloaded by id and re-checked for null before use.
            WXMessage oWXMessage = WXMessage.findById(wxMsgs.getIdAt(i));
            Channel oChannel = Channel.findById(nChannelId);
            if(null == oWXMessage){
                throw new ParameterError(I18NMessageProperties
                        .get("WXMessageServiceProvider.fail.find.message", wxMsgs.getIdAt(i)));
            }
            if (null == oChannel) {
                throw new ParameterError(I18NMessageProperties.get(
                        "WXMessageServiceProvider.invalid.channel", nChannelId));
            }
            String oprKey = "weixin.recyclebin.erasewxmsg";
            
            validateRight(oWXMessage, oprKey);
            
            WCMFilter oFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXMESSAGEID = ?", "", "");
            oFilter.addSearchValues(oWXMessage.getId());
            WXMessageContents oWXMessageContents = WXMessageContents.openWCMObjs(
                    oUser, oFilter);
            
            // Content rows are removed before their message, so no row is left pointing at a
            // deleted message.
            oWXMessageContents.removeAll(true);
            
            oWXMessage.delete(oUser);

		// Logging runs after deletion and relies on the id and title still held by the in-memory
		// object.
		addMetaDataLog(oChannel, "weixin.recyclebin.erasewxmsg", oWXMessage, I18NMessageProperties.get("WXMessageServiceProvider.erase"), "");
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(), "彻底删除微信","彻底删除信息[" + CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][信息ID="
					+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
		}
		return new ApiResult().data(I18NMessageProperties.get("WXMessageServiceProvider.erase"));
	}
	
	public ApiResult remove(MethodContext methodContext) throws Throwable {
		// Moves messages to the recycle bin by negating their flow status. The key comes from
		// toRemoveOprKey, so only the four stages known to toOprType can be removed.
		User oUser = ContextHelper.getLoginUser();
		String nInfoObjectIds = methodContext.getValue(PARAM_MESSAGE_IDS);
		int nChannelId = methodContext.getValue("CHANNELID", 0);
		WXMessages wxMsgs = WXMessages.findByIds(oUser, nInfoObjectIds);
		for (int i = 0; i < wxMsgs.size(); i++) {
			WXMessage oWXMessage = WXMessage.findById(wxMsgs.getIdAt(i));
			Channel oChannel = Channel.findById(nChannelId);
			if(null == oWXMessage){
				throw new ParameterError(I18NMessageProperties
						.get("WXMessageServiceProvider.fail.find.message", wxMsgs.getIdAt(i)));
			}
			if (null == oChannel) {
				throw new ParameterError(I18NMessageProperties.get(
						"WXMessageServiceProvider.invalid.channel", nChannelId));
			}

			String oprKey = toRemoveOprKey(oWXMessage.getFlowStatus());
			validateRight(oWXMessage, oprKey);
			int nStatus = oWXMessage.getFlowStatus();
			// Example: status 2 becomes -2; restore negates it back to 2.
			oWXMessage.setFlowStatus(-nStatus);
			oWXMessage.save(oUser);

			addMetaDataLog(oChannel, oprKey, oWXMessage, I18NMessageProperties.get("WXMessageServiceProvider.remove"), "");
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), "删除微信组版信息","删除了组版信息[" + CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][组版信息ID="
							+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
		}
		return new ApiResult().data(I18NMessageProperties.get("WXMessageServiceProvider.remove"));
	}

    private List<Integer> availableDocId(String DocIds, Channel oChannel)
            throws ParameterError, WCMException {
        // Splits the comma list and checks each id before any message is saved.
        String[] sDocIds = CMyString.split(DocIds, ",");
        List<Integer> aAvailableDocIds = new ArrayList<Integer>();
        for (String sStr : sDocIds) {
            // An empty segment fails the whole list, with the full id string in the message.
            if (CMyString.isEmpty(sStr)) {
                throw new ParameterError(I18NMessageProperties.get(
                        "WXMessageServiceProvider.invalid.parameter", DocIds));
            }
            // A non-numeric segment throws NumberFormatException from parseInt rather than
            // ParameterError.
            int nDocId = Integer.parseInt(sStr);
            // 根据素材ID，构建栏目对应的VIEW引擎
            MetaViewData oDoc = makeViewData(nDocId, oChannel);
            if (null == oDoc) {
                throw new ParameterError(I18NMessageProperties.get(
                        "WXMessageServiceProvider.fail.find.document", nDocId));
            }
            aAvailableDocIds.add(nDocId);
        }
        return aAvailableDocIds;
    }

    /**
     * The view id comes from system config key WEXIN_DOC_VIEW_ID, with "0" as the default when it
     * is unset; a view that cannot be found throws ParameterError.
     */
    private MetaView getWeChatView() throws ParameterError, WCMException {
        // 公众号对应的VIEW的ID，如果视图不存在的话，抛出异常
        int nWechatDocViewId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue(
                "WEXIN_DOC_VIEW_ID", "0"));
        MetaView oWeChatDocView = MetaView.findById(nWechatDocViewId);
        if (null == oWeChatDocView) {
            throw new ParameterError(
                    I18NMessageProperties.get("WXMessageServiceProvider.fail.find.MetaView"));
        }
        return oWeChatDocView;
    }
    
    /**
     * 根据栏目所套用的视图加载指定ID的元数据
     */
	private MetaViewData makeViewData(int nMetaDataId, Channel oHostChnl) throws ParameterError, WCMException {
        // 根据关联的发布源,获取该发布源所套用到的视图对象
        MetaView oView = m_oEmployerMgr.getViewOfEmployer(oHostChnl);
        if (null == oView) {
            throw new ParameterError(I18NMessageProperties
                    .get("WXMessageServiceProvider.invalid.channel.view", oHostChnl));
        }

        MetaViewData oViewData = new MetaViewData(oView);
        // Loads the record with all fields ("*") through the channel's view.
        oViewData.loadById(nMetaDataId, "*");
        return oViewData;
    }

    public MetaDataLog addMetaDataLog(Channel oCurrChannel, String sOprKey,
			WXMessage oWXMessage, String sTitle, String sOpinion) throws WCMException {
		// The log entry is keyed on the message id and stamped with the current user and time;
		// title and opinion are stored as given.
		User oCurrUser = ContextHelper.getLoginUser();
		return m_oMetaDataLogMgr.buildMetaDataLog(oCurrUser, CMyDateTime.now(), oWXMessage.getId(), sTitle, sOprKey, sOpinion);
	}
	
	public ApiResult restore(MethodContext methodContext) throws AuthError, ParameterError, WCMException {
		// Undoes remove for each message under the recycle-bin restore right, with the same
		// per-message checks as erase.
		User oUser = ContextHelper.getLoginUser();
		String sMessageIds = methodContext.getValue(PARAM_MESSAGE_IDS);
		int nChannelId = methodContext.getValue("CHANNELID", 0);
		WXMessages wxMsgs = WXMessages.findByIds(oUser, sMessageIds);
		for (int i = 0; i < wxMsgs.size(); i++) {
			WXMessage oWXMessage = WXMessage.findById(wxMsgs.getIdAt(i));
			Channel oChannel = Channel.findById(nChannelId);
			if(null == oWXMessage){
				throw new ParameterError(I18NMessageProperties
						.get("WXMessageServiceProvider.fail.find.message", wxMsgs.getIdAt(i)));
			}
			if (null == oChannel) {
				throw new ParameterError(I18NMessageProperties.get(
						"WXMessageServiceProvider.invalid.channel", nChannelId));
			}
			String oprKey = "weixin.recyclebin.restorewxmsg";
			validateRight(oWXMessage, oprKey);
			
			// Negating again reverses remove, e.g. -2 back to 2.
			restore(oWXMessage,oUser);
			
			addMetaDataLog(oChannel, "weixin.recyclebin.restorewxmsg", oWXMessage,
					I18NMessageProperties.get("WXMessageServiceProvider.restore"), "");
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), "还原微信消息", "还原了消息[" + CMyString.showNull(oWXMessage.getMessageTitle(), "") + "][消息ID="
							+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
		}
		return new ApiResult(I18NMessageProperties.get("WXMessageServiceProvider.restore"));
	}
	
	protected void restore(WXMessage wxMsg, User oUser) throws WCMException{
		// Uses update, where remove uses save, to write the negated status.
		int nStatus = wxMsg.getFlowStatus();
		wxMsg.setFlowStatus(-nStatus);
		wxMsg.update(oUser);
	}
	
	/**
	 * 打回到待编(NODE=1)或待审(NODE=2)
	 */
	public ApiResult untread(MethodContext methodContext) throws WCMException, ParameterError {
		// NODE selects the target: 1 sends messages back to the local daibian value, 2 to the
		// local daishen value; other values throw before any message is read.
		User oUser = ContextHelper.getLoginUser();
		int nNode = methodContext.getValue(PARAM_NODE, 0);
		if (nNode < 1 || nNode > 2) {
			throw new ParameterError(I18NMessageProperties.get(
					"WXMessageServiceProvider.invalid.channel.message"));
		}
		String sOpinion = methodContext.getValue(PARAM_OPINION);
		String sMessageIds = methodContext.getValue(PARAM_MESSAGE_IDS);
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		WXMessages wxMsgs = WXMessages.findByIds(oUser, sMessageIds);
		// Target status values assigned for NODE 1 and NODE 2.
		int daibian=1,daishen=18;
		for (int i = 0; i < wxMsgs.size(); i++) {
			WXMessage oWXMessage = WXMessage.findById(wxMsgs.getIdAt(i));
			Channel oChannel = Channel.findById(nChannelId);
			int nStatus = oWXMessage.getFlowStatus();
			// Only DAISHEN or DAIQIAN messages can be sent back; getUntreadOprKey throws for any
			// other status.
			String sOperKey = getUntreadOprKey(nStatus);
			
			// A message whose status equals the daishen value cannot be sent back to that same
			// value.
			if(nStatus == daishen){
				if (nNode == 2) {
					throw new ParameterError(I18NMessageProperties.get(
							"WXMessageServiceProvider.fail.untread.message.status", "打回"));
				}

			}
			String oprKey = getUntreadOprKey(nStatus);
			validateRight(oWXMessage, oprKey);
			if (1 == nNode) {
				// The metadata log is written before the status change, so it is recorded even if
				// untreadStatus skips the update.
				addMetaDataLog(oChannel, sOperKey, oWXMessage, "打回到待编", sOpinion);
				untreadStatus(oWXMessage, daibian, "打回到待编", oUser);
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), "微信打回到待编", "将信息["
								+ CMyString.showNull(oWXMessage.getMessageTitle(), "") + "]打回到待编状态[信息ID="
								+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
			}
			if (2 == nNode) {
				addMetaDataLog(oChannel, sOperKey, oWXMessage, "打回到待审", sOpinion);
				untreadStatus(oWXMessage, daishen, "打回到待审", oUser);
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), "微信打回到待审", "将信息["
								+ CMyString.showNull(oWXMessage.getMessageTitle(), "") + "]打回到待审状态[信息ID="
								+ oWXMessage.getId() + "]", oChannel.queryChnlNav());
			}
		}
		return new ApiResult("打回成功");
	}

	private String getUntreadOprKey(int nStatus) throws ParameterError {
		String oprKey = null;
		if (WXConstants.FlowStatus.DAISHEN.matches(nStatus)) {
			oprKey = "weixin.daishen.untread";
		} else if (WXConstants.FlowStatus.DAIQIAN.matches(nStatus)) {
			oprKey = "weixin.daiqian.untread";
		} else {
			throw new ParameterError(I18NMessageProperties.get(
					"WXMessageServiceProvider.fail.untread.message.status", "打回"));
		}
		return oprKey;
	}
	
	
	private void untreadStatus(WXMessage wxMessage, int nStatus, String title, User loginUser)
			throws WCMException {
		// Does nothing for a null message or one already at the target status.
		if (wxMessage == null) {
			return;
		}
		// 若消息的状态和其即将转变的状态相同，不做处理
		if (wxMessage.getFlowStatus() == nStatus) {
			return;
		}
		// 判断用户是否有权限
		if (wxMessage.canEdit(loginUser)) {
			wxMessage.setFlowStatus(nStatus);
			wxMessage.update(loginUser);
		}
	}

    
    public ApiResult queryMessagesInDaibian(MethodContext methodContext) throws Exception {
		// Each stage query passes its FlowStatus and the matching rights prefix, e.g.
		// "weixin.daibian".
		return queryMessages(methodContext, WXConstants.FlowStatus.DAIBIAN, "weixin.daibian");
	}
	
	
	public ApiResult queryMessagesInDaishen(MethodContext methodContext) throws Exception {
		return queryMessages(methodContext, WXConstants.FlowStatus.DAISHEN, "weixin.daishen");
	}
	
	public ApiResult queryMessagesInDaiqian(MethodContext methodContext) throws Exception {
		return queryMessages(methodContext, WXConstants.FlowStatus.DAIQIAN, "weixin.daiqian");
	}
	
	public ApiResult queryMessagesInYiqianfa(MethodContext methodContext) throws Exception {
		// Published messages are filtered by both the YIQIANFA flow status and the PUBLISHED pub
		// status.
		return queryMessages(methodContext, WXConstants.FlowStatus.YIQIANFA, WXConstants.PubStatus.PUBLISHED, "weixin.yifa");
	}
    
	public ApiResult queryRecycleBin(MethodContext methodContext) throws Exception {
		return queryMessages(methodContext, WXConstants.FlowStatus.RECYCLEBIN, "weixin.recyclebin");
	}
	
	/**
	 * Defaults the pub status to NOTPUBLISHED, so the stage lists exclude published messages.
	 */
	public ApiResult queryMessages(MethodContext methodContext, WXConstants.FlowStatus flowStatus, String operType) throws Exception {
		return queryMessages(methodContext, flowStatus, WXConstants.PubStatus.NOTPUBLISHED, operType);
	}

	/**
	 * Lists messages for a channel or site filtered by flow and pub status, using the request's
	 * extra filter conditions on the metadata table.
	 */
	public ApiResult queryMessages(MethodContext methodContext, WXConstants.FlowStatus flowStatus, WXConstants.PubStatus pubStatus, String operType) throws Exception {

		User loginUser = ContextHelper.getLoginUser();

		Channel channel = Channel.findById(methodContext.getValue(PARAM_CHANNEL_ID, 0));
		WebSite webSite = WebSite.findById(methodContext.getValue(PARAM_SITE_ID, 0));
		// A valid CHANNELID takes precedence; otherwise the query runs against the site from
		// SITEID.
		BaseChannel siteOrChannel = channel == null ? webSite : channel;
		
		//检查权限
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), operType)
				&& !m_oAuthServer.hasRight(loginUser, siteOrChannel, operType)) {
			throw new AuthError(I18NMessageProperties.get("WXMessageServiceProvider.no.right.to.operate.message", loginUser.getName(), siteOrChannel.getName()));
		}
		
		MetaView view = m_oEmployerMgr.getViewOfEmployer(siteOrChannel);
		// Without a bound view the extra filter is built against WCMDOCUMENT.
		String metaTableName = view == null ? "WCMDOCUMENT" : view.getTrueTableName();

		// 根据上下文获取过滤条件
		WCMFilter metaDataFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, metaTableName);
		
		WXMessages oWXMessages = m_oWXMessageMrg.queryMessage(siteOrChannel, metaDataFilter, flowStatus, pubStatus);
		
		// These JSON flags apply to the serialization of the returned messages.
		WCMJSONHelper.setJSONSpecial("articles", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE.toString());
		return new ApiResult().data(oWXMessages);
	}
	
	public ApiResult findMessageById(MethodContext methodContext) throws Exception {
		// Shows one message's content rows a page at a time. The rights key follows the message's
		// stage, and only the channel right is checked, without the module-level right.
		User oLoginUser = ContextHelper.getLoginUser();
		//获取参数
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		Channel oChannel = Channel.findById(nChannelId);
		WXMessage msgDoc = WXMessage.findById(methodContext.getValue(PARAM_MESSAGE_ID, 0));
		WCMJSONHelper.setJSONSpecial("articles", Boolean.TRUE.toString());
		WXMessageContents objs = null;
		// Throws ParameterError for statuses outside the four known stages, such as recycled
		// messages.
		String sOprKey = toOprType(msgDoc.getFlowStatus());
		//权限处理
		if (!oLoginUser.isAdministrator() && !m_oAuthServer.hasRight(oLoginUser, oChannel, sOprKey)) {
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
    	WCMFilter messageFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXMessageId = ? ", "");
		// 设置参数
        messageFilter.addSearchValues(msgDoc.getId());
        objs = WXMessageContents.openWCMObjs(oLoginUser, messageFilter);
		// The page index from the request picks which page of content rows is returned.
		objs.setCurrPage(methodContext.getPageIndex());
		return new ApiResult().data(objs);
	}
	
	public ApiResult timedPublish(MethodContext methodContext) throws WCMException, ParameterError {
		//定时发布
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		int nMessageId = methodContext.getValue(PARAM_MESSAGE_ID, 0);
		CMyDateTime oTimedPublishDate = methodContext.getValue(PARAM_TIME, new CMyDateTime());
		Channel oChannel = Channel.findById(nChannelId);
		WXMessage oWXMessage = WXMessage.findById(nMessageId);
		if (null != oChannel && null != oWXMessage) {
			int nStatus = oWXMessage.getFlowStatus();
    		String oprType = toTimingPublishOprKey(nStatus);
			Report oReport = timingPublish(oChannel, oTimedPublishDate, oprType, oWXMessage, I18NMessageProperties.get(
					"WXMessageServiceProvider.timedpublish"));
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), "微信定时发布", "定时发布微信信息[ID= " + oWXMessage.getId() + "]" + "," + "时间为" + "["+oTimedPublishDate+"]", oChannel.getName());
			return new ApiResult().data(oReport);
		} else {
			throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.parameter.error"));
		}
	}
	
	public ApiResult cancelTimedPublish(MethodContext methodContext) throws ParameterError, WCMException {
		// Reads the schedule date from the lowercase key "time", not PARAM_TIME. Cancelling relies
		// on that date being null (isNull), which routes timingPublish into its cancel branches.
		User oLoginUser = ContextHelper.getLoginUser();
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		CMyDateTime oCancelDate = methodContext.getValue("time", new CMyDateTime());
		Channel oChannel = Channel.findById(nChannelId);
		if (null == oChannel) {
			throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.invalid.channel", nChannelId));
		}
		//接收所有选中素材
		String messageIds = methodContext.getValue(PARAM_MESSAGE_IDS);
		WXMessages objs = WXMessages.findByIds(oLoginUser, messageIds);
		WXMessage oWXmessage = null;
		String oprType = null;
		Report oReport;
		Reports oReports = new Reports("取消定时发布");
		for (int i = 0; i < objs.size(); i++) {
			//获得目标对象，并执行定时发布动作
			oWXmessage = (WXMessage)objs.getAt(i);
			// Every selected message goes through the same checks as scheduling; the first failure
			// throws and stops the remaining messages.
			if (null!= oWXmessage) {
				int nStatus = oWXmessage.getFlowStatus();
				oprType = toTimingPublishOprKey(nStatus);
				oReport = timingPublish(oChannel, oCancelDate, oprType, oWXmessage, "取消定时发布");
				oReports.addReport(oReport);
			}
		}
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(), "微信撤销定时发布", "撤销定时发布微信信息[ID= " + messageIds + "]", oChannel.getName());
		return new ApiResult().data(oReports);
	}
	
	private Report timingPublish(Channel oChannel, CMyDateTime oTimedPublishDate, String oprType, WXMessage oWXMessage, String sTitle) throws ParameterError, WCMException {
		// Order: reject a past date, reject status 10, validate the status, check the right, save
		// the schedule through the manager, log, then set the pub status and time on the message
		// and save. A null date cancels: pub status NOTPUBLISHED and pub time null. Otherwise the
		// status becomes TIMINGPUBLISHED with the new time.
		User oLoginUser = ContextHelper.getLoginUser();
		int nStatus = oWXMessage.getFlowStatus();
		String msgTitle = oWXMessage.getMessageTitle();
		Report oReport=new Report("");
		// A null date skips the past-date check, since null is the cancel request.
		if (!oTimedPublishDate.isNull() && oTimedPublishDate.compareTo(CMyDateTime.now()) < 0) {
			throw new ParameterError(I18NMessageProperties.get(
					"WXMessageServiceProvider.invalid.scheduletime"));
		}
		//限制已发布的不能定时发布
		if (nStatus == 10) {
			throw new ParameterError(I18NMessageProperties.get(
			"WXMessageServiceProvider.fail.timingpublish.status"));
		}
		
		//校验消息状态是否符合发布状态
		validateWxmessageStatus(oprType, nStatus, msgTitle);
		//校验定时发布的权限
		oprTypeTimedPublish(oWXMessage, oTimedPublishDate, oprType, oLoginUser, oChannel, msgTitle);
		
		//修改定时发布时间
		m_oWXMessageMrg.saveWXSchedulePublish(oWXMessage, oTimedPublishDate);
		
		//记录视图日志
		addMetaDataLog(oChannel, oprType, oWXMessage, sTitle, "");
		if (oTimedPublishDate.isNull()) {
			//撤销定时发布状态
			oWXMessage.setPubStatus(WXConstants.PubStatus.NOTPUBLISHED.value);
			oWXMessage.setMessagePubTime(null);
		} else {
			//更新定时发布状态
			oWXMessage.setPubStatus(WXConstants.PubStatus.TIMINGPUBLISHED.value);
			oWXMessage.setMessagePubTime(oTimedPublishDate);
		}
		//提交修改
		oWXMessage.save(oLoginUser);
		// The returned report holds only this detail text; the report type is left as constructed.
		String msg = I18NMessageProperties.get("WXMessageServiceProvider.timed.publish", msgTitle,sTitle);
		oReport.setRportDetail(msg);
		return oReport;
	}
	
	private ApiResult validateWxmessageStatus(String operType, int nStatus, String msgTitle) {
		// Only an operation type of exactly "weixin.daibian", "weixin.daishen" or "weixin.daiqian"
		// reaches a branch; any other type gives an empty report.
		Report oReport = new Report("");
		if (operType.equals("weixin.daibian")) {
			if (!WXConstants.FlowStatus.DAIBIAN.matches(nStatus)) {
				oReport.setType(5);
				oReport.setRportDetail(I18NMessageProperties.get(
				"WXMessageServiceProvider.unexited.status", msgTitle,"待编"));
			}
		} else if (operType.equals("weixin.daishen")) {
			if (WXConstants.FlowStatus.DAISHEN.matches(nStatus)) {
				oReport.setType(5);
				oReport.setRportDetail(I18NMessageProperties.get(
				"WXMessageServiceProvider.unexited.status", msgTitle,"待审"));
			}
		} else if (operType.equals("weixin.daiqian")) {
			if (WXConstants.FlowStatus.DAIQIAN.matches(nStatus)) {
				oReport.setType(5);
				oReport.setRportDetail(I18NMessageProperties.get(
				"WXMessageServiceProvider.unexited.status", msgTitle,"待签"));
			}
		}
		return new ApiResult().data(oReport);
	}
	
	private ApiResult oprTypeTimedPublish(WXMessage oWXMessage, CMyDateTime oTimedPublishDate, String oprType, User oLoginUser, Channel oChannel, String msgTitle) throws WCMException {
		// Three cases. Already timing-published with a new date is a modification, checked on the
		// site with oprType. A null date is a cancel, also checked on the site. Any other case is
		// a new schedule, checked on the channel with oprType plus ".qianfa", e.g.
		// "weixin.daibian.timingpublish.qianfa". Administrators pass every case.
		Report oReport = new Report("");
		//检验权限
		int nIsTimingPub = oWXMessage.getPubStatus();
		//修改定时发布时间的情况
		if((nIsTimingPub == WXConstants.PubStatus.TIMINGPUBLISHED.value) && !oTimedPublishDate.isNull()) {
			if("weixin.daibian".equals(oprType) || "weixin.daishen".equals(oprType) || "weixin.daiqian".equals(oprType)) {
				oReport.setRportDetail(I18NMessageProperties.get("WXMessageServiceProvider.refresh.document", msgTitle));
				oReport.setType(5);
			}
			if (!oLoginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(oLoginUser, oChannel.getSite(), oprType)) {
				throw new AuthError(I18NMessageProperties.get("WXMessageServiceProvider.no.right.modifyTimedPublish"));
			}
		//撤销定时发布的权限
		} else if (oTimedPublishDate.isNull()) {
			if (!oLoginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(oLoginUser, oChannel.getSite(), oprType)) {
				throw new AuthError(I18NMessageProperties.get("WXMessageServiceProvider.no.right.cancelTimedPublish"));
			}
		//设置定时发布的权限
		} else {
			if (!oLoginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(oLoginUser, oChannel,	oprType+".qianfa")) {
				throw new AuthError(I18NMessageProperties.get("WXMessageServiceProvider.no.right.timedPublish"));
			}
		}
		return new ApiResult().data(oReport);
	}
	
	public ApiResult queryTimedPublish(MethodContext methodContext) throws Exception {
		// A null flow status with TIMINGPUBLISHED selects scheduled messages across stages.
		return queryMessages(methodContext, null, WXConstants.PubStatus.TIMINGPUBLISHED, "weixin.timedpublish");
	}
	
	
	public ApiResult modifyTimedPublish(MethodContext methodContext) throws AuthError, ParameterError, WCMException {
		int nChannelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		int nMessageId = methodContext.getValue(PARAM_MESSAGE_ID, 0);
		CMyDateTime oTimedPublishDate = methodContext.getValue(PARAM_TIME, new CMyDateTime());
		Channel oChannel = Channel.findById(nChannelId);
		WXMessage oWXMessage = WXMessage.findById(nMessageId);
		if (null != oChannel && null != oWXMessage) {
			// Uses a fixed key regardless of the message's stage, unlike timedPublish.
			String oprType = "weixin.timedpublish.modifytime";
			Report oReport = timingPublish(oChannel, oTimedPublishDate, oprType, oWXMessage, I18NMessageProperties.get(
					"WXMessageServiceProvider.modifyTimePublish"));
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), "修改微信定时发布", "修改定时发布微信信息[ID= " + oWXMessage.getId() + "]" + "时间为" + "["+oTimedPublishDate+"]", oChannel.getName());
			return new ApiResult().data(oReport);
		} else {
			throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.parameter.error"));
		}
	}
	
	private String toOprType(int nStatusId) throws ParameterError {
		// Maps the four stages to a rights prefix, e.g. DAIQIAN gives "weixin.daiqian"; any other
		// status throws ParameterError.
		if (WXConstants.FlowStatus.DAIBIAN.matches(nStatusId)) {
			return "weixin.daibian";
		} else if (WXConstants.FlowStatus.DAISHEN.matches(nStatusId)) {
			return "weixin.daishen";
		} else if (WXConstants.FlowStatus.DAIQIAN.matches(nStatusId)) {
			return "weixin.daiqian";
		} else if (WXConstants.FlowStatus.YIQIANFA.matches(nStatusId)) {
			return "weixin.yifa";
		} else {
			throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.invalid.satus", nStatusId));
		}
	}
	
	private String toOprKey(int statusId, String oprSuffix) throws ParameterError {
		// Example: a DAIQIAN status with ".remove" gives "weixin.daiqian.remove".
		return toOprType(statusId) + oprSuffix;
	}
	
	private String toRemoveOprKey(int _nStatusId) throws ParameterError {
		return toOprKey(_nStatusId, ".remove");
	}

	private String toPublishOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, ".publish");
	}
	
	private String toTimingPublishOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, ".timingpublish");
	}
    
    protected CMSObj getModuleRightObj() throws WCMException{
		// A right held on this module-level object satisfies validateRight for any object.
		return RightEditorCenterObj.createNewInstance();
	}
    
    private void validateRight(CMSObj cmsObj, String oprKey) throws WCMException {
		User oUser = ContextHelper.getLoginUser();
		// Passes for administrators, for the module-level right, or for the right on the given
		// object. Otherwise the failure is recorded through LogAuthUtil and AuthError is thrown.
		if (!oUser.isAdministrator()
				&& !m_oAuthServer.hasRight(oUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(oUser, cmsObj, oprKey)) {
			LogAuthUtil.logAuthError(cmsObj, oprKey);
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
	}
    
}
