/*
 * Represents one forwarding rule from a source channel to a target channel, stored as a row of
 * WCMCHANNELSYN. Its settings are held as properties: source and target ids, a where clause, rule
 * and document date ranges, and a comma-separated list of allowed document status ids. The
 * forwarding type is kept as a separate attribute. The instance isValid checks a rule before it is
 * saved, while the static isValid walks the existing rules and rejects a pair that would make
 * forwarding loop. The static finders look rules up through BaseObj by class.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 频道转发规则对象：频道-频道
 */
public class ChannelSyn extends CMSObj
{
    /**
     * 默认构造函数。
     */
    public ChannelSyn()
    {}

    /**
     * 对象类型
     */
    public static final int OBJ_TYPE = 903;

    /**
     * 数据库表名
     */
    public static final String DB_TABLE_NAME = "WCMCHANNELSYN";

    /**
     * 对象id的在数据库中对应表中的实际字段名
     */
    public static final String DB_ID_NAME = "CHANNELSYNID";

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
     * 取得源频道信息表id
     * @return int
     */
    public int getSrcChannelId()
    {
        // A missing SRCCHANNEL property reads as 0.
        return getPropertyAsInt("SRCCHANNEL", 0);
    }

    /**
     * 取得源频道
     * @return Channel
     * @throws WCMException
     */
    public Channel getSrcChannel() throws WCMException
    {
        return Channel.findById(getSrcChannelId());
    }
    
    /**
     * 设置源频道信息表id
     * @param nSrcChannelId int
     * @throws WCMException
     * @return boolean
     */
    public boolean setSrcChannelId(int nSrcChannelId) throws WCMException
    {
        // 非新建状态
        if (!isAddMode())
        {
            // 未有变化
            if (nSrcChannelId == getSrcChannelId())
                return false;
        }

        // 已作修改或新建状态
        return setProperty("SRCCHANNEL", nSrcChannelId);
    }
    
    /**
     * 取得目标频道表id
     * @return int
     */
    public int getToChannelId()
    {
        return getPropertyAsInt("TOCHANNEL", 0);
    }

    /**
     * 取得目标频道
     * @return Channel
     * @throws WCMException
     */
    public Channel getToChannel() throws WCMException
    {
        return Channel.findById(getToChannelId());
    }

    /**
     * 设置目标频道表id
     * @param nDstChannelId int
     * @throws WCMException
     * @return boolean
     */
    public boolean setToChannelId(int nDstChannelId) throws WCMException
    {
        // 非新建状态
        if (!isAddMode())
        {
            // 未有变化
            if (nDstChannelId == getToChannelId())
                return false;
        }

        // 已作修改或新建状态
        return setProperty("TOCHANNEL", nDstChannelId);
    }
      
    /**
     * 取查询Sql
     * @return String
     */
    public String getWhereSql()
    {
        return getPropertyAsString("WHERESQL");
    }
    
    /**
     * 设置查询sql
     * @param sWhereSql String
     * @throws WCMException
     * @return boolean
     */
    public boolean setWhereSql(String sWhereSql) throws WCMException
    {
        return setProperty("WHERESQL", sWhereSql);
    }
    
    /**
     * 取起始时间
     * @return CMyDateTime
     */
    public CMyDateTime getStartTime()
    {    	
        return (CMyDateTime)getProperty("SDATE");
    }
    
