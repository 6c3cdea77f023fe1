/*
 * Keeps an LRU cache that maps a site id plus a channel name to a channel key, so that findByName
 * can resolve a channel without querying the database each time. The cache is built lazily:
 * getCache calls init on first use, and init preloads up to the maximum cache size channels,
 * newest ids first. A lookup miss falls back to loadByName, which queries WCMCHANNEL and caches
 * any hit. The notify methods keep entries in step with channel adds, deletes and changes of site
 * or name, and isDoNotify limits them to channel objects. clear drops the cache so the next access
 * rebuilds it, and reinit does both steps at once.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.aton.cache.LRUCacheContainer;

/**
 * 维护频道名称和Id之间的映射关系缓存。
 * 增加/删除频道、修改频道名称时通过通知同步更新映射关系缓存。 使用findByName方法通过频道名称检索频道对象。
 * 
 */
public class ChannelNameMgr implements IChannelNameMgr
{
    /**
     * 频道名字-id的Cache
     */
    private LRUCacheContainer m_lruCache = null;
    
    /**
     * 最大频道缓存数量
     */
    public static final int MAX_CACHE_SIZE = 1000;

    /**
     * 当前设置的频道数量控制器
     */
    private int m_nMaxCachSize = MAX_CACHE_SIZE;
    
    /**
     * 日志
     */
    private static Logger s_logger = Logger.getLogger(ChannelNameMgr.class);
    
    /**
     * Empties and then discards the cache. Because the field becomes null, the next getCache call
     * runs init again and reloads from the database. Does nothing when the cache was never built.
     */
    public void clear()
    {
        if (m_lruCache == null)
        {
            return;
        }
        s_logger.info(I18NMessage.get(ChannelNameMgr.class,
                "ChannelNameMgr.label1", "正在清空频道名称缓冲..."));
        m_lruCache.clear();
        m_lruCache = null;
        s_logger.info(I18NMessage.get(ChannelNameMgr.class,
                "ChannelNameMgr.label2", "清空频道名称缓冲完成！"));
    }

    /**
     * 获取当前设置的最大的缓存数量
     * @return
     */
    public int getMaxCacheSize()
    {
        return m_nMaxCachSize;
    }

    /**
     * 设置最大缓存
     * @param newMaxCacheSize
     */
    public void setMaxCacheSize(int newMaxCacheSize)
    {
        // The new size takes effect only when init next creates the cache, since setMaxSize is
        // called there and nowhere else. A cache that already exists keeps its old limit until
        // clear or reinit.
        this.m_nMaxCachSize = newMaxCacheSize;
    }
    
    /**
     * 构造Cache使用的名字
     * 
     * @param nSiteId
     *            站点id
     * @param chnlName
     *            频道名字
     * @return key键
     */
    private Object makeKey(int nSiteId, String chnlName)
    {
        // The site id in hex and the name joined by a colon form the key, so the same name in two
        // sites gives two entries. For site 26 and name news the key is 1a:news.
        return Integer.toHexString(nSiteId) + ':' + chnlName;
    }

    /**
     * 把一个频道id---名字对存入Cache，如果有会自动覆盖
     * 
     * @param nSiteId
     *            站点id
     * @param chnlName
     *            频道名字
     * @param channel
     *            频道的对象
     * @throws WCMException 
     */
    private void putToCache(int nSiteId, String chnlName, Channel channel) throws WCMException
    {
        // Stores the channel's key rather than the channel object, so findByName fetches the
        // object through Channel.findByKey on each hit. An existing entry under the same key is
        // replaced.
        getCache().put(makeKey(nSiteId, chnlName), channel.getKey());
    }

    /**
     * 通过名字找到对应频道
     * 
     * @param nSiteId
     *            站点id
     * @param chnlName
     *            频道名字
     * @return 频道对象，如果没有找到相应频道，返回null
     * @throws WCMException 
     */
    public Channel findByName(int nSiteId, String chnlName) throws WCMException
    {
        try
        {
            // A hit resolves the stored key to the channel. A miss goes to the database through
            // loadByName, which also fills the cache when a row is found.
            Object key = getCache().get(makeKey(nSiteId, chnlName));
            if (key != null)
            {
                return Channel.findByKey(key);
            } else
            {
                return loadByName(nSiteId, chnlName);
            }
        } catch (Exception e)
        {
            // Every exception is wrapped again with code 1100 together with the site id and name,
            // including a WCMException thrown by loadByName or getCache.
            throw new WCMException(
                    1100,
                    I18NMessage
                            .get(
                                    ChannelNameMgr.class,
                                    "ChannelNameMgr.label3",
                                    "提取指定名称的频道失败(SiteId=")
                            + nSiteId + ",Name=" + chnlName + ")findByName", e);
        }
    }

