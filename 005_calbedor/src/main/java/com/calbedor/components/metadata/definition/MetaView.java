/*
 * Stores a view definition as a row of XWCMVIEWINFO through the inherited property getters and
 * setters, and keeps a list of extra table ids in the XWCMVIEWOtherTables link table. The main
 * table object is cached after its first lookup; setMainTable replaces that cache, but
 * setMainTableId(int, String) does not touch it. The extra ids are held as a comma string, either
 * loaded lazily from the link table or set by the caller. For a stored view, a non-null string
 * makes the view count as modified. save first stores the row through the base class, then brings
 * the link table in line with that string.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

/**
 * 元数据视图定义
 */
@SuppressWarnings("rawtypes")
public class MetaView extends CMSObj {
	/*
	 * 元数据模型的主表对象[缓存]
	 */
	private MetaDBTable m_oMainTable = null;

	// 本对象的类型值
	public static final int OBJ_TYPE = 1874605631;

	// 对象的表名
	public static final String DB_TABLE_NAME = "XWCMVIEWINFO";

	// ID字段的字段名
	public static final String DB_ID_NAME = "VIEWINFOID";

	// 定义用于存储平台视图的值
	public static final int SPECIAL_VIEW = 1;
	
	// 其它相关DB表ID
	private String m_sOtherTableIds = null;
	
	// 对象的DB表名
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	// ID字段的字段名
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	/**
	 * 名称
	 */
	public String getName() {
		return getPropertyAsString("VIEWNAME");
	}
	

	public boolean setName(String sText) throws WCMException {
		return setProperty("VIEWNAME", sText);
	}

	public String getDesc() {
		return getPropertyAsString("VIEWDESC");
	}

	public boolean setDesc(String desc) throws WCMException {
		return setProperty("VIEWDESC", desc);
	}

	public String getMainTableName() {
		return getPropertyAsString("MAINTABLENAME");
	}

	private boolean setMainTableName(String name) throws WCMException {
		return setProperty("MAINTABLENAME", name);
	}

	public int getMainTableId() {
		return getPropertyAsInt("MAINTABLEID", 0);
	}

	public MetaDBTable getMainTable() throws WCMException {
		// Looked up once per object. A missing table throws instead of caching null, so every
		// later call repeats the lookup.
		if (m_oMainTable == null) {
			m_oMainTable = MetaDBTable.findById(this.getMainTableId());

			if (m_oMainTable == null) {
				throw new WCMException(I18NMessage.get(
						MetaView.class,
						"MetaView.label1",
						"相关的物理表不存在![ID=")
						+ this.getMainTableId() + "]");
			}
		}
		return m_oMainTable;
	}

	private boolean setMainTableId(int id) throws WCMException {
		return setProperty("MAINTABLEID", id);
	}

	/**
	 * 修改主表ID信息
	 * 
	 * @param id
	 *            新的表ID值
	 * @param name
	 *            新的表名
	 */
	public boolean setMainTableId(int id, String name) throws WCMException {
		// Short-circuit: if storing the id returns false, the name is not written.
		return setMainTableId(id) && setMainTableName(name);
	}

	public boolean setMainTable(MetaDBTable value) throws WCMException {
		// The cache is replaced before the properties are written, so it changes even when a
		// setter returns false; value must not be null because getId is called on it.
		m_oMainTable = value;
		return this.setMainTableId(value.getId())
				&& this.setMainTableName(value.getName());
	}

	public MetaDBTable getMainDBTableInfo() throws WCMException {
		// Unlike getMainTable, this calls MetaDBTable.findById on every call, neither reads nor
		// fills the cache, and may return null.
		return MetaDBTable.findById(this.getMainTableId());
	}

