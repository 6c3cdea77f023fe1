/*
 * Exposes service methods that create, edit, list, look up, delete, erase and restore WeChat
 * public accounts, each taking a MethodContext of request parameters and returning an ApiResult.
 * Saving an account also creates or updates a backing web site and channel, links the channel to a
 * shared WeChat metadata view, stores the account and links it to a classification. The metadata
 * view ID is cached in a static field shared by all instances and set lazily under a lock. Batch
 * delete and restore collect per-account outcomes in a Reports object instead of stopping at the
 * first failure.
 */
package com.calbedor.gov.sysmgmt.weixinmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.editorcenter.auth.ISiteRoleMgr;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.gov.metadata.GovMetaDataConstants;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovChannelMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovClassificationMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovPulishMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObj;
import com.calbedor.gov.sysmgmt.weixinmgmt.enums.WXAccountTypeEnum;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccounts;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * Managers and the auth server are looked up by ID from DreamFactory once per instance, when its
 * fields are initialised.
 */
public class GovWXAccountServiceProvider implements ISelfDefinedServiceProvider {

	private static Logger logger = Logger.getLogger(GovWXAccountServiceProvider.class);

	/**
	 * Used for right checks by operation key; each check here is skipped for administrators.
	 */
	private IAuthServer oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");

	/**
	 * Names of the request parameters read from MethodContext.
	 */
	public class Parameters {
		public static final String WXACCOUNTID = "WXACCOUNTID";
		public static final String WXACCOUNTIDS = "WXACCOUNTIDS";
		public static final String CLASSIFICATIONID = "CLASSIFICATIONID";
		public static final String WXACCOUNTNAME = "WXACCOUNTNAME";
		public static final String WXHEADIMG = "WXHEADIMG";
		public static final String SCALE_600 = "600";
		public static final String OUTLINETEMPLATE = "OUTLINETEMPLATE";
		public static final String DETAILTEMPLATE = "DETAILTEMPLATE";
	}

	private IGovClassificationMgr oGovClassifcationMgr = (IGovClassificationMgr) DreamFactory
	.createObjectById("IGovClassificationMgr");

	private IGovWXAccountMgr oGovWXAccountMgr = (IGovWXAccountMgr) DreamFactory
			.createObjectById("IGovWXAccountMgr");

	private IGovPulishMgr m_oIGovPulishMgr = (IGovPulishMgr) DreamFactory.createObjectById("IGovPulishMgr");

	private IMetaViewEmployerMgr metaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

	private IGovChannelMgr govChannelMgr = (IGovChannelMgr) DreamFactory.createObjectById("IGovChannelMgr");

	private ISiteMgr iSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");

	private TemplateEmployMgr templateEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	
	private ISiteRoleMgr iSiteRoleMgr = (ISiteRoleMgr) DreamFactory.createObjectById("ISiteRoleMgr");

	/**
	 * Cached ID of the WeChat metadata view, where 0 means not yet resolved; it is static, so
	 * every instance shares it, and it stays 0 after a failed initialisation so a later save tries
	 * again.
	 */
	private static int wechatViewId = 0;

