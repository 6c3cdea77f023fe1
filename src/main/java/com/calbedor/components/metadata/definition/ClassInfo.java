/*
 * Stores taxonomy nodes in XWCMCLASSINFO. Each node has a name, description, code, parent, root
 * and a ClassOrder position among its siblings, and a parent id of 0 marks a root. Before a save,
 * isValid checks the required fields and then changeOrder shifts sibling ClassOrder values by one
 * under the target parent, making room for the node's new position or closing the gap it leaves.
 * Child, root and name lookups go through the IClassInfoCacheMgr that DreamFactory creates, and
 * findByName falls back to a database query.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

public class ClassInfo extends CMSObj
{
	public static final int OBJ_TYPE = 694710472;
	public static final String DB_TABLE_NAME = "XWCMCLASSINFO";	
	public static final String DB_ID_NAME = "CLASSINFOID";
	private static final String QUERY_HAS_CHILDREN = "select 1 from XWCMClassInfo where ParentId=?";
	
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}
	
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}
	
	public int getWCMType()
	{
		return OBJ_TYPE;
	}
	
    public String getName()
    {
        return getPropertyAsString("CNAME");
    }

    public boolean setName(String sName) throws WCMException
    {
        return setProperty("CNAME", sName);
    }

    public String getDesc()
    {
        return getPropertyAsString("CDESC");
    }

    public boolean setDesc(String sDesc) throws WCMException
    {
        return setProperty("CDESC", sDesc);
    }

    public int getParentId()
    {
        return getPropertyAsInt("PARENTID", 0);
    }
    public ClassInfo getParent() throws WCMException
    {
    	return findById(getParentId());
    }

    public boolean setParentId(int iParentId) throws WCMException
    {
        return setProperty("PARENTID", iParentId);
    }

    /**
     * Roots report their own id whatever ROOTID holds; other nodes read ROOTID, which defaults to
     * 0.
     */
    public int getRootId()
    {
    	return isRoot()?getId():getPropertyAsInt("ROOTID",0);
    }
    
    public boolean setOrder(int order) throws WCMException
    {
    	return setProperty("ClassOrder",order);
    }
    public int getOrder()
    {
    	return getPropertyAsInt("ClassOrder",0);
    }

    public boolean setRootId(int iRootId) throws WCMException
    {
        return setProperty("ROOTID", iRootId);
    }

    public String getCode()
    {
        return getPropertyAsString("CCODE");
    }

    public boolean setCode(String sCode) throws WCMException
    {
        return setProperty("CCODE", sCode);
    }
	
	/**
	 * New objects need CNAME and ROOTID, and edits need at least one changed property. A failure
	 * throws 1106 or 1107 before changeOrder runs, so sibling orders shift only for a save that
	 * passed these checks.
	 */
	public boolean isValid() throws WCMException
	{
        if(isAddMode())
        {
            if(getProperty("CNAME") == null)
            {
                throw new WCMException(1106, I18NMessage.get(ClassInfo.class, "ClassInfo.label1" ,"属性Name没有设置(ClassInfo.isValid)"));
            }
            if(getProperty("ROOTID") == null)
            {
                throw new WCMException(1106, I18NMessage.get(ClassInfo.class, "ClassInfo.label2" ,"属性RootId没有设置(ClassInfo.isValid)"));
            }            
        }
        else if(!isModified())
        {
            throw new WCMException(1107, I18NMessage.get(ClassInfo.class, "ClassInfo.label3" ,"对象属性没有更改(ClassInfo.isValid)"));
        }
        changeOrder();
        return true;
	}
	
	/**
	 * Writes only when the object is new and has changed properties; otherwise it returns without
	 * saving. A missing ParentId becomes 0, which stores the node as a root.
	 */
	public void insert(User user) throws WCMException
	{
		if(isAddMode()&&isModified())
		{
			if(getProperty("ParentId")==null)setParentId(0);
			super.insert(user);
		}
	}
	
	public boolean isRoot()
	{
		return getParentId()==0;
	}
	
	/**
	 * Any child row makes the query yield 1, which marks the node as a non-leaf.
	 */
	public boolean isLeaf() throws WCMException
	{
		return DBManager.getDBManager().sqlExecuteIntQuery(QUERY_HAS_CHILDREN,new int[]{getId()})!=1;
	}
    
	private static final int DIRECTION_MOVE_FORWARD=1;
	private static final int DIRECTION_MOVE_BACK=-1;
	private static final int DIRECTION_MOVE_NO=0;
	/**
	 * Picks a sibling range from iLow to iHigh under the target parent and a step iDirection of
	 * +1, -1 or 0. It shifts that range in one UPDATE and then gives this node iOrder. In edit
	 * mode the node's own old order lies outside the range.
	 */
	private void changeOrder()throws WCMException
    {
        int iHigh=0,iLow=0,iDirection=0,iOrder;
		if(isAddMode())
		{
			iOrder=this.getOrder();
			int iMax=this.getMaxOrder();
			// With siblings ordered up to 5, a new node at -1 gets 6 and nothing shifts.
			if(iOrder==-1)
			{
				setOrder(iMax+1);//default order
				return;
			}
			// Inserting a new node at 3 among orders 1..5 turns rows 3, 4 and 5 into 4, 5 and 6.
			iDirection=DIRECTION_MOVE_FORWARD;
			iHigh=iMax;iLow=iOrder;
		}
		else
		{
            // If ClassOrder is unchanged, nothing shifts, even when the parent changes.
            if (!isChangeProperty("ClassOrder")) return;

			iOrder=getNewPropertyAsInt("ClassOrder",-1);
			if(iOrder==-1){//如果是传的值为order=-1表示为把该分类排到同级的最后或比较移到别的父分类时排到同级的最后
				int iMax=getMaxOrder();
				if(isChangeProperty("PARENTID")){//父分类改变时增加到最后
					// The direction stays 0 here, so the UPDATE adds nothing and the node simply
					// takes max+1 under its new parent.
					iOrder=iMax+1;
				}else if(iMax==getOrder()){//当前已在最后
					iOrder=getOrder();
				}else{//当前不在末尾向后移动
					// With orders 1..5 and the node at 2, rows 3, 4 and 5 become 2, 3 and 4, and
					// the node takes 5.
					iDirection=DIRECTION_MOVE_BACK;
					iHigh=iMax;iLow=getOrder()+1;iOrder=iMax;
				}
			}else if(isChangeProperty("PARENTID")){
				// Moving to another parent with a given order inserts there, so siblings from
				// iOrder up to the max under the new parent move up one.
				iDirection=DIRECTION_MOVE_FORWARD;
				iHigh=getMaxOrder();iLow=iOrder;
			}else{//当前已在移动的指定位置时不用移动，否则前移或后移至指定位置处
				if(iOrder>getOrder()){//向后移动
					iDirection=DIRECTION_MOVE_BACK;
                    // A later target lands just before the row now holding it. Moving from 2 to 5
                    // sets iOrder to 4, turns rows 3 and 4 into 2 and 3, and gives the node 4.
                    iOrder-=1;
					iHigh=iOrder;iLow=getOrder()+1;
				}else{
					// Moving from 5 to 2 raises rows 2, 3 and 4 to 3, 4 and 5, and the node takes
					// 2. A target equal to the current order leaves iLow above iHigh, so no row
					// matches.
					iDirection=DIRECTION_MOVE_FORWARD;
					iHigh=getOrder()-1;iLow=iOrder;
				}
			}
		}
		String sWhere="ClassOrder>="+iLow+" AND ClassOrder <= "+iHigh+" and ParentId="+getNewParentId();
		String sSql="UPDATE XWCMCLASSINFO SET ClassOrder = ClassOrder+("+iDirection+") WHERE "+sWhere;
        ClassInfos classEnum = null;
        // Cached siblings are selected with the same condition before the UPDATE, while their
        // orders still fall in the range. Afterwards each cached copy gets the same step in
        // memory, so it agrees with the table.
        if (isCached()) {
            WCMFilter filter = new WCMFilter("", sWhere, "ClassOrder desc");
            classEnum = ClassInfos.openWCMObjs(null, filter);
        }
        DBManager dbMgr = DBManager.getDBManager();
		dbMgr.sqlExecuteUpdate(sSql);
        if (isCached() && classEnum != null) {
            for (int i = 0; i < classEnum.size(); i++) {
                ClassInfo obj = (ClassInfo) classEnum.getAt(i);
                if (obj != null) {
                    int iObjOrder = obj.getOrder();
                    obj.refreshProperty("ClassOrder", iObjOrder + iDirection);
                }
            }
        }
		setOrder(iOrder);
	}
	
	private int getMaxOrder()throws WCMException
	{
		//同级分类（新父分类下）中的最大排序值
		int iNewParentId=getNewParentId();
		return DBManager.getDBManager().sqlExecuteIntQuery("select max(ClassOrder) from XWCMCLASSINFO where ParentId=?",new int[]{iNewParentId});
	}
	
	public static int getMaxOrder(int parentId) throws WCMException
	{
		return DBManager.getDBManager().sqlExecuteIntQuery("select max(ClassOrder) from XWCMCLASSINFO where ParentId=?",new int[]{parentId});
	}
    
	/**
	 * Uses the pending ParentId during a move, so order math works against the destination
	 * siblings.
	 */
	private int getNewParentId()
	{
        int iNewParentId = getParentId();
        if(isChangeProperty("PARENTID"))
        {
        	iNewParentId = getNewPropertyAsInt("PARENTID",0);
        }
        return iNewParentId;
	}
    
	/**
	 * Ids of 0 or less return null with no lookup, so getParent on a root yields null.
	 */
	public static final ClassInfo findById(int iId) throws WCMException
	{
		if(iId<=0) return null;
		return (ClassInfo)BaseObj.findById(ClassInfo.class, iId);
	}
	
	public static final ClassInfo createNewInstance()throws WCMException
	{
		return (ClassInfo)BaseObj.createNewInstance(ClassInfo.class);
	}
	public static final ClassInfo findByKey(Object key) throws WCMException
	{
		return (ClassInfo)BaseObj.findByKey(ClassInfo.class,key);
	}

    public String toString() 
    {
        return getName() + "[ID=" + getId() + "]";
    }
    
    public ClassInfos getChildren()throws WCMException
    {
    	return getChildren(false);
    }
    
    /**
     * With useCache true the manager returns its cached list itself; with false it returns a
     * separate list.
     */
    public ClassInfos getChildren(boolean useCache)throws WCMException
    {
        IClassInfoCacheMgr viewMgr = (IClassInfoCacheMgr)DreamFactory.createObjectById("IClassInfoCacheMgr");
        return viewMgr.getChildren(getId(),useCache);
    }
    
    public static ClassInfos findRootClassInfos() throws WCMException
    {
    	return findRootClassInfos(false);
    }
    
    public static ClassInfos findRootClassInfos(boolean useCache) throws WCMException
    {
        IClassInfoCacheMgr viewMgr = (IClassInfoCacheMgr)DreamFactory.createObjectById("IClassInfoCacheMgr");
        return viewMgr.getChildren(0,useCache);
    }
    //根据ClassInfo的名称获取ClassInfo对象
    public static ClassInfo findByName(String sName) throws WCMException
    {
        // Searches the manager's uppercased name caches first, then queries CName for at most one
        // row.
        if (CMyString.isEmpty(sName)) return null;
        
        IClassInfoCacheMgr viewMgr = (IClassInfoCacheMgr)DreamFactory.createObjectById("IClassInfoCacheMgr");
        ClassInfo obj = viewMgr.findClassInfoByName(sName);
        if (obj != null) return obj;
        
        WCMFilter filter = new WCMFilter("", "CName=?", "");
        filter.setMaxRowNumber(1);
        filter.addSearchValues(sName);
        ClassInfos classCluster = ClassInfos.openWCMObjs(null, filter);
        if(classCluster.isEmpty()) return null;
        return (ClassInfo)classCluster.getAt(0);
    }
}
