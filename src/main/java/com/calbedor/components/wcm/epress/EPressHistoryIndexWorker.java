/*
 * Scheduled job that regenerates history outline pages for each channel id listed in EPressConf,
 * using a begin date moved back from now. A failure on one channel is logged and does not stop the
 * others.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.job.BaseScheduleWorker;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class EPressHistoryIndexWorker extends BaseScheduleWorker {
	private static Logger logger = Logger
			.getLogger(EPressHistoryIndexWorker.class);

	@Override
	public void execute() throws WCMException {
		EPressConf conf = EPressConf.instance();
		Iterator itr = conf.itrEPressChnlIds();
		String channel_id = null;
		Channel chnl = null;
		EPressHistoryGenerator epg = null;
		CMyDateTime begindate = CMyDateTime.now();
		try{
		// one month back
		begindate = begindate.dateAdd(3,-1);
		}catch(Exception e){}
		while (itr.hasNext()) {
			channel_id = (String) itr.next();
			try {
				// Ids that do not resolve are skipped; ids that do not parse end up in the catch
				// below.
				chnl = Channel.findById(Integer.parseInt(channel_id));
				if (chnl != null) {
					epg = new EPressHistoryGenerator(chnl);
					 
					epg.generate(begindate);
				}
			} catch (Exception e) {
				logger.fatal("pub history fail", e);
			}
		}
	}

}