    /**
     * 设置起始时间
     * @param oSDate CMyDateTime
     * @throws WCMException
     * @return boolean
     */
    public boolean setStartTime(CMyDateTime oSDate) throws WCMException
    {
        // Null dates and dates holding no value are rejected with code 10 instead of being stored.
        // The other three date setters follow the same rule.
        if (oSDate == null || oSDate.isNull())
        {
            throw new WCMException(10, I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label1","无效的时间对象(ChannelSyn.setStartTime)"));
        }
        return setProperty("SDATE", oSDate);
    }
    
    /**
     * 取结束时间
     * @return CMyDateTime
     */
    public CMyDateTime getEndTime()
    {
        return (CMyDateTime) getProperty("EDATE");
    }
    
    /**
     * 设置结束时间
     * @param oEDate CMyDateTime
     * @throws WCMException
     * @return boolean
     */
    public boolean setEndTime(CMyDateTime oEDate) throws WCMException
    {
        if (oEDate == null || oEDate.isNull())
        {
            throw new WCMException(10, I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label2","无效的时间对象(ChannelSyn.setEndTime)"));
        }
        return setProperty("EDATE", oEDate);
    }
    
    /**
     * 取文档起始时间
     * @return CMyDateTime
     */
    public CMyDateTime getDocStartTime()
    {
        return (CMyDateTime) getProperty("DOCSDATE");
    }
    
    /**
     * 设置文档起始时间
     * @param oDocSDate CMyDateTime
     * @throws WCMException
     * @return boolean
     */
    public boolean setDocStartTime(CMyDateTime oDocSDate) throws WCMException
    {
        if (oDocSDate == null || oDocSDate.isNull())
        {
            throw new WCMException(10,
            		I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label3","无效的时间对象(ChannelSyn.setDocStartTime)"));
        }
        return setProperty("DOCSDATE", oDocSDate);
    }
    
    /**
     * 取文档结束时间
     * @return CMyDateTime
     */
    public CMyDateTime getDocEndTime()
    {
        return (CMyDateTime) getProperty("DOCEDATE");
    }
    
    /**
     * 设置文档结束时间
     * @param oDocEDate CMyDateTime
     * @throws WCMException
     * @return boolean
     */
    public boolean setDocEndTime(CMyDateTime oDocEDate) throws WCMException
    {
        if (oDocEDate == null || oDocEDate.isNull())
        {
            throw new WCMException(10, I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label4","无效的时间对象(ChannelSyn.setDocEndTime)"));
        }
        return setProperty("DOCEDATE", oDocEDate);
    }
    
    /**          
     * 取文档状态集，以逗号分隔
     * @return String
     */
    public String getStatusIds()
    {
        // An unset status list reads as an empty string, never null.
        String sStatuses = getPropertyAsString("STATUSES");
    	return sStatuses == null ? "" : sStatuses;
    }

    /**          
     * 取文档状态集
     * @param oUserObj User
     * @throws WCMException
     * @return Statuses
     */
    public Statuses getStatuses(User oUserObj) throws WCMException
    {
    	Statuses		oStatuses = null;
    	StringTokenizer	oTokens;
    	Status			oStatus;
    	String			sStatuses;
    	
    	try
    	{
    		sStatuses = getStatusIds();
    		oStatuses = new Statuses(oUserObj);
    		// With no ids stored, the empty collection is returned at once.
    		if (sStatuses == null || sStatuses.length() == 0) return oStatuses;
    		oTokens = new StringTokenizer(sStatuses, ",");
    		oStatus = null;
    		while (oTokens.hasMoreElements())
    		{
    			// Ids with no matching Status are skipped. A token that is not an integer throws,
    			// and the error is reported as code 1100.
    			oStatus = Status.findById(Integer.parseInt((String)oTokens.nextElement()));
    			if (oStatus != null) oStatuses.addElement(oStatus);
    		}
    		return oStatuses;
    	}
    	catch (Exception ex)
    	{
            throw new WCMException(1100, I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label5","取允许分发的文档状态集合失败（ChannelSyn.getStatuses）"), ex);
    	}
    }

    /**          
     * 设置文档状态集
     * @param sStatuses String 文档状态id集合，以逗号分隔
     * @throws WCMException
     * @return boolean
     */
    public boolean setStatus(String sStatuses) throws WCMException
    {
    	if (sStatuses == null)
    	{
    		// Null clears the list by storing an empty string.
    		sStatuses = "";
    	}
    	else
    	{
    		sStatuses = sStatuses.trim();
    		if (sStatuses.length() > 0)
    		{
    			// Tokens are not trimmed, so 1, 2 is rejected because of the space before 2. Empty
    			// tokens from doubled commas are skipped by StringTokenizer.
    			StringTokenizer	oTokens = new StringTokenizer(sStatuses, ",");
    			String			sTmpId;
    			
    			while (oTokens.hasMoreElements())
    			{
    				sTmpId = (String)oTokens.nextElement();
    				// 仅校验每个状态id是否为整数
    				try
    				{
    					Integer.parseInt(sTmpId);
    				}
    				catch (Exception ex)
    				{
    					throw new WCMException(10,
                                I18NMessage.get(ChannelSyn.class,
                        "ChannelSyn.label6","无效的文档状态：")
                                + sTmpId
                                + "（ChannelSyn.setStatus）");
    				}
    			}
    		}
    	}
    	return setProperty("STATUSES", sStatuses);
    }
    
    /**          
     * 添加文档状态
     * @param nStatusId int
     * @throws WCMException
     * @return boolean
     */
    public boolean addStatus(int nStatusId) throws WCMException
    {
    	return addStatus(Status.findById(nStatusId));
    }

    /**          
     * 添加文档状态
     * @param oStatus Status
     * @throws WCMException
     * @return boolean
     */
    public boolean addStatus(Status oStatus) throws WCMException
    {
    	String	sNewStatus;
    	String	sAllStatuses;
    	
    	if (oStatus == null)
    	{
    		throw new WCMException(10,
            		I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label7","指定的文档状态对象为空（ChannelSyn.addStatus）"));
    	}
    	try
    	{
    		sNewStatus = String.valueOf(oStatus.getId());
    		// The pending value is read first, so several addStatus calls made before saving build
    		// on each other rather than on the stored list.
    		sAllStatuses = (String)getNewProperty("STATUSES");
    		if (sAllStatuses == null)
    			sAllStatuses = getStatusIds();
    		// Commas around both sides stop a partial match. With list 10,12, adding 1 searches
    		// ,10,12, for ,1, and finds nothing, so the list becomes 10,12,1. Adding 12 finds ,12,
    		// and returns false without a change. An empty list simply becomes the new id.
    		if (("," + sAllStatuses + ",").indexOf("," + sNewStatus + ",") >= 0) return false;
    		return setProperty(	"STATUSES", 
    							((sAllStatuses.length() == 0)? "" : (sAllStatuses + ",")) + sNewStatus);
    	}
    	catch (WCMException e)
    	{
    		// WCMExceptions, such as one from setProperty, pass through unchanged. Only other
    		// exceptions are wrapped with code 1100.
    		throw e;	
    	}
    	catch (Exception ex)
    	{
            throw new WCMException(1100, I18NMessage.get(ChannelSyn.class,
            "ChannelSyn.label8","添加允许分发的文档状态失败（ChannelSyn.addStatus）"), ex);
    	}
    }
	
	/**
	 * 获取转发类型属性，未设置时返回2
	 * @return 转发类型
	 */
	public int getTransmitType()
	{
        // An empty attribute means type 2. Any other value must be an integer string, because
        // Integer.parseInt throws otherwise.
        String sTransTypeAttr = getAttributeValue("TransmitType");
        if (CMyString.isEmpty(sTransTypeAttr))
        {
        	return 2;
        }
        else
        {
        	return Integer.parseInt(sTransTypeAttr);
        }
	}
	
	/**
	 * 设置转发类型
	 * @param nTransType 转发类型
	 * @throws WCMException
	 */
	public void setTransmitType(int nTransType) throws WCMException
	{
		setAttribute("TransmitType", Integer.toString(nTransType));
	}
	
	/**
	 * 检测转发类型是否合法，合法类型为1、2或者3
	 * @return
	 */
	private boolean validateTransmitType()
	{
		boolean valid = false;
		
		switch (getTransmitType()) {
			case 1:
			case 2:
			case 3:	
			valid = true;
			break;
	
			default:
			break;
		}
		
		return valid;
	}

    /**
     * 校验对象：判断当前频道转发规则数据是否合法
     * @throws WCMException
     */
    public boolean isValid() throws WCMException
    {
    	// A new rule must carry both channel ids and a type from 1 to 3. An existing rule only
    	// needs some modified property, otherwise error 1107 is thrown.
    	if (isAddMode())
    	{
	        if (getAllProperty().get("SRCCHANNEL") == null)
	        {
	            throw new WCMException(1106,
                        I18NMessage.get(ChannelSyn.class,
	                "ChannelSyn.label9","属性SrcChannelId没有设置(ChannelSyn.isValid)"));
	        }
	        if (getAllProperty().get("TOCHANNEL") == null)
	        {
	            throw new WCMException(1106,
                        I18NMessage.get(ChannelSyn.class,
	                "ChannelSyn.label10","属性ToChannelId没有设置(ChannelSyn.isValid)"));
	        }
	        if (!validateTransmitType())
	        {
	            throw new WCMException(1104,
                        I18NMessage.get(ChannelSyn.class,
	                "ChannelSyn.label11","传入了无效的转发类型！(ChannelSyn.isValid)"));
	        }
    	}
    	else
    	{
        // 更新模式而原对象无修改
	        if (!isModified())
	        {
	            throw new WCMException(1107,
                        I18NMessage.get(ChannelSyn.class,
	                "ChannelSyn.label12","对象属性没有更改(ChannelSyn.isValid)"));
	        }
    	}
        return true;
    }
    
	
	/**
	 * 通过ID创建一个ChannelSyn对象
	 * @param lId int 待创建的ChannelSyn对象ID
	 * @return ChannelSyn 创建成功后的新ChannelSyn对象
	 * @throws WCMException 创建失败则抛出此异常
	 */
	public final static ChannelSyn findById(int lId) throws WCMException
	{
		// Non-positive ids return null without any lookup.
		if(lId <= 0 )
		{
			return null;
		}
		return (ChannelSyn)BaseObj.findById(ChannelSyn.class, lId);
	}

	/**
	 * 创建一个新的ChannelSyn对象
	 *
	 * @return ChannelSyn 创建成功后的新ChannelSyn对象
	 * @throws WCMException 创建失败则抛出此异常
	 */
	public final static ChannelSyn createNewInstance() throws WCMException
	{
		return (ChannelSyn)BaseObj.createNewInstance(ChannelSyn.class);
	}
    
	/**
	 * 通过Key创建一个ChannelSyn对象
	 * @param objKey Object 待创建的ChannelSyn对象Key
	 * @return ChannelSyn 创建成功后的新ChannelSyn对象
	 * @throws WCMException 创建失败则抛出此异常
	 */
	public static final ChannelSyn findByKey(Object objKey)
			throws WCMException
	{
	    return (ChannelSyn) BaseObj.findByKey(ChannelSyn.class, objKey);
    }   
	
	/**
	 * 判断当前操作数据是否合法（转发关系不能形成环）
	 * @param iSrcID int 源频道ID
	 * @param iToID int 目标频道ID
	 * @return 如果返回true表示合法，反之则不合法。
	 * @throws WCMException
	 */
	public static boolean isValid(int iSrcID,int iToID) throws WCMException
	{
		// The source and the target seed the visited list. Any existing path from the target back
		// to either of them, or back to a channel on the path being walked, therefore counts as a
		// cycle.
		ArrayList ChannelArray = new ArrayList();
		ChannelArray.add(new Integer(iSrcID));
		ChannelArray.add(new Integer(iToID));
		boolean isValid = true;
		
		// Example: with rules 2 to 3 and 3 to 1, checking 1 to 2 starts with [1, 2]. The targets
		// of 2 give 3, which is added, and the targets of 3 give 1, which is already listed, so
		// the pair is reported invalid.
		isValid = !containsToChannelId(iToID,ChannelArray);
		
		return isValid;	
	}
	
	private static boolean containsToChannelId(int iToID,ArrayList al) throws WCMException
	{
	    int[] iCount ;
	    // Selects the distinct target channels of every rule whose source is the given channel,
	    // which is one step forward along the forwarding rules.
	    WCMFilter filter = new WCMFilter(DB_TABLE_NAME,"SRCCHANNEL=?","","distinct ToChannel" );
	    filter.addSearchValues(iToID);
		iCount = DBManager.getDBManager().sqlExecuteIntsQuery(filter); 
		// A channel with no outgoing rules ends this branch without a cycle.
		if(iCount == null || iCount.length == 0 )
		{
			return false;
		}
		Integer i ;
		
		for(int j = 0 ; j < iCount.length ; j ++)
		{
		    i = new Integer(iCount[j]);
			// Reaching a channel already in the list, a seed or a channel on the current path,
			// means a cycle. Otherwise the channel is kept in the list while it is followed.
			if(al.indexOf(i) >= 0 )
			{
				return true;
			}else{
				al.add(i);
				if(containsToChannelId(iCount[j],al))
					return true;
				// Because i is an Integer, this call is remove(Object), which drops the entry
				// added above before the next sibling is tried. A channel reachable along several
				// paths is walked again for each path.
				al.remove(i);
			}
		}
		
		return false;
	}
}
