/*
 * Maps one row of table XWCMSCMCOMMENTINFO onto a persistent object, with each accessor bound to a
 * column key of the inherited property store. Ids are read as long values with 0 as the fallback,
 * and flags are read with false as the fallback. isValid requires seven properties on a new object
 * before it is saved. insert writes only new, changed objects. The static finders delegate to
 * BaseObj with this class as the target type.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class SCMCommentInfo extends CMSObj
{
	public static final int OBJ_TYPE = 117586813;
	public static final String DB_TABLE_NAME = "XWCMSCMCOMMENTINFO";
	public static final String DB_ID_NAME = "SCMCOMMENTINFOID";

	public SCMCommentInfo()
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

	/**
	 * The key column is read as a long, but findById takes an int, so lookups through findById
	 * cover only the int range.
	 */
	public long getSCMCommentInfoId()
	{
		return getPropertyAsLong("SCMCOMMENTINFOID", 0);
	}

	public boolean setSCMCommentInfoId(long commentInfoId) throws WCMException
	{
		return setProperty("SCMCOMMENTINFOID", commentInfoId);
	}

	/**
	 * Passes false as the fallback, so an unset flag reads as "not a reply".
	 */
	public boolean isIsReplyComment()
	{
		return getPropertyAsBoolean("ISREPLYCOMMENT", false);
	}

	public boolean setIsReplyComment(boolean bIsReplyComment) throws WCMException
	{
		return setProperty("ISREPLYCOMMENT", bIsReplyComment);
	}

	public String getCommentContent()
	{
		return getPropertyAsString("COMMENTCONTENT");
	}

	public boolean setCommentContent(String sCommentContent) throws WCMException
	{
		return setProperty("COMMENTCONTENT", sCommentContent);
	}

	public String getCommentId()
	{
		return getPropertyAsString("COMMENTID");
	}

	public boolean setCommentId(String sCommentId) throws WCMException
	{
		return setProperty("COMMENTID", sCommentId);
	}

	public long getWeiboAccountId()
	{
		return getPropertyAsLong("WEIBOACCOUNTID", 0);
	}

	public boolean setWeiboAccountId(long commentInfoId) throws WCMException
	{
		return setProperty("WEIBOACCOUNTID", commentInfoId);
	}

	public String getMicrocontentId()
	{
		return getPropertyAsString("MICROCONTENTID");
	}

	public boolean setMicrocontentId(String sMicrocontentId) throws WCMException
	{
		return setProperty("MICROCONTENTID", sMicrocontentId);
	}
	public String getPlatform()
	{
		return getPropertyAsString("PLATFORM");
	}

	public boolean setPlatform(String sPlatform) throws WCMException
	{
		return setProperty("PLATFORM", sPlatform);
	}
	/**
	 * Only write access to CRTIME is given in this class, and isValid requires CRTIME on every new
	 * object.
	 */
	public boolean setCrTime(CMyDateTime dCrTime) throws WCMException
	{
		return setProperty("CRTIME", dCrTime);
	}

	/**
	 * For a new object, seven properties are tested in a fixed order: ISREPLYCOMMENT, COMMENTID,
	 * WEIBOACCOUNTID, CRUSER, CRTIME, MICROCONTENTID, PLATFORM. The first one found unset is
	 * thrown under code 1106. A loaded object with no changes fails with 1107. The method never
	 * returns false.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			// The raw property is tested, because isIsReplyComment would report an unset flag as
			// false and let it pass.
			if (getProperty("ISREPLYCOMMENT") == null)
			{
				throw new WCMException(1106, "属性IsReplyComment没有设置(SCMCommentInfo.isValid)");
			}
			if (getProperty("COMMENTID") == null)
			{
				throw new WCMException(1106, "属性CommentId没有设置(SCMCommentInfo.isValid)");
			}
			if (getProperty("WEIBOACCOUNTID") == null)
			{
				throw new WCMException(1106, "属性WeiboAccountId没有设置(SCMCommentInfo.isValid)");
			}
			if (getProperty("CRUSER") == null)
			{
				throw new WCMException(1106, "属性CrUser没有设置(SCMCommentInfo.isValid)");
			}
			if (getProperty("CRTIME") == null)
			{
				throw new WCMException(1106, "属性CrTime没有设置(SCMCommentInfo.isValid)");
			}
			if (getProperty("MICROCONTENTID") == null)
			{
				throw new WCMException(1106, "属性MicrocontentId没有设置(SCMCommentInfo.isValid)");
			}
			if (getProperty("PLATFORM") == null)
			{
				throw new WCMException(1106, "属性Platform没有设置(SCMCommentInfo.isValid)");
			}
		}
		else if (!isModified())
		{
			throw new WCMException(1107, "对象属性没有更改(SCMCommentInfo.isValid)");
		}
		return true;
	}

	/**
	 * A call does nothing, silently, unless the object is new and has at least one property set.
	 */
	public void insert(User _currUser) throws WCMException
	{
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}

	/**
	 * Ids of zero or below return null with no lookup.
	 */
	public static final SCMCommentInfo findById(int _nId) throws WCMException
	{
		if (_nId <= 0)
		{
			return null;
		}
		return (SCMCommentInfo) BaseObj.findById(com.calbedor.scm.persistent.SCMCommentInfo.class, _nId);
	}

	public static final SCMCommentInfo createNewInstance() throws WCMException
	{
		return (SCMCommentInfo) BaseObj.createNewInstance(com.calbedor.scm.persistent.SCMCommentInfo.class);
	}

	public static final SCMCommentInfo findByKey(Object _oKey) throws WCMException
	{
		return (SCMCommentInfo) BaseObj.findByKey(com.calbedor.scm.persistent.SCMCommentInfo.class, _oKey);
	}

}
