/*
 * Runs every configured update commander once per application root when the server starts. doStart
 * first looks for the marker file "update.info" under DIR_APPROOT. If the marker exists, it logs
 * the recorded time and does nothing else. Otherwise it runs each UpdateCommanderConfig from
 * XMLConfigServer in list order and then writes the current time into the marker. doShutdown has
 * nothing to release.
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
 * 继承于BaseServer
 * 
 */
public class UpdateServer extends BaseServer {

	// log4j日志记录者
	private static Logger s_logger = Logger.getLogger(UpdateServer.class);

	/**
	 * The file name is appended straight to DIR_APPROOT, and no separator is added here.
	 */
	private static String FILE_UPDATE_LOG = ConfigConstants.DIR_APPROOT
			+ "update.info";
	
	static {
		s_logger.info("file:" + FILE_UPDATE_LOG);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.infra.BaseServer#doShutdown()
	 */
	protected void doShutdown() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.infra.BaseServer#doStart()
	 */
	protected boolean doStart() {
		String sUpdateLogFile = FILE_UPDATE_LOG;
		// The marker file's existence is the only guard against rerunning updates. Deleting it
		// makes the next start run all commanders again.
		if (CMyFile.fileExists(sUpdateLogFile)) {
			try {
				s_logger
						.info(I18NMessage.get(UpdateServer.class, "UpdateServer.label1", "已经于[")
								+ CMyFile.readFile(sUpdateLogFile)
								+ I18NMessage.get(UpdateServer.class, "UpdateServer.label2", "]升级过系统！"));
			} catch (CMyException e) {
			}
			// Returns true even when the marker cannot be read; the read error is ignored.
			return true;
		}

		// 读取配置
		List configs = XMLConfigServer.getInstance().getConfigObjects(
				UpdateCommanderConfig.class);
		// A null list counts as nothing to run, and the marker is not written in that case.
		if (configs == null)
			return true;
		UpdateCommanderConfig config;
		IUpdateCommander commander;
		int nSize = configs.size();
		// 执行所有升级指令
		for (int i = 0; i < nSize; i++) {
			config = (UpdateCommanderConfig) configs.get(i);
			if (config != null) {
				commander = config.getCommander();
				// Any exception escaping doUpdate leaves doStart before the marker is written, so
				// the next start runs every commander again from the first one.
				commander.doUpdate();
				s_logger.info("[" + config.getName()
						+ I18NMessage.get(UpdateServer.class, "UpdateServer.label3", "]执行成功!"));
			}
		}

		try {
			// A failed write is only logged, and the next start will repeat all updates.
			CMyFile.writeFile(sUpdateLogFile, CMyDateTime.now().toString());
		} catch (Exception e) {
			s_logger.error(I18NMessage.get(UpdateServer.class, "UpdateServer.label4", "记录升级信息失败！"), e);
		}
		return true;
	}

}