	public String getOtherTableIds() throws WCMException {
		// 尚未加载时从关联表中读取
		if (id > 0 && !this.isAddMode() && m_sOtherTableIds == null)
		{
			// Loads only for a stored view whose list was neither loaded nor set before. Once
			// loaded, the field is non-null, so isModified reports a stored view as changed even
			// if nothing was edited.
			synchronized (this)
			{
				MetaDBTables otherTables = getOtherTables(null, new WCMFilter("", "", "", "TableId"));				
				m_sOtherTableIds = otherTables.getIdListAsString();
				// A null id list is kept as an empty string, so the field stays non-null and the
				// query is not repeated.
				if (m_sOtherTableIds==null)
					m_sOtherTableIds = "";
			}
		}
		return m_sOtherTableIds;
	}
	
	/**
	 * 获取所要拼接的表集合
	 * @param user
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public MetaDBTables getOtherTables(User user, WCMFilter filter) throws WCMException{
		// Matches table-info rows that have a link row for this view; the view id is bound as the
		// only parameter, and the caller's filter is merged after it.
		WCMFilter realFilter = new WCMFilter("", "exists(select XWCMVIEWOtherTables.TableId from XWCMVIEWOtherTables where "
				+ "XWCMVIEWOtherTables.ViewId=? and "
				+ "XWCMVIEWOtherTables.TableId=XWCMTABLEINFO.TABLEINFOID)", "");
		realFilter.addSearchValues(this.getId());
		realFilter.mergeWith(filter);
		return MetaDBTables.openWCMObjs(user, realFilter);
	}

	public void setOtherTableIds(String s) {
		// The value is stored trimmed. Setting null marks the list as untouched, so save leaves
		// the link table alone and isModified falls back to the base class.
		m_sOtherTableIds = s;
		
		if (m_sOtherTableIds!=null){
			m_sOtherTableIds = m_sOtherTableIds.trim();
		}
	}

	public CMSObj getOwner() throws WCMException {
		// Owner type 1 is wrapped as a WCMSystemObject built from the owner id; any other type,
		// including 0 when unset, is looked up through BaseObj.findById by type and id.
		switch(this.getOwnerType()){
		case 1:
			return new WCMSystemObject(this.getOwnerId());
		default:
			return (CMSObj)BaseObj.findById(this.getOwnerType(), this.getOwnerId());
		}
	}

	public int getOwnerId() {
		return getPropertyAsInt("OWNERID", 0);
	}

	public int getOwnerType() {
		return getPropertyAsInt("OWNERTYPE", 0);
	}

	public boolean setOwner(int nOwnerType, int nOwnerID) throws WCMException{
		// Short-circuit: the owner id is written only if writing the type succeeds.
		return setProperty("OwnerType", nOwnerType)
				&& setProperty("OwnerId", nOwnerID);
	}

	/**
	 * 数据对象类别ID.关联到数据对象类别表
	 * 
	 * @return
	 */
	public int getViewClassId() {
		return getPropertyAsInt("VIEWCLASSID", 0);
	}

	public boolean setRootId(int rootId) throws WCMException {
		// Writes the same VIEWCLASSID property that getViewClassId reads.
		return setProperty("VIEWCLASSID", rootId);
	}

	// 判断是否平台视图：0 - 元数据视图，否则为平台视图
	public int getSpecialValue() {
		return getPropertyAsInt("ISSPECIAL", 0);
	}
	
	public boolean setSpecialValue(int f) throws WCMException{
		return setProperty("ISSPECIAL", f);
	}
	
	// 值为SPECIAL_VIEW时为平台视图
	public boolean isSpecialView() {
		return getSpecialValue() == SPECIAL_VIEW;
	}

	// 根据视图创建内容的规则
	public String getViewDescCon() {
		return getPropertyAsString("VIEWDESCCON");
	}
	
	public boolean setViewDescCon(String con) throws WCMException{
		return setProperty("VIEWDESCCON", con);
	}
	
	// 模板路径
	public String getTemplatePath() {
		return this.getPropertyAsString("TEMPLATEPATH");
	}

	public boolean setTemplatePath(String value) throws WCMException {
		return this.setProperty("TEMPLATEPATH", value);
	}

