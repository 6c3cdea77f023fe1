/*
 * Collection of MetaDBField records backed by XWCMDBFIELDINFO, with optional paging passed to
 * CMSBaseObjs. openWCMObjs creates an empty collection for a user and opens it with a filter.
 * findByIds builds one from an id string, and newInstance lets the base class make siblings
 * carrying the same user.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据：字段信息集合
 * 
 */
public class MetaDBFields extends CMSBaseObjs {
	/**
	 * 构造函数
	 */
	public MetaDBFields(User nObjUser) {
		super(nObjUser);
	}

	/**
	 * 设置了分页
	 */
	public MetaDBFields(User nObjUser, int nPageIndex, int nPageSize) {
		super(nObjUser, nPageIndex, nPageSize);
	}

	protected String getDbTableName() {
		return MetaDBField.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return MetaDBField.DB_ID_NAME;
	}

	public Class getElementClass() {
		return MetaDBField.class;
	}

	/**
	 * 根据ID串创建字段集合
	 * 
	 * @param user
	 * @param anyString
	 * @return
	 */
	public final static MetaDBFields findByIds(User user, String anyString) {
		// A null or empty string yields an empty collection; otherwise the whole string goes to
		// addElement in one call.
		MetaDBFields cObjs = MetaDBFields.createNewInstance(user);
		if (anyString == null || anyString.length() <= 0)
			return cObjs;
		cObjs.addElement(anyString);
		return cObjs;
	}

	public final static MetaDBFields openWCMObjs(User nUser, WCMFilter nFilter)
			throws WCMException {
		MetaDBFields wcmObjs = createNewInstance(nUser);
		// The collection is empty until open runs with the filter, so always populate it through
		// this method or an explicit open.
		wcmObjs.open(nFilter);
		return wcmObjs;
	}

	public static MetaDBFields createNewInstance(User nUser) {
		return new MetaDBFields(nUser);
	}

	public BaseObjs newInstance() throws Exception {
		// Copies only the current user, not the paging settings.
		return new MetaDBFields(currUser);
	}

}
