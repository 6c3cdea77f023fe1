package com.calbedor.components.stat;

import java.sql.ResultSet;

import com.calbedor.infra.common.WCMException;

/**
 * 统计数据访问器：逐条访问统计SQL的结果集（第一列为统计值，其余列为统计维），汇集成IStatResult
 */
public interface IStatHandler {

	/**
	 * 开始一次统计前初始化状态
	 */
	public void initState();

	/**
	 * 访问第nIndex（从1开始）条统计SQL的结果集之前
	 */
	public void visitStart(ResultSet rs, int nIndex) throws WCMException;

	/**
	 * 访问结果集中的一行
	 */
	public void visitStatItem(ResultSet rs, int nIndex) throws WCMException;

	/**
	 * 访问结果集之后
	 */
	public void visitEnd(int nRowCount);

	/**
	 * 统计结果
	 */
	public IStatResult getResult();
}
