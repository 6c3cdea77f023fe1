/*
 * Passes each distribution operation on to an array of member distributors, going through the
 * array from the last element to the first. Once onChange has fired, every operation throws
 * IllegalStateException. distributeFile and renameFile stop at the first member that throws, while
 * the two withdraw methods go through every member and then rethrow the first error. onDelete
 * swaps in a shorter array rather than editing the old one, which is why each operation first
 * copies the field into a local.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;

import java.util.ArrayList;

public class FileDistributorImpUnion implements IFileDistristributor,
		DistributionChangeListener {
	/**
	 * Set only by onChange, and nothing in this class resets it.
	 */
	private boolean m_zConfigChanged;

	/**
	 * Replaced as a whole by onDelete and may become null, which operations treat like an empty
	 * list.
	 */
	private IFileDistristributor[] m_oDistristributors;

	FileDistributorImpUnion(IFileDistristributor[] list) {
		m_zConfigChanged = false;
		m_oDistristributors = list;
	}

	public int size() {
		IFileDistristributor[] distristributors = m_oDistristributors;
		return ((distristributors != null) ? distristributors.length : 0);
	}

	public int getConfigID() {
		return 0;
	}

	/**
	 * Does nothing; members get their own targets before they are passed to the constructor.
	 */
	public void setTargetRoot(PublishDistribution _distribution)
			throws Exception {
		;
	}

	public void distributeFile(String _sLocal, String _sPath,
			boolean _bCheckDstFileExits) throws Exception {
		// 只要有某个输出通道配置改变，分发功能就立即禁掉
		if (m_zConfigChanged) {
			throw new java.lang.IllegalStateException(
					"PublishDistribution changed.");
		}
		IFileDistristributor[] distristributors = m_oDistristributors;
		if (distristributors == null || distristributors.length <= 0) {
			return;
		}
		// 从后往前依次处理
		for (int i = distristributors.length - 1; i >= 0; i--) {
			// An exception here stops the loop, so members at lower indices do not receive the
			// file.
			distristributors[i].distributeFile(_sLocal, _sPath,
					_bCheckDstFileExits);
		}
	}

	public boolean withdrawFile(String _sFile, String _sPath) throws Exception {
		// 只要有某个输出通道配置改变，分发功能就立即禁掉
		if (m_zConfigChanged) {
			throw new java.lang.IllegalStateException(
					"PublishDistribution changed.");
		}
		IFileDistristributor[] distristributors = m_oDistristributors;
		if (distristributors == null || distristributors.length <= 0) {
			return false;
		}
		// Each member's boolean result is ignored; only exceptions count against the operation.
		ArrayList lstExceptions = new ArrayList();
		// 从后往前依次处理，出错时继续处理其余通道
		for (int i = distristributors.length - 1; i >= 0; i--) {
			try {
				distristributors[i].withdrawFile(_sFile, _sPath);
			} catch (Exception ex) {
				lstExceptions.add(ex);
			}
		}
		// Example: with three members where index 2 and index 0 throw, index 2 is collected first
		// and its exception is the one thrown.
		if (lstExceptions.size() > 0) {
			// 抛出第一个收集到的异常
			throw (Exception) lstExceptions.get(0);
		}
		return true;
	}

	public boolean withdrawPath(String _sPath) throws Exception {
		// 只要有某个输出通道配置改变，分发功能就立即禁掉
		if (m_zConfigChanged) {
			throw new java.lang.IllegalStateException(
					"PublishDistribution changed.");
		}
		IFileDistristributor[] distristributors = m_oDistristributors;
		if (distristributors == null || distristributors.length <= 0) {
			return false;
		}
		ArrayList lstExceptions = new ArrayList();
		// 从后往前依次处理，出错时继续处理其余通道
		for (int i = distristributors.length - 1; i >= 0; i--) {
			try {
				distristributors[i].withdrawPath(_sPath);
			} catch (Exception ex) {
				lstExceptions.add(ex);
			}
		}
		if (lstExceptions.size() > 0) {
			// 抛出第一个收集到的异常
			throw (Exception) lstExceptions.get(0);
		}
		return true;
	}

	/**
	 * The ID is not checked, so a change to any distribution disables this union.
	 */
	public void onChange(int iDistributionID) {
		m_zConfigChanged = true;
	}

	/**
	 * Example: members with IDs [3,5,7] and ID 5 give [3,7]; if a single member matches, the array
	 * becomes null and later withdraw or rename calls return false, while distributeFile returns
	 * without doing anything.
	 */
	public synchronized void onDelete(int iDistributionID) {
		if (m_oDistristributors == null || m_oDistristributors.length <= 0) {
			return;
		}
		IFileDistristributor[] oldlist = m_oDistristributors;
		int iOldLength = oldlist.length;
		boolean zFound = false;
		for (int i = 0; i < iOldLength; i++) {
			IFileDistristributor aDsbt = oldlist[i];
			if (aDsbt.getConfigID() == iDistributionID) {
				zFound = true;
				break;
			}
		}
		if (zFound) {
			IFileDistristributor newlist[] = null;
			if (iOldLength > 1) {
				newlist = new IFileDistristributor[iOldLength - 1];
				int j = 0;
				for (int i = 0; i < iOldLength; i++) {
					IFileDistristributor aDsbt = oldlist[i];
					if (aDsbt.getConfigID() != iDistributionID) {
						newlist[j++] = aDsbt;
					}
				}
			}
			m_oDistristributors = newlist;
		}
	}

	@Override
	public boolean renameFile(String _sSourceFile, String _sTargetFile,
			String _sFullDataPath) throws Exception {
		// 只要有某个输出通道配置改变，分发功能就立即禁掉
		if (m_zConfigChanged) {
			throw new java.lang.IllegalStateException(
					"PublishDistribution changed.");
		}
		IFileDistristributor[] distristributors = m_oDistristributors;
		if (distristributors == null || distristributors.length <= 0) {
			return false;
		}
		// 从后往前依次处理
		for (int i = distristributors.length - 1; i >= 0; i--) {
			// Member results are ignored, and the first exception ends the loop, so true means
			// only that no member threw.
			distristributors[i].renameFile(_sSourceFile,_sTargetFile, _sFullDataPath);
		}
		return true;
	}
}
