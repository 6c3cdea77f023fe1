/*
 * Keeps one record of a metadata view as a property map and pairs it with a Document row that
 * shares its id. insert(User) and update(User) both run isValid, render the fields, save the
 * main-table row and, for multi-table views, a WCMMetaRelation row, then sync the Document, append
 * enum values and save class-info data. Document title, content and keywords are filled from a
 * sync template held by the channel or the view. A second group of members reads ChnlDoc query
 * columns into their own map and derives channel, status, topping and rights from them and from a
 * public cache that records can share. The view must be set through a constructor, setView or
 * setMetaView before validation, saving or field lookup, since those paths read it directly.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.cms.content.Locker;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.DBTypes;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 元数据视图中的一条记录，同时维护与之对应的WCMDocument文档.
 */
public class MetaViewData extends CMSObj {
	/**
	 * Shared logger for save failures in insert and for the skipped-column warnings in copyTo.
	 */
	private static Logger logger = Logger.getLogger(MetaViewData.class); 

	/**
	 * 对象类型标识。
	 */
	public static final int OBJ_TYPE = 1936280531;

	public static final String METAVIEWDATA_OBJ_IN_PREVIEW = "o_MetaViewData";
	/** 文档在数据表中的名称 */
	private String m_sDbTableName = null;

	/** 文档字段名称 */
	private String m_sIdFieldname = "MetaDataId";
	
	/**
	 * View whose field definitions drive validation, select lists and saving; getMetaView replaces
	 * a null value with an empty MetaView and keeps it.
	 */
	private MetaView m_oMetaView = null;
	
	/**
	 * Document paired with this record; filled by findById(int) or lazily by getDocument, never by
	 * getDocumnent.
	 */
	private Document m_oDocument = null;
	
	/**
	 * When true, isValid returns true at once and skips every check, including the identity-field
	 * uniqueness query.
	 */
	private boolean m_bSkipValid = false;

	/** 文档操作管理句柄 */
	private DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	/** 元数据管理句柄 */
	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
			.createObjectById("IMetaDataDefCacheMgr");
	/** 编号视图管理句柄 */
	private IClassInfoViewMgr m_oClassInfoViewMgr = (IClassInfoViewMgr) DreamFactory
			.createObjectById("IClassInfoViewMgr");
	/** 视图雇主管理句柄 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
			.createObjectById("IMetaViewEmployerMgr");

	/**
	 * 默认构造函数，创建一个元数据对象.
	 */
	public MetaViewData() {
		// Every constructor turns the base class's property check off; isValid does the field
		// checks instead.
		m_bCheckPropertyValid = false;//不做属性合法性检查
	}

	public MetaViewData(MetaView oMetaView){
		m_oMetaView = oMetaView;
		// Takes the table name from the view, so this constructor needs a non-null view.
		m_sDbTableName = m_oMetaView.getTrueTableName();
		m_bCheckPropertyValid = false;//不做属性合法性检查
	}
	
	/**
	 * 创建一个元数据句柄.
	 * 
	 * @param sTableName
	 *            默认元数据表名.
	 */
	public MetaViewData(String sTableName) {
		// Leaves the view null, which is enough for findById(String, int) loading but not for
		// isValid, insert or update.
		m_sDbTableName = sTableName;
		m_bCheckPropertyValid = false;//不做属性合法性检查
	}

	/**
	 * 创建一个元数据句柄.
	 * 
	 * @param sTableName
	 *            默认元数据表名.
	 * @param sIdFieldName
	 *            默认元数据ID.
	 */
	public MetaViewData(String sTableName, String sIdFieldName) {
		m_sDbTableName = sTableName;
		m_sIdFieldname = sIdFieldName;
		m_bCheckPropertyValid = false;//不做属性合法性检查
	}

	public void setView(MetaView oMetaView){
		m_oMetaView = oMetaView;	
		// Keeps the table name in step with the view; setMetaView also routes here.
		m_sDbTableName = m_oMetaView.getTrueTableName();
	}
	
	/**
	 * 返回默认元数据所在表表名.
	 * 
	 * @return 文档所在的数据表名.
	 */
	public String getDbTableName() {
		return m_sDbTableName;
	}

	public void setDbTableName(String sTableName) {
		m_sDbTableName = sTableName;
	}

	/**
	 * 返回ID字段名.
	 * 
	 * @return 文档的ID号在数据表中的字段名.
	 */
	public String getIdFieldName() {
		return m_sIdFieldname;
	}

	public void setIdFieldName(String sIdField) {
		m_sIdFieldname = sIdField;
	}

	public int getWCMType() {
		return MetaViewData.OBJ_TYPE;
	}


