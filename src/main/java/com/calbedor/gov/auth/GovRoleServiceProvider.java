/*
 * Serves role management requests carried in a MethodContext: saving roles, listing or finding
 * them, deleting them, and listing, adding or removing a role's users. Requests that read SITEID
 * or CHANNELID first resolve an optional site or channel through findSiteOrChannel. A null result
 * means the request is about platform-level roles. Right checks are skipped for administrators.
 * Otherwise they use an operation key built by determineOprKeyOnMediaType from the owning site's
 * media type plus a suffix such as ".modify". Persistence and queries go through the ISiteRoleMgr
 * field, and most operations write an operation log through SimpleLogServer.
 */
package com.calbedor.gov.auth;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.auth.RightTemplate;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.editorcenter.auth.ISiteRoleMgr;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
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
 * 角色Service扩展类
 * 
 */
public class GovRoleServiceProvider implements ISelfDefinedServiceProvider {
	/**
	 * Static log4j logger for this class.
	 */
	private static Logger logger = Logger.getLogger(GovRoleServiceProvider.class);
	/**
	 * Role manager looked up by ID from DreamFactory when the provider is created; every save,
	 * delete and query in this class goes through it.
	 */
	private ISiteRoleMgr m_oSiteRoleMgr = (ISiteRoleMgr) DreamFactory
			.createObjectById("ISiteRoleMgr");
	/**
	 * Authorization server used for every hasRight check in this class.
	 */
	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");

	/**
	 * 角色Service使用的参数名称定义<br>
	 * 
	 */
	public static class Parameters {
		/** 站点ID */
		public static final String SITEID = "SITEID";

		/** 栏目ID */
		public static final String CHANNELID = "CHANNELID";

		/** 角色ID，大于0时表示修改已有角色 */
		public static final String ROLEID = "ROLEID";

		/** 角色名称 */
		public static final String ROLENAME = "ROLENAME";

		/**
		 * 逗号分隔得ID串,角色ID列表
		 * 
		 * @see GovRoleServiceProvider#removeRoles
		 */
		public static final String ROLEIDS = "ROLEIDS";

		/**
		 * 逗号分隔得ID串,用户ID列表
		 * 
		 * @see GovRoleServiceProvider#removeUsers
		 * @see GovRoleServiceProvider#addUsers
		 */
		public static final String USERIDS = "USERIDS";

		/** 用户状态 */
		public static final String USERSTATUS = "USERSTATUS";

		/**
		 * 角色关联权限模板的ID
		 * 
		 * @see GovRoleServiceProvider#queryRolesByRightTemplate
		 */
		public static final String RIGHTTEMPLATEID = "RightTemplateId";

		/** 角色描述 */
		public static final String ROLEDESC = "RoleDesc";

		/** 附加查询用的字段 */
		public static final String SEARCHFIELDS = "SEARCHFIELDS";

		/** 附加查询用的字段值 */
		public static final String SEARCHVALUE = "SEARCHVALUE";

		/**
		 * 获取站点/栏目下可用角色的类型<br>
		 * <ul>
		 * <li>-1：代表所有类型的角色</li>
		 * <li>0：获取平台及系统模块级角色</li>
		 * </ul>
		 */
		public static final String ROLETYPE = "ROLETYPE";

		/** 平台级角色所属的系统模块ID */
		public static final String MODULEID = "MODULEID";
	}

