package com.calbedor.components.stat;

/**
 * 统计数据维键值的构造：多个维值组合成一个键，键也可拆回维值
 */
public interface IKeyMaker {

	/**
	 * 由多个维值构造键值
	 */
	public String makeKey(String[] vals);

	/**
	 * 把键值拆成维值数组
	 */
	public String[] makeFields(String key);
}
