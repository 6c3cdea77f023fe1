/*
 * Keeps, in a shared cache, an ordered list of child channel entries for each parent site or
 * channel, and answers child queries from those lists. Every read goes through getChildrenList,
 * which first calls init. init fills all lists once, guarded by a marker key under the class name,
 * and puts channel types 1 and 2 ahead of the others. The notify methods react to channel add,
 * delete and modify events. They rebuild the affected parent's list through reloadChildren, which
 * re-queries the store and replaces the cached list, or remove single entries. When read, entries
 * are turned back into Channel objects through Channel.findByKey or findById.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyMemory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 子频道缓存管理器, 将父对象与子频道的关系保存在缓存中
 * 
 */
public class ChildrenCacheMgr implements IChildrenMgr
{
    private static Logger logger = Logger
            .getLogger(ChildrenCacheMgr.class);

    /**
     * Static, so every instance reads and writes the same per-parent lists and the same init
     * marker key.
     */
    private static Cache cache = (Cache) DreamFactory
            .createObjectById("cache");

    /**
     * 清空
     */
    public void clear()
    {

    }

    /**
     * 获取指定频道有效的子频道 <br>
     * 
     * 该方法一般会返回指定类型的子频道, 除非你指定的类型为-1(所有类型)。 <br>
     * 
     * @param _currUser
     *            当前用户
     * @param _parent
     *            父频道
     * @param _nNeedType
     *            需要的频道类型
     * @return List[Channel], 如果指定需求类型的子频道不存在则返回空的List
     * @exception WCMException
     */
    public List<Channel> listChildren(User _currUser, BaseChannel _parent,
            int _nNeedType) throws WCMException
    {
        // Wraps the single type in a one-element array, so passing -1 still selects every type
        // through isNeeded.
        return this.listChildren(_currUser, _parent, new int[]
        { _nNeedType });
    }

    /**
     * 获取指定频道有效的子频道<br>
     * 
     * 该方法一般会返回指定类型的子频道, 除非你指定_arrayNeedType中包含了-1(所有类型)
     * <br>
     * 
     * @param _currUser
     *            当前用户
     * @param _parent
     *            父频道
     * @param _arrayNeedType
     *            需要的频道类型
     * @return List[Channel], 如果指定需求类型的子频道不存在则返回空的List
     * @exception WCMException
     */
    public final List<Channel> listChildren(User _currUser,
            BaseChannel _parent, int[] _arrayNeedType) throws WCMException
    {
        List<Channel> childrenList = null;
        Channel childChannel = null;
        if (_parent == null)
        {
            throw new WCMException(10, I18NMessage.get(
                    ChildrenCacheMgr.class, "ChildrenCacheMgr.label1",
                    "无效的父频道/站点[null]"));
        }
        if (_arrayNeedType == null)
        {
            throw new WCMException(10, I18NMessage.get(ChildrenCacheMgr.class,
                    "ChildrenCacheMgr.label2", "没有指定需要的子频道类型！"));
        }
        // A fresh list is built on each call, so callers may change the result without altering
        // the cached entries.
        List<Channel> list = new ArrayList<Channel>();
        // 如果没有指定需要的频道类型, 则返回空的List
        if (_arrayNeedType.length == 0)
        {
            // An empty type array returns before any cache access, so it does not trigger init.
            return list;
        }
        childrenList = getChildrenList(_parent);
        if (childrenList == null)
        {
            return list;
        }
        for (int i = 0; i < childrenList.size(); i++)
        {
            // Each cached entry is resolved through findByKey. Entries that no longer resolve give
            // null, which isNeeded rejects, so the result can be shorter than the cached list.
            // Example: cached [a, b, c] where b no longer resolves, with types {-1}, gives [a, c].
            childChannel = Channel.findByKey(childrenList.get(i));
            if (isNeeded(childChannel, _arrayNeedType)) // 如果是需要的Type类型
            {
                list.add(childChannel);
            }
        }
        return list;
    }

