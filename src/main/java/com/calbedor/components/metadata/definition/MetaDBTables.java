/*
 * Collection of MetaDBTable records backed by XWCMTABLEINFO, with optional paging passed to
 * CMSBaseObjs. Instances are made empty for a user, then filled by open through openWCMObjs or
 * from an id string through findByIds. newInstance lets the base class create siblings carrying
 * the same user.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据：表结构信息
 * 
 */
public class MetaDBTables extends CMSBaseObjs {
	/**
	 * 构造函数
	 */
	public MetaDBTables(User nObjUser) {
		super(nObjUser);
	}

	/**
	 * 设置了分页
	 */
	public MetaDBTables(User nObjUser, int nPageIndex, int nPageSize) {
		super(nObjUser, nPageIndex, nPageSize);
	}

	protected String getDbTableName() {
		return MetaDBTable.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return MetaDBTable.DB_ID_NAME;
	}

	public Class getElementClass() {
		return MetaDBTable.class;
	}
	
	/**
	 * 根据ID串创建表集合
	 * 
	 * @param user
	 * @param anyString
	 * @return
	 */
	public final static MetaDBTables findByIds(User user,
			String anyString) {
		// A null or empty string returns the empty collection; otherwise the whole string is
		// handed to addElement once.
		MetaDBTables cObjs = MetaDBTables.createNewInstance(user);
		if (anyString == null || anyString.length() <= 0)
			return cObjs;
		cObjs.addElement(anyString);
		return cObjs;
	}

	public final static MetaDBTables openWCMObjs(User nUser,
			WCMFilter nFilter) throws WCMException {
		MetaDBTables wcmObjs = MetaDBTables
				.createNewInstance(nUser);
		// Nothing is loaded until open runs with the filter.
		wcmObjs.open(nFilter);
		return wcmObjs;
	}

	public static MetaDBTables createNewInstance(User nUser) {
		return new MetaDBTables(nUser);
	}

	public BaseObjs newInstance() throws Exception {
		// Carries over only currUser; paging set through the three-argument constructor is not
		// copied.
		return new MetaDBTables(currUser);
	}
}