	/**
	 * 对于元数据，做一下合法性检测，检查非空、长度、格式以及唯一标识字段。
	 * 
	 * @return
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException {
		// Each field of the view is checked in the cache map's order: not-null, length, format
		// (add mode only), then collection into the identity query; the first failure throws, so
		// the method returns true or throws and never returns false.
		if(m_bSkipValid==true)return true;
		MetaViewField oField = null;
		int iFieldType = -1;
		String strFieldName = "";
		String strDBFieldName = "";
		String strFieldValue = "";
		int iFieldDBType =0;
		// Field definitions come from the cache keyed by view id; the values, not the keys, are
		// iterated below.
		HashMap oFieldsHashMap = m_oDataDefCacheMgr.getMetaViewFields(m_oMetaView.getId());
		// For multi-table views values are read under the field's name instead of its DB column
		// name.
		boolean isMulti_Table=m_oMetaView.isMultiTable();
		// 唯一标识字段校验：拼接唯一标识字段的where条件，检查是否已存在相同的记录
		String strSQL = "SELECT "+getDbTableName()+".MetaDataId FROM "+getDbTableName()+" WHERE ";
		// Collects display names of identity fields for the duplicate-record message.
		String strAllField = "";
		String strWhere = "";
		// Position in lstFieldValue, kept in step with the order of "?" markers in strWhere.
		int iPos = 0;
		List lstFieldValue = new ArrayList();
		String strValue = ConfigServer.getServer().getSysConfigValue("metadata_byIdentityField", "false");
		strValue = strValue.trim();
		// Only the exact text "true" after trimming turns uniqueness checking on; "TRUE" or "yes"
		// leave it off.
		boolean bUseIdentityField = strValue.equals("true");
		Collection tmpCol = oFieldsHashMap.values();
		// 逐个字段校验
		for (Iterator itFields = tmpCol.iterator(); itFields.hasNext();) {
			oField = (MetaViewField) itFields.next();
			// Null map entries are skipped so one missing definition does not stop validation.
			if(oField==null)continue;
			strFieldName = oField.getDBName(); // 字段名
			String anotherName = oField.getName();
			strDBFieldName =strFieldName;//默认在主表中
			
			iFieldType = oField.getType();
			iFieldDBType = oField.getDBType(); // 字段在数据表中的类型
			if (isMulti_Table) {	
				strDBFieldName = anotherName;
			}
			
			// Not-null applies only to visible fields of the main table; hidden and related-table
			// fields are never rejected here.
			if (oField.isNotNull()) {	
				if(!oField.isFromMainTable()||oField.isHidden())continue;
				// In add mode the full value must be non-empty.
				if (isAddMode()) {
					strFieldValue = getPropertyAsString(strDBFieldName);
					if (CMyString.isEmpty(strFieldValue)) {
						throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label1","字段") + oField.getAnotherName()
								+ I18NMessage.get(MetaViewData.class,"MetaViewData.label2","不允许为空!"));
					}
				} else {

					// In update mode only a changed value is checked, so a field that was empty
					// before and is left untouched still passes.
					strFieldValue = getNewPropertyAsString(strDBFieldName);
					if (isChangeProperty(strDBFieldName)&& CMyString.isEmpty(strFieldValue)) {
						throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label1","字段")+ oField.getAnotherName()
								+ I18NMessage.get(MetaViewData.class,"MetaViewData.label2","不允许为空!"));
					}
				}
			}
			// Length check: empty values skip the rest of this field's checks, including the
			// identity part below.
			if (isAddMode()) // 新插入数据时
			{
				strFieldValue = getPropertyAsString(strDBFieldName);
				if (CMyString.isEmpty(strFieldValue)) {
					continue;
				}
				// 校正换行符合法性，针对文本框型的字段
				if (iFieldType == 4) {
					strFieldValue = strFieldValue.replaceAll("\n", "");
				}
				// A length of zero or below means no limit.
				if(oField.getLength()>0&&strFieldValue.length()>oField.getLength()){
					throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label1","字段") + oField.getAnotherName()
							+ I18NMessage.get(MetaViewData.class,"MetaViewData.label19","超长!"));
				}
			} else {
				strFieldValue = getNewPropertyAsString(strDBFieldName);
				if (CMyString.isEmpty(strFieldValue)) {
					continue;
				}
				// 校正换行符合法性，针对文本框型的字段
				if (iFieldType == 4) {
					strFieldValue = strFieldValue.replaceAll("\n", "");
				}
				if(oField.getLength()>0&&strFieldValue.length()>oField.getLength()){
					throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label1","字段") + oField.getAnotherName()
							+ I18NMessage.get(MetaViewData.class,"MetaViewData.label19","超长!"));
				}
			}
			
			// Format checks run only when inserting; updates are not format-checked.
			if (isAddMode()) {
			// 判断字段内容是否合法
				strFieldValue = getPropertyAsString(strDBFieldName);
				if(CMyString.isEmpty(strFieldValue)){
					continue;
				}else{
					int valid=1;
					String fotmatStr="";
					switch(iFieldType){
						case 1:
							//只校验日期+时间类型
							if(iFieldDBType==Types.TIMESTAMP){
								SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
								SimpleDateFormat dateFormat2=new SimpleDateFormat("yyyy-mm-dd HH:mm");
								try{
									dateFormat.parse(strFieldValue);
								}catch(ParseException ex){
									try{
										dateFormat2.parse(strFieldValue);
									}catch(ParseException ex2){
										valid=0;
										fotmatStr="yyyy-mm-dd HH:mm:ss or yyyy-mm-dd HH:mm";
										ex.printStackTrace();
									}
								}
							}
							break;
						// Type 11 values must parse with the single date pattern.
						case 11:
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd");
							try{
								dateFormat.parse(strFieldValue);
							}catch(ParseException ex){
								valid = 0;
								fotmatStr="yyyy-mm-dd";
								ex.printStackTrace();
							}
							
							break;
						// Type 14 values must be comma-separated integers; "1,2,x" fails on "x",
						// and "1,,2" or "1, 2" also fail because the empty or space-led piece will
						// not parse.
						case 14:
							if(!CMyString.isEmpty(strFieldValue)){
								String[] tempString=strFieldValue.split(",");
								for(int i=0;i<tempString.length;i++){
									try{
									 Integer.parseInt(tempString[i]);
									}catch(Exception ex){
										valid = 0;
									}
								}
							}
							break;
					}
					// The format hint is appended only for the date cases; type 14 failures carry
					// no hint.
					if(valid==0){
						if(!CMyString.isEmpty(fotmatStr)){
							fotmatStr = I18NMessage.get(MetaViewData.class,"MetaViewData.label20","正确的格式为：")+fotmatStr;
						}
						throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label1","字段") + oField.getAnotherName()
								+ I18NMessage.get(MetaViewData.class,"MetaViewData.label18","格式不正确!")+fotmatStr);
					}
				}
			}
			
			// 是否定义字段唯一性
			if (bUseIdentityField && oField.isIdentityField()) {
				// Identity values are read by DB column name even in multi-table views.
				strValue = "";
				if (isAddMode()) // 新插入数据时
				{
					strValue = getPropertyAsString(
							oField.getDBName());
				} else {
					strValue = getNewPropertyAsString(
							oField.getDBName());
				}
				// A blank identity value adds no clause, so blank values never count as
				// duplicates.
				if ("".equalsIgnoreCase(strValue)) {
					continue;
				}
				strAllField += oField.getAnotherName() + ",";
				// The first clause has no "and"; each later clause is appended with "and".
				if ("".equals(strWhere)) {
					strWhere += oField.getDBName() + "=?";
				} else {
					strWhere += "and "+oField.getDBName() + "=?";
				}
				iFieldDBType = oField.getDBType();
				CMyDateTime dt = null;
				// Bind values are converted to match the column's JDBC type: INTEGER as Integer,
				// DOUBLE as Double, FLOAT as Long, VARCHAR as String, CLOB as CDBText.
				if (iFieldDBType == Types.INTEGER) {
					lstFieldValue.add(iPos, new Integer(strValue));
				} else if (iFieldDBType == Types.TIMESTAMP) {
					// A timestamp that will not parse leaves the bind value at the current time.
					dt = CMyDateTime.now();
					try{
					dt.setDateTimeWithString(strValue);
					}catch(Exception ex){
						// 无法解析时使用当前时间
					}
					lstFieldValue.add(iPos, dt);
				} else if (iFieldDBType == Types.DOUBLE) {
					lstFieldValue.add(iPos, new Double(strValue));
				} else if (iFieldDBType == Types.VARCHAR) {
					lstFieldValue.add(iPos, new String(strValue));
				} else if (iFieldDBType == Types.FLOAT) {
					lstFieldValue.add(iPos, new Long(strValue));
				} else if (iFieldDBType == Types.CLOB) {
					lstFieldValue.add(iPos, new CDBText(DBTypes
							.getDBType(iFieldDBType), strValue));
				}
				iPos++;
			}
		}
		// The query runs only when at least one identity clause was built; the record's own
		// MetaDataId is excluded so an update does not match itself.
		if ((!"".equals(strWhere))
				&& bUseIdentityField) {
			strSQL += strWhere + " and MetaDataId <>" + getMetaDataId();
			DBManager dbmgrCMS = DBManager.getDBManager();
			
			// A missing or stopped DBManager aborts validation with error code 10.
			if (dbmgrCMS == null) {
				throw new WCMException(10,
				I18NMessage.get(MetaViewData.class,"MetaViewData.label21","DBManaer配置不正确！"));
			}
			if (dbmgrCMS.isStarted() == false) {
				throw new WCMException(10,
				I18NMessage.get(MetaViewData.class,"MetaViewData.label22","DBManaer没有启动！"));
			}
			// A positive query result is taken as an existing record with the same identity
			// values.
			int iDocument = dbmgrCMS.sqlExecuteIntQuery(strSQL, lstFieldValue);
			if (iDocument > 0) {
				// Drops the trailing comma, so "Code,Name," becomes "Code,Name" in the message.
				strAllField=strAllField.substring(0,strAllField.length()-1);
				throw new WCMException(
						200006,
						I18NMessage.get(MetaViewData.class,"MetaViewData.label23","设为唯一标识的字段[")+strAllField+I18NMessage.get(MetaViewData.class,"MetaViewData.label24","]的值相同，目前已存在这样的记录。"));
			}
		}
		return true;
	}

	public void setSkipValid(boolean bValid){
		m_bSkipValid = bValid;
	}
	
	public static final MetaViewData findById(String sMetaTableName, int id)
			throws WCMException {
		// Ids of zero or below return null without touching the database.
		if (id <= 0)
			return null;

		MetaViewData oData = new MetaViewData(sMetaTableName);
		oData.id = id;
		// Returns null when no row with this id exists in the named table.
		if (oData.loadFromDB())
			return oData;
		else
			return null;
	}

	public static final MetaViewData createNewInstance() throws WCMException {
		// Both factories go through BaseObj's class-based creation and lookup.
		return (MetaViewData) BaseObj.createNewInstance(MetaViewData.class);
	}

	public static final MetaViewData findByKey(Object oKey) throws WCMException {
		return (MetaViewData) BaseObj.findByKey(MetaViewData.class, oKey);
	}

	public MetaView getMetaView() {
		// Callers always get a view object, though an empty one carries no fields.
		if(m_oMetaView==null){
			m_oMetaView = new MetaView();
		}
		return m_oMetaView;
	}
	
	public void setMetaView(MetaView oView) {
		setView(oView);
	}

	public void insert(User oUser) throws WCMException {
		// A view is required because table names, field definitions and the Document kind all come
		// from it.
		if(m_oMetaView==null){
			throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label3","没有指定相关视图"));
		}
		
		if(!isValid()){
			throw new WCMException(1105,I18NMessage.get(MetaViewData.class,"MetaViewData.label4","添加的对象无效（")+this.getClass().getName()+".insert）");
		}
		
		// Field rendering runs before any property is copied to the Document or the tables.
		MetaDataCenterHelper.renderFields(this);
		MetaDataCenterClassInfoHelper.renderClassInfoFields(this);// 处理编号字段本身的相关属性

		// The new Document id is allocated first and becomes this record's id and MetaDataId, so
		// both rows share one key.
		Document doc = Document.createNewInstance();
		doc.setNextId();
		// CrTime and CrUser given on the record are carried to the Document.
		this.updateCrUserAndCrTime(doc);
		int newDocId = doc.getId();
		this.id = newDocId;
		// Default-value creators run after the id is known.
		this.synFieldValue();
		
		//创建对应的文档对象
		doc.setChannel(getPropertyAsInt("ChannelId", 0));
		doc.setType(20);
		// 同步名称、内容到_WCMDocument表中
		this.synDocumentFieldValueWithRule(doc);

		// With CHANGENAME set to true (any case) the Document's creator becomes the acting user,
		// overriding the CrUser copied earlier.
		if("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("CHANGENAME","false")))
			doc.setCrUser(oUser.getName());

		// 设置元数据的视图信息
		doc.setKind(m_oMetaView.getId());
		// Per-table document syncers run after the template sync, so their values win.
		this.synDocumentFieldValue(doc);
		
		// 只有主动设定了状态1028时才直接设置文档状态
		int iStatus = this.getPropertyAsInt("DocStatus", 0);
		if (iStatus == 1028) {
			doc.setStatus(iStatus);
		}
		// The Document is saved before the table rows; the returned object is what gets deleted if
		// they fail.
		Document pure = m_oDocumentMgr.save(doc);

		// MetaDataId is set so copyTo writes the shared id into the main table.
		this.setProperty("MetaDataId",newDocId);
		// 枚举值字段的新值追加到字段定义中
		dealWithFieldsOfEnumValue();
		CMSObjDefaultImpl oMetaDataTable = null;
		// Any exception while saving the table rows is logged and rethrown as a WCMException.
		try {
			oMetaDataTable = saveMainTableData(oUser, newDocId);
			if(m_oMetaView.isMultiTable()){//多对多关联关系
				createNewRelationData(oUser,oMetaDataTable);
			}
		} catch (Exception e) {
			logger.error(I18NMessage.get(MetaViewData.class,"MetaViewData.label25","新建元数据记录出现错误"), e);
			throw new WCMException(0,I18NMessage.get(MetaViewData.class,"MetaViewData.label25","新建元数据记录出现错误"), e);
		} finally {
			// When the main-table save did not return, the Document saved above is deleted so no
			// Document is left without its data row.
			if(oMetaDataTable == null){
				m_oDocumentMgr.delete(pure, null,true);//保存失败时删除已创建的文档
			}
		}

		// 处理文档编号表
		if (oMetaDataTable != null) {
			m_oClassInfoViewMgr.save(oUser, this);
		}
	}	

	/**
	 * Copies CrTime and CrUser as strings, and only when the record holds them.
	 */
	private void updateCrUserAndCrTime(BaseObj oBaseObj) throws WCMException {
		String createTime = getPropertyAsString("CrTime");
		if(createTime != null){
			oBaseObj.setPropertyWithString("CrTime", createTime);
		}
		String createUser = getPropertyAsString("CrUser");
		if(createUser != null){
			oBaseObj.setPropertyWithString("CrUser", createUser);
		}
	}

	private void synFieldValue() throws WCMException {
		//设置指定表的字段默认值
		List valueCreator = FieldValueCreatorFactory.createValueCreator(MetaDataConstants.makeTrueTableName(m_oMetaView.getMainTableName()));
		if(valueCreator == null){
			return;
		}
		Iterator iterator = valueCreator.iterator();
		while (iterator.hasNext()) {
			IMetaDataFieldValueCreator creator = (IMetaDataFieldValueCreator)iterator.next();
			creator.setFieldValueBeforeSaveMetaData(this);
		}
	}