	/**
	 * Creates an account when WXACCOUNTID is absent or 0, otherwise edits that account;
	 * CLASSIFICATIONID must name an existing classification in both cases, and every lookup
	 * failure throws before anything is written.
	 */
	public ApiResult saveAccount(MethodContext methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();

		//微信账号相关的信息的编辑
		int wxAccountId = methodContext.getValue(Parameters.WXACCOUNTID, 0);
		int classificationId = methodContext.getValue(Parameters.CLASSIFICATIONID, 0);
		String wxHeadimg = methodContext.getValue(Parameters.WXHEADIMG);

		Classification newClassification = Classification.findById(classificationId);

		if(newClassification == null) {
			throw new ParameterError(I18NMessageProperties
					.get("GovWXAccountServiceProvider.invalid.parameter",
							Parameters.CLASSIFICATIONID, classificationId));
		}
		GovWxAccount govWxAccount = null;
		ClassificationObj classificationObj = null;
		Channel channel = null;
		WebSite webSite = null;
		String oprKey = "";
		// Edit path: the account, its current classification link, its site and its channel must
		// all exist.
		if(wxAccountId > 0) {
			govWxAccount = GovWxAccount.findById(wxAccountId);
			if(govWxAccount == null) {
				throw new ParameterError(I18NMessageProperties
						.get("GovWXAccountServiceProvider.invalid.parameter",
								Parameters.WXACCOUNTID, wxAccountId));
			}
			Classification oldClassification = Classification.findById(govWxAccount.getClassificationId());
			if(oldClassification == null) {
				throw new ParameterError(I18NMessageProperties
						.get("GovWXAccountServiceProvider.invalid.parameter",
								Parameters.WXACCOUNTID, wxAccountId));
			}
			// The existing link row is kept so saveClassificationObj can later point it at the new
			// classification.
			classificationObj = oGovClassifcationMgr.findClassificationObj(
					oldClassification, govWxAccount);
			if(classificationObj == null) {
				throw new ParameterError(I18NMessageProperties
						.get("GovWXAccountServiceProvider.invalid.parameter",
								Parameters.WXACCOUNTID, wxAccountId));
			}
			webSite = WebSite.findById(govWxAccount.getSiteId());
			channel = Channel.findById(govWxAccount.getChannelId());
			if(webSite == null || channel == null) {
				throw new ParameterError(
						I18NMessageProperties
								.get("GovWXAccountServiceProvider.invalid.channel.website"));
			}
			oprKey = "weixinmgmt.account.modify";

		} else {
			
			// 新建网站
			webSite = WebSite.createNewInstance();
			// 新增栏目
			channel = Channel.createNewInstance();
			govWxAccount = GovWxAccount.createNewInstance();
			classificationObj = ClassificationObj.createNewInstance();
			oprKey = "weixinmgmt.account.create";			
		}
		String wxName = methodContext.getValue(Parameters.WXACCOUNTNAME);
		// The right is checked only after the target object is resolved, so an edit is checked
		// against the stored account with the modify key and a create against the new unsaved
		// instance with the create key.
		if(!loginUser.isAdministrator()
				&& !oAuthServer.hasRight(loginUser, govWxAccount, oprKey)) {
			throw new AuthError(I18NMessageProperties
					.get("GovWXAccountServiceProvider.no.right.save.Account"));
		}
		
		// Both template IDs default to 0 when missing from the request.
		int outlineTemplateId = methodContext.getValue(Parameters.OUTLINETEMPLATE, 0);
		int detailtemplateId = methodContext.getValue(Parameters.DETAILTEMPLATE, 0);

		// The templates are put on the site before it is saved, and the channel is synced from
		// that site afterwards, so the site must be saved first.
		webSite.setProperty("DETAILTEMPLATE", detailtemplateId);
		webSite.setChnlOutlineTemp(outlineTemplateId);

		//保存网站信息
		saveWXSite(wxName, webSite);

		//保存栏目信息
		channel.setSite(webSite);
		// The synced channel replaces the local one, and the saved result is what gets linked to
		// the view and whose ID is stored on the account.
		channel = govChannelMgr.synChnlTemplatefromSite(channel, 0, 0);
		channel = saveWXChannel(wxName, channel);
		//建立栏目与视图的关联
		saveChannelView(channel);
		//保存微信公众号属性
		govWxAccount = (GovWxAccount) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, methodContext, govWxAccount,
						new String[] { Parameters.WXACCOUNTID });
		// Site and channel IDs are set after the property copy, so request values cannot override
		// them.
		govWxAccount.setSiteId(webSite.getSiteId());
		govWxAccount.setChannelId(channel.getId());

		// 上传的头像文件复制为正式文件
		if (wxHeadimg != null && wxHeadimg.length() > 0) {
			FilesMan filesMan = FilesMan.getFilesMan();
			if (filesMan.getFileFlag(wxHeadimg).equals("U0")) {
				final String newFileName = filesMan.copyWCMFile(wxHeadimg, "W0");
				govWxAccount.setWxHeadImg(newFileName);
			}
		}

		// The account is saved before the classification link, so a new account is persisted when
		// the link to it is written.
		govWxAccount.save(loginUser);