    /**
     * 获取某个频道子频道的数目，这里不是WCMFilter过滤，所以可以处理外链和置顶的频道
     * @param frCurrUser
     * @param frParent
     * @return
     * @throws WCMException 
     */
    public int getChildrenSize(User frCurrUser, BaseChannel frParent)
            throws WCMException
    {
        int iResult = 0;
        if (frParent == null)
        {
            throw new WCMException(10, I18NMessage.get(
                    ChildrenCacheMgr.class, "ChildrenCacheMgr.label1",
                    "无效的父频道/站点[null]"));
        }
        List list = getChildrenList(frParent);
        // Counts raw cached entries without resolving them, so the count can be larger than what
        // listChildren with type -1 returns.
        iResult = (list == null) ? 0 : list.size();
        return iResult;
    }

    /**
     * 获取某个频道指定位置的子频道，这里不是WCMFilter过滤，所以可以处理外链和置顶的频道<br>
     * 
     * @param frParent
     * @param frNo
     * @return 子频道, 位置超出范围时返回null
     * @throws WCMException
     */
    public Channel getChildAt(BaseChannel frParent, int frNo) throws WCMException
    {
        if (frParent == null)
        {
            throw new WCMException(10, I18NMessage.get(
                    ChildrenCacheMgr.class,"ChildrenCacheMgr.label1", 
                    "无效的父频道/站点[null]"));
        }
        List list =  getChildrenList(frParent);
        // Example: with three cached entries, frNo 2 returns the third child and frNo 3 returns
        // null.
        if (list != null && list.size() > frNo)
        {
            // This path casts the entry to Integer and looks it up by id, unlike listChildren,
            // which resolves entries by key.
            return Channel.findById(((Integer)list.get(frNo)).intValue());
        }
        return null;
    }

