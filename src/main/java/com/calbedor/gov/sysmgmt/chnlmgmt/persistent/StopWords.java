/*
 * StopWords is the collection of StopWord records for a user, mapped to WCMSTOPWORD and loaded
 * through openWCMObjs. It can also stand for one page of a larger result. setRecCount records the
 * total row count, which size and getRecCount then report. setCurrentStartIndex records the
 * absolute index of the first loaded element, which getAt subtracts before reading.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 
 * @Description: 敏感词集合
 */
public class StopWords extends CMSBaseObjs {
	public StopWords(User _currUser) {
		super(_currUser);
	}

	public StopWords(User _currUser, int initialCapacity, int capacityIncrement) {
		super(_currUser, initialCapacity, capacityIncrement);
	}
	
	protected String getDbTableName() {
		return StopWord.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return StopWord.DB_ID_NAME;
	}

	public Class getElementClass() {
		return StopWord.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new StopWords(currUser);
	}

	public static final StopWords openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		return (StopWords) CMSBaseObjs.openWCMObjs(_currUser, StopWords.class, _filter);
	}

	public static StopWords createNewInstance(User _currUser) throws WCMException {
		return (StopWords) CMSBaseObjs.createInstance(_currUser, StopWords.class);
	}

	/**
	 * -1 means no total has been set.
	 */
	private int m_nRecCount = -1;

	/**
	 * 设置记录数
	 * 
	 * @param _nRecCount
	 */
	public void setRecCount(int _nRecCount) {
		// Negative counts are ignored, so once a total is set it cannot be reset to -1 through
		// this method.
		if (_nRecCount < 0)
			return;
		m_nRecCount = _nRecCount;
	}

	/**
	 * 获取记录数
	 * 
	 * @return
	 */
	public int getRecCount() {
		// With no total set, the result comes from size(), which itself returns the loaded count
		// only while the total is not positive.
		if (m_nRecCount < 0)
			return size();
		return m_nRecCount;
	}

	/**
	 * -1 means indexes are passed to the loaded elements unchanged.
	 */
	private int m_nCurrentStartIndex = -1;

	/**
	 * 获取当前游标值，默认是-1
	 * 
	 * @return
	 */
	public int getCurrentStartIndex() {
		return m_nCurrentStartIndex;
	}

	/**
	 * 设置当前游标值
	 * 
	 * @param _nCurrentStartIndex
	 */
	public void setCurrentStartIndex(int _nCurrentStartIndex) {
		m_nCurrentStartIndex = _nCurrentStartIndex;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.cms.content.CMSBaseObjs#size()
	 */
	public int size() {
		// Zero and negative totals fall back to the loaded element count. For example, a total of
		// 120 with 20 loaded returns 120, while a total of 0 returns 20.
		if (m_nRecCount <= 0)
			return super.size();
		return m_nRecCount;
	}

	public BaseObj getAt(int _index) {
		if (m_nCurrentStartIndex < 0)
			return super.getAt(_index);
		// Indexes are absolute across the whole result. With a start index of 40, getAt(43) reads
		// loaded element 3. An index below the start index gives a negative position to the base
		// call.
		return super.getAt(_index - m_nCurrentStartIndex);
	}
}