	private void synDocumentFieldValue(Document document) throws WCMException{
		// Document syncers are looked up by the same true table name; a null list means none.
		List lDocumentSyns = DocumentFieldsSynFactory.getDocumentFieldSyn(MetaDataConstants.makeTrueTableName(m_oMetaView.getMainTableName()));
		if(lDocumentSyns == null){
			return;
		}
		Iterator iterator = lDocumentSyns.iterator();
		while (iterator.hasNext()) {
			IDocumentFieldsSyn fieldSyn = (IDocumentFieldsSyn)iterator.next();
			fieldSyn.setDocumentProperties(document,this);
		}
	}

	/**
	 * 同步名称、内容 到 _WCMDocument表中
	 * 
	 * @param oDoc
	 * @throws WCMException
	 */
	public void synDocumentFieldValueWithRule(Document oDoc)
			throws WCMException {
		//以Channel.MetaSynFields为主,以MetaView.MetaSynFields为辅
		int channelId = getPropertyAsInt("channelId",0);
		// The channel's template takes priority over the view's.
		Channel oChannel = Channel.findById(channelId);
		String metaSynFields = oChannel.getMetaSynFields();
		// When the channel holds only the empty default "docTitle=&docContent=" (any case), the
		// view's template is used, falling back to the same default.
		if(metaSynFields.equalsIgnoreCase("docTitle=&docContent="))
			metaSynFields = m_oMetaView.getPropertyAsString("MetaSynFields", "docTitle=&docContent=");

		// Each attribute key names a Document field and its value is a template filled from the
		// record's properties.
		AttributesString as = new AttributesString(metaSynFields);
		HashMap attrMap = as.getAttributesMap();// 同步属性信息.

		// Starts from all current properties; in update mode changed values overwrite them.
		Hashtable ht = new Hashtable(getAllProperty());
		// 新增文档时没有newProperties
		Hashtable newHt = null;
		if (!isAddMode() && (newHt = getNewProperties()) != null
				&& !newHt.isEmpty())
			ht.putAll(newHt);

		// 将字段名作为关键字加入词典
		Hashtable ht0 = new Hashtable();
		String field;
		Object fieldValue;
		String realProperty = null;
		// Builds the template dictionary: each field's raw value under its name and its display
		// value under name plus "#VALUE"; a field whose display value is null is left out
		// entirely.
		for (Iterator fieldNames = ht.keySet().iterator(); fieldNames.hasNext();) {
			field = (String) fieldNames.next();
			realProperty = getRealProperty(field);
			if(realProperty == null)
				continue;
			ht0.put(field + "#VALUE", realProperty);
			fieldValue = ht.get(field);
			ht0.put(field, fieldValue);
		}

		String tmpField;
		Map.Entry entry;
		Object oValue;
		String strSynValue;
		for(Iterator it = attrMap.entrySet().iterator(); it.hasNext();){
			entry = (Map.Entry)it.next();
			tmpField = (String)entry.getKey();
			oValue = entry.getValue();
			// An attribute given more than once arrives as an array; only the first value is used.
			if(oValue instanceof String[])
				strSynValue = ((String[])oValue)[0];
			else
				strSynValue = (String)oValue;
			
			String realValue = CMyString.parsePageVariables(strSynValue, ht0);// 模版变量替换
			boolean all = tmpField.equalsIgnoreCase("docContent");		
			// A non-empty value bound for a VARCHAR Document column is cut to the compressed
			// length, measured in bytes.
			if(!CMyString.isEmpty(realValue)){// 判断同步字段的长度是否超过了压缩字段
				FieldInfo oField = this.getDBManager().getFieldInfo("WCMDOCUMENT",tmpField);		
				if(oField.getDataType().getType()==Types.VARCHAR){//目前仅处理varchar字段
					int iMaxLen = MetaDataConstants.getCompressLength(oField.getDataLength());													
					if(CMyString.getBytesLength(realValue) > iMaxLen){				
						realValue = CMyString.truncateStr(realValue, iMaxLen);
					}
				}						
			}else if(all){//文档内容为空时使用默认文字
				realValue = I18NMessage.get(MetaViewData.class,"MetaViewData.label6","在另外数据表中");
			}else if(tmpField.equalsIgnoreCase("doctitle")){//文档标题为空时
				realValue = m_oMetaView.getDesc()+I18NMessage.get(MetaViewData.class,"MetaViewData.label5","数据");
			}
			
			// Content is stored twice: as HTML and as its plain text.
			if(all){//如果是文档内容
				oDoc.setHtmlContent(realValue);
				realValue = CMyString.innerText(realValue);
				oDoc.setContent(realValue);
			}else{
				oDoc.setPropertyWithString(tmpField, realValue);
			}			
		}
		//若同步属性中没有关键字，采用DOCKEYWORDS或KEYWORDS字段的属性值.
		if(!attrMap.containsKey("DOCKEYWORDS")){
			String keyword = (String) ht.get("DOCKEYWORDS");
			if (CMyString.isEmpty(keyword))
				keyword = (String) ht.get("KEYWORDS");
			oDoc.setKeywords(CMyString.showNull(keyword));
		}
	}

	/**
	 * 枚举类型字段中出现的新值追加到该字段的枚举定义中.
	 */
	public void dealWithFieldsOfEnumValue() throws WCMException {
		// Scans every field of the view; only main-table fields of type 15 or 17 are handled.
		int iViewInfoId = m_oMetaView.getId();
		HashMap hmpFields = m_oDataDefCacheMgr.getMetaViewFields(iViewInfoId);
		Set zs = hmpFields.keySet();
		MetaViewField tmpField;
		String strTmp;
		String theEnumValue;
		String strFieldValue;
		for (Iterator itKeys = zs.iterator(); itKeys.hasNext();) {
			strTmp = (String) itKeys.next();
			if (m_oDataDefCacheMgr.isFieldWithType(iViewInfoId,strTmp,15) // 枚举值类型
					|| m_oDataDefCacheMgr.isFieldWithType(iViewInfoId,strTmp,17)) // 枚举文本
			{
				tmpField = (MetaViewField) hmpFields
						.get(strTmp);
				if(tmpField==null)continue;
				if(!tmpField.isFromMainTable())continue;
				
				// From here on the value is read under the DB column name.
				strTmp = tmpField.getDBName();
				theEnumValue = tmpField.getEnmValue();
				if(theEnumValue==null)theEnumValue="";
				// Add mode reads the full value, update mode only a changed one; null means
				// nothing to add.
				if (isAddMode()) // 新插入数据时
				{
					strFieldValue = getPropertyAsString(strTmp);
					
				} else {
					strFieldValue = getNewPropertyAsString(strTmp);
				}
				if(strFieldValue==null)continue;
				// 接下来处理枚举值
				String strRegEx = "(^|.+~)"+CMyString.encodeForRegExp(strFieldValue)+"(~.+|$)";//"(^|.+~)XXXXXX(~.+|$)"
				String strRegEx2 = ".+`"+CMyString.encodeForRegExp(strFieldValue)+"(~.+|$)";
				boolean bFound = theEnumValue.matches(strRegEx);
				bFound = bFound||theEnumValue.matches(strRegEx2);
				if (!bFound) // 原枚举中没有找到
				{
					// The allowed length of the stored definition comes from the enmvalue column
					// of XWCMVIEWFIELDINFO.
					int iEnumFieldLen = DBManager.getDBManager().getTableInfo("XWCMVIEWFIELDINFO").getFieldInfo("enmvalue").getDataLength();									
					// An empty definition is replaced by the value alone, without the SELTODATA
					// check.
					if(CMyString.isEmpty(theEnumValue))
					{
						tmpField.setEnmValue(strFieldValue);
					}else if ( "1".equals(tmpField.getAttributeValue("SELTODATA"))&&CMyString.getBytesLength(strFieldValue+"~"+theEnumValue)<=iEnumFieldLen)
					{
						tmpField.setEnmValue(strFieldValue + "~"
								+ theEnumValue);
					}
					tmpField.save();
				}
			}
		}
	}

	public String getTitle() throws WCMException {
		// Uses the channel's template only, with raw property values and no "#VALUE" keys.
		int channelId = getPropertyAsInt("channelId",0);
		Channel oChannel = Channel.findById(channelId);
		String metaSynFields = oChannel.getMetaSynFields();//以channel的同步属性为主
		AttributesString as = new AttributesString(metaSynFields);
		
		String metaSynDocTitle = as.getAttributeValue("docTitle");
		Hashtable ht = new Hashtable(getProperties());
		Hashtable newHt = null;
		if (!isAddMode() && (newHt = getNewProperties()) != null
				&& !newHt.isEmpty())
			ht.putAll(newHt);

		String strTile = CMyString.parsePageVariables(metaSynDocTitle, ht);
		if(!CMyString.isEmpty(strTile)){
			// A non-empty title is cut to the compressed byte length of docTitle.
			FieldInfo oField = this.getDBManager().getFieldInfo("WCMDOCUMENT","docTitle");
			int iMaxLen = MetaDataConstants.getCompressLength(oField.getDataLength());													
			if(CMyString.getBytesLength(strTile) > iMaxLen){				
				strTile = CMyString.truncateStr(strTile, iMaxLen);
			}
			return strTile;
		}else{
			// An empty title falls back to the view description plus a suffix, matching the sync
			// default.
			return m_oMetaView.getDesc()+I18NMessage.get(MetaViewData.class,"MetaViewData.label5","数据");	
		}

	}
	
	public String getContent() throws WCMException {
		// Fills the channel's docContent template the same way as getTitle, without truncation.
		int channelId = getPropertyAsInt("channelId",0);
		Channel oChannel = Channel.findById(channelId);
		String metaSynFields = oChannel.getMetaSynFields();//以channel的同步属性为准
		AttributesString as = new AttributesString(metaSynFields);
		
		String metaSynDocContent = as.getAttributeValue("docContent");
		Hashtable ht = new Hashtable(getProperties());
		Hashtable newHt = null;
		if (!isAddMode() && (newHt = getNewProperties()) != null
				&& !newHt.isEmpty())
			ht.putAll(newHt);

		String strContent = CMyString.parsePageVariables(metaSynDocContent, ht);
	
		if(!CMyString.isEmpty(strContent)){
			return strContent;
		}else{
			// An empty result gives the same placeholder used by the sync.
			return I18NMessage.get(MetaViewData.class,"MetaViewData.label6","在另外数据表中");
		}
	}
	
