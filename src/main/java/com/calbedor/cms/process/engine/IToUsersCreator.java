package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.infra.common.WCMException;

/**
 * 流程接收用户创建器：根据流程上下文和toUsersCreator配置，给出流程下一步的接收用户。
 * <p>
 * 实现类需要有公共的无参构造函数，由ToUsersCreatorConfig按className创建；一般继承AbstractToUsersCreator。
 */
public interface IToUsersCreator
{
	/**
	 * 创建流程接收用户
	 * 
	 * @param _oContext
	 *            流程上下文
	 * @param _oConfig
	 *            toUsersCreator的配置（属性由getAttribute取得）
	 * @return 接收用户的集合，没有时返回空集合
	 * @throws WCMException
	 */
	public Users createToUsers(FlowContext _oContext, ToUsersCreatorConfig _oConfig) throws WCMException;

	/**
	 * 接收用户是否限定在一个组织范围内（为true时getGroupRange给出这个组织）
	 * 
	 * @return 限定在组织范围内返回true
	 */
	public boolean isRangedFromGroup();

	/**
	 * 返回接收用户所在的组织范围
	 * 
	 * @param _oContext
	 *            流程上下文
	 * @param _oConfig
	 *            toUsersCreator的配置
	 * @return 组织，不限定范围时返回null
	 * @throws WCMException
	 */
	public Group getGroupRange(FlowContext _oContext, ToUsersCreatorConfig _oConfig) throws WCMException;
}
