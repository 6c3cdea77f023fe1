/*
 * Collection counterpart of MailConfig over the same table and id column, built for a given user
 * with optional paging. The static factories either open the set through a WCMFilter or seed it
 * from an id string. newInstance copies only the current user.
 */
package com.calbedor.components.gkml.sqgk.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 对应数据库表XWCMMAILCONFIG的对象集合类<br>
 *
 */
public class MailConfigs extends CMSBaseObjs {

	public MailConfigs(User loginUser) {
		super(loginUser);
	}

	public MailConfigs(User loginUser, int iCurrPage, int iPageSize) {
		super(loginUser, iCurrPage, iPageSize);

	}

	/**
	 * 获取对应的表名
	 *
	 * @return String
	 */
	@Override
	protected String getDbTableName() {
		return MailConfig.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return MailConfig.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return MailConfig.class;
	}

	/**
	 * 根据主键ID，查询对应的配置<br>
	 *
	 * @return MailConfigs: 注意对象不存在时，也会返回一个不为空的空对象。空对象的成员数为0<br>
	 */
	public static final MailConfigs findByIds(User loginUser, String idStr) {
		MailConfigs mailConfigs = createNewInstance(loginUser);
		// A null or empty id string gives an empty, non-null set, so callers can test the size
		// instead of checking for null.
		if (idStr == null || idStr.length() <= 0) {
			return mailConfigs;
		}
		// The whole string is passed to addElement as a single argument; this method does no
		// splitting.
		mailConfigs.addElement(idStr);
		return mailConfigs;
	}

	public static final MailConfigs openWCMObjs(User loginUser, WCMFilter filter) throws WCMException {
		MailConfigs objset = createNewInstance(loginUser);
		objset.open(filter);
		return objset;
	}

	/**
	 * 创建一个新的空的MailConfigs对象<br>
	 *
	 * @return MailConfigs:
	 */
	public static MailConfigs createNewInstance(User loginUser) {
		return new MailConfigs(loginUser);
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// The copy keeps currUser but uses the one-argument constructor, so the page settings are
		// not carried over.
		return new MailConfigs(this.currUser);
	}
}
