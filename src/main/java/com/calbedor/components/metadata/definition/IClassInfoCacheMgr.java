package com.calbedor.components.metadata.definition;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

/**
 * 分类法的缓存管理器：按父节点缓存子分类，按名称缓存分类
 */
public interface IClassInfoCacheMgr extends ICacheMgr
{
	/**
	 * 获取指定父分类下的子分类（返回可修改的副本）
	 * @param iParentId 父分类ID，0为根分类
	 * @return 子分类集合，没有时为空集合
	 * @throws WCMException 加载缓存失败时抛出
	 */
	public ClassInfos getChildren(int iParentId) throws WCMException;

	/**
	 * 获取指定父分类下的子分类
	 * @param iParentId 父分类ID，0为根分类
	 * @param useCache true时返回缓存中共享的集合，false时返回副本
	 * @return 子分类集合，没有时为空集合
	 * @throws WCMException 加载缓存失败时抛出
	 */
	public ClassInfos getChildren(int iParentId, boolean useCache) throws WCMException;

	/**
	 * 按名称（不区分大小写）查找分类，根分类优先
	 * @param sName 分类名称
	 * @return 分类，没有时为null
	 * @throws WCMException 加载缓存失败时抛出
	 */
	public ClassInfo findClassInfoByName(String sName) throws WCMException;
}