	/**
	 * 文档更新.
	 * 
	 * @param oLoginUser
	 *            操作人员
	 * @throws WCMException
	 */
	public synchronized void update(User oLoginUser) throws WCMException {
		try{
			// Same preconditions as insert: a view must be set and isValid must pass.
			if(m_oMetaView==null){
				throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label3","没有指定相关视图"));
			}
			if (!this.isValid())
				throw new WCMException(1105,
				I18NMessage.get(MetaViewData.class,"MetaViewData.label7","修改的对象无效（")+this.getClass().getName()+".update）");
	
			// Fields are rendered before the table rows are written.
			MetaDataCenterHelper.renderFields(this);
			MetaDataCenterClassInfoHelper.renderClassInfoFields(this);
			CMSObjDefaultImpl oMetaDataTable = null;
			// The record is keyed by its MetaDataId property, which must already hold the Document
			// id.
			int metaDataId = getPropertyAsInt("MetaDataId", 0);
			this.id = metaDataId;
			//更新前设置指定表的字段默认值
			this.synFieldValue();
			// The main table row is loaded and locked for the user before it is written, and that
			// happens before the Document is touched.
			oMetaDataTable = saveMainTableData(oLoginUser, metaDataId);
			if(m_oMetaView.isMultiTable()){//多对多关联关系
				createNewRelationData(oLoginUser,oMetaDataTable);
			}
			// A missing Document aborts after the table rows were already saved.
			Document oDocument = Document.findById(metaDataId);
			if(oDocument==null)throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label8","指定的数据没有找到！"));
	
			// Moving to another channel first requires delete rights and a lock on the Document.
			if (isChangeProperty("ChannelId")) {
				oDocument.validCanDeleteAndLock(oLoginUser);
				oDocument.setChannel(getNewPropertyAsInt(
						"ChannelId", 0));
			}
			
			// Template sync then per-table syncers, in the same order as insert.
			this.synDocumentFieldValueWithRule(oDocument);
			// 需要添加同步元数据信息
			this.synDocumentFieldValue(oDocument);
			
			// The Document is saved before enum values and class-info data are processed.
			m_oDocumentMgr.save(oDocument);
			// 枚举值字段的新值追加到字段定义中
			dealWithFieldsOfEnumValue();
			// 编号处理(同新建)
			m_oClassInfoViewMgr.save(oLoginUser, this);
		}catch(WCMException ex){
			// Errors propagate unchanged; the finally block still runs.
			throw ex;
		}finally{
			// 更新完成后释放当前用户持有的锁
			Locker oLocker = this.getLocker(false);// 查看是否有锁存在.
			// On success and on failure the lock is released, but only when the acting user holds
			// it.
			if (oLocker != null && oLocker.isLocked()) {
				if (oLocker.lockUserIs(oLoginUser)) {
					unlock();
				}
			}
		}
	}

	/**
	 * 不允许调用insert()，请使用insert(User)
	 * 
	 * @throws WCMException
	 * @see #insert(User)
	 */
	public synchronized void insert() throws WCMException {
		// Always throws; records are written only through insert(User) and update(User).
		throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label9","同学，您使用错接口了，请使用insert(User)!"));
	}

	/**
	 * 不允许调用update()，请使用update(User)
	 * 
	 * @throws WCMException
	 * @see #update(User)
	 */
	public synchronized void update() throws WCMException {
		// Always throws; the user-taking update is the only working update.
		throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label10","同学，您使用错接口了，update(User)!"));
	}

	/**
	 * 不允许调用save()
	 * 
	 * @throws WCMException
	 * @see #update(User)
	 * @see #insert(User)
	 */
	public void save() throws WCMException {
		// Always throws, as there is no save that takes no user.
		throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label11","同学，您使用错接口了，save(User)!"));
	}

