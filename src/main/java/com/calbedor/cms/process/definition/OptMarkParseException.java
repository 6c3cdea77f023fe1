package com.calbedor.cms.process.definition;

import com.calbedor.infra.common.WCMException;

/**
 * 解析流程的操作标记枚举时，流程描述有误（如非结束节点没有支路）
 */
public class OptMarkParseException extends WCMException
{
	/**
	 * Carries only a message; no error number or cause is passed.
	 */
	public OptMarkParseException(String _sMessage)
	{
		super(_sMessage);
	}
}
