/*
 * Collection of ClassificationObj rows that supports paging. A caller can set a total record count
 * and the absolute index of the first loaded row; size then reports the total rather than the
 * loaded count, and getAt shifts absolute indexes onto the loaded rows. Both values start at -1,
 * meaning unset.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ClassificationObjs extends CMSBaseObjs {
	/**
	 * 记录数
	 */
	private int m_nRecCount = -1;

	public ClassificationObjs(User _currUser) {
		super(_currUser);
	}

	public ClassificationObjs(User _currUser, int initialCapacity, int capacityIncrement) {
		super(_currUser, initialCapacity, capacityIncrement);
	}

	/* 以下是一些抽象方法的实现 */
	protected String getDbTableName() {
		return ClassificationObj.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ClassificationObj.DB_ID_NAME;
	}

	public Class getElementClass() {
		return ClassificationObj.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new ClassificationObjs(currUser);
	}

	/**
	 * 获取栏目分类映射表
	 * @param _currUser
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public static final ClassificationObjs openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		return (ClassificationObjs) CMSBaseObjs.openWCMObjs(_currUser, ClassificationObjs.class, _filter);
	}

	public static ClassificationObjs createNewInstance(User _currUser) throws WCMException {

		return (ClassificationObjs) CMSBaseObjs.createInstance(_currUser, ClassificationObjs.class);
	}

	public void setRecCount(int _nRecCount) {
		// Negative counts are ignored, so once a count is set it cannot be returned to unset.
		if (_nRecCount < 0)
			return;
		m_nRecCount = _nRecCount;
	}

	public int getRecCount() {
		// While the count is unset, falls back to size, which then returns the number of loaded
		// rows.
		if (m_nRecCount < 0)
			return this.size();
		return m_nRecCount;
	}

	private int m_nCurrentStartIndex = -1;

	public int getCurrentStartIndex() {
		return m_nCurrentStartIndex;
	}

	public void setCurrentStartIndex(int _nCurrentStartIndex) {
		this.m_nCurrentStartIndex = _nCurrentStartIndex;
	}

	public int size() {
		// Zero is treated like unset here, so a count of 0 gives the loaded size.
		if (m_nRecCount <= 0) {
			return super.size();
		}
		return m_nRecCount;
	}

	public BaseObj getAt(int _index) {
		// With a start index of 20, index 25 reads loaded position 5, the sixth loaded row.
		if (m_nCurrentStartIndex < 0) {
			return super.getAt(_index);
		} else {
			return super.getAt(_index - m_nCurrentStartIndex);
		}
	}
}
