package com.calbedor.components.wcm.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 生成不重名的名称（站点名、栏目名、发布目录、表名等）：给定名称在对象所在表的字段中已被其他
 * 记录使用时，在名称后加序号。由DreamFactory以"INameGenerator"创建（实现类NameGenerator）
 */
public interface INameGenerator {
	/**
	 * @param _obj 要命名的对象（决定表和要排除的自身记录）
	 * @param _sFieldName 名称字段
	 * @param _sName 期望的名称
	 * @return 表中不重复的名称
	 */
	public String generate(BaseObj _obj, String _sFieldName, String _sName) throws WCMException;

	/**
	 * 同上，只在附加条件（_filter的where与参数）限定的记录中判断重复
	 */
	public String generate(BaseObj _obj, String _sFieldName, String _sName, WCMFilter _filter) throws WCMException;
}
