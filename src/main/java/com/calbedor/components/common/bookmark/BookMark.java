/*
 * A persistent bookmark stored in WCMBOOKMARK and keyed by MARKID; its name, link, icon, kind id
 * and attribute are held as properties. Its kind is resolved through MarkKinds, and its shares
 * through MarkShares by querying ObjType 303 together with its own id. isValid enforces the
 * required fields on insert, rejects unchanged objects on update, and then checks that the creator
 * has no other bookmark with the same kind and name. insert stamps the creation time before
 * delegating to the base class.
 */
package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

public class BookMark extends CMSObj {

	/**
	 * This type value is returned by getWCMType and is also used as ObjType when share records are
	 * queried.
	 */
	public static final int OBJ_TYPE = 303;

	public static final String DB_TABLE_NAME = "WCMBOOKMARK";

	public static final String DB_ID_NAME = "MARKID";

	public BookMark() {
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	// 获取该类对象的类型值
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getName() {
		return (String) getProperty("MNAME");
	}

	public boolean setName(String Name) throws WCMException {
		return setProperty("MNAME", Name);
	}

	public String getLink() {
		return (String) getProperty("MLINK");
	}

	public boolean setLink(String Link) throws WCMException {
		return setProperty("MLINK", Link);
	}

	public String getIcon() {
		return (String) getProperty("MICON");
	}

	public boolean setIcon(String Icon) throws WCMException {
		return setProperty("MICON", Icon);
	}

	public int getKindId() {
		// Returns 0 when MKIND is unset, which getKind then queries as KindId=0.
		return getPropertyAsInt("MKIND",0);
	}

	/**
	 * 获取该书签所属类别
	 * */
	public MarkKind getKind() throws WCMException {
		WCMFilter filter = new WCMFilter("wcmMarkKinds", "KindId=" + getKindId(),"");
		// Uses the system user and a one-record window, so only the first matching kind is read.
		// The collection is cleared before the kind is returned, and null comes back when nothing
		// matches.
		MarkKinds kinds = new MarkKinds(User.getSystem(),1,1);
		try {
			kinds.open(filter);
			MarkKind kind = kinds.isEmpty()? null : (MarkKind)kinds.getAt(0);
			kinds.clear();
			return kind;
		}catch (WCMException e) {
			throw new WCMException(1100, I18NMessage.get(BookMark.class, "BookMark.label1","取书签所属类别时出错(BookMark.getKind)") , e);
		}
	}

	public boolean setKind(int kindId) throws WCMException {
		// 判断分类id的合法性
		if(kindId<0){
			throw new WCMException(1104,
					I18NMessage.get(BookMark.class, "BookMark.label2","无效的书签类别(BookMark.setKind)"));
		}else{
			return setProperty("MKIND",kindId);
		}
	}

	public boolean setKind(MarkKind kind) throws WCMException {
		// The kind must be non-null and a valid instance. Its id is then stored through the int
		// overload, so the negative-id check applies here as well.
		if(kind==null || !kind.isValidInstance()){
			throw new WCMException(10, 
					I18NMessage.get(BookMark.class, "BookMark.label3","无效的标签类别对象（BookMark.setKind）"));
		}else{
			return this.setKind(kind.getId());
		}
	}

	public String getAttribute() {
		return (String) getProperty("ATTRIBUTE");
		
	}

	public boolean setAttribute(String Attribute) throws WCMException {
		return setProperty("ATTRIBUTE", Attribute);
	}

	public boolean isValid() throws WCMException {
		Number kindObj = null;
		String name = null;

		// In add mode both MNAME and MKIND must already be present among the properties, otherwise
		// error 1106 is thrown.
		if (isAddMode()) {
			name = (String) this.getAllProperty().get("MNAME");
			kindObj = (Number) this.getAllProperty().get("MKIND");
			if (name == null)
				throw new WCMException(1106,
						I18NMessage.get(BookMark.class, "BookMark.label4","属性Name没有设置(BookMark.isValid)"));

			if (kindObj == null)
				throw new WCMException(1106, 
						I18NMessage.get(BookMark.class, "BookMark.label5","属性Kind没有设置(BookMark.isValid)"));

		} else {
			// In edit mode an object with no changes fails with 1107 before any duplicate check
			// runs.
			if (!isModified())
				throw new WCMException(
						1107,
						I18NMessage.get(BookMark.class, "BookMark.label6","对象属性没有更改(BookMark.isValid)"));
				

			name = (String) getNewProperty("MNAME");
			kindObj = (Number) getNewProperty("MKIND");
			
			// If only one of name and kind was changed, the other is filled from getAllProperty so
			// that a complete pair is compared. If neither was changed, the duplicate query is
			// skipped.
			if(name!=null && kindObj==null)
				kindObj = (Number) getAllProperty().get("MKIND");
			if(kindObj!=null && name==null)
				name = (String) getAllProperty().get("MNAME");
		}
		if (name!=null || kindObj!=null) {
			// Builds a condition such as " (CrUser='u') and (MKind=5 ) and (MName='news')",
			// passing the name through filterForSQL. On update, MARKID<>id is appended so the
			// record cannot match itself.
			StringBuffer buffer = new StringBuffer(" (");
			buffer.append("CrUser").append("='").append(
			getCrUserName()).append("')");
			
			buffer.append(" and (");
			buffer.append("MKind").append("=").append(kindObj).append(" )");
			
			
			buffer.append(" and (");
			buffer.append("MName").append("='").append(
					CMyString.filterForSQL(name)).append("')");
			
			if (!isAddMode())
				buffer.append(" and ").append(getIdFieldName()).append("<>")
						.append(getId());

			if (checkExists(buffer.toString()))
				throw new WCMException(1108,
						I18NMessage.get(BookMark.class, "BookMark.label7","相同书签已经存在（BookMark.isValid）"));
			
		}
		return true;
	}

	public void insert(User user) throws WCMException {
		// Nothing happens unless the object is in add mode and has a property map. Only in that
		// case is the creation time set before the base insert.
		if (this.isAddMode() == false
				|| this.getAllProperty() == null)
			return;
		setCrTime();
		super.insert(user);
	}

	/**
	 * 取到当前书签对象的共享信息对象
	 * @param user 用户
	 * @return MarkShares共享对象集合
	 * */
	public MarkShares getMarkShares(User user) throws WCMException {
		// The empty first argument leaves the source to MarkShares. The condition selects every
		// share row for this bookmark's type and id.
		WCMFilter filter = new WCMFilter("", "ObjType="+OBJ_TYPE+" and ObjId="+getId(),"");
		MarkShares markShares = new MarkShares(user);
		try{
			markShares.open(filter); 
		}catch(WCMException e){
			throw new WCMException(1100, I18NMessage.get(BookMark.class, "BookMark.label8","取书签共享信息时出错(BookMark.getMarkShares)"),e);
		}
		return markShares;
	}

	/**
	 * 判断该书签是否共享
	 * */
	public boolean isShared(User user) throws WCMException {
		WCMFilter filter = new WCMFilter("", "ObjType="+OBJ_TYPE+" and ObjId="+getId(),"","ShareId");
		// At most one share row is fetched, and any row at all means the bookmark is shared. The
		// collection is cleared before the result is returned.
		MarkShares markShares = new MarkShares(user,1,1);
		try{
			markShares.open(filter); 
		}catch(WCMException e){
			throw new WCMException(1100, I18NMessage.get(BookMark.class, "BookMark.label9","取书签是否共享时出错(BookMark.isShared)"),e);
		}
		boolean nResult = !markShares.isEmpty();
		markShares.clear();
		return nResult;
	}
	
	public static final BookMark findById(int markId) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (markId <= 0)
			return null;
		return (BookMark) BaseObj.findById(BookMark.class, markId);
	}

	public static final BookMark createNewInstance() throws WCMException {
		return (BookMark) BaseObj.createNewInstance(BookMark.class);
	}
	
	public static final BookMark findByKey(Object key) throws WCMException {
		return (BookMark) BaseObj.findByKey(BookMark.class, key);
	}

	public String toString() {
		// When IS_ENGVERSION is set, only the name is shown. Otherwise a localized label, the id
		// and a closing bracket are appended to the name.
		return IS_ENGVERSION ? getName() : getName() + I18NMessage.get(BookMark.class, "BookMark.label10",
				"[书签-") + getId() + "]";
	}
}
