/*
 * Receives messages from other cluster members, sends each to the message center according to its
 * payload shape, and retries when processing fails. callByCluster passes each message to
 * callByClusterWithRetry. On first use, that method looks up the message center and reads the
 * retry settings. It then calls callByCluster0 under a system-user context until that reports
 * success or the attempts run out. callByCluster0 returns false only when processing throws, so a
 * malformed message is logged once and never retried.
 */
package com.calbedor.cluster;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.cluster.Extension;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 集群扩展实现，接收并处理其它集群成员发来的消息。
 */
public class TRSClusterExtensionImpl implements Extension{

	private static Logger logger = Logger.getLogger( TRSClusterExtensionImpl.class);

	private String m_sExtensionId = null;

	private IClusterMsgCenter m_oWCMClusterMsgCenter = null;

	/**
	 * 重新发送次数
	 */
	private int m_nRetryTimes = 5;

	/**
	 * 重新发送间隔
	 */
	private int m_nRetryInterval = 0;


	/**
	 * Creates a new TRSClusterExtensionImpl object.
	 *
	 * @param _sExtensionId 扩展ID。
	 */
	public TRSClusterExtensionImpl( String _sExtensionId){
		m_sExtensionId = _sExtensionId;
	}

	/**
	 * 当本端点属于集群时，集群上其它端点通过连接通道发送消息到本端点时，本端点调用此方法。
	 *
	 * @param _oArgs 消息内容
	 * @param _oCaller 发送消息的集群成员
	 *
	 * @return 始终返回 null
	 */
	@Override
	public Object callByCluster( Object _oArgs, Member _oCaller){
		return callByClusterWithRetry(_oArgs, _oCaller);
	}

	private Object callByClusterWithRetry( Object _oArgs, Member _oCaller){
		if(m_oWCMClusterMsgCenter == null){
			// The lookup and the retry settings are read only once; a value that fails to parse
			// leaves the field's initial value, e.g. a non-numeric retry count keeps 5 and a bad
			// interval keeps 0.
			m_oWCMClusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
			ConfigServer cs = ConfigServer.getServer();
			try {
				m_nRetryTimes = Integer.parseInt(cs.getSysConfigValue("cluster.retrytimes", "5"));
			} catch (Exception _e) {
			}
			try {
				m_nRetryInterval = Integer.parseInt(cs.getSysConfigValue("cluster.retryinterval", "300"));
			} catch (Exception _e) {
			}
		}

		// A message that arrives before the center has started is dropped, not queued.
		if(!m_oWCMClusterMsgCenter.isStarted()){
			return null;
		}

		ContextHelper.initContext(User.getSystem());
		boolean bSucced = false;
		// The interval is in milliseconds: with the configured default of 300, each failed attempt
		// is followed by a 0.3 s pause, the last one included.
		boolean bSleepSomeMills = m_nRetryInterval>0;
		try {
			// With a retry count of 0 or less, the loop body never runs and the message is
			// discarded.
			for ( int i=1; i<=m_nRetryTimes && !bSucced; i++ ){
				bSucced = callByCluster0(_oArgs, _oCaller, i);
				if(bSleepSomeMills && !bSucced){
					try {
						Thread.sleep(m_nRetryInterval);
					} catch (Exception e) {}
				}
			}
		} finally{
			// Clearing in finally removes the system-user context from this thread even when an
			// attempt throws.
			ContextHelper.clear();
		}

		return null;
	}

	private boolean callByCluster0( Object _oArgs, Member _oCaller, int nthretry){
		try { 
			if ( _oArgs instanceof int[] ){
				int[] pArgs = (int[]) _oArgs;
				if ( pArgs.length < 3 ){
					logger.error( "The message that the cluster["+(_oCaller)+"] sended is valid!The length of int array is small!Need: "+ 3+",actal: "+ pArgs.length+".");
					return true;
				}
				m_oWCMClusterMsgCenter.receive( pArgs[0], pArgs[1], pArgs[2]);
			}else if ( _oArgs instanceof String[] ){
				String[] pArgs = (String[]) _oArgs;
				if ( pArgs.length < 2 ){
					logger.error( "The message that the cluster["+(_oCaller)+"] sended is valid!The length of int array is small!Need: "+ 2+",actal: "+ pArgs.length+".");
					return true;
				}
				String sContent = pArgs[0];
				// For example, {"a","b","c"} gives content "a" and parameters {"b","c"}.
				String[] pParameters = new String[pArgs.length-1];
				System.arraycopy(pArgs, 1, pParameters, 0, pParameters.length);
				m_oWCMClusterMsgCenter.receive( sContent, pParameters);
			}else if ( _oArgs instanceof Object[] ){
				Object[] pArgs = (Object[]) _oArgs;
				if ( pArgs.length >= 4 ){
					// An element of the wrong type throws ClassCastException, which counts as a
					// failure and is retried.
					int nObjType = ((Integer) pArgs[0]).intValue();
					int nObjId = ((Integer) pArgs[1]).intValue();
					int nEventType = ((Integer) pArgs[2]).intValue();
					Hashtable hProperties = (Hashtable) pArgs[3];
					m_oWCMClusterMsgCenter.receive( nObjType, nObjId, nEventType, hProperties);
				}else
				if ( pArgs.length == 3 && "FILE.UPD".equals(pArgs[0])){
					FileMsgProcessor.receive(pArgs);
				}else{
					logger.error( "The message that the cluster["+(_oCaller)+"] sended is valid!The length of int array is small!Need: "+ 4+",actal: "+ pArgs.length+".");
					return true;
				}
			}else{
				logger.error( "The message that the cluster["+(_oCaller)+"] sended is valid!Unkown the type of message!");
				return true;
			}
			return true;
		}catch(Exception _e){
			// Only the final failed attempt always logs; earlier attempts log only when debug is
			// enabled.
			if(nthretry == m_nRetryTimes){
				logger.error("Failed to process the msg from " + _oCaller,_e);
			}else{
				if(logger.isDebugEnabled()){
					logger.error(nthretry + " try process the msg from " + _oCaller,_e);
				}
			}
			return false; 
		}
	}

	/**
	 * 获取扩展ID
	 *
	 * @return 扩展ID。
	 */
	public String getExtensionId(){
		return m_sExtensionId;
	}

}
