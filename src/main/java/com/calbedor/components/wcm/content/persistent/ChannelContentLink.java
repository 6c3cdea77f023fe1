/*
 * Stores a named link, or hot word, attached to a channel, with its URL, title, order, site and
 * flags. On insert, isValid checks the required fields. It then upper-cases the name and rejects a
 * duplicate within the site, or within the channel when SITEID is 0, and finally calls
 * changeOrder. changeOrder shifts the LinkOrder of the other links in the same channel with a
 * direct SQL UPDATE, then sets this object's own order. Those neighbouring rows are therefore
 * changed in the database during validation, before this object is written.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

/**
 * 热词类
 *
 */
public class ChannelContentLink extends CMSObj
{
	public static final int OBJ_TYPE = 1952046669;

	public static final String DB_TABLE_NAME = "WCMCHANNELCONTENTLINK";

	public static final String DB_ID_NAME = "LINKID";

	/** 下移
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1;
	
	/** 上移
	 */
	private static final int DIRECTION_MOVE_BACK = -1;

	/** 不移动
	 */
	private static final int DIRECTION_MOVE_NO = 0;

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 验证当前对象是否有效
	 * @exception WCMException
	 */	
	public boolean isValid() throws WCMException
	{
		String sName = null;

		// On insert, LINKNAME, CHANNELID and LINKURL are checked in that order, so only the first
		// missing one is reported.
		if (isAddMode())
		{
			if (getProperty("LINKNAME") == null)
			{
				throw new WCMException(1106,
						I18NMessage.get(ChannelContentLink.class, "ChannelContentLink.label1",
								"\u5c5e\u6027LINKNAME\u6ca1\u6709\u8bbe\u7f6e"));
			}
			else if (getProperty("CHANNELID") == null)
			{
				throw new WCMException(1106,
						I18NMessage.get(ChannelContentLink.class, "ChannelContentLink.label2",
								"\u5c5e\u6027CHANNELID\u6ca1\u6709\u8bbe\u7f6e"));
			}
			else if (getProperty("LINKURL") == null)
			{
				throw new WCMException(1106,
						I18NMessage.get(ChannelContentLink.class, "ChannelContentLink.label3",
								"\u5c5e\u6027LINKURL\u6ca1\u6709\u8bbe\u7f6e"));
			}
			sName = getPropertyAsString("LINKNAME");
		}
		else 
		{
			if (!isModified())
			{
				throw new WCMException(1107,
						I18NMessage.get(ChannelContentLink.class, "ChannelContentLink.label4",
								"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(ContentLink.isValid)"));
			}
			// On edit, the name check runs only when LINKNAME changed; otherwise sName stays null
			// and the duplicate query is skipped.
			if (isChangeProperty("LINKNAME"))
			{
				sName = getNewPropertyAsString("LINKNAME");
			}
		}

		if (!CMyString.isEmpty(sName))
		{
			// The name is upper-cased before it is saved and before it is compared, so "news" and
			// "NEWS" count as the same name.
			sName = sName.toUpperCase();
			setProperty("LINKNAME", sName);
			//检查同名错误
			StringBuffer buff = new StringBuffer(64);
			// Single quotes are doubled so the name fits inside the SQL literal; for example,
			// O'Hara becomes 'O''HARA'.
			buff.append("LinkName='").append(sName.replace("'", "''")).append("'");
			if (getSiteId() == 0)
			{
				buff.append(" AND ChannelId=").append(getChnlId());
			}
			else
			{
				buff.append(" AND SiteId=").append(getSiteId());
			}
			// The object's own ID is excluded so that its current row does not count as a
			// duplicate of itself.
			buff.append(" AND NOT LinkId=").append(id);
			if (checkExists(buff.toString()))
			{
				throw new WCMException(1108,
					I18NMessage.get(ChannelContentLink.class, "ChannelContentLink.label5",
							"\u5df2\u5b58\u5728\u540d\u79f0\u4e3a[") + sName + I18NMessage.get(ChannelContentLink.class, "ChannelContentLink.label6",
								"]\u7684\u70ed\u8bcd!"));
			}
		}

		//排序处理
		changeOrder();
		return true;
	}
	
