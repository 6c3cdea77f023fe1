/*
 * After a save service runs, resets one channel-document row. It reads ObjectId and ChannelId from
 * the call context and issues a single SQL update that sets DocStatus to 1027 and clears
 * DocPubTime. The update only applies where MODAL is 3 and DocStatus is currently 10.
 */
package com.calbedor.ajaxservice.listener;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

/**
 * 监听文档保存操作，保存文档可能并不在当前表中
 */
public class DocumentSaveServiceListerner implements IServiceListener
{

	@Override
	public void afterServiceExecuted(ServiceListenerConfig pConfig, MethodContext pContext, Object pReturnInfo) 
	{
		// A missing ObjectId or ChannelId defaults to 0 and is still written into the WHERE
		// clause.
		int nObjectId=pContext.getValue("ObjectId", 0);
		int nChannelId=pContext.getValue("ChannelId",0);
		int nType=3;
		int version=10;
		StringBuilder sb=new StringBuilder();		
		sb.append("UPDATE WCMChnlDoc SET DocStatus=").append(1027);
		sb.append(",DocPubTime=");	
		sb.append("null");
		sb.append(" WHERE DocId=").append(nObjectId).append(" AND CHNLID=").append(nChannelId).append(" AND MODAL=").append(nType);
		// Because of the DocStatus=10 condition, rows in any other status are left alone, and a
		// second run changes nothing.
		sb.append(" AND DocStatus=").append(version);
		try {
			DBManager.getDBManager().sqlExecuteUpdate(sb.toString());
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}
}
