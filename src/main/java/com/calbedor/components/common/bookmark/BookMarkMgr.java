/*
 * Manages the login user's bookmarks and bookmark kinds, which form a tree linked by ParentId, and
 * the sharing of both with users and groups. Queries for the current user take it from the login
 * context, build a SQL where-clause string, merge any caller-supplied WCMFilter into it and open
 * the matching collection through that collection's openWCMObjs. Kind trees are walked recursively
 * through getChildren, both to forbid moving a kind under itself or a descendant and to delete a
 * kind with everything below it. Share rows in WCMMARKSHARE carry an object type, object id,
 * viewer type and viewer id. shareTo rewrites them per viewer type, cancelShares removes them, and
 * the shared-item queries match a user either directly or through WCMGRPUSER group membership.
 */
package com.calbedor.components.common.bookmark;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Manage bookMarks<br>
 */
public class BookMarkMgr 
{
	/**
	 * Sentinel kind id: when getBookMarks(int, ...) sees -1 it adds no MKind condition, so every
	 * bookmark the user created is returned, whereas 0 selects only bookmarks at the root.
	 */
	private static final int ALL_BOOKMARKS = -1;
	/**
	* 缺省的Logger
	*/
	private static Logger m_oLogger = Logger.getLogger(BookMarkMgr.class.getName());	
    
    
	/**
	 * 在不同节点间移动书签
	 * @param obj			移动的书签
     * @param target_kind	目的节点
	 * @throws WCMException
	 */
	public void moveBookMark(BookMark obj,MarkKind target_kind) throws WCMException
	{
		// Both arguments are checked before the login lookup, so a null argument reports the
		// invalid-object error even without a session.
		assertNotNull(obj);
		assertNotNull(target_kind);
		// The edit check runs against the login user before the kind is changed, and update then
		// persists the new kind under the same user.
		obj.canEdit(getLoginUser());
		obj.setKind(target_kind);
		obj.update(getLoginUser());
	}
	
	
	/**
	 * 移动分类
	 * @param obj			被移动的分类
	 * @param target_kind	目标分类
	 * @throws WCMException
	 */
	public void moveMarkKind(MarkKind obj,MarkKind target_kind) throws WCMException
	{
		assertNotNull(obj);
		assertNotNull(target_kind);
		obj.canEdit(getLoginUser());
		// Guards against cycles: with kind 5 whose child is 9, moving 5 under 9 calls
		// isSelfOrDescendant(5, 9), which finds 9 among the children of 5 and so throws before
		// ParentId is touched.
		if (isSelfOrDescendant(obj, target_kind.getId()))
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label8", "不能将分类移动到其自身或其子分类下!"));
		obj.setParent(target_kind.getId());
        obj.update(getLoginUser());
	}	

	/**
	 * Depth-first search from kind down its subtree, returning true when kind or any descendant
	 * has targetId. Children come from getChildren, so only kinds created by the login user are
	 * visited, and the recursion relies on the tree having no cycles.
	 */
	private boolean isSelfOrDescendant(MarkKind kind, int targetId) throws WCMException
	{
		if (kind.getId() == targetId)
			return true;
		MarkKinds children = getChildren(kind, null);
		for (int i = 0; i < children.size(); i++)
		{
			MarkKind child = (MarkKind)children.getAt(i);
			if (child != null && isSelfOrDescendant(child, targetId))
				return true;
		}
		return false;
	}
	
