/*
 * Re-applies metadata field rules to documents in chosen channels, sites or metadata views on a
 * background thread, keeping each document's status and publish time as they were. The public sync
 * methods accept administrators only. They resolve the ids, store the targets in m_oParamMap and
 * start a new thread on this object. run then processes channels if set, otherwise sites,
 * otherwise views. Progress is kept in a map stored in the HTTP session under SYNDOCPROGRESSINFO:
 * the running flag, handled and no-right counts, current channel text, error text and interrupt
 * flag. A worker later built on the same session therefore reads the same progress and can request
 * an interrupt, which the loops check before each view, site, channel and document.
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
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 同步文档的实现
 */

public class SynDocumentWorker implements ISynDocumentWorker, Runnable, Serializable
{
	/**
	 * The logger also serves as the lock in run, so the run bodies of all instances execute one
	 * after another.
	 */
	private static Logger logger = Logger.getLogger(SynDocumentWorker.class);
	/**
	 * Holds the per-instance targets under the keys "websites", "channels", "metaviews" and
	 * "containchildren", set before the thread starts.
	 */
	private Map m_oParamMap = new HashMap();	
	/**
	 * Holds the progress map shared through the session. Its getters cast entries without null
	 * checks, so they rely on initParamsMap having filled every key.
	 */
	private Map m_oParams = null;
	private User m_oLoginUser = null;
	private HttpSession m_oSession = null;
	public static final String RUNNINGFLAG = "isRunning";
	public static final String HANDLEDCOUNT = "handledCount";
	public static final String NORIGHTCOUNT = "noRightCount";
	public static final String HANDINGCHANNEL = "handingChannel";
	public static final String ERRORINFO = "errorInfo";
	public static final String SYNDOCPROGRESSINFO = "synDocProgressInfo";
	public static final String ENABLEINTERRUPT = "enableInterrupt";
	/**
	 * The login user is captured on the calling thread because run, on its own thread, reinstalls
	 * it with ContextHelper.initContext. An existing session map is reused rather than replaced.
	 */
	public SynDocumentWorker(HttpSession session)
	{
		m_oLoginUser = ContextHelper.getLoginUser();
		m_oSession = session;
		
		Object tempMap1 = session.getAttribute(SYNDOCPROGRESSINFO);
		if(tempMap1 == null){
			m_oParams = initParamsMap();
			session.setAttribute(SYNDOCPROGRESSINFO,m_oParams);
		}else {
			m_oParams = (Map) tempMap1;
		}
	}
	
	public void run()
	{
		synchronized(logger){
			// Returns when there is no progress map or it has at most one entry; a map from
			// initParamsMap holds six.
			if((m_oParams == null)||(m_oParams.size()<=1)) return;
			boolean bRunning = isRunning();
			// Returns when a worker sharing the same session map has already flagged it running.
			if(bRunning) return;
			
			bRunning = true;			
			m_oParams.put(RUNNINGFLAG,new Boolean(bRunning));
			try
			{
				ContextHelper.initContext(m_oLoginUser);	
				
				WebSites websites = getWebsites();
				Channels channels = getChannels();
				MetaViews metaviews = getMetaviews();
				// With no targets it returns early; the finally block still clears the running
				// flag and the context.
				if((websites == null)&&(channels == null)&&(metaviews == null)) return;
				// If an interrupt was already requested before any work started, progress is reset
				// and nothing is synced.
				boolean enableInterrupt = isEnableInterrupt();
				if(enableInterrupt)
				{
					resetParams();
					return;
				}
				// Only one kind of target is processed per run, with channels taking precedence
				// over sites and sites over views.
				if(channels != null){
					synChnlDocs(channels);
				}
				else if(websites!= null){
					synWebsiteDocs(websites);
				}else if(metaviews != null){
					synMetaviewDocs(metaviews);
				}
				
				// After an interrupted pass, progress is reset so the next worker on this session
				// starts with fresh counts.
				if(isEnableInterrupt()) resetParams();
			}
			catch (WCMException e)
			{
				logger.error("同步文档时出现错误！",e);
			}
			finally
			{
				bRunning = false;
				if(m_oParams!= null) m_oParams.put(RUNNINGFLAG,new Boolean(bRunning));
				ContextHelper.clear();
			}
		}
	}

