/*
 * Deletion listener that, when a persistent object is removed, wraps it as flow content and
 * deletes the flow documents the flow server returns for it. The server is obtained once, at
 * construction.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

/**
 * 对象生命周期的监听实现类.流程内容的删除监听功能
 * 
 * <p/>
 * 例如：当一个文档删除后，该文档的所有流文都作删除处理
 * 
 * @see IFlowServer
 * @see IObjectLCListenerOnDel
 */
public class FlowContentLCListener implements IObjectLCListenerOnDel {
	private static Logger s_logger = Logger
			.getLogger(FlowContentLCListener.class);

	/**
	 * 流程服务对象
	 * 
	 * @see IFlowServer
	 */
	private IFlowServer m_oFlowServer = null;

	/**
	 * 默认构造函数
	 * 
	 * <p/>
	 * 在内部初始化了流程服务
	 */
	public FlowContentLCListener() {
		// Looked up by the id IFlowServer once per listener instance.
		m_oFlowServer = (IFlowServer) DreamFactory
				.createObjectById("IFlowServer");
	}

	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		// The cast requires the deleted object to be a CMSObj. A null result means its type has no
		// flow content mapping, which is logged as a configuration error and skipped.
		IFlowContent oFlowContent = FlowContentHelper
				.createFlowContent((CMSObj) obj);
		if (oFlowContent == null) {
			s_logger.error(I18NMessage.get(FlowContentLCListener.class,
					"FlowContentLCListener.label1",
					"FlowContentLCListener监控配置错误！当前对象[")
					+ obj.getClass().getName()
					+ I18NMessage.get(FlowContentLCListener.class,
							"FlowContentLCListener.label2", "]的删除不需要监控!"));
			return;
		}
		m_oFlowServer.getFlowDocs(oFlowContent, null).removeAll(true);
	}

}
