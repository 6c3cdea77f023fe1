/*
 * Runs the cluster service. On start it builds a cluster context from configuration, registers a
 * TRSClusterExtensionImpl under a fixed GUID, publishes this member's service address, and
 * launches a replay thread. sendMsg broadcasts through the extension manager and can first persist
 * the payload as an ActionMessage. The Redo thread later reads that day's persisted messages from
 * other members and passes each one back through the extension. The shared field
 * m_oClusterContextImpl stays null when clustering is disabled, which turns sending into a no-op.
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
import com.calbedor.infra.cluster.ExtensionManager;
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
 * 集群服务：启动集群上下文并收发集群消息。
 *
 */
public class TRSWCMClusterServer extends BaseServer {
	private static Logger logger = Logger.getLogger( TRSWCMClusterServer.class);
	/**
	 * Used both as the extension ID at registration and as the target ID in sendToCluster, so
	 * sending and receiving meet on the same extension.
	 */
	private static final String GUID_TRSWCM_CLUSTER = "TRSWCMClustorEx1.0";

	private ClusterContextImpl m_oClusterContextImpl = null;

	/**
	 * 默认构造函数。
	 *
	 */
	public TRSWCMClusterServer() {
		// Holding the class lock keeps two instances from starting at the same time.
		synchronized (TRSWCMClusterServer.class) {
			startup();
		}
	}

	/**
	 * 服务停止时关闭集群上下文。
	 *
	 */
	@Override
	protected void doShutdown() {
		if (m_oClusterContextImpl == null)
			return;
		m_oClusterContextImpl.close();
		m_oClusterContextImpl = null;
	}

	/**
	 * 服务启动时初始化并启动集群上下文。
	 *
	 * @return 成功返回 true，否则抛出异常。
	 *
	 * @exception WCMException
	 */
	@Override
	protected boolean doStart() throws WCMException {
		// A repeat call after a successful start returns at once, without building a second
		// context.
		if (this.m_oClusterContextImpl != null)
			return true;

		ClusterConfig ccfg = ClusterConfigHelper.getConfig();
		// Returning true here leaves the context null, so later sendMsg calls only log at debug
		// level.
		if (!ccfg.isEnabled()) {
			if ( logger.isDebugEnabled()) {
				logger.debug("Not a cluster member.");
			}
			return true;
		}
		ClusterContextImpl impl = new ClusterContextImpl();
		impl.setConfig(ccfg);

		ExtensionManager extmgr = impl.getExtensionManager();

		Extension extension = new TRSClusterExtensionImpl( GUID_TRSWCM_CLUSTER);
		extmgr.addExtension(extension);

		impl.start();

		setAfterStarted(impl);

		this.m_oClusterContextImpl = impl;

		// The replay thread starts only after the field is assigned, because it reads the context
		// through getContext.
		new Redo().start();

		return true;
	}

	private void setAfterStarted( ClusterContextImpl _impl){
		Member current = _impl.getMemberManager().member();
		_impl.getMemberManager().addListener( new MemberShipNotifier(current));
		MemberInfo extra = new MemberInfo();
		InputStream is = null;
		Properties props = new Properties();
		try {
			is = this.getClass().getResourceAsStream("/trswcmcluster.properties");
			// A missing resource gives a null stream, which makes load throw; the catch below logs
			// a warning, and the member gets no MemberInfo attribute.
			props.load(is);
			String sHost = props.getProperty("cluster.extra.serviceAddress");
			if(CMyString.isEmpty(sHost)){
				logger.warn("cluster.extra.serviceAddress has not config properly!");
				sHost = current.getTCPAddress().getHostAddress();
			}
			extra.setHost( sHost);
			String sPort = props.getProperty("cluster.extra.servicePort", "8080");
			extra.setPort(Integer.parseInt(sPort));
			String sCheckURL = props.getProperty("cluster.extra.serviceCheckURL");
			extra.setCheckURL( sCheckURL);

			current.setAttribute( "cluster.extra.MemberInfo", extra);
			ClusterWatchDog watchdog = new ClusterWatchDog( current.getTCPAddress().getHostAddress());
			watchdog.barkOnStarted( extra.getPort());
		} catch (Exception e) {
			logger.warn("init member extra attributes failed.",e);
		}
		finally{
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {}
			}
			props.clear();
		}
		