	/**
	 * 同步指定站点下的文档
	 * @param websiteIds 站点id（多个之间用","分隔）
	 * @throws Throwable
	 */
	public void synWebsiteDocs(String websiteIds) throws Throwable
	{
		// Non-administrators get an exception. Empty ids or no matching sites return without
		// starting a thread. Otherwise the call returns at once while the work continues on the
		// new thread.
		if ((m_oLoginUser == null) || (!m_oLoginUser.isAdministrator()))
		{
			throw new WCMException("您不是管理员，没有同步文档的权限！");
		}

		if (CMyString.isEmpty(websiteIds)) return;
		WebSites oWebSites = WebSites.findByIds(m_oLoginUser, websiteIds);
		if (oWebSites.size()<=0) return;
		
		setWebsites(oWebSites);
		Thread thread = new Thread(this);
		thread.start();
	} 
	
	/**
	 * 同步指定元数据视图对应的文档
	 * @param metaviewIds 元数据视图id，多个用","分隔
	 * @throws Throwable
	 */
	public void synMetaviewDocs(String metaviewIds) throws Throwable
	{
		// Same admin check and early returns as for sites, but the ids here are metadata view ids.
		if ((m_oLoginUser == null) || (!m_oLoginUser.isAdministrator()))
		{
			throw new WCMException("您不是管理员，没有同步文档的权限！");
		}

		if (CMyString.isEmpty(metaviewIds)) return;
		
		MetaViews oMetaViews = MetaViews.findByIds(m_oLoginUser, metaviewIds);
		if (oMetaViews.size()<=0) return;

		setMetaviews(oMetaViews);
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * 同步指定栏目下和其子栏目下的所有文档
	 * @param chnlIds			栏目id
	 * @param bContainChildren	是否包含该栏目的子栏目
	 * @throws Throwable
	 */
	public void synChannelDocs(String chnlIds,boolean bContainChildren)throws Throwable
	{	
		// The flag is stored before the sync starts, so the channel pass also descends into
		// children. The other entry points never set it, and a missing value reads as false.
		setContainChildren(bContainChildren);
		synChannelDocs(chnlIds);
	}	
	/**
	 * 同步指定栏目里的所有文档
	 * @param chnlIds 栏目id，多个用，分隔
	 */
	public void synChannelDocs(String chnlIds) throws Throwable
	{
		// Same admin check and early returns as the site entry point, with the ids resolved as
		// channels.
		if ((m_oLoginUser == null) || (!m_oLoginUser.isAdministrator()))
		{
			throw new WCMException("您不是管理员，没有同步文档的权限！");
		}

		if (CMyString.isEmpty(chnlIds)) return;
		
		Channels oChannels = Channels.findByIds(m_oLoginUser, chnlIds);
		if (oChannels.size()<=0) return;
		
		setChannels(oChannels);
		Thread thread = new Thread(this);
		if (thread.isAlive())
		{
			System.out.println("线程已启动....");
		}
		else
		{
			thread.start();
		}
	} 

	/**
	 * 判断是否处于同步状态
	 */
	public boolean isRunning()
	{
		return ((Boolean)m_oParams.get(RUNNINGFLAG)).booleanValue();
	}
	
	/**
	 * 判断同步是否结束
	 */
	public boolean isFinished()
	{
		// The sync counts as finished only when it is not running and both counters are zero. A
		// stopped run that handled 5 documents therefore still reports false.
		boolean isStopped = (!isRunning());
		int nHandledCount = getHandledCount();
		int nNoRightCount = getNoRightCount();	
		boolean isMapNull = ((nHandledCount == 0)&&(nNoRightCount ==0));
		return (isStopped && isMapNull);
	}
	
	/**
	 * 已经同步好文档的个数
	 */
	public int getHandledCount()
	{
		return ((Integer)m_oParams.get(HANDLEDCOUNT)).intValue();
	}
	/**
	 * 无权限文档数量
	 */
	public int getNoRightCount()
	{
		return ((Integer)m_oParams.get(NORIGHTCOUNT)).intValue();
	}
	/**
	 * 正在处理的栏目信息
	 */
	public String getHandingChannelInfo()
	{
		return ((String)m_oParams.get(HANDINGCHANNEL));
	}
	/**
	 * 获取错误信息
	 */
	public String getErrorInfo()
	{
		return ((StringBuffer)m_oParams.get(ERRORINFO)).toString();
	}
	/**
	 * 设置是否中断同步
	 */
	public void setEnableInterrupt(boolean enableInterrupt)
	{
		m_oParams.put(ENABLEINTERRUPT,new Boolean(enableInterrupt));
	}
	
	/**
	 * 任务结束后重置参数
	 */
	public void resetParams()
	{
		// Empties both maps, drops the user and sets the session attribute to null. The next
		// worker built on that session then creates a fresh progress map through initParamsMap.
		m_oParamMap.clear();
		m_oParams.clear();
		m_oParams = null;
		m_oLoginUser = null;
		m_oSession.setAttribute(SYNDOCPROGRESSINFO, m_oParams);
	}
	
	/**
	 * 获取是否中断同步
	 */
	private boolean isEnableInterrupt()
	{
		return ((Boolean)m_oParams.get(ENABLEINTERRUPT)).booleanValue();
	}
	 /**
     * 同步指定元数据视图配置的栏目下的文档
     * @param _metaviews
     * @throws WCMException
     */
	private void synMetaviewDocs(MetaViews _metaviews) throws WCMException
	{
		int nSize = _metaviews.size();
		for(int i=0;i<nSize;i++)
		{
			// Checking the interrupt flag per view lets a setEnableInterrupt(true) from another
			// request stop the loop before the next view.
			if(isEnableInterrupt()) return;
			MetaView view = (MetaView)_metaviews.getAt(i);
			if(view != null)
			{
				synMetaviewDocs(view);
			}
		}
	}
	
	 /**
     * 同步指定元数据视图配置的栏目下的文档
     * @param view
     * @throws WCMException
     */
	private void synMetaviewDocs(MetaView view) throws WCMException
	{
		// Syncs the channels that employ the view.
		Channels channels = getMetaViewEmployerMgr().getEmployers(view,null);
		synChnlDocs(channels);
	}
	
	 /**
     * 同步指定站点下栏目中的文档
     * @param _websites
     * @throws WCMException
     */
	private void synWebsiteDocs(WebSites _websites) throws WCMException
	{
		int nSize = _websites.size();
		for(int i=0;i<nSize;i++)
		{
			if(isEnableInterrupt()) return;
			WebSite oWebsite = (WebSite)_websites.getAt(i);
			if(oWebsite != null)
			{
				synWebsiteDocs(oWebsite);
			}
		}
	}
	
	/**
	 * 设置正在处理的栏目信息
	 * @param processing 栏目信息
	 */
	private void setProcessingChannelInfo(String processing){
		m_oParams.put(HANDINGCHANNEL,processing);
	}
	
	/**
     * 同步站点下栏目中的所有文档
     * @param _website 站点
     * @throws WCMException 
     */
    private void synWebsiteDocs(WebSite _website) throws WCMException
    {
        // Syncs the channels returned by ChannelMgr for the site id.
        Channels channels = getChannelMgr().getChannels(_website.getId(),null);
        synChnlDocs(channels);
    }
	    
    private void synChnlDocs(Channels _channels)throws WCMException
    {
    	int nSize = _channels.size();
		for(int i=0;i<nSize;i++){
			if(isEnableInterrupt()) return;
			Channel oChannel = (Channel)_channels.getAt(i);
			if(oChannel != null)
			{
				// The name is read only for a non-null entry.
				String sTempInfo = oChannel.getName()+"栏目...栏目id为["+oChannel.getId()+"]";	
				// The progress text names the channel while it is processed and is cleared
				// afterwards.
				setProcessingChannelInfo(sTempInfo);
				synChnlDocs(oChannel);	
				setProcessingChannelInfo("");
			}
		}
    }

    private void synChnlDocs(Channel _channel) throws WCMException
    {
    	// A channel with no metadata view is skipped entirely, including its children, because
    	// this return comes before the child recursion.
    	MetaView metaView = getMetaViewEmployerMgr().getViewOfEmployer(_channel);
    	if(metaView == null) return;
    	// The running totals are read once into locals, and the map is updated after each
    	// increment, so the totals carry on across channels.
    	int nNoRightCount =  ((Integer)m_oParams.get(NORIGHTCOUNT)).intValue();
    	int nHandledCount = ((Integer)m_oParams.get(HANDLEDCOUNT)).intValue();
    	StringBuffer sErrorInfo = ((StringBuffer)m_oParams.get(ERRORINFO));
    	// Selects the documents of this channel whose DocKind equals the view id.
    	WCMFilter filter = new WCMFilter("","DocKind=? and DocChannel=?","");
		filter.addSearchValues(metaView.getId());
		filter.addSearchValues(_channel.getId());
		Documents documents = Documents.openWCMObjs(m_oLoginUser,filter);
		
		int nSize = documents.size();
		for(int i = 0;i<nSize;i++)
		{
			Document document =(Document)documents.getAt(i);
			if(isEnableInterrupt()) return;
			if(document == null) continue;
			// Documents on whose channel the user lacks right 32 are counted as no-right and are
			// neither synced nor saved.
			if(!AuthServer.hasRight(m_oLoginUser,document.getChannel(),32))
			{
				nNoRightCount ++;
				m_oParams.put(NORIGHTCOUNT,new Integer(nNoRightCount));
				continue;
			}
			int docId = document.getId();
			MetaViewData metaViewData  = MetaViewData.findById(docId);
			// A failure in the rule sync is appended to the shared error text and logged. The
			// document is still saved and counted as handled.
			try
			{
				metaViewData.synDocumentFieldValueWithRule(document);
			}
			catch (Exception e)
			{
				sErrorInfo.append("同步文档["+document.getTitle()+"]时出错，文档id为["+docId+"] \r\n");
				logger.error("同步文档["+document.getTitle()+"]时出错，文档id为["+docId+"] \r\n");
				m_oParams.put(ERRORINFO,sErrorInfo);
			}			

			// Before saving, the status and publish time of each channel-document record for this
			// document with CHNLID above 0 are recorded, keyed by record id as a string.
			WCMFilter oFilter =new WCMFilter("", "DOCID=? and CHNLID>?", "", "RECID,DOCSTATUS,DocPubTime");			
			oFilter.addSearchValues(docId);
			oFilter.addSearchValues(0);
			ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(m_oLoginUser, oFilter);
			Map statusMap = new HashMap();
			int innerJSize = chnlDocs.size();
			for(int j=0;j<innerJSize;j++)
			{ 
				ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(j);
				if(chnlDoc == null) continue;
				List arrayList = new ArrayList();
				arrayList.add(new Integer(chnlDoc.getStatusId()));
				arrayList.add(chnlDoc.getDocPubTime());
				statusMap.put(chnlDoc.getId()+"",arrayList);
			}
			
			//保证同步后的文档版本状态不变
			int nOldDocStatus = document.getStatusId();
			CMyDateTime docPubTime = document.getPubTime(); 
			// Saving may change statuses, so the values captured above are written back
			// afterwards.
			getDocumentMgr().save(document);
			
			for(Iterator iter=statusMap.entrySet().iterator(); iter.hasNext(); ){
			    Map.Entry mapObj = (Map.Entry)iter.next();
			    int nObjId = Integer.parseInt((String)mapObj.getKey());
			    List arrayList =(List)mapObj.getValue();
			    Integer oOldStatusId = (Integer)arrayList.get(0);
			    int nOldStatusId = oOldStatusId.intValue();
			    CMyDateTime sOldPubTime = (CMyDateTime)arrayList.get(1);
		    	ChnlDoc currChnlDoc = ChnlDoc.findById(nObjId);
		    	//判断当前的状态不等于同步前的状态 
		    	if(currChnlDoc.getStatusId() != nOldStatusId)
		    	{
		    		String sUpdateChnlDocStatusSql = "UPDATE WCMCHNLDOC SET DOCSTATUS=?,DOCPUBTIME=? WHERE RECID=?";
					Object[] oParamObject = new Object[]
					{ oOldStatusId, sOldPubTime, new Integer(nObjId)};
					DBManager.getDBManager().sqlExecuteUpdate(new String[]
					{ sUpdateChnlDocStatusSql }, oParamObject);
		    	}
			}
			// The document row is always rewritten with its pre-save status and publish time.
			String sUpdateChnlDocStatusSql = "UPDATE WCMDocument SET DOCSTATUS=?,DOCPUBTIME=? WHERE DOCID=?";
			Object[] oParamObject = new Object[]
				{ new Integer(nOldDocStatus),docPubTime, new Integer(docId)};
			DBManager.getDBManager().sqlExecuteUpdate(new String[]
					{ sUpdateChnlDocStatusSql }, oParamObject);	
			
			nHandledCount ++;
			m_oParams.put(HANDLEDCOUNT,new Integer(nHandledCount));
		}

		// Child recursion only happens when containchildren is true, and it reaches every depth
		// because each child call repeats this step.
		if (getContainChildren())
		{
			List oChildren = _channel.getChildren(m_oLoginUser);
			int length = oChildren.size();
			for (int i=0; i<length;i++)
			{
				synChnlDocs((Channel)oChildren.get(i));
			}
		}
	}

	private void setWebsites(WebSites _websites)
	{
		this.m_oParamMap.put("websites", _websites);
	}

	private WebSites getWebsites()
	{
		WebSites websites = (WebSites) m_oParamMap.get("websites");
		return websites;
	}
	
	private void setContainChildren(boolean bContainChildren)
	{
		// Stored as a string and parsed back; parseBoolean of a missing value gives false.
		this.m_oParamMap.put("containchildren", String.valueOf(bContainChildren));
	}
	
	private boolean getContainChildren()
	{
		String sContainChildren = (String) m_oParamMap.get("containchildren");
		return Boolean.parseBoolean(sContainChildren);
	}

	private void setChannels(Channels _chls)
	{
		this.m_oParamMap.put("channels", _chls);
	}

	private Channels getChannels()
	{
		Channels _chls = (Channels) m_oParamMap.get("channels");
		return _chls;
	}
	
	
	private void setMetaviews(MetaViews _mataviews)
	{
		this.m_oParamMap.put("metaviews", _mataviews);
	}
	private MetaViews getMetaviews()
	{
		MetaViews websites = (MetaViews) m_oParamMap.get("metaviews");
		return websites;
	}
	
	/**
	 * Each call fetches the manager from DreamFactory by id.
	 */
	private ChannelMgr getChannelMgr()
	{
		return (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
	}
	private DocumentMgr getDocumentMgr()
	{
		return (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	}
	private IMetaViewEmployerMgr getMetaViewEmployerMgr()
	{
		return (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}
	
	/**
	 * Fills every progress key with its starting value, assigns the map to m_oParams and returns
	 * it.
	 */
	private Map initParamsMap(){
		m_oParams = new HashMap();
		m_oParams.put(ENABLEINTERRUPT,new Boolean(false));
		m_oParams.put(RUNNINGFLAG,new Boolean(false));
		m_oParams.put(HANDLEDCOUNT,new Integer(0));
		m_oParams.put(NORIGHTCOUNT,new Integer(0));
		m_oParams.put(HANDINGCHANNEL,new String(""));
		m_oParams.put(ERRORINFO,new StringBuffer(""));
		
		return m_oParams;
	}
}
