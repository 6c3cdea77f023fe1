package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.DefaultFormat;
import com.calbedor.infra.common.WCMException;

/**
 * 默认格式（DefaultFormat）的管理。由DreamFactory以"IDefaultFormatMgr"创建（实现类DefaultFormatMgr）
 */
public interface IDefaultFormatMgr {
	public int[] getObjectType(Channel _currChannel) throws WCMException;

	/**
	 * Full and relative paths name the same CSS file of the format.
	 */
	public String getCssFileFullPath(DefaultFormat defaultFormat);

	public String getCssFileRelativePath(DefaultFormat defaultFormat);

	/**
	 * Copies the format's CSS files into a directory.
	 */
	public void copyCssFilesToDir(DefaultFormat defaultFormat) throws WCMException;

	public DefaultFormat getDefaultFormat(Channel channel);
}
