package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 相关文档对象集
 */
public class Relations extends CMSBaseObjs {

	/**
	 * Relations is the collection counterpart of Relation and reads the same WCMRELATION table.
	 */
	public Relations(User oUser) {
		super(oUser);
	}

	public Relations(User _loginUser, int _iPageIndex, int _iPageSize){
		super(_loginUser, _iPageIndex, _iPageSize);
	}

	protected String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_IDNAME;
	}

	public Class getElementClass() {
		return Relation.class;
	}

	/**
	 * 实际实现时请使用真实类
	 * @see com.calbedor.cms.content.CMSBaseObjs#newInstance()
	 */
	public BaseObjs newInstance() throws Exception {
		// Copies keep the current user, so derived collections query with the same identity.
		return new Relations(currUser);
	}

	// 数据表名以及ID列
	private static final String DB_TABLE_NAME = "WCMRELATION";

	private static final String DB_IDNAME = "RELATIONID";

	// 静态方法
	/**
	 * 获取指定对象的关联对象
	 *
	 * @param obj
	 * @return Relations the WCM related object collection
	 * @throws WCMException
	 *             <li> <b>NO.1</b> when obj is null
	 */
	public static Relations findRelationsByObj(BaseObj obj) throws WCMException {
		// Every relation whose DocId equals the given object's ID is loaded, using the current
		// login user rather than a caller-supplied one.
		if (obj == null)
			throw new WCMException(10,
                    I18NMessage.get(Relations.class, "Relations.label1","查询关联对象时，宿主对象（文档）为空！"));
		WCMFilter filter = new WCMFilter("WCMRelation", "DocId=" + obj.getId(), "");
		Relations objs = openWCMObjs(ContextHelper.getLoginUser(), filter);
		return objs;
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
	public static final Relations findByIds(User _loginUser,
			String _idsString) {
		Relations wcmObjs = Relations.createNewInstance(_loginUser);
		// A null or empty ID string gives an empty collection rather than null.
		if (_idsString == null || _idsString.length() <= 0)
			return wcmObjs;
		wcmObjs.addElement(_idsString);
		return wcmObjs;
	}

	/**
	 * 打开符合条件的对象集合
	 *
	 * @param oUser
	 *            User the user
	 * @param oFilter
	 *            WCMFilter the SQL-expression container
	 * @return Relations
	 * @throws WCMException
	 *             <li> <b>No.1</b> fail to get a DB connection
	 *             <li> <b>No.2</b> fail to open recordset
	 */
	public static final Relations openWCMObjs(User oUser,
			WCMFilter oFilter) throws WCMException {
		// The collection is opened immediately; the filter determines which rows are loaded.
		Relations objs = Relations.createNewInstance(oUser);
		objs.open(oFilter);
		return objs;
	}

	/**
	 * 创建空实例
	 *
	 * @param oUser
	 *            User
	 * @return Relations
	 */
	public static Relations createNewInstance(User oUser) {
		return new Relations(oUser);
	}
}
