package com.calbedor.example.check;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 员工信息集合类
 * */
public class Employers extends CMSBaseObjs
{

	/**
	 * 构造函数
	 * @param _currUser
	 *            表示当前用户
	 */
	public Employers(User _currUser)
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
	public Employers(User _currUser, int _initCapacity, int _incCapacity)
	{
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回Employer对应的数据库表名称
	 * 
	 */
	protected String getDbTableName()
	{
		// Table name used for all queries and saves of this collection; it must match the table
		// that Employer maps to.
		return "XWCMEMPLOYER";
	}

	public String getIdFieldName()
	{
		// Primary key column of XWCMEMPLOYER; the whole string in findByIds is handed to
		// addElement as values of this column.
		return "EMPLOYERID";
	}

	/**
	 * 返回Employer对象数组中的单个元素类型。
	 * 
	 */
	public Class getElementClass()
	{
		return Employer.class;
	}

	/**
	 * 根据ID查找Employer
	 * @param _currUser 当前用户
	 * @param _sIds ids
	 * @return Employers 查找结果 可以空的Employers对象返回。
	 */
	public static final Employers findByIds(User _currUser, String _sIds)
	{
		Employers currEmployers = Employers.createNewInstance(_currUser);
		// A null or empty id string yields an empty collection rather than null.
		if (_sIds == null || _sIds.length() <= 0)
		{
			return currEmployers;
		}
		// The id string is passed through unsplit, as a single argument to addElement.
		currEmployers.addElement(_sIds);
		return currEmployers;
	}

	/**
	 * 根据过滤器返回Employers对象
	 * 
	 * @param _currUser
	 * @param _filter
	 * @return Employers
	 * @throws WCMException
	 */
	public static final Employers openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		Employers currEmployers = Employers.createNewInstance(_currUser);
		currEmployers.open(_filter);
		return currEmployers;
	}

	/**
	 * 创建Employers实例
	 * @param _currUser 当前用户
	 * @return Employers
	 */
	public static Employers createNewInstance(User _currUser)
	{
		return new Employers(_currUser);
	}

	/**
	 * Builds a new collection for the same current user, of this same type.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new Employers(currUser);
	}
}
