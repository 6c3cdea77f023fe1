package com.calbedor.components.collector;

import java.util.HashMap;

/**
 * 一类系统信息的提供者：InformationCollector 通过发现机制找到全部实现类，把各自返回的字段（名称到值）汇总成一份信息报告
 */
public interface IInformation {

	/**
	 * 本类信息的字段，名称须是合法的 XML 元素名；返回 null 表示没有信息
	 */
	HashMap<String, String> getInfo();
}
