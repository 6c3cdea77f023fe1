package com.calbedor.components.wcm.channel;

import com.calbedor.infra.common.WCMException;

/**
 * 栏目列表文件的解析器：把文件解析成VChannel树（根结点为容器）。
 * 由DreamFactory以"IVChannelParser"创建（实现类TxtFileParser）
 */
public interface IVChannelParser {
	/**
	 * 解析栏目列表文件
	 * @param sFile 文件的完整路径
	 * @return 根结点
	 */
	public VChannel parse(String sFile) throws WCMException;
}