	// 上下移动时，自动改变其它ContentLink的Order
	// 根据不同情况分3种：
	// 1、添加，Order号比当前最大号高，不需要移动
	// 2、添加，Order号比当前最大号小，其它ContentLink的Order大于此Order号的，自动设置Order号+1
	// 3、上下移动，其它ContentLink的Order在当前Order与需要移到的Order之间的，自动+1或-1
	private void changeOrder() throws WCMException
	{
		// 如果是添加ContentLink，则取最大Order号+1，判断ContentLink的Order号是否存在，并自动移位
		// 如果是上下移动ContentLink，直接取移动后的Order号，自动移位
		int nOldOrder = 0;
		// Every row in the inclusive range from nOldOrder to nEnd has nDirection added to its
		// LinkOrder; nNewOrder is the order this link ends up with.
		int nMaxOrder = 0;
		int nEnd = 0;
		int nDirection = DIRECTION_MOVE_NO;
		int nNewOrder = getOrder();

		if (isAddMode())
		{
			//判断是否需要自动重排Order
			nMaxOrder = getMaxOrder();
			// On insert, -1 means append: the order becomes max+1, and with direction 0 the UPDATE
			// changes no values. For example, max 7 gives order 8.
			if (nNewOrder == -1)
			{
				// 如果传递了-1，直接写入最大的Order号+1,需要添加成功之后将自身ContentLink的OrderId更新到nNewOrder
				nNewOrder = nMaxOrder + 1;
			}
			else
			{
				// 如果新的Order号在当前最大的Order号之内
				// 1、将新的Order号和最大Order号之间的所有ContentLink的号都+1。
				// 2、将自身的OrderId号更新为nNewOrder
				nDirection = DIRECTION_MOVE_FORWARD;
				// Any other insert order opens a gap: rows from nNewOrder up to the current max
				// move one place later. For example, inserting at 3 with max 7 turns orders 3..7
				// into 4..8, and this link takes 3.
				nEnd = nMaxOrder;
				nOldOrder = nNewOrder;
			}
		}
		else
		{
			// An edit that does not touch LinkOrder returns here, so no UPDATE is run.
			if (!isChangeProperty("LinkOrder"))
			{
				return;
			}
			int nCurrentOrder = nNewOrder;
			nNewOrder = getNewPropertyAsInt("LinkOrder", -1);
			if (nNewOrder == -1)
			{
				// 移动到最后一项
				nMaxOrder = getMaxOrder();
				// For a move to the end (-1), nothing shifts when the current order is already the
				// max. Otherwise the rows after this link move up one and the link takes the max.
				// For example, current 2 and max 5 turns 3..5 into 2..4, and the link gets 5.
				if (nMaxOrder == nCurrentOrder)
				{
					// 如果放置在当前项，不移动
					nNewOrder = nCurrentOrder;
				}
				else
				{
					nDirection = DIRECTION_MOVE_BACK;
					nEnd = nMaxOrder;
					nOldOrder = nCurrentOrder + 1;
					nNewOrder = nMaxOrder;
				}
			}
			else if (nNewOrder > nCurrentOrder)
			{
				// 从旧号到新号之间的ContentLink都-1
				// 1、将旧Order号加1到新Order号的之间的所有ContentLink的号都-1
				// 2、将自身的OrderId号更新为nNewOrder
				nNewOrder = nNewOrder - 1;
				// For a move later, the requested order is first reduced by one, then rows from
				// current+1 up to that value move up one. For example, current 2 and requested 6
				// gives nNewOrder 5, turns rows 3..5 into 2..4, and the link gets 5.
				nDirection = DIRECTION_MOVE_BACK;
				nEnd = nNewOrder;
				nOldOrder = nCurrentOrder + 1;
			}
			else
			{
				// 从新号到旧号之间的ContentLink都+1
				// 1、将新Order号到旧Order号减1之间的所有ContentLink的号都+1
				// 2、将自身的OrderId号更新为nNewOrder
				nDirection = DIRECTION_MOVE_FORWARD;
				// For a move earlier, rows from the new order up to current-1 move down one. For
				// example, current 6 and requested 2 turns 2..5 into 3..6. When the two orders are
				// equal, the range (for example 4..3) is empty and nothing moves.
				nEnd = nCurrentOrder - 1;
				nOldOrder = nNewOrder;
			}
		}

		//改变其它ContentLink的OrderId
		StringBuffer buff = new StringBuffer(128);
		buff.append("UPDATE ").append(DB_TABLE_NAME);
		buff.append(" SET LinkOrder=LinkOrder+(").append(nDirection).append(")");
		buff.append(" WHERE ");
		buff.append("LinkOrder>=").append(nOldOrder);
		buff.append(" AND LinkOrder<=").append(nEnd);
		// The shift touches only links in this link's channel, even though the name check can
		// cover the whole site.
		buff.append(" AND ChannelId=").append(getChnlId());
		// The UPDATE runs at once, during validation, before this object is written.
		DBManager.getDBManager().sqlExecuteUpdate(buff.toString());

		//更新自己的OrderId
		setOrder(nNewOrder);
	}