	/**
	 * 返回共享给当前用户的书签
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public MarkShares getShareMarks(WCMFilter filter) throws WCMException
	{
		// Only share rows whose ViewerId equals the user's id are selected; ViewerType is not part
		// of this condition, and the caller's filter is merged on top.
		User user = getLoginUser();
        WCMFilter tmpFilter = new WCMFilter("", "ViewerId=" + user.getId(), "", "ShareId");
		tmpFilter.mergeWith(filter);
		return MarkShares.openWCMObjs(user,tmpFilter);
	}	
	
    /**
     * 选取共享给某用户的书签
     * @param user 指定的用户
     * @return 指定用户可以看到的所有被共享的书签
     */
	public BookMarks getSharedBookMarks(User user,WCMFilter filter) throws WCMException
	{
		assertNotNull(user);
		StringBuffer sb=new StringBuffer();//MarkShare.ObjId=BookMark.MarkId
		// Builds an EXISTS clause that keeps a bookmark when WCMMARKSHARE has a row of OBJTYPE 303
		// for it whose viewer is either this user with VIEWERTYPE 204 or, with VIEWERTYPE 201, a
		// group the user belongs to according to WCMGRPUSER. The same 303, 204 and 201 appear in
		// deleteBookMark, getSharedUsers and getSharedGroups.
		sb.append("EXISTS(");
		sb.append(" SELECT OBJID FROM ");sb.append("WCMMARKSHARE");sb.append(" MarkShare ");	
		sb.append(" WHERE(");
		sb.append(" (VIEWERID=");sb.append(user.getId());
		sb.append(" AND VIEWERTYPE=");sb.append(204);
		sb.append(" AND OBJTYPE=");sb.append(303);
		sb.append(" )");
		sb.append(" OR " );
		sb.append(" (VIEWERTYPE=");	sb.append(201);
		sb.append(" AND OBJTYPE=");	sb.append(303);
		sb.append(" AND EXISTS(");
		sb.append(" SELECT ");sb.append("GROUPID");
		sb.append(" FROM ");sb.append("WCMGRPUSER");
        sb.append(" GrpUser ");
		sb.append(" WHERE ");sb.append("USERID");
		sb.append("=");sb.append(user.getId());
        sb.append(" AND MarkShare.VIEWERID=GrpUser.");sb.append("GROUPID");
		sb.append(" )");
		sb.append(" )");
		sb.append(" )");
		// Correlates the subquery with the outer WCMBOOKMARK row, so each bookmark is tested only
		// against its own share rows.
		sb.append(" AND MarkShare.ObjId=");sb.append("WCMBOOKMARK");sb.append('.');sb.append("MARKID");
		sb.append(" )");
		WCMFilter tmpFilter = new WCMFilter("", sb.toString(), "");
		tmpFilter.mergeWith(filter);
		return BookMarks.openWCMObjs(user,tmpFilter);
	}
	
    /**
     * 选取共享给某用户的书签分类
     * @param user 指定的用户
     * @return 指定用户可以看到的所有被共享的书签分类
     */    
	public MarkKinds getSharedMarkKinds(User user,WCMFilter filter) throws WCMException
	{
		assertNotNull(user);
		StringBuffer sb=new StringBuffer();//MarkShare.ObjId=MarkKind.KindId
		// Same shape as the bookmark query, but with OBJTYPE 307, the type deleteMarkKind uses for
		// kind shares.
		sb.append("EXISTS(");
		sb.append(" SELECT OBJID FROM ");sb.append("WCMMARKSHARE");sb.append(" MarkShare ");	
		sb.append(" WHERE(");
		sb.append(" (VIEWERID=");sb.append(user.getId());
		sb.append(" AND VIEWERTYPE=");sb.append(204);
		sb.append(" AND OBJTYPE=");sb.append(307);
		sb.append(" )");
		sb.append(" OR " );
		sb.append(" (VIEWERTYPE=");	sb.append(201);
		sb.append(" AND OBJTYPE=");	sb.append(307);
		sb.append(" AND EXISTS(");
		sb.append(" SELECT ");sb.append("GROUPID");
		sb.append(" FROM ");sb.append("WCMGRPUSER");
        sb.append(" GrpUser ");
		sb.append(" WHERE ");sb.append("USERID");
		sb.append("=");sb.append(user.getId());
        sb.append(" AND MarkShare.VIEWERID=GrpUser.");sb.append("GROUPID");
		sb.append(" )");
		sb.append(" )");
		sb.append(" )");
		// KINDID is left unqualified and ties the share's ObjId to the kind row of the outer
		// query.
		sb.append(" AND MarkShare.ObjId=");sb.append("KINDID");
		sb.append(" )");
		WCMFilter tmpFilter = new WCMFilter("", sb.toString(), "");
		tmpFilter.mergeWith(filter);
		return MarkKinds.openWCMObjs(user, tmpFilter);
	}		
	
