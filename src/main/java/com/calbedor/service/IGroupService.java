package com.calbedor.service;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

/**
 * 组API。实现类由DreamFactory以"IGroupService"创建。
 */
public interface IGroupService {
	/**
	 * 把用户加入到组中
	 * 
	 * @param user 要加入的用户
	 * @param group 目标组
	 * @return 加入的用户
	 * @throws WCMException 无权或加入失败
	 */
	public User addUser(User user, Group group) throws WCMException;
}
