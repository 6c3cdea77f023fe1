/*
 * Runs after a document save and issues one SQL update on WCMChnlDoc for the ObjectId and
 * ChannelId in the context. Rows with MODAL 3 and DocStatus 10 get DocStatus 1027 and an empty
 * DocPubTime.
 */
package com.calbedor.ajaxservice.listener;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

public class DocumentSaveServiceListerner implements IServiceListener {

	/**
	@param methodContext 接口所有的参数封装类
	 */
	@Override
	public void afterServiceExecuted(ServiceListenerConfig listenerConfig,
			MethodContext methodContext, Object serviceResult) {
		int nDocId = methodContext.getValue("ObjectId", 0);
		int nChannelId = methodContext.getValue("ChannelId", 0);
		// Concatenating the Java null yields the text DocPubTime=null, which SQL reads as NULL;
		// missing ids default to 0.
		String sUpdateChnlDocSql = "UPDATE WCMChnlDoc"
				+ " SET DocStatus=" + 1027 
				+ ",DocPubTime="+null
				+ " WHERE DocId=" + nDocId 
				+ " AND CHNLID="+nChannelId
				+ " AND MODAL="+3
				+ " AND DocStatus="+10;
		try {
			DBManager.getDBManager().sqlExecuteUpdate(sUpdateChnlDocSql);
		} catch (WCMException e) {
			// Failures are printed only, so the service result the caller sees is unchanged.
			e.printStackTrace();
		}
	}

}
