package com.calbedor.service;

import com.calbedor.webframework.context.MethodContext;

/**
 * 全文索引（Lucene）检索的服务接口（实现类IndexService）
 */
public interface IIndexService {
	public String getLighter(String field,String fvalue,String keyword);


	/**
	 * These context-based methods declare Throwable, so callers must catch Throwable, not just
	 * Exception. findDocIds declares nothing.
	 */
	public void delete(MethodContext oContext) throws Throwable;

	public Object query(MethodContext oContext) throws Throwable;

	public int save(MethodContext oContext) throws Throwable;

	public Object findById(MethodContext oContext) throws Throwable;

	public Object findByIds(MethodContext oContext) throws Throwable;

	public String findDocIds(MethodContext oContext);
}