	public boolean isValid() throws WCMException {
		// A new view must already have a name and a main table id; a missing owner is set to type
		// 1, id 1, which getOwner turns into a WCMSystemObject. A stored view with no change fails
		// with code 1107.
		if (this.isAddMode()) {

			if (this.getProperty("VIEWNAME") == null)
				throw new WCMException(1106,
						I18NMessage.get(MetaView.class, "MetaView.label2", "属性Name没有设置(ViewInfo.isValid)"));

			if (this.getProperty("MAINTABLEID") == null)
			{
				throw new WCMException(1106,
						I18NMessage.get(MetaView.class, "MetaView.label3", "属性MAINTABLEID没有设置(ViewInfo.isValid)"));
			}

			if (this.getProperty("OWNERTYPE") == null) {
				this.setOwner(1, 1);
			}
		} else {
			if (!this.isModified())
				throw new WCMException(
						1107,
						I18NMessage.get(MetaView.class, "MetaView.label4", "对象属性没有更改(ViewInfo.isValid)"));
		}
		return true;
	}

	public void insert(User user) throws WCMException {
		// Inserts only a new view that has pending changes; in any other case it returns without
		// doing anything.
		if (this.isAddMode() && this.isModified())
			super.insert(user);
	}

	/**
	 * 获得本视图的字段定义集合
	 * 
	 * @param user
	 * @param filter
	 * @return MetaViewFields
	 * @throws WCMException
	 */
	public MetaViewFields getViewFields(User user, WCMFilter filter) throws WCMException {
		WCMFilter myFilter = new WCMFilter(
				"", 
				"viewId = ?", "");
		myFilter.addSearchValues(this.getId());
		myFilter.mergeWith(filter);
		
		return MetaViewFields.openWCMObjs(user, myFilter);
	}
	/**
	 * 获取标题字段
	 */
	public MetaViewField getTitleField() throws WCMException{
		// Reloads all of the view's fields on every call, with no user and no extra filter, and
		// returns the first one whose isTitleField is true, or null.
		MetaViewFields fields = this.getViewFields(null, null);
		for(int i=0, size=fields.size(); i < size; i++){
			MetaViewField field = (MetaViewField)fields.getAt(i);
			if(field != null && field.isTitleField())
				return  field;
		}
		return null;
	}

	public static final MetaView findById(int id) throws WCMException {
		// Ids of zero or less return null without any lookup.
		if (id <= 0)
			return null;
		return (MetaView) BaseObj.findById(MetaView.class, id);
	}
	
	public static final MetaView findByIdentity(String pname, String pvalue) throws WCMException{
		// pname goes into the where clause as text and only pvalue is bound. The result is the
		// first non-null match, or null when none exists.
		WCMFilter filter=new WCMFilter();
		filter.setWhere(pname+"=?");
		filter.addSearchValues(pvalue);
		MetaViews metaViews=MetaViews.openWCMObjs(null, filter);
		if(metaViews==null || metaViews.size()<=0) return null;
		for(int i=0,len=metaViews.size();i<len;i++){
			MetaView view=(MetaView)metaViews.getAt(i);
			if(view!=null) return view;
		}
		return null;
	}
	
	public static final MetaView createNewInstance() throws WCMException {
		return (MetaView) BaseObj.createNewInstance(MetaView.class);
	}

	public static final MetaView findByKey(Object pkey) throws WCMException {
		return (MetaView) findByKey(MetaView.class, pkey);
	}
	
