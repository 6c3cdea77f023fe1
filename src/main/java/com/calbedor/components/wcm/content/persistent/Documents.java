package com.calbedor.components.wcm.content.persistent;

import java.util.Vector;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**********************************************
 * 文档对象集合：成员为Document
 *
 */
public class Documents extends CMSBaseObjs {

	/** ID列表与其它对象（如发布时的文档缓冲）共用时为true：清空集合时不清空该列表 */
	public boolean m_bNotClearIdList = false;

	/** 只装入了一页时，该页第一个文档在整个结果中的位置；-1表示装入的是全部结果 */
	private int m_nCurrentStartIndex = -1;

	public Documents(User _currUser) {
		super(_currUser);
	}

	public Documents(User _currUser, int _nFromIndex, int _nCount) {
		super(_currUser, _nFromIndex, _nCount);
	}

	protected String getDbTableName() {
		return Document.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return Document.DB_ID_NAME;
	}

	public Class getElementClass() {
		return Document.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new Documents(currUser);
	}

	/**
	 * A null or empty id string gives an empty collection without querying.
	 */
	public static final Documents findByIds(User _currUser, String _sIds)
			throws WCMException {
		if (_sIds == null || _sIds.length() == 0)
			return createNewInstance(_currUser);
		return (Documents) CMSBaseObjs.findWCMObjsByIds(_currUser,
				Documents.class, _sIds);
	}

	public static final Documents openWCMObjs(User _currUser, WCMFilter _filter)
			throws WCMException {
		return (Documents) CMSBaseObjs.openWCMObjs(_currUser, Documents.class,
				_filter);
	}

	public static Documents createNewInstance(User _currUser) {
		return new Documents(_currUser);
	}

	/**
	 * 集合的ID列表（不是副本）
	 */
	public Vector getIdList() {
		return vIdList;
	}

	/**
	 * 用已有的ID列表构造集合
	 * 
	 * @param _vIdList
	 *            文档ID列表
	 * @param _filter
	 *            查询条件（装入文档时取其字段）；最大记录数小于列表长度时只取前面的ID
	 * @param _bNotClearIdList
	 *            列表与其它对象共用，清空集合时不清空该列表
	 */
	public void setIdList(Vector _vIdList, WCMFilter _filter, boolean _bNotClearIdList) {
		Vector vIdList = (_vIdList == null) ? new Vector() : _vIdList;
		int nMax = (_filter == null) ? 0 : _filter.getMaxRowNumber();
		// Example: with a max of 10 and 25 ids, the first 10 are copied into a new Vector. That
		// copy is no longer shared, so clear may empty it.
		if (nMax > 0 && nMax < vIdList.size()) {
			vIdList = new Vector(vIdList.subList(0, nMax));
			_bNotClearIdList = false;
		}
		this.vIdList = vIdList;
		this.filter = (_filter == null) ? new WCMFilter() : _filter;
		this.pageFilterMum = null;
		this.m_bNotClearIdList = _bNotClearIdList;
		// The position is reset before the first item, with no page loaded, so reading starts over
		// on the new list.
		this.currIndex = POS_BOF;
		this.currPage = -1;
	}

	/**
	 * 清空集合；ID列表与其它对象共用时只放开该列表，不清空它
	 */
	public void clear() {
		// A shared list is swapped for a fresh one before super.clear, so the other owner's list
		// stays intact. The flag is reset so later clears act normally.
		if (m_bNotClearIdList) {
			vIdList = new Vector();
			m_bNotClearIdList = false;
		}
		super.clear();
	}

	public int getCurrentStartIndex() {
		return m_nCurrentStartIndex;
	}

	public void setCurrentStartIndex(int _nCurrentStartIndex) {
		m_nCurrentStartIndex = _nCurrentStartIndex;
	}

	/**
	 * 只装入了一页时，序号按整个结果计算：如该页从10开始，序号12取该页的第3个文档
	 */
	public BaseObj getAt(int _index) {
		if (m_nCurrentStartIndex < 0)
			return super.getAt(_index);
		return super.getAt(_index - m_nCurrentStartIndex);
	}
}
