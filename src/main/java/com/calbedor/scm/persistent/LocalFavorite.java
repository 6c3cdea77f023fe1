/*
 * Maps one row of table XWCMLOCALFAVORITE onto a persistent object. Each getter and setter reads
 * or writes one column through the inherited property store, so every string key must match a
 * column name. Int getters pass 0 and boolean getters pass false as the fallback, while the two
 * time getters cast the raw property to CMyDateTime. A save is gated by isValid and insert: a new
 * object needs ACCOUNTID and MICROCONTENTID, and an existing one must carry changes. The static
 * finders and the factory delegate to BaseObj with this class as the target type.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class LocalFavorite extends CMSObj
{
	/**
	 * Type code reported through getWCMType.
	 */
	public static final int OBJ_TYPE = 1039802977;
	/**
	 * Table and key-column names are also read by LocalFavorites, so the single object and its
	 * collection always address the same table.
	 */
	public static final String DB_TABLE_NAME = "XWCMLOCALFAVORITE";
	public static final String DB_ID_NAME = "LOCALFAVORITEID";

	public LocalFavorite()
	{
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getContent()
	{
		return getPropertyAsString("CONTENT");
	}

	public boolean setContent(String sContent) throws WCMException
	{
		return setProperty("CONTENT", sContent);
	}

	public String getThumbnailPics()
	{
		return getPropertyAsString("THUMBNAILPICS");
	}

	public boolean setThumbnailPics(String sThumbnailPics) throws WCMException
	{
		return setProperty("THUMBNAILPICS", sThumbnailPics);
	}

	public String getBMiddlePics()
	{
		return getPropertyAsString("BMIDDLEPICS");
	}

	public boolean setBMiddlePics(String sBMiddlePics) throws WCMException
	{
		return setProperty("BMIDDLEPICS", sBMiddlePics);
	}

	public String getOriginalPics()
	{
		return getPropertyAsString("ORIGINALPICS");
	}

	public boolean setOriginalPics(String sOriginalPics) throws WCMException
	{
		return setProperty("ORIGINALPICS", sOriginalPics);
	}

	/**
	 * Passes false as the fallback, so a row with no ISRETWEETED value reads the same as an
	 * explicit false.
	 */
	public boolean isIsRetweeted()
	{
		return getPropertyAsBoolean("ISRETWEETED", false);
	}

	public boolean setIsRetweeted(boolean bIsRetweeted) throws WCMException
	{
		return setProperty("ISRETWEETED", bIsRetweeted);
	}

	/**
	 * Passes 0 as the fallback, so an unset original id cannot be told apart from a stored 0.
	 */
	public int getRetweetedOriginalId()
	{
		return getPropertyAsInt("RETWEETEDORIGINALID", 0);
	}

	public boolean setRetweetedOriginalId(int nRetweetedOriginalId) throws WCMException
	{
		return setProperty("RETWEETEDORIGINALID", nRetweetedOriginalId);
	}

	public String getSource()
	{
		return getPropertyAsString("SOURCE");
	}

	public boolean setSource(String sSource) throws WCMException
	{
		return setProperty("SOURCE", sSource);
	}

	public int getAccountId()
	{
		return getPropertyAsInt("ACCOUNTID", 0);
	}

	public boolean setAccountId(int nAccountId) throws WCMException
	{
		return setProperty("ACCOUNTID", nAccountId);
	}

	/**
	 * The raw Object is cast. A null property passes through as null, but a value of another type
	 * throws ClassCastException here.
	 */
	public CMyDateTime getCreateTime()
	{
		return (CMyDateTime) getProperty("CREATETIME");
	}

	public boolean setCreateTime(CMyDateTime dCreateTime) throws WCMException
	{
		return setProperty("CREATETIME", dCreateTime);
	}

	public String getCrUserName()
	{
		return getPropertyAsString("CRUSERNAME");
	}

	public boolean setCrUserName(String sCrUserName) throws WCMException
	{
		return setProperty("CRUSERNAME", sCrUserName);
	}

	public String getCrUserPic()
	{
		return getPropertyAsString("CRUSERPIC");
	}

	public boolean setCrUserPic(String sCrUserPic) throws WCMException
	{
		return setProperty("CRUSERPIC", sCrUserPic);
	}

	/**
	 * Same cast rule as getCreateTime: a missing FAVORITETIME comes back as null.
	 */
	public CMyDateTime getFavoriteTime()
	{
		return (CMyDateTime) getProperty("FAVORITETIME");

	}

	public boolean setFavoriteTime(CMyDateTime dFavoriteTime) throws WCMException
	{
		return setProperty("FAVORITETIME", dFavoriteTime);
	}

	public String getCrUserId()
	{
		return getPropertyAsString("CRUSERID");
	}

	public boolean setCrUserId(String sCrUserId) throws WCMException
	{
		return setProperty("CRUSERID", sCrUserId);
	}

	public String getDescription()
	{
		return getPropertyAsString("DESCRIPTION");
	}

	public boolean setDescription(String sDescription) throws WCMException
	{
		return setProperty("DESCRIPTION", sDescription);
	}

	public int getProvinceCode()
	{
		return getPropertyAsInt("PROVINCECODE", 0);
	}

	public boolean setProvinceCode(int nProvinceCode) throws WCMException
	{
		return setProperty("PROVINCECODE", nProvinceCode);
	}

	public int getCityCode()
	{
		return getPropertyAsInt("CITYCODE", 0);
	}

	public boolean setCityCode(int nCityCode) throws WCMException
	{
		return setProperty("CITYCODE", nCityCode);
	}

	public String getLocation()
	{
		return getPropertyAsString("LOCATION");
	}

	public boolean setLocation(String sLocation) throws WCMException
	{
		return setProperty("LOCATION", sLocation);
	}

	public boolean isIsFollowMe()
	{
		return getPropertyAsBoolean("ISFOLLOWME", false);
	}

	public boolean setIsFollowMe(boolean bIsFollowMe) throws WCMException
	{
		return setProperty("ISFOLLOWME", bIsFollowMe);
	}

	public boolean isIsFollowing()
	{
		return getPropertyAsBoolean("ISFOLLOWING", false);
	}

	public boolean setIsFollowing(boolean bIsFollowing) throws WCMException
	{
		return setProperty("ISFOLLOWING", bIsFollowing);
	}

	public boolean isIsVIP()
	{
		return getPropertyAsBoolean("ISVIP", false);
	}

	public boolean setIsVIP(boolean bIsVIP) throws WCMException
	{
		return setProperty("ISVIP", bIsVIP);
	}

	public boolean isIsMale()
	{
		return getPropertyAsBoolean("ISMALE", false);
	}

	public boolean setIsMale(boolean bIsMale) throws WCMException
	{
		return setProperty("ISMALE", bIsMale);
	}

	public String getMicroContentId()
	{
		return getPropertyAsString("MICROCONTENTID");
	}

	public boolean setMicroContentId(String sMicroContentId) throws WCMException
	{
		return setProperty("MICROCONTENTID", sMicroContentId);
	}

	/**
	 * Never returns false; every failure is thrown. A new object is checked only for ACCOUNTID and
	 * MICROCONTENTID, in that order, so only the first missing one is named under code 1106. Other
	 * columns may still be unset. A loaded object with no changes fails with code 1107.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			// The raw property is tested rather than getAccountId, because getAccountId would turn
			// a missing value into 0 and hide it.
			if (getProperty("ACCOUNTID") == null)
			{
				throw new WCMException(1106, "属性AccountId没有设置(LocalFavorite.isValid)");
			}
			if (getProperty("MICROCONTENTID") == null)
			{
				throw new WCMException(1106, "属性MicroContentId没有设置(LocalFavorite.isValid)");
			}
		}
		else if (!isModified())
		{
			throw new WCMException(1107, "对象属性没有更改(LocalFavorite.isValid)");
		}
		return true;
	}

	/**
	 * A call does nothing and raises no error when the object is not in add mode or nothing was
	 * set on it. An unchanged new object is therefore never written.
	 */
	public void insert(User _currUser) throws WCMException
	{
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}

	/**
	 * Ids of zero or below return null without any lookup, so callers must handle null for bad
	 * ids.
	 */
	public static final LocalFavorite findById(int _nId) throws WCMException
	{
		if (_nId <= 0)
		{
			return null;
		}
		return (LocalFavorite) BaseObj.findById(com.calbedor.scm.persistent.LocalFavorite.class, _nId);
	}

	public static final LocalFavorite createNewInstance() throws WCMException
	{
		return (LocalFavorite) BaseObj.createNewInstance(com.calbedor.scm.persistent.LocalFavorite.class);
	}

	public static final LocalFavorite findByKey(Object _oKey) throws WCMException
	{
		return (LocalFavorite) BaseObj.findByKey(com.calbedor.scm.persistent.LocalFavorite.class, _oKey);
	}
}
