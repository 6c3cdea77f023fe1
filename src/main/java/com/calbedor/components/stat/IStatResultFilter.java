package com.calbedor.components.stat;

/**
 * 统计结果的过滤器：决定一个主对象键值是否保留
 */
public interface IStatResultFilter {

	/**
	 * Return true to keep the key; result gives access to the key's other statistic values.
	 */
	public boolean accept(String key, IStatResult result);
}
