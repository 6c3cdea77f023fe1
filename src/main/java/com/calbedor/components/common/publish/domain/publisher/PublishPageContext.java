package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishProgressMonitor;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 生成一个页面（栏目的概览页或文档的细览页）时的上下文：页面对象、所属的发布任务上下文、
 * 使用的模板、额外属性、页面变量和生成过程中的警告。管理周期为一个页面的生成。
 */
public class PublishPageContext implements IClearable {

	private static final Logger s_logger = Logger.getLogger(PublishPageContext.class);

	private IPublishElement m_oPageElement;
	private PublishTaskContext m_oTaskContext;
	private IPublishProgressMonitor m_oProgressMonitor;

	private IPublishFolder m_oRoot = null;
	private Template m_oTemplate = null;
	private String m_sFileName = null;

	/** 额外属性，键为大写 */
	private Map m_mExtraAttributes = null;
	/** 页面上由置标设置的变量，键为大写 */
	private Map m_mVariableAttributes = null;

	private StringBuffer m_sbWarnings = null;

	public PublishPageContext(IPublishElement _oPageElement, PublishTaskContext _oTaskContext) {
		// Without a monitor, log2Monitor writes only to the debug log.
		this(_oPageElement, _oTaskContext, null);
	}

	/**
	 * @param _oPageElement 待生成页面的对象（栏目或文档）
	 * @param _oTaskContext 发布任务上下文；为null时是预览
	 * @param _oProgressMonitor 记录进度的监视器，可以为null
	 */
	public PublishPageContext(IPublishElement _oPageElement, PublishTaskContext _oTaskContext,
			IPublishProgressMonitor _oProgressMonitor) {
		m_oPageElement = _oPageElement;
		m_oTaskContext = _oTaskContext;
		m_oProgressMonitor = _oProgressMonitor;
	}

	public IPublishElement getPageElement() {
		return m_oPageElement;
	}

	/**
	 * 页面所在的目录：栏目页为栏目本身，文档页为文档所在的栏目
	 */
	public IPublishFolder getPageFolder() {
		if (m_oPageElement == null) {
			return null;
		}
		if (m_oPageElement instanceof IPublishFolder) {
			return (IPublishFolder) m_oPageElement;
		}
		return m_oPageElement.getFolder();
	}

	public PublishTaskContext getTaskContext() {
		return m_oTaskContext;
	}

	public IPublishProgressMonitor getProgressMonitor() {
		return m_oProgressMonitor;
	}

	/**
	 * 没有发布任务（预览）时为true
	 */
	public boolean isPreview() {
		// A task context that is itself marked as preview also counts as preview.
		return (m_oTaskContext == null) || m_oTaskContext.isPreview();
	}

	/**
	 * 页面的发布根（站点）：设定过的，或者页面目录的根
	 */
	public IPublishFolder getRoot() throws WCMException {
		// Computed once and cached. setRoot overrides it and clear() resets it. The page folder's
		// root wins, and the task root is used only when there is no page element.
		if (m_oRoot == null) {
			IPublishFolder oFolder = getPageFolder();
			if (oFolder != null) {
				m_oRoot = oFolder.getRoot();
			} else if (m_oTaskContext != null) {
				m_oRoot = m_oTaskContext.getRoot();
			}
		}
		return m_oRoot;
	}

	public void setRoot(IPublishFolder _oRoot) {
		m_oRoot = _oRoot;
	}

	/**
	 * 路径指南针，使用任务的；没有任务时使用自己的
	 */
	public PublishPathCompass getPathCompass() {
		// With a task, every page shares the task's compass. The own compass is created lazily
		// under the lock and is used only when there is no task.
		if (m_oTaskContext != null) {
			return m_oTaskContext.getPathCompass();
		}
		synchronized (this) {
			if (m_oOwnPathCompass == null) {
				m_oOwnPathCompass = new PublishPathCompass();
			}
			return m_oOwnPathCompass;
		}
	}

	private PublishPathCompass m_oOwnPathCompass = null;

