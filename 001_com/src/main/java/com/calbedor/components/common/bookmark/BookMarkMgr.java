/*
 * Manages the login user's bookmarks, bookmark kinds and their share rows, working on the
 * WCMBOOKMARK, WCMMARKSHARE and WCMGRPUSER tables through WCMFilter queries and a few raw SQL
 * statements. Most operations resolve the login user first through getLoginUser, and listing
 * queries limit rows to that user's CrUser name before merging the caller's filter on top. A share
 * row links an object (type 303 for bookmarks, 307 for kinds, as the delete methods use them) to a
 * viewer id and a viewer type (204 user, 201 group, 203 everyone). Deleting a kind recurses
 * through its child kinds and then clears that kind's shares and bookmarks. Sharing replaces an
 * object's existing shares of one viewer type with one row per listed id.
 */
package com.calbedor.components.common.bookmark;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Groups;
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

/***书签管理器***/ 

 public  class  BookMarkMgr  {

	/**
	 * Sentinel kind id: when getBookMarks(int, WCMFilter) receives it, no MKind clause is added,
	 * so every bookmark of the login user matches.
	 */
	private final static int  ALL_BOOKMARKS                         =  -1;
	
	/**
	 * Used only by shareMark, to log a viewer id that fails to parse before a WCMException
	 * wrapping that failure is thrown.
	 */
	private static Logger m_oLogger = Logger.getLogger(BookMarkMgr.class.getName());	
	/**
	 * 移动书签
	 * @param _aBookMark
	 * @param _newParent
	 * @throws WCMException
	 */
	    public  void  moveBookMark(BookMark _aBookMark, MarkKind _newParent)throws  WCMException {
		    assertNotNull(_aBookMark);
		    assertNotNull(_newParent);
			// The permission check runs against the login user before the kind is changed, so if
			// it throws, the bookmark is neither modified nor updated.
			_aBookMark.canEdit(getLoginUser());
			_aBookMark.setKind(_newParent);
			_aBookMark.update(getLoginUser());
		}

	    
	    /**
	     * 移动分类
	     * @param _markKind
	     * @param _newParent
	     * @throws WCMException
	     */
		public  void  moveMarkKind(MarkKind _markKind, MarkKind _newParent)throws  WCMException {
		    assertNotNull(_markKind);
		    assertNotNull(_newParent);
			_markKind.canEdit(getLoginUser());
			// Only the parent id is stored on the moved kind; _newParent itself is not saved.
			_markKind.setParent( _newParent.getId());
			_markKind.update(getLoginUser());
		}
		
	
		
		/**
		 * 根据过滤器查询共享给当前用户的MarkShare
		 */
	      public  MarkShares  getShareMarks(WCMFilter  _filter) throws  WCMException {
		    //设置ViewerId=CurrentUser
			User currUser = getLoginUser();
			// Selects share rows whose ViewerId is the login user's id; the caller's filter is
			// merged on top afterwards.
			WCMFilter aFilter = new WCMFilter("","ViewerId="+currUser.getId(),"","ShareId");
			aFilter.mergeWith(_filter);
			
		    return  MarkShares.openWCMObjs(currUser, aFilter);
	    }

	    /*****获得其它用户共享出来的书签******
	     * @param  _aUser  获得该用户拥有访问权限的书签
	     *****/
		public  BookMarks  getSharedBookMarks(User  _aUser, WCMFilter  _filter)  throws  WCMException {
			assertNotNull(_aUser);
			//获得作为共享者的共享书签
			StringBuffer  sbWhere = new StringBuffer();
			// Builds an EXISTS subquery: a bookmark row matches when a share row for it (ObjType
			// 303) names the user directly (ViewerType 204), or names a group (ViewerType 201)
			// that WCMGRPUSER lists the user as a member of. Shares of type 203 are not matched by
			// this clause.
			sbWhere.append("EXISTS(");
				sbWhere.append(" SELECT OBJID FROM ");
				sbWhere.append("WCMMARKSHARE");
				sbWhere.append(" MarkShare ");
				sbWhere.append(" WHERE(");
						sbWhere.append(" (VIEWERID=");
						sbWhere.append(_aUser.getId());
						sbWhere.append(" AND VIEWERTYPE=");
						sbWhere.append(204);
						sbWhere.append(" AND OBJTYPE=");
						sbWhere.append(303);
						sbWhere.append(" )");
					sbWhere.append(" OR ");
						sbWhere.append(" (VIEWERTYPE=");
					    sbWhere.append(201);
						sbWhere.append(" AND OBJTYPE=");
						sbWhere.append(303);
						sbWhere.append(" AND EXISTS(");
								sbWhere.append(" SELECT ");
								sbWhere.append("GROUPID");
								sbWhere.append(" FROM ");
								sbWhere.append("WCMGRPUSER");
								sbWhere.append(" GrpUser ");
								sbWhere.append(" WHERE ");
								sbWhere.append("USERID");
								sbWhere.append("=");
								sbWhere.append(_aUser.getId());
								// Correlates the group branch, so the share's viewer id must be
								// one of the groups found for this user.
								sbWhere.append(" AND MarkShare.VIEWERID=GrpUser.");
								sbWhere.append("GROUPID");
						sbWhere.append(" )");
					sbWhere.append(" )");
				sbWhere.append(" )");
				// This condition sits outside the OR, so both branches must refer to the outer
				// WCMBOOKMARK row's MARKID.
				sbWhere.append(" AND MarkShare.ObjId=");
				sbWhere.append("WCMBOOKMARK");
				sbWhere.append('.');
				sbWhere.append("MARKID");
			sbWhere.append(" )");
		    WCMFilter  aFilter = new  WCMFilter("", sbWhere.toString(), "");
		    aFilter.mergeWith(_filter);
		    // The rows are opened on behalf of _aUser, not the login user.
		    return  BookMarks.openWCMObjs(_aUser, aFilter);
	    }

	      /*****获得其它用户共享出来的书签组类*****/
	    
		  public  MarkKinds  getSharedMarkKinds(User  _aUser, WCMFilter  _filter)throws  WCMException {
		    assertNotNull(_aUser);
			//获得作为共享者的共享书签分类
			StringBuffer  sbWhere = new StringBuffer();
			// Same EXISTS shape as getSharedBookMarks, but it matches kind shares (ObjType 307).
			sbWhere.append("EXISTS(");
				sbWhere.append(" SELECT OBJID FROM ");
				sbWhere.append("WCMMARKSHARE");
				sbWhere.append(" MarkShare ");
				sbWhere.append(" WHERE(");
					sbWhere.append(" (VIEWERID=");
					sbWhere.append(_aUser.getId());
					sbWhere.append(" AND VIEWERTYPE=");
					sbWhere.append(204);
					sbWhere.append(" AND OBJTYPE=");
					sbWhere.append(307);
					sbWhere.append(" )");
					sbWhere.append(" OR ");
					sbWhere.append(" (VIEWERTYPE=");
					sbWhere.append(201);
					sbWhere.append(" AND OBJTYPE=");
					sbWhere.append(307);
					sbWhere.append(" AND EXISTS(");
						sbWhere.append(" SELECT ");
						sbWhere.append("GROUPID");
						sbWhere.append(" FROM ");
						sbWhere.append("WCMGRPUSER");
						sbWhere.append(" GrpUser ");
						sbWhere.append(" WHERE ");
						sbWhere.append("USERID");
						sbWhere.append("=");
						sbWhere.append(_aUser.getId());
						sbWhere.append(" AND MarkShare.VIEWERID=GrpUser.");
						sbWhere.append("GROUPID");
							sbWhere.append(" )");
					sbWhere.append(" )");
				sbWhere.append(" )");
				sbWhere.append(" AND MarkShare.ObjId=");
				// Links the share to the outer kind row through its KINDID column.
				sbWhere.append("KINDID");
			sbWhere.append(" )");
		    WCMFilter  aFilter = new  WCMFilter("", sbWhere.toString(), "");
		    aFilter.mergeWith(_filter);
		    return  MarkKinds.openWCMObjs(_aUser, aFilter);
	    }
		
	    /**
	     * 获得指定书签分类所拥有的书签
	     */
		public  BookMarks  getBookMarks(int _nMarkKindId, WCMFilter  _filter)throws  WCMException {
		   //设置CrUser=CurrentUser
			 User  currUser = getLoginUser();
			 // The user name goes through CMyString.filterForSQL before it is quoted into the
			 // clause. Example: kind id 5 gives CrUser='name' AND MKind=5, while ALL_BOOKMARKS
			 // (-1) leaves out the MKind part.
			 String sWhere ="CrUser='"+CMyString.filterForSQL(currUser.getName())+"' ";
			 if(_nMarkKindId != ALL_BOOKMARKS)
					sWhere += " AND MKind="+_nMarkKindId;
			 WCMFilter aFilter = new WCMFilter("",sWhere,"MarkId ASC");
			 aFilter.mergeWith(_filter);		
			 return BookMarks.openWCMObjs(currUser, aFilter);		
		}
		
		
		   /**
		     * 获得指定书签分类所拥有的书签
		     */
		public BookMarks getBookMarks(MarkKind _markKind,WCMFilter _filter) throws WCMException {
			// A null kind maps to id 0, not to ALL_BOOKMARKS, so only bookmarks with MKind=0 are
			// returned, that is, those at the root level.
			if( _markKind == null){
				int nRootKindId = 0;
				return this.getBookMarks(nRootKindId, _filter);
			}
				return this.getBookMarks(_markKind.getId(), _filter);
		}

		 /**
		 * 根据指定的过滤器记录查询属于当地登录用户的所有BookMarks
		 */
		  public  BookMarks  getBookMarks(WCMFilter  _filter)throws  WCMException {
		      // Passing ALL_BOOKMARKS drops the kind restriction, so every bookmark of the login
		      // user is a candidate.
		      return  getBookMarks(ALL_BOOKMARKS, _filter);
	    }
	    
	    /**
	     * 获得所有属于本地登录用户的书签分类
	     */
	      public  MarkKinds  getMarkKinds(WCMFilter  _filter)throws  WCMException {
		        //设置CrUser=CurrentUser
			      User currUser = getLoginUser();
			      // Returns only the login user's top-level kinds (ParentId=0), ordered by KindId;
			      // deeper levels come from getChildren.
			      WCMFilter aFilter = new WCMFilter("","CrUser='"+CMyString.filterForSQL(currUser.getName())+"' AND ParentId=0","KindId ASC");
			      aFilter.mergeWith(_filter);
			      
		      return  MarkKinds.openWCMObjs(currUser,aFilter);
	    }

	      /***获得某个书签分类的子书签分类***
	       * @param[_parentMarkKind]  分类对象，如果该参数为NULL
	       *                          获得书签类根节点下的所有节点,否则
	       *                          获得该节点下的所有子节点（即二级节点）
	       ***/ 
		  public  MarkKinds  getChildren(MarkKind _parentMarkKind,WCMFilter  _filter)  throws  WCMException
		  {
			  // 0 is the root parent id, as in getMarkKinds, so a null parent yields the top-level
			  // kinds.
			  int nParentId = 0;
			  if(_parentMarkKind != null)
				  nParentId = _parentMarkKind.getId();

			  // The CrUser restriction means deleteChildren only reaches kinds that the login user
			  // created.
			  WCMFilter aFilter = new WCMFilter("","ParentId="+nParentId+" AND CrUser='"+CMyString.filterForSQL(getLoginUser().getName())+"'","KindId");
			  aFilter.mergeWith(_filter);
			  
		      return  MarkKinds.openWCMObjs(getLoginUser(),aFilter);
	    }
		  
	  /**
	   * 删除书签分类对象，同时删除关联的子书签分类和共享信息
	   * @param _aMarkKind 需要删除的书签分类
	   * @return 是否删除成功
	   * @throws WCMException
	   */
      public  boolean deleteMarkKind(MarkKind _aMarkKind)throws  WCMException {
		    // Order matters: the kind row is deleted first, and if delete does not report exactly
		    // one row, false is returned and nothing else is touched. Child kinds are then removed
		    // recursively, and last this kind's share rows (ObjType 307) and the bookmarks filed
		    // under it are removed by raw SQL.
		    assertNotNull(_aMarkKind);
        //删除这个分类
        if( _aMarkKind.delete(getLoginUser()) != 1 )
        	return false;
        
        //删除子书签分类
        deleteChildren(_aMarkKind);
        
        //删除对应的共享与书签
        String[] sSqlArgs = {"DELETE FROM WCMMarkShare WHERE ObjType=307 AND ObjId="+_aMarkKind.getId(),    
        					"DELETE FROM WCMBookMark WHERE MKind="+_aMarkKind.getId()};
        // Both statements are passed to a single sqlExecuteUpdate call; getDBManager throws first
        // if no started manager is available.
        getDBManager().sqlExecuteUpdate(sSqlArgs);
        
        return  true;
	   }
        
        /*以下为内部用方法,用以删除MarkKind下的无用记录
         * 该类为内部方法，主要负责递归删除，不进行权限检查
         * */
      private void deleteChildren(MarkKind _parent) throws WCMException{
    	  // Each child goes through deleteMarkKind, which calls deleteChildren again, so the whole
    	  // subtree below _parent is removed depth first.
    	  MarkKinds childern = getChildren(_parent,null);
    	  for(int i=0;i<childern.size();i++){
    		 MarkKind child = (MarkKind)childern.getAt(i);
    		  // Null entries in the collection are skipped.
    		  if(child!=null){
    			  deleteMarkKind(child);
    		  }
    	  }
      }

        /**
         * 删除书签信息
         */
	         public  boolean  deleteBookMark(BookMark  _aBookMark)throws  WCMException {
        		 assertNotNull(_aBookMark);
		    //先删除对应共享记录
		    String  sSql = "DELETE FROM WCMMarkShare"
		                                    +" WHERE ObjType=303"
		                                    + " AND ObjId=" + _aBookMark.getId();
		    // The result is true only when delete reports exactly one affected row; the share rows
		    // are already gone even when it does not.
		    getDBManager().sqlExecuteUpdate(sSql);
		    //然后删除这个书签
		    return  (_aBookMark.delete(ContextHelper.getLoginUser()) == 1);
	    }
         
         /**
          * Replaces the shares of one object for one viewer type: rows matching ObjType, ObjId and
          * ViewerType are removed, then each comma-separated id gets a new row created by the
          * login user. Example: type 204 with "3,7" leaves user shares for ids 3 and 7, while
          * shares of other viewer types stay. With "3,x", the row for 3 is already written when
          * the parse of x throws.
          */
         private void shareMark(int _nViewerType, String _sViewerIds, int _nMarkType, int _nMarkId) throws WCMException {
        	if (_sViewerIds == null || _sViewerIds.length() == 0) { //共享者id为空，取消共享
      			// Removes every share of the object, whatever its viewer type.
      			cancelShares(_nMarkType, _nMarkId); 
       		}
        	WCMFilter aFilter = new WCMFilter("","ObjType=" + _nMarkType + " AND ObjId=" + _nMarkId + " AND ViewerType=" + _nViewerType,"");
       		MarkShares aMarkShares = MarkShares.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
       		if (!aMarkShares.isEmpty()) {
       			aMarkShares.removeAll();
       		}
			MarkShare aMarkShare = null;
			int nViewerId = 0;
			StringTokenizer stValue = new StringTokenizer(_sViewerIds, ",");
    		while(stValue.hasMoreElements())
	    	{
    			try {
    				nViewerId = Integer.parseInt((String)stValue.nextElement());
    			}
    			catch (NumberFormatException nfe) {
    				m_oLogger.error("failed to parse the id sequence!",nfe);
    				throw new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label1","无效的共享者id"), nfe);
				}

    			// Each id is added, persisted by update() and the collection cleared, so each loop
    			// pass writes one row.
    			aMarkShare = (MarkShare)aMarkShares.addNew();
    			aMarkShare.setObjId(_nMarkId);
    			aMarkShare.setObjType(_nMarkType);
    			aMarkShare.setViewerId(nViewerId);
    			aMarkShare.setViewerType(_nViewerType);
    			aMarkShare.setCrUser(ContextHelper.getLoginUser());
    			aMarkShares.update();
    			aMarkShares.clear();
	    	}
	    }
         
         /**
          * 获得书签或者书签树的共享用户组
          * @throws WCMException 
          */
         public Groups getSharedGroups(int _nTypeId,CMSObj _currObj) throws WCMException{
        	// Rejects a null object, then lists the groups named by that object's shares with
        	// ViewerType 201.
        	if (_currObj == null) {
        		throw new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label2","传入无效的对象[null]，无法完成取消共享操作！"));
        	}
        	return getSharedGroups(_nTypeId,_currObj.getId()); 
         }
         
         /**
          * Same as getSharedGroups, but for user shares (ViewerType 204).
          */
         public Users getSharedUsers(int _nTypeId,CMSObj _currObj) throws WCMException{
         	if (_currObj == null) {
         		throw new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label2","传入无效的对象[null]，无法完成取消共享操作！"));
         	}
         	return getSharedUsers(_nTypeId,_currObj.getId()); 
         }   
         
         /**
          * 获得书签或者书签树的共享用户
          */
    private Users getSharedUsers(int _nMarkType, int _nMarkId) throws WCMException{
   		// The subquery picks ViewerId from the given object's share rows with ViewerType 204 and
   		// matches them against USERID; for example, type 303 with id 12 selects the users that
   		// bookmark 12 is shared with.
   		String sWhere = "USERID IN (SELECT ViewerId FROM "
			            + "WCMMARKSHARE WHERE ObjType"
		                + "=" + _nMarkType + " AND ObjId"
		                + "=" + _nMarkId + " AND ViewerType"
		                + "=" + 204 + ")";
   		WCMFilter aFilter = new WCMFilter("", sWhere, "");
       	return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }
    
    /**
     * 获得书签或者书签树的共享用户组
     */
     private Groups getSharedGroups(int _nMarkType, int _nMarkId) throws WCMException{
   	    String sWhere = "GROUPID IN (SELECT ViewerId FROM WCMMARKSHARE WHERE ObjType" 
   									+ "=" + _nMarkType + " AND ObjId" 
   									+ "=" + _nMarkId + " AND ViewerType" 
   									+ "=" + 201 + ")";
      	WCMFilter aFilter = new WCMFilter("", sWhere, "");
      	return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
     }

	/**
	 * A null id list is invalid for every type. Type 203 accepts any non-null list without
	 * checking ids. Types 201 and 204 need at least one id that findByIds resolves, so "3,999"
	 * passes if only 3 exists. Any other type is invalid.
	 */
	private boolean isValidViewer(int _nViewerType,String _sViewerIds) throws WCMException {
		if( _sViewerIds == null ) return false;
		switch(_nViewerType){
			case 203: // 所有人
				 return true;
			case 201:{ // 用户组
					Groups shareGroups = Groups.findByIds(getLoginUser(), _sViewerIds);
					if(shareGroups!=null&&!shareGroups.isEmpty())
						return true;
					else
						return false;
				}
			case 204:{ // 用户
					Users shareUsers = Users.findByIds(getLoginUser(), _sViewerIds);
					if(shareUsers!=null&&!shareUsers.isEmpty())
						return true;
					else
						return false;
			   }
			default:
				return false;
		}				
	}

	/**
	 * Throws unless DBManager returns an instance that reports it is started.
	 */
	protected DBManager getDBManager() throws WCMException {
		DBManager currDBManager = DBManager.getDBManager();
		if(currDBManager == null || !currDBManager.isStarted() )
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label3","DBManaer配置不正确！"));
		else if(!currDBManager.isStarted())
			throw new WCMException(10,I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label4","DBManaer没有启动！"));
		else
			return currDBManager;
	}

	/**
	 * save runs with the login user read straight from ContextHelper, and the same object is
	 * returned.
	 */
	public BookMark saveBookMark(BookMark _bookMark) throws WCMException {
		assertNotNull(_bookMark);
		_bookMark.save(ContextHelper.getLoginUser());
		return _bookMark;
	}

	public MarkKind saveMarkKind(MarkKind _markKind) throws WCMException {
		assertNotNull(_markKind);
		_markKind.save(ContextHelper.getLoginUser());
		return _markKind;
	}

	/**
	 * 取消共享
	 * @throws WCMException 
	 */
	public void cancelShares(int _nObjType,CMSBaseObjs _currObjs) throws WCMException{
		// A null or empty collection throws; otherwise every share of each object is removed,
		// whatever its viewer type.
		if (_currObjs == null || _currObjs.isEmpty()){
			throw new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label2","传入无效的对象[null]，无法完成取消共享操作！"));
		}
		for(int i=0;i<_currObjs.size();i++){
			cancelShares(_nObjType,_currObjs.getAt(i).getId()); 
		}		
	}

	/**
	 * 共享对象
	 * @throws WCMException 
	 */
	public void shareTo(int _nObjType,CMSBaseObjs _currObjs,int _nViewerType,String _sViewerIds) throws WCMException{
		// Because this check comes first, a blank or whitespace-only id list returns even when the
		// object collection is null or empty.
		if( _sViewerIds == null || _sViewerIds.trim().length() <= 0 ){
			//如果共享者ID为空，则直接返回，不进行任何操作
			return;
		}
		if (_currObjs == null || _currObjs.isEmpty()){
			throw new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label2","传入无效的对象[null]，无法完成取消共享操作！"));
		}
		else if(!isValidViewer(_nViewerType,_sViewerIds)){//共享者包括用户、用户组、所有人
			throw new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label5","无效的共享者!"));
		}
		// The id list is validated once for the whole call; each object then has its shares of
		// _nViewerType replaced through shareMark.
		for(int i=0;i<_currObjs.size();i++){
			shareMark(_nViewerType, _sViewerIds, _nObjType, _currObjs.getAt(i).getId()); 
		}		
	}

	/**
	 * 取消共享
	 */
	  private void  cancelShares(int  _markType, int  _markId)throws  WCMException {
		  	// Matches on object id and type only, so shares of all viewer types are removed.
		  	WCMFilter aFilter = new WCMFilter("","ObjId="+_markId+" AND ObjType="+_markType,"");
	      	MarkShares markShares = MarkShares.openWCMObjs(getLoginUser(),aFilter);
	      	markShares.removeAll();
	}
	

	 /**
	  * Throws WCMException with code 10, the same code the other argument checks in this class
	  * use.
	  */
	 private  void  assertNotNull(BaseObj  _baseObj)throws WCMException {
		    if(_baseObj == null)
		          throw  new WCMException(10, I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label6","无效的对象[null],无法完成操作!") );
	}

	    /**
	     * Each call reads the user again from ContextHelper; a missing user gives code 1001.
	     */
	    private  User  getLoginUser() throws  WCMException {
	    	 User  user = ContextHelper.getLoginUser();
	    	 if(user == null )
	    		 throw new WCMException(1001,I18NMessage.get(BookMarkMgr.class,"BookMarkMgr.label7","用户未登录或登录超时!"));
	    	 else return user;
	    }	
}
