/*
 * Wraps two manager objects from DreamFactory to query documents, views and categories by
 * comma-separated id strings. The four-argument query methods can expand one category id into that
 * id plus all its descendant ids. They then resolve the id list into a ClassInfos collection and
 * pass it, with the caller's filter, to the view manager. The shorter overloads delegate with
 * withChildren false or build a doc-kind filter. Both managers are set only in the constructor, so
 * every method relies on construction having succeeded.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IClassInfoViewMgr;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 逻辑视图服务类；为开发者封装数据访问接口
 * 
 */
public class ClassInfoViewService 
{
	/**
	 * Looked up by id "IClassInfoMgr"; used only to find all-level descendants of a category.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;
	/**
	 * Performs the actual document, view and category lookups behind every public method.
	 */
	private IClassInfoViewMgr m_oClassInfoViewMgr = null;
	public ClassInfoViewService()
	{
		m_oClassInfoMgr = (IClassInfoMgr)DreamFactory.createObjectById("IClassInfoMgr");
		m_oClassInfoViewMgr = (IClassInfoViewMgr)DreamFactory.createObjectById("IClassInfoViewMgr");
	}
	
	/**
	 * 查询指定分类下的对象数据
	 * @param loginUser
	 * @param sClassInfoIds
	 * @param otherFilter
	 * @param withChildren
	 * @return
	 * @throws WCMException
	 */
	public Documents queryDocuments(User loginUser, 
			String sClassInfoIds, WCMFilter otherFilter, boolean withChildren) throws WCMException
	{
		String allClassInfoIds = sClassInfoIds;
		// Expansion parses sClassInfoIds as one integer, so with withChildren true it must hold a
		// single id; a list such as "3,5" makes Integer.parseInt throw NumberFormatException.
		if(withChildren && sClassInfoIds!=null )
		{
			String subClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, ClassInfo.findById(Integer.parseInt(sClassInfoIds)), null);
			// Descendants are appended only when non-empty, e.g. "7" with children "12,13" gives
			// "7,12,13"; an empty result leaves "7" without a trailing comma.
			if(subClassInfoIds!=null && subClassInfoIds.length()>0)
			{
				allClassInfoIds = allClassInfoIds+","+subClassInfoIds;
			}
		}
		return m_oClassInfoViewMgr.queryDocuments(loginUser, ClassInfos.findByIds(loginUser, allClassInfoIds), otherFilter);
	}
	/**
	 * 查询指定分类下的对象数据
	 * @param loginUser
	 * @param sClassInfoIds
	 * @param otherFilter
	 * @return
	 * @throws WCMException
	 */
	public Documents queryDocuments(User loginUser, String sClassInfoIds, WCMFilter otherFilter) throws WCMException
	{
		return queryDocuments(loginUser, sClassInfoIds, otherFilter, false);
	}
	/**
	 * 查询指定分类下的某一类型的对象数据
	 * @param loginUser
	 * @param sClassInfoIds
	 * @param viewId
	 * @return
	 * @throws WCMException
	 */
	public Documents queryDocuments(User loginUser, String sClassInfoIds, String viewId, boolean withChildren) throws WCMException
	{
		WCMFilter filter = null;
		// A null viewId passes a null filter, so no dockind restriction is added; otherwise one
		// bound value restricts dockind to viewId.
		if(viewId!=null)
		{
			filter = new WCMFilter("","dockind=?","");
			filter.addSearchValues(viewId);
		}
		return queryDocuments(loginUser, sClassInfoIds, filter, withChildren);
	}
	
	/**
	 * 查询指定分类下关联的视图
	 * @param loginUser
	 * @param sClassInfoIds
	 * @param otherFilter
	 * @param withChildren
	 * @return
	 * @throws WCMException
	 */
	public MetaViews queryViews(User loginUser, 
			String sClassInfoIds, WCMFilter otherFilter, boolean withChildren) throws WCMException
	{
		String allClassInfoIds = sClassInfoIds;
		// Same single-id precondition and id expansion as the document query above.
		if(withChildren && sClassInfoIds!=null )
		{
			String subClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, ClassInfo.findById(Integer.parseInt(sClassInfoIds)), null);
			if(subClassInfoIds!=null && subClassInfoIds.length()>0)
			{
				allClassInfoIds = allClassInfoIds+","+subClassInfoIds;
			}
		}
		return m_oClassInfoViewMgr.queryViews(loginUser, ClassInfos.findByIds(loginUser, allClassInfoIds), otherFilter);
	}
	/**
	 * 查询指定分类下关联的视图
	 * @param loginUser
	 * @param sClassInfoIds
	 * @param otherFilter
	 * @return
	 * @throws WCMException
	 */
	public MetaViews queryViews(User loginUser, String sClassInfoIds, WCMFilter otherFilter) throws WCMException
	{
		return queryViews(loginUser, sClassInfoIds, otherFilter, false);
	}
	/**
	 * 查询指定的文档对象所关联的分类
	 * @param loginUser
	 * @param sDocIds
	 * @param otherFilter
	 * @return
	 * @throws WCMException
	 */
	public ClassInfos queryClassInfos(User loginUser, String sDocIds, WCMFilter otherFilter) throws WCMException
	{
		// Documents are resolved from the comma-separated sDocIds before the view manager looks up
		// their categories.
		return m_oClassInfoViewMgr.queryClassInfos(loginUser, Documents.findByIds(loginUser, sDocIds), otherFilter);
	}
}
