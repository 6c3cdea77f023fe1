/*
 * Collection of Channel objects backed by the WCMCHANNEL table, with CHANNELID as its key, built
 * on CMSBaseObjs. The static factories create an empty instance, load by an id string or open by a
 * filter, each delegating to CMSBaseObjs with Channels.class. The instance lookups filter the
 * elements already loaded, by parent id, in memory.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Channels extends CMSBaseObjs 
{
	/**
	 *  构造函数	
	 *  @param _currUser 操作对象的用户
	 */
	public Channels(User _currUser)
	{
		super(_currUser);	
	}

	/**
	 *  构造函数	
	 *  @param _currUser 操作对象的用户
	 *  @param initialCapacity 实用容器复杂存储的空间大小
	 *  @param capacityIncrement 如果记录集满，实用容器需要扩展的大小
	 */
	public Channels(User _currUser,int initialCapacity, int capacityIncrement)
	{
		super(_currUser,initialCapacity,capacityIncrement);
	}

	/**
	 * 得到数据库表名称
	 */
	protected String getDbTableName()
	{
		return "WCMCHANNEL";
	}

	public String getIdFieldName()
	{
		return "CHANNELID";
	}

	/**
	 * 得到每个元素中相同类型的数据类型Class对象
	 */
	public Class getElementClass()
	{
		return Channel.class;
	}

	/**
	 * 实现创建类型到的实例方法
	 */
	public BaseObjs newInstance() throws Exception
	{
		// Carries over only the user, not the elements.
		return new Channels(currUser);
	}

	/**
	 * 根据父频道ID得到子频道集合
	 * 其中包括的子频道不作过滤
	 * 
	 * 
	 * @param _parentId 父频道ID
	 * @return Channels 父频道ID对应的子频道集合
	 * @throws WCMException
	 */
	public synchronized Channels getChildrenOf(int _parentId) throws WCMException{	
		// Same result as getSubChannelsByParentId; both are synchronized on this collection.
		return getSubChannelsByParentId(_parentId);
	}
	
	/**
	 * 根据父频道ID得到子频道集合
	 * 其中包括的子频道不作过滤
	 * 
	 * 
	 * @param _parentId 父频道ID
	 * @return Channels 父频道ID对应的子频道集合
	 * @throws WCMException
	 */
	public synchronized Channels getSubChannelsByParentId(
			int  _parentId) throws WCMException{	
		Channels subChannels = null;
		Channel channel = null;
		// getAt moves the shared cursor currIndex, so its value is saved here and restored after
		// the scan, letting callers that iterate this collection keep their position.
		int nOldPos=currIndex; //记录getAt之前的currIndex值
		try
		{
			subChannels = new Channels(currUser);
			for ( int i=0;i<size();i++)
			{
				channel = (Channel)getAt(i);
				// Scans only the elements already in this collection, with no database query, and
				// skips null entries. For example, elements with parents 3, 5 and 3 and a
				// _parentId of 3 give a collection of two.
				if(channel!=null && channel.getParentId() == _parentId){
					subChannels.addElement(channel);
				}
			}
			currIndex=nOldPos;//复原getAt之前的currIndex值
			return subChannels;
		}catch(Exception ex){
			// Any failure during the scan is rethrown as WCMException code 1100 with the cause
			// attached.
			throw new WCMException(1100,I18NMessage.get(
					Channels.class, "Channels.label1", "\u83b7\u53d6\u9891\u9053\u5b50\u96c6\u65f6\u5931\u8d25(Channels.getSubChannelsByParentId)"),ex);
		}
	}	
	
	
	
	/**
	 * 根据ID数组，获取频道集合
	 * @param _currUser  User  当前用户
	 * @param _sIds String 频道id数组（xx,xx-xx,xx）
	 */
	public final static Channels findByIds(User _currUser, String _sIds)
		throws WCMException
	{
	    // A null or empty id string gives an empty collection instead of a lookup.
	    if( _sIds==null || _sIds.length()<=0 )
	    {    	
	    	return createNewInstance(_currUser);
	    }
		return (Channels)CMSBaseObjs.findWCMObjsByIds(_currUser,Channels.class,_sIds);
	}
    	
	public static final Channels openWCMObjs(User _currUser, WCMFilter _filter)
		throws WCMException 
	{
		return (Channels)CMSBaseObjs.openWCMObjs(_currUser, Channels.class, _filter);
	}

	
    public static Channels createNewInstance(User _currUser) throws WCMException
	{
		return (Channels) CMSBaseObjs.createInstance( _currUser,Channels.class);
	}	
}
