package com.calbedor.cms.auth.config;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 *
 *  <p>Title: 操作权限索引配置类</p>
 */
public class RightHostIndexsConfig implements IConfigElement{
	/**
	 * 子类类型namme
	 */
	private String m_sName = null;

	/**
	 * 有效的开始索引
	 */
	private int m_nBeginIndex = -1;

	/**
	 * 最大索引值
	 */
	private int m_nEndIndex = -1;

	/**
	 * 索引范围定义
	 */
	private String m_sRangeIndexs = null;

	/**
	 * 定义的索引值
	 */
	private int[] m_pIndexs = null;

	/**
	 * Holds the index settings for one host type. Begin and end index default to -1, meaning
	 * unset.
	 */
	public RightHostIndexsConfig() {
	}

	/**
	 * @param name the m_sName to set
	 */
	public void setName(String name) {
		m_sName = name;
	}
	/**
	 * @return the m_sName
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * @return the m_nBeginIndex
	 */
	public int getBeginIndex() {
		return m_nBeginIndex;
	}
	/**
	 * @param beginIndex the m_nBeginIndex to set
	 */
	public void setBeginIndex(int beginIndex) {
		m_nBeginIndex = beginIndex;
	}

	/**
	 * @return the m_nEndIndex
	 */
	public int getEndIndex() {
		return m_nEndIndex;
	}
	/**
	 * @param endIndex the m_nEndIndex to set
	 */
	public void setEndIndex(int endIndex) {
		m_nEndIndex = endIndex;
	}

	/**
	 * @return the m_pIndexs
	 */
	public int[] getIndexs() {
		// A null result here means that neither setIndexs nor initIndexs produced any values.
		if(m_pIndexs == null){
			initIndexs();
		}
		return m_pIndexs;
	}
	/**
	 * @param indexs the m_pIndexs to set
	 */
	public void setIndexs(int[] indexs) {
		m_pIndexs = indexs;
	}

	/**
	 * @return the m_sRangeIndexes
	 */
	public String getRangeIndexs() {
		return m_sRangeIndexs;
	}

	/**
	 * @param rangeIndexes the m_sRangeIndexes to set
	 */
	public void setRangeIndexs(String rangeIndexes) {
		m_sRangeIndexs = rangeIndexes;
	}

    private synchronized void initIndexs(){
    	// This only returns early when the range is empty. As written, m_pIndexs is never filled
    	// from the range, so getIndexs returns null unless setIndexs was called.
    	if(m_sRangeIndexs == null || m_sRangeIndexs.length() == 0) return;
    }
}
