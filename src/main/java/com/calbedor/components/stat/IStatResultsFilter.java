package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

/**
 * 多组统计结果的过滤器：决定一个主对象键值是否保留
 */
public interface IStatResultsFilter {

	/**
	 * Return true to keep the key; it may throw while reading values.
	 */
	public boolean accept(String key, IStatResults results) throws WCMException;
}
