package com.calbedor.components.wcm.contentlink;

import com.calbedor.infra.common.WCMException;
import java.util.Map;

/**
 * 相关链接列表文件的解析器
 */
public interface IVContentLinkParser {
	/**
	 * Parses the related-link list file at filePath into a map; failures are thrown as
	 * WCMException.
	 */
	public Map parse(String filePath) throws WCMException;
}
