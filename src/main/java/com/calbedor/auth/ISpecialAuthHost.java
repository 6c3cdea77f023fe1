package com.calbedor.auth;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

/**
 * A host that takes over permission checks for one registered object type.
 */
public interface ISpecialAuthHost {
	
	/**
	 * 被转接的鉴权类型之一，返回类型为IRoleConstants.TYPE_*，注意!不得使用*类型，因为一个宿主可能对应多个类型
	 * @return
	 */
	public int registerHostType();
	/**
	 * 是否有特殊权限
	 * 转接到数据库鉴权，DB_CONNECTION_PREFIX 
	 * FTP鉴权，FTP_OPER、FTP_OPER_
	 * @param currUser 当前用户
	 * @param obj 被鉴权的对象
	 * @param oprKeys 执行操作标识,可变长参数
	 * @return 是/否
	 */
	public boolean hasRight(User currUser, CMSObj obj, String... oprKeys) throws WCMException;
	
	/**
	 * 通过操作类型查状态
	 * @param currUser 当前用户
	 * @param obj 被鉴权的对象
	 * @param oprTypes 分类操作标识集合,可变长参数
	 * @return 是/否
	 */
	public boolean hasRightOnOprType(User currUser, CMSObj obj, String... oprTypes) throws WCMException;
	
}
