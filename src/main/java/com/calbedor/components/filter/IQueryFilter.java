package com.calbedor.components.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;

/**
 * 预定义的查询过滤器：按请求构造查询条件。
 */
public interface IQueryFilter
{
	/**
	 * @param _oContext 请求
	 * @return 查询条件（不会为null）
	 */
	public WCMFilter getFilter(MethodContext _oContext) throws WCMException;
}
