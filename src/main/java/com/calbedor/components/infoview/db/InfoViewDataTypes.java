/*
 * Ordered registry of InfoViewDataType definitions, backed by an array that grows by one on each
 * registration.
 */
package com.calbedor.components.infoview.db;

public class InfoViewDataTypes {
   
    private InfoViewDataType m_pDataTypes[];

    
    public InfoViewDataTypes()
    {
        m_pDataTypes = new InfoViewDataType[0];
    }

    /**
     * Copies the current array into a new one that is one slot larger and appends the entry, so
     * insertion order is kept and duplicate ids are allowed.
     */
    public void registerMetaDataType(int nDataType, String sDataTypeDesc, String sKey, int nSqlDataType, int nMaxLength)
    {
        int nOldCount = m_pDataTypes.length;
        InfoViewDataType pNewContainer[] = new InfoViewDataType[nOldCount + 1];
        System.arraycopy(m_pDataTypes, 0, pNewContainer, 0, nOldCount);
        pNewContainer[nOldCount] = new InfoViewDataType(nDataType, sDataTypeDesc, sKey, nSqlDataType, nMaxLength);
        m_pDataTypes = pNewContainer;
    }

    public int getDataTypesCount()
    {
        return m_pDataTypes.length;
    }

    /**
     * An index outside 0 to count minus one throws ArrayIndexOutOfBoundsException.
     */
    public InfoViewDataType getDataTypeAt(int index)
    {
        return m_pDataTypes[index];
    }
    
    /**
     * Linear scan in registration order that returns the first entry with a matching id, or null
     * when none matches.
     */
    public InfoViewDataType getDataTypeById(int nDataTypeId)
    {
    	for(int i=0; i < this.m_pDataTypes.length; i++ )
    	{
    		if( this.m_pDataTypes[i].getDataType() == nDataTypeId)
    			return this.m_pDataTypes[i];
    	}
    	
    	return null;
    }

}
