/*
 * Re-synchronizes document field values from their stored metadata view data for
 * administrator-chosen channels, websites or metadata views, in a background thread. A public
 * synXxxDocs(String) call checks that the login user is an administrator and stores the resolved
 * targets in the per-instance m_oParamMap. It then starts a thread on this same worker, and run
 * turns whatever target it finds into channels. For each channel, documents of the channel's view
 * kind are synchronized and saved. Progress counters, the current channel text, error text and the
 * running and interrupt flags live in m_oParams, which is the same map stored in the HTTP session.
 * A later worker built from that session therefore reads live progress and can request a stop.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SynDocumentWorker implements ISynDocumentWorker, Runnable,
        Serializable
{
    /**
     * 日志
     */
    private static Logger logger = Logger.getLogger(SynDocumentWorker.class);

    /**
     * Holds the selected websites, channels or metaviews for this instance only; this map is not
     * placed in the session.
     */
    private Map m_oParamMap = new HashMap();

    private Map m_oParams = null;// 同步文档时需要的一些参数

    private User m_oLoginUser = null;// 所登录的用户

    private HttpSession m_oSession = null;// 保存同步进度参数的session

    // 用于记录同步文档时所需要的参数key值，单纯的不希望将整个参数类放在session
    /**
     * 是否正在运行
     */
    public static final String RUNNINGFLAG = "isRunning";

    /**
     * 已处理的文档数量
     */
    public static final String HANDLEDCOUNT = "handledCount";

    /**
     * 因无权限未处理文档的数量
     */
    public static final String NORIGHTCOUNT = "noRightCount";

    /**
     * 正在处理的栏目
     */
    public static final String HANDINGCHANNEL = "handingChannel";

    /**
     * 错误信息的键值
     */
    public static final String ERRORINFO = "errorInfo";

    /**
     * 保存到session中的数据
     */
    public static final String SYNDOCPROGRESSINFO = "synDocProgressInfo";
    
    /**
     * 是否进行中断
     */
    public static final String ENABLEINTERRUPT = "enableInterrupt";

    /**
     * The login user is captured here because run executes on another thread and re-installs this
     * user with ContextHelper.initContext. The first worker in a session creates the progress map;
     * later workers reuse the same map object, so a polling request sees the counters of a running
     * sync.
     */
    public SynDocumentWorker(HttpSession session)
    {
        this.m_oLoginUser = ContextHelper.getLoginUser();// 获取当前登录的用户
        this.m_oSession = session;// 传递进来httpSession

        Object params = session.getAttribute(SYNDOCPROGRESSINFO);
        if (params == null)
        { // 如果是第一次进行同步文档
            m_oParams = initParamsMap();
            session.setAttribute(SYNDOCPROGRESSINFO, m_oParams);
        }
        else
        {
            m_oParams = (Map) params;
        }
        
    }

    /**
     * 实现 Runnable接口中的run方法，当调用new Thread(iWorker)
     * .start()时，实际上是调用了调用Runnable接口中的run方法
     */
    public void run()
    {
        // The lock is the static logger, so across all instances in the JVM only one run executes
        // at a time, and a second thread waits for the first to finish.
        synchronized (logger)
        {
            // An initialized map holds six entries, so this returns when resetParams has nulled or
            // cleared the map.
            if (m_oParams == null || m_oParams.size() <= 1) return;
            if (this.isRunning()) return; // 如果正在同步，直接返回
            // The flag is set before any work and cleared in finally, which lets isRunning report
            // the state to other requests sharing the session map.
            m_oParams.put(RUNNINGFLAG, new Boolean(true));
            try
            {
                // Installs the login user as the context for this thread; ContextHelper.clear in
                // finally removes it.
                ContextHelper.initContext(m_oLoginUser);
                WebSites sites = this.getWebsites();
                Channels channels = this.getChannels();
                MetaViews metaviews = this.getMetaviews();
                // 必须选择一项进行同步
                if (sites == null && channels == null && metaviews == null) return;
                // 已要求中断
                if (isEnableInterrupt())
                {
                    // A stop requested before work began discards all progress and empties the
                    // session attribute.
                    resetParams();
                    return;
                }
                // Only one kind of target is processed per run, and channels take priority over
                // websites, which take priority over metaviews.
                if (channels != null)
                { // 同步栏目文档
                    synChnlDocs(channels);
                }
                else if (sites != null)
                { // 同步网站所有栏目文档
                    synWebsiteDocs(sites);
                }
                else if (metaviews != null)
                { // 同步表类型相关栏目文档
                    synMetaviewDocs(metaviews);
                }
                if (isEnableInterrupt())
                { // 是否中断,处理结束重置参数
                    resetParams();
                }
            }
            catch (WCMException e)
            {
                logger.error("同步文档时出现错误！", e);
            }
            finally
            {
                if (m_oParams != null)
                    m_oParams.put(RUNNINGFLAG, new Boolean(false)); // 执行完成，
                ContextHelper.clear();
            }
        }
    }

    /**
     * For example, "1,2" loads websites 1 and 2. An empty id string or no matching website returns
     * without starting a thread.
     */
    public void synWebsiteDocs(String sWebsiteIds) throws Throwable
    {
        User login = m_oLoginUser;
        if (login == null || !login.isAdministrator())
        {
            throw new WCMException("您不是管理员，没有同步文档的权限！");
        }
        if (CMyString.isEmpty(sWebsiteIds)) return;
        WebSites sites = WebSites.findByIds(login, sWebsiteIds);
        if (sites.size() <= 0) return;

        this.setWebsites(sites);
        // Clears any stop request left over from an earlier run, because the loops check this flag
        // first and would otherwise exit immediately.
        m_oParams.put(ENABLEINTERRUPT, new Boolean(false)); // 清除未在同步时留下的中断请求
        // Each call starts a new thread; overlapping runs are serialized by the lock in run.
        Thread th = new Thread(this);
        
        th.start();
    }

    public void synMetaviewDocs(String sMetaviewIds) throws Throwable
    {
        User login = m_oLoginUser;
        if (login == null || !login.isAdministrator())
        {
            throw new WCMException("您不是管理员，没有同步文档的权限！");
        }
        if (CMyString.isEmpty(sMetaviewIds)) return; // 参数错误，未提交元数据视图ID
        MetaViews metaviews = MetaViews.findByIds(login, sMetaviewIds);
        if (metaviews.size() <= 0) return; // 没有找到元数据试图

        this.setMetaviews(metaviews);
        m_oParams.put(ENABLEINTERRUPT, new Boolean(false)); // 清除未在同步时留下的中断请求
        Thread th = new Thread(this);
        
        th.start();
        
    }

    public void synChannelDocs(String sColumnIds) throws Throwable
    {
        User login = m_oLoginUser;
        if (login == null || !login.isAdministrator())
        {
            throw new WCMException("您不是管理员，没有同步文档的权限！");
        }
        if (CMyString.isEmpty(sColumnIds)) return;
        Channels channels = Channels.findByIds(login, sColumnIds);
        if (channels.size() <= 0) return;
        this.setChannels(channels);
        m_oParams.put(ENABLEINTERRUPT, new Boolean(false)); // 清除未在同步时留下的中断请求
        Thread th = new Thread(this);
        if (!th.isAlive())
            th.start();
        else
            System.out.println("线程已启动....");
    }

    // --------------------------------

    /**
     * 判断文档同步是否在执行中
     * 
     * @return 是否在执行同步
     */
    public boolean isRunning()
    {
        return (Boolean) m_oParams.get(RUNNINGFLAG);
    }

    /**
     * 判断文档是否同步完成
     * 
     * @return 是否完成工档同步
     */
    public boolean isFinished()
    {
        // Returns true only when no run is active and both the handled and no-right counters are
        // 0.
        boolean bIsNotRunning = !this.isRunning(); // 是否在执行同步
        int nHandleCount = getHandledCount();
        int nNoRightCount = getNoRightCount();
        // 判断文档同步是否在执行，是否有文档未同步
        return bIsNotRunning && nHandleCount == 0
                && nNoRightCount == 0;
    }

    /**
     * 获取已处理的文档数量
     * 
     * @return 已处理的文档数量
     */
    public int getHandledCount()
    {
        return (Integer) m_oParams.get(HANDLEDCOUNT);
    }

    /**
     * 获取因无权限没有进行处理的文档数量
     * 
     * @return 没有处理的文档数量
     */
    public int getNoRightCount()
    {
        return (Integer) m_oParams.get(NORIGHTCOUNT);
    }

    /**
     * 获取正在处理的栏目名称及当前栏目的ID
     * 
     * @return 正在处理的栏目名称
     */
    public String getHandingChannelInfo()
    {
        return (String) m_oParams.get(HANDINGCHANNEL);
    }

    /**
     * 获取错误信息
     * 
     * @return 错误信息
     */
    public String getErrorInfo()
    {
        // The error text is accumulated in a StringBuffer that synChnlDocs appends to during the
        // run.
        return ((StringBuffer) m_oParams.get(ERRORINFO)).toString();
    }

    /**
     * 设置是否需要中断当前的操作
     * 
     * @param bFlag
     *            是否中断线程
     */
    public void setEnableInterrupt(boolean bFlag)
    {
        // Another worker sharing the session map can call this with true. The running loops then
        // stop at their next check, which happens before each website or view, each channel and
        // each document.
        m_oParams.put(ENABLEINTERRUPT, new Boolean(bFlag));
    }

    /**
     * 线程结束后重置参数
     */
    public void resetParams()
    {
        // Writing null into the session attribute makes the next worker constructed for this
        // session start again from initial values.
        m_oParamMap.clear();
        m_oParams.clear();// 将参数全部清空
        m_oParams = null;
        // 将用户的登录信息置空
        m_oLoginUser = null;
        // 将session中的信息置空
        m_oSession.setAttribute(SYNDOCPROGRESSINFO, m_oParams);
    }

    /**
     * 判断当前是否需要中断
     * 
     * @return 是否需要中断线程
     */
    private boolean isEnableInterrupt()
    {
        return (Boolean) m_oParams.get(ENABLEINTERRUPT);
    }

    private void synMetaviewDocs(MetaViews metaviews) throws WCMException
    {
        for (int i = 0, size = metaviews.size(); i < size; i++)
        {
            // The stop request is checked before each view, so processing halts between views.
            if (isEnableInterrupt()) return;
            MetaView metaview = (MetaView) metaviews.getAt(i);
            if (metaview == null) continue;
            synMetaviewDocs(metaview);
        }
    }

    private void synMetaviewDocs(MetaView metaview) throws WCMException
    {
        // 同步使用该视图的所有栏目的文档
        Channels channels = getMetaViewEmployerMgr().getEmployers(metaview,
                null);
        // Every channel that uses the view is synchronized, under that channel's own view lookup
        // in synChnlDocs.
        synChnlDocs(channels);
    }

    /**
     * 同步指定的站点的所有栏目的文档
     * 
     * @param sites
     *            站点集合
     * @throws WCMException
     */
    private void synWebsiteDocs(WebSites sites) throws WCMException
    {
        for (int i = 0, size = sites.size(); i < size; i++)
        {
            // The stop request is checked before each website, so processing halts between
            // websites.
            if (isEnableInterrupt()) return;
            WebSite site = (WebSite) sites.getAt(i);
            if (site == null) continue;
            synWebsiteDocs(site);
        }
    }

    /**
     * 设置正在同步的栏目信息
     * 
     * @param sProcessing
     *            处理的状态
     */
    private void setProcessingChannelInfo(String sProcessing)
    {
        m_oParams.put(HANDINGCHANNEL, sProcessing);
    }

    /**
     * 同步指定站点下所有栏目的文档
     * 
     * @param site
     *            站点
     * @throws WCMException
     */
    private void synWebsiteDocs(WebSite site) throws WCMException
    {
        // 获取站点下的所有栏目进行同步操作

        Channels channels = getChannelMgr().getChannels(site.getId(), null);
        // All channels found for the site by ChannelMgr are passed on for synchronization.
        synChnlDocs(channels);
    }

    /**
     * 同步指定栏目集的所有文档
     * 
     * @param channels
     *            栏目集合
     * @throws WCMException
     */
    private void synChnlDocs(Channels channels) throws WCMException
    {
        // 同步操作
        for (int i = 0, size = channels.size(); i < size; i++)
        {
            // 判断是否需要中断线程
            if (isEnableInterrupt()) return;
            // The progress text is set before each channel is processed and reset to an empty
            // string after it. For channel 12 it reads as the channel name followed by the id in
            // brackets, such as "[12]".
            Channel channel = (Channel) channels.getAt(i);
            if (channel == null) continue;
            // // 格式为XX栏目，栏目ID
            setProcessingChannelInfo(channel.getName() + "栏目..."
                    + "栏目id为[" + channel.getId() + "]");
            synChnlDocs(channel);
            setProcessingChannelInfo("");
        }
    }

    /**
     * 对栏目权限不足的文档不进行同步操作 同步指定栏目的文章，文章已与元数据相关联
     * 
     * @param channel
     *            栏目
     * @throws WCMException
     */
    private void synChnlDocs(Channel channel) throws WCMException
    {

        // 这里需要提前获取到栏目所对应的元数据视图的id
        MetaView metaview = getMetaViewEmployerMgr().getViewOfEmployer(channel);
        // A channel with no metadata view is skipped, and none of its documents are counted.
        if (metaview == null) return;

        // The counters are read into locals once per channel and written back after every
        // document, so a polling request sees the numbers grow during the channel.
        int nowNoRightCount = ((Integer) m_oParams.get(NORIGHTCOUNT))
                .intValue(); // 记录没有处理的文档数量
        int nowHandledCount = ((Integer) m_oParams.get(HANDLEDCOUNT))
                .intValue(); // 记录处理过的文档数量
        StringBuffer sbErrorInfo = (StringBuffer) m_oParams.get(ERRORINFO);

        // Matches documents whose DocKind equals the view id and whose DocChannel equals the
        // channel id, in that order of bound values.
        WCMFilter filter = new WCMFilter("", "DocKind=? and DocChannel=?", "");
        filter.addSearchValues(metaview.getId()); // 表单类型的ID
        filter.addSearchValues(channel.getId()); // 所归属的栏目

        Documents docs = Documents.openWCMObjs(m_oLoginUser, filter); // 查询指定栏目中的文档

        if (docs.size() <= 0) return;
        for (int i = 0, size = docs.size(); i < size; i++)
        {
            Document doc = (Document) docs.getAt(i);
            if (isEnableInterrupt()) return;// 判断是否需要中断线程
            if (doc == null) continue;
            // A document whose channel lacks right 32 for the user adds one to the no-right count
            // and is neither synchronized nor saved.
            if (!AuthServer.hasRight(m_oLoginUser, doc.getChannel(),
                    32))
            { // 当前栏目是否有权限进行同步操作
                ++nowNoRightCount;
                m_oParams.put(NORIGHTCOUNT, new Integer(nowNoRightCount));
                continue;
            }
            int docId = doc.getId();
            // 系统中存在的元数据信息
            MetaViewData viewData = MetaViewData.findById(docId);
            try
            {
                // A failure here is recorded in the error text and the log only. The document is
                // still saved and counted as handled below.
                viewData.synDocumentFieldValueWithRule(doc);

            }
            catch (Exception e)
            {
                sbErrorInfo.append("同步文档[" + doc.getTitle() + "]时出错，文档id为[" + docId
                        + "] \r\n");
                logger .error("同步文档[" + doc.getTitle() + "]时出错，文档id为[" + docId
                        + "] \r\n");
                m_oParams.put(ERRORINFO, sbErrorInfo);
            }

            // Saves the document after each synchronization attempt and then raises the handled
            // count by one.
            getDocumentMgr().save(doc);
            ++nowHandledCount;
            m_oParams.put(HANDLEDCOUNT, new Integer(nowHandledCount));
        }
    }

    // ------------------------------------ 用于存取参数
    private void setWebsites(WebSites sites)
    {
        m_oParamMap.put("websites", sites);
    }

    private WebSites getWebsites()
    {
        return (WebSites) m_oParamMap.get("websites");
    }

    private void setChannels(Channels channels)
    {
        m_oParamMap.put("channels", channels);
    }

    private Channels getChannels()
    {
        return (Channels) m_oParamMap.get("channels");
    }

    private void setMetaviews(MetaViews metaviews)
    {
        m_oParamMap.put("metaviews", metaviews);
    }

    private MetaViews getMetaviews()
    {
        return (MetaViews) m_oParamMap.get("metaviews");
    }

    // ------------------------------------

    // ------------------------------------ 用于获取管理器对象
    private ChannelMgr getChannelMgr()
    {
        // Each manager is obtained from DreamFactory by id on every call; nothing is cached in
        // this class.
        return (ChannelMgr) DreamFactory
                .createObjectById("ChannelMgr");
    }

    private DocumentMgr getDocumentMgr()
    {
        return (DocumentMgr) DreamFactory
                .createObjectById("DocumentMgr");
    }
    
    private IMetaViewEmployerMgr getMetaViewEmployerMgr()
    {
        return (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
    }

   /**
    * 初始化保存需要用到的参数map
    * 
    * @return 初始化后的参数map
    */
    private Map initParamsMap()
    {// 参数的初始值
        // Assigns the field as well as returning it, so the constructor's later assignment refers
        // to the same object. Both counters start at 0 and both flags start false.
        m_oParams = new HashMap();
        m_oParams.put(ENABLEINTERRUPT, new Boolean(false));
        m_oParams.put(RUNNINGFLAG, new Boolean(false));
        m_oParams.put(HANDLEDCOUNT, new Integer(0));
        m_oParams.put(NORIGHTCOUNT, new Integer(0));
        m_oParams.put(HANDINGCHANNEL, new String(""));
        m_oParams.put(ERRORINFO, new StringBuffer(""));
        return m_oParams;
    }

    
}
