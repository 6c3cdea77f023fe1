/*
 * Sends WeChat graphic messages to an external WeChat middleware by HTTP POST and turns its JSON
 * replies into ApiResult objects. publish and preview first post the message to the send path and
 * store the returned pubId on a message that is already saved. They then post again to the publish
 * or preview path. previewSucai does the same two steps for one document in a channel and saves
 * nothing. Each request is built from the WeChat account tied to the message or channel, an
 * articles list drawn from document metadata, and an encoded login token, and each request and
 * reply is logged with the secret masked.
 */
package com.calbedor.gov.editorcenter.weixin;

import com.alibaba.fastjson.JSON;
import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessage;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContent;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContents;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageErrorMessage;
import com.calbedor.gov.editorcenter.weixin.service.IWXMessageMgr;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.support.ApplicationProperties;
import com.calbedor.support.CMyHttpClient;
import com.calbedor.support.I18NMessageProperties;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * The three managers below are looked up by id from DreamFactory once per instance and shared by
 * every call.
 */
public class TrsWechatBridge implements IWechatBridge {

	private static final Logger logger = Logger.getLogger(TrsWechatBridge.class);

	/**
	 * Finds the metadata view bound to a channel; used by makeViewData.
	 */
	private IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

	/**
	 * Used only in the debug log lines that report whether a channel is a WeChat account channel.
	 */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");

	/**
	 * Supplies getImgStr, which is applied to each article's HTML body in getArticleObj.
	 */
	private IWXMessageMgr m_oWXMessageMgr = (IWXMessageMgr) DreamFactory.createObjectById("IWXMessageMgr");

	/**
	 * 发布
	 *
	 * @param _oWXMessage 消息实体
	 * @return 结果
	 * @throws Exception 异常
	 */
	@Override
	public ApiResult publish(WXMessage _oWXMessage) throws Exception {
		// 发送成功获取pubid
		ApiResult sendResult = this.sendMessage(_oWXMessage);
		// The pubId is written back and saved only for a persisted message (id > 0); an unsaved
		// message still goes on to the publish step.
		if (sendResult.getIsSuccess() && _oWXMessage.getId() > 0) {
			_oWXMessage.setPubId((Integer) sendResult.getData());
			_oWXMessage.save();
		}
		// The publish request rebuilds every parameter from the message, so it sends a fresh login
		// token and freshly encoded content.
		if (sendResult.getIsSuccess()) {
			String publishUrl = this.getUrl(ApplicationProperties.get("weixin.publish.path"));
			return requestTrswechat(publishUrl, _oWXMessage);
		}
		// On failure the send result is returned unchanged, carrying the error text that
		// toApiResult mapped from the middleware's code.
		logger.error("========>>>> Fail to send msg:" + sendResult.getMsg());
		return sendResult;
	}

	/**
	 * 预览
	 *
	 * @param _sWXName    指定发布的接收人
	 * @param _oWXMessage 消息对象
	 * @return 结果
	 * @throws Exception 异常
	 */
	@Override
	public ApiResult preview(WXMessage _oWXMessage, String _sWXName) throws Exception {
		// Same two-step flow as publish, except that the second call goes to the preview path with
		// the recipient name, and a failure is logged at info level.
		ApiResult sendResult = this.sendMessage(_oWXMessage);
		if (sendResult.getIsSuccess() && _oWXMessage.getId() > 0) {
			_oWXMessage.setPubId((Integer) sendResult.getData());
			_oWXMessage.save();
		}
		if (sendResult.getIsSuccess()) {
			String previewUrl = this.getUrl(ApplicationProperties.get("weixin.preview.path"));
			return requestTrswechat(previewUrl, _oWXMessage, _sWXName);
		}
		logger.info("========>>>> Fail to send msg:" + sendResult.getMsg());
		return sendResult;
	}

