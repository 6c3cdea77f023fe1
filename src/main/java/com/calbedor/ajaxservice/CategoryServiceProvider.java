/*
 * Serves AJAX requests for categories: deleting one or several, loading one by id or a blank new
 * one, querying with the request's filter, saving new or edited categories, returning a category's
 * path, and building HTML tree fragments. Every method reads its inputs from the MethodContext and
 * acts as the user from ContextHelper.getLoginUser. All tree builders funnel into
 * appendCategoryHTML, which writes one div per category; nodes written through makeCategoryHTML
 * get an empty ul pair when they are not leaves, and their children are not loaded. The
 * ICategoryMgr made in the constructor is shared for child queries, deletion and paths.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.util.Category;
import com.calbedor.components.wcm.util.Categorys;
import com.calbedor.components.wcm.util.ICategoryMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;
import java.util.Map;

public class CategoryServiceProvider implements ICategoryServiceProvider
{
	/**
	 * SelectType values; SELECT_NODE is the default, and only ONLY_SELECT_LEAF changes output,
	 * adding onlyNode='true' to non-leaf nodes in appendCategoryHTML.
	 */
	private static final int SELECT_NODE = 0;
	private static final int ONLY_SELECT_LEAF = 1;
	/**
	 * Created by DreamFactory from the id ICategoryMgr in the constructor and used by every
	 * instance method that queries children, deletes or builds paths.
	 */
	private ICategoryMgr m_oCategoryMgr = null;

	public CategoryServiceProvider()
	{
		m_oCategoryMgr = (ICategoryMgr) DreamFactory
				.createObjectById("ICategoryMgr");
	}

	public void delete(MethodContext oMethodContext) throws WCMException
	{
		User  loginUser = ContextHelper.getLoginUser();
		int nCategoryId = oMethodContext.getObjectId();
		Category delObj = null;
		// A positive single object id deletes just that category; otherwise the objectIds list is
		// loaded and each category found is deleted in turn, with null entries skipped.
		if (nCategoryId > 0)
		{
			delObj = Category.findById(nCategoryId);
			m_oCategoryMgr.deleteCategory( loginUser,delObj);
		}else
		{
			Categorys categorys = Categorys.findByIds(loginUser,oMethodContext.getObjectIds());
			int nSize = categorys.size();
			for(int i=0; i<nSize; i++)
			{
				delObj = (Category) categorys.getAt(i);
				if(delObj == null) continue;
				m_oCategoryMgr.deleteCategory( loginUser,delObj);
			}
		}

	}

	public Object findByIds(MethodContext oMethodContext) throws Throwable
	{
		return null;
	}

	public Object findById(MethodContext oMethodContext) throws WCMException
	{
		Category category = null;
		int nCategoryId = oMethodContext.getObjectId();
		// Id 0 yields an unsaved new instance instead of a lookup; any other id is looked up and
		// may yield null.
		if (nCategoryId == 0)
		{
			category = Category.createNewInstance();
		} else
		{
			category = Category.findById( nCategoryId );
		}
		return category;
	}

	public Object query( MethodContext oMethodContext ) throws WCMException
	{
		WCMFilter oFilter = oMethodContext.getExtraWCMFilter();	
		return Categorys.openWCMObjs( ContextHelper.getLoginUser(), oFilter );
	}
