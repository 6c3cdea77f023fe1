package com.calbedor.components.wcm.util;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 分类树的管理：子分类、删除（连同下级）、路径
 */
public interface ICategoryMgr
{
	/**
	 * 一个分类的直接子分类；_oParent为null时返回根分类
	 */
	public Categorys queryChildren(User _currUser, Category _oParent, WCMFilter _extraFilter) throws WCMException;

	/**
	 * 删除分类及其全部下级分类
	 */
	public void deleteCategory(User _currUser, Category _oCategory) throws WCMException;

	/**
	 * 从根分类到该分类的ID路径，逗号分隔（如 5,9,12）
	 */
	public String getPath(Category _oCategory) throws WCMException;

	/**
	 * 多个分类的路径合并后的ID序列（去重，保持先后），逗号分隔
	 */
	public String getPath(Categorys _oCategorys) throws WCMException;
}
