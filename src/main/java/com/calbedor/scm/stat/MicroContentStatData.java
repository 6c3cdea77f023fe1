/*
 * Persistent record holding one microblog post's retweet and comment counts for an account, stored
 * as a row of XWCMMICROCONTENTSTATDATA keyed by MICROCONTENTSTATDATAID. Typed getters and setters
 * read and write named properties on the CMSObj base, and the numeric getters fall back to 0 when
 * a column is empty. isValid sets which properties a new record needs, insert skips records that
 * are not new or have no changes, and the static finders go through BaseObj with this class.
 */
package com.calbedor.scm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 统计微内容数据记录
 */ 
public class MicroContentStatData extends CMSObj
{
	public final static int OBJ_TYPE = 1306448490;
	public final static String DB_TABLE_NAME = "XWCMMICROCONTENTSTATDATA";
	public final static String DB_ID_NAME = "MICROCONTENTSTATDATAID";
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
	* 获取属性名为【MICROCONTENTID】,描述为【微内容Id】的属性值
	* @return String
	*/
	public String getMicroContentId() {
		return getPropertyAsString("MICROCONTENTID");
	}	
	/**
	* 设置属性名为【MICROCONTENTID】,描述为【微内容Id】的属性值
	* @param String
	*/
	public boolean setMicroContentId(String _sMicroContentId) throws WCMException {
		return setProperty("MICROCONTENTID", _sMicroContentId);
	}
	/**
	* 获取属性名为【RETWEETCOUNT】,描述为【转发数量】的属性值
	* @return long
	*/
	public long getRetweetCount() {
		return getPropertyAsLong("RETWEETCOUNT", 0L);
	}	
	/**
	* 设置属性名为【RETWEETCOUNT】,描述为【转发数量】的属性值
	* @param long
	*/
	public boolean setRetweetCount(long _lRetweetCount) throws WCMException {
		return setProperty("RETWEETCOUNT", _lRetweetCount);
	}
	/**
	* 获取属性名为【COMMENTCOUNT】,描述为【评论数量】的属性值
	* @return long
	*/
	public long getCommentCount() {
		return getPropertyAsLong("COMMENTCOUNT", 0L);
	}	
	/**
	* 设置属性名为【COMMENTCOUNT】,描述为【评论数量】的属性值
	* @param long
	*/
	public boolean setCommentCount(long _lCommentCount) throws WCMException {
		return setProperty("COMMENTCOUNT", _lCommentCount);
	}
	/**
	* 获取属性名为【ATTRIBUTE】,描述为【附加属性】的属性值
	* @return String
	*/
	@Override
	public String getAttribute() {
		return getPropertyAsString("ATTRIBUTE");
	}	
	/**
	* 获取属性名为【MICROCONTENTCRTIME】,描述为【微内容创建时间】的属性值
	* @return CMyDateTime
	*/
	public CMyDateTime getMicroContentCrTime() {
		// Returns null when the property is unset, since the value is cast with no default.
		return ((CMyDateTime)getProperty("MICROCONTENTCRTIME"));
	}
	/**
	* 设置属性名为【MICROCONTENTCRTIME】,描述为【微内容创建时间】的属性值
	* @param CMyDateTime
	*/
	protected boolean setMicroContentCrTime(CMyDateTime _oDateTime) throws WCMException {
		return this.setProperty("MICROCONTENTCRTIME", _oDateTime);
	}
	/**
	* 设置属性名为【ATTRIBUTE】,描述为【附加属性】的属性值
	* @param String
	*/
	@Override
	public boolean setAttribute(String _sAttribute) throws WCMException {
		// Stores the text as a plain string property, unlike MicroUserStatData, which wraps its
		// attribute in CDBText.
		return setProperty("ATTRIBUTE", _sAttribute);
	}



	/**
	* 判断对象是否合法.
	*/
	@Override
	public boolean isValid() throws WCMException {
		// In add mode the account id, both counts and the creation time must be set, while
		// MICROCONTENTID is not checked. A loaded record passes only if some property changed;
		// otherwise code 1107 is thrown.
		if(this.isAddMode())
		{
			if(this.getProperty("ACCOUNTID") == null)
				throw new WCMException(1106,"属性AccountId没有设置(MicroContentStatData.isValid)");
			if(this.getProperty("RETWEETCOUNT") == null)
				throw new WCMException(1106,"属性RetweetCount没有设置(MicroContentStatData.isValid)");
			if(this.getProperty("COMMENTCOUNT") == null)
				throw new WCMException(1106,"属性CommentCount没有设置(MicroContentStatData.isValid)");
			if(this.getProperty("MICROCONTENTCRTIME") == null)
				throw new WCMException(1106,"属性MICROCONTENTCRTIME没有设置(MicroContentStatData.isValid)");
		}
		else if(!this.isModified())
			throw new WCMException(1107,"对象属性没有更改(MicroContentStatData.isValid)");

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
	public static final MicroContentStatData findById(int _nId )
		throws WCMException
	{
		// Ids of zero or below return null without a lookup.
		if (_nId <= 0)
			return null;
		return (MicroContentStatData)BaseObj.findById(MicroContentStatData.class, _nId);
	}

	/**
	* 创建新的对象.
	* @return 新创建的对象
	*/
	public static final MicroContentStatData createNewInstance()
		throws WCMException
	{		
		return (MicroContentStatData)BaseObj.createNewInstance(MicroContentStatData.class);
	}
   
    /**
	* 根据关键字值来获得对象.
	* @param _oKey 存放关键字键值/值对
	* @return 返回获得的对象
	*/
	public static final MicroContentStatData findByKey(Object _oKey)
		throws WCMException
	 {
		return (MicroContentStatData)BaseObj.findByKey(MicroContentStatData.class,_oKey);
	 }
}
