/*
 * Collection of Classification records with optional paging state. The caller may record the total
 * match count and the absolute index where the loaded page begins; size and getAt then report the
 * total and translate absolute indexes to positions in the loaded page. Both fields use -1 for
 * unset.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Classifications extends CMSBaseObjs {

	/**
	 * 记录数
	 */
	private int m_nRecCount = -1;

	public Classifications(User _currUser) {
		super(_currUser);
	}

	public Classifications(User _currUser, int initialCapacity, int capacityIncrement) {
		super(_currUser, initialCapacity, capacityIncrement);
	}

	/* 以下是一些抽象方法的实现 */
	protected String getDbTableName() {
		return Classification.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return Classification.DB_ID_NAME;
	}

	public Class getElementClass() {
		return Classification.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new Classifications(currUser);
	}

	/**
	 * 获取栏目分类
	 * 
	 * @param _currUser
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public static final Classifications openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		return (Classifications) CMSBaseObjs.openWCMObjs(_currUser, Classifications.class, _filter);
	}

	public static Classifications createNewInstance(User _currUser) throws WCMException {

		return (Classifications) CMSBaseObjs.createInstance(_currUser, Classifications.class);
	}

	public void setRecCount(int _nRecCount) {
		// A negative count is dropped, leaving the previous value in place.
		if (_nRecCount < 0)
			return;
		m_nRecCount = _nRecCount;
	}

	public int getRecCount() {
		// An unset count falls back to size; a count of exactly 0 is returned as 0 here even
		// though size ignores it.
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
		if (m_nRecCount <= 0) {
			return super.size();
		}
		return m_nRecCount;
	}

	public BaseObj getAt(int _index) {
		// A negative start index means no paging, so the index is used as is; otherwise a start of
		// 10 and an index of 12 read loaded position 2.
		if (m_nCurrentStartIndex < 0) {
			return super.getAt(_index);
		} else {
			return super.getAt(_index - m_nCurrentStartIndex);
		}
	}

}
