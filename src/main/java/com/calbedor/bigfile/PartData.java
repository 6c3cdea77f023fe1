package com.calbedor.bigfile;

/**
 * 一个完整文件片段的数据
 */
class PartData {
	/**
	 * 片段索引号
	 */
	int partIndex;
	
	/**
	 * 对应文件名
	 */
	String filename;
	/**
	 * 文件摘要
	 */
	String fileDigest;
	/**
	 * 片段摘要
	 */
	String partDigest;
	/**
	 * 数据
	 */
	String data;
}