    /**
     * Returns the position of the channel in its host's cached list, or -1 when the host has no
     * list or no entry matches. Positions count every entry, including ones that do not resolve,
     * so they line up with getChildAt numbering.
     */
    public int getSiblingIndex(BaseChannel frChannel) throws WCMException
    {
        // frChannel must be non-null; its host supplies the list key.
        List childrenList = getChildrenList(frChannel.getHost());
        if (childrenList == null)
            return -1;
        for (int i = 0; i < childrenList.size(); i++)
        {
            Channel child = Channel.findByKey(childrenList.get(i));
            if (child != null && child.getId() == frChannel.getId())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * 完成对子频道管理实例的初始化<br/>
     * 多次执行该方法不会导致重复加载数据<br/>
     * 
     * @return boolean 完成加载返回true, 已经加载返回false
     * @exception WCMException
     */
    public synchronized boolean init() throws WCMException
    {
        // The marker is the plain class name. The check runs inside a synchronized method, so
        // concurrent callers on one instance cannot both load, and any instance using the same
        // cache sees the marker once it is set.
        if (cache.exists(getKey()))
        {
            return false;
        }
        // The marker is set before loading starts, so later calls return false even while loading
        // is still under way or if it throws part way through.
        cache.set(getKey(), "true");
        logger.info(I18NMessage.get(ChildrenCacheMgr.class, 
                "ChildrenCacheMgr.label3", 
                "子频道缓冲初始化开始..."));
        logger.info(
                I18NMessage.get(ChildrenCacheMgr.class, 
                        "ChildrenCacheMgr.label4", 
                "子频道缓冲初始化前内存使用情况[") + 
                CMyMemory.toMemoryInfo() + "]");
        // 先加载类型为1和2的特殊频道, 再加载其它频道
        String sWhere = "Status!=-1 and ChnlType in(1, 2)";
        // Special types load first, ordered ChnlType desc so type 2 precedes type 1. Because
        // loadChildren appends, they end up at the head of each parent's list, the same order
        // reloadChildren produces.
        WCMFilter topFiler = new WCMFilter("", sWhere, " ChnlType desc ");
        loadChildren(topFiler);
        // The other types are taken only with status 0, ordered by ChnlOrder desc so that higher
        // order values come first.
        sWhere = "Status=0 and ChnlType not in(1, 2)";
        WCMFilter normalFiler = new WCMFilter("", sWhere, " ChnlOrder desc ");
        loadChildren(normalFiler);
        logger.info(I18NMessage.get(ChildrenCacheMgr.class, 
                "ChildrenCacheMgr.label5",
                "子频道缓冲初始化完成！"));
        logger.info(
                I18NMessage.get(ChildrenCacheMgr.class, 
                        "ChildrenCacheMgr.label6",
                        "子频道缓冲初始化后内存使用情况[") + 
                        CMyMemory.toMemoryInfo() + "]");
        return true;
    }

    private void loadChildren(WCMFilter _aFilter) throws WCMException
    {
        // Reads all matching channels as the system user, so the current user's rights play no
        // part in what is cached.
        Channels aChannels = Channels.openWCMObjs(User.getSystem(), _aFilter);
        int nCount = aChannels.size();

        for (int i = 0; i < nCount; i++)
        {
            Channel aChannel = (Channel) aChannels.getAt(i);
            if (aChannel == null)
            {
                continue;
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("缓存父子关系栏目：" + aChannel);
            }
            BaseChannel host = aChannel.getHost();
            // A channel whose host cannot be found is logged and left out of every list.
            if (host == null)
            {
                logger.warn(aChannel + "竟然没有父对象");
            }
            else
            {
                // Appends the channel id to the host's list. getKey picks the site or channel
                // namespace from the host's class.
                cache.rpush(getKey(host), aChannel.getId());
            }
        }
        // Releases the loaded collection once its ids have been copied into the cache.
        aChannels.clear();
    }

    /**
     * 重新装载子版面管理器实例
     * 
     * @exception WCMException
     */
    public boolean reinit() throws WCMException
    {
        clear();
        // Returns init's result, which is true only when the marker key was absent.
        return init();
    }

    /**
     * 本类中监听的频道和站点变化的方法
     * 
     * @param _oObjAdded
     *            增加对象
     * @exception WCMException
     */
    public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException
    {
        // Only Channel objects are handled, so adding a site changes no list.
        if (_oObjAdded.getWCMType() != Channel.OBJ_TYPE)
        {
            return;
        }
        Channel aChannel = (Channel) _oObjAdded;
        // Rebuilding the host's whole list, rather than appending, places the new channel at its
        // correct ordered position.
        reloadChildren(aChannel.getHost());
        return;
    }

    public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
            throws WCMException
    {
        // Objects that are not channels or sites are logged and ignored.
        if (!(_oObjDeleted instanceof BaseChannel))
        {
            logger
                    .error("Listener[" + getClass() + I18NMessage.get(
                            ChildrenCacheMgr.class,
                            "ChildrenCacheMgr.label7", 
                            "]不能监听对象[") + _oObjDeleted.getClass()
                            + I18NMessage.get(ChildrenCacheMgr.class, 
                                    "ChildrenCacheMgr.label8",
                                    "]的删除！"));
            return;
        }
        BaseChannel aChannel = (BaseChannel) _oObjDeleted;

        //清除自身下的频道
        cache.clear(getKey(aChannel));
        //清除父频道下自身
        if (aChannel instanceof Channel)
        {
            // Only a Channel is removed from its host's list, and only one occurrence of its id. A
            // deleted site loses just its own list.
            cache.lrem(getKey(aChannel.getHost()), 1L, aChannel.getId());
        } 
    }

    /**
     * 当子版面对象被修改后通知本类进行处理<br>
     * 根据被修改的属性, 重新加载受影响的父频道或者站点的子频道缓存
     * 
     * @param _oObjModified
     *            修改的对象
     * @exception WCMException
     */
    public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
            throws WCMException
    {
        if (_oObjModified.getWCMType() != Channel.OBJ_TYPE)
        {
            return;
        }
        Channel currChannel = (Channel) _oObjModified;
        // getParentId gives the parent before the change; new values are read through
        // getNewPropertyAsInt.
        int nOldParentId = currChannel.getParentId();

        // A site change is checked first. If ParentId did not change as well, control falls
        // through to the checks below.
        if (currChannel.isChangeProperty("SiteId"))
        {
            boolean bChangeParentId = currChannel
                .isChangeProperty("ParentId");
            // 取得被修改后的父频道ID

            int nNewParentId = currChannel.getNewPropertyAsInt(
                "PARENTID", 0);
            // 如果老的父频道是站点的顶级频道, 并且父频道发生了变化, 需要同时处理老站点和新站点
            if (nOldParentId == 0 && bChangeParentId)
            {

                // A top-level channel that moves site needs both the old site's list and the new
                // site's list rebuilt.
                reloadChildren(currChannel.getSite());
                reloadChildren(WebSite.findById(currChannel.getNewPropertyAsInt(
                    "SITEID", 0)));
                return;
            }
            // 如果改变了父ID的处理方法
            else if (bChangeParentId)
            {

                // 即然父频道ID已发生了变化, 需要得到老的父频道或者站点
                reloadChildren(getParent(currChannel));
                // 并更新新的父频道
                if (nNewParentId == 0)
                {
                    // A new parent id of 0 means the channel becomes top-level under the new site.
                    reloadChildren(WebSite.findById(currChannel.getNewPropertyAsInt(
                        "SITEID", 0)));
                }
                else
                {
                    reloadChildren(Channel.findById(nNewParentId));
                }
                return;
            }
        }

        // The checks run in order and only the first changed property is acted on. For example, if
        // ChnlOrder and Status both change, the host is reloaded once by the ChnlOrder branch.
        if (currChannel.isChangeProperty("ParentId"))
        {

            // 即然父频道ID已发生了变化, 需要得到老的父频道或者站点
            reloadChildren(getParent(currChannel));
            // 得到新的父频道ID
            int nNewParentId = currChannel.getNewPropertyAsInt("ParentId", 0);
            // 以前的父频道或者站点已在前面处理了, 这里只需要处理新的父频道或者站点
            if (nNewParentId == 0)
            {
                // Parent id 0 makes the channel top-level under its current site.
                reloadChildren(currChannel.getSite());
            }
            else
            {
                reloadChildren(Channel.findById(nNewParentId));
            }
            return;
        }

        // An order change only re-sorts the host's list, so the host is the only parent rebuilt.
        if (currChannel.isChangeProperty("ChnlOrder"))
        {

            reloadChildren(currChannel.getHost());
            return;
        }

        if (currChannel.isChangeProperty("Status"))
        {

            // The default of -2 only feeds the debug message; the reload happens whatever the
            // value.
            int nStatus = currChannel.getNewPropertyAsInt(
                "Status", -2);
            if (logger.isDebugEnabled())
            {
                logger.debug("notifyOnModifyObj:" + nStatus);
            }
            reloadChildren(currChannel.getHost());
            return;
        }

        if (currChannel.isChangeProperty("ChnlType"))
        {

            int nNewType = currChannel.getNewPropertyAsInt("ChnlType",
                    0);
            int nOldType = currChannel.getType();
            // 如果只有一个是特殊的，才刷一下缓存
            if (isSpecialType(nNewType) ^ isSpecialType(nOldType))
            {
                reloadChildren(currChannel.getHost());
            }
            return;
        }
        // 默认更新缓存
        reloadChildren(currChannel.getHost());
    }

    // 特殊的频道类型需要特殊处理的
    private boolean isSpecialType(int nChnlType)
    {
        return 2 == nChnlType
            || 1 == nChnlType;
    }

    /**
     * 重新加载指定父对象下所有的子频道并更新缓存
     * 
     * @param _parent
     *            父对象
     * @exception WCMException
     */
    public void reloadChildren(BaseChannel _parent) throws WCMException
    {
        // The store is queried before the key is cleared, so a failing query leaves the old list
        // in place.
        List list = loadChildren(_parent);
        String sKey = getKey(_parent);
        // Between the clear and the last push, readers can see a partial list.
        cache.clear(sKey);
        int length = list.size();
        for(int i=0; i< length; i++)
        {
            cache.rpush(sKey, list.get(i));
        }
    }

    /**
     * 加载指定父对象下的子频道 <br>
     * 
     * @param _parent
     *            父对象
     * @return List 子频道的Key列表
     * @exception WCMException
     */
    private List loadChildren(BaseChannel _parent) throws WCMException
    {
        WCMFilter aFilter = null;
        Channels childChannels = null;
        Channel channel = null;
        List childrenList = new ArrayList();
        // At most one channel of type 2 and then one of type 1 are placed ahead of the other
        // children.
        channel = getChannelByType(2, _parent);

        if (channel != null)
        {
            childrenList.add(channel.getKey());
        }

        channel = getChannelByType(1, _parent);

        if (channel != null)
        {
            childrenList.add(channel.getKey());
        }

        String sWhere = "Status!=-1";

        // For a site, the children are its top-level channels (ParentId 0). For a channel, they
        // are its direct children.
        if (_parent.isSite())
        {
            sWhere += " and SiteId=" + _parent.getId() + " AND ParentId=0";
        }
        else
        {
            sWhere += " and ParentId=" + _parent.getId();
        }

        // Leaves out the special types already added above, so they are not listed twice.
        sWhere += " and ChnlType not in(2, 1)";
        aFilter = new WCMFilter("", sWhere, "ChnlOrder desc","CHANNELID");

        childChannels = Channels.openWCMObjs(User.getSystem(), aFilter);

        for (int i = 0; i < childChannels.size(); i++)
        {

            channel = (Channel) childChannels.getAt(i);
            if (channel != null)
            {
                // Stores getKey values, which listChildren later resolves through findByKey.
                childrenList.add(channel.getKey());
            }
        }

        return childrenList;
    }
    
    /**
     * 根据频道类型获取指定父频道下的子频道. <br>
     * 
	 * 
     * @param _nChnlType
     *            子频道类型
     * @param _parent
     *            父频道
     * @return Channel 子频道, 如果子频道不存在则返回null
     * @exception WCMException
     */
    private Channel getChannelByType(int _nChnlType, BaseChannel _parent)
            throws WCMException
    {

        String sWhere = "Status!=-1";

        if (_parent.isSite())
        {
            sWhere += " and SiteId=" + _parent.getId() + " and ParentId=0"
                    + " and ChnlType=" + _nChnlType;
        }
        else
        {
            sWhere += " and ParentId=" + _parent.getId() + " and ChnlType="
                    + _nChnlType;
        }

        WCMFilter aFilter = new WCMFilter("", sWhere, "","CHANNELID");
        // Only the first match is used, so the store returns at most one row.
        aFilter.setMaxRowNumber(1);

        Channels aChnls = Channels.openWCMObjs(User.getSystem(), aFilter);

        if (aChnls.isEmpty())
        {
            return null;
        }

        return (Channel) aChnls.getAt(0);
    }

    /**
     * 检查频道类型. <br>
     * 
	 * 
     * @param _channel
     *            频道对象
     * @param _arrayNeedTypes
     *            频道类型, -1表示所有类型
     * @return boolean 是返回true, 否则返回false
     */
    private boolean isNeeded(Channel _channel, int[] _arrayNeedTypes)
    {
        if (_channel == null)
            return false;

        int nType = _channel.getType();

        for (int i = 0; i < _arrayNeedTypes.length; i++)
        {
            int temp = _arrayNeedTypes[i];

            // -1 matches every type; otherwise the channel's type must equal one of the listed
            // values.
            if (-1 == temp || (nType == temp))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 得到缓存中指定父频道的所有子频道
     * 
     * 
     * @param _parent
     * @exception WCMException
     */
    private List getChildrenList(BaseChannel _parent) throws WCMException
    {
        // 确保缓存已经初始化
        init();
        // The range 0 to -1 is passed to ask for the whole list for this parent.
        return cache.lrange(getKey(_parent), 0L, -1L);
    }

    /**
     * 取得当前对象的父对象,子频道的父是频道,频道的父可以是频道,也可以是站点
     * 
     * @param _aChannel
     *            当前对象
     * @return BaseChannel 父频道或者站点
     */
    private BaseChannel getParent(Channel _aChannel) throws WCMException
    {
        // 得到老的父频道ID
        if (_aChannel.getParentId() == 0)
            // 属于站点的子频道
            return _aChannel.getSite();
        // 不属于站点的子频道
        return Channel.findById(_aChannel.getParentId());
    }

    /**
     * Does nothing for channels already marked deleted. Otherwise it removes one occurrence of the
     * channel's key from its host's list.
     */
    private void removeChildFromCache(Channel _child) throws WCMException
    {
        if (_child.isDeleted())
        {
            return;
        }
        cache.lrem(getKey(_child.getHost()), 1L, _child.getKey());
    }
    
    private String getKey()
    {
        // The base key, also used as the init marker.
        return ChildrenCacheMgr.class.getName();
    }

    private String getKey(BaseChannel baseChannel)
    {
        // Sites and channels get separate namespaces so equal ids do not collide. Example: site 5
        // maps to the class name plus ".site.5", and channel 5 maps to the class name plus
        // ".channel.5".
        if(baseChannel instanceof WebSite)
        {
            return getKey()+".site."+baseChannel.getId();
        }
        return getKey()+".channel."+baseChannel.getId();
    }
    
}
