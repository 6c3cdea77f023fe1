/*
 * Keeps registered data types in an array in registration order; lookups read it by index or by
 * internal type id.
 */
package com.calbedor.components.metadata.definition;

/**
 * 
 * 元数据的类型定义, MetaDataType的集合
 */
public class MetaDataTypes {
	private MetaDataType[] m_pDataTypes = new MetaDataType[0];

	public MetaDataTypes() {
	}

	public void registerMetaDataType(int theDataType,
			String theDataTypeDesc, String theKey, int dbDataType,
			int theMaxLen) {
		// Each registration copies everything into a new array one slot longer, and type ids are
		// not checked for duplicates.
		int sizeOld = m_pDataTypes.length;
		MetaDataType[] pDataTypes = new MetaDataType[sizeOld+1];
		System.arraycopy(m_pDataTypes, 0, pDataTypes, 0, sizeOld );
		pDataTypes[sizeOld] = new MetaDataType(theDataType, theDataTypeDesc,
				theKey, dbDataType, theMaxLen);
		m_pDataTypes = pDataTypes;
	}

	/**
	 * 注册一个已构造好的数据类型定义，追加在末尾
	 */
	public void registerMetaDataType(MetaDataType theMetaDataType) {
		int sizeOld = m_pDataTypes.length;
		MetaDataType[] pDataTypes = new MetaDataType[sizeOld+1];
		System.arraycopy(m_pDataTypes, 0, pDataTypes, 0, sizeOld );
		pDataTypes[sizeOld] = theMetaDataType;
		m_pDataTypes = pDataTypes;
	}

	/**
	 * @return 数据类型个数
	 */
	public int getDataTypesCount() {
		return m_pDataTypes.length;
	}

	/**
	 * @return 某个数据类型定义
	 */
	public MetaDataType getDataTypeAt(int theDataTypeIndex) {
		// The index must be from 0 to getDataTypesCount() minus 1, or an
		// ArrayIndexOutOfBoundsException is thrown.
		return m_pDataTypes[theDataTypeIndex];
	}

	/**
	 * @return 根据数据类型的ID获取类型定义
	 */
	public MetaDataType getDataTypeById(int theDataTypeId) {
		// Linear scan that returns the first match, so with duplicate ids the earliest
		// registration wins; returns null when nothing matches.
		for (int i = 0; i < m_pDataTypes.length; i++) {
			if (m_pDataTypes[i].getDataType() == theDataTypeId) {
				return m_pDataTypes[i];
			}
		}
		return null;
	}
}
