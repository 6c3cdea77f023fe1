/*
 * Receives messages from other cluster members and hands them to a message center, which is
 * created on first use together with retry settings read from system configuration. Each call runs
 * under the system user's context and tries up to the configured number of times, sleeping between
 * failed attempts when the interval is positive. It always returns null. Messages are dispatched
 * by runtime type: an int array, a String array of content plus parameters, an Object array
 * carrying an object event with properties, or a three-element "FILE.UPD" file message. Malformed
 * messages are logged and counted as handled, so only exceptions lead to a retry.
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
 * Extension如何与具体产品提供的集群处理类绑定
 */
public class TRSClusterExtensionImpl implements Extension {
    private static Logger logger = Logger.getLogger(TRSClusterExtensionImpl.class);
    private String m_sExtensionId = null;
    private IClusterMsgCenter m_oWCMClusterMsgCenter = null;
    /**
     * These stay at 5 attempts and no wait until configuration is first read; after that the
     * configured values, or their defaults of 5 and 300, apply.
     */
    private int m_nRetryTimes = 5;
    private int m_nRetryInterval = 0;
    
    public TRSClusterExtensionImpl(String _sExtensionId){
        m_sExtensionId = _sExtensionId;
    }
    
    @Override
    public Object callByCluster(Object args, Member caller) {
        return callByClusterWithRetry(args, caller);
    }

    private Object callByClusterWithRetry( Object args,Member caller) {
        if(m_oWCMClusterMsgCenter==null)
        {
        	m_oWCMClusterMsgCenter = (IClusterMsgCenter)DreamFactory.createObjectById("IClusterMsgCenter");
        	
        	ConfigServer conf = ConfigServer.getServer();
        	try {
        		//接受失败重试的次数
        		m_nRetryTimes = Integer.parseInt(conf.getSysConfigValue("cluster.retrytimes", "5"));
			} catch (Exception e) {
			}
        	try {
        		//两次重试之间等待的时间
				m_nRetryInterval = Integer.parseInt(conf.getSysConfigValue("cluster.retryinterval", "300"));
			} catch (Exception e) {
			}
        }
        // While the message center is not started, the message is dropped without retry and no
        // context is set up.
        if (!m_oWCMClusterMsgCenter.isStarted()) {
            return null;
        }
        ContextHelper.initContext(User.getSystem());
        //处理失败时按配置的次数重试
        boolean ok = false; 
        // The interval is passed to Thread.sleep, so it is in milliseconds.
        boolean waitSomeMills = (m_nRetryInterval>0);
        try {
	        // With 3 retries configured, attempts 1, 2 and 3 run, stopping at the first success.
	        // If retry times is zero or negative, nothing is processed.
	        for (int retry=1; retry<=m_nRetryTimes && !ok; retry++) {
	            ok = callByCluster0(args,caller, retry);
	            //给数据同步一些时间
	            if (waitSomeMills && !ok) {
	                try{ Thread.sleep(m_nRetryInterval); }catch(Exception ex){}
	            }
	        }
        } finally {
        	ContextHelper.clear();
        }
        return null;
    }
    private boolean callByCluster0(Object args, Member caller, int nthretry ) {
        try {
            //args类型: int[]
            if(args instanceof int[]) {
                int[] pArgs = (int[]) (int[]) args;
                if (pArgs.length < 3) {
                    logger.error("The message that the cluster[" + caller + "] sended"
                            + " is valid!"
                            + "The length of int array is small!"
                            + "Need: 3,actal: " + pArgs.length + ".");
                    // Returning true marks the message as handled, so a malformed message is never
                    // retried.
                    return true;
                }
                m_oWCMClusterMsgCenter.receive(pArgs[0], pArgs[1], pArgs[2]);
                return true;
            }
            
            //args类型: String[]
            if(args instanceof String[]) {
                String[] pArgs = (String[]) (String[]) args;
                if (pArgs.length < 2) {
                    logger.error("The message that the cluster[" + caller + "] sended"
                            + " is valid!"
                            + "The length of int array is small!"
                            + "Need: 2,actal: " + pArgs.length + ".");
                    return true;
                }
                String sContent = pArgs[0];
                // For example, ["c","p1","p2"] becomes content "c" and parameters ["p1","p2"].
                String[] pParameters = new String[pArgs.length - 1];
                System.arraycopy(pArgs, 1, pParameters, 0, pParameters.length);
                m_oWCMClusterMsgCenter.receive(sContent, pParameters);
                return true;
            }
            
            //args类型: Object[]
            if(!(args instanceof Object[])) {
                logger.error("The message that the cluster[" + caller + "] sended"
                             + " is valid!"
                             + "Unkown the type of message!");
                return true;
            }
            
            Object[] pArgs = (Object[]) (Object[]) args;
            if (pArgs.length >= 4) {
                // A wrong element type throws ClassCastException, which the catch treats as a
                // failed attempt, so it is retried.
                int nObjType = ((Integer) pArgs[0]).intValue();
                int nObjId = ((Integer) pArgs[1]).intValue();
                int nEventType = ((Integer) pArgs[2]).intValue();
                Hashtable hProperties = (Hashtable) pArgs[3];
                m_oWCMClusterMsgCenter.receive(nObjType, nObjId, nEventType, hProperties);
                return true;
            }
            // The whole three-element array, including the "FILE.UPD" marker, is passed to the
            // file processor.
            if(pArgs.length == 3 && "FILE.UPD".equals(pArgs[0])){//"FILE.UPD"文件更新消息
		        FileMsgProcessor.receive(pArgs);	        		            
		        return true;
            }
            logger.error("The message that the cluster[" + caller + "] sended"
                    + " is valid!"
                    + "The length of int array is small!"
                    + "Need: 4,actal: " + pArgs.length + ".");
            return true;
        } catch (Exception ex) {
            // Only the last failed attempt is always logged as an error; earlier failures are
            // logged only when debug is enabled.
            if (nthretry == m_nRetryTimes ) { //只有最后一次失败总是报警，其他仅在debug开启时打印
                logger.error("Failed to process the msg from " + caller, ex);
            } else {
                if ( logger.isDebugEnabled() )
                    logger.error( ((Integer)nthretry)+ " try process the msg from " + caller, ex);
            }
        }
        return false;
    }
    
    public String getExtensionId() {
        return m_sExtensionId;
    }
}