    /**
     * 变更站点id或者变更频道名对应的频道，在变更了站点id的时候要注意两个站点id，而且频道也要移动到新站点，这个在外面做
     * 
     * @param nOldSiteId
     *            原来站点的id
     * @param oldName
     *            原来的频道名字
     * @param channel
     *            对应的频道WCMOBJ
     * @return
     * @throws WCMException 
     */
    private boolean change(int nOldSiteId, String oldName, Channel channel)
            throws WCMException
    {
        // A null channel changes nothing and reports false.
        if (channel == null)
        {
            return false;
        }
        try
        {

            // The entry under the old site and name is dropped before the new one is added, so a
            // renamed channel is no longer found under its old name.
            Object key = makeKey(nOldSiteId, oldName);
            if (getCache().get(key) != null)
                getCache().remove(key);
            // Pending values set on the channel take priority. When SITEID or CHNLNAME has no new
            // value the current one is used, so a rename within one site keeps the same site id in
            // the key.
            int nNewSiteId = channel.getNewPropertyAsInt("SITEID",
                    channel.getSiteId());
            String newName = channel.getNewPropertyAsString("CHNLNAME");
            if (newName == null)
                newName = channel.getName();
            putToCache(nNewSiteId, newName,channel);
        } catch (Exception e)
        {
            throw new WCMException(
                    1100,
                    I18NMessage
                            .get(
                                    ChannelNameMgr.class,
                                    "ChannelNameMgr.label4",
                                    "更新频道名称缓冲失败(ChannelId=")
                            + channel.getId() + ",OldName=" + oldName
                            + ")notifyNameChanged", e);
        }
        return true;
    }

    /**
     * 在删除频道信息时，需要调用此方法对Cache同步更新
     * 
     * @param channel
     *            频道的对象
     * @throws WCMException 
     */
    private void remove(Channel channel) throws WCMException
    {
        // Removes only the entry under the channel's current site id and name.
        getCache().remove(makeKey(channel.getSiteId(), channel.getName()));
    }

    /**
     * 当Cache中没有检索到频道名称时，需要从数据库中读取频道ID。此方法在此类内部调用，外界不得调用此方法。
     * 
     * @param nSiteId 站点id
     * @param chnlName 频道名字
     * @return 频道对象
     * @throws Exception 异常
     */
    private Channel loadByName(int nSiteId, String chnlName) throws Exception
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Channel channel = null;
        
