/*
 * Serves the permission-management calls for users, roles, system modules and right templates,
 * each method reading its parameters from a MethodContext and answering with maps, an ApiResult or
 * template lists. Reads resolve a user (falling back to the login user) and a module or object,
 * then either list everything for administrators or ask the auth server or right manager what the
 * user or role actually holds. Writes (save, copy, remove) first find the template and the site or
 * channel it is bound to, derive an operation key from that site's media type, and refuse
 * non-administrators lacking that key. Right values are strings of one digit per operation index,
 * rebuilt by merging or by setting positions before being saved and logged.
 */
package com.calbedor.gov.auth;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.IGovRightMgr;
import com.calbedor.auth.RightDefaultObj;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.auth.RightTemplate;
import com.calbedor.auth.RightTemplates;
import com.calbedor.auth.RightTypeHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.config.OperationConfig;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.GovCommonConstants;
import com.calbedor.gov.editorcenter.auth.ISiteRoleMgr;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

/**
 * Every public method takes a MethodContext, reads its inputs through the Parameters keys, and
 * returns data or throws ParameterError for bad input and AuthError for denied access.
 */
public class GovRightServiceProvider implements ISelfDefinedServiceProvider
{
	private static Logger logger = Logger.getLogger(GovRightServiceProvider.class);
	
	/**
	 * The three collaborators are looked up by id through DreamFactory when the provider is
	 * constructed and are shared by all its methods.
	 */
	private ISiteRoleMgr m_oSiteRoleMgr = (ISiteRoleMgr)DreamFactory.createObjectById("ISiteRoleMgr");
	
	private IAuthServer m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
	
	private IGovRightMgr govRightMgr = (IGovRightMgr)DreamFactory.createObjectById("IGovRightMgr");
	
	/**
	 * Request parameter names; the case of each string is what callers must send, so
	 * "RightTemplateId" and "RIGHTTEMPLATEID" are different keys.
	 */
	public static class Parameters {
		public static final String SITEID = "SITEID";
		
		public static final String CHANNELID = "CHANNELID";
		
		public static final String RIGHTTEMPLATEID = "RightTemplateId";
		
		public static final String RIGHTTEMPLATEIDS = "RightTemplateIds";
		
		public static final String TARGETRIGHTTEMPLATEID = "TargetRightTemplateId";
		
		public static final String RTNAME = "RTName";
		
		public static final String OBJTYPE = "OBJTYPE";
		
		public static final String OBJID = "OBJID";
		
		public static final String OPRKEYS = "OPRKEYS";
		
		public static final String HASRIGHT = "HASRIGHT";

		public static final String DESC = "DESC";

		public static final String DISPNAME = "DISPNAME";

		public static final String TYPE = "TYPE";

		public static final String NAME = "NAME";

		public static final String INDEX = "INDEX";

		public static final String SYSMODULE= "SysModule";
		
		public static final String CHILDREN = "CHILDREN";
		
		public static final String USERID = "USERID";
		
		public static final String ROLEID = "ROLEID";
		public static final String OPRROOT = "OprRoot";
		public static final String OPRTYPE = "OprType";
		public static final String MEDIATYPE = "MediaType";
		
		/**
		 * 模块ID
		 */
		public static final String MODULEID = "MODULEID";
	}
	