	/**
	 * 新建一个角色或保存对角色的修改
	 * 
	 * @see Parameters#SITEID
	 * @see Parameters#CHANNELID
	 * @see Parameters#ROLEID
	 * 
	 */
	public Role saveRole(MethodContext methodContext) throws Exception {
		// Null when neither SITEID nor CHANNELID is above 0, which later sends the role down the
		// platform-role save path.
		BaseChannel oSiteOrChannel = findSiteOrChannel(methodContext);

		User loginUser = ContextHelper.getLoginUser();
		boolean boHasRight = false;

		// 当前操作的角色对象
		Role oRole;
		// Key checked on the site or channel: the ".modify" variant for an existing role, the
		// ".create" variant for a new one.
		String oprTypeKey;

		// 根据传入的ROLEID参数是否大于0判断是否是修改已有的角色
		int nObjectId = methodContext.getValue(Parameters.ROLEID,
				0);
		/*
		 * 如果>0则之前已经存在这个角色,修改; 如果<=0则新建角色
		 */
		if (nObjectId > 0) {
			// 根据ID查找要修改的角色对象
			oRole = Role.findById(nObjectId);
			// A positive ROLEID that matches no role is a parameter error rather than a silent
			// create.
			if (oRole == null) {
				throw new ParameterError("指定的角色不存在[ID=" + nObjectId + "]!");
			}
			// For example, a site whose media type maps to WEBSITE gives "webmgmt.role.modify";
			// with no site or channel the key is "rightmgmt.role.modify".
			oprTypeKey = determineOprKeyOnMediaType(oSiteOrChannel, ".modify");
		} else {
			// 新建角色对象
			oRole = Role.createNewInstance();
			oprTypeKey = determineOprKeyOnMediaType(oSiteOrChannel, ".create");
		}

		// 如果不是超级用户，则当前登陆用户需要在当前站点或栏目上有相应的操作权限
		if (!loginUser.isAdministrator()) {
			// First check: the right on the site or channel named in the request.
			boHasRight = m_oAuthServer.hasRight(
					ContextHelper.getLoginUser(), oSiteOrChannel, oprTypeKey);
			// An existing role also needs the modify right on the role itself. That key is derived
			// from the role's current owning site or channel, which can differ from the one in the
			// request, so a user cannot edit a foreign role by passing their own site.
			if (boHasRight && nObjectId > 0) {
				boHasRight = m_oAuthServer.hasRight(loginUser, oRole,
						determineOprKeyOnMediaType(getBaseChannel(oRole), ".modify"));
			}
			// Either failed check rejects the request before any property of the role is changed.
			if (!boHasRight) {
				throw new AuthError(
						I18NMessageProperties.get("no.right.to.operate"));
			}
		}

		/*
		 * 将请求中的参数设置到角色对象上
		 * 跳过pLogicFields所包含的字段
		 */
		String[] pLogicFields = { "ObjectId" };
		// Copies request values onto the role while skipping ObjectId, so the ID of a loaded role
		// is not replaced by the request.
		oRole = (Role) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, methodContext, oRole, pLogicFields);

