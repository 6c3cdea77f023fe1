package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 书签文件夹（书签分类）集合
 */
public class MarkKinds extends CMSBaseObjs
{
	/**
	 * 
	 * @param user -
	 *            当前用户
	 */
	public MarkKinds(User user)
	{
		super(user);
	}

	/**
	 * 
	 * @param user -
	 *            当前用户
	 * @param nCurrPageIndex -
	 *            分页查询参数
	 * @param nCount -
	 *            分页查询参数
	 */
	public MarkKinds(User user, int nCurrPageIndex, int nCount)
	{
		super(user, nCurrPageIndex, nCount);
	}

	/**
	 * 获取对象所在的数据表名称
	 */
	protected String getDbTableName()
	{

		return MarkKind.DB_TABLE_NAME;
	}

	/**
	 * 取得本类对象对应的主键字段 返回对象所在的数据表主键ID
	 */
	public String getIdFieldName()
	{
		return MarkKind.DB_ID_NAME;
	}

	/**
	 * 返回对应本类对象的类名称MarkKind
	 */
	public Class getElementClass()
	{
		return MarkKind.class;
	}

	/**
	 * 创建一个新的MarkKinds对象
	 * @return -MarkKinds对象
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new MarkKinds(currUser);
	}

	/**
	 * 按名称和父分类ID取书签分类
	 * @param sName -
	 *            书签分类名称
	 * @param nParentId -
	 *            父分类ID
	 * @return （MarkKind）找到的书签分类，找不到时返回null
	 */
	public MarkKind getByName(String sName, int nParentId)
	{
		MarkKind kind = null;
		int size = size();
		for (int i = 0; i < size; i++)
		{
			kind = (MarkKind) getAt(i);
			// Names are compared with compareTo, which is exact and case-sensitive. An element
			// with a null name would throw here.
			if (kind != null && kind.getName().compareTo(sName) == 0
					&& kind.getParentId() == nParentId)
			{
				return kind;
			}
			kind = null;
		}
		// On a miss the collection cursor is moved to -3, so callers must not rely on the current
		// index after an unsuccessful search.
		currIndex = -3;
		return null;
	}

	/**
	 * 按指定的ID序列，取多个MarkKinds对象
	 * @param user -
	 *            执行该操作的当前用户
	 * @param sIds -
	 *            指定对象的ID序列以逗号分隔
	 * @return MarkKinds集合
	 */
	public final static MarkKinds findByIds(User user, String sIds) throws WCMException
	{
		// A null or empty id list is rejected with an exception rather than yielding an empty
		// collection.
		if (sIds != null && sIds.length() > 0)
		{
			return (MarkKinds) CMSBaseObjs.findWCMObjsByIds(user, MarkKinds.class, sIds);
		}
		throw new WCMException(10,
						I18NMessage.get(MarkKinds.class, "MarkKinds.label1", "\u6307\u5b9a\u5bf9\u8c61ID\u5e8f\u5217\u65e0\u6548\uff01"));
	}

	/**
	 * 按指定的条件查询并打开对象ID集合
	 * @param user -
	 *            当前用户
	 * @param filter -
	 *            查询条件
	 * @return 查询返回的对象集合
	 */
	public final static MarkKinds openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		return (MarkKinds) CMSBaseObjs.openWCMObjs(user, MarkKinds.class, filter);
	}

	/**
	 * 创建书签分类集合并指定用户
	 * @param user -
	 *            指定用户
	 */
	public static MarkKinds createNewInstance(User user) throws WCMException
	{
		return (MarkKinds) CMSBaseObjs.createInstance(user, MarkKinds.class);
	}
}
