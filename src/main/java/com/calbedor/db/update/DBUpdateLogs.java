/*
 * Collection of DBUpdateLog rows, bound to the same table and key as DBUpdateLog and holding
 * elements of that class. openWCMObjs creates an empty collection and fills it by opening it with
 * a filter, which is how DBUpdateLogMgr loads the logs for a script. newInstance lets the
 * superclass create more collections of this type.
 */
package com.calbedor.db.update;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class DBUpdateLogs extends BaseObjs
{

	public DBUpdateLogs()
	{
		super();
	}

	public DBUpdateLogs(int _initCapacity, int _incCapacity)
	{
		super(_initCapacity, _incCapacity);
	}

	protected String getDbTableName()
	{
		return DBUpdateLog.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DBUpdateLog.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return DBUpdateLog.class;
	}

	public static final DBUpdateLogs findByIds(String _sIds)
	{
		DBUpdateLogs currDBUpdateLogs = DBUpdateLogs.createNewInstance();
		// A null or empty id string gives back an empty collection.
		if (_sIds != null && _sIds.length() > 0)
		{
			currDBUpdateLogs.addElement(_sIds);
			return currDBUpdateLogs;
		}
		return currDBUpdateLogs;
	}

	/**
	 * 根据条件打开数据库更新日志列表
	 *
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public final static DBUpdateLogs openWCMObjs(WCMFilter _filter)
			throws WCMException
	{
		DBUpdateLogs currDBUpdateLogs = DBUpdateLogs.createNewInstance();
		currDBUpdateLogs.open(_filter);
		return currDBUpdateLogs;
	}

	/**
	 * 创建新的数据库更新日志列表对象
	 */
	public static DBUpdateLogs createNewInstance()
	{
		return new DBUpdateLogs();
	}

	//超类的实现
	public BaseObjs newInstance() throws Exception
	{
		return DBUpdateLogs.createNewInstance();
	}
}