	// 将对象保存到数据库中
	public void save(User user) throws WCMException {
		// Captured before saving, so the branch below follows the state the object had when save
		// was called.
		boolean isEditMode = !this.isAddMode();
		
		super.save(user);
		
		// 初始化了待维护的表ID信息, 说明要维护额外表
		if (isEditMode)
		{
			// null means the list was never loaded or set, so the link table is left unchanged.
			if (m_sOtherTableIds==null)
				return;
			
			if (m_sOtherTableIds!=null &&m_sOtherTableIds.length() > 0)
			{
				// 删除不再关联的表, 表ID先转为整数再拼入SQL
				int[] ids = CMyString.splitToInt(m_sOtherTableIds, ",");
				StringBuffer sbIds = new StringBuffer();
				for (int i = 0; i < ids.length; i++) {
					if (i > 0)
						sbIds.append(',');
					sbIds.append(ids[i]);
				}
				int[] params = new int[]{this.getId()};
				String sql = "delete from XWCMVIEWOtherTables where ViewId=? and TableId not in(" + sbIds + ")";
					
				DBManager dbMgr = DBManager.getDBManager();
				dbMgr.sqlExecuteUpdate(new String[]{sql}, params);
				
				//维护关联表
				MetaDBTables otherTables = this.getOtherTables(user, null);
				maintenaceOtherTables(otherTables);
			}
			else{
				// 去除所有关联表
				int[] params = new int[]{this.getId()};
				// An empty list, whether set or loaded, removes every link row of this view.
				String sql = "delete from XWCMVIEWOtherTables where ViewId=?";
					
				DBManager dbMgr = DBManager.getDBManager();
				dbMgr.sqlExecuteUpdate(new String[]{sql}, params);
			}
		}
		else
		{
			// A new view has no existing links, so every listed id is inserted without first
			// reading the link table.
			if (m_sOtherTableIds!=null &&m_sOtherTableIds.length() > 0)
			{
				// 维护关联表
				maintenaceOtherTables(null);
			}			
		}
	}
	
	// 维护拼接表
	private void maintenaceOtherTables(MetaDBTables existingObjs) throws WCMException
	{
		// Inserts one row per listed id, with params[0] fixed to this view's id. Ids already
		// present in existingObjs are skipped, and null means none are skipped. The list itself is
		// not de-duplicated here.
		String sql = "insert into XWCMVIEWOtherTables(ViewId, TableId) values(?, ?)";
		
		DBManager dbMgr = DBManager.getDBManager();
		int[] ids = CMyString.splitToInt(m_sOtherTableIds, ",");
		int[] params = new int[2];
		params[0] = this.getId();
		for (int i=0; i<ids.length; i++)
		{
			if (existingObjs!=null && existingObjs.indexOf(ids[i])>=0)
				continue;
			
			params[1] = ids[i];
			dbMgr.sqlExecuteUpdate(new String[]{sql}, params);
		}
	}
	
	// 判断本地表是否dirty
	public boolean isModified(boolean cascade) {
		// A new view reports only its base-class state. A stored view with any non-null
		// other-table string counts as dirty, even one just loaded and unchanged, so save goes on
		// to its link maintenance.
		if (this.isAddMode())
			return super.isModified(cascade);
		
		if (m_sOtherTableIds!=null)
			return true;	// OtherTablesIds's changed.
		
		return super.isModified(cascade);
	}
	
	/*
	 * 作用：非多表视图时由视图名生成真实表名，否则直接使用视图名
	 */
	public String getTrueTableName(){
		// A single-table view derives its physical name from the view name through
		// MetaDataConstants.makeTrueTableName; a multi-table view uses the view name as it is.
		if (!this.isMultiTable())
			return MetaDataConstants.makeTrueTableName(this.getName());
		else
			return this.getName();
	}
	
	/**
	 * 作用：判断视图名与主表名是否不同
	 * @return boolean
	 */
	public boolean isMultiTable(){
		// The names are compared trimmed and ignoring case, so a view named "News " over main
		// table "NEWS" is not multi-table.
		if (this.getName().trim().equalsIgnoreCase(this.getMainTableName().trim())){
			return false;
		}
		return true;
	}
	
	/**
	 * 作用：表示上传的附件不显示在正文中
	 * @return boolean
	 */
	public boolean isHiddenAppendix(){
		// Defaults to false when the property is absent.
		return this.getPropertyAsBoolean("HIDDENAPPENDIX", false);
	}

	public boolean setHiddenAppendix(boolean isTrue) throws WCMException{
		return this.setProperty("HIDDENAPPENDIX", isTrue);
	}
}
