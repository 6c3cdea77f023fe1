package com.calbedor.components.metadata.center;

import com.calbedor.infra.common.WCMException;

/**
 * 元数据字段值的生成器：在元数据保存前为其字段生成值（如索引号），
 * 按表名注册到FieldValueCreatorFactory
 */
public interface IMetaDataFieldValueCreator
{
	/**
	 * @return 生成器的名称
	 */
	public String getCreatorName();

	/**
	 * @return 生成器所作用的元数据表名（未指定表名注册时使用）
	 */
	public String[] registerRelateTables();

	/**
	 * 元数据保存前设置字段值
	 * @param _oMetaViewData 要保存的元数据
	 * @throws WCMException
	 */
	public void setFieldValueBeforeSaveMetaData(MetaViewData _oMetaViewData) throws WCMException;

	/**
	 * 重新生成已有元数据的字段值
	 * @throws WCMException
	 */
	public void resetFieldValueOnMetaData() throws WCMException;
}
