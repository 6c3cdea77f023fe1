/*
 * Manages plugins that run after a content page is published. On start, it asks
 * WCMDiscoveryFactory for the implementors of IEventAfterPublishContent and keeps the class names
 * that can be instantiated, each name once. For every success or failure event, it creates a new
 * instance of each kept class and calls the matching method in discovery order. A plugin that
 * fails is logged, and the remaining plugins still run. The list is built on first use if the
 * server has not been started.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * PublishEventServer
 * 通过服务类实现灵活注入事件输出接口类的管理
 */

public class PublishEventServer extends BaseServer implements IPublishEventServer {
	
	private static Logger logger = Logger.getLogger(PublishEventServer.class);
	
	/**
	 * Holds plugin class names, not instances; null means discovery has not run yet.
	 */
	private ArrayList m_arEventAfterPublishContent = null;

	protected void doShutdown() {
		m_arEventAfterPublishContent.clear();
		m_arEventAfterPublishContent=null;
	}

	protected boolean doStart() throws WCMException {
		// Discovery runs only once; later starts keep the existing list.
		if (m_arEventAfterPublishContent != null) {
			return true;
		}
		//保存注入插件
		ArrayList arNewEvents = new ArrayList(2);
		String sInterface = IEventAfterPublishContent.class.getName();

		Iterator it = WCMDiscoveryFactory.getDiscovery().getImplementors(sInterface);
		while (it.hasNext()) {
			//逐个输出实例化
			String sImpl = (String) it.next();
			try {
				// The instance is created only to check that the class can be instantiated, and is
				// then discarded. A name that fails is logged and left out of the list.
				Class.forName(sImpl).newInstance();
				//将注入的插件保存到缓存中
				if (arNewEvents.indexOf(sImpl) < 0) {
					arNewEvents.add(sImpl);
				}
			} catch (Throwable th) {
				logger.error("Fail to init the Implementors[" + sImpl + "] of IEventAfterPublishContent!", th);
			}
		}
		// The field is assigned only after the list is fully built, so readers never see a partial
		// list.
		m_arEventAfterPublishContent = arNewEvents;

		return true;
	}

	public void onSuccess(IPublishContent currentPC, String sFilePath, PublishPageContext context)
			throws WCMException {
		if (m_arEventAfterPublishContent == null) {
			doStart();
		}
		DebugTimer timer = new DebugTimer();
		int iWaitingCount = m_arEventAfterPublishContent.size();
		for (int i = 0; i < iWaitingCount; i++) {
			String name = (String) m_arEventAfterPublishContent.get(i);
			// Timing is measured only when debug logging is on.
			if (logger.isDebugEnabled()) {
				timer.start();
				logger.debug("Excute the event[" + name + "].....");
			}
			try {
				// A new instance is created for every event, so a plugin keeps no state from one
				// event to the next.
				IEventAfterPublishContent event = (IEventAfterPublishContent) Class.forName(name).newInstance();
				event.onSuccess(currentPC, sFilePath, context);
			} catch (Throwable th) {
				logger.error("Fail to execute the Implementors[" + name + "] of IEventAfterPublishContent on success!", th);
			}
			if (logger.isDebugEnabled()) {
				timer.stop();
				logger.debug("Excute the event[" + name + "] use [" + timer.getTime() + "]ms!");
			}
		}
	}

	public void onFail(IPublishContent currentPC, String sFilePath, PublishPageContext context)
			throws WCMException {
		if (m_arEventAfterPublishContent == null) {
			doStart();
		}
		DebugTimer timer = new DebugTimer();
		int iWaitingCount = m_arEventAfterPublishContent.size();
		for (int i = 0; i < iWaitingCount; i++) {
			String name = (String) m_arEventAfterPublishContent.get(i);
			if (logger.isDebugEnabled()) {
				timer.start();
				logger.debug("Excute the event[" + name + "].....");
			}
			try {
				IEventAfterPublishContent event = (IEventAfterPublishContent) Class.forName(name).newInstance();
				event.onFail(currentPC, sFilePath, context);
			} catch (Throwable th) {
				logger.error("Fail to execute the Implementors[" + name + "] of IEventAfterPublishContent on fail!", th);
			}
			if (logger.isDebugEnabled()) {
				timer.stop();
				logger.debug("Excute the event[" + name + "] use [" + timer.getTime() + "]ms!");
			}
		}
	}

	/**
	 * Returns the internal list of class-name strings itself, and starts discovery first if
	 * needed.
	 */
	public List getEvents() throws WCMException {
		if (m_arEventAfterPublishContent == null) {
			doStart();
		}
		return m_arEventAfterPublishContent;
	}
}
