package com.calbedor.components.metadata.definition.excel;

/**
 * Registry of data types kept in registration order.
 */
public class FieldInfos
{

    private FieldInfo[] m_pDataTypes = new FieldInfo[0];

    public FieldInfos()
    {
    }

    /**
     * 注册一种数据类型
     * 
     * @param _nTypeId
     *            // 数据类型
     * @param _sDataTypeDesc
     *            // 数据的描述
     * @param _sKey
     *            // 数据类型的具体标识
     * @param _nSqlDataType
     *            // 数据库存储数据的类型
     * @param _nMaxLength
     *            // 最大长度
     * @return FieldInfo
     */
    public FieldInfo register(int _nTypeId, String _sDataTypeDesc, String _sKey, int _nSqlDataType, int _nMaxLength)
    {
        return register(_nTypeId, _sDataTypeDesc, _sKey, _nSqlDataType, _nMaxLength, null, null);
    }

    /**
     * 注册一种数据类型 此数据类型是一种关联类型
     * 
     * @param _nTypeId
     *            // 数据类型
     * @param _sDataTypeDesc
     *            // 数据的描述
     * @param _sKey
     *            // 数据类型的具体标识
     * @param _nSqlDataType
     *            // 数据库存储数据的类型
     * @param _nMaxLength
     *            // 最大长度
     * @param _sGroupName
     *            // 属于哪个分组
     * @param _sRelViewName
     *            // 它的描述类似 具体用到时返回
     * @return FieldInfo
     */
    public FieldInfo register(int _nTypeId, String _sDataTypeDesc, String _sKey, int _nSqlDataType, int _nMaxLength, String _sGroupName, String _sRelViewName)
    {
        // The array grows by exactly one slot per call, so registering n types copies about n²/2
        // elements in total. That is fine for short fixed lists.
        int nOldLength = m_pDataTypes.length;
        FieldInfo[] pDataTypesTemp = new FieldInfo[nOldLength + 1];
        System.arraycopy(m_pDataTypes, 0, pDataTypesTemp, 0, nOldLength);
        // Duplicate type ids are not rejected. Each one is appended as a new entry.
        pDataTypesTemp[nOldLength] = new FieldInfo(_nTypeId, _sDataTypeDesc, _sKey, _nSqlDataType, _nMaxLength, _sGroupName, _sRelViewName);
        m_pDataTypes = pDataTypesTemp;
        return pDataTypesTemp[nOldLength];
    }

    /**
     * 获取注册数据类型的个数总数
     * 
     * @return 注册数据类型的个数
     */
    public int getDataTypesCount()
    {
        return m_pDataTypes.length;
    }

    /**
     * 获取某个索引的数据类型
     * 
     * @param _nIndex
     *            索引位置
     * @return 对应的数据类型
     */
    public FieldInfo getDataTypeAt(int _nIndex)
    {
        // An index outside 0..getDataTypesCount()-1 throws ArrayIndexOutOfBoundsException.
        return m_pDataTypes[_nIndex];
    }

    /**
     * Returns the first entry with this id, so an earlier duplicate hides later ones. Returns null
     * when the id is not found.
     */
    public FieldInfo getDataTypeById(int _nTypeId)
    {
        for (int i = 0; i < m_pDataTypes.length; i++)
        {
            if (m_pDataTypes[i].getDataType() == _nTypeId)
                return m_pDataTypes[i];
        }
        return null;
    }
}