	/**
	 * 删除对应的视图数据记录及对应的Document.
	 * 
	 * @param oLoginUser
	 * @return 1
	 * @throws WCMException
	 */
	public int deleteViewDataAndDoc(User oLoginUser) throws WCMException {
		//删除WCMDocument及其附属对象
		Document oDoc = Document.findById(this.getId());
		// Removes the Document first, then the main-table row, the relation row for multi-table
		// views and the class-info data; always returns 1.
		m_oDocumentMgr.delete(oDoc, null ,true);
		//删除WCMMetaViewData
		String strSQL = "delete from "+MetaDataConstants.makeTrueTableName(m_oMetaView.getMainTableName())+" where "+"MetaDataId"+"=?";
		DBManager.getDBManager().sqlExecuteUpdate(new String[]{strSQL}, new int[]{this.getId()});
		//删除对应WCMMetaRelationXXXX
		if(m_oMetaView.isMultiTable()){
			strSQL = "delete from WCMMetaRelation"+m_oMetaView.getId()+" where "+"MetaDataId"+"=?";
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{strSQL}, new int[]{this.getId()});
		}
		m_oClassInfoViewMgr.delete(oLoginUser, this);
		return 1;
	}
	
	public int delete(User oLoginUser) throws WCMException {
		// Removes uploaded files and the table rows but leaves the Document in place, unlike
		// deleteViewDataAndDoc; always returns 1.
		deleteAppendix();
		//删除WCMMetaViewData
		String strSQL = "delete from "+MetaDataConstants.makeTrueTableName(m_oMetaView.getMainTableName())+" where "+"MetaDataId"+"=?";
		DBManager.getDBManager().sqlExecuteUpdate(new String[]{strSQL}, new int[]{this.getId()});
		//删除对应WCMMetaRelationXXXX
		if(m_oMetaView.isMultiTable()){
			strSQL = "delete from WCMMetaRelation"+m_oMetaView.getId()+" where "+"MetaDataId"+"=?";
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{strSQL}, new int[]{this.getId()});
		}
		m_oClassInfoViewMgr.delete(oLoginUser, this);
		return 1;
	}

	private void deleteAppendix() throws WCMException{
		// Looks up only type 8 fields of the view; with none there is nothing to delete.
		Map fileMap = m_oDataDefCacheMgr.getMetaViewFields(this.getMetaView().getId(),8);
		if(fileMap.size()<=0){
			return;
		}
		//取所有字段的值
		this.loadFromDB(this.getSelectFields());
		Iterator iterator = fileMap.values().iterator();
		while (iterator.hasNext()) {
			MetaViewField field = (MetaViewField) iterator.next();
			if(field == null){
				continue;
			}
			String fieldValue = this.getPropertyAsString(field.getName());
			if(CMyString.isEmpty(fieldValue)){
				continue;
			}
			// Each "name,original" entry yields one stored file, deleted at the path mapped for
			// its name.
			FieldAppendix[] appendixes = getFieldAppendixes(fieldValue);
			for(int i = 0;i<appendixes.length;i++){
				//删除实际上传文件
				String fileName = appendixes[i].getName();
				String filePath = FilesMan.getFilesMan().mapFilePath(fileName, 0);
				CMyFile.deleteFile(filePath+fileName);
			}
		}
	}
	
	/**
	 * 获取对应的文档.
	 * @return
	 */
	public Document getDocumnent()throws WCMException{
		// Queries every time, unlike getDocument, which caches.
		return Document.findById(this.getDocumentId());
	}
	
	public int getDocumentId(){
		// The Document id is the MetaDataId property, zero when absent.
		return this.getPropertyAsInt("MetaDataId",0);
	}
	public int getChnlDocId(){
		// RECID from the ChnlDoc columns; absent or non-numeric values give 0.
		try{
			return Integer.parseInt(this.getChnlDocProperty("RECID"));
			}catch(Exception ex){
			return 0;
		}
	}
	public ChnlDoc getChnlDoc()throws WCMException{
		return ChnlDoc.findById(getChnlDocId());
	}
	
	/**
	 * 根据文档id获取对应的记录信息及部分文档信息.
	 * @param iDocId 文档id
	 * @return MetaViewData
	 * @throws WCMException
	 */
	public static MetaViewData findById(int iDocId)throws WCMException{
		// An unknown Document id gives null.
		Document oDocument = Document.findById(iDocId);
		if(oDocument==null)return null;
		
		// The view is found through the Document kind set at insert; a deleted view throws.
		MetaView oMetaView = MetaView.findById(oDocument.getKindId());
		if(oMetaView==null){
			throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label12","所属的视图已经被删除！[ViewId=")+oDocument.getKindId()+"]");
		}

		// Document, view and id are set before loading so getSelectFields can use the view.
		MetaViewData oMetaViewData = new MetaViewData(oMetaView);
		oMetaViewData.m_oDocument = oDocument;
		oMetaViewData.m_oMetaView = oMetaView;
		oMetaViewData.id = iDocId;
		// The record is returned whether or not a data row was found, with its Document and view
		// still set.
		if(oMetaViewData.loadFromDB(oMetaViewData.getSelectFields())){
			return oMetaViewData;
		}

		return oMetaViewData;	
	}

	
	public Document getDocument()throws WCMException{
		// Fetched once and then reused for this record.
		if(this.m_oDocument==null){
			this.m_oDocument=Document.findById(this.getDocumentId());
		}
		return this.m_oDocument;
	}
	public String getSelectFields() throws WCMException {
		HashMap oFieldsHashMap = m_oDataDefCacheMgr.getMetaViewFields(m_oMetaView
				.getId());
		boolean isMulti_Table=m_oMetaView.isMultiTable();
		// Buffer sized at about ten characters per column.
		StringBuffer oSelectFieldString = new StringBuffer((oFieldsHashMap.size()+MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount())*10);
		// MetaDataId is written first and index 0 of the default fields is skipped.
		oSelectFieldString.append("MetaDataId");
		for(int i=1;i<MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount();i++){
			oSelectFieldString.append(",").append(MetaDataConstants.DEFAULT_FIELDS.getDataTypeAt(i).getKey());
		}
		Collection tmpCol = oFieldsHashMap.values();
		for (Iterator itFields = tmpCol.iterator(); itFields.hasNext();) {
			MetaViewField oField = (MetaViewField) itFields.next();
			if(oField==null)continue;
			oSelectFieldString.append(",");			
			// In single-table views a column whose DB name differs is aliased to the field name,
			// e.g. "FTitle Title", so values load under field names.
			if(!isMulti_Table&&!oField.getDBName().equalsIgnoreCase(oField.getName()))
				oSelectFieldString.append(oField.getDBName() + " " + oField.getName());
			else
				oSelectFieldString.append(oField.getName());
		}
		return oSelectFieldString.toString();
	}
	
	private CMSObjDefaultImpl saveMainTableData(User oLoginUser,int docId) throws WCMException {
		// The main table's own key column is named after the table plus "ID".
		String sTableName =MetaDataConstants.makeTrueTableName(m_oMetaView.getMainTableName());
		String sActureId = sTableName + "ID";
		int actureId = this.getPropertyAsInt(sActureId, 0);
		boolean addMode = isAddMode();
		// Inserts are keyed on that column, updates on MetaDataId.
		CMSObjDefaultImpl oMetaDataTable = new CMSObjDefaultImpl(sTableName,addMode?sActureId:"MetaDataId");
		oMetaDataTable.setViewId(m_oMetaView.getId());
		if (!isAddMode()) {
			// An update loads the whole existing row and locks it for the user before anything is
			// copied.
			oMetaDataTable.loadById(docId, "*");
			oMetaDataTable.validCanEditAndLock(oLoginUser);
		}
		this.copyTo(oMetaDataTable);
		// Without its own key value the row gets MetaDataId equal to the Document id.
		if (actureId == 0)
		{
			oMetaDataTable.setProperty("MetaDataId",docId);
		}
	
		Hashtable ht = null;
		// Only the values being written are post-processed: all of them when adding, only changed
		// ones when updating.
		if (oMetaDataTable.isAddMode()) {
			ht = oMetaDataTable.getProperties();
		} else {
			ht = oMetaDataTable.getNewProperties();
		}
		MetaViewField oField = null;
		for (Enumeration itFields = ht.keys(); itFields.hasMoreElements();) {
			String key = (String) itFields.nextElement();
			oField =m_oDataDefCacheMgr.getMetaViewField(m_oMetaView.getId(),key);
			// Keys that are not fields of the view are left as copied.
			if(oField==null)continue;
			// Empty creation time and creator are filled with the current time and the acting
			// user.
			if("CMyCrTime".equalsIgnoreCase(key) && CMyString.isEmpty(ht.get(key).toString())){
				ht.put(key, CMyDateTime.now().toString());
				continue;
			}
			
			if("CMyCrUser".equalsIgnoreCase(key) && CMyString.isEmpty((String)ht.get(key))){
				ht.put(key, oLoginUser.getName());
				continue;
			}
			
			int iType = oField.getType();
			// Types 12 and 16 are HTML fields; null values are skipped, others pass through
			// saveHtmlContent, wrapped as CDBText for CLOB columns, and are put back into the same
			// map before saving.
			if(((iType == 12)||(iType==16))){
				Object o = ht.get(key);
				if(o == null || o instanceof NullValue){
					continue;
				}
				if(oField.getDBType()==Types.CLOB){
					ht.put(key, new CDBText(this.getDBManager().getDBType(), HTMLContent.saveHtmlContent(o.toString())));
				}else{
					ht.put(key, HTMLContent.saveHtmlContent(o.toString()));
				}
			}				
		}
		oMetaDataTable.save(oLoginUser);
		return oMetaDataTable;
	}
	
	private void createNewRelationData(User oLoginUser,CMSObjDefaultImpl oMetaDataTable)throws WCMException {
		// Each view has its own relation table named after its id.
		String sTableName ="WCMMetaRelation"+m_oMetaView.getId();
		String sActureId = sTableName + "ID";
		CMSObjDefaultImpl oMetaRelationTable = new CMSObjDefaultImpl(sTableName,isAddMode()?sActureId:"MetaDataId");
		// An update loads the relation row by the main row's MetaDataId and locks it.
		if (!isAddMode()) {
			int docId = oMetaDataTable.getPropertyAsInt("MetaDataId", 0);
			oMetaRelationTable.loadById(docId, null);
			oMetaRelationTable.validCanEditAndLock(oLoginUser);
		}
		this.copyTo(oMetaRelationTable);
		// A new relation row stores the shared id both in the main table's key field and in
		// MetaDataId.
		if(isAddMode()){
			Object value = oMetaDataTable.getProperty("MetaDataId");
			oMetaRelationTable.setProperty(oMetaDataTable.getIdFieldName(), value);
			oMetaRelationTable.setProperty("MetaDataId", value);
		}
		oMetaRelationTable.save(oLoginUser);
	}

	/** 将MetaViewData中的属性转移到oMetaDataTable数据表中 */
	private void copyTo(CMSObjDefaultImpl oMetaDataTable) throws WCMException {
		// 获取字段的值进行存储
		Hashtable ht = null;
		// Add mode copies every property, update mode only the changed ones.
		if (isAddMode()) {
			ht = this.getProperties();
		} else {
			ht = this.getNewProperties();
		}
		TableInfo ti = this.getDBManager().getTableInfo(
				oMetaDataTable.getDbTableName());
		// The target table must be known to the DB manager, otherwise copying aborts.
		if (ti == null) {
			throw new WCMException(I18NMessage.get(MetaViewData.class,"MetaViewData.label13","找不到指定的表找不到，系统故障，请和研发人员联系！[TalbleName=")+
					oMetaDataTable.getDbTableName() + "]");
		}
		for (Enumeration itFields = ht.keys(); itFields.hasMoreElements();) {
			String strProperty = (String) itFields.nextElement();
			// Properties with no matching column are skipped; OBJECTID and VIEWID are skipped
			// without a warning.
			if (!ti.isField(strProperty)) {
				// 表中不存在的字段跳过，OBJECTID和VIEWID不记警告
				if (!strProperty.equals("OBJECTID")
						&& !strProperty.equals("VIEWID")) {
					logger
							.warn("The field[" + ti.getTableName() + "."
									+ strProperty
									+ "] not exists! Ignore to set property!");
				}
				continue;
			}
			Object oValue = ht.get(strProperty);
			// Strings go through setPropertyWithString so the target can convert them to the
			// column type; other values are set as they are.
			if(oValue instanceof String){
				oMetaDataTable.setPropertyWithString(strProperty, (String) oValue);
			}else{
				oMetaDataTable.setProperty(strProperty, oValue);
			}
		}
	}
	

	/**
	 * 直接将属性放入属性表中
	 * @param ht
	 * @return
	 */
	 public boolean setProperties(Map ht){
		// Null gives false; otherwise every entry goes straight into the property map, bypassing
		// setProperty.
		if(ht==null)return false;
		getProperties(true).putAll(ht);
		return true;
	}

	/**
	 * 公共缓存中当前栏目或站点的键.
	 */
	public static final Integer KEY_CURR_HOST = new Integer(1);
	/**
	 * 公共缓存中栏目权限值表的键.
	 */
	public static final Integer KEY_CHANNEL_RIGHTVALUES = new Integer(2);

	/**
	 * 从WCMChnlDoc等查询结果中读取的属性值.
	 */
	private Hashtable m_hChnlDocProperties = new Hashtable(1);

	/**
	 * 公共缓存，开始时为null，使用时请调用 getPublicCache().
	 */
	private HashMap m_hPublicCache = null;

	/**
	 * 当前登录的用户对该文档的权限值.
	 */
	private RightValue m_oRightValue = null;

	/**
	 * 文档所属发布栏目.
	 */
	private Channel m_oDocChannel = null;

	/**
	 * 文档所在栏目.
	 */
	private Channel m_oChannel = null;

	/**
	 * Set from the DOCID column of a ChnlDoc row; when non-zero it takes priority over the
	 * MetaDataId property.
	 */
	private int m_nMetaDataId = 0;

	/**
	 * 使用公共缓存创建元数据对象.
	 * 
	 * @param oMetaView
	 * @param hPublicCache
	 */
	public MetaViewData(MetaView oMetaView, HashMap hPublicCache) {
		// The given cache is used as is, so records sharing it share the page channel and cached
		// channel rights.
		m_hPublicCache = hPublicCache;
		m_bCheckPropertyValid = false;//不做属性合法性检查
		m_oMetaView =oMetaView;
		m_sDbTableName = m_oMetaView.getTrueTableName();
	}

	/**
	 * 设置对象id.
	 */
	public void setId(int objID) {
		id = objID;
	}

		public final void readChnlDocPropertyFromRs(ResultSet rs,
			ResultSetMetaData oResultSetMetaData) throws WCMException {
		int iColumnCount = 0;
		int i = 0;
		String strKey = null;
		Object oValue = null;
		try {
			// A null result set leaves the record unchanged.
			if (rs == null)
				return;
			if (oResultSetMetaData == null)
				oResultSetMetaData = rs.getMetaData();
			iColumnCount = oResultSetMetaData.getColumnCount();
			for (i = 1; i <= iColumnCount; i++) {
				// Column labels are uppercased; the DOCID column goes to m_nMetaDataId instead of
				// the map.
				strKey = oResultSetMetaData.getColumnLabel(i).toUpperCase();
				if (strKey.equalsIgnoreCase("DOCID")){
					this.setMetaDataId(rs.getInt(i));
					continue;
				}
				
				oValue = null;
				// Integer types become Long and DOUBLE becomes Double, each only when not SQL
				// NULL.
				switch (oResultSetMetaData.getColumnType(i)) {
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
					long v = rs.getLong(i);
					if (!rs.wasNull())
						oValue = new Long(v);
					break;
				case Types.DOUBLE:
					double dValue = rs.getDouble(i);
					if (!rs.wasNull())
						oValue = new Double(dValue);
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// DECIMAL or NUMERIC with no scale becomes Long; with a scale it becomes a
					// BigDecimal rounded half-up, e.g. 3.14159 at scale 2 gives 3.14.
					if (oResultSetMetaData.getScale(i) <= 0) {
						long v2 = rs.getLong(i);
						if (!rs.wasNull())
							oValue = new Long(v2);
					} else {
						// wasNull is checked right after the column is read, so a null value
						// in this column adds nothing.
						double d = rs.getDouble(i);
						if (rs.wasNull())
							break;
						BigDecimal bigDecimal = (new BigDecimal(d)).setScale(
								oResultSetMetaData.getScale(i),
								BigDecimal.ROUND_HALF_UP);
						if (!rs.wasNull())
							oValue = bigDecimal;
					}
					break;
				case Types.VARCHAR:
					oValue = rs.getString(i);
					break;
				case Types.LONGVARCHAR:
				case Types.CLOB:
					// Long text and CLOB columns are read into CDBText.
					oValue = new CDBText(getDBManager().getDBType());
					((CDBText) oValue).readFromRs(rs, i);
					break;
				case Types.DATE:
				case Types.TIMESTAMP:
				case Types.TIME:
					// Date, time and timestamp columns become CMyDateTime.
					oValue = new CMyDateTime();
					((CMyDateTime) oValue).setDateTimeWithRs(rs, i);//Timestamp,time,date
					break;
				default:
					oValue = rs.getObject(i);
					break;
				}
				
				// Null values are not stored, so getters fall back to their defaults.
				if (oValue != null) {
					this.setChnlDocProperty(strKey, oValue);
				}
			}
			// The record id comes from RECID, or 0 when absent.
			this.id = this.getChnlDocProperty("RECID",
					0);
		} catch (SQLException w) {
			// SQL errors, library errors and anything else are wrapped with codes 40, 1 and 0.
			throw new WCMException(40,I18NMessage.get(MetaViewData.class,"MetaViewData.label14","从数据库中读取对象信息时出错（")+this.getClass().getName()
			+ ".readChnlDocPropertyFromRs).", w);
		} catch (CMyException ex) {
			throw new WCMException(1,I18NMessage.get(MetaViewData.class,"MetaViewData.label14","从数据库中读取对象信息时出错（")+this.getClass().getName()
					+ ".readChnlDocPropertyFromRs).", ex);
		}catch(Exception e){
			throw new WCMException(0,I18NMessage.get(MetaViewData.class,"MetaViewData.label14","从数据库中读取对象信息时出错（")+this.getClass().getName()
					+ ".readChnlDocPropertyFromRs).", e);
		}
	}
	
	public void setChnlDocProperty(String sKey, Object oValue) {
		if (m_hChnlDocProperties == null) {
			m_hChnlDocProperties = new Hashtable();
		}
		// Keys are uppercased here and in both getters, so lookups ignore case.
		m_hChnlDocProperties.put(sKey.toUpperCase(), oValue);
	}

	/**
	 * 读取文档属性，不需要出错处理.
	 * 
	 * @param sWCMChnlDocPropertyName
	 *            需要读取的属性名称.
	 * @param defaultValue
	 *            当文档属性不存在时返回的默认值.
	 * @return 属性值.
	 */
	public int getChnlDocProperty(String sWCMChnlDocPropertyName,
			int defaultValue) {
		// The stored value must be a Number; absence gives the default.
		Number oValue = (Number) m_hChnlDocProperties
				.get(sWCMChnlDocPropertyName.toUpperCase());
		if (oValue == null) {
			return defaultValue;
		}
		return oValue.intValue();
	}

	/**
	 * 读取文档属性，不需要出错处理.
	 * 
	 * @param sWCMChnlDocPropertyName
	 *            需要读取的属性名称.
	 * @return 属性值.
	 */
	public String getChnlDocProperty(String sWCMChnlDocPropertyName) {
		// Any stored value is returned as its string form; absence gives null.
		Object oValue = m_hChnlDocProperties.get(sWCMChnlDocPropertyName
				.toUpperCase());
		if (oValue == null) {
			return null;
		}
		return oValue.toString();
	}

	public void cloneDocumentProperties(MetaViewData oDoc) {
		// Takes the property map that oDoc returns without creating one.
		m_hProperties = oDoc.getProperties(false);
	}
	
	/**
	 * 返回WCMChnlDoc的属性。
	 */
	public Hashtable getChnlDocProperties() {
		// Returns the map itself, so changes to it affect this record.
		return m_hChnlDocProperties;
	}

	public int getMetaDataId() {
		// DOCID from a ChnlDoc row wins over the MetaDataId property.
		if (m_nMetaDataId != 0)
			return m_nMetaDataId;
		return this.getPropertyAsInt("MetaDataId", 0);
	}

	public void setMetaDataId(int nMetaDataId) {
		this.m_nMetaDataId = nMetaDataId;
	}

	/**
	 * 所在栏目Id.
	 * <p>
	 * 优先取WCMChnlDoc中的栏目，没有时取文档本身的栏目。
	 */
	public int getChannelId() {
		// The sign is dropped, so CHNLID -12 gives 12; zero falls back to the ChannelId property.
		int iChannelId = Math.abs(getChnlDocProperty(
				"CHNLID", 0));
		if (iChannelId == 0) {
			iChannelId = getPropertyAsInt("ChannelId", 0);
		}
		return iChannelId;
	}

	/**
	 * 读取文档所在栏目.
	 * 
	 * @return 栏目对象.
	 */
	public Channel getChannel() throws WCMException {
		// The channel is resolved once per record and then reused.
		if (m_oChannel != null) {
			return m_oChannel;
		}
		// 首先判断是否有页面标签
		int iChannelId = getChannelId();
		BaseChannel oBaseChannelOfPageTag = getCurrChannelOrSite();
		// A page-tag channel with the same id is reused instead of loading it again.
		if (oBaseChannelOfPageTag != null && !oBaseChannelOfPageTag.isSite()) {
			if (oBaseChannelOfPageTag.getId() == iChannelId) { // 与页面标签栏目相同时直接使用
				m_oChannel = (Channel) oBaseChannelOfPageTag;
				return m_oChannel;
			}
		}
		// Modal defaults to 1; then, when the document channel matches, the cached document
		// channel is reused.
		if(getChnlDocProperty("Modal", 1)==1){//隶属文档
			if (getDocChannelId() == iChannelId) {// 所在栏目和所属栏目相同时，直接使用文档所属栏目.
				m_oChannel = getDocChannel();
				return m_oChannel;
			}
		}
		m_oChannel = Channel.findById(iChannelId);
		if (m_oChannel == null) {
			// An unknown channel id falls back to the record's own ChannelId.
			m_oChannel = Channel.findById(getPropertyAsInt("ChannelId", 0));
		}
		return m_oChannel;
	}

	/**
	 * 文档所属栏目.<br>
	 * <p>
	 * 优先取WCMChnlDoc中的DocChannel，没有时取文档本身的栏目。
	 */
	public int getDocChannelId() {
		// Same sign handling as getChannelId, with DocChannel first and ChannelId second.
		int iChannelId = Math.abs(getChnlDocProperty("DocChannel", 0));
		if (iChannelId <= 0) {
			iChannelId = Math.abs(getPropertyAsInt("ChannelId", 0));
		}
		return iChannelId;
	}

	/**
	 * 读取文档所属发布栏目.
	 * 
	 * @return 文档所属发布栏目对象.
	 */
	public Channel getDocChannel() throws WCMException {
		// Loaded once per record.
		if (m_oDocChannel == null) {
			m_oDocChannel = Channel.findById(getDocChannelId());
		}
		return m_oDocChannel;
	}

	public int getStatusId() {
		// Raw DOCSTATUS, which may be negative; getStatus looks the status up by its absolute
		// value.
		return this.getChnlDocProperty("DOCSTATUS", 0);
	}

	/**
	 * 文档状态.
	 * 
	 * @return 发布状态对象.
	 * @see com.calbedor.components.wcm.resource.Status
	 * @see com.calbedor.components.wcm.resource.Status#findById(int)
	 */
	public Status getStatus() throws WCMException {
		return Status.findById(Math.abs(getStatusId()) );
	}

	public boolean isTopped() {
		// Without a page channel, or on a site or a search-only channel, nothing counts as topped.
		BaseChannel oChannel = getCurrChannelOrSite();
		if (oChannel == null)
			return false;
		if (oChannel.isSite())
			return false;
		Channel oCurrChannel = (Channel) oChannel;
		if (oCurrChannel.isOnlySearch())
			return false;
		String strOrderBy = oCurrChannel.getOrderBy();
		// A custom order such as "DOCRELTIME desc" that lacks DOCORDERPRI means no topping;
		// "DOCORDERPRI desc,DOCRELTIME" keeps it.
		if (strOrderBy != null) {
			strOrderBy = strOrderBy.trim();
			if (strOrderBy.length() > 0
					&& strOrderBy.toUpperCase().indexOf(
							"DOCORDERPRI") < 0)
				return false;// 栏目自定义的排序中不含DOCORDERPRI时不算置顶
		}
		// Topped means a DOCORDERPRI above zero.
		int pri = getChnlDocProperty("DOCORDERPRI", 0);
		return pri > 0;
	}

	/**
	 * @return 公共缓存.
	 */
	public HashMap getPublicCache() {
		// Created on first use when no shared cache was given.
		if (m_hPublicCache == null)
			m_hPublicCache = new HashMap(1);
		return m_hPublicCache;
	}

	/**
	 * @param hashMap
	 *            要设置的公共缓存.
	 */
	public void setPublicCache(HashMap hashMap) {
		m_hPublicCache = hashMap;
	}

	/**
	 * 获取页面标签的Chnl对象
	 * 
	 * @return
	 */
	public BaseChannel getCurrChannelOrSite() {
		// The page-tag channel or site is read from the cache under KEY_CURR_HOST; null when none
		// was stored.
		return (BaseChannel) (getPublicCache().get(KEY_CURR_HOST));
	}

	/**
	 * 读取文档权限.
	 * <p>
	 * 该方法根据该文档对象依托的频道获取权限.
	 * 
	 * @param oUser
	 *            当前登录用户.
	 * @return 权限值对象.
	 */
	public RightValue getRightValue(User oUser) throws WCMException {
		// The first result is kept and returned for every later call, whatever user is passed.
		if (m_oRightValue != null) {
			return m_oRightValue;
		}
		m_oRightValue = makeRightValue(oUser);
		return m_oRightValue;
	}

	private RightValue makeRightValue(User oUser) throws WCMException {
		//首先对metadata的权限进行分析
		if(isRightDefined()){
			try {
				RightValue oDataRigthValue = new RightValue();
				oDataRigthValue.load(oUser,605,getMetaDataId(),true);
				//is owner of metadata defined define.
				if (oUser.getName().equalsIgnoreCase(getCrUserName())) {
	                int[] indexs = DocumentAuthServer.INDEXES_OWNER_HAS;
	                for (int i = 0; i < indexs.length; i++) {
	                    oDataRigthValue.setBit(indexs[i], true);
	                }
	            }
				return oDataRigthValue;
			}catch (WCMException e) {
				throw new WCMException(1100,I18NMessage.get(MetaViewData.class,"MetaViewData.label15","获取指定对象的权限值时失败(")+this.getClass().getName()
						+ ".getRightValue)", e);
			} 
		}else if (oUser.isAdministrator()) {
			return RightValue.getAdministratorRightValue();
		}
		
		BaseChannel ref = getCurrChannelOrSite();
		Channel oCurrOfPageTag = null;
		// 页面标签的栏目与文档所在栏目相同时，直接使用页面标签的栏目
		if (ref != null && !ref.isSite() && ref.getId() == getChannelId()) {
			oCurrOfPageTag = (Channel) ref;
		} else {
			// 读取文档所在栏目.
			oCurrOfPageTag = getChannel();
		}
		
		RightValue oRightValue = new RightValue();
		// 读取当前所依托栏目的权限.
		RightValue oChannelRightValues = getChannelRightValueFromCache(oUser,
				oCurrOfPageTag);
		// 如果文档所属栏目不是所依托的栏目.
		if (getDocChannelId() > 0 && oCurrOfPageTag.getId() != getDocChannelId()) {
			oRightValue.copy(getChannelRightValueFromCache(oUser,getDocChannel()));
			// 在当前栏目上定义的权限位取当前栏目的权限.
			int[] iDefaultRight = RightConfigServer.getInstance()
					.getRightIndexDefineOnCurrChannel(
							oCurrOfPageTag.getSiteId());
			for (int i = 0; i < iDefaultRight.length; i++) {
				int iIndex = iDefaultRight[i];
				oRightValue
						.setBit(iIndex, oChannelRightValues.getBit(iIndex));
			}
		} else {// 权限值直接来源于栏目权限.
			oRightValue.copy(oChannelRightValues);
		
		}
		// 作者权限
		if (oUser.getName().equalsIgnoreCase(getCrUserName())) {
			int[] indexs = DocumentAuthServer.INDEXES_OWNER_HAS;
			for (int i = 0; i < indexs.length; i++) {
				oRightValue.setBit(indexs[i], true);
			}
		}
		return oRightValue;
	}

	/**
	 * 从当前词典中获取某个频道对应的权限值，如果没有，就从数据源中获取，并将该结果在放入词典中.
	 */
	private RightValue getChannelRightValueFromCache(User oUser,
			Channel oChannel) throws WCMException {
		RightValue oRightValue = null;
		HashMap hChannelRights = null;
		Object oKey = oChannel.getKey();
		hChannelRights = (HashMap) (getPublicCache()
				.get(KEY_CHANNEL_RIGHTVALUES));
		if (hChannelRights == null) {
			hChannelRights = new HashMap(1);
			getPublicCache().put(KEY_CHANNEL_RIGHTVALUES, hChannelRights);
		}
		oRightValue = (RightValue) hChannelRights.get(oKey);
		if (oRightValue == null) {
			// Administrators and the channel's creator get full rights, which are not cached;
			// other users' rights are loaded for type 101 and cached.
			if (oUser.isAdministrator()
					|| oUser.getName().equalsIgnoreCase(oChannel.getCrUserName())) {// 管理员
				// 和拥有者具有全部权限
				oRightValue = RightValue.getAdministratorRightValue();
			} else {
				oRightValue = new RightValue();
				oRightValue.load(oUser, 101,
						oChannel.getId(), true);
				hChannelRights.put(oKey, oRightValue);
			}
		}
		return oRightValue;
	}

	/**
	 * 该文档自己是否有权限定义,则返回true
	 */
	public boolean isRightDefined() throws WCMException {
		RightCacheMgr rmgr = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
		// True when rights of type 605 exist for this record's MetaDataId.
		return rmgr.isExistsRight(605, getMetaDataId());
	}

	
	public boolean hasRight(User oUser, int iRight) throws WCMException {
		RightValue oRightValue = getRightValue(oUser);
		// A request for right 64 succeeds when any right bit is set; other rights are tested bit
		// by bit.
		if (iRight == 64) {//如果是查看权限
			return oRightValue.getValue() > 0;//有任一权限即认为具有查看权限.
		} else {
			return oRightValue.isHasRight(iRight);
		}
	}
	
	public String toString() {
		try {
			// Any failure in getTitle falls back to a fixed label.
			return getTitle()+"[ViewId="+ (m_oMetaView==null?0:m_oMetaView.getId())+",Id="+this.getId()+"]";
		} catch (Exception e) {
			return I18NMessage.get(MetaViewData.class,"MetaViewData.label16","资源库数据");
		}
	}
	/**
	 * 根据字段名返回相应字段的显示值,适用于枚举字段、编号字段等需要转换的情况.
	 * @param strPropertyName	字段名
	 * @return 字段的显示值
	 * @throws WCMException
	 */ 
	public String getRealProperty(String strPropertyName) throws WCMException {
		// Multiple values are joined with a comma.
		return this.getRealProperty(strPropertyName, ",");
	}
	
	/**
	 * 根据字段名返回相应字段的显示值,适用于枚举字段、编号字段等需要转换的情况.
	 * @param strPropertyName	字段名
	 * @param strSpliter	多值之间的分隔符
	 * @return 字段的显示值
	 * @throws WCMException
	 */ 
	public String getRealProperty(String strPropertyName, String strSpliter) throws WCMException {
		MetaView oMetaView = new MetaView();
		// Without a view, the view serving the record's channel is used; no view gives an empty
		// string.
		if(m_oMetaView==null){
			oMetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(this.getChannel());
		}else{
			oMetaView = m_oMetaView;
		}
		if ( oMetaView == null || oMetaView.getId() == 0){
			return "";
		}
		
		MetaViewField oField = m_oDataDefCacheMgr.getMetaViewField(oMetaView.getId(),strPropertyName );

		// A property that is not a field of the view is returned raw, with null shown as empty.
		if (oField == null){
			return CMyString.showNull(getPropertyAsString(strPropertyName));
		}
		
		//得到字段对应的原始值
		Object oValue=getProperty(strPropertyName);
		if(oValue == null)
			return "";
		String resut=null;
		
		try {
			// The branch is chosen by the format the cache maps the field type to.
			switch(MetaDataConstants.formatOfEnumValue(oField.getType())){
				case -1:
					// Enum fields map stored values to their texts through convertoDesc.
					resut=convertoDesc(oValue.toString(),oField.getEnmValue(),strSpliter);
					break;
				case 5:
					// Flag fields: 0 and 1 give the localised no and yes, -1 or a missing value
					// gives empty, anything else is marked unknown with its value.
					switch(getPropertyAsInt(strPropertyName, -1)){
						case -1:
							resut="";
							break;
						case 0:
							resut=I18NMessage.get(MetaViewData.class,"MetaViewData.label26","否");
							break;
						case 1:
							resut=I18NMessage.get(MetaViewData.class,"MetaViewData.label27","是");
							break;
						default:
							resut=I18NMessage.get(MetaViewData.class,"MetaViewData.label28","未知[")+ oValue + "]";
						}
					break;
				case 10:
					ClassInfos oClassInfos = null;
					ClassInfo oClassInfoTmp=null;
					StringBuffer strBuffer=null;
					int iLen=0;

					// Class-info ids are turned into names joined by commas, with null entries
					// skipped.
					oClassInfos = ClassInfos.findByIds(null,getPropertyAsString(strPropertyName));
					strBuffer=new StringBuffer(oClassInfos.size()*20);
					iLen=oClassInfos.size();
					for(int i=0;i<iLen;i++){
						oClassInfoTmp=(ClassInfo)oClassInfos.getAt(i);
						if(oClassInfoTmp==null)continue;
						strBuffer.append(oClassInfoTmp.getName());
						strBuffer.append(",");
					}
					if(strBuffer.length()>0){
						strBuffer.setLength(strBuffer.length()-1);
					}
					resut=strBuffer.toString();
					break;
				case 11:
					// Dates are shown as year-month-day.
					if(oValue instanceof CMyDateTime){
						CMyDateTime oDateTmp=(CMyDateTime)oValue;
						return oDateTmp.toString("yyyy-MM-dd");
					}
					return oValue.toString();
				default:
					// Doubles and floats keep up to three decimals, e.g. 2.5000 gives "2.5" and
					// 1234.56789 gives "1234.568".
					if(oValue instanceof Double || oValue instanceof Float){
						return new DecimalFormat("###.###").format(oValue);
					}
					resut= oValue.toString();
					break;
			}
			return resut;
		} catch (Exception e) {
			// On any error the raw value's string is returned.
			e.printStackTrace();
		}
		return oValue.toString();
	}
	public String getAppendixProperty(String strName,int iType) throws WCMException {
		// Only type 8 fields are mapped to a file path; other fields return their stored value.
		MetaViewField oField = m_oDataDefCacheMgr.getMetaViewField(m_oMetaView.getId(),strName);
		String appendix = this.getPropertyAsString(strName);
		//只处理附件类型的字段
		if(oField.getType()!=8){
			return appendix;
		}
		return FilesMan.getFilesMan().mapFilePath(appendix,iType);
	}
	private String convertoDesc(String strEnmValues,String strEnmText,String strSpliter){
		// Without a definition that uses backticks, values pass through unchanged and "-1" counts
		// as empty.
		if(CMyString.isEmpty(strEnmValues))return strEnmValues;
		if(CMyString.isEmpty(strEnmText)||strEnmText.indexOf('`')<0){
			if(strEnmValues.equals("-1"))return "";//-1视为空值
			return strEnmValues;
		}
		// A null or blank separator becomes a comma; values are always split on commas.
		if(strSpliter==null){
			strSpliter=",";
		}else if((strSpliter=strSpliter.trim()).length()==0){
			strSpliter=",";
		}
		StringBuffer strBuilder=new StringBuffer(128);
		// Values and definition entries are compared in lower case.
		String[] arrayOne=strEnmValues.toLowerCase().split(",");
		List oSes=Arrays.asList(arrayOne);
		// For values "1,3" and definition "Red`1~Green`2~Blue`3" the result is "Red,Blue"; an
		// entry without a backtick matches on itself.
		StringTokenizer oStk=new StringTokenizer(strEnmText,"~");
		while(oStk.hasMoreTokens()){
			String[] p=oStk.nextToken().split("`");
			if(p.length<1)continue;
			if(p.length==1){
				if(oSes.contains(p[0].toLowerCase())){
					if(strBuilder.length()>0){
						strBuilder.append(strSpliter);
					}
					strBuilder.append(p[0]);
				}
			}else{
				if(oSes.contains(p[1].toLowerCase())){
					if(strBuilder.length()>0){
						strBuilder.append(strSpliter);
					}
					strBuilder.append(p[0]);
				}
			}
		}
		if(strBuilder.length()>0){
			return strBuilder.toString();
		}else{
			// When nothing matched the stored values are returned, with "-1" giving empty.
			if(strEnmValues.equals("-1"))return "";//-1视为空值
			return strEnmValues;
		}
	}
	@Override
	public synchronized BaseObj cloneToNewObj() throws WCMException {
		MetaViewData oNewMetaData = (MetaViewData)super.cloneToNewObj();
		// The view must be set on the clone before its fields can be looked up.
		oNewMetaData.setMetaView(getMetaView());
		// Files and HTML are copied before fields are renamed to DB names, so cloneFields reads
		// the properties by field name.
		oNewMetaData.cloneFields();
		oNewMetaData.translateFields();
		return oNewMetaData;
	}
	private void cloneFields() throws WCMException{
		Map oFieldMap = m_oDataDefCacheMgr.getMetaViewFields(this.getMetaView().getId());
		Iterator it = oFieldMap.values().iterator();
		while(it.hasNext()){
			MetaViewField oField = (MetaViewField)it.next();
			// Only main-table fields of type 8 or 12 and 16 are reworked.
			if(oField==null||!oField.isFromMainTable())continue;
			int iType = oField.getType();
			switch(iType){
			case 8:
				String strFieldName = oField.getName();
				String strFieldValue = getFinalPropertyAsString(strFieldName);
				
				if(CMyString.isEmpty(strFieldValue)){
					continue;
				}
				// Stored as "name,original;name,original"; each entry is handled on its own.
				String[] arrFiles = strFieldValue.split(";");
				String strFileName = "";
				String files="";
								
				//临时目录中的附件复制为正式文件
				for(int i=0;i<arrFiles.length;i++){//若有多个附件
					String strFile = arrFiles[i];
					String[] sFields = strFile.split(",");
					strFileName = sFields[0];								
					String fileTempName="";									
					// Files valid under P0 or W0 are copied to a new P0 file and the entry's name
					// is replaced; others are kept as they are.
					if(FilesMan.isValidFile(strFileName, "P0")||FilesMan.isValidFile(strFileName, "W0")){
						fileTempName = FilesMan.getFilesMan().copyWCMFile(strFileName, "P0");
						strFile= strFile.replaceAll(strFileName, fileTempName);
						files+=strFile+";";
					}else{
						files += strFile+";";									
					}
				}
				// Drops the last ";" added by the loop.
				files = files.substring(0,files.lastIndexOf(";"));
				setProperty(strFieldName, files);
				break;
				
			case 12:
			case 16:
				strFieldName = oField.getName();
				String value = this.getFinalPropertyAsString(strFieldName);
				if(CMyString.isEmpty(value)){
					continue;
				}else{
					// HTML fields are saved again so the clone gets its own copies.
					value = HTMLContent.saveHtmlContent(value,true,true);
					setProperty(strFieldName, value);
				}
				break;
			}
		}
	}
	
	public void translateFields() throws WCMException{
		Map oDataFields = m_oDataDefCacheMgr.getMetaViewFields(m_oMetaView.getId());
		Iterator it = oDataFields.values().iterator();
		while(it.hasNext()){
			MetaViewField field = (MetaViewField)it.next();
			if(field==null)continue;
			String oldName = field.getName();
			// Fields from related tables are removed, except the related table's own key field.
			if(!field.isFromMainTable()){
					if(!oldName.equalsIgnoreCase(field.getTableName()+"ID")){
						removeProperty(oldName);
					}
					continue;
			}
			// Main-table values move from field name to DB column name, e.g. Title to FTitle;
			// equal names and absent values are left alone.
			String strNewName = field.getDBName();
			if(oldName.equalsIgnoreCase(strNewName)){//相同不用替换
				continue;
			}
			Object o = this.getProperty(oldName);
			if(o==null){
				continue;
			}
			this.setProperty(strNewName, o);
			this.removeProperty(oldName);
		}
	}
	
	/**
	 * 根据字段名返回该字段对应的值.<br>
	 * 如果是添加流程，则返回原字段值，否则返回新字段值.
	 * @see CMSObjDefaultImpl#getFinalPropertyAsString(String)
	 * @param sFieldName
	 * @return
	 */
	public String getFinalPropertyAsString(String sFieldName){
		// No default, so an absent value gives null.
		return getFinalPropertyAsString(sFieldName, null);
	}

	/**
	 * 根据字段名返回该字段对应的值.<br>
	 * 如果是添加流程，则返回原字段值，否则返回新字段值.
	 * @see CMSObjDefaultImpl#getFinalPropertyAsString(String, String)
	 * @param sFieldName
	 * @param defValue
	 * @return
	 */
	public String getFinalPropertyAsString(String sFieldName, String defValue){
		// Add mode returns the stored value; update mode returns the changed value, or defValue
		// when nothing changed.
		if(isAddMode()){
			return getPropertyAsString(sFieldName,defValue);
		}else{
			return CMyString.showNull(getNewPropertyAsString(sFieldName),defValue);
		}
	}
	
	/**
	 * 为html代码中src属性里的bmp图片文件名加上存放路径
	 * @param strOrigin
	 * @return
	 * @throws WCMException
	 */
	public String abstractPicSrc(String strOrigin)throws WCMException{
		FilesMan oFilesMan = FilesMan.getFilesMan();
		String strAfter = strOrigin;
		int iPos = 0;
		final String tagName = " src=";
		// Only ".bmp" names after " src=" are rewritten.
		final String bmpStr = ".bmp";//仅处理bmp
		int iLength = strOrigin.length();
		String tmpFileName="";
		String containId="";
		// Each pass takes the text from after " src=" to the next ".bmp" and prefixes every copy
		// of it with its mapped path, e.g. " src=a.bmp" becomes " src=" plus the path plus
		// "a.bmp".
		while(iPos<iLength && (strOrigin.indexOf(tagName,iPos)>0)){
			int iImageStartPos = strOrigin.indexOf(tagName,iPos)+tagName.length();
			int iBmpPos = strOrigin.indexOf(bmpStr, iImageStartPos);
			// Stops at the first " src=" not followed by ".bmp".
			if(iBmpPos<0){
				break;
			}
			int iImageNameEndPos = iBmpPos+bmpStr.length();
			
			tmpFileName = strOrigin.substring(iImageStartPos,iImageNameEndPos);
			containId = oFilesMan.mapFilePath(tmpFileName,1); 
			strAfter = strAfter.replaceAll(tmpFileName,containId+tmpFileName);
			// Scanning resumes after the handled name.
			iPos=iImageNameEndPos;
		}
		return strAfter;

	}

	/**
	 * Null and NullValue give the default; numbers are truncated, so 7.9 gives 7; blank strings
	 * give the default; other strings go to parseInt, which throws on "7.5".
	 */
	public int getPropertyAsInt(String name,int iDefault){
		Object o = getProperty(name);
		if(isNullValue(o)){
			return iDefault;
		}else if(o instanceof Number){
			return ((Number)o).intValue();
		}else if(CMyString.isEmpty(o.toString())){
			return iDefault;
		}else{
			return Integer.parseInt(o.toString());
		}
	}
	/**
	 * 将多个附件转化为字符串类型<br>
	 */
	public static String getTransformFieldAppendixes(FieldAppendix[] oFieldAppendixes) {
		// Null gives an empty string; entries with empty names are skipped; the result reads
		// "a.doc,Report.doc;b.pdf,Plan.pdf", the format getFieldAppendixes reads.
		if(oFieldAppendixes == null){
			return  "";
		}
		StringBuffer oAppendixsBuilder = new StringBuffer();
		for(int i= 0;i<oFieldAppendixes.length;i++){
			if(CMyString.isEmpty(oFieldAppendixes[i].getName())){
				continue;
			}
			oAppendixsBuilder.append(oFieldAppendixes[i].getName()).append(",");
			oAppendixsBuilder.append(oFieldAppendixes[i].getOriginalName());
			oAppendixsBuilder.append(";");
		}
		if(oAppendixsBuilder.length()>0){
			oAppendixsBuilder.setLength(oAppendixsBuilder.length()-1);
		}
		return oAppendixsBuilder.toString();
	}
	/**
	 * 将字符串类型的附件转化为多个FieldAppendix 
	 * @param oAppendixs 格式为：文件名,原始文件名;文件名,原始文件名
	 * @return FieldAppendix实例
	 */
	public static FieldAppendix[] getFieldAppendixes(String oAppendixs) {

		// An entry without an original name reuses the stored name, so "a.doc" gives a.doc for
		// both; an empty string gives one entry with an empty name.
		String[] strings = oAppendixs.split(";");
		FieldAppendix[] oFieldAppendixes = new FieldAppendix[strings.length];
		for(int i =0;i<strings.length;i++){
			String[] tempString = strings[i].split(",");
			String fileName = tempString[0];
			String originNme = (tempString.length>1) ? tempString[1] : tempString[0];
			oFieldAppendixes[i] = new FieldAppendix(fileName,originNme);
		}
		return oFieldAppendixes;
	}
	
	/**
	 * 附件信息
	 */
	public static class FieldAppendix{
		/**
		 * 系统中保存的文件名
		 */
		private String name;
		/**
		 * 原始的文件名（上传时的文件名）
		 */
		private String originalName;
		
		/**
		 * Holds the stored file name and the name the file was uploaded under.
		 */
		public FieldAppendix(String name,String originalName){
			this.name = name;
			this.originalName = originalName;
		}
		
		public void setName(String name){
			this.name = name;
		}
		
		public void setOriginalName(String originalName){
			this.originalName = originalName;
		}
		
		public String getName(){
			return this.name;
		}
		
		public String getOriginalName(){
			return this.originalName;
		}
		
	}
	private boolean isNullValue(Object value){
		// Treats both Java null and the persistence layer's NullValue as missing.
		return value == null || value instanceof NullValue;
	}
	
	
	public static void main(String[] args) {
		// Prints whether a sample string matches a pattern built in the same way as the enum check
		// in dealWithFieldsOfEnumValue.
		String sRegEx = "(^|.+~)"+"~!@#$%^&*()_+|}{\":?><,./;'\\[\\]\\=-`"+"(~.+|$)";//"(^|.+~)XXXXXX(~.+|$)"
		String sDestString = "sdfsdf.sdf";
		System.out.println(sDestString.matches(sRegEx));
	}
	
}
