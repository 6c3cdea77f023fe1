package com.calbedor.example.check;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 签到管理集合类
 * */
public class CheckInfos extends CMSBaseObjs
{

	/**
	 * 构造函数
	 * @param _currUser
	 *            表示当前用户
	 */
	public CheckInfos(User _currUser)
	{
		super(_currUser);
	}

	/**
	 * 构造函数
	 * @param _currUser
	 *            表示当前用户
	 * @param _initCapacity
	 *            表示初始化容量
	 * @param _incCapacity
	 *            表示增加容量
	 */
	public CheckInfos(User _currUser, int _initCapacity, int _incCapacity)
	{
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回CheckInfo对应的数据库表名称
	 * 
	 */
	protected String getDbTableName()
	{
		// Table name used for all queries and saves of this collection; it must match the table
		// that CheckInfo maps to.
		return "XWCMCHECKINFO";
	}

	public String getIdFieldName()
	{
		// Primary key column of XWCMCHECKINFO; the whole string in findByIds is handed to
		// addElement as values of this column.
		return "CHECKINFOID";
	}

	/**
	 * 返回CheckInfo对象数组中的单个元素类型。
	 * 
	 */
	public Class getElementClass()
	{
		return CheckInfo.class;
	}

	/**
	 * 根据ID查找CheckInfo
	 * @param _currUser 当前用户
	 * @param _sIds ids
	 * @return CheckInfos 查找结果 可以空的CheckInfos对象返回。
	 */
	public static final CheckInfos findByIds(User _currUser, String _sIds)
	{
		CheckInfos currCheckInfos = CheckInfos.createNewInstance(_currUser);
		// A null or empty id string yields an empty collection rather than null, so callers can
		// iterate without a null check.
		if (_sIds == null || _sIds.length() <= 0)
		{
			return currCheckInfos;
		}
		// The id string is passed through unsplit, as a single argument to addElement.
		currCheckInfos.addElement(_sIds);
		return currCheckInfos;
	}

	/**
	 * 根据过滤器返回CheckInfos对象
	 * 
	 * @param _currUser
	 * @param _filter
	 * @return CheckInfos
	 * @throws WCMException
	 */
	public static final CheckInfos openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		CheckInfos currCheckInfos = CheckInfos.createNewInstance(_currUser);
		currCheckInfos.open(_filter);
		return currCheckInfos;
	}

	/**
	 * 创建CheckInfos实例
	 * @param _currUser 当前用户
	 * @return CheckInfos
	 */
	public static CheckInfos createNewInstance(User _currUser)
	{
		return new CheckInfos(_currUser);
	}

	/**
	 * Builds a new collection for the same current user, of this same type.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new CheckInfos(currUser);
	}
}