	/**
	 * 返回当前用户在指定分类下的所有书签
	 * @return	书签集合
	 */
	public BookMarks getBookMarks(int kind_id,WCMFilter filter) throws WCMException
	{
		User user = getLoginUser();
        StringBuilder myNewFilterString = new StringBuilder();
        myNewFilterString.append("CrUser");
        // The user name is passed through CMyString.filterForSQL before it is quoted, because it
        // is spliced straight into the SQL string.
        myNewFilterString.append("='" + CMyString.filterForSQL(user.getName()) + "' ");      
		// Example: kind_id 12 yields CrUser='name' AND MKind=12, while kind_id -1 stops after the
		// CrUser condition and lists all of the user's bookmarks.
		if(kind_id != ALL_BOOKMARKS)
		{
            myNewFilterString.append(" AND ");
            myNewFilterString.append("MKind");
            myNewFilterString.append("=") ;
            myNewFilterString.append(kind_id);
		}
		WCMFilter tmpFilter = new WCMFilter("",myNewFilterString.toString(),"MarkId ASC");
		tmpFilter.mergeWith(filter);
		return BookMarks.openWCMObjs(user,tmpFilter);
	}
	

	
	/**
	 * 获取当前用户在指定分类下的书签
	 * @param kind 指定的分类对象，若为null则表示要查找根节点下的所有书签
	 * @param filter 获取书签的过滤条件
	 * @return  书签集合
	 * @throws WCMException
	 */
	public BookMarks getBookMarks(MarkKind kind,WCMFilter filter) throws WCMException
	{
		// A null kind maps to id 0, the root, not to ALL_BOOKMARKS.
		if(kind==null)
			return getBookMarks(0,filter);
		else
			return getBookMarks(kind.getId(),filter);
	}
	
	public BookMarks getBookMarks(WCMFilter filter) throws WCMException
	{
		return getBookMarks(ALL_BOOKMARKS,filter);
	}
	
	/**
	 * 返回当前用户的书签节点
	 * @return	分类集合
	 */
	public MarkKinds getMarkKinds(WCMFilter filter) throws WCMException
	{
		User user = getLoginUser();
        StringBuffer sb = new StringBuffer();
        sb.append("CrUser");sb.append("='").append(CMyString.filterForSQL(user.getName())).append("'");
        sb.append(" AND ");
        // ParentId=0 restricts the result to top-level kinds; nested kinds are reached through
        // getChildren.
        sb.append("ParentId");sb.append("=0");
		WCMFilter tmpFilter = new WCMFilter("", sb.toString(), "KindId ASC");
		tmpFilter.mergeWith(filter);
		return MarkKinds.openWCMObjs(user,tmpFilter);
	}

	/**
	 * 返回当前用户的指定kind下的所有子书签节点
	 * @param kind	父书签节点
	 * @return
	 * @throws WCMException
	 */
	public MarkKinds getChildren(MarkKind kind,WCMFilter filter) throws WCMException
	{
		// A null kind is treated as the root (0), so getChildren(null, f) selects the same
		// top-level kinds of the login user as getMarkKinds.
		int kindId = 0 ;
		if(kind != null)
			kindId = kind.getId();

        StringBuffer sb = new StringBuffer();
        sb.append("ParentId");sb.append("=").append(kindId).append(" AND ");
        sb.append("CrUser");
        sb.append("='").append(CMyString.filterForSQL(getLoginUser().getName())).append("'");
        
		WCMFilter tmpFilter = new WCMFilter("", sb.toString(), "KindId");
		tmpFilter.mergeWith(filter);
		return MarkKinds.openWCMObjs(getLoginUser(),tmpFilter);
	}
	

	
	/**
	 * 删除书签分类
	 * @param kind 要删除的书签分类
	 * @return	返回删除的成功与否
	 * @throws WCMException
	 */
	public boolean deleteMarkKind(MarkKind kind) throws WCMException
	{
		assertNotNull(kind);
		// The kind itself goes first, so a kind that may not be deleted keeps its children,
		// shares and bookmarks.
		if (kind.delete(getLoginUser()) != 1)
			return false;
		//删除kind的子节点
		deleteChildren(kind);
		StringBuffer sbShare = new StringBuffer();
		sbShare.append("DELETE FROM " + "WCMMarkShare" + " WHERE ");
		sbShare.append("ObjType" + "=");
		sbShare.append(307).append(" AND ");
		sbShare.append("ObjId");sbShare.append("=");sbShare.append(kind.getId());
		StringBuffer sbBookmark = new StringBuffer();
		sbBookmark.append("DELETE FROM " + "WCMBookMark" + " WHERE ");
		sbBookmark.append("MKind");sbBookmark.append("=");sbBookmark.append(kind.getId());
		// Shares of the kind (type 307) and its bookmarks are deleted in one batch after the kind
		// row itself; shares of the deleted bookmarks are not removed here.
		String sqls[]={sbShare.toString(),sbBookmark.toString()};
		// The kind's share rows and its bookmarks go out in one call to sqlExecuteUpdate, and the
		// method reports true once that call returns without an exception, whatever row counts it
		// produced.
		getDBManager().sqlExecuteUpdate(sqls) ;
		return true;
	}	

