/*
 * On server start, launches Lucene index synchronisation through the IndexMgr object from
 * DreamFactory, but only when the TRS_SEARCHER system setting equals SearchByLuceneService,
 * ignoring case and surrounding spaces. If the setting cannot be read, the value stays empty and
 * nothing is started. Startup always reports success, and shutdown does nothing.
 */
package com.calbedor.index;

import com.calbedor.DreamFactory;
import com.calbedor.index.domain.IndexMrg;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import org.apache.log4j.Logger;

public class IndexServer extends BaseServer {
	
	private static Logger s_logger = Logger.getLogger(IndexServer.class);

	@Override
	protected boolean doStart() throws WCMException {
		String strSearchService = "";
		try {
			strSearchService = ConfigServer.getServer().getSysConfigValue(
					"TRS_SEARCHER", "SearchBySqlService");
		}catch (WCMException e) {
			s_logger.error("获取系统配置项TRS_SEARCHER出现异常",e);
		}
		if (!"SearchByLuceneService".equalsIgnoreCase(strSearchService.trim())) {
			return true;
		}
		IndexMrg mrg = (IndexMrg)DreamFactory.createObjectById("IndexMgr");
		 s_logger.info("Lucene同步服务启动");
		 mrg.updateSetIndex();
		 return true;
	}

	@Override
	protected void doShutdown() {
	}

}