	/**
	 * Returns MAX(LinkOrder) for this link's channel. synchronized locks only this instance, so it
	 * does not serialize calls made on other objects.
	 */
	private synchronized int getMaxOrder() throws WCMException
	{
		int nChannelId = getChnlId();
		StringBuffer buff = new StringBuffer("SELECT MAX(LinkOrder) FROM ");
		buff.append(DB_TABLE_NAME).append(" WHERE ChannelId=").append(
				nChannelId);
		return DBManager.getDBManager().sqlExecuteIntQuery(buff.toString());
	}

	public boolean setName(String sName) throws WCMException
	{
		return setPropertyWithString("LINKNAME", sName);
	}

	public String getName()
	{
		return getPropertyAsString("LINKNAME");
	}

	public boolean setLinkUrl(String sLinkUrl) throws WCMException
	{
		return setPropertyWithString("LINKURL", sLinkUrl);
	}

	public String getLinkUrl()
	{
		return getPropertyAsString("LINKURL");
	}

	public boolean setLinkTitle(String sHotTitle) throws WCMException
	{
		return setPropertyWithString("LINKTITLE", sHotTitle);
	}

	public String getLinkTitle()
	{
		return getPropertyAsString("LINKTITLE");
	}

	public int getOrder()
	{
		return getPropertyAsInt("LINKORDER", 0);
	}

	public boolean setOrder(int nOrder) throws WCMException
	{
		return setProperty("LINKORDER", nOrder);
	}

    /**
     * 设置频道ID
     * 
     * @param nChnlId
     * @throws WCMException
     */
    public boolean setChnlId(int nChnlId) throws WCMException
    {

        return setProperty("CHANNELID", nChnlId);
    }

	public int getChnlId()
	{
		return getPropertyAsInt("CHANNELID", 0);
	}

	public boolean setSiteId(int nSiteId) throws WCMException
	{
		return setProperty("SITEID", nSiteId);
	}

	public int getSiteId()
	{
		return getPropertyAsInt("SITEID", 0);
	}

	public Channel getChannel() throws WCMException
	{
		return Channel.findById(getChnlId());
	}

    /**
     * 获取相关联的系统热词ID。
     */
    public int getSysContentLinkId()
    {
        return getPropertyAsInt("SYSCONTENTLINKID", 0);
    }

    /**
     * 设置相关联的系统热词ID。
     * 
     * @param nSysContentLinkId
     */
    public boolean setSysContentLinkId(int nSysContentLinkId) throws WCMException
    {
        return setProperty("SYSCONTENTLINKID", nSysContentLinkId);
    }

    public boolean isUsedInChildren()
    {
        return getPropertyAsBoolean("IsUsedInChildren", false);
    }

    public boolean setUsedInChildren(boolean bIsUsedInChildren)
            throws WCMException
    {
        return setProperty("IsUsedInChildren", bIsUsedInChildren);
    }
    
    public final static ChannelContentLink findById(int nId)
            throws WCMException
    {
        // A zero or negative ID returns null without a lookup.
        if (nId <= 0)
            return null;
        return (ChannelContentLink) findById(ChannelContentLink.class,
                nId);
    }

    public static final ChannelContentLink createNewInstance(
            ) throws WCMException
    {
        return (ChannelContentLink) createNewInstance(ChannelContentLink.class);
    }

    public static final ChannelContentLink findByKey(Object keyValue)
            throws WCMException
    {
        return (ChannelContentLink) findByKey(ChannelContentLink.class,
                keyValue);
    }

	/**
	 * 测试函数
	 * @param args String[] 
	 */
	public static void main(String[] args)
	{
		// Prints the hash code of the class name and does not use the database.
		System.out.println(ChannelContentLink.class.getName().hashCode());

	}
}