	/**
	 * 删除所有的子节点
	 * @param kind		节点
	 * @throws WCMException
	 */
	private void deleteChildren(MarkKind kind) throws WCMException
	{
		// The child list is read before any child is deleted. Each child goes through
		// deleteMarkKind, which deletes the child's row and then recurses into its own children,
		// so the subtree is removed depth first; a child whose delete does not return 1 keeps its
		// subtree, and the loop moves on.
		MarkKinds children = getChildren(kind, null);
		for (int i = 0; i < children.size(); i++)
		{
			MarkKind child = (MarkKind)children.getAt(i);
			if (child != null)
			{
				deleteMarkKind(child) ;
			}
		}
	}
	
	/**
	 * 删除书签
	 * @param mark  要删除的cms对象BookMark
	 * @return	返回删除的成功与否
	 * @throws WCMException
	 */
	public boolean deleteBookMark(BookMark mark) throws WCMException
	{
		assertNotNull(mark);
		// Shares of type 303 for this bookmark are deleted by direct SQL before the bookmark
		// itself, so they are removed even when the bookmark's delete does not report exactly one
		// row.
		StringBuffer sbShare = new StringBuffer();
		sbShare.append("DELETE FROM " + "WCMMarkShare" + " WHERE ");
		sbShare.append("ObjType" + "=");
		sbShare.append(303).append(" AND ");
		sbShare.append("ObjId");sbShare.append("=");sbShare.append(mark.getId());
		String sqls=sbShare.toString();
		getDBManager().sqlExecuteUpdate(sqls) ;
		// Success means delete affected exactly one row.
		return (mark.delete(ContextHelper.getLoginUser()) == 1);
	}
	

	
	/**
	 * To change the share status of the cms object<br>
	 * @param viewerType
	 * @param viewers
	 * @param objType
	 * @param objId
	 * @throws WCMException
	 */
	private void shareMark(int viewerType,String viewers,int objType,int objId)throws WCMException
	{
		// A null or empty viewer list first cancels every share of the object, of any viewer type,
		// through cancelShares.
		if(viewers == null || viewers.length() == 0)
			cancelShares(objType, objId);
		// Existing shares are matched on object type, object id and viewer type, so sharing to
		// groups leaves the user shares of the same object untouched.
		WCMFilter filter = new WCMFilter("", "ObjType" + "=" + 
                objType + " AND " + "ObjId" +
						"=" + objId + " AND " + "ViewerType" + "=" + viewerType, "");
		
		MarkShares shares = MarkShares.openWCMObjs(ContextHelper.getLoginUser(), filter);
		if (!shares.isEmpty())		//先把原来所有的共享都删除
			shares.removeAll();
		MarkShare markShare = null;
		int toUserId = 0 ;
		// Each comma-separated token becomes one share row; "3,7" with viewerType 204 stores two
		// rows with ViewerId 3 and 7. A token that is not an integer throws, and rows already
		// stored for earlier tokens stay.
		StringTokenizer strToken = new StringTokenizer(viewers,",");
		while(strToken.hasMoreElements())
		{
			try
			{
				toUserId = Integer.parseInt((String)strToken.nextElement());
			}
			catch(NumberFormatException e)
			{
				m_oLogger.error("failed to parse the id sequence!",e);
				throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label1", "无效的共享者id"),e);
			}
			markShare = (MarkShare)shares.addNew();
			markShare.setObjId(objId);
			markShare.setObjType(objType);
			markShare.setViewerId(toUserId);
			markShare.setViewerType(viewerType);
			markShare.setCrUser(ContextHelper.getLoginUser());
			// Each new share is written at once and the collection is cleared, so the next addNew
			// starts from an empty collection.
			shares.update();
			shares.clear();
		}
	}	
	