	/**
	 * 预览素材,仅供查看，无需保存
	 *
	 * @param _oChannel 微信账号
	 * @param _nDocId   文章id
	 * @param _sWXName  指定发布的接收人
	 * @return 结果
	 * @throws Exception 异常
	 */
	@Override
	public ApiResult previewSucai(Channel _oChannel, int _nDocId, String _sWXName) throws Exception {
		// Sends a single document as an mpnews article; the pubId from the reply is only passed on
		// to the preview request and is never stored.
		ApiResult sendResult = this.sendSuCai(_oChannel, _nDocId);
		int pubId = 0;
		if (sendResult.getIsSuccess()) {
			pubId = (Integer) sendResult.getData();
			// Parameters are rebuilt with the recipient and the pubId, so the preview request
			// carries its own token and encoded content.
			Map<String, String> sParam = this.buildWechatRequestParams(_oChannel, _nDocId, _sWXName, pubId);
			String previewUrl = this.getUrl(ApplicationProperties.get("weixin.preview.path"));
			logger.info("========>>>>url:" + previewUrl);
			// Logged through maskForLog, so APPSECRET shows as asterisks while the real value is
			// sent.
			logger.info("========>>>>_mParam:" + maskForLog(sParam));
			logger.info("========>>>>_sWXName:" + _sWXName);
			SimpleLogServer.debug(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
					SystemWarn.REQUESTHTTP.oper, "微信中间件",
					String.format("请求微信中间件,url:[%s],_mParam:[%s],_sWXName:[%s]", previewUrl, JSON.toJSON(maskForLog(sParam)), _sWXName));
			// HTTP exceptions are not caught here and reach the caller, unlike in
			// requestTrswechat.
			return this.toApiResult(CMyHttpClient.getRequestURLContent(previewUrl, "post", sParam));
		}
		logger.info("========>>>> Fail to send msg:" + sendResult.getMsg());
		return sendResult;
	}

	/**
	 * 发送素材
	 *
	 * @param _oChannel 微信账号
	 * @param _nDocId   文档id
	 * @return 结果
	 * @throws Exception 异常
	 */
	private ApiResult sendSuCai(Channel _oChannel, int _nDocId) throws Exception {
		// No recipient and pubId 0, so the send request carries PUBID "0" and no WXNAME.
		Map<String, String> sParam = this.buildWechatRequestParams(_oChannel, _nDocId, null, 0);

		String sendUrl = this.getUrl(ApplicationProperties.get("weixin.send.path"));
		logger.info("========>>>>url:" + sendUrl);
		logger.info("========>>>>_mParam:" + maskForLog(sParam));
		SimpleLogServer.debug(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
				SystemWarn.REQUESTHTTP.oper, "微信中间件",
				String.format("请求微信中间件,url:[%s],_mParam:[%s]", sendUrl, JSON.toJSON(maskForLog(sParam))));
		return this.toApiResult(CMyHttpClient.getRequestURLContent(sendUrl, "post", sParam));
	}

	/**
	 * Loads one metadata record with all fields ("*") through the view bound to the host channel,
	 * and throws ParameterError when the channel has no view.
	 */
	private MetaViewData makeViewData(int _nMetaDataId, Channel _oHostChannel) throws ParameterError, WCMException {
		MetaView view = this.m_oEmployerMgr.getViewOfEmployer(_oHostChannel);
		if (view == null) {
			throw new ParameterError(I18NMessageProperties
					.get("WXMessageServiceProvider.invalid.channel.view", _oHostChannel));
		}
		MetaViewData oViewData = new MetaViewData(view);
		oViewData.loadById(_nMetaDataId, "*");
		return oViewData;
	}