	/**
	 * 文件分发船，使用任务的；预览时没有
	 */
	public FileDistributeShip getFileDistributeShip() {
		// Null when there is no task, so callers must check before distributing.
		return (m_oTaskContext == null) ? null : m_oTaskContext.getFileDistributeShip();
	}

	/**
	 * 指定使用的模板；为null时使用页面对象设定的模板
	 */
	public Template getTemplate() {
		return m_oTemplate;
	}

	public void setTemplate(Template _oTemplate) {
		m_oTemplate = _oTemplate;
	}

	public String getFileName() {
		return m_sFileName;
	}

	/**
	 * 生成的页面文件名（不含路径）
	 */
	public void setFileName(String _sFileName) {
		m_sFileName = _sFileName;
	}

	/**
	 * 页面所在目录的http路径：预览时为预览路径，否则为发布路径
	 */
	public String getPageHttpPath() throws WCMException {
		PublishPathCompass oCompass = getPathCompass();
		// The choice follows isPreview, so a task in preview mode also gets preview paths.
		return isPreview() ? oCompass.getPreviewHttpPath(m_oPageElement) : oCompass.getPublishHttpPath(m_oPageElement);
	}

	/**
	 * 页面的http地址：页面目录的http路径加文件名；没有设置文件名时文档页使用细览页文件名
	 */
	public String getPageHttpURL() throws WCMException {
		String sFileName = m_sFileName;
		// Only content pages get the default detail file name. A folder page without a file name
		// yields the bare directory path.
		if (sFileName == null && (m_oPageElement instanceof IPublishContent)) {
			sFileName = PublishPathCompass.makeDetailPageFileName((IPublishContent) m_oPageElement);
		}
		return getPageHttpPath() + (sFileName == null ? "" : sFileName);
	}

	// ------------------------------ 额外属性与变量 ------------------------------

	public synchronized String getExtraAttribute(String _sName) {
		// Keys are stored in upper case, so "Title" and "TITLE" name the same attribute.
		if (m_mExtraAttributes == null || _sName == null) {
			return null;
		}
		return (String) m_mExtraAttributes.get(_sName.toUpperCase());
	}

	/**
	 * 设置额外属性，名称不区分大小写；值为null时去掉该属性
	 */
	public synchronized void setExtraAttribute(String _sName, String _sValue) {
		if (_sName == null) {
			return;
		}
		if (m_mExtraAttributes == null) {
			m_mExtraAttributes = new HashMap();
		}
		if (_sValue == null) {
			m_mExtraAttributes.remove(_sName.toUpperCase());
		} else {
			m_mExtraAttributes.put(_sName.toUpperCase(), _sValue);
		}
	}

	public synchronized String getVariableAttribute(String _sName) {
		if (m_mVariableAttributes == null || _sName == null) {
			return null;
		}
		return (String) m_mVariableAttributes.get(_sName.toUpperCase());
	}

	/**
	 * 设置页面变量（TRS_VARIABLESET等置标），名称不区分大小写
	 */
	public synchronized void setVariableAttribute(String _sName, String _sValue) {
		// Unlike setExtraAttribute, a null value is stored rather than removing the entry.
		if (m_mVariableAttributes == null) {
			m_mVariableAttributes = new HashMap();
		}
		m_mVariableAttributes.put(_sName.toUpperCase(), _sValue);
	}

	// ------------------------------ 统计、缓存 ------------------------------

	public void incDetailPageCount() {
		if (m_oTaskContext != null) {
			m_oTaskContext.incDetailPageCount();
		}
	}

	public void incOutlinePageCount() {
		if (m_oTaskContext != null) {
			m_oTaskContext.incOutlinePageCount();
		}
	}

	/**
	 * 放入任务范围的缓存，已有同名对象时返回已有的；没有任务时不缓存，返回传入的对象
	 */
	public Object putInCache(String _sKey, Object _oValue) {
		// Callers should use the returned object. When the key already exists, it is the earlier
		// cached one, not _oValue.
		if (m_oTaskContext == null) {
			return _oValue;
		}
		return m_oTaskContext.putInCache(_sKey, _oValue);
	}

