package com.calbedor.cms.process.engine;

import com.calbedor.infra.common.WCMException;

/**
 * 流程表单字段初始值的创建器：根据流程上下文给出字段的初始值（如当前日期、当前用户名）。
 * <p>
 * 实现类需要有公共的无参构造函数，由配置中的类名通过反射创建。
 */
public interface IInitValueCreator
{
	/**
	 * 创建字段的初始值
	 * 
	 * @param _oContext
	 *            流程上下文
	 * @return 初始值的字符串
	 * @throws WCMException
	 */
	public String createInitValue(FlowContext _oContext) throws WCMException;
}
