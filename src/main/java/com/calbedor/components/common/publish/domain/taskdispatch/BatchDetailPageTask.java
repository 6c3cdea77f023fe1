package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 批量细览页任务：一个目录（模式2时为目录及其全部子目录）下的内容的细览页发布任务。
 * 它本身不被执行，由分析器逐一取出它产生的细览页任务（SinglePageTask）。
 * 完全发布时取目录的全部内容，增量发布时取目录的增量内容。
 */
public class BatchDetailPageTask implements IPageTask, IClearable
{
	private static Logger logger = Logger.getLogger(BatchDetailPageTask.class);

	/**
	 * 只处理目录自身的内容
	 */
	public static final int MODE_FOLDER = 1;

	/**
	 * 处理目录及其所有子目录的内容
	 */
	public static final int MODE_FOLDER_AND_DESCENDANTS = 2;

	private IPublishFolder m_oFolder;

	private boolean m_bFull;

	private int m_nMode;

	/**
	 * 待取内容的目录
	 */
	private LinkedList m_lFolders = new LinkedList();

	/**
	 * 当前目录的内容迭代器
	 */
	private IPublishElementsIterator m_oIterator = null;

	/**
	 * 当前迭代器所属的目录（取出的内容在此目录中发布）
	 */
	private IPublishFolder m_oCurrentFolder = null;

	public BatchDetailPageTask(IPublishFolder _oFolder, boolean _bFull)
	{
		this(_oFolder, _bFull, MODE_FOLDER);
	}

	public BatchDetailPageTask(IPublishFolder _oFolder, boolean _bFull, int _nMode)
	{
		m_oFolder = _oFolder;
		m_bFull = _bFull;
		m_nMode = _nMode;
		// With a null folder the queue stays empty, so getNext returns null at once.
		if (_oFolder != null)
		{
			m_lFolders.add(_oFolder);
		}
	}

	public IPublishElement getPublishElement()
	{
		return m_oFolder;
	}

	public String getInfo()
	{
		return I18NMessage.get(BatchDetailPageTask.class, "BatchDetailPageTask.label1", "批量细览发布任务: ")
				+ (m_oFolder == null ? "" : m_oFolder.getInfo())
				+ I18NMessage.get(BatchDetailPageTask.class, "BatchDetailPageTask.label2", "; 完全=") + m_bFull
				+ "; mode=" + m_nMode;
	}

	public boolean isBatch()
	{
		return true;
	}

	/**
	 * 下一个细览页任务，全部取完时返回null
	 */
	public synchronized IPageTask getNext() throws Exception
	{
		// Loops past null contents, and past folders that refuse batch detail pages, until a task
		// is found or the queue is empty.
		while (true)
		{
			if (m_oIterator != null && m_oIterator.hasNext())
			{
				IPublishElement oContent = (IPublishElement) m_oIterator.next();
				if (oContent == null)
				{
					continue;
				}
				if (oContent instanceof IPublishContent && oContent.getFolder() == null)
				{
					// 站点下的内容在其所属栏目中发布（同PublishServer.publishContents）
					IPublishContent oPublishContent = (IPublishContent) oContent;
					// The content object itself is changed before being wrapped. Under the root
					// folder it goes to its original home instead.
					oPublishContent.setFolder(m_oCurrentFolder.isRoot() ? oPublishContent.getOriginalHome() : m_oCurrentFolder);
				}
				return new SinglePageTask(oContent);
			}
			// The used iterator is cleared before the next folder, so its resources are released
			// as it ends.
			closeIterator();
			if (m_lFolders.isEmpty())
			{
				return null;
			}
			IPublishFolder oFolder = (IPublishFolder) m_lFolders.removeFirst();
			// Children are queued before the check, so descendants are still visited when this
			// folder is skipped. The queue gives breadth-first order.
			if (m_nMode == MODE_FOLDER_AND_DESCENDANTS)
			{
				addChildren(oFolder);
			}
			if (!oFolder.canDoBatchDetailPageTask())
			{
				continue;
			}
			WCMFilter filter = new WCMFilter("", "", "");
			m_oCurrentFolder = oFolder;
			// A full publish reads all contents; otherwise only the increased contents are read.
			m_oIterator = m_bFull ? oFolder.getAllContentsIterator(filter) : oFolder
					.getIncreasedContentsIterator(filter);
			if (logger.isDebugEnabled())
			{
				logger.debug("batch detail pages of " + oFolder.getInfo());
			}
		}
	}

	private void addChildren(IPublishFolder _oFolder) throws WCMException
	{
		IPublishElements children = _oFolder.getChildren();
		if (children == null)
		{
			return;
		}
		for (int i = 0, nSize = children.size(); i < nSize; i++)
		{
			IPublishElement oChild = children.get(i);
			if (oChild instanceof IPublishFolder)
			{
				m_lFolders.add(oChild);
			}
		}
	}

	private void closeIterator()
	{
		if (m_oIterator != null)
		{
			m_oIterator.clear();
			m_oIterator = null;
		}
	}

	public synchronized void clear()
	{
		// Releases the open iterator and empties the queue, so a later getNext returns null.
		closeIterator();
		m_lFolders.clear();
	}
}
