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
 * 正文附件管理接口的实现
 * 这个类负责处理正文附件相关的管理
 */
public class Appendixes extends CMSBaseObjs {

	/**
	 * 构造函数。
	 * @param _currUser
	 */
	public Appendixes(User _currUser) {
		super(_currUser);
	}

	/**
	 * 构造函数。
	 * @param _currUser
	 * @param _initCapacity
	 * @param _incCapacity
	 */
	public Appendixes(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回表名
	 * @return 数据库表名称
	 */
	@Override
    protected String getDbTableName() {
		return Appendix.DB_TABLE_NAME;
	}

	/**
	 * 返回主键字段名
	 * @return 数据库主键属性字段名称
	 */
	@Override
	public String getIdFieldName() {
		return Appendix.DB_ID_NAME;
	}

	/**
	 * 返回元素类型
	 * @return Java类
	 */
	@Override
	public Class getElementClass() {
		return Appendix.class;
	}

	/**
	 * 创建一个新的集合对象实例，只是创建语句，不是直接打开记录集。
	 * @return 集合接口
	 * @throws Exception
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		// The copy keeps the current user only; no elements are copied.
		return new Appendixes(currUser);
	}
	
	/**
	 * 根据ID序列创建一个WCM对象集合
	 * @param _currUser 当前用户
	 * @param _sIds 序列ID字符串，','分割，例：1,2,3
	 * @return Appendixes
	 * @throws WCMException
	 */
	public static final Appendixes findByIds(User _currUser, String _sIds) throws WCMException {
		// Throws NullPointerException if _sIds is null; an empty string throws error 10.
		if (_sIds.length() <= 0)
			throw new WCMException(10,
					I18NMessage.get(Appendixes.class, "Appendixes.label1","指定对象ID序列无效！"));
		return (Appendixes)CMSBaseObjs.findWCMObjsByIds(_currUser,Appendixes.class,_sIds);
	}
	
	/**
	 * 根据过滤条件打开文档集合。
	 * @param _currUser 当前用户
	 * @param _filter 过滤对象
	 * @return 打开的Appendixes集合
	 * @throws WCMException
	 */
	public static final Appendixes openWCMObjs(User _currUser,WCMFilter _filter) throws WCMException {
		return (Appendixes)CMSBaseObjs.openWCMObjs(_currUser,Appendixes.class,_filter);
	}
	
	/**
	 * 生成Appendixes的实例对象，但是，不做任何SQL的open操作，仅仅返回一个集合实例。
	 * @param _currUser - 当前用户
	 * @return Appendixes
	 * @throws WCMException
	 */
	public static Appendixes createNewInstance(User _currUser) throws WCMException {
		return (Appendixes) CMSBaseObjs.createInstance(_currUser,Appendixes.class);
	}

	/**
	 * 根据宿主对象（文档）得到它的附件集合。
	 * @param _currObj 宿主对象
	 * @return Appendixes
	 */
	public static Appendixes findAppendixesByObj(BaseObj _currObj) throws WCMException {
		// A null host throws error 10 instead of a query with no document.
		if (_currObj == null) throw new WCMException(10,I18NMessage.get(Appendixes.class, "Appendixes.label2","查询附件时，宿主对象（文档）为空！"));
		// Lists by the host's id only, with no check on its type, and opens as the logged-in user,
		// not a given one.
		WCMFilter docFilter = new WCMFilter( "WCMAppendix",
				"AppDocId=" + _currObj.getId(), "" );
		return Appendixes.openWCMObjs(ContextHelper.getLoginUser(), docFilter );
    }
}
