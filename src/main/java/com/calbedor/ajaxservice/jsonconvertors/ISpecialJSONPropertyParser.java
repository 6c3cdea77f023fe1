package com.calbedor.ajaxservice.jsonconvertors;

import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

/**
 * 对象转为JSON时，特殊属性的处理器（如补充关联对象的名称）
 */
public interface ISpecialJSONPropertyParser {
	/**
	 * 处理的对象类名
	 */
	public String[] registerClassNames();

	/**
	 * 修改（补充）对象的属性表
	 */
	public void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties);
}
