package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 分类法（ClassInfo树）的管理接口，由DreamFactory以Id"IClassInfoMgr"创建
 */
public interface IClassInfoMgr
{
	/**
	 * 查询一级子分类
	 * @param _currUser 当前用户
	 * @param _oParent 上级分类，为null时查询顶层分类
	 * @param _extraFilter 附加条件，可以为null
	 * @return 按ClassOrder排序的子分类集合
	 */
	public ClassInfos queryChildren(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter) throws WCMException;

	/**
	 * 查询所有层次的子孙分类（不含自身）
	 * @return 以逗号分隔的ID序列，没有子孙时为空串
	 */
	public String queryChildrenWithAllLevel(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter) throws WCMException;

	/**
	 * 按上级分类ID查询所有层次的子孙分类（不含自身），ID不大于0时从顶层分类开始
	 */
	public String queryChildrenWithAllLevel(User _currUser, int _nParentId, WCMFilter _extraFilter) throws WCMException;

	/**
	 * 查询指定分类下所有层次的子孙分类（不含自身）
	 */
	public ClassInfos queryAnyClassInfos(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter) throws WCMException;

	/**
	 * 删除分类及其所有子孙分类
	 */
	public void deleteClassInfo(User _currUser, ClassInfo _oClassInfo) throws WCMException;

	/**
	 * 分类的路径：从根到该分类的ID序列，以逗号分隔
	 */
	public String getPath(ClassInfo _oClassInfo) throws WCMException;

	/**
	 * 多个分类的路径：各分类从根开始的祖先及自身的ID，去重后以逗号分隔
	 */
	public String getPath(ClassInfos _oClassInfos) throws WCMException;

	/**
	 * _nAncestorId是否是_nId的祖先（或自身）
	 */
	public boolean isAncestor(int _nAncestorId, int _nId) throws WCMException;

	/**
	 * 按名称全路径（以_sSeparator分隔，从根分类开始）查找分类
	 * @return 找不到时返回null
	 */
	public ClassInfo getClassInfo(String _sPath, String _sSeparator) throws WCMException;

	/**
	 * 按以"\"分隔的名称全路径查找分类
	 */
	public ClassInfo getClassInfo(String _sPath) throws WCMException;

	/**
	 * 在指定根分类下按名称查找分类
	 */
	public ClassInfos getClassInfosByName(int _nRootId, String _sName) throws WCMException;
}
