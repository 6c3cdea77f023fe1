/*
 * Collection of MicroUserStatData records bound to a user, reading from the element class's table
 * and id column. The factories create an empty collection, add records from an id string, or run a
 * WCMFilter query through open.
 */
package com.calbedor.scm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 统计微博用户数据集合
 */ 
public class MicroUserStatDatas extends CMSBaseObjs
{	
	public MicroUserStatDatas(User _currUser)
	{
		super(_currUser);
	}

	public MicroUserStatDatas(User _currUser, int _initCapacity, int _incCapacity)
	{
	 	super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName()
	{
		return MicroUserStatData.DB_TABLE_NAME;
	}

    public String getIdFieldName()
	{
	 	return MicroUserStatData.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return MicroUserStatData.class;
	}
   
    
    /**
	* 通过ID集合,返回相应集合对象.
	* @param _sIds
	* @return 返回包含这些ID的集合对象
	*/
	public static final MicroUserStatDatas findByIds(User _currUser, String _sIds)
	{
		MicroUserStatDatas currMicroUserStatDatas = createNewInstance(_currUser);
		// Null or empty input returns an empty collection; any other string is passed whole to
		// addElement.
		if (_sIds == null || _sIds.length() <= 0)
		{
			return currMicroUserStatDatas;
		}
			
		currMicroUserStatDatas.addElement(_sIds);
		return currMicroUserStatDatas;
	}

	public static final MicroUserStatDatas openWCMObjs(User _currUser, WCMFilter _filter)
		throws WCMException
	{
		// Any WCMException from open propagates to the caller.
		MicroUserStatDatas currMicroUserStatDatas = createNewInstance(_currUser);
		currMicroUserStatDatas.open(_filter);

		return currMicroUserStatDatas;
	}

	public static MicroUserStatDatas createNewInstance(User _currUser)
	{
	 	return new MicroUserStatDatas(_currUser);
	}

	public BaseObjs newInstance() throws Exception
	{
	 	// Creates an empty collection for the same currUser.
	 	return MicroUserStatDatas.createNewInstance(currUser);
	}	 
}
