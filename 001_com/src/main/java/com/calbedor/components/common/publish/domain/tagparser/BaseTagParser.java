/*
 * Gives tag parsers do-nothing defaults for the ITagParser hooks, so a subclass overrides only the
 * ones its tag needs.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

/**
 * 基本的Tag解析器， 它提供了很多函数的空实现，如果某种类型的Tag确实不需要实现那些函数，则继承它。 方便子类专注于关注的地方，编写自己的代码。
 * 
 * 
 */
public abstract class BaseTagParser implements ITagParser {

	public BaseTagParser() {
	}

	/**
	 * 该函数一般由TagParserFactory调用
	 */
	@Override
	public TagBeanInfo getBeanInfo() {
		// Null means the parser supplies no bean info.
		return null;
	}

	/**
	 * 该函数一般由TagParserFactory调用
	 */
	@Override
	public void setTagItem(TagItem _item) {
	}

	/**
	 * 分析稿件等的模板引用。缺省是没有
	 */
	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		// Returns null, not an empty array, when the tag quotes no templates.
		return null;
	}

	/**
	 * 清除成员变量，这样缓存的时候减小空间
	 */
	@Override
	public void clear() {
	}

}
