package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * all the bookMarks<br>
 */
public class BookMarks extends CMSBaseObjs
{	
	public BookMarks(User currUser)
	{
		super(currUser);
	}
	/**
	 * Construct with specified session<br>
	 */
	public BookMarks(User parent, int kind_id, int viewer_id)
	{
		super(parent, kind_id, viewer_id);
	}	
	@Override
	protected String getDbTableName()
	{
		// This table name and the MARKID id column are the same names the share queries in
		// BookMarkMgr use to join on bookmarks.
		return "WCMBOOKMARK";
	}


	/**
	 * 获取对象ID字段的名字.
	 * 
	 * @see com.calbedor.infra.persistent.BaseObjs#getIdFieldName()
	 */
	public String getIdFieldName()
	{
		return "MARKID";
	}	
	/* (non-Javadoc)
	 * @see com.calbedor.cms.content.CMSBaseObjs#getElementClass()
	 */
	public Class getElementClass()
	{
		return BookMark.class;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjs#newInstance()
	 */
	public BaseObjs newInstance() throws Exception
	{
		// Copies keep the same current user, so lookups through them run as that user.
		return new BookMarks(currUser);
	}

	/**
	 * find a mark by markname in the specified kind<br>
	 * @param markName
	 * @param nKindId
	 * @return
	 */
	public BookMark getByName(String markName,int nKindId)
	{
		BookMark mark = null;
		for(int i = 0,n = this.size();i < n; i ++)
		{
			mark = (BookMark)this.getAt(i);
			if(mark != null)
			{
				// Both the exact name (case-sensitive compareTo) and the kind must match; the
				// first match in list order wins, and a null markName throws NullPointerException
				// when a mark is present.
				if(((mark.getName()).compareTo(markName) == 0) && (mark.getKindId() == nKindId))
					return mark;
			}
		}
		// A miss sets currIndex to -3 before returning null.
		currIndex = -3;
		return null;
	}
	/**
	 * find all the records with the id-Sequence<br>
	 * @param currUser 当前用户，必须指定，确保访问安全性
	 * @param idSequence
	 * @return 与id序列对应的所有记录。
	 * @throws WCMException
	 */
	public static final BookMarks findByIds(User currUser,String idSequence)throws WCMException
	{
		// A null or empty id sequence fails with error 10 instead of returning an empty
		// collection.
		if (idSequence == null || idSequence.length() <= 0)
			throw new WCMException(10,I18NMessage.get(BookMarks.class, "BookMarks.label1", "指定对象ID序列无效！"));
		return (BookMarks)CMSBaseObjs.findWCMObjsByIds(currUser, BookMarks.class, idSequence);
	}	

    public static final BookMarks openWCMObjs(User currUser, WCMFilter filter) throws WCMException
    {
        return (BookMarks)CMSBaseObjs.openWCMObjs(currUser, BookMarks.class, filter);
    }
    
    public static BookMarks createNewInstance(User currUser) throws WCMException
    {
        return (BookMarks)CMSBaseObjs.createInstance(currUser, BookMarks.class);
    }
	
}
