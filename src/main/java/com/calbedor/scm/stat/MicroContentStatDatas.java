/*
 * Collection of MicroContentStatData records bound to a user, using the same table and id column
 * as the element class. The static factories build an empty collection, fill it from an id string,
 * or open it with a WCMFilter query.
 */
package com.calbedor.scm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 统计微内容数据集合
 */ 
public class MicroContentStatDatas extends CMSBaseObjs
{	
	public MicroContentStatDatas(User _currUser)
	{
		super(_currUser);
	}

	public MicroContentStatDatas(User _currUser, int _initCapacity, int _incCapacity)
	{
	 	super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName()
	{
		return MicroContentStatData.DB_TABLE_NAME;
	}

    public String getIdFieldName()
	{
	 	return MicroContentStatData.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return MicroContentStatData.class;
	}
   
    
    /**
	* 通过ID集合,返回相应集合对象.
	* @param _sIds
	* @return 返回包含这些ID的集合对象
	*/
	public static final MicroContentStatDatas findByIds(User _currUser, String _sIds)
	{
		MicroContentStatDatas currMicroContentStatDatas = createNewInstance(_currUser);
		// A null or empty id string gives an empty collection without calling addElement; any
		// other string goes to addElement whole, in one call.
		if (_sIds == null || _sIds.length() <= 0)
		{
			return currMicroContentStatDatas;
		}
			
		currMicroContentStatDatas.addElement(_sIds);
		return currMicroContentStatDatas;
	}

	public static final MicroContentStatDatas openWCMObjs(User _currUser, WCMFilter _filter)
		throws WCMException
	{
		MicroContentStatDatas currMicroContentStatDatas = createNewInstance(_currUser);
		currMicroContentStatDatas.open(_filter);

		return currMicroContentStatDatas;
	}

	public static MicroContentStatDatas createNewInstance(User _currUser)
	{
	 	return new MicroContentStatDatas(_currUser);
	}

	/**
	 * Returns a new empty collection bound to this collection's currUser.
	 */
	public BaseObjs newInstance() throws Exception
	{
	 	return MicroContentStatDatas.createNewInstance(currUser);
	}	 
}
