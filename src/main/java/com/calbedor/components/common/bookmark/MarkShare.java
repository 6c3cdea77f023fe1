/*
 * Stores one share record linking a shared object to one viewer, keyed by SHAREID. The object side
 * is the ObjType/ObjId pair, limited to the bookmark type and the folder type 307. The viewer side
 * is the ViewerType/ViewerId pair, limited to a fixed set of principal and contact type codes.
 * isValid requires all four values on new records and rejects a second record with the same four
 * values from the same creator. setViewer derives the viewer pair from a live object, while
 * getViewer and getObject turn the stored pairs back into objects through type-specific lookups.
 */
package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.address.Contact;
import com.calbedor.components.common.address.ContactGrp;
import com.calbedor.components.common.address.ContactGrps;
import com.calbedor.components.common.address.Contacts;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * @TABLENAME WCMMARKSHARE
 * @TABLEDESC "共享书签"
 * @GROUP 书签管理 
 */
public class MarkShare extends CMSObj {
	
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final int OBJ_TYPE = 308;
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final String DB_TABLE_NAME = "WCMMARKSHARE";
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final String DB_ID_NAME = "SHAREID";
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final int MARKSHARE_STATE_ALLUSER = 0;

	
	/**
	 * 获取对象所在的数据表名称
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	/**
	 * 获取对象所在的数据表主键ID
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	/**
	 * 拿到该对象的数据类型 308
	 */  
	public int getWCMType() {
		// This type code labels share rows themselves and is not among the values setObjType
		// accepts.
		return OBJ_TYPE;
	}
    /**
     * 获取被共享对象的类型
     * @return       -   int型：返回对象的类型 
     * @COLUMN NAME="OBJTYPE"
     */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}
	/**
	 * 设置被共享对象的类型（303为书签，307为书签分类）
	 * @param nObjType - int型,要设置的类型
	 * @exception WCMException - 当nObjType值无效时抛出
	 */
	public boolean setObjType(int nObjType) throws WCMException {
		// Only the bookmark type and the folder type are stored; any other code raises code 10 and
		// leaves OBJTYPE unchanged.
		if( nObjType == BookMark.OBJ_TYPE
				|| nObjType == MarkKind.OBJ_TYPE){
			return setProperty("OBJTYPE", nObjType);
		}else{
			throw new WCMException(10, I18NMessage.get ( MarkShare.class, "MarkShare.label1", "\u65e0\u6548\u7684\u7c7b\u578b\u8bbe\u7f6e\uff08MarkShare.setObjType\uff09" ));
		}
	}
    /**
     * 获取被共享对象的Id
     * @return       -   int型：返回Id 
     * @COLUMN NAME="OBJID"
     */
	public int getObjId(){
		return getPropertyAsInt("OBJID", 0);
	}
	/**
	 * 设置被共享对象的Id
	 * @param nObjId  -    要设置的Id 
	 * @exception WCMException - 当nObjId值无效时抛出
	 */
	public boolean setObjId(int nObjId) throws WCMException{
		// Negative ids raise code 1104; zero and positive ids are stored.
		if(nObjId < 0){
			throw new WCMException(1104,
					I18NMessage.get(MarkShare.class, "MarkShare.label2", "ObjId\u503c\u65e0\u6548(MarkShare.setObjId)"));
		}else{
			return setProperty("OBJID", nObjId);
		}	
	}
	 /**
     * 获取共享查看者的类型
     * @COLUMN NAME="VIEWERTYPE"
     */
	public int getViewerType(){
		return getPropertyAsInt("VIEWERTYPE", 0);
	}
	/**
	 * 设置共享查看者的类型
	 * @param nViewerType - 查看者类型
	 * @exception WCMException - 当ViewerType值无效时抛出
	 */
	public boolean setViewerType(int nViewerType) throws WCMException{
		// Accepts the user, group, role, contact and contact-group type codes, plus the constant
		// MARKSHARE_STATE_ALLUSER, which is 0. Any other code raises code 10 and nothing is
		// written.
		if(nViewerType == User.OBJ_TYPE 
				|| nViewerType == Group.OBJ_TYPE
				|| nViewerType == Role.OBJ_TYPE 
				|| nViewerType == Contact.OBJ_TYPE
				|| nViewerType == ContactGrp.OBJ_TYPE
				|| nViewerType == MARKSHARE_STATE_ALLUSER){
			return setProperty("VIEWERTYPE", nViewerType);
		}else{
			throw new WCMException(10, I18NMessage.get ( MarkShare.class, "MarkShare.label3", "\u65e0\u6548\u7684\u7c7b\u578b\u8bbe\u7f6e\uff08MarkShare.setViewerType\uff09" ));
		}
	}
	/**
     * 获取共享查看者的Id
     * @return       -   int型：返回Id 
     * @COLUMN NAME="VIEWERID"
     */
	public int getViewerId(){
		return getPropertyAsInt("VIEWERID", 0);
	}
	/**
	 * 设置共享查看者的Id
	 * @param nViewerId -int型，要设置的Id
	 * @exception WCMException - 当ViewerId值无效时抛出
	 */
	public boolean setViewerId(int nViewerId) throws WCMException{
		// Follows the same non-negative rule as setObjId.
		if(nViewerId < 0){
			throw new WCMException(1104,
					I18NMessage.get(MarkShare.class, "MarkShare.label4", "ViewerId\u503c\u65e0\u6548(MarkShare.setViewerId)"));
		}else{
			return setProperty("VIEWERID", nViewerId);
		}
	}
    /**
     * 获取附加属性字符串
     * @COLUMN NAME="ATTRIBUTE"
     */
	public String getAttribute(){
		return (String)getProperty("ATTRIBUTE");
	}
    /**
     * 设置对象的属性字符串
     * @param sAttr  - 对象的属性字符串（XML格式）
     */
	public boolean setAttribute(String sAttr) throws WCMException{
		return setProperty( "Attribute", sAttr );
	}
	/**
	 * 逻辑有效性判断
	 */
	public boolean isValid () throws WCMException {
		Number nObjType = null;
		Number nObjId =null;
		Number nViewerType = null;
		Number nViewerId =null;
		// For a new record, all four columns must be present in the full property map. They are
		// checked in the order ObjType, ObjId, ViewerType, ViewerId, so the first missing one
		// decides which 1106 message is raised.
		if( isAddMode() ){
			nObjType = (Number)getAllProperty().get("OBJTYPE");
			nObjId = (Number)getAllProperty().get("OBJID");
			nViewerType = (Number)getAllProperty().get("VIEWERTYPE");
			nViewerId = (Number)getAllProperty().get("VIEWERID");
			if( nObjType == null  ){
				throw new WCMException(1106,
						I18NMessage.get(MarkShare.class, "MarkShare.label5", "\u5c5e\u6027ObjType\u6ca1\u6709\u8bbe\u7f6e(MarkShare.isValid)"));
			}
			if( nObjId == null ){
				throw new WCMException(1106,
						I18NMessage.get(MarkShare.class, "MarkShare.label6", "\u5c5e\u6027ObjId\u6ca1\u6709\u8bbe\u7f6e(MarkShare.isValid)"));
			}
			if( nViewerType == null ){
				throw new WCMException(1106,
						I18NMessage.get(MarkShare.class, "MarkShare.label7", "\u5c5e\u6027ViewerType\u6ca1\u6709\u8bbe\u7f6e(MarkShare.isValid)"));
			}	
			if( nViewerId == null ){
				throw new WCMException(1106,
						I18NMessage.get(MarkShare.class, "MarkShare.label8", "\u5c5e\u6027ViewerId\u6ca1\u6709\u8bbe\u7f6e(MarkShare.isValid)"));
			}
		}else if( isModified() ){
			// When editing, each value that did not change is taken from the full map. This way
			// the duplicate check compares all four values even when only one of them changed.
			nObjType = (Number)getNewProperty("OBJTYPE");
			nObjId = (Number)getNewProperty("OBJID");
			nViewerType = (Number)getNewProperty("VIEWERTYPE");
			nViewerId = (Number)getNewProperty("VIEWERID");
			if( nObjType ==null ) {
				nObjType = (Number)getAllProperty().get("OBJTYPE");
			}
			if( nObjId ==null ) {
				nObjId = (Number)getAllProperty().get("OBJID");
			}
			if( nViewerType ==null ) {
				nViewerType = (Number)getAllProperty().get("VIEWERTYPE");
			}
			if( nViewerId ==null ) {
				nViewerId = (Number)getAllProperty().get("VIEWERID");
			}
		}else {
			// A record that is neither new nor modified fails with code 1107.
			throw new WCMException(1107,
					I18NMessage.get(MarkShare.class, "MarkShare.label9", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(MarkShare.isValid)"));
		}
		// For example, a record with ObjType 307, ObjId 12, a user viewer type and ViewerId 5
		// clashes with another record holding those same four values from the same CrUser. A
		// record created by a different user may hold the same four values.
		if(nObjType != null  || nObjId != null || nViewerType != null || nViewerId != null){
			//检查该条共享记录已经存在
			String sWhere = "ObjType="+nObjType+" and ObjId="+nObjId+" and ViewerType="+nViewerType+" and ViewerId="+nViewerId;
			// When editing, the record's own id is excluded so it is not counted as its own
			// duplicate.
			if( !isAddMode() )
				sWhere += " and "+getIdFieldName()+"<>"+getId();
			sWhere +=" and CrUser='" +getCrUserName()+"'" ;
			if(checkExists(sWhere)){
				throw new WCMException(1108,
						I18NMessage.get(MarkShare.class, "MarkShare.label10", "\u76f8\u540c\u5171\u4eab\u5df2\u7ecf\u5b58\u5728\uff08MarkShare.isValid\uff09"));
			}
		}
		return true;
	}
	/**
	 * 向数据库中插入该对象
	 */
	public void insert(User user) throws WCMException {
	   // Acts only on new records with a property map and sets the creation time first; in any
	   // other state it returns without error.
	   if( isAddMode() && getAllProperty() != null ){
			setCrTime();
			super.insert(user);
	    }
	}	
	
	/**
	 * 设置一个共享查看对象
	 * @param viewer -CMSObj
	 * @exception WCMException - 对象无效或对象的类型无效时
	 */
	public void setViewer( CMSObj viewer )throws WCMException
	{
		int nViewerType = 0;
		// A null viewer, or one that fails isValidInstance, raises code 10 before any type is
		// examined.
		if(viewer==null || !viewer.isValidInstance()){//对象无效 
			throw new WCMException(10,
					I18NMessage.get(MarkShare.class, "MarkShare.label11", "\u65e0\u6548\u53c2\u6570(MarkShare.setViewer)"));
		}
		// The instanceof chain maps the viewer's class to its type code. Any other CMSObj subclass
		// raises code 10, and nothing is set.
		if(viewer instanceof User){//目标是用户
			nViewerType = User.OBJ_TYPE;
		}else if(viewer instanceof Group){//目标是用户组
			nViewerType = Group.OBJ_TYPE;
		}else if(viewer instanceof Role){//目标是角色
			nViewerType = Role.OBJ_TYPE;
		}else if(viewer instanceof Contact){//目标是联系人
			nViewerType = Contact.OBJ_TYPE;
		}else if(viewer instanceof ContactGrp){//目标是联系人组
			nViewerType = ContactGrp.OBJ_TYPE;
		}else{
			throw new WCMException(10,
					I18NMessage.get(MarkShare.class, "MarkShare.label12", "\u5bf9\u8c61\u7c7b\u578b\u65e0\u6548(MarkShare.setObject)"));
		}
		// The type is set before the id; if setViewerId then throws, the new type stays in place
		// without a matching id.
		setViewerType( nViewerType );
		setViewerId( viewer.getId() );
	}
	/**
	 * 根据ViewerType来返回相对应的对象,只能返回联系人、联系人组、用户、用户组、用户角色，同目标对应方法：
	 * <br>User -       204 == getViewerType() 
	 * <br>Group -      201 == getViewerType() 
	 * <br>Role -       203 == getViewerType() 
	 * <br>Contact -    304 == getViewerType() 
	 * <br>ContactGrp - 305 == getViewerType() 
	 * <br>其他类型返回null
	 * @param user - 用户
	 */
	public CMSObj getViewer(User user) throws WCMException{
		CMSObj obj = null;
		// Users, roles and groups are loaded by id through their static findById. Contacts and
		// contact groups are queried as a one-row page opened with the caller's user. A type with
		// no case here leaves obj as null.
		switch (getViewerType()) {//共享被查看对象的类型
			case User.OBJ_TYPE:
				obj = User.findById( getViewerId());break;
			case Role.OBJ_TYPE:
				obj = Role.findById( getViewerId()); break;
			case Group.OBJ_TYPE:
				obj = Group.findById( getViewerId());break;
			case Contact.OBJ_TYPE:
			{
				WCMFilter filter = new WCMFilter("", "ContactId="+getViewerId(), "");
				Contacts contacts =new Contacts(user, 1, 1);
				try{
					contacts.open(filter);
					// When no contact has that id the result is null rather than an error, and the
					// list is cleared after the element is taken.
					obj = contacts.isEmpty() ?null:(Contact)contacts.getAt(0);
					contacts.clear();
				}catch(WCMException exp)
				{ 
				  throw new WCMException(1100, I18NMessage.get(MarkShare.class, "MarkShare.label13", "\u53d6\u5171\u4eab\u5bf9\u8c61\u65f6\u51fa\u9519(MarkShare.getObject)"),exp);  
				}
				break;
			}
				
			case ContactGrp.OBJ_TYPE:	
			{
				// Contact groups are matched on the GroupId column, using the same one-row query
				// pattern as contacts.
				WCMFilter filter = new WCMFilter("", "GroupId="+getViewerId(), "");
				ContactGrps contactGrps =new ContactGrps(user, 1, 1);
				try{
					contactGrps.open(filter);
					obj = contactGrps.isEmpty() ?null:(ContactGrp)contactGrps.getAt(0);
					contactGrps.clear();
				}catch(WCMException exp)
				{ 
				  // Query failures for both contact types are rethrown with code 1100, reusing one
				  // message key and keeping the cause.
				  throw new WCMException(1100, I18NMessage.get(MarkShare.class, "MarkShare.label13", "\u53d6\u5171\u4eab\u5bf9\u8c61\u65f6\u51fa\u9519(MarkShare.getObject)"),exp);  
				}
				break;
			}
		}
		
		
		return obj;
	}
	/**
	 * 获取被共享的对象
	 * @param user - 共享者
	 */
	public CMSObj getObject(User user) throws WCMException {
		// Dispatches on the stored object type; any code other than the bookmark or folder type
		// raises code 1100.
		switch ( getObjType() ) { 
		    case BookMark.OBJ_TYPE:	return getBookMark(user);
		    case MarkKind.OBJ_TYPE:   return getMarkKind(user);
		    default:throw new WCMException(1100,
		    		I18NMessage.get(MarkShare.class, "MarkShare.label14", "\u65e0\u6548\u7684\u5171\u4eab\u5bf9\u8c61\u7c7b\u578b\uff08MarkShare.getObject\uff09"));
		}  	
	}
	
	
	/**
	 * 获取共享中的书签对象,Private
	 * @param user -
	 *            共享者
	 */
	private BookMark getBookMark(User user) throws WCMException {
		// Bookmarks are looked up by MARKID with the caller's user; the method returns null when
		// no bookmark has that id.
		WCMFilter filter = new WCMFilter("", "MARKID="+getObjId(), "");
		BookMarks bookMarks = new BookMarks(user);
		BookMark bookMark = null;
		try {
			bookMarks.open(filter);
			bookMark = bookMarks.isEmpty() ? null : (BookMark)bookMarks.getAt( 0 );
		} catch (WCMException exp) {
			throw new WCMException(1100, I18NMessage.get(MarkShare.class, "MarkShare.label15", "\u53d6\u4e66\u7b7e\u5171\u4eab\u4e2d\u7684\u4e66\u7b7e\u5bf9\u8c61\u65f6\u51fa\u9519(MarkShare.getBookMark)"), exp);
		}
		return bookMark;
	}
	
	
	/**
	 * 获取共享中的书签类别对象,Private
	 * @param user -
	 *            共享者
	 */
	private MarkKind getMarkKind(User user) throws WCMException {
		// Works like getBookMark but is keyed by KINDID, so a folder id with no row yields null
		// rather than an error.
		WCMFilter filter = new WCMFilter("", "KINDID="+getObjId(), "");
		MarkKinds markKinds = new MarkKinds(user);
		MarkKind markKind = null;
		try {
			markKinds.open(filter);
			markKind = markKinds.isEmpty() ? null : (MarkKind) markKinds.getAt( 0 );
		} catch (WCMException exp) {
			throw new WCMException(1100, I18NMessage.get(MarkShare.class, "MarkShare.label16", "\u53d6\u4e66\u7b7e\u5171\u4eab\u4e2d\u7684\u4e66\u7b7e\u7c7b\u522b\u5bf9\u8c61\u65f6\u51fa\u9519(MarkShare.getMarkKind)"), exp);
		}
		return markKind;
	}
}
