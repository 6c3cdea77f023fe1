/*
 * Exposes template management operations as service methods that read request values from a
 * MethodContext, resolve the login user, check rights, delegate to the template managers and
 * return an ApiResult or template objects. Several operations build a right key from the media
 * type of the site that owns the template or host folder, using buildOprRoot and then buildOprKey.
 * Non-administrators pass if they hold that key on the system-management right object from
 * getModuleRightObj, or on the template or folder itself. Delete, publish and check collect a
 * report per template in a Reports object and move on past a template the user may not act on.
 * Most operations write a system-management entry to SimpleLogServer after the work. The manager
 * fields are filled through DreamFactory when the provider is constructed and are shared by every
 * method of the instance.
 */
package com.calbedor.gov.sysmgmt.templatemgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateExporter;
import com.calbedor.components.common.publish.domain.template.TemplateImporter;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.domain.template.TemplateNestMgr;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.IStopWordMgr;
import com.calbedor.gov.sysmgmt.templatemgmt.json.TemplateConstants;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.ApplicationProperties;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;

import org.apache.log4j.Logger;

public class GovTemplateServiceProvider implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(GovTemplateServiceProvider.class);
	
	/**
	 * Request keys for the site ID and the comma-separated channel ID list read by synTemplates;
	 * they carry the same text as Parameters.SITEID and Parameters.CHANNELIDS.
	 */
	private static final String PARAM_SITE_ID = "SITEID";
	private static final String PARAM_CHANNELIDS = "CHANNELIDS";
	/**
	 * Report titles and messages for delete, publish and check; each %s placeholder takes a
	 * template name, and PUBLISH_TEMPLATE_SUCCESS takes the template name followed by the
	 * published element's info.
	 */
	private static final String DELETE_TEMPLATE = "删除模板";
	private static final String DELETE_TEMPLATE_FAIL = "删除模板[%s]失败";
	private static final String PUBLISH_TEMPLATE_FAIL = "发布模板[%s]失败";
	private static final String DELETE_TEMPLATE_SUCCESS = "删除模板[%s]成功";
	private static final String PUBLISH_TEMPLATE_SUCCESS = "发布模板[%s]到[%s]成功";
	private static final String TEMPLATE_CONTENT_NULL = "模板内容为空";
	private static final String TEMPLATE_CANNOT_PUBLISH = "模板不可发布";
	private static final String TEMPLATE_NOT_EXIST= "模板不存在";
	/**
	 * TEMPLATE_IS_NESTING is the detail of a refused deletion when the nest manager returns
	 * templates; TEMPLATE_INVALID is the detail when a template has no employers to publish.
	 */
	private static final String TEMPLATE_IS_NESTING = "该模板为嵌套模板";
	private static final String TEMPLATE_INVALID = "该模板未被使用，无法发布相关内容"; 
	/**
	 * The literal text "null" is passed as the detail of success reports.
	 */
	private static final String VALUE_NULL = "null";
	private static final String PUBLISH_TEMPLATE = "发布模板";
	private static final String CHECK_TEMPLATE = "校验模板";
	/**
	 * Element type used by the two-argument findPublishFolder lookup; the same number appears as a
	 * literal folder type in queryOptionalTemplates.
	 */
	private static final int OBJTYPE = 103;	
	/**
	 * Manager references obtained by ID from DreamFactory at construction; later calls reuse these
	 * references and do not look them up again.
	 */
	private TemplateEmployMgr m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
	private TemplateMgr m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
	private GovTemplateMgr govTemplateMgr = (GovTemplateMgr) DreamFactory.createObjectById("GovTemplateMgr");
	private TemplateNestMgr m_oNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
	private IStopWordMgr mStopWordMgr = (IStopWordMgr) DreamFactory.createObjectById("IStopWordMgr");
	private TemplateParseMgr oTemplateParseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
	/**
	 * Application property key whose value sits between the WCM URL and the exporter's returned
	 * path in exportTemplates.
	 */
	protected static final String EXPORT_PATH = "file.template.export.path";
	
	/**
	 * Names of request parameters read from the MethodContext; HOST is also used as the key under
	 * which findPublishFolder caches the looked-up host element in the context.
	 */
	public static class Parameters {
		public static final String TEMPID = "TEMPID";

		public static final String TEMPIDS = "TEMPIDS";

		public static final String TEMPNAME = "TEMPNAME";

		public static final String TEMPDESC = "TEMPDESC";

		public static final String TEMPTEXT = "TEMPTEXT";

		public static final String TEMPEXT = "TEMPEXT";

		public static final String OBJECTID = "OBJECTID";

		public static final String HOSTTYPE = "HOSTTYPE";

		public static final String HOSTID = "HOSTID";

		public static final String HOST = "HOST";

		public static final String TEMPTYPE = "TEMPTYPE";

		public static final String SITEID = "SITEID";

		public static final String PARENTID = "PARENTID";

		public static final String CHANNELIDS = "CHANNELIDS";

		public static final String SEARCHFIELDS = "SEARCHFIELDS";

		public static final String SEARCHVALUE = "SEARCHVALUE";

		public static final String CHECKALL = "CHECKALL";

		public static final String REDISTRIBUTEALL = "REDISTRIBUTEALL";

		public static final String CHANNELID = "CHANNELID";

	}
	/**
	 * 同步站点模板到栏目
	 * 
	 * @param _methodContext 含站点ID和栏目ID列表
	 * @return
	 * @throws WCMException
	 * @throws ParameterError
	 */
	public ApiResult synTemplates(MethodContext _methodContext)
			throws ParameterError, WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// SITEID defaults to 0 when absent; the site must then exist both as a WebSite record and
		// as a publish element.
		int siteId = _methodContext.getValue(PARAM_SITE_ID, 0);
		WebSite webSite = WebSite.findById(siteId);
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				WebSite.OBJ_TYPE, siteId);
		// The element must be a folder because it is cast to IPublishFolder below, and a missing
		// site or non-folder element ends the call with ParameterError before any right check.
		if (null == webSite || null == publishElement
				|| !publishElement.isFolder()) {
			throw new ParameterError(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.siteId",
					siteId));
		}

		// 权限判断
		if (!(loginUser.isAdministrator() || (m_oAuthServer.hasRight(loginUser,
				publishElement.getSubstance(),
				"webmgmt.website.syntemplates")))) {
			// Non-administrators need the fixed key webmgmt.website.syntemplates on the site's
			// substance; unlike the other operations, this key is not built from the media type.
			throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.synTemplates"));
		}

		IPublishFolder folder = (IPublishFolder) publishElement;
		// The site's channel outline template is put ahead of the folder's outline list. For
		// example, chnlOutlineTemp 12 with getOutlineTempIds returning "0,5,7" gives "12,0,5,7";
		// when it is 0 the list is left as it is.
		int chnlOutlineTemp = webSite.getChnlOutlineTemp();
		String outlineTempIds = getOutlineTempIds(folder);
		if (chnlOutlineTemp != 0) {
			outlineTempIds = chnlOutlineTemp + "," + outlineTempIds;
		}
		// nDetailTempId stays 0 when the site has no detail template, and that 0 is then written
		// to every channel.
		int nDetailTempId = 0;
		Template detailTemplate = m_oEmployMgr.getDetailTemplate(publishElement);
		if (null != detailTemplate) {
			nDetailTempId = detailTemplate.getId();
		}

		String channelIds = _methodContext.getValue(PARAM_CHANNELIDS);
		// Channels are resolved from the comma-separated CHANNELIDS for the login user;
		// doSynTemplates handles entries that come back null one by one.
		Channels channels = Channels.findByIds(loginUser, channelIds);

		// Every resolved channel gets the same outline list and detail template, and one report is
		// produced per requested channel ID.
		Reports reports = doSynTemplates(channels, outlineTempIds,
				nDetailTempId);
		// The log entry is written after all channels are processed, whatever the individual
		// report outcomes.
		addSimpleLog("同步站点模板到栏目", webSite, channels);
		return new ApiResult().data(reports);
	}
	
	
	/**
	 * Writes one system-management log entry naming the site and the channels. Channel
	 * descriptions and IDs are joined with commas and the trailing comma is removed, so channels 3
	 * and 9 give "[栏目ID=3,9]". Null channels are skipped. The log's system name is the site
	 * description of the last non-null channel, or empty when there is none.
	 */
	private void addSimpleLog(String title, WebSite webSite, Channels channels) throws WCMException {
		StringBuilder channelDesc = new StringBuilder("");
		StringBuilder channelIds = new StringBuilder("");
		String websiteName = "";
		Channel channel;
		for(int i=0; i < channels.size(); i++) {
			channel = (Channel) channels.getAt(i);
			if(channel != null) {
				channelDesc.append(channel.getDesc()).append(",");
				channelIds.append(channel.getId()).append(",");
				websiteName = channel.getSite().getDesc();
			}
		}
		if(channelDesc.length() > 0) {
			channelDesc.deleteCharAt(channelDesc.length()-1);
		}
		if(channelIds.length() > 0) {
			channelIds.deleteCharAt(channelIds.length()-1);
		}
		
		SimpleLogServer.operation(
				LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(),
				title,
				title + "站点[" + webSite.getName() + "][ID=" + webSite.getId() + "]到栏目["
						+ channelDesc.toString() + "][栏目ID=" + channelIds.toString() + "]",
				websiteName);
	}

	/**
	 * 实际的同步实现
	 * 
	 * @param channels
	 * @param outlineTempIds
	 * @param nDetailTempId
	 * @return
	 * @throws WCMException
	 */
	private Reports doSynTemplates(Channels channels, String outlineTempIds,
			int nDetailTempId) throws WCMException {
		Reports reports = new Reports("同步模板到栏目");
		String strMessage;

		// The loop runs over every requested position, including those whose channel did not
		// resolve.
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {

			Channel channel = (Channel) channels.getAt(i);
			// The message uses the requested ID from getIdAt, so an ID that did not resolve to a
			// channel still appears in its report.
			strMessage = String.format("同步模板到栏目[ID=%d]", Integer.valueOf(channels.getIdAt(i)));
			Report report = new Report(strMessage);
			// For an unresolved channel the report is set to type 5 and no templates are written.
			if (null == channel) {
				report.setType(5);
				reports.addReport(report);
			} else {
				IPublishFolder folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(channel);
				// The outline list is the comma-separated string built in synTemplates, possibly
				// with a 0 entry; both setters receive false as their last argument.
				m_oEmployMgr.setOutlineTemplates(folder, outlineTempIds, false);
				m_oEmployMgr.setDetailTemplate(folder, nDetailTempId, false);
				reports.addReport(report);
			}

		}
		return reports;
	}

	/**
	 * <p>
	 * 方法功能:获取站点所有的概览模板,将默认的模板放到最前面.</p>
	 * @param _folder
	 * @return
	 * @throws WCMException
	 */
	private String getOutlineTempIds(IPublishFolder _folder)
			throws WCMException {
		// Starts as "0", so a folder with no outline templates yields "0" rather than an empty
		// string.
		String outlineTempIds = "0";

		Templates outlineTempes = m_oEmployMgr.getOutlineTemplates(_folder);
		if (!outlineTempes.isEmpty()) {
			outlineTempIds = outlineTempes.getIdListAsString();
		}

		Template defaultTemp = m_oEmployMgr.getDefaultOutlineTemplate(_folder);
		// A 0 entry is prefixed only when the folder has no default outline template and real IDs
		// exist. Templates 5 and 7 with no default give "0,5,7", and with a default set they give
		// "5,7". An empty list stays "0" in both cases.
		if (null == defaultTemp && !outlineTempIds.equals("0")) {
			outlineTempIds = "0" + "," + outlineTempIds;
		}

		return outlineTempIds;
	}
	
	/**
	 * <p>方法功能:保存模板对象.</p>
	 * 
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult saveTemplate(MethodContext _MethodContext)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		IPublishFolder folder = null;
		// TEMPID is parsed directly with Integer.parseInt, so a non-numeric value ends the call
		// with NumberFormatException before any lookup.
		int nTemplateId = Integer.parseInt(_MethodContext.getValue(Parameters.TEMPID));
		Template currTemplate = null;
		String oprKey;
		// A positive TEMPID edits an existing template; 0 or a negative value creates a new
		// template in the folder named by HOSTTYPE and HOSTID.
		if (nTemplateId > 0) // modify
		{
			currTemplate = Template.findById(nTemplateId);
			if (null == currTemplate) {
				throw new WCMException(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.templateID", nTemplateId));
			}
			folder = currTemplate.getFolder();
			// The right key depends on the media type of the site that owns the folder. For
			// example, a WEBSITE site gives buildOprRoot "webmgmt" and then the key
			// "webmgmt.template.modify".
			BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(folder.getType(), folder.getId());
			WebSite webSite = baseChannel.getSite();
			int mediaType = webSite.getMediaType();
			oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".modify");
		} else
		// add
		{
			// findPublishFolder throws for a zero host type or ID, for an unknown element or for a
			// non-folder, and it caches the element under HOST.
			folder = findPublishFolder(_MethodContext);
			currTemplate = new Template();
			currTemplate.setFolder(folder);
			if (null == folder) {
				throw new WCMException(102101, I18NMessageProperties.get("GovTemplateServiceProvider.invalid.folder"));
			}
			BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(folder.getType(), folder.getId());
			WebSite webSite = baseChannel.getSite();
			int mediaType = webSite.getMediaType();
			oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".create");
		}

		// 权限判断
		if (!loginUser.isAdministrator()) {
			// Non-administrators pass with the key on either the system-management right object or
			// the template. A denial is written through LogAuthUtil before the AuthError.
			if (!(m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					|| m_oAuthServer.hasRight(loginUser, currTemplate, oprKey))) {
				LogAuthUtil.logAuthError(currTemplate, oprKey);
				throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.save.Templates"));
			}
		}

		// The template's properties are set from the request through WCMAJAXServiceHelper, with
		// OBJECTID, HOSTTYPE and HOSTID named as logic fields.
		String[] pLogicFields = { Parameters.OBJECTID, Parameters.HOSTTYPE,
				Parameters.HOSTID };
		currTemplate = (Template) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, _MethodContext, currTemplate, pLogicFields);
		// Only an existing template goes through the edit check and lock before saving; a template
		// in add mode skips it.
		if (!currTemplate.isAddMode()) {
			currTemplate.validCanEditAndLock(loginUser);
		}
		// The instance returned by save replaces the local one, so the log lines below use the
		// saved name and ID.
		currTemplate = m_oTemplateMgr.save(currTemplate, null, true,
				2);
		String systemName = folder.getInfo();
		// The log title follows the request, so it is "modify" for a positive TEMPID and "create"
		// otherwise.
		if (nTemplateId > 0) {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "修改模板", "修改了模板[" + currTemplate.getName() + "][模板ID=" + currTemplate.getId() + "]",
					systemName);
		} else {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "创建模板", "创建了模板[" + currTemplate.getName() + "][模板ID=" + currTemplate.getId() + "]",
					systemName);
		}
		return new ApiResult().data(currTemplate);
	}
	
	/**
	 * <p>方法功能:查找站点对象.</p>
	 * 
	 * @param _methodContext
	 * @return
	 * @throws WCMException
	 */
	private IPublishFolder findPublishFolder(MethodContext _methodContext)
			throws WCMException {
		// HOSTTYPE and HOSTID both default to 0 when absent, and 0 in either one is rejected with
		// error code 1101.
		int nObjectType = _methodContext.getValue(Parameters.HOSTTYPE,
				0);
		if (nObjectType == 0) {
			throw new WCMException(1101, I18NMessageProperties.get("GovTemplateServiceProvider.invalid.hosttype"));
		}

		int nObjectId = _methodContext.getValue(Parameters.HOSTID, 0);
		if (nObjectId == 0) {
			throw new WCMException(1101, I18NMessageProperties.get("GovTemplateServiceProvider.invalid.hostid"));
		}

		IPublishElement publishElement = PublishElementFactory.lookupElement(
				nObjectType, nObjectId);
		// An unknown type and ID pair gives error 200006, and an element that exists but is not a
		// folder gives error 10, so a returned value is always a folder.
		if (null == publishElement) {
			throw new WCMException(
					200006, I18NMessageProperties.get("GovTemplateServiceProvider.invalid.publishelement"));
		}

		if (!(publishElement instanceof IPublishFolder)) {
			throw new WCMException(10, I18NMessageProperties.get("GovTemplateServiceProvider.invalid.folder"));
		}
		// The element is stored in the method context under HOST before returning.
		_methodContext.putContextCacheData(Parameters.HOST, publishElement);
		return (IPublishFolder) publishElement;
	}
	
	/**
	 * <p>方法功能:查询模板对象.</p>
	 * 
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult queryTemplates(MethodContext _MethodContext)
			throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		int hostType = _MethodContext.getValue(Parameters.HOSTTYPE,
				0);
		int hostId = _MethodContext.getValue(Parameters.HOSTID, 0);
		String tempType = _MethodContext.getValue(Parameters.TEMPTYPE);
		WCMFilter filter = new WCMFilter();
		// The clause starts with " 1 = 1 " so that each condition can be appended with AND.
		// Placeholders bind in the order addSearchValues is called, so the optional TEMPTYPE value
		// has to come first. For example, TEMPTYPE 1, HOSTTYPE 7 and HOSTID 42 bind 1, 7, 42.
		StringBuilder stringBuilder = new StringBuilder(" 1 = 1 ");
		if (!CMyString.isEmpty(tempType)) {
			stringBuilder.append(" AND TEMPTYPE = ?");
			filter.addSearchValues(tempType);
		}
		// Host type and ID default to 0 and are always bound, so a request without them matches
		// only rows whose folder type and ID are 0.
		stringBuilder.append(" AND FOLDERTYPE = ? AND FOLDERID = ? ");
		filter.addSearchValues(hostType);
		filter.addSearchValues(hostId);
		filter.setWhere(stringBuilder.toString());
		// Extra conditions built from the request for "WCMTEMPLATE" are merged into the filter
		// after the where clause is set.
		WCMFilter extFilter = WCMServiceHelper.makeExtraWCMFilter(_MethodContext, "WCMTEMPLATE");
		filter.mergeWith(extFilter);
		Templates templates = Templates.openWCMObjs(loginUser, filter);
		// Marks the FOLDERNAME and TEMPTYPEDESC fields as special with the value "true" in
		// WCMJSONHelper before the templates are returned.
		WCMJSONHelper.setJSONSpecial(
				TemplateConstants.FieldName.FOLDERNAME,
				Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(
				TemplateConstants.FieldName.TEMPTYPEDESC,
				Boolean.TRUE.toString());
		return new ApiResult().data(templates);
	}
	
	/**
	 * Lists templates of one type that are available to a site and optionally to a parent channel
	 * and a channel. The site's own defaults are then moved to the front, and when no site is
	 * given and nothing matches, the defaults are used instead.
	 */
	public Templates queryOptionalTemplates(MethodContext methodContext)
			throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		// TEMPTYPE, SITEID, PARENTID and CHANNELID all default to 0 when absent.
		int tempType = methodContext.getValue(Parameters.TEMPTYPE, 0);
		int siteId = methodContext.getValue(Parameters.SITEID, 0);
		int parentId = methodContext.getValue(Parameters.PARENTID, 0);
		int channelId = methodContext.getValue(Parameters.CHANNELID, 0);
		
		WCMFilter filter = new WCMFilter();
		StringBuilder stringBuilder = new StringBuilder(" 1 = 1 ");
		
		stringBuilder.append(" AND (TEMPTYPE = ?)");
		filter.addSearchValues(tempType);

		// Each non-zero channel ID adds one more folder pair joined with OR. For example, siteId
		// 4, parentId 8 and channelId 9 bind 103, 4, 101, 8, 101, 9, so templates in the site
		// folder and in both channel folders match. With both channel IDs 0, only the site pair
		// remains.
		if(parentId != 0 && channelId != 0) {
			stringBuilder.append(" AND ((FOLDERTYPE = ? AND FOLDERID = ?) OR (FOLDERTYPE = ? AND FOLDERID = ? ) OR (FOLDERTYPE = ? AND FOLDERID = ?))");
			filter.addSearchValues(103);
			filter.addSearchValues(siteId);
			filter.addSearchValues(101);
			filter.addSearchValues(parentId);
			filter.addSearchValues(101);
			filter.addSearchValues(channelId);
		} else if(parentId != 0) {
			stringBuilder.append(" AND ((FOLDERTYPE = ? AND FOLDERID = ?) OR (FOLDERTYPE = ? AND FOLDERID = ? ))");
			filter.addSearchValues(103);
			filter.addSearchValues(siteId);
			filter.addSearchValues(101);
			filter.addSearchValues(parentId);
		} else if(channelId != 0) {
			stringBuilder.append(" AND ((FOLDERTYPE = ? AND FOLDERID = ?) OR (FOLDERTYPE = ? AND FOLDERID = ? ))");
			filter.addSearchValues(103);
			filter.addSearchValues(siteId);
			filter.addSearchValues(101);
			filter.addSearchValues(channelId);
		} else {
			stringBuilder.append(" AND (FOLDERTYPE = ? AND FOLDERID = ? )");
			filter.addSearchValues(103);
			filter.addSearchValues(siteId);
		}

		filter.setWhere(stringBuilder.toString());
		WCMFilter extFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMTEMPLATE");
		filter.mergeWith(extFilter);
		Templates templates = Templates.openWCMObjs(loginUser, filter);
		// When siteId is 0 and nothing matched, the defaults for the same type from GovTemplateMgr
		// are appended.
		if(siteId == 0 && templates.isEmpty()){
			Templates defaultTemplates  = queryDefaultTemplates(methodContext);
			if(!defaultTemplates.isEmpty()) {
				templates.addElements(defaultTemplates);
			}
		}
		// This runs only when a site is given and something matched; an unknown siteId throws
		// ParameterError here, but not when the result is empty.
		if(siteId > 0 && !templates.isEmpty()){
			WebSite webSite = WebSite.findById(siteId);
			if(webSite == null) {
				throw new ParameterError(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.siteId",
						siteId));
			}
			// For type 1, the site's channel outline template is moved to the front if it is in
			// the list; for type 2, the site's detail template is moved the same way. Other types
			// keep their order.
			if(tempType == 1) {
				int chnlOutlinetemp = webSite.getChnlOutlineTemp();
				if(templates.indexOf(chnlOutlinetemp)>=0){
					templates.remove(chnlOutlinetemp,false);
					templates.addElement(chnlOutlinetemp, 0);
				}
			}
			if(tempType == 2) {
				Template template = m_oEmployMgr.getDetailTemplate(webSite.getWCMType(), webSite.getId());
				if(template != null && templates.indexOf(template.getId())>=0){
					templates.remove(template,false);
					templates.addElement(template,0);
				}
			}
		}
		return templates;
	}
	
	/**
	 * Reads TEMPTYPE, 0 when absent, and delegates to GovTemplateMgr; queryOptionalTemplates also
	 * uses it as its fallback.
	 */
	public Templates queryDefaultTemplates(MethodContext methodContext)
			throws Exception {
			int tempType = methodContext.getValue(Parameters.TEMPTYPE, 0);
			return govTemplateMgr.queryDefaultTemplates(tempType);
	}
	
	/**
	 * <p>方法功能:删除模板对象.</p>
	 * 
	 * @param methodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult deleteTemplates(MethodContext methodContext)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		Reports reports = new Reports(DELETE_TEMPLATE);
		String tempIDs = methodContext.getValue(Parameters.TEMPIDS);
		// Templates are looked up from the comma-separated TEMPIDS; null entries are skipped
		// without a report and do not appear in the log.
		Templates templates = Templates.findByIds(loginUser, tempIDs);
		StringBuilder templateNames = new StringBuilder();
		StringBuilder templateIds = new StringBuilder();
		IPublishFolder publishFolder =null;
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++) {
			Template template = (Template) templates.getAt(i);

			if (template != null) {
				// Names and IDs are collected before the right check, so every found template
				// appears in the log line. publishFolder keeps the root of the last found template
				// and supplies the log's path.
				publishFolder = template.getRoot();
				templateNames.append(template.getName());
				templateNames.append(","); 
				templateIds.append(template.getId()); 
				templateIds.append(",");
				// Administrators and holders of webmgmt.template.remove on the template may delete
				// it; others get a failed report and the loop moves on.
				if (loginUser.isAdministrator()
						|| m_oAuthServer
								.hasRight(loginUser, template,
										"webmgmt.template.remove")) {

					Templates currTemplates = m_oNestMgr
							.getTemplatesNested(template);
					// When the nest manager returns any templates for this one, it is not deleted
					// and gets a type 5 report with the nesting message.
					if (currTemplates.size() > 0) {
						Report report = mStopWordMgr
								.setResult(
										String.format(
												DELETE_TEMPLATE_FAIL,
												template.getName()), 5,
												TEMPLATE_IS_NESTING);
						reports.addReport(report);
					} else {
						// 2. 删除模板
						m_oTemplateMgr.delete(template);
						// After deletion, a type 3 report carries the success text with "null" as
						// its detail.
						Report report = mStopWordMgr
								.setResult(
										String.format(DELETE_TEMPLATE_SUCCESS,
												template.getName()), 3, VALUE_NULL);
						reports.addReport(report);
					}

				} else {
					reports.addFailedReport(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.delete.Templates",
							template.getName()), null);
					continue;
				}
			}

		}
		// The trailing comma is cut only when something was appended, so "a,b," becomes "a,b".
		// With no templates found, both parts are empty and a log entry is still written.
		String tempTemplateName = templateNames.length() > 0 ? templateNames.substring(0, templateNames.length() - 1) : "";
		String tempTemplateId = templateIds.length() > 0 ? templateIds.substring(0, templateIds.length() - 1) : "";
		String operPath ="";
		if(publishFolder != null){
			operPath = publishFolder.getInfo();
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "删除模板", "删除了模板[" + tempTemplateName + "][模板ID=" + tempTemplateId + "]",
				operPath);
		return new ApiResult().data(reports);
	}

	/**
	 * For each found template the user may publish (administrator, or webmgmt.template.publish on
	 * the template), every element that employs it is published; a denied template gets a failed
	 * report instead.
	 */
	public ApiResult publishTemplates(MethodContext methodContext)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		String tempIDs = methodContext.getValue(Parameters.TEMPIDS);
		Reports reports = new Reports(PUBLISH_TEMPLATE);
		Templates templates = Templates.findByIds(loginUser, tempIDs);
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			if (template != null) {
				// 无权限直接下一重
				if (loginUser.isAdministrator()
						|| m_oAuthServer.hasRight(loginUser, template,
								"webmgmt.template.publish")) {

					List employers = m_oEmployMgr
							.getEmployers(template, null);
					// A template without employers gets a type 5 report; publishHost is still
					// called but adds nothing for an empty list.
					if (employers.isEmpty()) {
						Report report = mStopWordMgr
								.setResult(
										String.format(PUBLISH_TEMPLATE_FAIL,
												template.getName()), 5,
										TEMPLATE_INVALID);
						reports.addReport(report);
					}

					publishHost(employers, template.getType(), reports,
							template);
				} else {
					reports.addFailedReport(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.publish.Templates",
							template.getName()), null);
					continue;
				}
			}
		}
		return new ApiResult().data(reports);
	}

	/**
	 * Publishes each employing element by template type: type 1 and type 2 pass different codes to
	 * publishFolder, and any other type publishes nothing but still gets a success report. A null
	 * element gets a failure report, and an element whose folder refuses outline page tasks gets
	 * no report.
	 */
	private void publishHost(List employer, int nTemplateType, Reports reports,
			Template template) throws WCMException {
		PublishServer oPublishServer = PublishServer.getInstance();
		for (int k = 0; k < employer.size(); k++) {
			IPublishElement content = (IPublishElement) employer.get(k);
			if (content == null) {
				Report report = mStopWordMgr.setResult(String.format(
						PUBLISH_TEMPLATE_FAIL, template.getName()),
						5, TEMPLATE_CONTENT_NULL);
				reports.addReport(report);
			} else {
				// The outline-task check is made on the element's folder, while publishing targets
				// the element itself, cast to a folder.
				IPublishFolder folder = content.getFolder();
				if (folder.canDoOutlinePageTask()) {
					if (nTemplateType == 1) {
						oPublishServer.publishFolder(
								(IPublishFolder) content,
								8);
					} else if (nTemplateType == 2) {
						oPublishServer.publishFolder(
								(IPublishFolder) content,
								13);
					}
					Report report = mStopWordMgr.setResult(String.format(
							PUBLISH_TEMPLATE_SUCCESS, template.getName(),
							content.getInfo()), 3, VALUE_NULL);
					reports.addReport(report);
				}
			}
		}
	}
	
	/**
	 * <p>方法功能:模板预览.</p>
	 * 
	 * @return
	 * @throws WCMException
	 */
	public ApiResult preview(MethodContext methodContext)
			throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		int tempID = methodContext.getValue(Parameters.TEMPID, 0);

		// TEMPID defaults to 0, so an absent or non-positive ID is rejected before the lookup.
		if (tempID <= 0) {
			throw new ParameterError(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.tempid"));
		}

		Template currTemplate = Template.findById(tempID);
		BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(currTemplate.getFolderType(), currTemplate.getFolderId());
		int mediaType = baseChannel.getSite().getMediaType();
		// For example, an APP site gives the key "appmgmt.template.preview".
		String oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".preview");
		// 权限判断
		if (!loginUser.isAdministrator()) {
			if (!(m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					|| m_oAuthServer.hasRight(loginUser, currTemplate, oprKey))) {
				throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.preview.Templates",
						currTemplate.getName()));
			}
		}

		// Renders the template in the context of its own folder, using a task context whose first
		// argument is null. The generator's returned path is prefixed with the domain host to give
		// the preview URL.
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.lookupElement(currTemplate.getFolderType(),
						currTemplate.getFolderId());
		PublishTaskContext taskContext = new PublishTaskContext(null, folder);
		PublishPageContext pageContext = new PublishPageContext(folder,
				taskContext);
		String sUrl = PageGenerator.generatePage(pageContext, currTemplate);
		String urlPrefix = WCMServiceHelper.getDomainHost();
		String systemName = "";
		// The log's system name is the site name when the folder is a site, and otherwise the
		// channel navigation from queryChnlNav. It stays empty when the folder is missing or has a
		// non-positive ID.
		if (baseChannel != null && baseChannel.getId() > 0) {
			if (baseChannel.isSite()) {
				systemName = baseChannel.getName();
			}else{
				systemName = ((Channel) baseChannel).queryChnlNav();
			}
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "预览模板", "预览了模板[" + currTemplate.getName() + "][模板ID=" + currTemplate.getId() + "]",
				systemName);
		return new ApiResult().data(urlPrefix + sUrl);
	}
	
	/**
	 * <p>方法功能:模板校验.</p>
	 * 
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult check(MethodContext _MethodContext) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		String tempIDs = _MethodContext.getValue(Parameters.TEMPIDS);
		// Templates are resolved from the comma-separated TEMPIDS; null entries get no report and
		// no log entry.
		Templates templates = Templates.findByIds(loginUser, tempIDs);
		Reports reports = new Reports(CHECK_TEMPLATE);
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++) {
			Template template = (Template) templates.getAt(i);
			if (template != null) {
				// The key is built per template from its own site's media type, so templates from
				// different kinds of site are checked against different keys.
				BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(template.getFolderType(), template.getFolderId());
				WebSite site = baseChannel.getSite();
				int mediaType = site.getMediaType();
				String oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".check");
				// 权限判断
				if (!loginUser.isAdministrator()) {
					if (!(m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
							|| m_oAuthServer.hasRight(loginUser, template, oprKey))) {
						// A denied template gets a failed report and is neither parsed nor logged.
						reports.addFailedReport(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.check.Templates",
								template.getName()), null);
						continue;
					}
				}
				// bCanEdit is set when the static AuthServer check finds right 23 for the user on
				// the folder's substance, and it is passed to checkTemplate together with the
				// template.
				boolean bCanEdit = false;
				if(AuthServer.hasRight(loginUser,template.getFolder().getSubstance(),23)){
					bCanEdit = true;
				}
				// checkTemplate returns a report that is added as it is, and a log entry follows
				// for each checked template.
				reports.addReport(oTemplateParseMgr.checkTemplate(template,bCanEdit));
                
				SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "校验模板", "校验了模板[" + template.getName() + "][模板ID=" + template.getId() + "]",
                		"");
			}
		}
		// With no templates found, a warning is added. Otherwise the title summarises the found
		// count and the numbers of succeeded and failed reports; for example, 3 found with 2
		// passing and 1 denied gives the arguments 3, 2, 1.
		if(nSize == 0){
			reports.addWarnedReport(I18NMessageProperties.get("GovTemplateServiceProvider.template.notfound"), null);
		}else {
			int successTemplate = reports.getSucessedReporter().size();
			int failTemplate = reports.getFailedReporter().size();
			String sTitle = I18NMessageProperties.get("GovTemplateServiceProvider.check.template.info",
					nSize, successTemplate, failTemplate);
			reports.setTitle(sTitle);
		}
		return new ApiResult().data(reports);
	}
	
	/**
	 * <p>方法功能:查找站点对象.</p>
	 * 
	 * @param _MethodContext
	 * @param ObjectId 对象ID
	 * @return
	 * @throws WCMException
	 */
	private IPublishFolder findPublishFolder(MethodContext _MethodContext,int ObjectId)
			throws WCMException {

		// Does the same checks as the one-argument variant, but the element type is fixed to
		// OBJTYPE and the ID comes from the caller; HOSTTYPE and HOSTID are not read.
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				OBJTYPE, ObjectId);
		if (null == publishElement) {
			throw new WCMException(
					200006,I18NMessageProperties.get("GovTemplateServiceProvider.invalid.publishelement"));
		}

		if (!(publishElement instanceof IPublishFolder)) {
			throw new WCMException(10, I18NMessageProperties.get("GovTemplateServiceProvider.invalid.folder"));
		}
		_MethodContext.putContextCacheData(Parameters.HOST, publishElement);
		return (IPublishFolder) publishElement;
	}

	/**
	 * <p>方法功能:模板附件重置</p>
	 * 
	 * @param methodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult redistributeAppendixes(MethodContext methodContext)
			throws WCMException, ParameterError {

		User loginUser = ContextHelper.getLoginUser();
		String tempIDs = methodContext.getValue(Parameters.TEMPIDS);
		Templates templates = Templates.findByIds(loginUser, tempIDs);
		// An empty TEMPIDS result is rejected with ParameterError.
		if (templates == null || templates.isEmpty()) {
			throw new ParameterError(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.tempid"));
		}
		// The media type, and so the right key, comes from the first template only and is then
		// used for every template in the batch.
		Template tempTemplate = (Template)templates.getAt(0);
		BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(tempTemplate.getFolderType(), tempTemplate.getFolderId());
		int mediaType = baseChannel.getSite().getMediaType();
		String oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".redistribute");
		// 权限判断
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)) {
			for (int i = 0; i < templates.size(); i++) {
				Template checkTemplate = (Template)templates.getAt(i);
				if (checkTemplate != null && !m_oAuthServer.hasRight(loginUser, checkTemplate, oprKey)) {
					throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.redistributeAppendixes.Templates"));
				}
			}
		}
		// The redistribution itself and its per-template reports come from TemplateMgr.
		Reports reports = m_oTemplateMgr.redistributeAppendixes(templates);
		
		Template template;
		StringBuilder templateName = new StringBuilder("");
		StringBuilder templateIds = new StringBuilder("");
		String systemName = "";
		// Names and IDs are joined for the log, and the system name is the folder info of the last
		// non-null template.
		for(int i=0; i<templates.size(); i++) {
			template = (Template)templates.getAt(i);
			if(template != null) {
				templateName.append(template.getName()).append(",");
				templateIds.append(template.getId()).append(",");
				systemName = template.getFolder().getInfo();
			}
		}
		if(templateName.length() > 0) {
			templateName.deleteCharAt(templateName.length()-1);
		}
		if(templateIds.length() > 0) {
			templateIds.deleteCharAt(templateIds.length()-1);
		}
		
		SimpleLogServer.operation(
				LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(),
				"同步模板到附件",
				"同步了模板[" + templateName.toString() + "][模板ID=" + templateIds.toString() + "]到附件",
				systemName);
		
		return new ApiResult().data(reports);
	}
	
/*****************************************************导入导出开始*************************************************************/
	
	public ApiResult exportTemplates(MethodContext _methodContext)
			throws Throwable {

		User loginUser = ContextHelper.getLoginUser();
		// IDs come from getObjectIds rather than from TEMPIDS; an empty result is rejected.
		Templates templates = Templates.findByIds(loginUser, _methodContext.getObjectIds());
		if (templates == null || templates.isEmpty()) {
			throw new ParameterError(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.tempid"));
		}
		Template template = (Template)templates.getAt(0);
		BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(template.getFolderType(), template.getFolderId());
		WebSite site = baseChannel.getSite();
		int mediaType = site.getMediaType();
		String oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".export");
		// 权限判断
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)) {
			for (int i = 0; i < templates.size(); i++) {
				Template checkTemplate = (Template)templates.getAt(i);
				if (checkTemplate != null && !m_oAuthServer.hasRight(loginUser, checkTemplate, oprKey)) {
					LogAuthUtil.logAuthError(templates, oprKey);
					throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.export.Templates"));
				}
			}
		}
		TemplateExporter exporter = new TemplateExporter();
		// The response content type is set to HTML before the export runs.
		_methodContext.setContentTypeIsHTML();
		String path = exporter.export(templates);
		// The result is the WCM URL, then the EXPORT_PATH property value, then the exporter's
		// returned path, joined with no separator added between them.
		String urlPrefix = WCMServiceHelper.getWCMURL()+ApplicationProperties.get(EXPORT_PATH); 
		return new ApiResult().data(urlPrefix+path);
	}
	
	public ApiResult importTemplates(MethodContext methodContext)
			throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		// The folder comes from HOSTTYPE and HOSTID through findPublishFolder, while the media
		// type below is read from the separately named HostType and HostId values; a missing
		// BaseChannel stops the import.
		IPublishFolder publishFolder = findPublishFolder(methodContext);
		String sImportFile = methodContext.getValue("ImportFile");
		// ImportMode and PicMode default to 1; only mode 1 runs the same-name right check.
		int nImportMode = methodContext.getValue("ImportMode",
				1);
		int nPicMode = methodContext.getValue("PicMode",
				1);
		int hostType = methodContext.getValue("HostType", 0);
		int hostId = methodContext.getValue("HostId", 0);
		
		/** 权限判断begin **/
		BaseChannel baseChannel = (BaseChannel)BaseChannel.findById(hostType,hostId);
		if(baseChannel== null){
			throw new WCMException("传入参数错误，无法获得媒体类型信息");
		}
		int mediaType = baseChannel.getSite().getMediaType();
		String oprKey = buildOprKey(buildOprRoot(mediaType, true), "template", ".import");
		// 权限判断
		if (!loginUser.isAdministrator()) {
			if (!(m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					|| m_oAuthServer.hasRight(loginUser, publishFolder.getSubstance(), oprKey))) {
				throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.import.Templates"));
			}
		}
		/** 权限判断end **/

		Templates oTemplatesWithNoRight = null;
		// 检查目录下，是否已经存在同名模板
		if (nImportMode == 1) {
			// In mode 1, names from the import file that match templates in other folders of the
			// site where the user lacks the import right are collected and handed to the zip
			// importer.
			oTemplatesWithNoRight = getTemplatesWithNoRight(publishFolder,
					sImportFile);
		}
		
		String sFileEncode = methodContext.getValue("FileEncode");
		// A non-empty FileEncode is put into ContextParameters slot 9 for the importers, and the
		// finally block reads slot 9 again when one was given.
		if (!CMyString.isEmpty(sFileEncode)) {
			ContextParameters.set(9, sFileEncode);
		}
		
		Reports reports = null;
		try {
			TemplateImporter importer = new TemplateImporter();
			String sFileExt = CMyFile.extractFileExt(sImportFile);
			// A zip extension, in any letter case, goes through importFromZip with the picture
			// mode and the no-right list. Any other extension is imported as a single HTML file
			// named by SrcFileName, without that list.
			if (sFileExt.equalsIgnoreCase("zip")) {
				reports = importer.importFromZip(publishFolder, sImportFile,
						nImportMode, nPicMode, null, oTemplatesWithNoRight);
			} else {
				String sSrcHtmlFileName = methodContext.getValue("SrcFileName");
				reports = importer.importFromHTML(publishFolder, sImportFile,
						nImportMode, sSrcHtmlFileName);
			}
		} finally {
			if (!CMyString.isEmpty(sFileEncode)) {
				ContextParameters.get(9);
			}
		}
		return new ApiResult().data(reports);
	}

	/**
	 * 找出导入文件中与站点下已有模板同名、且当前用户无权导入其所在目录的模板
	 * 
	 * @param publishFolder
	 * @param sImportFile
	 * @return
	 * @throws Throwable 
	 */
	private Templates getTemplatesWithNoRight(IPublishFolder publishFolder,
			String sImportFile) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		int nFolderId = publishFolder.getId();
		int nFolderType = publishFolder.getType();
		TemplateImporter importer = new TemplateImporter();
		
		String[] pTempNames = null;
		// For a non-zip file the only name is the file's main name; for a zip, the names are read
		// from the archive.
		if (!CMyFile.extractFileExt(sImportFile).equalsIgnoreCase("zip")) {
			pTempNames = new String[]{CMyFile.extractMainFileName(sImportFile)};
		} else {
			pTempNames = importer.extractTemplateNamesFromZip(sImportFile);
		}
		IPublishFolder siteFolder = publishFolder.getRoot();
		// All managed templates under the site root are fetched once, with -1, null and true as
		// arguments, and then searched by name for each imported name.
		Templates oManagerdTemplates = m_oTemplateMgr.getManagedTemplates(
				siteFolder, -1, null, true);
		Templates oTemplatesWithNoRight = new Templates(loginUser);
		for (int i = 0; i < pTempNames.length; i++) {
			String sTempName = pTempNames[i];
			Template oCurrTemplate = oManagerdTemplates
					.findByName(sTempName);
			if (oCurrTemplate != null) {
				int nCurrFolderId = oCurrTemplate.getFolderId();
				int nCurrFolderType = oCurrTemplate.getFolderType();
				// A match is flagged only when its folder ID is non-negative, its folder type or
				// ID differs from the target folder, and the user lacks webmgmt.template.import on
				// that folder. Matches in the target folder itself are never flagged.
				if (nCurrFolderId >= 0
						&& (nCurrFolderId != nFolderId || nCurrFolderType != nFolderType)
						&& !m_oAuthServer.hasRight(loginUser,
								(BaseChannel)BaseChannel.findById(nCurrFolderType, nCurrFolderId),
								"webmgmt.template.import")) {
					oTemplatesWithNoRight.addElement(oCurrTemplate);
				}
			}
		}
		return oTemplatesWithNoRight;
	}
	
	/**
	 * Looks up TEMPID, 0 when absent, and rejects a missing template. It then requires
	 * administrator status or the webmgmt.template right on the template, and each successful
	 * lookup is logged.
	 */
	public Template findTemplateById(MethodContext _MethodContext)
			throws WCMException, ParameterError {
		int tempID = _MethodContext.getValue(Parameters.TEMPID, 0);
		Template currTemplate = Template.findById(tempID);
		User loginUser = ContextHelper.getLoginUser();
		if (currTemplate== null){
			throw new ParameterError(I18NMessageProperties.get("GovTemplateServiceProvider.invalid.tempid"));
		}
		
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, currTemplate,"webmgmt.template")) {
			throw new AuthError(I18NMessageProperties.get("GovTemplateServiceProvider.no.right.find.Templates"));
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查找模板", "查找结果[模板ID=" + currTemplate.getId() + "][模板名称=" + currTemplate.getName() + "]",
				"");
		return currTemplate;

	}	
	
	/**
	 * A new system-management right object is created on each call and serves as the module-level
	 * target of the hasRight checks.
	 */
	private CMSObj getModuleRightObj() throws WCMException {
		return RightSysMgmtObj.createNewInstance();
	}
	
	/**
	 * Maps the site media type to a right-key root: WEBSITE, APP and WEIXIN give webmgmt, appmgmt
	 * and weixinmgmt when isMgmt is true, and web, app and weixin otherwise. An unknown or other
	 * media type returns null. Every caller here passes true.
	 */
	private String buildOprRoot(int mediaType, boolean isMgmt)
			throws WCMException {
		
		String oprRoot = null;
		MediaTypeEnum mediaTypeEnum = MediaTypeEnum.valueToEnum(mediaType);
		if (mediaTypeEnum != null) {
			switch (mediaTypeEnum) {
			case WEBSITE:
				oprRoot = isMgmt ? "webmgmt" : "web";
				break;
			case APP:
				oprRoot = isMgmt ? "appmgmt" : "app";
				break;
			case WEIXIN:
				oprRoot = isMgmt ? "weixinmgmt" : "weixin";
				break;
			default:
				break;
			}
		}
		
		return oprRoot;
	}

	/**
	 * Joins root, type and suffix, adding a dot before the type only when it lacks one, so
	 * ("appmgmt", "template", ".export") and ("appmgmt", ".template", ".export") both give
	 * "appmgmt.template.export". The suffix is appended as given and must carry its own leading
	 * dot.
	 */
	private String buildOprKey(String oprRoot, String oprType, String oprSuffix) {
		return oprRoot + (oprType.startsWith(".") ? oprType : "." + oprType) + oprSuffix;
	}
}