	/**
	 * 构建请求微信中间件的参数
	 *
	 * @param _oWXMessage 消息实体
	 * @param _sWXName    请求微信中间件的参数
	 * @return map
	 * @throws Exception 异常
	 */
	private Map<String, String> buildWechatRequestParams(WXMessage _oWXMessage, String _sWXName) throws Exception {
		// The channel is looked up by node id only when debug logging is on, and only for this log
		// line.
		if (logger.isDebugEnabled()) {
			Channel channel = Channel.findById(_oWXMessage.getNodeId());
			logger.debug(String.format("===========>>>> Channel[ID=%d][isWXAccountChannel=%b]", channel.getId(), this.m_WeChatMgr.isWXAccountChannel(channel)));
		}
		if (_oWXMessage == null) {
			throw new ParameterError(I18NMessageProperties.get("WXDocumentServiceProvider.invalid.previewMessage.message"));
		}
		// 获取微信公众号
		GovWxAccount govWxAccount = GovWxAccount.findWxAccountByWxId(_oWXMessage.getWxId());
		if (govWxAccount == null) {
			throw new ParameterError("未能获取到微信账号");
		}
		if (CMyString.isEmpty(govWxAccount.getWxId())) {
			throw new ParameterError("微信原始账号ID未配置");
		}
		if (CMyString.isEmpty(govWxAccount.getAppId())) {
			throw new ParameterError("微信账号APPID未配置");
		}
		if (CMyString.isEmpty(govWxAccount.getAppSecret())) {
			throw new ParameterError("微信账号APPSECRET未配置");
		}
		// FILENAME is always sent as an empty string.
		String sAbsolutePath = "";
		// 构造参数
		JSONObject result = this.buildWechatMessage(_oWXMessage);
		// 格式化 JOSNArray
		JSONArray jsonArray = result.getJSONArray("articles");
		// 格式化 JOSONObject
		JSONObject json = new JSONObject();
		json.put("articles", jsonArray);
		// 将请求参数放入到MAP
		Map<String, String> params = new HashMap<>();
		params.put("MSGTYPE", _oWXMessage.getMessageType());
		// The JSON text is UTF-8 encoded and then Base64 encoded by encode, which also logs it
		// before and after.
		params.put("CONTENT", encode(json.toString()));
		params.put("GROUPID", "");
		params.put("GROUPNAME", "全部用户");
		// WXID here is the message's own wxId; the channel-based builder sends the account's wxId
		// instead.
		params.put("WXID", _oWXMessage.getWxId() + "");
		params.put("MESSAGEID", _oWXMessage.getId() + "");
		params.put("FILENAME", sAbsolutePath);
		params.put("PUBID", _oWXMessage.getPUBID() + "");
		// RANDOMINFO carries the encoded login token built by wechatLogin for the current user.
		params.put("RANDOMINFO", wechatLogin());
		params.put("APPID", encode(govWxAccount.getAppId()));
		// The secret goes through encodeQuietly so that it never appears in encode's info logs.
		params.put("APPSECRET", encodeQuietly(govWxAccount.getAppSecret()));
		// WXNAME is added only when non-blank; a null or all-space name leaves it out.
		if (_sWXName != null && _sWXName.trim().length() > 0) {
			params.put("WXNAME", _sWXName);
		}
		return params;
	}

