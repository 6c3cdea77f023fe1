/*
 * Contract for checking a classification id before its children are loaded.
 */
package com.calbedor.gov.editorcenter.systemTool;

import com.calbedor.infra.common.WCMException;

public interface IClassifiedInfoMgr {
	/**
	 * 判断是否有子分类信息
	 * @param parentId
	 * @return
	 */
	boolean hasChildren(int parentId) throws WCMException;
}
