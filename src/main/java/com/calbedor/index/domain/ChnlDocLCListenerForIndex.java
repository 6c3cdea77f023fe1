/*
 * Listens for add, modify and delete events and, only when the searcher setting selects the Lucene
 * service, hands each event to IndexUtil.makeIndexForListener on a new background thread with the
 * matching operation code. The event methods return at once; indexing failures are only printed.
 */
package com.calbedor.index.domain;

import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.index.util.IndexUtil;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;

import org.apache.log4j.Logger;

public class ChnlDocLCListenerForIndex implements IObjectLCListenerOnAdd,
		IObjectLCListenerOnModify, IObjectLCListenerOnDel{
	private static Logger logger = Logger
			.getLogger(ChnlDocLCListenerForIndex.class);
	
	@SuppressWarnings("deprecation")
	public boolean needSychroIndex() {
		// Stays empty if the config read throws, so the check below yields false.
		String searchService = "" ;
		try {
			// "SearchBySqlService" is the default value; the comparison below trims and ignores
			// case.
			searchService = ConfigServer.getServer().getSysConfigValue("TRS_SEARCHER", "SearchBySqlService");
		} catch (WCMException e) {
			logger.error("获取系统配置项TRS_SEARCHER出现异常",e);
		}
		if (!"SearchByLuceneService".equalsIgnoreCase(searchService.trim())) {
			return false;
		}
		return true;
	}

	/**
	 * 建立索引用
	 */
	@Override
	public void notifyOnAddObj(BaseObj baseobj) {
		if(!this.needSychroIndex()){
			return;
		}
		// One thread per event, so the order in which events for the same object reach the index
		// is not fixed.
		new Thread(new IndexRunnable(baseobj, IndexUtil.INDEX_ADD)).start();
	}

	@Override
	public void notifyOnModifyObj(BaseObj baseobj, int nEventType) throws WCMException {
		if(!this.needSychroIndex()){
			return;
		}
		// Any object that is not a ChnlDoc makes this cast throw ClassCastException.
		ChnlDoc chnldoc = (ChnlDoc) baseobj;
		new Thread(new IndexRunnable(chnldoc, IndexUtil.INDEX_UPD)).start();
	}

	/**
	 * 删除索引用
	 */
	@Override
	public void notifyOnDelObj(BaseObj baseobj, int nEventType) throws WCMException {
		if(!this.needSychroIndex()){
			return;
		}			
		new Thread(new IndexRunnable(baseobj, IndexUtil.INDEX_DEL)).start();
	}
	
	private class IndexRunnable implements Runnable{
		private BaseObj obj;
		private int operType;
		
		public IndexRunnable(BaseObj obj, int operType){
			this.obj = obj;
			this.operType = operType;
		}

		@Override
		public void run() {
			try {
				// WCMException is printed and not rethrown, since run cannot throw checked
				// exceptions.
				IndexUtil.makeIndexForListener(obj,null,operType);
			} catch (WCMException e) {
				e.printStackTrace();
			}
		}
	}

}
