package com.calbedor.components.common.publish.domain.distribute;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * In-memory queue of upload and delete operations: a read buffer of BUFFER_SIZE items and a save
 * buffer that grows by BUFFER_SIZE items each time it is full.
 */
public class FileDistributeQueue
{
	public static final int UPLOAD_FILE = 1;//上传文件

	public static final int DELETE_FILE = 2;//删除文件

	public static final int DELETE_PATH = 3;//删除路径

	private static final int BUFFER_SIZE = 256;//缓冲区大小

	private String m_sFileName;//队列文件名

	private File m_oListFile;//队列文件

	private RandomAccessFile m_oFileList;//随机读取对象

	private int m_iFileOffset;//文件偏移位置

	private int m_iReadCount;//读取数量

	private int m_iReadOffset;//读取偏移

	private int m_iReadLength;//读取长度

	private Item[] m_oReadBuffer;//读取缓冲

	private int m_iSaveCount;//保存数量

	private int m_iSaveOffset;//保存偏移

	private Item[] m_oSaveBuffer;//保存缓冲

	/**
	 * 队列项
	 */
	public class Item
	{
		private int m_iOff;

		private int m_iType;

		private String m_sLocal;

		private String m_sRemote;

		private String m_sFolderKey;

		private boolean m_zNotOver;

		public final int getType()
		{
			return m_iType;
		}

		public final void setType(int iType)
		{
			m_iType = iType;
		}

		int getOffset()
		{
			return m_iOff;
		}

		void setOffset(int off)
		{
			m_iOff = off;
		}

		/**
		 * 获取已经生成的本地文件名。
		 * @return 获取的本地文件名。
		 */
		public final String getLocalFile()
		{
			return m_sLocal;
		}

		public final void setLocalFile(String sFile)
		{
			m_sLocal = sFile;
		}

		/**
		 * 获得文件对应的远程路径。
		 * @return 远程文件所处的路径。
		 */
		public final String getRemotePath()
		{
			return m_sRemote;
		}

		public final void setRemotePath(String sPath)

		{
			m_sRemote = sPath;
		}

		public boolean getNoOverWrite() {
			return m_zNotOver;
		}

		public void setNoOverWrite(boolean noOverWrite) {
			m_zNotOver = noOverWrite;
		}
	}

	/**
	 * 构造函数，使用给定的栏目ID创建。
	 * @param nFolderId 文件分发队列所在栏目的ID。
	 */
	public FileDistributeQueue(int nFolderId)
	{
		// Folder 12 gives the queue file name "12.fdq".
		String sQueueFile = nFolderId + ".fdq";
		init(sQueueFile, false);
	}

	/**
	 * 构造，执行没有队列文件的列队。
	 */
	public FileDistributeQueue(String queueFile)
	{
		init(queueFile, true);
	}

	/**
	 * 队列服务器初始化。
	 * @param sFile 队列文件。
	 * @param noQueueFile 不需要队列文件。
	 */
	private void init(String sFile, boolean noQueueFile)
	{
		m_sFileName = sFile;
		// When noQueueFile is false, m_oListFile is still never assigned here, so it stays null
		// either way.
		if (noQueueFile) {
			m_oListFile = null;
		}
		m_oReadBuffer = new Item[BUFFER_SIZE];
		m_iReadOffset = 0;
		m_iReadLength = 0;
		m_oSaveBuffer = new Item[BUFFER_SIZE];
		m_iSaveOffset = 0;
	}

	/**
	 * 从操作队列中取出顶端的一个操作项。
	 */
	public synchronized Item getItem()
	{
		// Items already loaded into the read buffer are served first, in order.
		if (m_iReadLength > 0 && m_iReadOffset < m_iReadLength) {
			m_iReadCount ++;
			return m_oReadBuffer[m_iReadOffset ++];
		}

		// Only reached when a list file is set; loadBuffer does nothing, so the read buffer is not
		// refilled here.
		if (m_oListFile != null) {
			loadBuffer();
			if (m_iReadOffset < m_iReadLength) {
				m_iReadCount ++;
				return m_oReadBuffer[m_iReadOffset ++];
			}
		}
		// Falls back to saved items, reusing m_iReadCount as the index into the save buffer; once
		// every saved item has been read, null is returned.
		if (m_iSaveOffset > 0 && m_iReadCount < m_iSaveOffset) {
			return m_oSaveBuffer[m_iReadCount ++];
		} else {
			return null;
		}
	}

	/**
	 * 填充队列项。
	 * @param nType 操作类型。
	 * @param sLocal 操作要分发的本地文件。
	 * @param sPath 操作要分发的目标路径。
	 * @param noOverWrite 不允许覆盖原文件。
	 */
	protected synchronized void putItem(int nType, String sLocal, String sPath, boolean noOverWrite)
	{
		if (m_iSaveOffset < m_oSaveBuffer.length) {
			// Item objects in the save buffer are reused across calls and only created on first
			// use of a slot.
			Item oItem = m_oSaveBuffer[m_iSaveOffset];
			if (oItem == null) {
				oItem = m_oSaveBuffer[m_iSaveOffset] = new Item();
			}
			m_iSaveCount ++;
			m_iSaveOffset ++;
			oItem.setType(nType);
			oItem.setLocalFile(sLocal);
			oItem.setRemotePath(sPath);
			oItem.setNoOverWrite(noOverWrite);
		} else {
			// A full buffer is saved (saveBuffer stores nothing and leaves m_iSaveOffset unchanged),
			// grown by BUFFER_SIZE items, and the put retried in the new room.
			saveBuffer();
			m_oSaveBuffer = Arrays.copyOf(m_oSaveBuffer, m_oSaveBuffer.length + BUFFER_SIZE);
			putItem(nType, sLocal, sPath, noOverWrite);
		}
	}

	/**
	 * 把队列项信息装载到读取缓存中.<BR>
	 * @todo 从持久存储设备中读取队列信息。
	 */
	private void loadBuffer()
	{}
	/**
	 * 把队列项信息保存到存储设备中.<BR>
	 * @todo 往持久存储设备中保存队列信息。
	 */
	private void saveBuffer()
	{}

	/**
	 * 保存队列状态。
	 * @todo 把队列的当前状态（可以读写的项目数等）保存到存储设备中。
	 */
	private void saveStatus()
	{}
}
