/*
 * Holds this server's cluster context and sends messages through its extension, which is
 * registered under a fixed GUID. When `doStart` runs, it reads the cluster configuration and
 * returns without a context if the cluster is disabled. Otherwise it adds the extension, starts
 * the context, attaches member info and the listeners, and starts a `Redo` thread. That thread
 * replays today's stored messages from other members. `sendMsg` drops the message whenever there
 * is no context. Its persistent form first stores the message, serialized to an ISO-8859-1 string,
 * so that `Redo` can replay it.
 */
package com.calbedor.cluster;

import com.calbedor.cluster.ext.wcm.ActionMessage;
import com.calbedor.cluster.ext.wcm.ActionMessages;
import com.calbedor.cluster.ext.wcm.ClusterWatchDog;
import com.calbedor.cluster.ext.wcm.MasterTokenListener;
import com.calbedor.cluster.ext.wcm.MemberInfo;
import com.calbedor.cluster.ext.wcm.MemberShipNotifier;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.Extension;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberManager;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.ClusterContextImpl;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.io.FilterStreamWriter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>Title: WCM集群服务器</p>
 * <p>Description: 负责集群的启动、关闭及集群消息的发送</p>
 */
public class TRSWCMClusterServer extends BaseServer
{
    private static Logger logger = Logger.getLogger(TRSWCMClusterServer.class);
    
    /**
     * GUID
     */
    private final static String GUID_TRSWCM_CLUSTER = "TRSWCMClustorEx1.0";
    
    /**
     * 集群上下文，主要用集群访问控制
     */
    private ClusterContextImpl m_oClusterContextImpl = null;
    
	/**
	 * 构造函数，启动集群服务的初始化过程，通过集群配置来作为开关。
	 */
    public TRSWCMClusterServer()
    {
		// The class lock keeps two constructions from running `startup` at the same time.
		synchronized(TRSWCMClusterServer.class)
		{
			startup();
		}
    }
   
   /**
    * 关闭集群
    *
    */
    protected void doShutdown()
    {
    	// Nulling the context after closing lets a later `doStart` start again, because `doStart`
    	// returns early while a context is held.
    	if(m_oClusterContextImpl==null)
    		return;

    	//集群关闭，依次是先关各服务，再关闭扩展，最后关闭成员管理
		m_oClusterContextImpl.close();
		m_oClusterContextImpl = null;
    }
   
	/**
	 * 启动集群
	 *
	 * @return 是否启动成功
	 * @throws WCMException
	 */
	protected boolean doStart() throws WCMException
	{

		//如果已经启动了，则不能重复启动
		if(m_oClusterContextImpl!=null)
			return true;
		
		//获取集群配置，如果发现未启用集群，则直接结束
		ClusterConfig config = ClusterConfigHelper.getConfig();
		// A disabled cluster still counts as a successful start, but no context is created, so
		// `sendMsg` and `getContext` see null.
		if(!config.isEnabled())
		{
			if(logger.isDebugEnabled())
				logger.debug("Not a cluster member.");
				
			//如果config输出为disabled的，那么直接认为集群启动成功
			return true;
		}

		//以下是集群启动部分
		ClusterContextImpl clusterContext = new ClusterContextImpl();
		clusterContext.setConfig(config);
		
		//先完成集群环境的初始化
		clusterContext.getExtensionManager().addExtension(
	    		  new TRSClusterExtensionImpl(GUID_TRSWCM_CLUSTER));
		//集群启动，依次是先启动成员管理，再启动扩展
		clusterContext.start();
		
		//集群完成启动后的成员管理
		setAfterStarted(clusterContext);
		
		// The context is published only after it has started and the member setup has run. `Redo`,
		// started next, reads it through `getContext`.
		m_oClusterContextImpl = clusterContext;

		//尝试恢复消息
		(new Redo()).start();
		
		return true;
	}
	