	/**
	 * Rejects a null object and delegates with its id; the result lists groups whose ids appear as
	 * ViewerId in share rows of the given type with viewer type 201, and getSharedUsers does the
	 * same for users with 204.
	 */
	public Groups getSharedGroups(int objType,CMSObj cmsObj) throws WCMException
	{
		if (cmsObj == null)
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label2", "传入无效的对象[null]，无法完成取消共享操作！"));
		return getSharedGroups(objType,cmsObj.getId());
	}
	
	public Users getSharedUsers(int objType,CMSObj cmsObj) throws WCMException
	{
		if (cmsObj == null)
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label2", "传入无效的对象[null]，无法完成取消共享操作！"));
		return getSharedUsers(objType,cmsObj.getId());
	}	
	
	/**
	 * To get the shared usersInfo<br>
	 * @param objType
	 * @param nObjId
	 * @return
	 * @throws WCMException
	 */
	private  Users getSharedUsers(int objType,int nObjId) throws WCMException
	{ 
		// Selects users whose USERID appears as ViewerId in the shares of this object with
		// ViewerType 204.
		String sql = 
			   "USERID" + " IN (" +
			   "SELECT " + "ViewerId" +  " FROM " + "WCMMARKSHARE" +				
			   " WHERE " + "ObjType" + "=" + objType + " AND " + 
			   "ObjId" + "=" + nObjId + " AND " + 
			   "ViewerType" + "=" + 204 + ")" ;
		WCMFilter filter = new WCMFilter("",sql, "");		
		return Users.openWCMObjs(ContextHelper.getLoginUser(),filter);
	}	
	
	private  Groups getSharedGroups(int objType,int nObjId) throws WCMException
	{ 
		String sql = 
			   "GROUPID" + " IN (" +
			   "SELECT " + "ViewerId" +  " FROM " + "WCMMARKSHARE" +				
			   " WHERE " + "ObjType" + "=" + objType + " AND " + 
			   "ObjId" + "=" + nObjId + " AND " + 
			   "ViewerType" + "=" + 201 + ")" ;

		WCMFilter filter = new WCMFilter("",sql, "");		
		return Groups.openWCMObjs(ContextHelper.getLoginUser(),filter);
	}
	
	/**
	 * To check if the sharesMeber is available<br>
	 * @param viewerType
	 * @param shareMembers
	 * @return
	 * @throws WCMException
	 */
	private boolean isValidViewer(int viewerType,String shareMembers) throws WCMException
	{
		// For groups and users the list counts as valid when findByIds returns at least one match,
		// so "3,999" passes if id 3 exists. Role viewers are accepted without a lookup, and any
		// other type is rejected.
		if(shareMembers == null)
			return false;
		switch (viewerType)
		{
			case Group.OBJ_TYPE:
			{
				Groups groups = Groups.findByIds(getLoginUser(),shareMembers);
				return (groups != null && !groups.isEmpty());
			}
			case User.OBJ_TYPE:
			{
				Users users = Users.findByIds(getLoginUser(),shareMembers);
				return (users != null && !users.isEmpty());
			}
			case Role.OBJ_TYPE:
				return true;
			default:
				return false;
		}
	}	
	

	