	/**
	 * Administrators with a resolvable module get every key on that module; any other user, or an
	 * unknown SysModule, gets the concatenation of each role's keys, with duplicates kept when
	 * roles share keys.
	 */
	public List<Map<String, Object>> queryAuthorizedOprKeysByUser(MethodContext oMethodContext) throws Exception {
		int nSysModule = oMethodContext.getValue(Parameters.SYSMODULE, 0);
		AuthConstants.WcmModule module = AuthConstants.WcmModule.getWcmModule(nSysModule);
		
		int nUserId = oMethodContext.getValue(Parameters.USERID, 0);
		User oUser = User.findById(nUserId);
		// The module must be non-null here, so an administrator whose SysModule is missing or
		// unknown takes the role path below.
		if(null != module && oUser != null && oUser.isAdministrator()) {
			return m_oAuthServer.queryOprKeysOnModule(module);
		}
		
		// Roles come from the site role manager, and each role is resolved through its right
		// template by the overload below.
		Roles oRoles = m_oSiteRoleMgr.queryAllRolesByUser(oUser);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < oRoles.size(); i++) {
			List<Map<String, Object>> list = queryAuthorizedOprKeysByRole(module, (Role)oRoles.getAt(i));
			if(null != list && !list.isEmpty()) {
				results.addAll(list);
			}
		}
		return results;
	}
	
	/**
	 * Same administrator shortcut as the user variant, but keyed on the role being the
	 * administrators role rather than on a user.
	 */
	public List<Map<String, Object>> queryAuthorizedOprKeysByRole(MethodContext oMethodContext) throws Exception {
		int nSysModule = oMethodContext.getValue(Parameters.SYSMODULE, 0);
		AuthConstants.WcmModule module = AuthConstants.WcmModule.getWcmModule(nSysModule);
		
		int nRoleId = oMethodContext.getValue(Parameters.ROLEID, 0);
		Role oRole = Role.findById(nRoleId);
		if(null != module && oRole != null && oRole.isAdministrators()) {
			return m_oAuthServer.queryOprKeysOnModule(module);
		}
		return queryAuthorizedOprKeysByRole(module, oRole);
	}
	
	/**
	 * Looks up the right template bound to the role and asks the right manager for its keys across
	 * every media type (MediaTypeEnum.ALL); the final flag is true here, whereas queryOprKeys
	 * passes false.
	 */
	public List<Map<String, Object>> queryAuthorizedOprKeysByRole(AuthConstants.WcmModule module, Role role) throws Exception {
		RightTemplate template = m_oSiteRoleMgr.findRightTemplateByRole(role);
		return govRightMgr.queryOprKeys(module, template, MediaTypeEnum.ALL.value, true);
	}
	
	/**
	 * 权限基本概念来源：谁对什么东西具有哪些权限
	 * 以此为依据，那么，普通用户在那个位置进行思考时，应该有两个维度的对象：
	 * User:未指定时使用当前用户，即ContextHelper.getLoginUser()
	 * Object:所操作的对象，用户希望知道自己对这个对象具有什么样的权限
	 * 那么，对于管理员来说，查询对象是不需要考虑的
	 */
	public List<Map<String, Object>> queryOprRootsHavingRight(MethodContext oMethodContext) throws Exception {
		// USERID defaults to 0; when no user is found for it, or the found user has id 0, the
		// current login user is used instead.
		int nUserId = oMethodContext.getValue(Parameters.USERID, 0);
		
		User oUser = User.findById(nUserId);
		if(oUser == null || oUser.getId() == 0) {
			oUser = ContextHelper.getLoginUser();
		}
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<OperationConfig> oprRoots = null;
			// The module may be null for an unknown SysModule, and only the administrator branch
			// iterates module.oprRoots.
			int nSysModule = oMethodContext.getValue(Parameters.SYSMODULE, 0);
			AuthConstants.WcmModule module = AuthConstants.WcmModule.getWcmModule(nSysModule);
		
		if(oUser.isAdministrator()) {//对于管理员，不提供动态对象的校验，只有固定的校验方式
			oprRoots = new ArrayList<OperationConfig>();
			for (AuthConstants.WcmModule.OprRoot item : module.oprRoots) {
				OperationConfig config = m_oAuthServer.createOperationConfig(item.value, true);
				oprRoots.add(config);
			}
		} else{//对于普通用户，提供动态的对象校验
			int nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
			int nObjId = oMethodContext.getValue(Parameters.OBJID, 0);
			BaseObj obj = null;
			// The object is looked up only when both type and id are positive; otherwise null is
			// passed and the auth server decides roots without a target object.
			if(nObjType > 0 && nObjId > 0) {
				obj = BaseObj.findById(nObjType, nObjId);
			}
			oprRoots = m_oAuthServer.getOprRootsHavingRight(oUser, module, obj);
		}
		// Every returned config is marked as granted before conversion, since both branches only
		// yield roots the user may use.
		for (OperationConfig oprRoot:oprRoots) {
			oprRoot.setHasRight(true);
			result.add(oprRoot.toMap());
		}
		return result;
	}
	
	/**
	 * Resolves the user like queryOprRootsHavingRight, then lists the operation types beneath the
	 * OprRoot parameter that the user holds.
	 */
	public List<Map<String, Object>> queryOprTypesHavingRight(MethodContext oMethodContext) throws Exception {
		int nUserId = oMethodContext.getValue(Parameters.USERID, 0);
		
		User oUser = User.findById(nUserId);
		if(oUser == null || oUser.getId() == 0) {
			oUser = ContextHelper.getLoginUser();
		}
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<OperationConfig> oprTypes = null;
		String oprRoot = oMethodContext.getValue(Parameters.OPRROOT);
		if(oUser.isAdministrator()) {//对于管理员，不提供动态对象的校验，只有固定的校验方式
			oprTypes = new ArrayList<OperationConfig>();
			// For administrators the types are every child registered under the root, each built
			// as a config with the child name, its display name and the root as its type.
			String[] children = RightTypeHelper.getRightTypesChildren(oprRoot).toArray(new String[0]);
			for (int i = 0; i < children.length; i++) {
				String oprType = children[i];
				String dispName = RightTypeHelper.getRightTypeName(oprType);
				OperationConfig config = new OperationConfig();
				config.setDispName(dispName);
				config.setName(oprType);
				config.setHasRight(true);
				config.setType(oprRoot);
				oprTypes.add(config);
			}
		} else {//对于普通用户，提供动态的对象校验
			int nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
			int nObjId = oMethodContext.getValue(Parameters.OBJID, 0);
			// Unlike the root query, the object is looked up here even when OBJTYPE or OBJID is 0.
			CMSObj obj = (CMSObj) BaseObj.findById(nObjType, nObjId);
			oprTypes = m_oAuthServer.getOprTypesHavingRight(oUser, obj, oprRoot);
		}
		for (OperationConfig oprTypeConf:oprTypes) {
			oprTypeConf.setHasRight(true);
			result.add(oprTypeConf.toMap());
		}
		return result;
	}
	
	/**
	 * Third level of the root → type → key hierarchy: lists the operation keys under the OprType
	 * parameter that the user holds.
	 */
	public List<Map<String, Object>> queryOprKeysHavingRight(MethodContext oMethodContext) throws Exception {
		int nUserId = oMethodContext.getValue(Parameters.USERID, 0);
		
		User oUser = User.findById(nUserId);
		if(oUser == null || oUser.getId() == 0) {
			oUser = ContextHelper.getLoginUser();
		}
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<OperationConfig> oprKeys = null;
		String sOprType = oMethodContext.getValue(Parameters.OPRTYPE);
		if(oUser.isAdministrator()) {//对于管理员，不提供动态对象的校验，只有固定的校验方式
			// Administrators get every configured key of the type with no object check.
			oprKeys = m_oAuthServer.getOprConfigKeys(sOprType);
		} else {//对于普通用户，提供动态的对象校验
			int nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
			int nObjId = oMethodContext.getValue(Parameters.OBJID, 0);
			CMSObj obj = (CMSObj) BaseObj.findById(nObjType, nObjId);
			oprKeys = m_oAuthServer.getHashRightOprsOnOprType(oUser, obj, sOprType);
		}
		for (OperationConfig oprRoot:oprKeys) {
			oprRoot.setHasRight(true);
			result.add(oprRoot.toMap());
		}
		return result;
	}

	/**
	 * 查询用户具有权限的系统模块，管理员返回全部模块
	 */
	public List<Map<String, String>> querySysModulesHavingRight(MethodContext oMethodContext) throws Exception {
		// Returns VALUE/NAME pairs; a non-administrator sees a module only when the auth server
		// reports at least one operation root held on it.
		int nUserId = oMethodContext.getValue(Parameters.USERID, 0);
		
		User oUser = User.findById(nUserId);
		if(oUser == null || oUser.getId() == 0) {
			oUser = ContextHelper.getLoginUser();
		}
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(AuthConstants.WcmModule module : AuthConstants.WcmModule.values()) {
			// The administrator check is repeated per module but does not change inside the loop,
			// so an administrator always receives all modules.
			if(oUser.isAdministrator()){
				Map<String, String> map = new HashMap<String, String>();
				map.put("VALUE", String.valueOf(module.value));
				map.put("NAME", module.desc);
				list.add(map);
			} else {
				List<OperationConfig> configs = m_oAuthServer.getOprRootsHavingRight(oUser, module);
				if(configs != null && !configs.isEmpty()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("VALUE", String.valueOf(module.value));
					map.put("NAME", module.desc);
					list.add(map);
				}
			}
		}
		return list;
	}
	
	/**
	 * Lists every module unfiltered and uses MODULEID/MODULENAME keys, not the VALUE/NAME keys of
	 * the other module queries.
	 */
	public List<Map<String, String>> queryAllSysModules(MethodContext oMethodContext) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(AuthConstants.WcmModule module : AuthConstants.WcmModule.values()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("MODULEID", String.valueOf(module.value));
			map.put("MODULENAME", module.desc);
			list.add(map);
		}
		return list;
	}

	/**
	 * Lists the modules usable for editing one right template, filtered by the media type of the
	 * site that owns the template.
	 */
	public ApiResult querySysModules(MethodContext methodContext) throws Exception {
		User oLoginUser = ContextHelper.getLoginUser();
		int nRightTemplateId = methodContext.getValue(Parameters.RIGHTTEMPLATEID, 0);
		RightTemplate oRightTemplate = RightTemplate.findById(nRightTemplateId);
		// 验证是否可编辑该权限模板
		BaseChannel govObjObj = (BaseChannel)BaseChannel.findById(oRightTemplate.getObjType(), oRightTemplate.getObjId());
		// Media type stays ALL when the template is not bound to a found site or channel;
		// otherwise it is the owning site's media type, even when the template is bound to a
		// channel.
		int mediaType = MediaTypeEnum.ALL.value;
		if(govObjObj != null && govObjObj.getId() != 0) {
			mediaType = govObjObj.getSite().getMediaType();
		}
		// The key checked carries no suffix, e.g. a template under a site with media type APP
		// needs "appmgmt.righttemplate".
		if(! oLoginUser.isAdministrator()
				&& ! m_oAuthServer.hasRight(ContextHelper.getLoginUser(), oRightTemplate, determineOprKeyByMediaType(mediaType, null))) {
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		// A module is kept only if it declares support for the template's media type; with ALL,
		// support is whatever the module reports for ALL.
		for(AuthConstants.WcmModule module : AuthConstants.WcmModule.values()) {
			MediaTypeEnum enumObj = MediaTypeEnum.valueToEnum(mediaType);
			if(module.isMediaTypeSupportedForSysModule(enumObj)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("VALUE", String.valueOf(module.value));
				map.put("NAME", module.desc);
				list.add(map);
			}
		}	
		return new ApiResult().data(list);
	}
	
	/**
	 * 权限模板与模块权限点列表
	 */
	public ApiResult queryOprKeys(MethodContext oMethodContext) throws Exception {
		// Lists a module's operation keys together with whether the chosen template grants each,
		// after checking the caller may manage that template.
		User oLoginUser = ContextHelper.getLoginUser();
		int nSysModule = oMethodContext.getValue(Parameters.SYSMODULE, 0);
		AuthConstants.WcmModule module = AuthConstants.WcmModule.getWcmModule(nSysModule);
		// An unknown SysModule is rejected before any template lookup.
		if(module == null) {
			throw new ParameterError("传入参数错误");
		}
		
		//验证是否具有管理该权限模板的权限
		int nRightTemplateId = oMethodContext.getValue(Parameters.RIGHTTEMPLATEID, 0);
		RightTemplate oRightTemplate = RightTemplate.findById(nRightTemplateId);
		if(oRightTemplate == null) {
			throw new ParameterError(I18NMessageProperties.get(
					"GovRightServiceProvider.invalid.righttemplate", nRightTemplateId));
		}

		// 验证是否可编辑该权限模板
		BaseChannel govObjObj = (BaseChannel)BaseChannel.findById(oRightTemplate.getObjType(), oRightTemplate.getObjId());
		// Media type is derived exactly as in querySysModules, so listing and saving keys use the
		// same site-based rule.
		int mediaType = MediaTypeEnum.ALL.value;
		if(govObjObj != null && govObjObj.getId() != 0) {
			mediaType = govObjObj.getSite().getMediaType();
		}
		if(! oLoginUser.isAdministrator()
				&& ! m_oAuthServer.hasRight(oLoginUser, oRightTemplate, determineOprKeyByMediaType(mediaType, null))) {
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		// The derived media type is passed on so the right manager can limit keys to that site
		// kind; the false flag differs from the role-based lookup, which passes true.
		List<Map<String, Object>> list = govRightMgr.queryOprKeys(module, oRightTemplate, mediaType, false);
		return new ApiResult().data(list);
	}

	/**
	 * 复制多个模板的权限到目标模板
	 * @param methodContext
	 * @return
	 */
	public ApiResult copyRightsTo(MethodContext methodContext) throws Exception {
		// Overwrites the target template's right value with the merge of the listed source
		// templates, then logs names and ids.
		User user = ContextHelper.getLoginUser();
		
		String rightTemplateIds = methodContext.getValue(Parameters.RIGHTTEMPLATEIDS);
		RightTemplates rightTemplates = RightTemplates.findByIds(user, rightTemplateIds);
		// findByIds receives the login user as well as the id string; an empty result, whether
		// from bad ids or none found, is rejected before anything is written.
		if(rightTemplates.size() == 0) {
			throw new ParameterError(String.format("传入模板参数[IDs=%s]有误", rightTemplateIds));
		}
		// 获取合并后的权限
		String rightValue = mergeRights(rightTemplates);
		
		// 获取目标模板
		int targetRightTemplateId = methodContext.getValue(Parameters.TARGETRIGHTTEMPLATEID, 0);
		// The merge above is computed before the target is validated, but nothing is saved until
		// both the target lookup and the permission check pass.
		RightTemplate targetRightTemplate = RightTemplate.findById(targetRightTemplateId);
		if(targetRightTemplate == null) {
			throw new ParameterError(I18NMessageProperties.get(
					"GovRightServiceProvider.invalid.righttemplate", targetRightTemplateId));
		}
		// The target's owning site or channel picks the key, e.g. a WEIXIN site gives
		// "weixinmgmt.righttemplate.copy"; with no bound object the key is
		// "righttemplate.template" without the suffix.
		BaseChannel govObj = (BaseChannel)BaseChannel.findById(targetRightTemplate.getObjType(), targetRightTemplate.getObjId());
		// 验证权限
		if(! user.isAdministrator()
				&& ! m_oAuthServer.hasRight(user, targetRightTemplate,
						determineOprKeyOnMediaType(govObj , ".copy"))) {
			throw new AuthError(I18NMessageProperties.get("GovRightServiceProvider.no.right.copy.right"));
		}
		// The target's previous value is replaced, not combined: only the sources' bits survive.
		targetRightTemplate.setRightValue(rightValue);
		targetRightTemplate.save(user);
		
		String systemName = "";
		if(govObj != null && govObj.getId() > 0) {
			if(govObj.isSite()) {
				systemName = govObj.getName();
			} else {
				systemName = ((Channel)govObj).queryChnlNav();
			}
		}
		String templateNames = "";
		String templateIds = "";
		// Builds comma-joined names and ids for the log; the trailing comma is cut below, which is
		// safe because at least one template is guaranteed.
		for (int i = 0; i < rightTemplates.size(); i++) {
			RightTemplate rt = (RightTemplate) rightTemplates.getAt(i);
			templateNames += rt.getName() + ",";
			templateIds += rt.getId() + ",";
		}
		// For templates 3 and 7 the id string grows to "3,7," and is trimmed to "3,7".
		templateNames = templateNames.substring(0, templateNames.length() - 1);
		templateIds = templateIds.substring(0, templateIds.length() - 1);
		// 添加日志
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, 
				LogUserUtil.getLogUser(), "复制权限", 
				"复制模板[" + templateNames + "][模板IDs=" + templateIds + "]权限到模板["
				+ targetRightTemplate.getName() + "][模板ID=" + targetRightTemplate.getId() + "]",
				systemName);
		
		return new ApiResult();
	}
	
	/**
	 * 合并多个模板权限的值
	 * @param rightTemplates
	 * @return
	 */
	private String mergeRights(RightTemplates rightTemplates) {
		// Only non-null right values take part; the result is as long as the longest one.
		List<char[]> rightValues = new ArrayList<char[]>();
		int maxLength = 0;
		for (int i = 0; i < rightTemplates.size(); i++) {
			RightTemplate rightTemplate = (RightTemplate) rightTemplates.getAt(i);
			String rightValue = rightTemplate.getRightValue();
			if(rightValue != null) {
				rightValues.add(rightValue.toCharArray());
				if(rightValue.length() > maxLength) {
					maxLength = rightValue.length();
				}
			}
		}
		StringBuilder rightValueS = new StringBuilder();
		// Each position is the bitwise OR of that digit across all values, so "101" and "011"
		// merge to "111".
		for (int i = 0; i < maxLength; i++) {
			int createRightValue = 0;
			for (int j = 0; j < rightValues.size(); j++) {
				char[] rightValueC = rightValues.get(j);
				int rightValueInt = 0;
				// Shorter values count as 0 beyond their end: "1" and "010" merge to "110".
				if(i >= rightValueC.length) {
					rightValueInt = 0;
				} else {
					rightValueInt = Integer.parseInt(String.valueOf(rightValueC[i]));
				}
				// Each character is parsed as a single decimal digit, so every right value must
				// consist of digit characters.
				createRightValue = createRightValue | rightValueInt;
			}
			// The OR result is appended as its decimal text, so a position stays one character
			// only while the result is below 10.
			rightValueS.append(createRightValue);
		}
		return rightValueS.toString();
	}
	
	/**
	 * 保存权限模板的权限值
	 */
	public ApiResult saveOprKeys(MethodContext oMethodContext) throws Exception {
		// OPRKEYS is a JSON tree of roots, types and keys, as parsed by getRightValue, applied on
		// top of the template's current right value.
		User oLoginUser = ContextHelper.getLoginUser();
		String sOprKeys = oMethodContext.getValue(Parameters.OPRKEYS.toUpperCase());
		int nRightTemplateId = oMethodContext.getValue(Parameters.RIGHTTEMPLATEID, 0);
		
		//验证是否具有管理该权限模板的权限
		RightTemplate oRightTemplate = RightTemplate.findById(nRightTemplateId);
		if(oRightTemplate == null) {
			throw new ParameterError(I18NMessageProperties.get(
					"GovRightServiceProvider.invalid.righttemplate", nRightTemplateId));
		}

		// The template's owning site or channel decides both the permission key and the log's
		// system name.
		BaseChannel govObjObj = (BaseChannel) BaseChannel.findById(oRightTemplate.getObjType(), oRightTemplate.getObjId());
		// Without a bound object the media type is 0 rather than ALL, so the key depends on how
		// MediaTypeEnum maps 0 and, if unmapped, is "righttemplate.template.saveoprkeys".
		int nMediaType = (govObjObj != null && govObjObj.getId() != 0)?govObjObj.getSite().getMediaType():0;
		if(! oLoginUser.isAdministrator()
				&& ! m_oAuthServer.hasRight(oLoginUser, oRightTemplate, 
						determineOprKeyByMediaType(nMediaType,".saveoprkeys"))) {
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		
		//重新生成全新的权限值
		String nRightValue = getRightValue(sOprKeys,oRightTemplate.getRightValue()); 
		
		//保存自定义权限值字段
		oRightTemplate.setRightValue(nRightValue);
		// The template is saved before syncRights, so the sync sees the new right value.
		oRightTemplate.save(oLoginUser);
		
		//同步权限
		govRightMgr.syncRights(oRightTemplate);

		// The log names the site by its name and a channel by its navigation path.
		String systemName = "";
		if(govObjObj != null && govObjObj.getId() > 0) {
			if(govObjObj.isSite()) {
				systemName = govObjObj.getName();
			} else {
				systemName = ((Channel)govObjObj).queryChnlNav();
			}
		}
		// 添加日志
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, 
				LogUserUtil.getLogUser(), "修改模板权限值", "修改了权限模板[" 
				+ oRightTemplate.getName() +  "][权限模板ID=" + oRightTemplate.getId() + "]的权限值",
				systemName);
		return new ApiResult();
	}

	/**
	 * 返回用户对指定操作键列表中各操作的权限
	 */
	public List<Map<String, String>> checkHasRight(MethodContext oMethodContext) throws ParameterError, WCMException {
		// Returns one {OPRKEY, HASRIGHT} map per comma-separated key, HASRIGHT holding "true" or
		// "false".
		String sOprkeys = oMethodContext.getValue(Parameters.OPRKEYS);
		int nModuleId = oMethodContext.getValue(Parameters.MODULEID, -1);
		if(null == sOprkeys || sOprkeys.isEmpty()) {
			throw new ParameterError("传入参数错误！必须传入权限操作信息");
		}
		// MODULEID defaults to -1 so that an absent value is rejected while 0 is still accepted.
		if(nModuleId < 0) {
			throw new ParameterError("传入参数错误！必须传入模块信息");
		}

		int nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
		int nObjId = oMethodContext.getValue(Parameters.OBJID, 0);
		CMSObj govObjObj = null;
		// The object is optional; with either id not positive it stays null and only the module
		// check can grant.
		if(nObjType > 0 && nObjId > 0) {
			govObjObj = (CMSObj) BaseObj.findById(nObjType, nObjId);
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		// A positive USERID checks that user instead of the login user.
		int nUserId = oMethodContext.getValue(Parameters.USERID, -1);
		User oUser = ContextHelper.getLoginUser();
		if(nUserId > 0) {
			oUser = User.findById(nUserId);
		}
		
		// Keys are checked one by one rather than as a set, so each map reports its own key.
		String[] sOprKeys = CMyString.split(sOprkeys, ",");
		for(String sOprKeyItem : sOprKeys) {
			Map<String, String> entryMap = new HashedMap();
			entryMap.put("OPRKEY", sOprKeyItem);
			// A key is granted to administrators, on the module's right object for MODULEID, or on
			// the given object; the checks are tried in that order and stop at the first success.
			boolean hasRight = 
					oUser.isAdministrator()
					|| m_oAuthServer.hasRight(oUser, AuthConstants.WcmModule.getRightObjByValue(nModuleId), sOprKeyItem)
					|| m_oAuthServer.hasRight(oUser, govObjObj, sOprKeyItem)
					;
			entryMap.put(Parameters.HASRIGHT, String.valueOf(hasRight));
			result.add(entryMap);
		}
		return result;
	}
	
	/**
	 * Treats a JSON element as an object and returns its array stored under sKey.
	 */
	private JSONArray getJSONArray(Object obj, String sKey) {
		JSONObject jObj = JSONObject.fromObject(obj);
		return jObj.getJSONArray(sKey);
	}

	/**
	 * Walks roots → CHILDREN → CHILDREN to reach key objects carrying HASRIGHT, NAME and INDEX,
	 * and tracks the largest INDEX as the minimum right-value length.
	 */
	private String getRightValue(String sOprKeys,String sRightValue) {
		int nRightValueLength = 0;
		List<OperationConfig> oprConfs = new ArrayList<OperationConfig>();
		// sOprKeys must be a JSON array text; each level's children are read under the upper-case
		// "CHILDREN" key.
		JSONArray oprRoots = JSONArray.fromObject(sOprKeys);
		for (Object object : oprRoots) {
			JSONArray oprTypes = getJSONArray(object, Parameters.CHILDREN.toUpperCase());
			for (Object oprType : oprTypes) {
				JSONArray oprKeys = getJSONArray(oprType,Parameters.CHILDREN.toUpperCase());
				for(Object oprKey:oprKeys){
					JSONObject jOprKey =	JSONObject.fromObject(oprKey);	
					OperationConfig oprConf = new OperationConfig();
					oprConf.setHasRight(jOprKey.getBoolean(Parameters.HASRIGHT.toUpperCase()));
					oprConf.setName(jOprKey.getString(Parameters.NAME.toUpperCase()));
					oprConf.setIndex(jOprKey.getInt(Parameters.INDEX.toUpperCase()));
					// INDEX is 1-based, so the largest index equals the number of characters
					// needed, e.g. index 12 needs a 12-character value.
					if(oprConf.getIndex()>nRightValueLength){
						nRightValueLength = oprConf.getIndex();
					}
					oprConfs.add(oprConf);
				}
			}
		}
		// Only the keys in the request are changed; positions not mentioned keep their existing
		// characters.
		return doWithTemplateHashRight(oprConfs, nRightValueLength, sRightValue);
		
	}

	/**
	* 增加权限后的，权限值获取
	* @param oprConfs
	 * @param nRightValueLength 
	 * @param sRightValue 
	* @return
	 */
	private String doWithTemplateHashRight(List<OperationConfig> oprConfs, int nRightValueLength, String sRightValue) {
		// Starts from the stored value, pads it with FALSE characters up to nRightValueLength,
		// then writes TRUE or FALSE at index - 1 for every submitted key.
		StringBuilder rightValueBuilder ;
        if(!CMyString.isEmpty(sRightValue)){
            rightValueBuilder = new StringBuilder(nRightValueLength> sRightValue.length()? nRightValueLength:sRightValue.length());
            rightValueBuilder.append(sRightValue);
           
            // Padding only lengthens: a stored value longer than the highest index keeps its tail
            // unchanged.
            if(nRightValueLength> sRightValue.length()){
                int RTGojidLen = sRightValue.length(); 
                for (int i = RTGojidLen; i <  nRightValueLength; i++) {
                    rightValueBuilder.append(GovCommonConstants.TrueOrFalse.FALSE.charValue);
                }
            }
            
        } else{
            // With no stored value the builder starts as nRightValueLength FALSE characters, e.g.
            // 5 positions for a highest index of 5.
            rightValueBuilder = new StringBuilder( nRightValueLength);
            for (int i = 0; i <  nRightValueLength; i++) {
                rightValueBuilder.append(GovCommonConstants.TrueOrFalse.FALSE.charValue);
            }
        }
        // Each key overwrites its own position, so a stored "1100" with index 2 set false and
        // index 4 set true becomes 1, FALSE, 0, TRUE.
        for (OperationConfig oprConf : oprConfs) {
            if(oprConf.isHasRight()){
                rightValueBuilder.setCharAt(oprConf.getIndex() - 1,GovCommonConstants.TrueOrFalse.TRUE.charValue);
            } else{
            	rightValueBuilder.setCharAt(oprConf.getIndex() - 1,GovCommonConstants.TrueOrFalse.FALSE.charValue);
            }
        }
        return rightValueBuilder.toString();
	}
	
	/**
	 * 保存权限模板
	 */
	public RightTemplate saveRightTemplate(MethodContext oMethodContext) throws Exception {
		//验证参数		
		int nSiteId = oMethodContext.getValue("SiteId", 0);
		// SiteId is read with this exact casing, not the SITEID constant; a positive id must
		// resolve to a site, while 0 means a system-level template.
		WebSite oGovSite = null;
		if(nSiteId > 0) {
			oGovSite = WebSite.findById(nSiteId);
			if(oGovSite == null) {
				throw new ParameterError("指定的参数[SiteId=" + nSiteId + "]无效");
			}
		}
		
		User oLoginUser = ContextHelper.getLoginUser();
		int nRightTemplateId = oMethodContext.getValue(Parameters.RIGHTTEMPLATEID, 0);
		RightTemplate oRightTemplate = null;
		String sTempOprKey = null;
		// A positive RightTemplateId edits an existing template; otherwise a new one is bound to
		// the site or to a default system object.
		if(nRightTemplateId > 0) {
			oRightTemplate = RightTemplate.findById(nRightTemplateId);
			if(oRightTemplate == null) {
				throw new ParameterError("指定的权限模板不存在[ID=" + nRightTemplateId + "]!");
			}
			// The key is derived from the site given in the request, not from the template's
			// stored owner; with no site it is "righttemplate.template" without the ".modify"
			// suffix.
			sTempOprKey = determineOprKeyOnMediaType(oGovSite, ".modify");
		} else{
			// For a new template the permission is checked against the freshly created, unsaved
			// instance now bound to its object.
			oRightTemplate = RightTemplate.createNewInstance();
			if(oGovSite != null && oGovSite.getId() > 0) {
				// 此时保存的权限模板是针对站点的权限模板
				oRightTemplate.setObject(oGovSite);
			} else{
				// 表明此模板是针对系统的权限模板
				oRightTemplate.setObject(RightDefaultObj.createNewInstance());
			}
			// For a site with media type WEBSITE this gives "webmgmt.righttemplate.create".
			sTempOprKey = determineOprKeyOnMediaType(oGovSite, ".create");
		}
		// 验证是否具有编辑权限模板权限
		if(! oLoginUser.isAdministrator()
				&& ! m_oAuthServer.hasRight(oLoginUser, oRightTemplate, sTempOprKey)) {
			throw new AuthError(I18NMessageProperties.get("GovRightServiceProvider.no.right.save.righttemplate"));
		}
		// 将接收到的参数设置到此权限模板上
		String[] pLogicFields = {"ObjectId"};
		// Request values are copied onto the template after the permission check, so a denied
		// caller never changes the object; "ObjectId" is passed as a logic field.
		oRightTemplate = (RightTemplate)WCMAJAXServiceHelper
				.setWCMObjectProperties(oLoginUser, oMethodContext, oRightTemplate, pLogicFields);
		// 数据库操作
		if(oGovSite != null) {
			// Site templates are saved through the site-specific call and system templates through
			// the plain save; the log below distinguishes create from modify by the request id.
			m_oSiteRoleMgr.saveRightTemplateOnSite(oGovSite, oRightTemplate);
		} else{
			m_oSiteRoleMgr.save(oRightTemplate);
		}
		String systemName = "";
		if(oGovSite != null)
			systemName = oGovSite.getName();
		if(nRightTemplateId > 0) {
			// 添加日志修改权限模板
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, 
					LogUserUtil.getLogUser(), "修改权限模板", "修改了权限模板["
							+ oRightTemplate.getName() + "][模板ID=" 
							+ oRightTemplate.getId() + "]", systemName);
		} else{
			// 添加日志新建权限模板
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, 
					LogUserUtil.getLogUser(), "新建权限模板", "新建了权限模板["
						+ oRightTemplate.getName() + "][模板ID=" 
						+ oRightTemplate.getId() + "]", systemName);
		}
		return oRightTemplate;
	}	
	
	/**
	 * 校验管理权限后查询权限模板列表
	 */
	public RightTemplates queryRightTemplates(MethodContext oMethodContext)
			throws Exception {
		// Guards findRightTemplates: non-administrators need the media-type key either on the
		// global system-management object or on the bound site or channel.
		User oLoginUser = ContextHelper.getLoginUser();
		// 获取指定的绑定权限模板的对象参数
		int nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
		int nObjId = oMethodContext.getValue(Parameters.OBJID, 0);

		// OBJTYPE and OBJID pick the site or channel whose media type selects the key; an
		// unresolved object yields "righttemplate.template".
		BaseChannel target = (BaseChannel) BaseChannel.findById(nObjType, nObjId);
		String oprKey = determineOprKeyOnMediaType(target);

		// 验证是否具有管理权限模板的权限
		if(! oLoginUser.isAdministrator()
				// 是否有全局权限进入到权限模板界面
				&& ! m_oAuthServer.hasRight(oLoginUser, getModuleRightObj(), oprKey) 
				// 有具体权限的模板才可进入到权限模板界面
				&& ! m_oAuthServer.hasRight(oLoginUser, target, oprKey)) {
			// A denial is logged against the target and key before the AuthError is thrown.
			LogAuthUtil.logAuthError(target, oprKey);
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		
		return findRightTemplates(oMethodContext);
	}
	
	/**
	 * Same query as queryRightTemplates with no permission check.
	 */
	public RightTemplates queryRightTemplatesNoAuth(MethodContext oMethodContext)
			throws Exception {
		return findRightTemplates(oMethodContext);
	}
	
	/**
	 * Builds a WCMRIGHTTEMPLATE filter from the request, narrows it to the given OBJID, runs the
	 * query as the login user and logs the result.
	 */
	private RightTemplates findRightTemplates(MethodContext oMethodContext) throws Exception {
		User oLoginUser = ContextHelper.getLoginUser();
		// 获取指定的绑定权限模板的对象参数
		int nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
		int nObjId = oMethodContext.getValue(Parameters.OBJID, 0);
		// 获取查询的权限模板
		WCMFilter oSearchFilter = WCMServiceHelper.makeExtraWCMFilter(oMethodContext, "WCMRIGHTTEMPLATE");
		// Only a positive OBJTYPE adds the condition, and the condition tests OBJID alone, not the
		// type.
		if(nObjType > 0) {
			oSearchFilter = doWithSearchObjId(nObjId, oSearchFilter);
		}
		// Page info is switched off for the JSON result of this request.
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		
		RightTemplates rightTemplates = RightTemplates.openWCMObjs(oLoginUser, oSearchFilter);
		this.addLog(rightTemplates);
		return rightTemplates;
	}
	
	/**
	 * 记录查询权限模板的日志
	 * @param rightTemplates
	 */
	public void addLog(RightTemplates rightTemplates){
		// Null entries are skipped, so the names list can be shorter than the id list.
		StringBuilder rightTemplateNames = new StringBuilder();
		for (int i = 0; i < rightTemplates.size(); i++) {
			RightTemplate rightTemplate = (RightTemplate) rightTemplates.getAt(i);
			if(rightTemplate != null){
				rightTemplateNames.append(rightTemplate.getName()).append(",");
			}
		}
		// The trailing comma is removed only when at least one name was appended, so an empty
		// result logs an empty name list.
		if(rightTemplateNames.length() > 0){
			rightTemplateNames = rightTemplateNames.deleteCharAt(rightTemplateNames.length()-1);
		}
		// 添加日志查询权限模板
		SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, 
				LogUserUtil.getLogUser(), "查询权限模板", "查询结果[权限模板IDs="
				+ CMyString.showNull(rightTemplates.getIdListAsString()) + "][权限模板名=" 
				+ rightTemplateNames + "]", "");
	}
	
	/**
	 * 检测当前被操作的站点/栏目的媒体类型并返回相应的权限操作键
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	private String determineOprKeyOnMediaType(BaseChannel baseChannel) throws WCMException {
		// Suffix-less form used when only entry to the template screens is checked.
		return determineOprKeyOnMediaType(baseChannel, null);
	}
	
	/**
	 * Without a resolved site or channel the key is "righttemplate.template" and the suffix is not
	 * appended.
	 */
	private String determineOprKeyOnMediaType(BaseChannel baseChannel, String sSuffix) throws WCMException {
		String oprKey = "righttemplate.template"; 
		 
		// A channel uses its site's media type, so all channels of a site share one key.
		if(baseChannel != null && baseChannel.getId() > 0) {
			oprKey = determineOprKeyByMediaType(baseChannel.getSite().getMediaType(), sSuffix);
		}
		return oprKey;
	}
	
	private String determineOprKeyByMediaType(int nMediaType) throws WCMException {
		return determineOprKeyByMediaType(nMediaType, null);
	}
	
	/**
	 * Maps WEBSITE, APP and WEIXIN to their management prefixes and any other or unknown type to
	 * "righttemplate.template", then appends the optional suffix, e.g. APP with ".remove" gives
	 * "appmgmt.righttemplate.remove".
	 */
	private String determineOprKeyByMediaType(int nMediaType, String sSuffix) throws WCMException {
		String oprKey = "righttemplate.template";
		MediaTypeEnum mediaType = MediaTypeEnum.valueToEnum(nMediaType);
		if(mediaType != null) {
			switch (mediaType) {
			case WEBSITE:
				oprKey = "webmgmt.righttemplate";
				break;
			case APP:
				oprKey = "appmgmt.righttemplate";
				break;
			case WEIXIN:
				oprKey = "weixinmgmt.righttemplate";
				break;
			default:
				break;
			}
		}
		return oprKey + (sSuffix != null ? sSuffix : "");
	}
	
	/**
	 * Adds "OBJID = ?" bound to nObjId by merging into the given filter and returns that same
	 * filter.
	 */
	private WCMFilter doWithSearchObjId(int nObjId, WCMFilter oSearchFilter) {
		WCMFilter filter = new WCMFilter("WCMRIGHTTEMPLATE", " OBJID = ? ", "");
		filter.addSearchValues(nObjId);
		oSearchFilter.mergeWith(filter);
		return oSearchFilter;
	}
	
	/**
	 * 查询可选择的权限模板列表
	 * 注意:本次采用了两次独立的查询操作，因此不支持排序
	 */
	public RightTemplates queryOptionalRightTemplates(MethodContext oMethodContext)
			throws Exception
	{
		// Returns system templates followed by the given site's templates, after checking the
		// caller may manage templates on that site.
		User oLoginUser = ContextHelper.getLoginUser();
		// 获取站点ID
		int nSiteId = oMethodContext.getValue(Parameters.SITEID, 0);
		// 获取站点对象
		WebSite oGovSite = WebSite.findById(nSiteId);
		// SITEID must resolve to an existing site; no system-only fallback exists here.
		if(oGovSite == null) {
			throw new ParameterError("站点ID无效![ID=" + nSiteId + "]");
		}
		// 验证是否具有对该站点权限模板的管理权
		validateCanMgrRightTemplate(oLoginUser, oGovSite);
		
		// A separate filter is built for the site query below because doWithSearchObjId merges
		// into the filter it receives; reusing this one would add the OBJID condition to the
		// system query.
		WCMFilter oSearchFilter = WCMServiceHelper.makeExtraWCMFilter(oMethodContext, "WCMRIGHTTEMPLATE");
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		// 查询系统级权限模板
		RightTemplates oSystemRightTemplates = m_oSiteRoleMgr.querySystemTemplates(oSearchFilter);
		// 查询站点级权限模板
		WCMFilter oSiteSearchFilter = doWithSearchObjId(nSiteId,
				WCMServiceHelper.makeExtraWCMFilter(oMethodContext, "WCMRIGHTTEMPLATE"));
		// The site query runs as the login user, while the system query goes through the site role
		// manager.
		RightTemplates oSiteRightTemplates = RightTemplates.openWCMObjs(oLoginUser, oSiteSearchFilter);
		// 合并两者的查询结果集
		oSystemRightTemplates.addElements(oSiteRightTemplates);
		return oSystemRightTemplates;
	}
	
	/**
	 * The key is the suffix-less media-type key checked on the site itself, e.g.
	 * "appmgmt.righttemplate" for an APP site.
	 */
	private void validateCanMgrRightTemplate(User oUser, WebSite oGovSite)
			throws WCMException
	{
		int nMediaType = oGovSite.getMediaType();
		if(! oUser.isAdministrator()
			&& ! m_oAuthServer.hasRight(oUser, oGovSite, determineOprKeyByMediaType(nMediaType))) {
			throw new AuthError("您没有权限维护指定站点的权限模板");
		}
	}
	
	/**
	 * 删除权限模板
	 */
	public ApiResult removeRightTemplate(MethodContext oMethodContext) throws Exception {
		// Deletes a template after checking the ".remove" key derived from its owning site or
		// channel, then logs the deletion.
		User oLoginUser = ContextHelper.getLoginUser();
		int nRightTemplateId = oMethodContext.getValue(Parameters.RIGHTTEMPLATEID, 0);
		RightTemplate oRightTemplate =	RightTemplate.findById(nRightTemplateId);
		if(oRightTemplate == null)
			throw new ParameterError("指定的权限模板ID无效！"
					+ "[ID=" + nRightTemplateId + "]");				
		// 按权限模板所属站点/栏目的媒体类型验证删除权限
		BaseChannel oGovObjObj = (BaseChannel)BaseChannel.findById(oRightTemplate.getObjType(), oRightTemplate.getObjId());
		// With no bound object the key checked is "righttemplate.template", without ".remove".
		if(! oLoginUser.isAdministrator()
				&& ! m_oAuthServer.hasRight(oLoginUser, oRightTemplate, determineOprKeyOnMediaType(oGovObjObj ,".remove"))) {
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		m_oSiteRoleMgr.delete(oRightTemplate);		

		String systemName = "";
		// Only null is tested here, so an object whose id is 0 still takes the site or channel
		// branch for the log name.
		if(oGovObjObj != null) {
			if(oGovObjObj.isSite()) {
				systemName = oGovObjObj.getName();
			} else {
				systemName = ((Channel)oGovObjObj).queryChnlNav();
			}
		}
		// 添加日志删除权限模板
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, 
				LogUserUtil.getLogUser(), "删除权限模板", "删除了权限模板["
				+ oRightTemplate.getName() + "][模板ID=" 
				+ oRightTemplate.getId() + "]", systemName);
		return new ApiResult();
	}
	
	/**
	 * 验证是否有指定操作的权限
	 */
	public boolean hasRight(MethodContext oMethodContext) throws Exception {
		// Checks the comma-separated OPRKEYS against one target object chosen in order: request
		// host, then OBJTYPE/OBJID, then the MODULEID module object, then a default object.
		int nUserId = oMethodContext.getValue(Parameters.USERID, 0);
		// MODULEID is stored as nMediaType but is used as a module value for getRightObjByValue
		// below.
		int nMediaType = oMethodContext.getValue(Parameters.MODULEID, 0);
		// USERID 0 means the login user; administrators are granted immediately without resolving
		// any object.
		User oUser = nUserId == 0?ContextHelper.getLoginUser():User.findById(nUserId);
		if(oUser != null && oUser.isAdministrator()) {
			return true;
		}
		
		//优先获取HOST
		BaseChannel govObj = WCMAJAXServiceHelper
				.makeHost(oMethodContext, true);
		// The host returned by makeHost is used directly, so its type and id are read before any
		// parameter fallback.
		int nObjType = govObj.getWCMType();
		int nObjId = govObj.getId();
		// Only when the host has neither type nor id do OBJTYPE and OBJID take over.
		if(nObjType == 0 && nObjId == 0) {
			nObjType = oMethodContext.getValue(Parameters.OBJTYPE, 0);
			nObjId = oMethodContext.getValue(Parameters.OBJID, 0);
		}
		
		String oprKeys = oMethodContext.getValue(Parameters.OPRKEYS);
		CMSObj object = (CMSObj) 
				BaseObj.findById(nObjType, nObjId);
		// With no real object found, the module's right object is checked, and if MODULEID matches
		// no module a default right object is used.
		if(object == null || object.getId() == 0) {
			//获取对应的系统管理模块
			CMSObj systemOperation = AuthConstants.WcmModule.getRightObjByValue(nMediaType);
			if(systemOperation != null) {
				object = systemOperation;
			} else {
				object = RightDefaultObj.createNewInstance();
			}
		}
		// All keys are passed together as one array, and this single result is returned for them.
		return m_oAuthServer.hasRight(oUser, object, CMyString.split(oprKeys, ","));
	}
	
	/**
	 * A fresh system-management right object, used in queryRightTemplates as the global target for
	 * permission checks.
	 */
	private CMSObj getModuleRightObj() throws WCMException{
		return RightSysMgmtObj.createNewInstance();
	}
	
	
}
