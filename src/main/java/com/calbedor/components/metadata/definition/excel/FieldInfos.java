/*
 * An ordered list of field definitions that only grows. register copies the array into a new one a
 * slot longer, so indexes follow registration order and duplicates are kept.
 */
package com.calbedor.components.metadata.definition.excel;

public class FieldInfos {
	private FieldInfo[]	m_pDataTypes = new FieldInfo[0];
	
	public FieldInfo register(int dataType, String dataTypeDesc, String sKey, int sqlDataType, int nMaxLength){
		return register(dataType, dataTypeDesc, sKey, sqlDataType, nMaxLength, null, null);
	}
	/**
	 * The group and related-view names may be null, as the shorter overload passes them.
	 */
	public FieldInfo register(int dataType, String dataTypeDesc, String sKey, int sqlDataType, int nMaxLength, String sGroupName, String sRelViewName){
		int n = m_pDataTypes.length;
		FieldInfo[] pTmp = new FieldInfo[n+1];
		System.arraycopy(m_pDataTypes, 0, pTmp, 0, n);
		pTmp[n] = new FieldInfo(dataType, dataTypeDesc, sKey, sqlDataType, nMaxLength, sGroupName, sRelViewName);
		m_pDataTypes = pTmp;
		return pTmp[n];
	}
	
	public int getDataTypesCount() {
		return m_pDataTypes.length;
	}
	
	public FieldInfo getDataTypeAt(int i) {
		return m_pDataTypes[i];  
	}
	
	/**
	 * Returns the first definition with that metadata type, or null if there is none; when two
	 * type-3 fields are registered, only the earlier one is found.
	 */
	public FieldInfo getDataTypeById(int nDataType){
		for(int i=0;i<m_pDataTypes.length;i++)
			if(m_pDataTypes[i].getDataType() == nDataType)
				return m_pDataTypes[i];
		
		return null;
	}
}
