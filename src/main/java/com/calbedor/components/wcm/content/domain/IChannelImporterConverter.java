package com.calbedor.components.wcm.content.domain;


/**
 * 站点/栏目导入时的转换器：导入栏目后处理其关联对象
 */
public interface IChannelImporterConverter {
	/**
	 * Receives the object whose associated objects are converted after import.
	 */
	public void registerConverter(Object coObject);
}
