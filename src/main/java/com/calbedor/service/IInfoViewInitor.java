package com.calbedor.service;

import com.calbedor.infra.common.WCMException;

/**
 * 表单信息初始化：按表单的信息绑定配置生成字段初始值（客户端使用的javascript对象）
 */
public interface IInfoViewInitor {
	/**
	 * @param _oContext 表单上下文（表单、栏目、用户）
	 * @return 形如{Name:"Value",...}的javascript对象文本
	 */
	public Object init(InfoViewContext _oContext) throws WCMException;
}
