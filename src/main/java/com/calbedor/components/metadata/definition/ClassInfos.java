package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 分类法节点（ClassInfo）的集合，对应表XWCMCLASSINFO
 */
public class ClassInfos extends CMSBaseObjs
{
	public ClassInfos(User _currUser)
	{
		super(_currUser);
	}

	public ClassInfos(User _currUser, int _initCapacity, int _incCapacity)
	{
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * Table and id names come from ClassInfo, so the collection and its element class always
	 * address the same table.
	 */
	protected String getDbTableName()
	{
		return ClassInfo.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return ClassInfo.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return ClassInfo.class;
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合，不查询数据库
	 * @param _currUser 当前用户
	 * @param _sIds ID序列
	 * @return 分类集合
	 */
	public static final ClassInfos findByIds(User _currUser, String _sIds)
	{
		ClassInfos currClassInfos = createNewInstance(_currUser);
		// A null or empty id list gives an empty collection, and no query is made.
		if (_sIds == null || _sIds.length() <= 0)
			return currClassInfos;
		currClassInfos.addElement(_sIds);
		return currClassInfos;
	}

	/**
	 * 打开符合过滤条件的全部分类
	 * @param _currUser 当前用户
	 * @param _filter 过滤条件，可以为null
	 * @return 分类集合
	 * @throws WCMException 查询失败时抛出
	 */
	public static final ClassInfos openWCMObjs(User _currUser, WCMFilter _filter)
			throws WCMException
	{
		ClassInfos currClassInfos = createNewInstance(_currUser);
		currClassInfos.open(_filter);
		return currClassInfos;
	}

	public static ClassInfos createNewInstance(User _currUser)
	{
		return new ClassInfos(_currUser);
	}

	/**
	 * The new collection is bound to the same current user as this one.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new ClassInfos(currUser);
	}
}
