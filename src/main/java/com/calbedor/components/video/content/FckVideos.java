/*
 * Holds a collection of FckVideo records for one user, built on CMSBaseObjs: the overrides name
 * the FckVideo table, ID column and element class, and the static factories either seed it with an
 * ID string or open it with a filter.
 */
package com.calbedor.components.video.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class FckVideos extends CMSBaseObjs {
	public FckVideos(User _currUser) {
		super(_currUser);
	}

	public FckVideos(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName() {
		return FckVideo.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return FckVideo.DB_ID_NAME;
	}

	/**
	 * 取要操作的对象的类
	 * 
	 */
	public Class getElementClass() {
		return com.calbedor.components.video.content.FckVideo.class;
	}

	/**
	 * 按照指定ID创建指定的FckVideos对象
	 * 
	 * @param _currUser
	 *            当前用户
	 * @param _sIds
	 *            指定ID
	 * @return FckVideos 目标对象
	 */
	public static final FckVideos findByIds(User _currUser, String _sIds) {
		// A null or empty ID string leaves the collection empty instead of calling addElement.
		FckVideos currFckVideos = createNewInstance(_currUser);
		if (_sIds != null && _sIds.length() > 0)
			currFckVideos.addElement(_sIds);
		return currFckVideos;
	}

	/**
	 * 按照过滤条件创建FckVideos对象
	 * 
	 * @param _currUser
	 *            当前用户
	 * @param _filterSet
	 *            过滤条件
	 * @exception WCMException
	 *            错误信息
	 * @return FckVideos 目标对象
	 */
	public static final FckVideos openWCMObjs(User _currUser,
			WCMFilter _filterSet) throws WCMException {
		FckVideos currFckVideos = createNewInstance(_currUser);
		// open runs the filtered query, and its WCMException reaches the caller.
		currFckVideos.open(_filterSet);
		return currFckVideos;
	}

	public static FckVideos createNewInstance(User _currUser) {
		return (new FckVideos(_currUser));
	}

	/**
	 * Creates a sibling collection bound to the same currUser inherited from the base class.
	 */
	public BaseObjs newInstance() throws Exception {
		return (new FckVideos(currUser));
	}

}