	/**
	 * 构建请求微信中间件的参数
	 *
	 * @param channel 栏目对象
	 * @param docId   文章ID
	 * @param _sWXName 请求微信中间件的参数
	 * @return map
	 * @throws Exception 异常
	 */
	private Map<String, String> buildWechatRequestParams(Channel channel, int docId, String _sWXName, int pubId) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("===========>>>> Channel[ID=%d][isWXAccountChannel=%b]", channel.getId(), this.m_WeChatMgr.isWXAccountChannel(channel)));
		}
		// Here the account is resolved from the channel's site id and channel id rather than from
		// a message.
		GovWxAccount govWxAccount = GovWxAccount.findWxAccount(channel.getSiteId(), channel.getId());
		if (govWxAccount == null) {
			throw new ParameterError("未能获取到微信账号");
		}
		if (CMyString.isEmpty(govWxAccount.getWxId())) {
			throw new ParameterError("微信原始账号ID未配置");
		}
		if (CMyString.isEmpty(govWxAccount.getAppId())) {
			throw new ParameterError("微信账号APPID未配置");
		}
		if (CMyString.isEmpty(govWxAccount.getAppSecret())) {
			throw new ParameterError("微信账号APPSECRET未配置");
		}
		String sAbsolutePath = "";
		// 构造参数
		JSONObject jsonObject = this.getArticleObj(channel, docId);
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(jsonObject);
		// 格式化 JOSONObject
		JSONObject json = new JSONObject();
		json.put("articles", jsonArray);
		// 将请求参数放入到MAP
		Map<String, String> params = new HashMap<>();
		// The type is fixed to mpnews, and MESSAGEID is "0" because there is no stored message.
		params.put("MSGTYPE", "mpnews");
		params.put("CONTENT", encode(json.toString()));
		params.put("GROUPID", "");
		params.put("GROUPNAME", "全部用户");
		params.put("WXID", govWxAccount.getWxId());
		params.put("MESSAGEID", "0");
		params.put("FILENAME", sAbsolutePath);
		params.put("PUBID", String.valueOf(pubId));
		params.put("RANDOMINFO", wechatLogin());
		params.put("APPID", encode(govWxAccount.getAppId()));
		params.put("APPSECRET", encodeQuietly(govWxAccount.getAppSecret()));
		if (_sWXName != null && _sWXName.trim().length() > 0) {
			params.put("WXNAME", _sWXName);
		}
		return params;
	}

	/**
	 * Example: "ab" becomes the UTF-8 bytes 0x61 0x62, which encode to "YWI=".
	 */
	private String encode(String _sContent) throws UnsupportedEncodingException {
		logger.info("========>>>>content before encoded:" + _sContent);
		byte[] bytes = _sContent.getBytes("UTF-8");
		String encodedContent = Base64.getEncoder().encodeToString(bytes);
		logger.info("========>>>>content after encoded:" + encodedContent);
		return encodedContent;
	}

	/**
	 * Base64编码，不写日志（用于密钥）
	 */
	private String encodeQuietly(String _sContent) throws UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString(_sContent.getBytes("UTF-8"));
	}

	/**
	 * 日志输出用的参数副本，隐藏密钥
	 */
	private Map<String, String> maskForLog(Map<String, String> _mParam) {
		// Works on a copy, so the map that is actually posted keeps the real secret; only an
		// existing APPSECRET key is replaced.
		Map<String, String> copy = new HashMap<>(_mParam);
		if (copy.containsKey("APPSECRET")) {
			copy.put("APPSECRET", "******");
		}
		return copy;
	}

	/**
	 * 微信消息转JSON
	 *
	 * @param _oWxMessage 实体
	 * @return JSONObject
	 * @throws WCMException 异常
	 */
	private JSONObject buildWechatMessage(WXMessage _oWxMessage) throws WCMException {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			// Message-level fields are filled in here, but the request builder keeps only the
			// articles array.
			jsonObject.put("MessageId", _oWxMessage.getId());
			jsonObject.put("wxId", _oWxMessage.getWxId());
			jsonObject.put("crTime", _oWxMessage.getCrTime().toString());
			jsonObject.put("crUser", _oWxMessage.getCrUser().getTrueName());
			jsonObject.put("MessageType", "mpnews");
			jsonObject.put("Status", _oWxMessage.getFlowStatus());
			jsonObject.put("author", CMyString.showNull(_oWxMessage.getCrUserName()));
			jsonObject.put("title", CMyString.showNull(_oWxMessage.getMessageTitle()));
			jsonObject.put("description", "");
			// Selects the message's content rows from XWCMWXMESSAGECONTENT by WXMESSAGEID.
			WCMFilter oFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXMESSAGEID = ?",
					"", "");
			oFilter.addSearchValues(_oWxMessage.getId());
			WXMessageContents oWXMessageContents = WXMessageContents
					.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
			List<Integer> wxDocIds = new ArrayList<>();
			for (int j = 0; j < oWXMessageContents.size(); j++) {
				WXMessageContent wxMessageContent = (WXMessageContent) oWXMessageContents
						.getAt(j);
				int nWxDocId = wxMessageContent.getWxDocId();
				// Rows with wxDocId 0 are skipped; the other ids keep the order returned by the
				// query.
				if (nWxDocId != 0) {
					wxDocIds.add(nWxDocId);
				}
			}
			// Every article is built against the message's own channel, which supplies the
			// metadata view and the ChnlDoc link.
			Channel channel = Channel.findById(_oWxMessage.getNodeId());
			for (Integer wxDocId : wxDocIds) {
				JSONObject jsonObjectData = this.getArticleObj(channel, wxDocId);
				jsonArray.add(jsonObjectData);
			}
		} catch (Exception e) {
			// Any failure, including a missing cover picture in getArticleObj, becomes one
			// WCMException that keeps the cause.
			throw new WCMException("图文转JSON失败", e);
		}
		// Set after the try, so a message with no non-zero doc ids yields an empty articles array.
		jsonObject.put("articles", jsonArray);
		return jsonObject;
	}

	/**
	 * Builds one article from three sources: the metadata view for author, title, abstract and
	 * cover, the Document for the HTML body and publish URL, and the ChnlDoc link for recid.
	 */
	private JSONObject getArticleObj(Channel channel, int wxDocId) throws ParameterError, WCMException {
		MetaViewData metaData = this.makeViewData(wxDocId, channel);
		Document doc = Document.findById(wxDocId);
		ChnlDoc chnldoc = ChnlDoc.findByDocAndChnl(wxDocId, channel.getId());
		JSONObject jsonObjectData = new JSONObject();
		jsonObjectData.put("docid", wxDocId);
		jsonObjectData.put("recid", chnldoc.getId());
		// The DOCHTMLCON body is passed through getImgStr before being stored as content.
		String sHtmlContent = this.m_oWXMessageMgr.getImgStr(doc
				.getPropertyAsString("DOCHTMLCON").replaceAll("\"", "\\\""));
		jsonObjectData.put("content", sHtmlContent);
		jsonObjectData.put("url", doc.getPubURL());
		jsonObjectData.put("author",
				CMyString.showNull(metaData.getPropertyAsString("DOCAUTHOR")));
		jsonObjectData.put("title",
				CMyString.showNull(metaData.getPropertyAsString("DOCTITLE")));
		jsonObjectData.put("description",
				CMyString.showNull(metaData.getPropertyAsString("DocAbstract")));
		String docCoverPic = CMyString.showNull(metaData
				.getPropertyAsString("DocCoverPic"));
		// A stored cover becomes an absolute URL made of the domain host, the path from
		// mapFilePath and the stored file name. An empty cover aborts with ParameterError, so each
		// article needs one.
		if (!(CMyString.isEmpty(docCoverPic))) {
			docCoverPic = WCMServiceHelper.getDomainHost()
					+ FilesMan.getFilesMan().mapFilePath(docCoverPic, 1)
					+ docCoverPic;
		} else {
			throw new ParameterError("封面图可能为空，请检查");
		}
		jsonObjectData.put("picurl", docCoverPic);
		return jsonObjectData;
	}

	private String wechatLogin() {
		// The flags stay false if isAdministrator throws, and that error is only logged.
		boolean isAdmin = false;
		boolean isWXAdmin = false;
		User _loginUser = ContextHelper.getLoginUser();
		try {
			isAdmin = _loginUser.isAdministrator();
			isWXAdmin = _loginUser.isAdministrator();
		} catch (WCMException e) {
			logger.error("ERROR:", e);
		}
		String param = "isAdmin=" + isAdmin + "&isWXAdmin=" + isWXAdmin;
		LoginHelper loginHelper = new LoginHelper();
		// The token is built from the user, a key file under the app root and the flag string; its
		// leading "RandomInfo=" prefix is removed so only the value goes into RANDOMINFO.
		return loginHelper.createEncodeUserInfo(_loginUser,
				(ConfigConstants.DIR_APPROOT + "private_platform_log.key"),
				param).replaceFirst("RandomInfo=", "");
	}

	private ApiResult sendMessage(WXMessage _oWXMessage) throws Exception {
		// The send step of publish and preview posts the full message to the weixin.send.path
		// endpoint.
		String sendUrl = this.getUrl(ApplicationProperties.get("weixin.send.path"));
		return requestTrswechat(sendUrl, _oWXMessage);
	}

	private ApiResult requestTrswechat(String _sUrl, WXMessage _oWXMessage) throws Exception {
		return requestTrswechat(_sUrl, _oWXMessage, null);
	}

	/**
	 * HTTP exceptions are caught and returned as a failed result with a fixed message; errors
	 * raised while building parameters happen before the try and still propagate.
	 */
	private ApiResult requestTrswechat(String _sUrl, WXMessage _oWXMessage, String _sWXName) throws Exception {
		Map<String, String> sParam = this.buildWechatRequestParams(_oWXMessage, _sWXName);
		logger.info("========>>>>url:" + _sUrl);
		logger.info("========>>>>_mParam:" + maskForLog(sParam));
		logger.info("========>>>>_sWXName:" + _sWXName);
		SimpleLogServer.debug(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
				SystemWarn.REQUESTHTTP.oper, "微信中间件",
				String.format("请求微信中间件,url:[%s],_mParam:[%s],_sWXName:[%s]", _sUrl, JSON.toJSON(maskForLog(sParam)), _sWXName));
		try {
			return this.toApiResult(CMyHttpClient.getRequestURLContent(_sUrl, "post", sParam));
		} catch (Exception e) {
			logger.error("====调用中间件接口出错====", e);
			SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
					SystemWarn.REQUESTHTTP.oper, SystemWarn.REQUESTHTTP.type,
					String.format("请求微信中间件,url:[%s],_mParam:[%s],_sWXName:[%s]", _sUrl,
							JSON.toJSON(maskForLog(sParam)), _sWXName), e);
			return new ApiResult(false, "调用中间件接口出错", null);
		}
	}

	private String getUrl(String urlSuffix) throws WCMException {
		// The host comes from the WECHAT_URL system config, which is empty when unset, and is
		// passed through CMyString.setStrEndWith with '/' before the suffix is appended.
		String hostUrl = ConfigServer.getServer().getSysConfigValue("WECHAT_URL", "");
		return CMyString.setStrEndWith(hostUrl, '/') + urlSuffix;
	}

	/**
	 * Each reply is logged before it is parsed; a reply that is not JSON becomes a failure asking
	 * the user to check the account configuration.
	 */
	private ApiResult toApiResult(String _sJson) {
		logger.info("========>>>>return :" + _sJson);
		SimpleLogServer.debug(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
				SystemWarn.REQUESTHTTP.oper, "微信中间件",
				String.format("请求微信中间件,返回结果:[%s]", _sJson));
		ApiResult apiResult = new ApiResult();
		JSONObject jsonObject;
		try {
			jsonObject = JSONObject.fromObject(_sJson);
		} catch (Exception e) {
			return new ApiResult(false, "请检查微信公众号配置", null);
		}
		// getBoolean throws when the reply has no success field, and that exception leaves this
		// method.
		boolean isSuccess = jsonObject.getBoolean("success");
		try {
			String status = String.valueOf(jsonObject.get("status"));
			// Status is compared as text, so 6 and "6" both turn a reported success into a
			// failure; a missing status leaves success unchanged.
			if (isSuccess && "6".equals(status)) {
				isSuccess = false;
			}
		} catch (Exception e) {
		}
		apiResult.setIsSuccess(isSuccess);
		try {
			// The message field is optional here; on failure it is later replaced by the mapped
			// error text.
			String message = jsonObject.getString("message");
			apiResult.setMsg(message);
		} catch (Exception e) {
		}
		if (isSuccess) {
			try {
				// On success the pubId becomes the result data; when it is absent or not numeric
				// the data stays null.
				int pubId = Integer.parseInt(String.valueOf(jsonObject
						.get("pubId")));
				apiResult.setData(pubId);
			} catch (NumberFormatException e) {
			}
		} else {
			// On failure the message must be a numeric code. For example
			// {"success":false,"message":"40001"} gives Map_Errors.get(40001) as the message, and
			// a non-numeric message throws NumberFormatException.
			int errCode = Integer.parseInt(jsonObject.getString("message"));
			apiResult.setMsg(WXMessageErrorMessage.Map_Errors
					.get(errCode));
		}
		return apiResult;
	}

}
