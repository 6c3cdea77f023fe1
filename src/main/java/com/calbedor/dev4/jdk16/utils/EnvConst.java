package com.calbedor.dev4.jdk16.utils;

/**
 * 运行环境相关的常量
 */
public class EnvConst {

	/**
	 * 当前系统的换行符
	 */
	public static final String NEWLINE = System.getProperty("line.separator", "\n");

}
