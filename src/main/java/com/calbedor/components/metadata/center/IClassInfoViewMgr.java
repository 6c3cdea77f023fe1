package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据与分类法之间的关联管理（表XWCMClassInfoView）
 */
public interface IClassInfoViewMgr
{
	/**
	 * 按元数据的分类字段保存其分类关联（编辑时先清除原有关联）
	 */
	public void save(User user, MetaViewData oViewData) throws WCMException;

	/**
	 * 删除元数据的全部分类关联
	 */
	public void delete(User user, MetaViewData oViewData) throws WCMException;

	/**
	 * 删除指定分类的全部分类关联
	 */
	public void delete(User user, ClassInfo oClassInfo) throws WCMException;

	/**
	 * Documents linked to the single category oClassInfo, narrowed by oFilter.
	 */
	public Documents queryDocuments(User user, ClassInfo oClassInfo,
			WCMFilter oFilter) throws WCMException;

	/**
	 * The same lookup over several categories at once.
	 */
	public Documents queryDocuments(User user, ClassInfos oClassInfos,
			WCMFilter oFilter) throws WCMException;

	/**
	 * Returns view definitions (MetaViews), not documents, for the given categories.
	 */
	public MetaViews queryViews(User user, ClassInfos oClassInfos,
			WCMFilter oFilter) throws WCMException;

	/**
	 * Categories of one document; the overload taking Documents below covers several documents.
	 */
	public ClassInfos queryClassInfos(User user, Document oDocument,
			WCMFilter oFilter) throws WCMException;

	/**
	 * @param oClassInfo 分类，为null时查询总数量
	 */
	public int queryDocumentNum(User user, ClassInfo oClassInfo)
			throws WCMException;

	/**
	 * Like the two-argument count, with oFilter applied as well.
	 */
	public int queryDocumentNum(User user, ClassInfo oClassInfo,
			WCMFilter oFilter) throws WCMException;
	/**
	 * 把分类oClassInfo下的视图数据改到新的分类（sNewClassIds，逗号分隔；为空时移出该分类）
	 */
	public void moveViewDatasByClassInfo(User user, ClassInfo oClassInfo,
			String sNewClassIds) throws WCMException;

	/**
	 * 把视图数据从源分类移到目标分类
	 */
	public void moveViewDatasByClassInfos(MetaViewDatas oViewDatas,
			ClassInfos oSourceClassInfos, ClassInfo oTargetClassInfo,
			User loginUser) throws WCMException;

	/**
	 * 把视图数据复制到目标分类（保留原分类）
	 */
	public void copyViewDatasByClassInfos(MetaViewDatas oViewDatas,
			ClassInfos oClassInfos, User loginUser) throws WCMException;

	/**
	 * 多个文档所属的分类
	 */
	public ClassInfos queryClassInfos(User loginUser, Documents oDocuments,
			WCMFilter oFilter) throws WCMException;
}