		// 保存角色
		String systemName = "";
		/*
		 * 如果SITEID和CHANNELID都不存在，保存平台角色，
		 * 否则保存到指定的站点或栏目上
		 */
		if (oSiteOrChannel != null) {
			// The site or channel name becomes the system-name context of the log entry below.
			m_oSiteRoleMgr.saveRoleOnSiteOrChannel(oSiteOrChannel,
					oRole);
			systemName = oSiteOrChannel.getName();
		} else {
			// Platform roles must name a system module; a missing MODULEID defaults to 0 and is
			// rejected.
			int moduleId = methodContext.getValue(Parameters.MODULEID,
					0);
			if (moduleId <= 0) {
				throw new ParameterError("新建平台级角色必须指定所属的系统模块");
			}

			// The module's objType becomes the role's owner type, and the owner ID is set to 0, so
			// the role is tied to the module and not to a site or channel.
			AuthConstants.WcmModule wcmModule = AuthConstants.WcmModule
					.getWcmModule(moduleId);
			oRole.setObjType(wcmModule.objType);
			oRole.setObjId(0);
			m_oSiteRoleMgr.save(oRole);
		}
		// The log action follows the same ROLEID test that chose between modify and create above.
		if (nObjectId > 0) {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
					LogUserUtil.getLogUser(), "修改角色", "修改了角色["
							+ oRole.getName() + "][角色ID=" + oRole.getId() + "]",
					systemName);
		} else {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
					LogUserUtil.getLogUser(), "新建角色", "新建了角色["
							+ oRole.getName() + "][角色ID=" + oRole.getId() + "]",
					systemName);
		}

		// Sets the same MODULEID JSON special flag that findRoles and findRoleById set before
		// returning roles.
		WCMJSONHelper.setJSONSpecial(Parameters.MODULEID,
				Boolean.TRUE.toString());
		return oRole;
	}

	/**
	 * 不校验权限查询角色列表<br>
	 * 
	 */
	public Roles queryRolesNoAuth(MethodContext methodContext)
			throws Exception {
		// Same query as queryRoles, but with no right check and no query log.
		return findRoles(methodContext);
	}

	/**
	 * 查询角色列表
	 * 
	 * @see Parameters#SITEID 如果SITEID>0 则查询站点的角色列表
	 * @see Parameters#CHANNELID 如果CHANNELID>0则查询指定栏目的角色列表
	 * 
	 */
	public Roles queryRoles(MethodContext methodContext) throws Exception {
		BaseChannel oSiteOrChannel = findSiteOrChannel(methodContext);

		User loginUser = ContextHelper.getLoginUser();

		// No suffix here; for example, with no site or channel the key is plain "rightmgmt.role".
		String oprKey = determineOprKeyOnMediaType(oSiteOrChannel);

		// 如果当前用户不是超级管理员,需要有系统管理权限或在指定的站点/栏目下有角色管理权限
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, oSiteOrChannel, oprKey)) {
			// Reached only when the user is not an administrator and lacks the key on both the
			// system-management object and the site or channel.
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}

		// 查询角色列表
		Roles roles = findRoles(methodContext);
		// Logging happens only after a successful query.
		addLog(roles);
		return roles;
	}

	/**
	 * 记录查询角色的日志
	 */
	public void addLog(Roles roles) {
		// 记录日志
		StringBuilder roleNames = new StringBuilder();
		// Collects the names of non-null roles, each followed by a comma.
		for (int i = 0; i < roles.size(); i++) {
			Role role = (Role) roles.getAt(i);
			if (role != null) {
				roleNames.append(role.getName()).append(",");
			}
		}
		// Drops the trailing comma; for example, roles A and B give "A,B" and an empty list leaves
		// "".
		if (roleNames.length() > 0) {
			roleNames = roleNames.deleteCharAt(roleNames.length() - 1);
		}
		// showNull is applied to the ID list string before it goes into the log text.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(), "查询角色",
				"查询结果[角色IDs=" + CMyString.showNull(roles.getIdListAsString())
						+ "][角色名=" + roleNames + "]", "");
	}

	/**
	 * 查询角色列表
	 * 
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Roles findRoles(MethodContext methodContext)
			throws Exception {
		// The same SITEID or CHANNELID resolution as the callers, so CHANNELID wins when both are
		// given.
		BaseChannel oSiteOrChannel = findSiteOrChannel(methodContext);

		// 创建查询条件
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
				methodContext, "WCMROLE");

		// 查询返回的角色可以包含权限模板名称
		WCMJSONHelper.setJSONSpecial(
				"RIGHTTEMPLATENAME",
				Boolean.TRUE.toString());
		// Both JSON flags are set before the query, so they also apply when queryRolesNoAuth calls
		// this method.
		WCMJSONHelper.setJSONSpecial(Parameters.MODULEID,
				Boolean.TRUE.toString());

		// 获取角色类型:角色级别
		int INVALID_ROLETYPE = -1;
		// ROLETYPE defaults to -1, meaning all role types; 0 selects platform plus system-module
		// roles.
		int PLANT_LEVLE_ROLETYPE = 0;
		int roleType = methodContext.getValue(Parameters.ROLETYPE,
				INVALID_ROLETYPE);

		// 查询角色列表
		Roles roles = null;
		// Without a site or channel, roleType chooses which platform or module roles to return.
		if (oSiteOrChannel == null) {
			// 获取所有平台角色
			if (roleType == INVALID_ROLETYPE) {
				roles = m_oSiteRoleMgr.queryRoles(filter);
			}
			// 获取所有系统模块角色
			else if (roleType == PLANT_LEVLE_ROLETYPE) {
				// Builds one slot per WcmModule plus a last slot for 0; for example, 3 modules
				// give an array of length 4 ending in 0.
				AuthConstants.WcmModule[] wcmModules = AuthConstants.WcmModule.values();
				int[] objTypes = new int[wcmModules.length + 1];
				for (int i = 0; i < wcmModules.length; i++) {
					objTypes[i] = wcmModules[i].objType;
				}
				objTypes[wcmModules.length] = PLANT_LEVLE_ROLETYPE;// 本身平台角色
				roles = m_oSiteRoleMgr.queryRoles(objTypes, filter);
			}
			// 获取指定系统模块角色，roleType为系统模块类型
			else {
				// Any other value is passed through as a single module object type.
				roles = m_oSiteRoleMgr.queryRoles(roleType, filter);
			}
		} else {
			// roleType为-1，表示获取站点/栏目上的全部角色
			if (roleType == INVALID_ROLETYPE) {
				// With a site or channel, -1 asks the manager for all roles on it.
				roles = m_oSiteRoleMgr.queryAllRoles(oSiteOrChannel, filter);
			}
			// roleType与站点/栏目类型一致，获取其上定义的角色
			else if (roleType == oSiteOrChannel.getWCMType()) {
				// A roleType equal to the object's own WCM type returns only the roles defined
				// directly on it.
				roles = m_oSiteRoleMgr.queryRoles(oSiteOrChannel, filter);
			} else if (oSiteOrChannel.isSite()
					&& roleType == Channel.OBJ_TYPE) {
				// A site queried with the channel type uses the three-argument queryAllRoles form
				// with WebSite.OBJ_TYPE.
				roles = m_oSiteRoleMgr.queryAllRoles(oSiteOrChannel, filter,
						WebSite.OBJ_TYPE);
			}
		}
		// Can be null when a site or channel is given and roleType matches none of the three
		// branches, for example a channel queried with any type other than -1 or its own.
		return roles;
	}

	private String determineOprKeyOnMediaType(BaseChannel baseChannel)
			throws WCMException {
		// Same key without a suffix.
		return determineOprKeyOnMediaType(baseChannel, null);
	}

	private String determineOprKeyOnMediaType(BaseChannel baseChannel,
			String oprKeySuffix) throws WCMException {
		String oprKey = "rightmgmt.role";
		// The media type is used only for a stored object (ID above 0), and it is read from its
		// owning site.
		if (baseChannel != null && baseChannel.getId() > 0) {
			oprKey = determineOprKeyByMediaType(baseChannel.getSite()
					.getMediaType(), oprKeySuffix);
		} else {
			// Without such an object the key stays "rightmgmt.role", with the suffix appended when
			// one is given.
			oprKey = oprKey + (oprKeySuffix != null ? oprKeySuffix : "");// 默认不用编辑区分，以前老用法
		}
		return oprKey;
	}

	private String determineOprKeyByMediaType(int mediaType)
			throws WCMException {
		// Media-type mapping with no suffix.
		return determineOprKeyByMediaType(mediaType, null);
	}

	private String determineOprKeyByMediaType(int mediaType, String oprKeySuffix)
			throws WCMException {
		String oprKey = "rightmgmt.role";
		// A media type that valueToEnum cannot map, or one outside the three cases, keeps
		// "rightmgmt.role".
		MediaTypeEnum mediaTypeEnum = MediaTypeEnum.valueToEnum(mediaType);
		if (mediaTypeEnum != null) {
			switch (mediaTypeEnum) {
			case WEBSITE:
				oprKey = "webmgmt.role";
				break;
			case APP:
				oprKey = "appmgmt.role";
				break;
			case WEIXIN:
				oprKey = "weixinmgmt.role";
				break;
			default:
				break;
			}
		}
		// For example, WEIXIN with ".remove" gives "weixinmgmt.role.remove"; a null suffix adds
		// nothing.
		return oprKey + (oprKeySuffix != null ? oprKeySuffix : "");
	}

	/**
	 * 通过ID查找角色<br>
	 * 
	 * @see Parameters#ROLEID
	 * 
	 */
	public Role findRoleById(MethodContext methodContext)
			throws Exception {
		// 获取要查找的ID并生成对应的角色
		int roleId = methodContext.getValue(Parameters.ROLEID,
				0);
		// A missing ROLEID defaults to 0 before the lookup; no right check is done in this method.
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new ParameterError(String.format("传入的参数[ID=%d]无效！", roleId));
		}
		// Same MODULEID flag as findRoles, set here as a literal string.
		WCMJSONHelper.setJSONSpecial("MODULEID", Boolean.TRUE.toString());
		// 记录查找角色日志
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(), "查找角色", "查找结果[角色ID="
						+ role.getId() + "][角色名称=" + role.getName() + "]", "");
		return role;
	}

	/**
	 * 根据CHANNELID或SITEID查找栏目或站点，都未指定时返回null
	 * 
	 * @see Parameters#SITEID
	 * @see Parameters#CHANNELID
	 * 
	 */
	private BaseChannel findSiteOrChannel(MethodContext methodContext)
			throws WCMException, ParameterError {
		int nSiteId = methodContext.getValue(Parameters.SITEID,
				0);
		int nChannelId = methodContext.getValue(
				Parameters.CHANNELID, 0);

		BaseChannel oSiteOrChannel = null;
		// CHANNELID takes precedence, so SITEID is ignored when a channel ID is given.
		if (nChannelId > 0) {
			oSiteOrChannel = Channel.findById(nChannelId);
			if (oSiteOrChannel == null) {
				throw new ParameterError("指定的参数[ChannelId=" + nChannelId + "]无效");
			}
		} else if (nSiteId > 0) {
			oSiteOrChannel = WebSite.findById(nSiteId);
			if (oSiteOrChannel == null) {
				throw new ParameterError("指定的参数[SiteId=" + nSiteId + "]无效");
			}
		}
		// Null only when both IDs are 0 or below; a positive ID that matches nothing throws
		// instead.
		return oSiteOrChannel;
	}

	/**
	 * 删除角色
	 */
	public boolean removeRoles(MethodContext methodContext)
			throws Exception {
		// 获取当前用户
		User loginUser = ContextHelper.getLoginUser();

		// 获取欲删除的角色列表
		String sRoleIds = methodContext.getValue(Parameters.ROLEIDS);
		Roles roles = Roles.findByIds(null, sRoleIds);

		boolean boHasRight = false;
		// Rights for all roles are checked in this first pass, before any deletion, so one missing
		// right aborts the call with nothing deleted.
		int nSize = roles.size();
		// 判断当前用户是否有足够的权限
		for (int i = 0; i < nSize; i++) {
			Role role = (Role) roles.getAt(i);
			if (role == null) {
				// Null entries are skipped in both passes.
				continue;
			}
			if (!loginUser.isAdministrator()) {
				boHasRight = m_oAuthServer.hasRight(loginUser, role,
						determineOprKeyOnMediaType(getBaseChannel(role), ".remove"));
				if (!boHasRight) {
					throw new AuthError(
							I18NMessageProperties.get("no.right.to.operate"));
				}
			}
		}
		
		// 删除角色
		int nSize1 = roles.size();
		for (int i = 0; i < nSize1; i++) {
			// 逐个删除角色
			Role role = (Role) roles.getAt(i);
			if (role == null) {
				continue;
			}
			// The owning site or channel is looked up after the delete, using the objType and
			// objId still held by the in-memory role.
			m_oSiteRoleMgr.delete(role);
			String systemName = "";
			BaseChannel baseChannel = (BaseChannel) BaseChannel.findById(
					role.getObjType(), role.getObjId());
			if (baseChannel != null && baseChannel.getId() > 0) {
				if (baseChannel.isSite()) {
					systemName = baseChannel.getName();
				} else {
					// For a channel, the string from queryChnlNav() is used as the log context.
					systemName = ((Channel) baseChannel).queryChnlNav();
				}
			}
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
					LogUserUtil.getLogUser(), "删除角色", "删除了角色["
							+ role.getName() + "][角色IDs=" + role.getId() + "]",
					systemName);
		}
		// Returns true whenever no exception is thrown, even if no role matched the IDs.
		return true;
	}

	private BaseChannel getBaseChannel(Role role) throws WCMException {
		// Resolves the owning object from the role's objType and objId; platform roles saved by
		// saveRole have objId 0.
		return (BaseChannel) BaseChannel.findById(role.getObjType(),
				role.getObjId());
	}

	/**
	 * 查找基于某权限模板的所有角色<br>
	 * 
	 * @see Parameters#RIGHTTEMPLATEID
	 * 
	 */
	public Roles queryRolesByRightTemplate(MethodContext methodContext)
			throws Exception {
		User loginUser = ContextHelper.getLoginUser();

		// 查找要查看的权限模板
		int nRightTemplateId = methodContext.getValue(
				Parameters.RIGHTTEMPLATEID, 0);
		// A missing RightTemplateId defaults to 0 and is rejected when no template matches.
		RightTemplate oRightTemplate = RightTemplate.findById(nRightTemplateId);
		if (oRightTemplate == null) {
			throw new ParameterError("指定的权限模板ID无效！[ID=" + nRightTemplateId + "]");
		}

		// 如果当前用户不是超级管理员,需要在指定的权限模板上有角色管理权限
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, oRightTemplate,
						determineOprKeyOnMediaType(null))) {
			// The key is checked on the template itself and is always the plain "rightmgmt.role",
			// because no site is passed.
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		// 返回角色的时候不需要加上分页的信息
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		// 创建查询条件
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
				methodContext, "WCMROLE");
		// 创建查询
		return m_oSiteRoleMgr.queryRolesUseRightTemplate(oRightTemplate, filter);
	}

	/**
	 * 读取某角色下的用户列表<br>
	 * 
	 * @see Parameters#ROLEID
	 * 
	 */
	public Users queryUsers(MethodContext methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();

		// 生成用户查询
		int nRoleId = methodContext.getValue(Parameters.ROLEID,
				0);
		Role role = Role.findById(nRoleId);
		if (role == null) {
			throw new ParameterError("指定的角色ID无效！[ID=" + nRoleId + "]");
		}
		// The role's owner decides the media-type prefix for both keys below.
		BaseChannel baseChannel = getBaseChannel(role);

		// 验证权限，如果存在”添加用户”或”删除用户”的权限，则证明有查看权限
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, role,
						determineOprKeyOnMediaType(baseChannel, ".adduser"))
				&& !m_oAuthServer.hasRight(loginUser, role,
						determineOprKeyOnMediaType(baseChannel, ".removeuser"))) {
			// Either the adduser or the removeuser right on the role is enough to list its users.
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}

		// The extra filter comes from the request and is applied to the user table.
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
				methodContext, "WCMUSER");
		return m_oSiteRoleMgr.queryUsers(role, filter);
	}

	/**
	 * 向角色下添加用户，可以进行批量添加用户操作<br>
	 * 
	 * @see Parameters#ROLEID 指定要查询的角色
	 * @see Parameters#USERIDS 指定要增加到角色下的用户，以逗号(half-corner)分隔
	 * 
	 */
	public Reports addUsers(MethodContext methodContext)
			throws Exception {
		User loginUser = ContextHelper.getLoginUser();

		// 生成用户查询
		int nRoleId = methodContext.getValue(Parameters.ROLEID,
				0);
		Role role = Role.findById(nRoleId);
		if (role == null) {
			throw new ParameterError("指定的角色ID无效！[ID=" + nRoleId + "]");
		}

		String userIds = methodContext.getValue(Parameters.USERIDS);
		Users users = Users.findByIds(null, userIds);

		// The key uses the role's own owner, not any SITEID or CHANNELID in the request.
		String oprKey = determineOprKeyOnMediaType(getBaseChannel(role),
				".adduser");

		// 验证权限
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, role, oprKey)) {
			// Passes with the right on the system-management object or on the role itself.
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		// 执行批量添加用户操作
		Reports reports = new Reports("指定角色中添加用户");// 构造结果报告

		String systemName = "";
		// Same site-name or channel-navigation log context that removeRoles uses.
		BaseChannel baseChannel = (BaseChannel) BaseChannel.findById(
				role.getObjType(), role.getObjId());
		if (baseChannel != null && baseChannel.getId() > 0) {
			if (baseChannel.isSite()) {
				systemName = baseChannel.getName();
			} else {
				systemName = ((Channel) baseChannel).queryChnlNav();
			}
		}
		String userNames = "";
		String usersIds = "";
		int nSize = users.size();
		for (int i = 0; i < nSize; i++) {
			User user = (User) users.getAt(i);
			// A null entry is recorded as a failed report with its ID from getIdAt, and the batch
			// carries on.
			if (user == null) {
				// 将用户添加失败的情况记录在结果报告中
				reports.addFailedReport(
						String.format("角色中添加用户[ID=%d]失败",
								users.getIdAt(i)), null);
				continue;
			}

			// The manager's report for each user is added to the batch result unchanged.
			Report report = m_oSiteRoleMgr.addRoleUser(role, user);
			reports.addReport(report);// 返回操作结果报告
			// Comma-terminated name and ID lists for the single log entry written after the loop.
			userNames = userNames + user.getName() + ",";
			usersIds = usersIds + user.getId() + ",";
		}

		// Trims the trailing comma; for example, "a,b," becomes "a,b".
		if (!userNames.isEmpty()) {
			userNames = userNames.substring(0, userNames.length() - 1);
		}
		if (!usersIds.isEmpty()) {
			usersIds = usersIds.substring(0, usersIds.length() - 1);
		}
		// One log entry covers the whole batch and lists only the users that were found.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(), "添加用户", "为角色[" + role.getName()
						+ "][角色ID=" + role.getId() + "]添加用户[" + userNames
						+ "][用户IDs=" + usersIds + "]", systemName);
		return reports;
	}

	/**
	 * 从角色中移出用户列表<br>
	 * 
	 * @see Parameters#ROLEID
	 * @see Parameters#USERIDS 指定要移出的用户列表，以逗号(half-corner)分隔
	 * 
	 */
	public Reports removeUsers(MethodContext methodContext)
			throws Exception {
		User loginUser = ContextHelper.getLoginUser();

		// 生成用户查询
		int nRoleId = methodContext.getValue(Parameters.ROLEID,
				0);
		Role role = Role.findById(nRoleId);
		if (role == null) {
			throw new ParameterError("指定的角色ID无效！[ID=" + nRoleId + "]");
		}

		String userIds = methodContext.getValue(Parameters.USERIDS);
		// Same lookup as addUsers; null entries become failed reports below.
		Users users = Users.findByIds(null, userIds);

		String oprKey = determineOprKeyOnMediaType(getBaseChannel(role),
				".removeuser");

		// 校验用户操作权限
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, role, oprKey)) {
			// Same two alternative rights as addUsers, with the ".removeuser" suffix.
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		// 执行移出用户操作
		Reports reports = new Reports("");// 构造结果报告

		String systemName = "";
		BaseChannel baseChannel = (BaseChannel) BaseChannel.findById(
				role.getObjType(), role.getObjId());
		if (baseChannel != null && baseChannel.getId() > 0) {
			if (baseChannel.isSite()) {
				systemName = baseChannel.getName();
			} else {
				systemName = ((Channel) baseChannel).queryChnlNav();
			}
		}
		String userNames = "";
		String usersIds = "";
		int nSize = users.size();
		for (int i = 0; i < nSize; i++) {
			User user = (User) users.getAt(i);
			if (user == null) {
				// 将用户移除失败的情况记录在结果报告中
				reports.addFailedReport(
						String.format("从角色移除用户[ID=%d]失败",
								users.getIdAt(i)), null);
				continue;
			}
			m_oSiteRoleMgr.removeRoleUser(role, user);
			// Success is reported for each user the manager was asked to remove; this method does
			// not read a result from removeRoleUser.
			reports.addSucessedReport(String.format("从角色移除用户[ID=%d]成功",
					user.getId()));// 返回操作结果报告

			userNames = userNames + user.getName() + ",";
			usersIds = usersIds + user.getId() + ",";
		}

		if (!userNames.isEmpty()) {
			userNames = userNames.substring(0, userNames.length() - 1);
		}
		if (!usersIds.isEmpty()) {
			usersIds = usersIds.substring(0, usersIds.length() - 1);
		}
		// One log entry for the batch, listing only the users that were found.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(), "移除用户", "从角色[" + role.getName()
						+ "][角色ID=" + role.getId() + "]移除用户[" + userNames
						+ "][用户IDs=" + usersIds + "]", systemName);
		return reports;
	}

	protected CMSObj getModuleRightObj() throws WCMException {
		// Builds a new system-management right object on each call; it serves as the target of the
		// module-level right checks.
		return RightSysMgmtObj.createNewInstance();
	}
}
