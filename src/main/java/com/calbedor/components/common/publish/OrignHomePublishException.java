package com.calbedor.components.common.publish;

import com.calbedor.infra.common.WCMException;

/**
 * 发布引用文档时，文档在原始栏目中不能正常发布所抛出的异常。<br>
 * 发布任务捕获该异常后只记录错误日志，不让整个任务失败。
 */
public class OrignHomePublishException extends WCMException
{
	private static final long serialVersionUID = -3816645297391725817L;

	public OrignHomePublishException(String _sMessage)
	{
		super(_sMessage);
	}

	/**
	 * Use this form when wrapping a lower-level failure, so that the cause is kept.
	 */
	public OrignHomePublishException(String _sMessage, Throwable _cause)
	{
		super(_sMessage, _cause);
	}
}
