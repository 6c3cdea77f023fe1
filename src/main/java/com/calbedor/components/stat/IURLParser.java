package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 访问地址的解析：把URL对应到文档、栏目或站点对象
 */
public interface IURLParser {

	/**
	 * @return 对应的对象，不能解析时为null
	 */
	public BaseObj parse(String url) throws WCMException;
}