	/**
	 * Get DBManager<br>
	 * @return
	 * @throws WCMException
	 */
	protected DBManager getDBManager() throws WCMException
	{
		// Throws unless DBManager.getDBManager returns a started manager.
		DBManager oMgr = DBManager.getDBManager();
		if(oMgr == null || !oMgr.isStarted())
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label3", 
				"DBManaer配置不正确！"));
		if(!oMgr.isStarted())
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label4",
			"DBManaer没有启动！"));
		return oMgr;
	}

	/**
	 * To save a bookmark<br>
	 * @param bookMark
	 * @return
	 * @throws WCMException
	 */
	public BookMark saveBookMark(BookMark bookMark) throws WCMException
	{
		assertNotNull(bookMark);
		// Saves with the context's login user and returns the same instance it was given.
		bookMark.save(ContextHelper.getLoginUser());
		return bookMark;
	}
	
	/**
	 * To save the markKind<br>
	 * @param markKind
	 * @return
	 * @throws WCMException
	 */
	public MarkKind saveMarkKind(MarkKind markKind) throws WCMException
	{
		assertNotNull(markKind);
		markKind.save(ContextHelper.getLoginUser());
		return markKind;
	}
	
	/**
	 * To cancel all the share status of the specified types and CMSObjs<br>
	 * @param objType
	 * @param cmsObjs
	 * @throws WCMException
	 */
	public void cancelShares(int objType,CMSBaseObjs cmsObjs) throws WCMException
	{
		// Null or empty collections throw; otherwise each object's shares of objType are removed,
		// whatever their viewer type.
		if(cmsObjs == null || cmsObjs.isEmpty())
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label2", "传入无效的对象[null]，无法完成取消共享操作！"));
		for(int i=0;i <cmsObjs.size();i ++)
	  		this.cancelShares(objType,cmsObjs.getAt(i).getId());
	}

	
	/**
	 * To share the specified CMSObjs to the given viewers<br>
	 * @param objType
	 * @param cmsObjs
	 * @param viewerType
	 * @param shareMembers
	 * @throws WCMException
	 */
	public void shareTo(int objType,CMSBaseObjs cmsObjs,int viewerType,String shareMembers)throws WCMException
	{  		
		// A blank member list returns silently before the objects are checked, so it neither
		// shares nor cancels anything.
		if (shareMembers == null || shareMembers.trim().length() <= 0)
			return;
		if (cmsObjs == null || cmsObjs.isEmpty())
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label2", "传入无效的对象[null]，无法完成取消共享操作！"));
 		// Viewer validation runs once for the whole list before any object is shared; each object
 		// then has its shares of this viewer type replaced through shareMark.
 		if (!isValidViewer(viewerType,shareMembers))
 			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label5", "无效的共享者!"));
        for(int i=0;i<cmsObjs.size();i++)
		    shareMark(viewerType,shareMembers,objType,cmsObjs.getAt(i).getId());			
	}

	/**
	 * Cancel the shares of obj<br>
	 * @param objType
	 * @param nObjId
	 * @throws WCMException
	 */
	private void cancelShares(int objType,int nObjId) throws WCMException
	{
        // Opens all share rows for the id and type, across every viewer type, and removes them.
        WCMFilter filter = new WCMFilter("","ObjId" + "=" + nObjId + " AND " + "ObjType" + "=" + objType,"");
		MarkShares shares = MarkShares.openWCMObjs(getLoginUser(),filter);
		shares.removeAll();
	} 
	
	/**
	 * To assert target is not null<br>
	 * @param obj
	 * @throws WCMException
	 */
	private void assertNotNull(BaseObj obj)  throws WCMException
	{
	   	if (obj == null)
	   		throw new WCMException(10,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label6", "无效的对象[null],无法完成操作!"));
	}
	
	/**
	 * Get current user from ContextHelper<br>
	 * @return
	 * @throws WCMException
	 */
	private User getLoginUser() throws WCMException
	{
		// Methods that call this get error code 1001 when no user is logged in, distinct from code
		// 10, which every other error in this class uses.
		User user = ContextHelper.getLoginUser();
		if (user == null)
			throw new WCMException(1001,I18NMessage.get(BookMarkMgr.class, "BookMarkMgr.label7", "用户未登录或登录超时!"));
		return user;	
	}	
}