	public Object getCachObject(String _sKey) {
		return (m_oTaskContext == null) ? null : m_oTaskContext.getCachObject(_sKey);
	}

	// ------------------------------ 日志、警告、错误 ------------------------------

	/**
	 * 记录进度信息到监视器
	 */
	public void log2Monitor(String _sMessage) {
		if (m_oProgressMonitor != null) {
			m_oProgressMonitor.info(_sMessage);
		}
		if (s_logger.isDebugEnabled()) {
			s_logger.debug(_sMessage);
		}
	}

	/**
	 * 加入一条警告
	 */
	public synchronized void addWarning(String _sMessage) throws WCMException {
		if (m_sbWarnings == null) {
			m_sbWarnings = new StringBuffer();
		}
		m_sbWarnings.append(_sMessage).append('\n');
	}

	/**
	 * 加入一条警告，并作为发布错误记入发布任务的错误日志
	 * 
	 * @param _sMessage 警告信息
	 * @param _nErrorType 错误类型
	 * @param _sErrorMessage 错误日志中的信息
	 */
	public void addWarning(String _sMessage, int _nErrorType, String _sErrorMessage) throws WCMException {
		// The warning reads "message:errorMessage", while the task error log gets only the error
		// message. Without a task, only the warning is kept.
		addWarning(_sMessage + ":" + _sErrorMessage);
		if (m_oTaskContext != null) {
			m_oTaskContext.addErrorLog(_nErrorType, m_oPageElement, getTemplateInfo(), _sErrorMessage);
		}
	}

	public synchronized boolean hasWarnings() {
		return m_sbWarnings != null && m_sbWarnings.length() > 0;
	}

	/**
	 * 所有警告，每条一行；没有警告时为null
	 */
	public synchronized String getWarnings() {
		// Returns null, not an empty string, when nothing was added.
		return hasWarnings() ? m_sbWarnings.toString() : null;
	}

	/**
	 * 记录一条发布错误：记入警告和发布任务的错误日志
	 */
	public void addErrorLog(int _nErrorType, String _sMessage, Throwable _oError) {
		// The stack trace goes only to the task error log or to log4j. The warning holds the plain
		// message.
		String sDetail = (_oError == null) ? _sMessage : _sMessage + "\n" + CMyException.getStackTraceText(_oError);
		try {
			addWarning(_sMessage);
		} catch (WCMException ex) {
			// addWarning只在内存中记录
		}
		if (m_oTaskContext != null) {
			m_oTaskContext.addErrorLog(_nErrorType, m_oPageElement, getTemplateInfo(), sDetail);
		} else {
			// Without a task, the error would otherwise leave no trace, so it is written to log4j
			// together with the throwable.
			s_logger.error(I18NMessage.get(PublishPageContext.class, "PublishPageContext.label1", "生成页面出错:") + _sMessage, _oError);
		}
	}

	/**
	 * 记录一条发布错误，附带出错位置的说明（如出错的置标）
	 */
	public void addErrorLog(int _nErrorType, String _sMessage, String _sWhere) {
		// The location follows after a space, e.g. "bad value TRS_DOCUMENT".
		addErrorLog(_nErrorType, (_sWhere == null) ? _sMessage : _sMessage + " " + _sWhere, (Throwable) null);
	}

	private String getTemplateInfo() {
		return (m_oTemplate == null) ? null : m_oTemplate.getInfo();
	}

	/**
	 * 释放页面范围的数据（不释放任务上下文）
	 */
	public synchronized void clear() {
		// Warnings, the file name and the task context are not reset here.
		if (m_mExtraAttributes != null) {
			m_mExtraAttributes.clear();
		}
		if (m_mVariableAttributes != null) {
			m_mVariableAttributes.clear();
		}
		if (m_oOwnPathCompass != null) {
			m_oOwnPathCompass.clear();
			m_oOwnPathCompass = null;
		}
		m_oTemplate = null;
		m_oRoot = null;
	}
}