		//保存分类关联
		oGovClassifcationMgr.saveClassificationObj(classificationObj,
				newClassification, govWxAccount);

		// The log entry type follows whether the request carried an account ID.
		if(wxAccountId > 0){
		    SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(),"修改微信公众号", "修改了公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+govWxAccount.getId()+"]", channel.queryChnlNav());
		}else{
		    SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,LogUserUtil.getLogUser(),"新建微信公众号", "新建了公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+govWxAccount.getId()+"]", channel.queryChnlNav());
		}
		
		// Sets a JSON output flag for the scaled head image URL field.
		WCMJSONHelper.setJSONSpecial(GovWxAccountConstants.FieldName.SCALEDHEADIMGURL, Boolean.TRUE.toString());

		return new ApiResult().data(govWxAccount);
	}

	/**
	 * 添加栏目与微信视图的关联。
	 * @param baseChannel 栏目
	 * @throws WCMException 
	 */
	private void saveChannelView(BaseChannel baseChannel) throws WCMException {

		// The unlocked check avoids taking the lock once the ID is known; initWeChatView repeats
		// the check under the lock. If the view is still not found, the channel is left without a
		// view and no error is raised.
		if(wechatViewId == 0) {
			initWeChatView();
		}

		final MetaView metaView = MetaView.findById(wechatViewId);

		if (metaView != null) {
			metaViewEmployerMgr.setViewOfEmployer(baseChannel, metaView);
		}
	}

	/**
	 * 查找微信视图，存在则使用其ID；不存在则新建GovWeChat表并由其创建视图。
	 */
	private synchronized void initWeChatView() {

		// Another thread may have set the ID while this one waited for the lock.
		if(wechatViewId != 0) {
			return ;
		}

		String tableName = "GovWeChat";
		final IMetaDataDefMgr mgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		MetaDBTable tableInfo = null;

		try {
			MetaView metaView = GovMetaDataConstants.findWeChatView();

			// An existing view is reused; otherwise a GovWeChat table is saved and a view is built
			// from it.
			if(metaView != null && metaView.getId() > 0) {
				wechatViewId = metaView.getId();
			} else {
				tableInfo = MetaDBTable.createNewInstance();
				tableInfo.setName("GovWeChat");
				tableInfo.setAnotherName("微信默认视图");
				tableInfo.setDesc("微信默认视图");
				tableInfo = mgr.save(ContextHelper.getLoginUser(), tableInfo);
				metaView = mgr.createViewFromDBTable(tableInfo);
				wechatViewId = metaView.getId();
			}
		} catch (Exception e) {
			// Any failure leaves wechatViewId at 0; the delete of the table info is attempted, and
			// errors from both are logged, not thrown.
			try {
				mgr.delete(ContextHelper.getLoginUser(), tableInfo);
			} catch (WCMException e1) {
				logger.error(" faild init wechat view !", e1);
			}
			logger.error(" faild init wechat view !", e);
		}
	}

	/**
	 * 保存微信栏目：名称不一致时设置栏目名称、描述、数据路径和父栏目，
	 * 保存后保存发布配置。
	 * @param wxName 微信名称
	 * @param channel 栏目实例
	 * @throws WCMException 
	 */
	private Channel saveWXChannel(String wxName, Channel channel) throws WCMException {
		// The name is compared with the bare WeChat name but set with a "wx_" prefix, so for
		// wxName "news" a channel named "wx_news" still differs and these fields are reset on
		// every save.
		if (!wxName.equals(channel.getName())) {
			channel.setName("wx_" + wxName);
			channel.setDesc(wxName);
			channel.setProperty("CHNLDATAPATH", "weixinchnl");
			channel.setParent(0);
		}
		User loginUser = ContextHelper.getLoginUser();

		// The channel is saved before its publish configuration, so a new channel has an ID by
		// then.
		channel.save(loginUser);

		m_oIGovPulishMgr.savePublishConfig(channel);

		return channel;
	}

	/**
	 * 保存微信网站信息,名称不一致时设置：
	 * 网站名称： wx_微信名称, 网站描述：微信名称
	 * 媒体类型：WEIXIN
	 * 所属网站：0
	 * @param wxName 微信号名称
	 * @param webSite 微信相关的网站实例
	 * @throws Exception
	 */
	private void saveWXSite(String wxName, WebSite webSite) throws Exception {
		// Same comparison as in saveWXChannel: a site named "wx_" plus the name never equals the
		// bare name, so these fields are set on every save.
		if (!wxName.equals(webSite.getName())) {
			webSite.setMediaType(MediaTypeEnum.WEIXIN.value);
			webSite.setName("wx_" + wxName);
			webSite.setDesc(wxName);
			webSite.setType(4);
			webSite.setParent(0);
		}

		iSiteMgr.saveWXSite(webSite);

		// Default roles are created after the site is saved, on both create and edit.
		iSiteRoleMgr.createDefaultRolesOnSite(webSite);
	}

	public ApiResult queryAccounts(MethodContext methodContext) throws Exception {
		return getWXAccounts(methodContext, WXAccountTypeEnum.ENABLED);
	}

	public ApiResult queryWXAccountsInRecycleBin(MethodContext methodContext)
			throws Exception {
		return getWXAccounts(methodContext, WXAccountTypeEnum.DISABLED);
	}

	/**
	 * Shared by the enabled list and the recycle bin list, which differ only in the status passed
	 * on to the manager.
	 */
	private ApiResult getWXAccounts(MethodContext methodContext, WXAccountTypeEnum wxAccountTypeEnum)
			throws Exception {

		User loginUser = ContextHelper.getLoginUser();
		int classificationId = methodContext.getValue(
				Parameters.CLASSIFICATIONID, 0);
		
		// CLASSIFICATIONID defaults to 0; whatever findById returns, including null, is passed on
		// as is.
		Classification classification = Classification
				.findById(classificationId);
		
		// Unlike the other methods, this right check is not tied to a particular account.
		if(
			!loginUser.isAdministrator()
				&& !oAuthServer.hasRight(loginUser,
						"weixinmgmt.account")) {
			throw new AuthError(I18NMessageProperties
					.get("GovWXAccountServiceProvider.no.right.getWXAccounts"));
		}

		// Extra filter conditions from the request are applied under the "WCMWXACCOUNT" type.
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWXACCOUNT");
		
		WCMJSONHelper.setJSONSpecial(GovWxAccountConstants.FieldName.SCALEDHEADIMGURL, Boolean.TRUE.toString());
	
		return new ApiResult().data(oGovWXAccountMgr.queryWXAccounts(classification, wcmFilter, wxAccountTypeEnum));
		
	}

	public ApiResult queryAccountById(MethodContext methodContext)
			throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		int wxAccountId = methodContext.getValue(Parameters.WXACCOUNTID, 0);

		// WXACCOUNTID defaults to 0, and an unknown ID throws ParameterError.
		GovWxAccount govWxAccount = GovWxAccount.findById(wxAccountId);

		if (govWxAccount == null) {
			throw new ParameterError(I18NMessageProperties.get(
					"GovWXAccountServiceProvider.invalid.parameter",
					Parameters.WXACCOUNTID, wxAccountId));
		}

		if (!loginUser.isAdministrator()
				&& !oAuthServer.hasRight(loginUser, govWxAccount,
						"weixinmgmt.account")) {
			throw new AuthError(
					I18NMessageProperties
							.get("GovWXAccountServiceProvider.no.right.queryAccountById"));
		}
		// DETAILTEMPLATEID is set only when the account's channel exists, and as an empty string
		// when that channel has no detail template.
		Channel channel = Channel.findById(govWxAccount.getChannelId());
		if(channel != null){
			IPublishElement iElement = PublishElementFactory.lookupElement(
					channel.getWCMType(), channel.getId());
			Template detailTemplate  = templateEmployMgr.getDetailTemplate(iElement);
			govWxAccount.setExtProperty("DETAILTEMPLATEID", detailTemplate == null ? "": detailTemplate.getId());
		}
		WCMJSONHelper.setJSONSpecial(GovWxAccountConstants.FieldName.SCALEDHEADIMGURL, Boolean.TRUE.toString());
		return new ApiResult().data(govWxAccount);
	}

	public ApiResult removeWXAccounts(MethodContext methodContext)
			throws Exception {
		// Remove and erase differ only in the erase flag and the operation key used for the right
		// check.
		return deleteWXAccounts(methodContext, Boolean.FALSE, "weixinmgmt.account.remove");
	}

	public ApiResult eraseWXAccounts(MethodContext methodContext)
			throws Exception {
		return deleteWXAccounts(methodContext, Boolean.TRUE, "weixinmgmt.account.erase");
	}

	/**
	 * Only administrators may restore; WXACCOUNTIDS is resolved as a batch, and each account is
	 * handled on its own.
	 */
	public ApiResult restoreWXAccouts(MethodContext methodContext) throws Exception {
		
		User loginUser = ContextHelper.getLoginUser();
		String wxaccountIds = methodContext.getValue(Parameters.WXACCOUNTIDS);
		
		if(!loginUser.isAdministrator()) {
			throw new AuthError(I18NMessageProperties
					.get("GovWXAccountServiceProvider.no.right.queryAccountById"));
		}

		GovWxAccounts govWxAccounts = GovWxAccounts.findByIds(loginUser, wxaccountIds);

		Reports reports = new Reports("");

		GovWxAccount govWxAccount;

		for (int i = 0; i < govWxAccounts.size(); i++) {
			govWxAccount = (GovWxAccount) govWxAccounts.getAt(i);
			
			// Null entries in the looked-up collection are skipped without a report line.
			if(govWxAccount == null) {
				continue;
			}
			
			if (!loginUser.isAdministrator()
					&& !oAuthServer.hasRight(loginUser, govWxAccount, "weixinmgmt.account.restore")) {
				reports.addFailedReport(I18NMessageProperties.get(
						"GovWXAccountServiceProvider.no.right.restore.WXAccouts",
						 govWxAccount.getWxAccountName()), null);
				continue;
			}

			// Restoring sets the status back to ENABLED, then records a success report line and an
			// operation log entry for that account.
			oGovWXAccountMgr.changeAccountStatus(govWxAccount, WXAccountTypeEnum.ENABLED);

			reports.addSucessedReport(I18NMessageProperties.get(
					"GovWXAccountServiceProvider.success.restoreWXAccouts",
					govWxAccount.getId()));
			
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(),"还原微信公众号","还原了微信公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+govWxAccount.getId()+"]",govWxAccount.getWxAccountName());
		}
		return new ApiResult().data(reports);
	}

	/**
	 * Shared by remove and erase: only administrators pass, and each resolved account gets its own
	 * success or failure report line.
	 */
	private ApiResult deleteWXAccounts(MethodContext methodContext, boolean isErase, String oprKey) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		String wxaccountIds = methodContext.getValue(Parameters.WXACCOUNTIDS);
		
		if(!loginUser.isAdministrator()) {
			throw new AuthError(I18NMessageProperties
					.get("GovWXAccountServiceProvider.no.right.queryAccountById"));
		}

		GovWxAccounts govWxAccounts = GovWxAccounts.findByIds(loginUser, wxaccountIds);

		Reports reports = new Reports("");

		GovWxAccount govWxAccount;

		for (int i = 0; i < govWxAccounts.size(); i++) {
			govWxAccount = (GovWxAccount) govWxAccounts.getAt(i);

			if(govWxAccount == null) {
				continue;
			}

			if (!loginUser.isAdministrator()
					&& !oAuthServer.hasRight(loginUser, govWxAccount, oprKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"GovWXAccountServiceProvider.no.right.delete.WXAccounts",
						 govWxAccount.getWxAccountName()), null);
				continue;
			}

			// isErase is passed to the manager, which chooses between recycling and permanent
			// deletion.
			oGovWXAccountMgr.deleteWxAccount(govWxAccount, isErase);

			reports.addSucessedReport(I18NMessageProperties.get(
					"GovWXAccountServiceProvider.success.deleteWXAccounts",
					govWxAccount.getId()));
		}
		return new ApiResult().data(reports);
	}
}
