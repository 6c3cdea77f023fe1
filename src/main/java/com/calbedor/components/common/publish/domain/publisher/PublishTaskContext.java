/*
 * Holds the state shared by all pages of one publish run: the task (null in preview), the start
 * folder, a lazily resolved root, the path compass, a file distributor in batch mode, two page
 * counters and a cache with upper-cased keys. The lazy getters use double-checked locking on this
 * instance. clear releases the root and the cache and clears the compass and the distributor.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import org.apache.batik.dom.util.HashTable;
import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 发布任务的Context
 */
public class PublishTaskContext implements IClearable {

	private Logger s_logger = Logger.getLogger(PublishTaskContext.class);

	/**
	 * 对于预览模式该TASK为null
	 */
	private PublishTask m_task;

	/**
	 * 记录类型是在手工发布的时候是选中的目录(栏目或网站)记录的ID，在定时发布的时候是要发布的目录ID
	 */
	private IPublishFolder m_startFolder;
	private IPublishFolder m_root;

	private PublishPathCompass m_pathCompass;
	private FileDistributeShip m_fileDistributeShip;

	private int m_iDetailPageCount;
	private int m_iOutlinePageCount;

	/**
	 * Created by the first putInCache; keys are upper-cased on both put and get.
	 */
	private HashTable m_hCache;

	/**
	 * The compass is created at once; the root, the distributor and the cache stay null until
	 * first use.
	 */
	public PublishTaskContext(PublishTask task, IPublishFolder startFolder) {
		this.m_root = null;
		this.m_pathCompass = null;
		this.m_fileDistributeShip = null;
		this.m_iDetailPageCount = 0;
		this.m_iOutlinePageCount = 0;
		this.m_hCache = null;
		//
		this.m_task = task;
		this.m_startFolder = startFolder;
		this.m_pathCompass = new PublishPathCompass();
	}

	/**
	 * The compass and the distributor are cleared but kept, so later getters return those same
	 * instances. Resetting the root makes getRoot resolve it again from the start folder.
	 */
	public void clear() {
		m_root = null;

		if (m_pathCompass != null) {
			m_pathCompass.clear();
		}
		if (m_fileDistributeShip != null) {
			m_fileDistributeShip.clear();
		}
		if (m_hCache != null) {
			m_hCache.clear();
			m_hCache = null;
		}
	}

	public PublishTask getTask() {
		return m_task;
	}

	public IPublishFolder getStartFolder() {
		return m_startFolder;
	}

	public void setStartFolder(IPublishFolder currFolder) {
		m_startFolder = currFolder;
	}

	public boolean isPreview() {
		return (m_task == null);
	}

	/**
	 * Requires a non-null start folder. A later setStartFolder does not reset a root that has
	 * already been cached.
	 */
	public IPublishFolder getRoot() throws WCMException {
		if (m_root == null) {
			synchronized (this) {
				if (m_root == null) {
					m_root = m_startFolder.getRoot();
				}
			}
		}
		return m_root;
	}

	/** 返回路径指南针 */
	public PublishPathCompass getPathCompass() {
		if (m_pathCompass == null) {
			synchronized (this) {
				if (m_pathCompass == null) {
					m_pathCompass = new PublishPathCompass();
				}
			}
		}
		return m_pathCompass;
	}

	/** 返回文件分发船 */
	public FileDistributeShip getFileDistributeShip() {
		if (m_fileDistributeShip == null) {
			synchronized (this) {
				if (m_fileDistributeShip == null) {
					// Built on the same compass that getPathCompass returns, so paths and
					// distribution share that one compass.
					m_fileDistributeShip = new FileDistributeShip(getPathCompass());
					m_fileDistributeShip.setBatchMode(true);
				}
			}
		}
		return m_fileDistributeShip;
	}

	/**
	 * 获取本次我发布的页面数（仅仅包括文章页或专题页）
	 */
	public int getDetailPageCount() {
		// Read without synchronization, while increments are synchronized.
		return m_iDetailPageCount;
	}

	/**
	 * 增加发布页面数目
	 */
	public synchronized void incDetailPageCount() {
		++m_iDetailPageCount;
	}

	/**
	 * 获取本次我发布的页面数（仅仅包括共享页的页数）
	 */
	public int getOutlinePageCount() {
		return m_iOutlinePageCount;
	}

	/**
	 * 增加发布页面数目
	 */
	public synchronized void incOutlinePageCount() {
		++m_iOutlinePageCount;
	}

	/**
	 * 加入一条错误记录
	 * 
	 * @param iErrType
	 *            错误的类型
	 * @param oPublishedElement
	 *            发生错误的发布对象
	 * @param sTemplateCode
	 *            发生错误的模板代码
	 * @param sMessage
	 *            错误信息
	 */
	public void addErrorLog(int iErrType, IPublishElement oPublishedElement, String sTemplateCode, String sMessage) {
		try {
			// With no task or an invalid task, the message and template code only go to the log.
			// Any Throwable raised while recording is logged and swallowed.
			if ((m_task == null) || (m_task.isValidInstance() == false)) {
				s_logger.error(sMessage + "\n" + sTemplateCode);
				return;
			}
			m_task.addErrorLog(ContextHelper.getLoginUser(), oPublishedElement, sTemplateCode, iErrType, sMessage);
		} catch (Throwable t) {
			s_logger.error("Failed to add error log for publish task!", t);
		}
	}

	/**
	 * 加入一条错误记录，错误信息取自异常的堆栈
	 * 
	 * @param iErrType
	 *            错误的类型
	 * @param oPublishedElement
	 *            发生错误的发布对象
	 * @param sTemplateCode
	 *            发生错误的模板代码
	 * @param t
	 *            发生的异常
	 */
	public void addErrorLog(int iErrType, IPublishElement oPublishedElement, String sTemplateCode, Throwable t) {
		String sMessage = CMyException.getStackTraceText(t);
		addErrorLog(iErrType, oPublishedElement, sTemplateCode, sMessage);
	}

	/**
	 * Works as put-if-absent: put("a", x) followed by put("A", y) returns x and keeps x.
	 */
	public synchronized Object putInCache(String sKey, Object value) {
		if (m_hCache == null) {
			m_hCache = new HashTable(1);
		}
		sKey = sKey.toUpperCase();
		Object oRet = m_hCache.get(sKey);
		if (oRet != null) {
			return oRet;
		}
		m_hCache.put(sKey, value);
		return value;
	}

	public Object getCachObject(String sKey) {
		if (m_hCache == null) {
			return null;
		}
		sKey = sKey.toUpperCase();
		return m_hCache.get(sKey);
	}
}