//	api save,处理三种情况
//	1.创建为一级分类 2.指定父节点 3.指定编辑分类
	public Category saveCategory(MethodContext oMethodContext) throws WCMException
	{
		User  loginUser = ContextHelper.getLoginUser();
		//用于保存Category
		Category category = null;
		//用于判断是否指定了父节点
		Category parentCategory = null;
		int nParentId = oMethodContext.getValue("ParentId",0);
		if (nParentId>0)
		{
			parentCategory = Category.findById( nParentId );
			if(parentCategory==null){
				throw new WCMException("指定的父节点[Id="+nParentId+"]不存在！");
			}
		}
		// A positive objectId edits the existing category, and ParentId is then only validated,
		// not applied by this branch; zero or absent creates a new category under ParentId.
		int nCategoryId = oMethodContext.getValue( "objectId", 0 );
		if (nCategoryId > 0)
		{
//			有objectId就是编辑分类
			category = Category.findById( nCategoryId );
			if(category==null){
				throw new WCMException("指定的分类节点[ID="+nCategoryId+"]没有找到！");
			}
		} 
		else 
		{
			category = Category.createNewInstance();
			category.setParentId(nParentId);
			if (parentCategory != null)
			{
				// A root parent becomes the new category's root, otherwise the parent's own root
				// is inherited: parent 7 with root 3 gives root 3, while a root parent 7 gives
				// root 7. With no parent the root is 0.
				category.setRootId(parentCategory.isRoot() ? parentCategory.getId() : parentCategory.getRootId());
			}else{
				category.setRootId(0);
			}
		}
		//jsp传过来的值,添加的属性作为对象的属性
		WCMAJAXServiceHelper.setWCMObjectProperties( loginUser, oMethodContext, category,new String[]{"objectId"}  );
		// Saving follows the copy of the request properties, all but objectId, so new and edited
		// categories both persist those values.
		category.save(loginUser);	
		return category;
	}

	public String createCategoryTreeHTML(MethodContext oMethodContext)
			throws Throwable 
	{
		User  loginUser = ContextHelper.getLoginUser();
		int nParentId = oMethodContext.getValue("ParentId",0);
		Category parentCategory = Category.findById( nParentId );
			// An unknown ParentId fails the request with WCMException instead of returning an
			// empty tree.
			if(parentCategory==null){
				throw new WCMException("指定的父节点[Id="+nParentId+"]不存在！");
			}
			// Only the direct children are written, each through makeCategoryHTML, so deeper
			// levels stay unloaded.
			Categorys oChilds = m_oCategoryMgr.queryChildren( loginUser,parentCategory,null );
			int nSelectType = oMethodContext.getValue("SelectType",SELECT_NODE);
			StringBuffer sb = new StringBuffer(1024 * 50);
		makeCategoryHTML(sb ,oChilds, nSelectType );
		return sb.toString();
	}

	public String createCategoryTreeHTMLOfIds(MethodContext oMethodContext)throws Throwable 
	{
		User  loginUser = ContextHelper.getLoginUser();
		//格式如：112,234,444,334
		String sCategoryIds = oMethodContext.getValue( "objectIds" );		
		int nSelectType = oMethodContext.getValue("SelectType",SELECT_NODE);
		StringBuffer sb = new StringBuffer(1024 * 4);
		// type 0 treats objectIds as one ordered path from the top down; any other type loads the
		// listed categories, asks the manager for their combined comma path and expands ids on it,
		// using a map so each id is rendered at most once.
		if(oMethodContext.getValue("type",0) ==0 )
		{
			int[] nCategoryIds = CMyString.splitToInt( sCategoryIds,",");
			createCategoryTreeHTMLOfIds(sb,nCategoryIds,nSelectType,0);
		}		
		else
		{
			Categorys categorys = Categorys.findByIds( loginUser,sCategoryIds );
			String sPath = m_oCategoryMgr.getPath(categorys) ;
			int[] nCategoryIds = CMyString.splitToInt( sPath,",");		
			Map hashMapIds = new HashMap(nCategoryIds.length);		
			createCategoryTreeHTMLOfIds(sb,nCategoryIds,hashMapIds,nSelectType,0);
		} 				
		return sb.toString();
	}
	/**
	 * Writes the children of oAllCategoryIds[nIndex] and recurses into the child whose id is the
	 * next on the path, writing its siblings collapsed. For path 1,5,9: children of 1 are written,
	 * 5 gets its div and a ul holding the children of 5, and there 9 is written collapsed. It
	 * stops at the path's end, at an unknown id, or at a node without children.
	 */
	private void createCategoryTreeHTMLOfIds(StringBuffer sb,int[] oAllCategoryIds,int nSelectType,int nIndex	) throws WCMException
	{		
		if(nIndex == oAllCategoryIds.length) return;
		int nParentId = oAllCategoryIds[nIndex]; 
		Category parentCategory = Category.findById(nParentId);	
		if(parentCategory==null) return;
		User loginUser = ContextHelper.getLoginUser();
		Categorys oCategorys = m_oCategoryMgr.queryChildren(loginUser,parentCategory,null );
		if (oCategorys.size()<=0) return;
		nIndex++;
		int nSize = oCategorys.size();	
		for (int i = 0; i < nSize; i++)
		{
			Category oCategory = (Category) oCategorys.getAt(i);
			if(oCategory == null) continue;
			// The nIndex+1 test keeps the last id on the path from being expanded, so the deepest
			// listed level is shown but not opened.
			if ( nIndex+1<oAllCategoryIds.length && oCategory.getId() == oAllCategoryIds[nIndex])
			{
			  appendCategoryHTML( sb,oCategory,nSelectType );
			  sb.append("<ul>");
			  createCategoryTreeHTMLOfIds(sb,oAllCategoryIds,nSelectType,nIndex);
			  sb.append( "</ul>" ); 
			}
			else
			{
				makeCategoryHTML( sb,oCategory,nSelectType );				
			}
		}	
	}
	/**
	 * Walks the flattened path list: each id not yet seen is marked, rendered and, if it has
	 * children, followed by a ul of them, after which the next index is handled. A child found
	 * anywhere in the list triggers recursion from the next list position, which renders whatever
	 * id comes next; other children are written collapsed.
	 */
	private void createCategoryTreeHTMLOfIds(StringBuffer sb,int[] oAllCategoryIds,Map hashMapIds,int nSelectType,int nIndex	) throws WCMException
	{		
		if(nIndex>=oAllCategoryIds.length) return;
		// Comparing with == against Boolean.TRUE holds because the map only ever receives
		// Boolean.TRUE as a value.
		if(hashMapIds.get(new Integer(oAllCategoryIds[nIndex])) == Boolean.TRUE) {
			createCategoryTreeHTMLOfIds(sb,oAllCategoryIds,hashMapIds,nSelectType,nIndex+1);
			return;
		}
		else
		{
			hashMapIds.put(new Integer(oAllCategoryIds[nIndex]),Boolean.TRUE);
		}
		Category parentCategory = Category.findById( oAllCategoryIds[nIndex]);	
		if(parentCategory==null){
			// An id with no category behind it is skipped and the walk moves on to the next index.
			createCategoryTreeHTMLOfIds(sb,oAllCategoryIds,hashMapIds,nSelectType,nIndex+1);
			return;
		}
		User loginUser = ContextHelper.getLoginUser();

		appendCategoryHTML(sb,parentCategory,nSelectType);

		Categorys oCategorys = m_oCategoryMgr.queryChildren(loginUser,parentCategory,null );

		if (oCategorys.size()<=0) return;
		sb.append("<ul>");

		nIndex++;
		int nSize = oCategorys.size();	
		for (int i = 0; i < nSize; i++)
		{
			Category oCategory = (Category) oCategorys.getAt(i);
			if(oCategory == null) continue;
			if ( nIndex< oAllCategoryIds.length && isContain(oAllCategoryIds,oCategory.getId()) )
			{
			  createCategoryTreeHTMLOfIds(sb,oAllCategoryIds,hashMapIds,nSelectType,nIndex);
			}
			else
			{
				makeCategoryHTML( sb,oCategory,nSelectType );				
			}
		}
		sb.append("</ul>");		
		createCategoryTreeHTMLOfIds(sb,oAllCategoryIds,hashMapIds,nSelectType,nIndex+1);
	}
	/**
	 * Linear scan, so each level costs its child count times the list length.
	 */
	private boolean isContain(int[] lisAllCategoryIds,int nId)
	{
		int nSize = lisAllCategoryIds.length;
		for (int i = 0; i < nSize; i++)
		{
			if(lisAllCategoryIds[i] == nId) 
				return true;
		}
		return false;
	}
	private void makeCategoryHTML( StringBuffer sb,Categorys categorys,int nSelectType ) throws WCMException
	{
		int nSize = categorys.size();
		for (int i = 0; i < nSize; i++)
		{
			makeCategoryHTML(sb,(Category) categorys.getAt(i),nSelectType);
		}
	}
	
	/**
	 * For a non-leaf only an empty ul pair follows the node; its children are never queried here.
	 */
	private void makeCategoryHTML( StringBuffer sb,Category category,int nSelectType ) throws WCMException
	{
		appendCategoryHTML(sb,category,nSelectType);
		if(!category.isLeaf())
		{
			sb.append("<ul>" );
			sb.append("</ul>\n");
		}
	}	
	/**
	 * Writes one div per category, e.g. id 12 gives objectId='12', id='node_12' and title 'ID:12',
	 * plus cDesc through filterForHTMLValue and a link holding the name through transDisplay. A
	 * null category writes nothing.
	 */
	private void appendCategoryHTML( StringBuffer sb,Category category,int nSelectType )throws WCMException
	{
		if(category == null) return;
		boolean bIsLeaf = category.isLeaf();
		sb.append("<div objectId="); 
		sb.append("'"); 
		sb.append(category.getId()); 
		sb.append("'");
				
		sb.append(" id=");
		sb.append("'"); 
		sb.append("node_");	
		sb.append(category.getId());
		sb.append("'");	
		
		if ( nSelectType == ONLY_SELECT_LEAF && !bIsLeaf)
		{
			sb.append(" onlyNode='true'"); 
		}
		sb.append(" cDesc="); 
		sb.append("'"); 
		sb.append(CMyString.filterForHTMLValue( category.getCDesc() ));
		sb.append("'");
		sb.append(" title=");		
		sb.append("'"); 
		sb.append("ID:"); 
		sb.append(category.getId()); 
		sb.append("'");
		sb.append(">");
		sb.append("<a href=#>");
		sb.append( CMyString.transDisplay( category.getCName() ) );
		sb.append("</a></div>");
	}

	public String getPath(MethodContext oMethodContext) throws WCMException {
		int nCategoryId = oMethodContext.getValue("objectId",0);
		// A missing objectId (0) is refused before any lookup; an unknown id raises error code
		// 200006.
		if(nCategoryId==0) throw new WCMException("没有指定分类ID");		
		Category parentCategory = Category.findById( nCategoryId);
		if(parentCategory==null)throw new WCMException(200006,"指定的分类不存在！[ID="+nCategoryId+"]");
		String sPath = m_oCategoryMgr.getPath(parentCategory);				
		return sPath;
	}

	public int save(MethodContext service) throws WCMException {
		// Returns the id after saveCategory has saved, so a new category reports the id it was
		// stored with.
		Category category = saveCategory(service);
		return category.getId();
	}
}
