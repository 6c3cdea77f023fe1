package com.calbedor.service;

import com.calbedor.infra.common.WCMException;

/**
 * 表单枚举脚本的生成者：按表单配置的枚举（及联动枚举）生成客户端使用的选项脚本
 */
public interface IInfoViewEnumCreator {
	/**
	 * 生成表单的枚举选项脚本
	 * @param _oContext 表单上下文（表单、栏目、用户）
	 * @return 脚本文本，没有配置时为空串
	 */
	public Object enumScript(InfoViewContext _oContext) throws WCMException;
}