		// This is registered after the finally block, so the master-token listener is added even
		// when reading the extra attributes failed.
		_impl.getTokenManager().addListener( "cluster.token.MasterNode", new MasterTokenListener());
	}

	/**
	 * 发送集群消息。
	 *
	 * @param _args 消息内容
	 */
	public void sendMsg(Serializable _args) {
		if ( m_oClusterContextImpl == null 
				|| !m_oClusterContextImpl.getConfig().isEnabled()) {
			if ( logger.isDebugEnabled()) {
				logger.debug("Not a cluster member.");
			}
			return;
		}
		m_oClusterContextImpl.getExtensionManager().sendToCluster(
				GUID_TRSWCM_CLUSTER, _args);
	}

	/**
	 * 发送集群消息。
	 *
	 * @param _args 消息内容
	 * @param _bPersistentMsg 是否先将消息保存下来
	 */
	public void sendMsg(Serializable _args, boolean _bPersistentMsg) {
		if(_bPersistentMsg && m_oClusterContextImpl != null){
			// This branch runs only while a context exists, as sendMsg(Serializable) requires.
			Member member = m_oClusterContextImpl.getMemberManager().member();
			try {
				String sMsg = serializeMessage( _args);
				ActionMessage ain = new ActionMessage();
				ain.setBody(sMsg);
				// The body's hash is stored so that the replay can skip repeated copies of the
				// same message.
				ain.setHashValue(sMsg.hashCode());
				ain.setSourceGUID(member._guid());
				ain.save();
			} catch (Exception _e) {
				// A persistence failure is only logged; the message is still broadcast below.
				logger.error("Failed to persistent the message.", _e);
			}
		}
		sendMsg(_args);
	}

	public ClusterContext getContext() {
		return m_oClusterContextImpl;
	}

	public String getGUID() {
		return TRSWCMClusterServer.GUID_TRSWCM_CLUSTER;
	}

	public static String serializeMessage(Serializable _args) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		StreamWriter writer = new FilterStreamWriter(baos);
		writer.write_object(_args);
		// ISO-8859-1 maps each byte to exactly one character, so getBytes with the same charset in
		// deserializeMessage restores the original bytes.
		String sMsg = baos.toString("ISO-8859-1");
		return sMsg;
	}

	public static Object deserializeMessage(String _sBody) {
		ByteArrayInputStream bains = null;
		StreamReader reader = null;
		try {
			bains = new ByteArrayInputStream(_sBody
				.getBytes("ISO-8859-1"));
			reader = new FilterStreamReader(bains);
			Object oMsg = reader.read_object();
			return oMsg; 
		} catch (Exception _e) {
			logger.warn("Failed to deserialize cluster message.", _e);
			// Returning null lets the replay loop skip an unreadable body instead of stopping.
			return null;
		}
	}
	
	private class Redo extends Thread{
		private static final int HALF_MINUTE = 30000;

		public Redo(){
			super("ClusterActionMsgRedo");
		}

		@Override
		public void run() {
			try {
				Thread.sleep(HALF_MINUTE);
			} catch (Exception _e) {
			}

			try {
				// Selects messages whose MSGDATE equals today's date in yyyyMMdd form, lowest ID
				// first.
				WCMFilter filter = new WCMFilter("", "MSGDATE=?", "XWCMCLUSTERACTIONMSGID asc");
				filter.addSearchValues(CMyDateTime.now().toString("yyyyMMdd"));

				ActionMessages imsgs = new ActionMessages();
				imsgs.open(filter);

				ClusterContext ctx = getContext();
				Extension extentsion = ctx.getExtensionManager().getExtension(GUID_TRSWCM_CLUSTER);
				MemberManager memberManager = ctx.getMemberManager();
				Member current = memberManager.member();
				String sGuid = current._guid();

				HashSet msghashSet = new HashSet();
				int nMsgSize = imsgs.size();
				for(int i=0; i<nMsgSize; i++){
					ActionMessage imsg = (ActionMessage) imsgs.getAt(i);
					if(imsg == null) continue;

					// Messages that this member persisted itself are skipped.
					if(sGuid.equals(imsg.getSourceGUID())){
						continue;
					}
					// Duplicates are detected by hash value alone. The hash is recorded only after
					// the dispatch call returns, so a body that failed to deserialize does not
					// block a later copy with the same hash.
					if(msghashSet.contains(String.valueOf(imsg.getHashValue()))){
						continue;
					}

					Object oMsg = deserializeMessage( imsg.getBody());
					if(oMsg == null) continue;

					Member caller = memberManager.find(imsg.getSourceGUID());
					if(caller == null){
						// A sender that the member manager no longer knows is reported as the
						// current member.
						caller = current;
					}
					extentsion.callByCluster(oMsg, caller);

					msghashSet.add(String.valueOf(imsg.getHashValue()));
				}
				msghashSet.clear();
				imsgs.clear();
			} catch (Exception _e) {
				// Any exception ends the replay for the remaining messages, and this thread runs
				// only once.
				logger.warn("Failed to redo the message.", _e);
			}
		}
	}
}
