/*
 * Contract for syncing rights with right templates and for listing a module's operation keys as
 * nested maps; GovRightMgr is the implementation shown.
 */
package com.calbedor.auth;

import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.infra.common.WCMException;

import java.util.List;
import java.util.Map;

public interface IGovRightMgr {
	/**
	 * In GovRightMgr this returns null when the role's right template can't be found.
	 */
	public Right syncRight(Role role)throws WCMException;
	
	/**
	 * 刷新权限的新值，此方法用在模板修改时,对使用此模板的权限全部更新，方法先锁定再保存
	 * @param rightTemplate 被修改的模板
	 * @return Right集合
	 * @throws WCMException
	 */
	public Rights syncRights(RightTemplate rightTemplate) throws WCMException;
	
	/**
	 * 查询模块权限功能选项
	 * @return List<Map<String,Object>>
	 * @throws Exception
	 */
	public List<Map<String, Object>> queryOprKeys(AuthConstants.WcmModule wcmModule,RightTemplate rightTemplate, int mediaType, boolean excludeUnauthorized) throws Exception;
}
