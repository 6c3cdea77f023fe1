/*
 * Keeps one shared object holding TRS server settings and opens a new TRSConnection directly on
 * every getConnection call, with no pool and no retry. getOuterKMTRSServer overwrites the static
 * settings on each call, so every later connection goes to the most recently given server, for all
 * holders of the instance.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.eprobiti.trs.TRSConnection;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import org.apache.log4j.Logger;

/**
 * 应用TRS服务的类<br>
 * 该类直接建立到TRS(TRSServer)的连接
 */
public class OuterKMTRSServer extends BaseServer
{
	private static Logger logger = Logger.getLogger(OuterKMTRSServer.class);	
	private static OuterKMTRSServer m_oTRSServer = null;
	// 连接池对象
	protected static TRSConnectionPool connPool = null;
	
	/**
	 * When true, which is the default, getConnection prints the target server, the port and
	 * progress messages to standard output.
	 */
	public boolean IS_DEBUG = true;
	
	// TRS服务器名字
	private static String m_sServer = "";
	// TRS服务器端口
	private static String m_sServerPort = "";
	// TRS服务器用户名
	private static String m_sUserName = "";
	// TRS服务器密码
	private static String m_sPassWord = "";

	
	public static OuterKMTRSServer getOuterKMTRSServer(String m_sServer
							, String m_sServerPort
							, String m_sUserName
							, String m_sPassWord)
	{
		OuterKMTRSServer.m_sServer = m_sServer;
		OuterKMTRSServer.m_sServerPort = m_sServerPort;
		OuterKMTRSServer.m_sUserName = m_sUserName;
		OuterKMTRSServer.m_sPassWord = m_sPassWord;
		if(m_oTRSServer == null) {
			m_oTRSServer = new OuterKMTRSServer();
		}	
		return m_oTRSServer;
	}
	  
	private OuterKMTRSServer()
	{
	}
	
	protected void doShutdown() {
	}

	/**
	 * Reports failure to start; nothing is prepared ahead, since getConnection connects on demand.
	 */
	protected boolean doStart() throws WCMException {
		return false;
	}
	
	/**
	 * Closes the connection, so callers must not use it afterwards.
	 */
	public void freeConnection(TRSConnection connection) {
		connection.close();
		connection=null;
	}
	
	  /**
	   * Connects with whatever static settings are current at the time of the call. When
	   * connecting fails, it logs the server and port and returns null instead of throwing; the
	   * messages reuse TRSConnectionPool's keys.
	   */
	  public TRSConnection getConnection()
			    throws WCMException
			  {
					TRSConnection conn = null;
					try {
						if(IS_DEBUG){
							System.out.println(CMyDateTime.now() + I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label8", "：正在连接TRSServer........(TRSConnectionPool.makeNewConnection)"));
				            System.out.println("m_sServer:" + m_sServer);
				            System.out.println("m_sServerPort:" + m_sServerPort);
				        }
				        conn = new TRSConnection();
				        conn.connect(m_sServer, m_sServerPort, m_sUserName
				                , m_sPassWord);
				        conn.setAutoExtend("", "", "", 1);
						if(IS_DEBUG) {
							System.out.println(CMyDateTime.now() + I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label9", "：连接TRSServer完成！(TRSConnectionPool.makeNewConnection)"));
						}						
					} catch (Exception e) {
						logger.error(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label10", "建立TRS连接[") 
								+ m_sServer + ":" + m_sServerPort +I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label11", "]失败！"), e);
						return null;
					}
					
					return conn;
				}
}
