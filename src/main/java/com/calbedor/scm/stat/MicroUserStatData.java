/*
 * Persistent record of an account's follower, friend, post and favorite counts, stored in
 * XWCMMICROUSERSTATDATA keyed by MICROUSERSTATDATAID. Count getters read named properties on the
 * CMSObj base and give 0 when a column is empty. The attribute text is wrapped in a CDBText built
 * for the current database type. isValid lists what a new record needs, insert skips records that
 * are not new or have no changes, and the finders delegate to BaseObj with this class.
 */
package com.calbedor.scm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.database.CDBText;

/**
 * 统计微博用户数据记录
 */ 
public class MicroUserStatData extends CMSObj
{
	public final static int OBJ_TYPE = 765568118;
	public final static String DB_TABLE_NAME = "XWCMMICROUSERSTATDATA";
	public final static String DB_ID_NAME = "MICROUSERSTATDATAID";
	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}	


	@Override
	public int getWCMType()
	{
       return OBJ_TYPE;
	}
   	
	/**
	* 获取属性名为【ACCOUNTID】,描述为【所属账号Id】的属性值
	* @return int
	*/
	public int getAccountId() {
		return getPropertyAsInt("ACCOUNTID", 0);
	}	
	/**
	* 设置属性名为【ACCOUNTID】,描述为【所属账号Id】的属性值
	* @param int
	*/
	public boolean setAccountId(int _nAccountId) throws WCMException {
		return setProperty("ACCOUNTID", _nAccountId);
	}
	/**
	* 获取属性名为【FOLLOWERCOUNT】,描述为【粉丝数量】的属性值
	* @return long
	*/
	public long getFollowerCount() {
		return getPropertyAsLong("FOLLOWERCOUNT", 0L);
	}	
	/**
	* 设置属性名为【FOLLOWERCOUNT】,描述为【粉丝数量】的属性值
	* @param long
	*/
	public boolean setFollowerCount(long _lFollowerCount) throws WCMException {
		return setProperty("FOLLOWERCOUNT", _lFollowerCount);
	}
	/**
	* 获取属性名为【FRIENDCOUNT】,描述为【关注用户数量】的属性值
	* @return long
	*/
	public long getFriendCount() {
		return getPropertyAsLong("FRIENDCOUNT", 0L);
	}	
	/**
	* 设置属性名为【FRIENDCOUNT】,描述为【关注用户数量】的属性值
	* @param long
	*/
	public boolean setFriendCount(long _lFriendCount) throws WCMException {
		return setProperty("FRIENDCOUNT", _lFriendCount);
	}
	/**
	* 获取属性名为【MICROCONTENTCOUNT】,描述为【微内容数量】的属性值
	* @return long
	*/
	public long getMicroContentCount() {
		return getPropertyAsLong("MICROCONTENTCOUNT", 0L);
	}	
	/**
	* 设置属性名为【MICROCONTENTCOUNT】,描述为【微内容数量】的属性值
	* @param long
	*/
	public boolean setMicroContentCount(long _lMicroContentCount) throws WCMException {
		return setProperty("MICROCONTENTCOUNT", _lMicroContentCount);
	}
	/**
	* 获取属性名为【FAVORITECOUNT】,描述为【收藏数量】的属性值
	* @return long
	*/
	public long getFavoriteCount() {
		return getPropertyAsLong("FAVORITECOUNT", 0L);
	}	
	/**
	* 设置属性名为【FAVORITECOUNT】,描述为【收藏数量】的属性值
	* @param long
	*/
	public boolean setFavoriteCount(long _lFavoriteCount) throws WCMException {
		return setProperty("FAVORITECOUNT", _lFavoriteCount);
	}
	/**
	* 获取属性名为【ATTRIBUTE】,描述为【附加属性】的属性值
	* @return String
	*/
	@Override
	public String getAttribute() {
		// Unwraps the stored CDBText and returns null when the property is unset.
		CDBText txtValue = (CDBText)getProperty("ATTRIBUTE");
		if(txtValue == null)
			return null;

		return txtValue.getText();		
	}	
	/**
	* 设置属性名为【ATTRIBUTE】,描述为【附加属性】的属性值
	* @param String
	*/
	@Override
	public boolean setAttribute(String _sAttribute) throws WCMException {
		// The text is wrapped with the database type from getDBManager, so the getter above must
		// unwrap it; storing a plain String here would break that getter's cast.
		return setProperty("ATTRIBUTE", new CDBText(getDBManager().getDBTypeAsInt(), _sAttribute));
	}

	/**
	* 设置创建时间
	* @return boolean
	*/
	@Override
	protected boolean setCrTime() throws WCMException
	{
		return super.setCrTime();
	}


	/**
	* 判断对象是否合法.
	*/
	@Override
	public boolean isValid() throws WCMException {
		// New records need only ACCOUNTID and FOLLOWERCOUNT; the friend, post and favorite counts
		// may be left unset and read back as 0. A loaded record with no changed property fails
		// with code 1107.
		if(this.isAddMode())
		{
			if(this.getProperty("ACCOUNTID") == null)
				throw new WCMException(1106,"属性AccountId没有设置(MicroUserStatData.isValid)");
			if(this.getProperty("FOLLOWERCOUNT") == null)
				throw new WCMException(1106,"属性FollowerCount没有设置(MicroUserStatData.isValid)");
		}
		else if(!this.isModified())
			throw new WCMException(1107,"对象属性没有更改(MicroUserStatData.isValid)");

		return true;
	}

	/**
	* 添加对象.
	*/
	@Override
	public void insert(User _currUser) throws WCMException {
		// 当对象是加载模式，那么就不能插入.
		if ((!this.isAddMode()) || (!this.isModified()) )
		{
			return;
		}

		super.insert(_currUser);
	}

    /**
	* 根据对象ID得到对象.
	* @param _nId
	* @return 返回找到的对象，否则NULL
	*/
	public static final MicroUserStatData findById(int _nId )
		throws WCMException
	{
		// Non-positive ids short-circuit to null, so callers must check the result.
		if (_nId <= 0)
			return null;
		return (MicroUserStatData)BaseObj.findById(MicroUserStatData.class, _nId);
	}

	/**
	* 创建新的对象.
	* @return 新创建的对象
	*/
	public static final MicroUserStatData createNewInstance()
		throws WCMException
	{		
		return (MicroUserStatData)BaseObj.createNewInstance(MicroUserStatData.class);
	}
   
    /**
	* 根据关键字值来获得对象.
	* @param _oKey 存放关键字键值/值对
	* @return 返回获得的对象
	*/
	public static final MicroUserStatData findByKey(Object _oKey)
		throws WCMException
	 {
		return (MicroUserStatData)BaseObj.findByKey(MicroUserStatData.class,_oKey);
	 }
}
