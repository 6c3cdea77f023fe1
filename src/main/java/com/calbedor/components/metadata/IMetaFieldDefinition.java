package com.calbedor.components.metadata;

import com.calbedor.components.metadata.definition.MetaDataType;

/**
 * 元数据扩展字段定义接口
 *
 */
public interface IMetaFieldDefinition{

	/**
	 * 返回元数据中需要增加的数据类型字段
	 */
	public MetaDataType[] getMetaDataTypes();
	
	/**
	 * 元数据的默认字段
	 */
	public MetaDataType[] getDefaultFields();
	
}
