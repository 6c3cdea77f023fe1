package com.calbedor.service;

import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;

/**
 * 文档检索服务：按请求的检索条件查出文档（实现：SearchBySqlService、SearchByLuceneService、SearchByTRSServerService，DreamFactory按类名的bean id创建）
 */
public interface ISearcherService {
	/**
	 * Search criteria come from the MethodContext; errors are reported as WCMException.
	 */
	public ViewDocuments search(MethodContext context) throws WCMException;
}
