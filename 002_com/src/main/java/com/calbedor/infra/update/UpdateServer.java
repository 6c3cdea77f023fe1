/*
 * Runs the configured update commanders once, using a log file under the application root as a
 * marker. When that file exists, the stored time is logged and nothing runs. Otherwise each
 * non-null UpdateCommanderConfig's commander runs in list order, and the current time is then
 * written to the file.
 */
package com.calbedor.infra.update;

import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 对象功能: 系统升级结束后的修正
 */
public class UpdateServer extends BaseServer 
{
	private static Logger s_logger = Logger.getLogger(UpdateServer.class);
	private static String FILE_UPDATE_LOG = ConfigConstants.DIR_APPROOT + "update.log";
	static {
		s_logger.info("file:" + FILE_UPDATE_LOG);
	}
	public UpdateServer()
	{
		super();
	}
	protected void doShutdown() {}

	protected boolean doStart() 
	{
		// 如果上次已经执行过本程序，则不再执行
		String sUpdateLogFile = FILE_UPDATE_LOG;
		// The marker file's existence alone decides the skip, so deleting it makes the commands
		// run again on the next start.
		if( CMyFile.fileExists(sUpdateLogFile))
		{
			try
			{
				s_logger.info(I18NMessage.get(UpdateServer.class,"UpdateServer.label1","已经于[") + CMyFile.readFile(sUpdateLogFile) + I18NMessage.get(UpdateServer.class,"UpdateServer.label2","]升级过系统！"));
			}
			catch( CMyException e)
			{}
			// The start counts as successful even when the marker text cannot be read; only the
			// log line is lost.
			return true;
		}
		
		List configs = XMLConfigServer.getInstance().getConfigObjects(UpdateCommanderConfig.class);
		if( configs == null)
			return true;
			
		int nSize = configs.size();
		for( int i = 0; i < nSize; i++)
		{
			UpdateCommanderConfig config = (UpdateCommanderConfig) configs.get(i);
			if( config != null)
			{
				config.getCommander().doUpdate();
				s_logger.info("[" + config.getName() + I18NMessage.get(UpdateServer.class,"UpdateServer.label3","]执行成功!"));
			}
		}
		try
		{
			// This runs only after the loop ends, so an exception leaving doUpdate leaves no
			// marker and every command runs again next time.
			CMyFile.writeFile(sUpdateLogFile,CMyDateTime.now().toString());
		}
		catch (Exception e)
		{
			s_logger.error(I18NMessage.get(UpdateServer.class,"UpdateServer.label4","记录升级信息失败！"), e);
		}
		
		return true;
	}
}