	/**
	 * 集群启动后，完成成员管理部分，注意在启动后才可以使用的部分要放在这里
	 * 
	 * @param clusterContext
	 */
	private void setAfterStarted(ClusterContextImpl clusterContext)
	{
		//初始化管理对象
		Member member = clusterContext.getMemberManager().member();
		// The membership listener is bound to the local member before the extra attributes are
		// set.
		clusterContext.getMemberManager().addListener(new MemberShipNotifier(member));

		//初始化Member附加属性
		MemberInfo memberInfo = new MemberInfo();
		//readmember properties
		Properties props = new Properties();
		InputStream input = null;
		
		try
		{
		    // If the resource is missing, `input` is null and `load` throws. The catch below then
		    // logs a warning and skips the member info and the watch dog, but the token listener
		    // is still registered.
		    input = (getClass()).getResourceAsStream("/trswcmcluster.properties");
			props.load(input);
			
			String address = props.getProperty("cluster.extra.serviceAddress");
			// An empty configured address falls back to the member's TCP host address.
			if (CMyString.isEmpty(address))
			{
				logger.warn("cluster.extra.serviceAddress has not config properly!");
				address = member.getTCPAddress().getHostAddress();
			}
			
			memberInfo.setHost(address);
			// The port defaults to 8080. A non-numeric value throws and ends up in the same
			// warning path.
			memberInfo.setPort(Integer.parseInt(props.getProperty("cluster.extra.servicePort",
					"8080")));
			memberInfo.setCheckURL(props
					.getProperty("cluster.extra.serviceCheckURL"));

			member.setAttribute("cluster.extra.MemberInfo", memberInfo);

			//启动Watch Dog
			ClusterWatchDog watchdog = new ClusterWatchDog(member.getTCPAddress().getHostAddress());
			watchdog.barkOnStarted(memberInfo.getPort());
		}
		catch (Exception e)
		{
			logger.warn("init member extra attributes failed.", e);
		} finally
		{
			if (input != null) 
				try{input.close();} catch (Exception ignore){}
			props.clear();
		}
		
		//这里注册Token的
		clusterContext.getTokenManager().addListener("cluster.token.MasterNode", new MasterTokenListener());
	}
    
    /**
     * 发送消息
     * @param message 消息
     */
    
    public void sendMsg(Serializable message)
    {
    	if (m_oClusterContextImpl == null ||
				!m_oClusterContextImpl.getConfig().isEnabled())
        {
            if(logger.isDebugEnabled())
                logger.debug("Not a cluster member.");
            
            return;
        }
		
		m_oClusterContextImpl.getExtensionManager().sendToCluster(
        		GUID_TRSWCM_CLUSTER, message);
    }
    
    /**
     * 发送集群消息，可选择是否存储消息到数据库
     * @param message 集群消息
     * @param persistent 是否存储消息到数据库，方便下次启动集群时补播消息。
     */
    public void sendMsg(Serializable message, boolean persistent)
    {
    	// A storage failure is only logged, and the message is still sent live below. Without a
    	// context, nothing is stored.
    	if(persistent && m_oClusterContextImpl != null)
    	{
    		Member member = m_oClusterContextImpl.getMemberManager().member();
    		try{
    			String strMsg = serializeMessage(message);
	    		ActionMessage aMsg = new ActionMessage();
	    		aMsg.setBody(strMsg);
	    		// `Redo` uses this hash of the serialized body to replay each distinct body only
	    		// once.
	    		aMsg.setHashValue(strMsg.hashCode());
	    		aMsg.setSourceGUID(member._guid());
	    		aMsg.save();
			} catch (Exception e) {
				logger.error("Failed to persistent the message.", e);
			}
    	}

    	sendMsg(message);
    }
    
    /* (non-Javadoc)
	 * @see com.calbedor.infra.BaseServer#getContext()
	 */
	public ClusterContext getContext()
	{
		return m_oClusterContextImpl;
	}
	
	public String getGUID()
	{
		return GUID_TRSWCM_CLUSTER;
	}
    
