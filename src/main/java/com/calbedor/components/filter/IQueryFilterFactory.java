package com.calbedor.components.filter;

/**
 * 按过滤类型（请求参数FilterType）创建预定义的查询过滤器。
 */
public interface IQueryFilterFactory
{
	/**
	 * Called with the FilterType request value. The returned filter builds its condition each time
	 * it is asked.
	 */
	public IQueryFilter createQueryFilter(int _nFilterType);
}
