package com.calbedor.components.stat;

import java.util.List;

import com.calbedor.infra.common.WCMException;

/**
 * 统计结果的访问接口：主对象序列，以及每个统计列（从1开始）中各键值的统计值
 */
public interface IStatResult {

	public int getResult(String major);

	public int getResult(String[] fields);

	/**
	 * index counts statistic columns from 1, as described for this interface.
	 */
	public int getResult(int index, String[] fields);

	public int getResult(int index, String major);

	/**
	 * Keeps only the major keys that the filter accepts.
	 */
	public IStatResult filter(IStatResultFilter filter);

	public List sort(boolean evert) throws WCMException;

	public List sort(int row, int length, String field, boolean evert) throws WCMException;

	public List sort(int index, String field, boolean evert) throws WCMException;

	public List sortByMajorObject(boolean evert);

	public List sortWithSQLIndex(int index, boolean evert) throws WCMException;

	/**
	 * 主对象（键值）的序列
	 */
	public List list();
}