        try
        {
            con = DBManager.getDBManager().getConnection();
            String sql = "select ChannelId from WCMCHANNEL where SiteId=? and ChnlName=?";

            stmt = con.prepareStatement(sql);

            stmt.setInt(1, nSiteId);
            // The name is encoded the way the database type writes strings, so it compares against
            // ChnlName in its stored form.
            stmt.setString(2, DBManager.getDBManager().getDBType()
                    .encodeStrToWrite(chnlName));
            // Only the first matching row is read, so if several channels in one site share a
            // name, the first row the database returns decides the result.
            stmt.setMaxRows(1);

            rs = stmt.executeQuery();

            if (rs.next())
                channel = Channel.findById(rs.getInt(1));
            // When no row matches or the id does not resolve to a channel, null is returned and
            // nothing is cached, so the next lookup for that name queries the database again.
            if (channel == null)
                return null;
            putToCache(nSiteId, chnlName, channel);
            return channel;
        } catch (Exception ex)
        {
            throw new WCMException(
                    1100,
                    I18NMessage
                            .get(
                                    ChannelNameMgr.class,
                                    "ChannelNameMgr.label5",
                                    "从数据库中提取频道对象(SiteId=")
                            + nSiteId
                            + ",ChnlName="
                            + chnlName
                            + I18NMessage.get(ChannelNameMgr.class,
                                    "ChannelNameMgr.label6", ")失败"), ex);
        } finally
        {
            // On both success and failure, the result set and statement are closed with close
            // errors ignored, and the connection is handed back to DBManager.
            if (rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                } catch (Exception ingore)
                {
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                    stmt = null;
                } catch (Exception ingore)
                {
                }
            }
            if (con != null)
            {
                DBManager.getDBManager().freeConnection(con);
                con = null;
            }

        }
    }
    
    /**
     * 通知调用,增加对象时被调用
     * @param obj BaseObj 增加的对象
     * @throws WCMException
     */
    public void notifyOnAddObj(BaseObj obj) throws WCMException
    {
        // Caches the new channel under its site id and name. The cast throws ClassCastException
        // for any object that is not a Channel.
        putToCache((Channel)obj);
    }
    
    /**
     * 把一个频道信息存入Cache,如果有会自动覆盖.
     * 
     * @param channel
     *            需要存入Cache的频道
     * @throws WCMException 
     */
    private void putToCache(Channel channel) throws WCMException
    {
        this.putToCache(channel.getSiteId(), channel.getName(), channel);
    }

    /**
     * 通知调用,删除对象时被调用
     * @param obj BaseObj 删除的对象
     * @throws WCMException
     */
    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException
    {
        // nEventType is not used, so every kind of delete removes the entry for the channel's site
        // id and name.
        this.remove((Channel)obj);
    }
    
    /**
     * 通知调用,修改对象时被调用
     * @param obj BaseObj 更新的对象
     * @throws WCMException
     */
    public void notifyOnModifyObj(BaseObj obj, int nEventType)
            throws WCMException
    {
        s_logger.debug(obj + "...." + obj.isChangeProperty("CHNLNAME"));
        // The cache needs updating only when the site or the name changes. The channel's current
        // site id and name are passed as the old key, and change reads the pending values for the
        // new one.
        if (obj.isChangeProperty("SITEID")
                || obj.isChangeProperty("CHNLNAME"))
            change(((Channel) obj).getSiteId(), ((Channel) obj).getName(),
                    (Channel) obj);
    }
    
    /**
     * 初始化整个Cache
     * 
     * @throws WCMException 
     */
    public boolean init() throws WCMException
    {
        // Once the cache exists further calls return at once, which lets getCache call init
        // whenever the field is null.
        if (m_lruCache != null)
        {
            return true;
        }
        s_logger.info(I18NMessage.get(ChannelNameMgr.class,
                "ChannelNameMgr.label7", "正在初始化频道名称缓冲..."));
        
        m_lruCache = new LRUCacheContainer();
        
        // The limit is read once here, and the preload below asks for at most the same number of
        // channels, ordered by descending id.
        m_lruCache.setMaxSize(getMaxCacheSize());

        // 提取频道集合
        Channels channels = Channels.openWCMObjs(null,
                new WCMFilter("", "", "CHANNELID desc ","", getMaxCacheSize()));

        Channel temp = null;
        // 逐个存入缓存,跳过空对象
        for (int i = 0; i < channels.size(); ++i)
        {
            temp = (Channel) channels.getAt(i);
            if (temp == null)
                continue;
            this.putToCache(temp);
        }
        s_logger.info(I18NMessage.get(ChannelNameMgr.class,
                "ChannelNameMgr.label8", "初始化频道名称缓冲完成！"));
        
        return true;
    }

    /**
     * 重新初始化本对象
     */
    public boolean reinit() throws WCMException
    {
        this.clear();
        return this.init();
    }

    /**
     * A null object or any type other than a channel returns false, so only channels reach the
     * notify methods.
     */
    public boolean isDoNotify(BaseObj obj)
    {
        if ((obj != null) && (obj.getWCMType() == Channel.OBJ_TYPE))
        {
            return true;
        }
        return false;
    }

    /**
     * 获取频道名称缓存
     * @return
     */
    public LRUCacheContainer getCache() throws WCMException
    {
        //如果当前cache没有初始化,则在此时初始化
        if(m_lruCache == null)
        {
            // The first access after construction or after clear loads the cache from the
            // database.
            this.init();
        }
        return m_lruCache;
    }
    
    public static void main(String[] arg)
    {
        // Looks up one channel by site 2 and a localized name and prints it, building the cache
        // through getCache on the way.
        ChannelNameMgr mgr = new ChannelNameMgr();
        try
        {
            System.out.println(mgr.findByName(2,I18NMessage.get(ChannelNameMgr.class,
                    "ChannelNameMgr.label9", "专题栏目")));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
}
