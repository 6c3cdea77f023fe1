package com.calbedor.auth;

import com.calbedor.cms.auth.config.OperationConfig;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.List;
import java.util.Map;

/**
 * Permission checks and operation-key lookups for users, roles and objects.
 */
public interface IAuthServer {
	/**
	 * 判断当前用户对某一对象是否有某项权限："CREATE"（创建），"REVIEW"（审核），"DELETE"
	 * （删除）。
	 * 
	 * @param user
	 *            当前用户
	 * @param obj
	 *            要操作的对象
	 * @param oprKeys OperationConfig.key值
	 * @return 如果oprKeys为空，当前用户可能具有任意权限，返回true,如果不为空，检查对象，只要有一个PType包含此oprKey就返回true,
	 *         否则返回false
	 */
    public boolean hasRight(User user, CMSObj obj, String... oprKeys)
			throws WCMException;

	/**
	 * 判断当前用户对所有的对象是否拥有包含某项权限的操作
	 * @param oprKey
	 * @param oprKeys
	 * @return 是否用户是否拥有包含oprKey的权限
	 */
	public boolean hasRight(String oprKey, String... oprKeys) throws WCMException;

	/**
	 * 检查用户是否拥有oprKeys对应的权限
	 * @param user
	 * @param oprKeys 对应的权限
	 * @throws WCMException
	 */
	public boolean hasRight(User user,String... oprKeys) throws WCMException;

	/**
	 * 判断当前用户能操作那些组
	 * 
	 * @param user
	 *            当前用户
	 * @param filter
	 *            过滤器
	 * @return 当前用户能操作的组
	 * @throws WCMException
	 *             出现异常
	 */
	public Groups queryGroupsHasRight(User user, WCMFilter filter) throws WCMException;

	/**
	 * 判断当前用户对某一对象集合是否拥有操作权限
	 * 
	 * @param user
	 *            当前用户
	 * @param processedObjs
	 *            操作的对象集合
	 * @param filter
	 *            过滤器
	 * @return 拥有此权限的对象集合
	 * @throws WCMException
	 *             出现异常
	 */
	public BaseObjs queryObjectsHasRight(User user, BaseObjs processedObjs, WCMFilter filter) throws WCMException;

	/**
	 * 根据当前用户是否有obj的权限获取对应的权限值，并检查是否存在有效rightTemplate
	 * @param user 供权限判断的用户
	 * @param obj 用户操作的对象
	 * @return IRoleConstants.RIGHT_TEMPLATE_*
	 */
	public String makeRightValue(User user, CMSObj obj) throws WCMException;
	/**
	 * 根据给定角色是否有obj的权限获取对应的权限值，并检查是否存在有效rightTemplate
	 * @param role 供权限判断的角色
	 * @param obj 角色判断的对象
	 * @return IRoleConstants.RIGHT_TEMPLATE_*
	 */
	public String makeRightValue(Role role, CMSObj obj) throws WCMException;
	
	/**
	 * 获得所有的操作列表(操作,说明,父操作,操作类型)
	 * @param oprType
	 */
	public List<OperationConfig> getOprConfigKeys(String oprType)  throws WCMException;
	/**
	 * 用户的对于某一oprType是否有权限，返回其oprKey
	 * @param user 用户
	 * @param obj CMSObj
	 * @param oprType
	 * @return 返回user对于obj拥有oprType权限中的oprKeys
	 */
	public List<String> getHashRightKeysOnOprType(User user, CMSObj obj, String oprType) throws WCMException;
	/**
	 * 用户的对于某一oprType是否有权限，OperationConfig包含其操作状态
	 * @param user 用户
	 * @param obj CMSObj
	 * @param oprType
	 * @return 返回user对于obj拥有oprType权限中的oprKeys
	 */
	public List<OperationConfig> getHashRightOprsOnOprType(User user, CMSObj obj, String oprType) throws WCMException;
	/**
	 * 从PTypes集合中获得oprKeys的集合
	 * @return
	 * @throws WCMException
	 */
	public String[] createOperKeysFromOprType(String...oprTypes)throws WCMException;
	/**
	 * 查询权限模板的操作列表
	 * @param rightTemplate
	 * @return 
	 */
	public List<OperationConfig> findOprKeysByRightTemplate(RightTemplate rightTemplate, String oprTypes) throws WCMException;
	/**
	 * getHashRightOprsOnOprType的重载方法，oprType是一个逗号分割的String
	 * @param user
	 * @param obj
	 * @param oprTypes
	 * @return
	 * @throws WCMException
	 */
	public List<OperationConfig> getOprTypesHavingRight(User user, CMSObj obj, String oprTypes) throws WCMException;

	/**
	 * 获取当前用户对应obj权限有那些模块
	 * 例如插件，媒资等
	 * @param wcmModule 模块
	 * @param obj 需要检测的对象 GroupChannel CMSChannel
	 */
	public List<OperationConfig> getOprRootsHavingRight(User user, AuthConstants.WcmModule wcmModule, BaseObj obj) throws WCMException;

	/**
	 * getOprRootsHavingRight重载方法，可能用在对于任意对象均有权限的场景
	 * @param user
	 * @param wcmModule
	 * @return
	 * @throws WCMException
	 */
	public List<OperationConfig> getOprRootsHavingRight(User user,AuthConstants.WcmModule wcmModule) throws WCMException;
	
	/**
	 * 工厂方法，创建操作配置
	 * @param oprKey
	 * @param hasRight
	 * @return OperationConfig
	 * @throws WCMException
	 */
	public OperationConfig createOperationConfig(String oprKey, boolean hasRight) throws WCMException;
	
	/**
	 * 获取对于wcmModule是否拥有某种权限
	 * @param user
	 * @param wcmModule 插件,媒资等
	 */
	public boolean hasRightOnModule(User user,AuthConstants.WcmModule wcmModule) throws WCMException;

	/**
	 * 返回操作集 oprKeys,格式
	 * {rootname=根节点名称 ,rootvalue=根节点值,children=[{oprTypeName=节点类型, oprTypeVal=节点值,oprkeys=oprkey集合}]}
	 * @param wcmModule
	 * @return
	 * @throws WCMException
	 */
	public List<Map<String, Object>> queryOprKeysOnModule(AuthConstants.WcmModule wcmModule) throws WCMException;

}
