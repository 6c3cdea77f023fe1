package com.calbedor.infra.common;

import com.calbedor.infra.util.CMyString;

/**
 * 处理多个关联关系的公共类
 * 
 */

public abstract class BaseIdsMan {
	/**
	 * 以前存在的东西的大小
	 * @return 已存在的关联数目
	 */
	protected abstract int getExistsSize();

	/**
	 * 取得以前已存在的id
	 * @param i
	 * @return 指定位置的id
	 * @throws WCMException 
	 */
	protected abstract int getExistsIdAt(int i) throws WCMException;

	/**
	 * 删除相应的位置
	 * @param i
	 * @throws WCMException 
	 */
	protected abstract void deleteExists(int i) throws WCMException;

	/**
	 * 添加ID
	 * @param id
	 * @throws WCMException 
	 */
	protected abstract void addRelation(int id) throws WCMException;

	/**
	 * 传入新的id字符串
	 * @param strNewIds
	 * @throws WCMException 
	 */
	public void dowithIds(String strNewIds) throws WCMException {
		// Each id is meant to appear once; if the same id is given twice, only its first copy is
		// matched against existing ids, and the second may be added again.
		int[] newIdsArray = CMyString.splitToInt(strNewIds, ",");

		//先处理当前已经存在的关联
		int nExistsSize = this.getExistsSize();
		// Walking from the end means deleteExists(i) shifts only the positions already visited, so
		// the remaining lower indexes still point at the same entries.
		for (int i = nExistsSize - 1; i >= 0; i--) //从后向前，是为了删除节点时，下标不受影响
		{
			int nRelObjectId = getExistsIdAt(i);
			int nNewRightIndex = getIdIndexFromArray(newIdsArray,
					nRelObjectId);

			//准备删除
			if (nNewRightIndex < 0) {
				deleteExists(i);
				continue;
			}

			//准备编辑已经存在的
			newIdsArray[nNewRightIndex] = -1;
		}

		//创建新的关联关系
		for (int i = 0; i < newIdsArray.length; i++) {
			int nNewRightObjectId = newIdsArray[i];
			// Only positive ids are added, so the -1 markers, zero and negative ids are skipped.
			// An empty input string deletes every existing relation.
			if (nNewRightObjectId > 0) {
				addRelation(nNewRightObjectId);
			}
		}

	}

	/**
	 * 取得能够在id数组中，找到id的下标。
	 * 如果没有找到，则返回-1。
	 * @param pIds
	 * @param nId
	 * @return 下标，没有找到返回-1
	 */
	private static int getIdIndexFromArray(int[] pIds, int nId) {
		for (int i = 0; i < pIds.length; i++) {
			if (pIds[i] == nId) {
				return i;
			}
		}
		return -1;
	}
}