    /**
     * 串行化消息对象，以便存入DB并转移至集群成员。
     * @param message 消息对象
     * @return 串行化之后的字符串
     * @throws Exception
     */
    public static String serializeMessage(Serializable message) throws Exception
    {
    	// ISO-8859-1 maps each byte to exactly one character and back, so the string returns the
    	// serialized bytes unchanged when `deserializeMessage` converts it.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        StreamWriter writer = new FilterStreamWriter(baos);
        //发送消息实现串行化
        writer.write_object(message);
        //以字符串返回
        return baos.toString("ISO-8859-1");
    }
    
    /**
     * 反串行化消息对象为java对象。
     * @param strMsg 串行化之后的消息字符串
     * @return 消息对象
     */
    public static Object deserializeMessage(String strMsg)
    {
    	// Any failure gives null, which `Redo` treats as a message to skip.
    	Object message = null;
		try {
	    	ByteArrayInputStream bais = 
	    		new ByteArrayInputStream(strMsg.getBytes("ISO-8859-1"));
			StreamReader reader = new FilterStreamReader(bais);
			//反串行化
			message = reader.read_object();
		} catch (Exception e) {
			logger.warn("Failed to deserialize cluster message.", e);
		}

		return message;
    }
    
    /**
     * 不能保证消息一定能够送达集群中的所有成员，故由本类实现对ActionMessage消息中缺失的消息重复
     * 传递，新加入的集群成员将能够获取此前未获取的消息。
     * <p>
     * 此线程在集群成员启动的时候执行，开始30秒为缓冲时间，然后读取数据库中当天的消息，
     * 略过当前集群成员发出的消息，根据不同的哈希值，逐个处理所有消息。
     * </p>
     * 
     */
    private class Redo extends Thread
    {
    	/**
    	 * 30秒缓冲时间
    	 */
    	private final static int HALF_MINUTE = 30*1000;
    	
    	/**
    	 * 构造函数
    	 *
    	 */
    	public Redo()
    	{
    		super("ClusterActionMsgRedo");
    	}
    	
        /**
         * 执行并管理线程顺序
         */
        public void run()
        {
            //第一阶段缓冲
            try{sleep(HALF_MINUTE);} catch(Exception e){}
            
            try
        	{
            	// Only messages whose `MSGDATE` is today's yyyyMMdd date are read, in ascending id
            	// order, so they replay in the order they were stored.
            	WCMFilter filter = new WCMFilter("", "MSGDATE=?", "XWCMCLUSTERACTIONMSGID asc");
            	String strDate = CMyDateTime.now().toString("yyyyMMdd");
            	filter.addSearchValues(strDate);
            	ActionMessages aMsgs = new ActionMessages();
            	aMsgs.open(filter);

                ClusterContext clusterContext = getContext();
                Extension extension = clusterContext.getExtensionManager()
                        .getExtension(GUID_TRSWCM_CLUSTER);
            	MemberManager mgr = clusterContext.getMemberManager();
            	Member local = mgr.member();
            	String strLocalGUID = local._guid();
            	HashSet check = new HashSet();
            	for(int i=0, length=aMsgs.size(); i<length; i++)
            	{
            		ActionMessage aMsg = (ActionMessage)aMsgs.getAt(i);
            		// This skips messages sent by this member and bodies whose hash has already
            		// been replayed; two different bodies with the same hash count as one.
            		if(aMsg == null || 
            			strLocalGUID.equals(aMsg.getSourceGUID()) ||
            				check.contains(String.valueOf(aMsg.getHashValue())))
            			continue;
            		
            		Object message = deserializeMessage(aMsg.getBody());
            		if(message == null)
            			continue;
            		
            		// If the sending member is no longer known, the local member is passed as the
            		// source.
            		Member source = mgr.find(aMsg.getSourceGUID());
            		if(source == null)
            			source = local;
            		
            		// The stored message goes through the same extension call path as one received
            		// from the cluster, and only then is its hash recorded.
            		extension.callByCluster(message, source);
            		check.add(String.valueOf(aMsg.getHashValue()));
            	}

            	check.clear();
            	aMsgs.clear();
        	} catch (Exception e) {
        		logger.warn("Failed to redo the message.", e);
        	}
        }
    }
}
