package com.calbedor.auth;

import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Report;

/**
 * Queries and maintenance for roles, right templates and role membership.
 */
public interface IRoleMgr {
	/**
	 * 获得角色的集合,只针对许角色类型为：栏目、组织机构、插件、站点、用户组、整个系统以及媒资类型的角色
	 * @param _oFilter 过滤所需要的筛选字段
	 * @return 获得一个符合过滤条件的角色集合
	 * @throws Exception 获取出现问题抛出异常
	 */
	public Roles queryRoles(WCMFilter _oFilter) throws Exception;
	/**
	 * 获得角色的集合,只针对许角色类型为：站点、用户组以及整个系统的角色
	 * @param _oFilter 过滤所需要的筛选字段
	 * @return 获得一个符合过滤条件的系统角色集合
	 * @throws Exception 获取出现问题抛出异常
	 */
	public Roles querySystemRoles(WCMFilter _oFilter) throws Exception;
	/**
	 * 获得特定对象内部的角色集合,包括其父角色
	 * @param _oFilter 过滤所需要的筛选字段
	 * @return 获得一个符合过滤条件的角色集合
	 * @throws Exception 获取出现问题抛出异常
	 */
	public Roles queryRoles(CMSObj _oObj, WCMFilter _oFilter) throws Exception;
	/**
	 * 获得特定对象内部的角色集合
	 * @param objType 类型
	 * @param _oFilter 过滤所需要的筛选字段
	 * @return 获得一个符合过滤条件的角色集合
	 * @throws Exception 获取出现问题抛出异常
	 */
	public Roles queryRoles(int objType, WCMFilter _oFilter) throws Exception;
	/**
	 * 获得特定对象内部的角色集合
	 * @param objType 类型
	 * @param objId id
	 * @param _oFilter 过滤所需要的筛选字段
	 * @return 获得一个符合过滤条件的角色集合
	 * @throws Exception 获取出现问题抛出异常
	 */
	public Roles queryRoles(int objType, int objId, WCMFilter _oFilter) throws Exception;
	/**
	 * 获取object对象的角色，如果对象是网站，就获取网站下的角色（含父角色）。
	 * @param objs 对象
	 * @param filter 过滤器
	 * @return Roles 所需数据集合
	 * @throws Exception
	 */
	public Roles queryRoles(CMSBaseObjs objs,WCMFilter filter) throws Exception;
	/**
	 * 根据权限模板获取关联的角色
	 * @param oTemplate 给定权限模板
	 * @param oFilter 过滤所需要的筛选字段
	 * @return 获得一个符合过滤条件的角色集合
	 * @throws Exception 获取出现问题抛出异常
	 */
	public Roles queryRolesUseRightTemplate(RightTemplate oTemplate,WCMFilter oFilter) throws Exception;
    /**
     * 获取所设置的角色的前台用户
     * @param currRole 给定访问用户的角色
     * @param oFilter 过滤所需要的筛选字段
     * @return 获得一组符合过滤条件的用户
     * @throws Exception 获取用户时出现问题抛出异常
     */
	public Users queryUsers(Role currRole,WCMFilter oFilter) throws Exception;
	/**
	 * 根据role查找其权限
	 * 
	 * @param _oRole
	 *            角色
	 * @return 权限模板对象
	 * @throws Exception
	 *             出现问题时抛出异常
	 */
	public RightTemplate findRightTemplateByRole(Role _oRole) throws Exception;
	/**
	 * 获取全部的权限模板
	 * @param _oFilter 过滤所需要的筛选字段
	 * @return 获得一组符合过滤条件的权限模板
	 * @throws Exception 获取权限模板过程中出现问题抛出异常
	 */
	public RightTemplates queryRightTemplates(WCMFilter _oFilter) throws Exception;
	/**
	 * 根据给定的对象获取权限模板
	 * @param _oObj 给定的对象
	 * @param filter 过滤所需要的筛选字段
	 * @return 获得一组符合过滤条件的权限模板
     * @throws Exception 获取权限模板过程中出现问题则抛出异常
	 */
	public RightTemplates queryRightTemplates(CMSObj _oObj, WCMFilter filter) throws Exception;
	/**
	 * 获取系统权限模板列表
	 * @return System权限模板列表
	 */
	public RightTemplates querySystemTemplates(WCMFilter _oFilter) throws Exception;
	/** 保存role对象
	 * @param role
	 *            要保存的角色
	 * @throws Exception
	 *             出现异常时抛出
	 */
	public Role save(Role role) throws Exception;
	/**
	 * 添加用户到角色
	 * 
	 * @param role
	 *            要操作的角色
	 * @param user
	 *            要操作的用户
	 * @return 如果用户已经在这个角色里，则返回ERROR，否则返回SUCCESS
	 * @throws Exception
	 *             保存过程中出现异常时抛出
	 */
	public Report addRoleUser(Role role, User user) throws Exception;
	/** 保存RightTemplate对象
	 * @param rightTemplate
	 *            要保存的权限模板！
	 * @throws Exception
	 *             出现异常时抛出
	 */
	public RightTemplate save(RightTemplate rightTemplate) throws Exception;
	/** 删除一个角色，用户接口尽量不要调用此方法
	 * 参考RightTemplate
	 * @param _oRole 要删除的角色
	 * @throws Exception
	 *             出现异常时抛出
	 */
	public boolean delete(Role _oRole) throws Exception;
	/**
	 * 将指定用户从这个角色里删除
	 * 
	 * @param _oRole
	 *            指定的角色
	 * @param user
	 *            指定的用户
	 * @return 如果指定用户在此角色中，则删除，否则直接返回true
	 * @throws Exception
	 *             删除过程中出现异常时抛出
	 */
	public boolean removeRoleUser(Role _oRole, User user) throws Exception;
	/**
	 * 删除一个权限模板,此方法会清除引用此权限模板的所有权限
	 * @param rightTemplate 要删除的权限对象
	 * @throws Exception
	 *             出现问题时抛出
	 */
	public boolean delete(RightTemplate rightTemplate) throws Exception;
}
