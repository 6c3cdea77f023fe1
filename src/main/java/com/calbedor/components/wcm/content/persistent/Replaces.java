package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 内容替换对象集
 */
public class Replaces extends CMSBaseObjs {
	/**
	 * Replaces is the collection of Replace rows in WCMREPLACE; ReplaceCacheMgr uses it to load
	 * the whole table.
	 */
	public Replaces(User oUser) {
		super(oUser);
	}

    public Replaces(User _loginUser, int _iPageIndex, int _iPageSize){
        super(_loginUser, _iPageIndex, _iPageSize);
    }

	protected String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_IDNAME;
	}

	public Class getElementClass() {
		return Replace.class;
	}

	/**
	 * 实际实现时请使用真实类
	 * @see com.calbedor.cms.content.CMSBaseObjs#newInstance()
	 */
	public BaseObjs newInstance() throws Exception {
		// Copies keep the current user.
		return new Replaces(currUser);
	}

	// 数据表名以及ID列
	private static final String DB_TABLE_NAME = "WCMREPLACE";

	private static final String DB_IDNAME = "REPLACEID";

	// 静态方法
	/**
	 * 打开符合条件的对象集合
	 *
	 * @param oUser
	 *            User the user
	 * @param oFilter
	 *            WCMFilter the SQL-expression container
	 * @return Replaces
	 * @throws WCMException
	 *             <li> <b>No.1</b> fail to get a DB connection
	 *             <li> <b>No.2</b> fail to open recordset
	 */
	public static Replaces openWCMObjs(User oUser,
			WCMFilter oFilter) throws WCMException {
		// A null filter opens all rows, which is how the cache loads every replacement.
		return (Replaces) CMSBaseObjs.openWCMObjs(oUser, Replaces.class, oFilter);
	}

    /**
     * 根据主键值集合创建一个集合实例.
     * 该方法不打开数据库连接,只在内存中创建一个集合实例
     * 主键值集合格式,如:格式如" 1, 2, 3"或" 1,2,3 ". 即主键值之间以","分割
     *
     * @param  _loginUser 操作者
     * @param  _idsString 要创建的集合, 主键值字符串
     * @return com.calbedor.infra.persistent.BaseObjs
     */
	public static Replaces findByIds(User _loginUser,
			String _idsString) {
		Replaces wcmObjs = Replaces.createNewInstance(_loginUser);
		// A null or empty ID string gives an empty collection, never null.
		if (_idsString == null || _idsString.length() <= 0)
			return wcmObjs;
		// The whole comma-separated string is handed over as is; per the method doc, no database
		// access happens here.
		wcmObjs.addElement(_idsString);
		return wcmObjs;
	}

	/**
	 * 创建空实例
	 *
	 * @param oUser
	 *            User
	 * @return Replaces
	 */
	public static Replaces createNewInstance(User oUser) {
		return new Replaces(oUser);
	}
}
