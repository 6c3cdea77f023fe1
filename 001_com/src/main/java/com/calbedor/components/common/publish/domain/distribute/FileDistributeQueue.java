package com.calbedor.components.common.publish.domain.distribute;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 文件发部队列，负责文件分部的队列的管理。<br>
 * <br>
 * 一个队列包含一个Item对象数组,一个Item表示一个分发任务 包括本地文件/远程路径/任务标识。
 */
public class FileDistributeQueue {
	// 分发任务常量/本地文件要更新到远程路径
	public static final int UPLOAD_FILE = 1;

	// 分发任务常量/删除远程路径下的文件
	public static final int DELETE_FILE = 2;
	// 分发任务常量/删除远程路径目录
	public static final int DELETE_PATH = 3;

	// item缓冲区的长度
	private static final int BUFFER_SIZE = 256;

	// 最终存放分发任务的文件名
	private String m_sFileName;

	// 用来存放分发任务列表的文件的句柄
	private File m_oListFile;

	// 用来存放分发任务列表的文件的句柄
	private RandomAccessFile m_oFileList;

	// 最终存放分发任务的文件的当前定位
	private int m_iFileOffset;

	// 已读取的分发任务个数
	private int m_iReadCount;

	// 当前获取分发任务的序号
	private int m_iReadOffset;

	// 存放读分发任务的item缓冲区数组长度
	private int m_iReadLength;

	// 用于读数据的item缓冲区数组, 注:生存期由m_oListFile的有效性决定
	private Item[] m_oReadBuffer;

	// 已存放的分发任务个数
	private int m_iSaveCount;

	// 当前存放分发任务的序号
	private int m_iSaveOffset;

	// 用于写数据的item缓冲区数组
	private Item[] m_oSaveBuffer;

	/**
	 * 分发任务项.
	 * 
	 */
	public class Item {
		// 分发任务类型
		private int m_iType;

		// 分发任务序号
		private int m_iOff;

		// 分发任务要更新到的本地文件
		private String m_sLocal;

		// 分发任务要更新到的远程路径
		private String m_sRemote;

		// 节点folder key的标识
		private String m_sFolderKey;

		// 文件保护
		private boolean m_zNotOver;

		/**
		 * 获取任务类型
		 * 
		 * @return 任务类型
		 */
		public final int getType() {
			return m_iType;
		}

		/**
		 * 设置任务类型
		 * 
		 * @param type
		 *            任务类型
		 */
		public final void setType(int type) {
			this.m_iType = type;
		}

		/**
		 * 获取任务序号
		 * 
		 * @return 任务序号
		 */
		int getOffset() {
			return m_iOff;
		}

		/**
		 * 设置任务序号
		 * 
		 * @param off
		 *            任务序号
		 */
		void setOffset(int off) {
			this.m_iOff = off;
		}

		/**
		 * 获取本地文件
		 * 
		 * @return 本地文件
		 */
		public final String getLocalFile() {
			return m_sLocal;
		}

		/**
		 * 设置本地文件
		 * 
		 * @param local
		 *            本地文件
		 */
		public final void setLocalFile(String local) {
			this.m_sLocal = local;
		}

		/**
		 * 获取远程路径
		 * 
		 * @return 远程路径
		 */
		public final String getRemotePath() {
			return m_sRemote;
		}

		/**
		 * 设置远程路径
		 * 
		 * @param remote
		 *            远程路径
		 */
		public final void setRemotePath(String remote) {
			this.m_sRemote = remote;
		}

		/**
		 * 不覆盖同名同路径文件？
		 */
		public boolean getNoOverWrite() {
			return m_zNotOver;
		}

		/**
		 * 不覆盖同名同路径文件？
		 */
		public void setNoOverWrite(boolean notOver) {
			this.m_zNotOver = notOver;
		}
	}

	/**
	 * 构造函数.
	 * 
	 * @param iTaskID
	 *            任务标识
	 */
	public FileDistributeQueue(int iTaskID) {
		// The task id gives the file name, e.g. 42 becomes "42.fdq"; this path leaves m_oListFile
		// untouched.
		init(iTaskID + ".fdq", false);
	}

	/**
	 * 构造函数.
	 * 
	 * @param sFileName
	 *            发布文件名
	 */
	public FileDistributeQueue(String sFileName) {
		init(sFileName, true);
	}

	private void init(String sFileName, boolean zInitFile) {
		m_sFileName = sFileName;
		if (zInitFile) {
			m_oListFile = null;
		}

		m_oReadBuffer = new Item[BUFFER_SIZE];
		m_iReadOffset = 0;
		m_iReadLength = 0;

		m_oSaveBuffer = new Item[BUFFER_SIZE];
		m_iSaveOffset = 0;
	}

	/**
	 * 获取后续发布任务项.
	 * 
	 * @return 队列中的发布任务项，如果没有了则返回null
	 */
	public synchronized Item getItem() {
		// Items still in the read buffer are served first, in order.
		if (m_iReadLength > 0 && m_iReadOffset < m_iReadLength) {
			m_iReadCount++;
			return m_oReadBuffer[m_iReadOffset++];
		}

		// Only once a list file is set is the buffer refilled from it; loadBuffer has an empty
		// body, so this path can return nothing new.
		if (m_oListFile != null) {
			loadBuffer();
			if (m_iReadOffset < m_iReadLength) {
				m_iReadCount++;
				return m_oReadBuffer[m_iReadOffset++];
			}
		}

		// Unsaved items are then read straight from the save buffer, using m_iReadCount as the
		// index, until every item put has been handed out.
		if (m_iSaveOffset > 0 && m_iReadCount < m_iSaveOffset) {
			return m_oSaveBuffer[m_iReadCount++];
		}

		return null;
	}

	/**
	 * 向队列中添加新的发布任务.
	 * 
	 * @param type
	 *            任务类型
	 * @param local
	 *            本地文件
	 * @param remote
	 *            远程路径
	 * @param notOver
	 *            是否不覆盖同名同路径文件
	 */
	protected synchronized void putItem(int type, String local, String remote,
			boolean notOver) {
		if (m_iSaveOffset < m_oSaveBuffer.length) {
			// Item objects in the save buffer are reused; each put overwrites the type, local
			// path, remote path and no-overwrite flag of the slot.
			Item item = m_oSaveBuffer[m_iSaveOffset];
			if (item == null) {
				item = m_oSaveBuffer[m_iSaveOffset] = new Item();
			}

			m_iSaveCount++;
			m_iSaveOffset++;
			item.m_iType = type;
			item.m_sLocal = local;
			item.m_sRemote = remote;
			item.m_zNotOver = notOver;
		} else {
			// When all slots are full, the buffer is saved (saveBuffer has an empty body and does
			// not reset m_iSaveOffset), grown by BUFFER_SIZE slots, and the put retried in the new
			// slots.
			saveBuffer();
			m_oSaveBuffer = Arrays.copyOf(m_oSaveBuffer, m_oSaveBuffer.length + BUFFER_SIZE);
			putItem(type, local, remote, notOver);
		}
	}

	private void loadBuffer() {
	}

	private void saveBuffer() {
	}

	private void saveStatus() {
	}
}
