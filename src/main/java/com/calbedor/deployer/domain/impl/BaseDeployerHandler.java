package com.calbedor.deployer.domain.impl;

import com.calbedor.infra.util.CMyException;

import java.util.Map;

/**
 * 部署程序的一个处理步骤：部署时以部署参数调用execute，getDesc给出该步骤的说明，getType给出步骤的类型
 */
public abstract class BaseDeployerHandler
{
	/**
	 * 执行该部署步骤
	 * @param _params 部署参数
	 * @throws CMyException 步骤执行失败
	 */
	public abstract void execute(Map _params) throws CMyException;

	/**
	 * @return 步骤的说明
	 */
	public abstract String getDesc();

	/**
	 * @return 步骤的类型
	 */
	public abstract int getType();

	/**
	 * For example, a step whose description is "copy" and whose type is 3 prints as
	 * "copy[type=3]".
	 */
	public String toString()
	{
		return getDesc() + "[type=" + getType() + "]";
	}
}
