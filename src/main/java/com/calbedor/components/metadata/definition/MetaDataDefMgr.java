/*
 * Keeps metadata table, field and view definitions in step with the physical database and with the
 * view applications built from templates. Saving or deleting a table or field first updates the
 * definition record. It then issues DDL through the shared database manager to create, rename,
 * alter or drop, and reloads that manager's cached table info. Table saves, table and field
 * deletes, and field renames end by rebuilding each affected view. For a view with other tables,
 * the rebuild fills a relation table named after the view id, recreates a database view that joins
 * the main table and every other table through it, renders template files into a per-view folder
 * and notifies other cluster nodes.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgCenter;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state: the three collaborators fetched in the constructor are shared by every
 * method, and the rest of the data lives in the definition objects passed in.
 */
public class MetaDataDefMgr implements IMetaDataDefMgr
{
	private static Logger logger = Logger.getLogger(MetaDataDefMgr.class);
	private static final String SQL_SYN_VIEWDBFIELDNAME = "update XWCMVIEWFIELDINFO set DBFIELDNAME=? where DBFIELD=?";
	private static final String WHERE_QUERY_VIEWS_BY_OTHERTABLE = "ViewInfoId in(select XWCMVIEWOtherTables.ViewId from XWCMVIEWOtherTables where XWCMVIEWOtherTables.TableId=?)";
	private DBManager m_oDBMgr = null;
	/**
	 * Cached view field lists are read by clearTitleField and resetURLField, and reloaded per view
	 * by recreateViewRelations and setViewFields.
	 */
	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = null;
	private DocumentMgr m_oDocumentMgr = null;
	/**
	 * 缺省构造函数
	 * 
	 */
	public MetaDataDefMgr() {
		this.m_oDBMgr = DBManager.getDBManager();
		this.m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
		this.m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	}

	/**
	 * Saves a table definition and mirrors it in the database. In add mode the physical table is
	 * created after the record is saved. On a rename the physical table and its key column are
	 * renamed, the new name is copied into field, view field and view records, and each
	 * referencing view's relation column is renamed before the views are rebuilt.
	 */
	public MetaDBTable save(User user, MetaDBTable table) throws WCMException {
		boolean addMode = table.isAddMode();
		// A rename is detected by a pending TABLENAME value that has not yet been written by
		// table.save.
		boolean changeName = table.isChangeProperty("TABLENAME");
		String truetme = null;
		String oldtme = null;
		String out = null;
		
		if (addMode) {
			truetme = MetaDataConstants.makeTrueTableName(table.getName());
		}else if (changeName)
		{
			//修改表名，防止修改前和修改后的表名相同
			oldtme = MetaDataConstants.makeTrueTableName(table.getName());
			truetme = MetaDataConstants.makeTrueTableName(table.getNewPropertyAsString("TABLENAME"));
			// The rename statement is built before the record is saved but only executed after it,
			// so a duplicate-name failure below leaves both the record and the database untouched.
			out = m_oDBMgr.getDBType().sqlRenameTable(oldtme, truetme);
			m_oDBMgr.getDBType().sqlRenameField(truetme, oldtme + "ID",
	                    truetme + "ID");
		}
		// Only names already in the cached table info are rejected, and a target equal to the old
		// name ignoring case passes, so a rename that changes only letter case is allowed.
		if (truetme != null && !truetme.equalsIgnoreCase(oldtme)
				&& m_oDBMgr.getTableInfo(truetme) != null)
			throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label1", "指定的表名[") + truetme +
					I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label2", "]已经存在！"));
		// The record is saved before any DDL runs; an add whose table creation then fails keeps
		// its saved record.
		table.save(user);
		if (addMode) {
			createTableInDB(user, table, truetme);
		}else if (changeName)
		{
			this.m_oDBMgr.sqlExecuteUpdate(out);
			this.m_oDBMgr.reloadTableInfo(truetme);
			// The key column is named after the table plus ID, so renaming physical table A to B
			// turns column AID into BID.
			String outfiled =m_oDBMgr.getDBType()
	                .sqlRenameField(truetme, oldtme + "ID",
	                    truetme + "ID");
			//实现更改表名后DDL也变
			if (truetme != null && !truetme.equalsIgnoreCase(oldtme)){
				// A case-only rename skips the column rename, since old and new names compare
				// equal ignoring case.
				this.m_oDBMgr.sqlExecuteUpdate(outfiled);
			}			
		}
		if (truetme != null) {
			this.m_oDBMgr.reloadTableInfo(truetme);
		}
		if(changeName){
			// After a rename the cache entry under the old name is stale and is removed so lookups
			// by the old name return nothing.
			m_oDBMgr.getTableInfos().removeTableInfo(oldtme);

		}
		// Views to rebuild are collected here; the list stays empty unless the table was renamed,
		// so the rebuild at the end does nothing for an add or a plain edit.
		MetaViews views = new MetaViews(user, 1, 1);
		//对视图表的更改
		if(changeName)
		{
			// First gathers the views whose main table is this one.
			WCMFilter filter = new WCMFilter("","MainTableId=?","");
			filter.addSearchValues(table.getId());
			views.addElements(MetaViews.openWCMObjs(null, filter));
			String [] statements = new String[4];
			statements[0] = "update XWCMDBFieldInfo set TableName=? where TableId=?";
			statements[1] = "update XWCMViewFieldInfo set TableName=? where TableId=?";
			// Only views whose name still equals the main table name follow the rename; views
			// already named WCMMetaView plus their id keep that name.
			statements[2] = "update XWCMViewInfo set ViewName=? where MainTableId=? and ViewName=MainTableName";
			statements[3] = "update XWCMViewInfo set MainTableName=? where MainTableId=?";
			// Each of the four statements has two placeholders in the order new name, table key,
			// which this single array supplies.
			Object [] values ={table.getName(),table.getKey()};
			this.m_oDBMgr.sqlExecuteUpdate(statements,values);
		
		}
		//处理从表的数据
		if (changeName){
			// Then adds the views that list this table among their other tables, since their
			// relation tables hold a column named after it.
			WCMFilter filter = new WCMFilter("","ViewInfoId in(select XWCMVIEWOtherTables.ViewId from XWCMVIEWOtherTables where XWCMVIEWOtherTables.TableId=?)","");
			filter.addSearchValues(table.getId());
			views.addElements(MetaViews.openWCMObjs(null, filter));
			//得到所有引用的试图
			int size = views.size();
			for (int i = 0; i < size; ++i) {
				MetaView at = (MetaView) views.getAt(i);
				if (at != null) {
					// Each view's relation table is WCMMetaRelation plus the view id, for example
					// WCMMetaRelation7 for view 7, with one column per joined table named after
					// that table plus ID.
					String relationTable = "WCMMetaRelation" + at.getId();
					String relationsql =m_oDBMgr.getDBType().sqlRenameField(relationTable, oldtme + "ID", truetme + "ID"); 
					try {
						this.m_oDBMgr.sqlExecuteUpdate(relationsql);
						this.m_oDBMgr.reloadTableInfo(relationTable);
					} catch (Exception e) {
						logger.error(I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label3", "更新关联表字段失败！\n[SQL=") + relationsql + "]\n" + e.getMessage());
					}
				}
			}
		}
		recreateViewRelations(user, views);//更新引用的视图（包括主表和从表中两种情况）

		return table;
	}

	/**
	 * Creates the physical table with primary key column name plus ID, its default columns and a
	 * unique index on MetaDataId. It returns at once when the cached table info already has the
	 * table, which lets recreateAll call it for tables that exist.
	 */
	private void createTableInDB(User user, MetaDBTable table, String truetme)throws WCMException 
	{
		if (m_oDBMgr.getTableInfo(truetme) != null) {
			return;
		}
		String sqlcreate = m_oDBMgr.getDBType().sqlCreateTableWithPrimary(truetme, new StringBuilder().append(truetme).append("ID").toString());
		m_oDBMgr.sqlExecuteUpdate(sqlcreate);
		m_oDBMgr.reloadTableInfo(truetme);
		appendDefaultFields(user, table);
		// The index name ends in the last nine digits of the current time in milliseconds:
		// 1234567890123 gives 567890123, so the index for table News is IX_News_567890123.
		String s = String.valueOf(System.currentTimeMillis());
		s = s.substring(s.length() - 9);
		String name = new StringBuilder().append("IX_").append(table.getName()).append("_").append(s).toString();
		// The index is created last, after the table and its default columns exist.
		String out = new StringBuilder().append("create unique index ").append(name).append(" on ").append(truetme).append("(MetaDataId)").toString();
		m_oDBMgr.sqlExecuteUpdate(out);
	}

	/**
	 * Saves a field definition and its column. An add checks that the name is free and adds the
	 * column. An edit may rename the column, and when column properties changed it alters the
	 * column if the type or size differs; a type change itself is refused. A rename also updates
	 * view field DB names and rebuilds the views that use the field.
	 */
	public MetaDBField save(User user, MetaDBTable table, MetaDBField fields) throws WCMException
	{
		// Length and scale are captured while reads still return the saved values; they are
		// compared later against the pending values.
		int len = fields.getLength();
		int scale = fields.getScale();
		boolean addMode = fields.isAddMode();
		boolean flag1 = fields.isModifyColumnProperties(true);
		boolean col = fields.isModifyColumnProperties(false);
		boolean changeName = false;
		String tableName = MetaDataConstants.makeTrueTableName(table.getName());
		String ddl = null;
		String newName = null;
		if (addMode) {
			newName = fields.getName();
		}else {
			newName = fields.getNewPropertyAsString("FIELDNAME");
			// A rename counts only when the new name differs ignoring case, so changing Title to
			// TITLE runs no DDL.
			changeName = newName != null && !fields.getName().equalsIgnoreCase(newName);
			if (changeName) {
				ddl = m_oDBMgr.getDBType().sqlRenameField(tableName, fields.getName(), newName);			
			}
			else {
				// Clearing newName for a non-rename skips the existence check below, which would
				// otherwise find the field's own column.
				newName = null;
			}
			// A DBTYPE change is refused before any DDL or save, so the column keeps its type.
			if (fields.isChangeProperty("DBTYPE")){
				throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label4", "字段类型变更的操作比较复杂，不支持！"));
			}
		}
		fields.setTableName(table.getName());
		fields.setTableId(table.getId());
		if (newName != null) 
			validateFieldNotExists(tableName, newName);//判断是否存在
		fields.isValid();
		if (addMode){
			createFieldInDB(user, fields, tableName);
		}else if (changeName){
			// If the rename DDL fails, pending changes are cancelled before rethrowing so the
			// record does not claim a name the database lacks.
			try {
				alterFiledNameInDB(fields, ddl);
			} catch (WCMException e) {
				fields.cancelUpdate(user);
				throw e;	
			}
			
		}
		if ((!addMode) && (col))
		{
			// Switches reads to the pending values so the length, scale and type passed to
			// alterFieldInDB are the new ones.
			fields.setGetPropertyFromNew(true);		
			FieldInfo old = m_oDBMgr.getFieldInfo(tableName, fields.getName());
			boolean flg = false;
			// With matching types the column is altered only if size moved: saved length 50 and
			// pending length 100 gives flg true. A missing cached column or a different type code
			// also forces the alter.
			if ((old != null)
					&& (old.getDataType().getType() == fields.getDBType()))
				flg = (fields.getLength() != len)
						|| (fields.getScale() != scale);
			else{	flg = true;}
			if (flg) {
				try {
					this.alterFieldInDB(fields, tableName);
				} catch (WCMException e) {
					fields.cancelUpdate(user);
					throw e;
				}
			}
			// Reads return the saved values again before the record is saved.
			fields.setGetPropertyFromNew(false);
		}
		fields.save(user);
		// Cached table info is reloaded whenever the column set, a name or the first
		// column-property flag changed, so later lookups see the new shape.
		if ((addMode) || (changeName) || (flag1))
			this.m_oDBMgr.reloadTableInfo(tableName);
		if (changeName) {
			Object[] values = { newName, fields.getKey() };
			// View fields point at the field through DBFIELD, so their stored DB field name is
			// updated to the new column name.
			m_oDBMgr.sqlExecuteUpdate(new String[] { "update XWCMVIEWFIELDINFO set DBFIELDNAME=? where DBFIELD=?" }, values);

			createViewRelationsOfDBField(user, fields);
		}

		return fields;
	}

	/**
	 * 判断字段是否存在
	 * */
	private static void validateFieldNotExists(String sTableName, String sName)
			throws WCMException {
		// The check uses the cached field info, so a column added outside this manager without a
		// reload is not seen.
		if (DBManager.getDBManager().getFieldInfo(sTableName, sName) != null)
			throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label5", "指定的字段名[") + sName +
					I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label6", "]在表[") + sTableName +
					I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label7", "]中已经存在！"));
	}

	/**
	 * Builds a modify-column statement from the field's current reads. String lengths are widened
	 * through getExpandLength, and nullability is the inverse of isNotNull. A failure is rethrown
	 * with a message that names a length or type change, or rethrown unchanged when neither
	 * property is pending.
	 */
	private void alterFieldInDB(MetaDBField field, String tablename)
			throws WCMException {
		try {
			int len = field.getLength();
			if (field.isStringField()) {
				len = MetaDataConstants.getExpandLength(len);
			}
			String ddl = m_oDBMgr.getDBType().sqlModifyField(tablename,
					field.getName(), field.getSqlType(), len,
					!field.isNotNull(), field.getScale());
			m_oDBMgr.sqlExecuteUpdate(ddl);
		} catch (WCMException e) {
			// A length change is checked first, so when length and type both changed the message
			// speaks of length.
			if (field.isChangeProperty("DBLENGTH")) {
				String msg = I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label29", "字段[") +
						field.getAnotherName() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label30", "]长度变更不成功，") +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label31",
								"可能某些数据的长度超过了当前新的长度[") + field.getLength() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label32",
								"]或者新的长度超过了数据库最大长度");
				throw new WCMException(2, msg, e);
			}
			if (field.isChangeProperty("DBTYPE")) {
				String msg = I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label29", "字段[") +
						field.getAnotherName() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label33", "]类型变更不成功，") +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label34",
								"可能是老的类型不能转换成新的类型");
				throw new WCMException(2, msg, e);
			}
			throw e;
		}
	}

	/**
	 * Runs a prepared rename statement and wraps any Throwable, including errors, into a
	 * WCMException with code 2 and a message about reserved words or databases that cannot rename
	 * columns.
	 */
	private void alterFiledNameInDB(MetaDBField fields, String ddl) throws WCMException 
	{
		try {
			m_oDBMgr.sqlExecuteUpdate(ddl);
		} catch (Throwable oErr) { 
			String msg = I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label35", "修改字段[") +
					fields.getAnotherName() +
					I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label36", "]不成功，") +
					I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label37",
							"可能是数据库的保留字或者数据库不允许修改字段名！");
			throw new WCMException(2, msg, oErr);
		}
	}

	/**
	 * 数据库中新建字段
	 * 
	 * */
	private void createFieldInDB(User user, MetaDBField field, String tablename) throws WCMException
	{
		
		// Marks whether the add-column DDL ran, so the finally block unlocks the field only when
		// the add failed.
		boolean flag = false;
		int len = field.getLength();
		// String columns are created wider than their declared length, using the same expansion as
		// alterFieldInDB.
		if (field.isStringField()) {
			len = MetaDataConstants.getExpandLength(len);
		}

		try {
			String ddl = m_oDBMgr.getDBType().sqlAddField(tablename,
					field.getName(), field.getSqlType(), len,
					!field.isNotNull(), field.getDefaultValue(),
					field.getScale());
			m_oDBMgr.sqlExecuteUpdate(ddl);
			flag = true;
		} catch (Throwable e) {
			String msg = I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label38", "字段名[") + field.getName() +
					I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label39", "]是保留字、不唯一或长度[") +
					field.getLength() +
					I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label40", "]过大！");
			throw new WCMException(2, msg, e);
		} finally {
			if (!flag)
				field.unlock();
		}
	}

	/**
	 * A new view is named after its main table. An existing view that has no modified properties
	 * is returned without locking or saving; otherwise it is checked for edit rights and locked
	 * before saving.
	 */
	public MetaView save(User user, MetaView view) throws WCMException
	{
		if (view.isAddMode()) {
			view.setName(view.getMainTableName());
		} else {
			if (!view.isModified(true)) {
				return view;
			}
			view.validCanEditAndLock(user);
		}
		view.save(user);
		return view;
	}

	
	/**
	 * Saves a view field after clearing any other title or URL field it replaces. A new field is
	 * bound to an existing DB field or to one created from it. An edit may rebind it to another DB
	 * field, or push a longer length or a new scale onto its DB field, which alters the column.
	 * Name and display name are then made unique within the view.
	 */
	public MetaViewField save(User user, MetaView view, MetaViewField field)	throws WCMException {
		resetTitleField(field, view);
		resetURLField(field, view);
		if (field.isAddMode()) {
			field.setView(view.getId());
			// A DB field id of 0 means no physical field was chosen, so one is taken from, or
			// created in, the main table.
			if (field.getDBFieldId() == 0) {
				field.inheritDBFieldInfo(createDBFieldFromViewField(user, view,
						field));
			} else {
				field.inheritDBFieldInfo(field.getDBField());
			}
			// A field counts as from the main table when its table name matches the view's main
			// table ignoring case.
			field.setFromMainTable(view.getMainTableName()
					.equalsIgnoreCase(field.getTableName()));
		} else {
			field.validCanEditAndLock(user);
			if (field.isChangeProperty("DBFIELD")) {
				int fieldid = field.getNewPropertyAsInt("DBFIELD", 0);
				MetaDBField dbfield = MetaDBField.findById(fieldid);
				if (dbfield == null) {
					throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label8",
							"新相关的物理字段无效！[ID=") + fieldid + "]");
				}
				field.inheritDBFieldInfo(dbfield);
			} else if (field.isChangeProperty("DBLENGTH")) {
				MetaDBField dbfield = MetaDBField.findById(field
						.getPropertyAsInt("DBFIELD", 0));
				int newLength = field.getNewPropertyAsInt("DBLENGTH", 0);
				// Length only ever grows here: with a DB field of length 100, asking for 80 does
				// nothing, while asking for 200 sets 200 and saves the DB field, which widens the
				// column.
				if (dbfield.getLength() < newLength) {
					dbfield.setLength(newLength);
					save(user, dbfield.getMetaDBTable(), dbfield);
				}
			}

			if (field.isChangeProperty("DBSCALE")) {
				MetaDBField dbfield = MetaDBField.findById(field
						.getPropertyAsInt("DBFIELD", 0));
				dbfield.setScale(field.getNewPropertyAsInt("DBSCALE", 0));
				save(user, dbfield.getMetaDBTable(), dbfield);
			}
		}
		assertViewFieldNameNotSimilar(field, "FIELDNAME");
		
		assertViewFieldNameNotSimilar(field, "ANOTHERNAME");
		
		field.save(user);
		return field;
	}

	/**
	 * Name/AnotherName检查
	 * @param vf
	 * @param sPropName
	 * @throws WCMException
	 */
	private void assertViewFieldNameNotSimilar(MetaViewField vf,
			String sPropName) throws WCMException {
		// Makes a view field's name property unique inside its view by appending a counter. If
		// Title is used by another field of the same view, Title1 is tried, then Title2, and the
		// first free value is written back to the property.
		String sName = sPropName;
		String sOldName = null;
		sOldName = vf.getFinalPropertyAsString(sName);
		// An empty value is left alone, so no counter is appended to it.
		if (CMyString.isEmpty(sOldName))
			return;
		int nSuffix = 0;
		String s = sOldName;
		while (true) {
			WCMFilter filter = new WCMFilter(
					"XWCMVIEWFIELDINFO",
					new StringBuilder()
							.append("ViewId=? and ")
							.append(sName)
							.append("=? and ")
							.append("VIEWFIELDINFOID")
							.append("<>?").toString(), "",
					"VIEWFIELDINFOID");
			filter.addSearchValues(vf.getViewId());
			filter.addSearchValues(s);
			// The field's own row is excluded, so saving an unchanged field does not count itself
			// as a clash.
			filter.addSearchValues(vf.getId());
			int nCount = DBManager.getDBManager().sqlExecuteIntQuery(filter);
			if (nCount <= 0) {
				break;
			}
			nSuffix++;
			s = sOldName + nSuffix;
		}
		// Nothing is written when the first value tried was already free.
		if ((s == null) || (s.equals(sOldName))) {
			return;
		}
		vf.setPropertyWithString(sPropName, s);
	}

	/**
	 * Returns the first view field of the view that is bound to the given DB field id, or null
	 * when there is none.
	 */
	public MetaViewField getMetaViewField(MetaView view, int nField)
			throws WCMException {
		WCMFilter filter = new WCMFilter(null, "viewId =? and dbField=?", null);
		filter.addSearchValues(view.getId());
		filter.addSearchValues(nField);
		MetaViewFields fields = MetaViewFields.openWCMObjs(null, filter);
		if (fields.size() > 0) {
			MetaViewField field = (MetaViewField) fields.getAt(0);
			return field;
		}
		return null;
	}

	public void resetTitleField(MetaViewField field)
			throws WCMException {
		resetTitleField(field, MetaView.findById(field.getViewId()));
	}

	/**
	 * Starts clearing when a new field is marked as title, or when an existing field goes from
	 * not-title to title. The view's current title field is cleared so that the field being saved
	 * becomes the only one.
	 */
	private void resetTitleField(MetaViewField field, MetaView view)
			throws WCMException {
		boolean flag = false;
		if (field.isAddMode()) {
			flag = field.getPropertyAsBoolean("TITLEFIELD", false);
		} else {
			flag = (field.getNewPropertyAsInt("TITLEFIELD", 0) != 0)
					&& (!field.isTitleField());
		}
		if (flag){
			clearTitleField(view);
		}
	}

	/**
	 * Walks the cached field list of the view and clears, locks and saves only the first title
	 * field it finds, acting as the logged-in user from the request context.
	 */
	public void clearTitleField(MetaView view) throws WCMException {
		User user = ContextHelper.getLoginUser();
		Collection enums = m_oDataDefCacheMgr.getMetaViewFields(view.getId()).values();
		Iterator iter = enums.iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			if (!field.isTitleField()) {
				continue;
			}
			field.validCanEditAndLock(user);
			field.setTitleField(false);
			field.save(user);
			break;
		}
	}

	
	/**
	 * Same idea as resetTitleField for the URL field, but only for edits; adding a field marked as
	 * URL field does not clear the existing one.
	 */
	private void resetURLField(MetaViewField field, MetaView view) throws WCMException {
		boolean flag = false;
		if (!field.isAddMode()) {
			flag = (field.getNewPropertyAsInt("ISURLFIELD", 0) != 0)
					&& (!field.getPropertyAsBoolean("ISURLFIELD", false));
		}
		if (flag) {
			User user = ContextHelper.getLoginUser();
			Collection enums = m_oDataDefCacheMgr.getMetaViewFields(view
					.getId()).values();
			Iterator iter = enums.iterator();
			while (iter.hasNext()) {
				MetaViewField field2 = (MetaViewField) iter.next();
				if (!field2.getPropertyAsBoolean("ISURLFIELD", false)) {
					continue;
				}
				field2.validCanEditAndLock(user);
				field2.setProperty("ISURLFIELD", false);
				field2.save(user);
				break;
			}
		}
	}

	/**
	 * Only returns statement text and does not execute it: a create table for WCMMetaTable plus
	 * the table name, with a single primary key column named after it plus Id.
	 */
	public String createDDLSQL(MetaDBTable table) throws WCMException {

		String tablename = "WCMMetaTable" + table.getName();
		String id = tablename + "Id";
		DBType type = m_oDBMgr.getDBType();
		StringBuffer sb = new StringBuffer();
		sb.append(type.sqlCreateTable());
		sb.append(" ");
		sb.append(tablename);
		sb.append("\n");
		sb.append("(\n");
		sb.append("      ");
		sb.append(id);
		sb.append(" ");
		sb.append(type.getTypeName(4));
		sb.append(" Primary Key \n");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Builds the create statement for a multi-table view and returns null for a single-table view.
	 * Columns come from the relation table's default fields, then each view field from its table,
	 * aliased when the view field name differs from the column. The from clause left-joins the
	 * main table and then each other table onto the relation table.
	 */
	public String createDDLSQL(MetaView view) throws WCMException {
		if (!view.isMultiTable()) {
			return null;
		}
		MetaViewFields fields = getViewFields(null, view, null);
		// Only an initial buffer size: 10 view fields and 5 default fields give 100 + 15 × 50 =
		// 850 characters.
		int len = 100 + (fields.size() + MetaDataConstants.DEFAULT_FIELDS
				.getDataTypesCount()) * 50;
		StringBuffer sb = new StringBuffer(len);
		sb.append("create View ");
		sb.append(view.getName());
		sb.append(" as\n");
		sb.append(" select ");
		String relTable = "WCMMetaRelation" + view.getId();
		appendDefaultSelectFields(sb, relTable);
		sb.append("\n");

		int size = fields.size();
		for (int i = 0; i < size; ++i) {
			MetaViewField field = (MetaViewField) fields.getAt(i);
			if (field != null) {
				// Each view field is preceded by a comma, which relies on the default fields
				// having been written first.
				sb.append(",");
				if (field.getName().equalsIgnoreCase(field.getDBName())) {
					sb.append("WCMMetaTable");
					sb.append(field.getTableName());
					sb.append(".");
					sb.append(field.getName());
				} else {
					sb.append("WCMMetaTable");
					sb.append(field.getTableName());
					sb.append(".");
					sb.append(field.getDBName());
					sb.append(" ");
					sb.append(field.getName());
				}
			}
		}
		sb.append("\n");
		sb.append(" from ");
		sb.append(relTable);
		sb.append("\n");
		appendLeftJoinWithRelationTable(sb, relTable, MetaDataConstants
				.makeTrueTableName(view.getMainTableName()));
		sb.append("\n");

		// Other tables are ordered by TableName, so their joins appear in the same order on every
		// rebuild.
		MetaDBTables tables = view.getOtherTables(null, new WCMFilter("", "",
				"", "TableName"));
		int nTableCount = tables.size();
		for (int i = 0; i < nTableCount; ++i) {
			MetaDBTable at = (MetaDBTable) tables.getAt(i);
			if (at != null) {
				appendLeftJoinWithRelationTable(sb, relTable,
						MetaDataConstants.makeTrueTableName(at.getName()));
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the relation table's default columns as a comma list, for example
	 * WCMMetaRelation7.A,WCMMetaRelation7.B.
	 */
	private void appendDefaultSelectFields(StringBuffer sb, String relationTable){
		for (int i = 0; i < MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount(); ++i) {
			String key = MetaDataConstants.DEFAULT_FIELDS.getDataTypeAt(i)
					.getKey();
			if (i > 0) {
				sb.append(",");
			}
			sb.append(relationTable);
			sb.append(".");
			sb.append(key);
		}
	}

	/**
	 * Appends a join of the form left outer join T on WCMMetaRelation7.TID=T.MetaDataId: the
	 * relation column named after the table plus ID holds the row's MetaDataId in that table.
	 */
	private void appendLeftJoinWithRelationTable(StringBuffer sb, String relTable, String tableName) {
		String relKey = tableName + "ID";
		sb.append(" left outer join ");
		sb.append(" ");
		sb.append(tableName);
		sb.append(" on ");
		sb.append(relTable);
		sb.append(".");
		sb.append(relKey);
		sb.append("=");
		sb.append(tableName);
		sb.append(".");
		sb.append("MetaDataId");

	}

	/**
	 * Deletes a field definition and its column. The column is dropped and removed from cached
	 * info only when the cache has it. The record is then deleted, and every view field bound to
	 * it is removed before the affected views are rebuilt.
	 */
	public void delete(User user, MetaDBField field) throws WCMException {		
		DBType type = m_oDBMgr.getDBType();
		String sTableName = MetaDataConstants.makeTrueTableName(field.getTableName());
		// The name is trimmed and upper-cased before the cache lookup and drop.
		String sName = field.getName().trim().toUpperCase();
		if (m_oDBMgr.getFieldInfo(sTableName, sName) != null) {
			String ddl = null;
			try {
				ddl = type.sqlDropField(sTableName, sName);
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label9", "生成删除字段脚本出错！"), e);
			}
			m_oDBMgr.sqlExecuteUpdate(ddl);
			m_oDBMgr.getTableInfos().getTableInfo(sTableName)
					.removeFieldInfo(sName);
		}
		field.delete(user);

		// The affected views are found before the view field rows are removed, because this filter
		// finds views through those rows.
		WCMFilter filter = new WCMFilter("", "exists(select XWCMViewFieldInfo.ViewId from XWCMViewFieldInfo where XWCMViewFieldInfo.DBField=? and XWCMViewInfo.ViewInfoId=XWCMViewFieldInfo.ViewId)", "");
		filter.addSearchValues(field.getId());
		MetaViews views = MetaViews.openWCMObjs(user, filter);

		filter = new WCMFilter("", "DBField=?", "");
		filter.addSearchValues(field.getId());
		MetaViewFields vfields = MetaViewFields.openWCMObjs(user, filter);
		vfields.removeAll(true);

		recreateViewRelations(user, views);
	}

	/**
	 * Deletes a table definition on a best-effort basis. Each stage, from the views' documents
	 * through the field records and physical table to the table record, is wrapped so that a
	 * failure is logged and the next stage still runs. Views using the table as main table are
	 * then deleted, and views using it as an other table are detached and rebuilt.
	 */
	public void delete(User user, MetaDBTable table) throws WCMException {
		try {
			MetaViews views = getViewsUsingTable(table);
			int nCount = views.size();
			for (int i = 0; i < nCount; ++i) {
				MetaView at = (MetaView) views.getAt(i);
				if (at != null) {
					WCMFilter oFilter = new WCMFilter("", "", "");
					// Documents belong to a view through docKind equal to the view id.
					oFilter.setWhere("docKind=" + at.getId());
					Documents docs = Documents.openWCMObjs(user, oFilter);
					int nDocs = docs.size();
					for (int j = 0; j < nDocs; ++j) {
						Document doc = (Document) docs.getAt(j);
						if (doc != null) {
							m_oDocumentMgr.delete(doc, null, true);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		try {
			MetaDBFields mdFields = getDFieldInfos(user, table, null);
			int nField = mdFields.size();
			for (int i = 0; i < nField; ++i) {
				MetaDBField at = (MetaDBField) mdFields.getAt(i);
				if (at != null)
					try {
						at.delete(user);
					} catch (Exception e) {
						logger.error(e);
					}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		try {
			DBType dbType = m_oDBMgr.getDBType();
			String sTableName = MetaDataConstants
					.makeTrueTableName(table.getName());
			if (this.m_oDBMgr.getTableInfo(sTableName) != null) {
				String sql = null;
				try {
					sql = dbType.sqlDropTable(sTableName);
				} catch (Exception e) {
					throw new WCMException(I18NMessage.get(
							MetaDataDefMgr.class, "MetaDataDefMgr.label10",
							"生成删除表脚本出错！"), e);
				}
				this.m_oDBMgr.sqlExecuteUpdate(sql);
				this.m_oDBMgr.getTableInfos().removeTableInfo(sTableName);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		try {
			table.delete(user);
		} catch (Exception e) {
			logger.error(e);
		}

		// Matching is by table name, which the deleted table object still holds.
		WCMFilter filter = new WCMFilter("", "MainTableName=?", "");
		filter.addSearchValues(table.getName());
		MetaViews viewsByMainTable = MetaViews.openWCMObjs(user, filter);

		int nCount = viewsByMainTable.size();
		for (int i = 0; i < nCount; ++i) {
			MetaView at = (MetaView) viewsByMainTable.getAt(i);
			if (at != null) {
				try {
					delete(user, at);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}

		// These views are found before the link rows are deleted below, since the filter joins
		// through those rows.
		filter = new WCMFilter("", "exists(select XWCMViewOtherTables.ViewId from XWCMViewOtherTables where XWCMViewOtherTables.TableId=? and XWCMViewInfo.ViewInfoId=XWCMViewOtherTables.ViewId)", "");
		filter.addSearchValues(table.getId());
		MetaViews viewsByOtherTable = MetaViews.openWCMObjs(user, filter);

		String sql = "delete from XWCMViewOtherTables where TableId=" + table.getId();
		m_oDBMgr.sqlExecuteUpdate(sql);

		String where = "tableId=" + table.getId();
		nCount = viewsByOtherTable.size();
		for (int i = 0; i < nCount; ++i) {
			MetaView at = (MetaView) viewsByOtherTable.getAt(i);
			if (at != null) {
				// Only view fields that came from the removed table are deleted from each view.
				MetaViewFields vfields = getViewFields(user, at, new WCMFilter("", where, ""));
				int nVFieldCount = vfields.size();
				for (int j = 0; j < nVFieldCount; ++j) {
					MetaViewField vf = (MetaViewField) vfields.getAt(j);
					if (vf != null) {
						vf.delete(user);
					}
				}
				MetaDBTables tables = at.getOtherTables(user, new WCMFilter("", "", "", "TableName"));
				// A view left with no other tables becomes single-table: its database view is
				// dropped and its name returns to the main table name.
				if (tables.isEmpty()) {
					try {
						DBManager
								.getDBManager()
								.sqlExecuteUpdate(
										"drop view "
												+ at.getName());
					} catch (Exception e) {
						System.err.println(I18NMessage.get(
								MetaDataDefMgr.class,
								"MetaDataDefMgr.label11",
								"增加之前删除视图失败！SQL=drop view ")
								+ at.getName());
						System.err.println(e.getMessage());
					}

					at.setName(at.getMainTableName());
					at.save();
				}
			}
		}
		recreateViewRelations(user, viewsByOtherTable);
	}

	/**
	 * Returns the field definitions of the table, with the caller's filter merged into the TABLEID
	 * condition.
	 */
	public MetaDBFields getDFieldInfos(User user, MetaDBTable table, WCMFilter filter)
			throws WCMException {
		WCMFilter f = new WCMFilter("", "TABLEID=?", "");
		f.addSearchValues(table.getId());
		f.mergeWith(filter);
		return MetaDBFields.openWCMObjs(user, f);
	}

	public String createViewRelations(User user, MetaView view)	throws WCMException {
		return createViewRelations(user, view, true);
	}

	
	/**
	 * Ensures the relation table and, when the view has other tables, renames the view to
	 * WCMMetaView plus its id and recreates its database view from createDDLSQL. The application
	 * is then generated if createApp is set. It returns null on every path.
	 */
	public String createViewRelations(User user, MetaView view, boolean createApp) throws WCMException {
		MetaDBTables tablesEx = view.getOtherTables(user, new WCMFilter("", "", "", "TableName"));
		createViewRelationTable(view, tablesEx);
		
		if (!tablesEx.isEmpty()){
			String sName = "WCMMetaView" + view.getId();
			view.validCanEditAndLock(user);
			view.setName(sName);
			view.save(user);
			String ddl = createDDLSQL(view);
			if (!CMyString.isEmpty(ddl))
			{
				try
				{
					// The drop fails harmlessly when no database view exists yet, so its error is
					// ignored.
					DBManager.getDBManager().sqlExecuteUpdate("drop view "+ view.getName());
				}
				catch (Exception e) {
				}
				DBManager.getDBManager().sqlExecuteUpdate(ddl);
				DBManager.getDBManager().reloadTableInfo(view.getName());
			}
		}
		if (createApp){
			createViewApplication(view);
		}
		return null;
	}

	/**
	 * Renders three template sets in order into the view's output folder: the shared template
	 * folder, then a named custom template folder when one is set and is not template, and then
	 * the view's own template folder. A later set overwrites files of the same name from an
	 * earlier one, and a missing folder is skipped.
	 */
	public void createViewApplication0(MetaView view) throws WCMException {
		String rootPath = MetaDataDefHelper.getViewApplicationRootPath();
		createViewApplication(view, rootPath + "template" + File.separatorChar, rootPath);
		String tn = view.getTemplatePath();
		if (!CMyString.isEmpty(tn) && (!"template".equalsIgnoreCase(tn))) {
			tn = rootPath + "customtemplates" + File.separatorChar + tn;
			createViewApplication(view, tn, rootPath);
		}
		tn = rootPath + view.getId() + File.separatorChar + "template" + File.separatorChar;
		createViewApplication(view, tn, rootPath);
	}
	
    /**
     * 生成视图应用，并通知其他集群节点同样生成
     */
    public void createViewApplication(MetaView view) throws WCMException{
    	// Local generation runs first; if it throws, no cluster message is sent.
    	createViewApplication0(view);
    	
		IClusterMsgCenter msgCenter = (IClusterMsgCenter)DreamFactory.createObjectById("IClusterMsgCenter");
		String body[] = new String[]{String.valueOf(view.getId())};
		try{
			if(logger.isDebugEnabled())
				logger.debug("start to notify other cluster node create view application.");
			// The message carries only the view id. A send failure is logged and not rethrown, so
			// the local application stays in place.
			msgCenter.send("META.CR", body, true);
			if(logger.isDebugEnabled())
				logger.debug("end to notify other cluster node create view application.");
		}catch(Exception e){
			logger.error("Fail to notify other cluster node.", e);
		}
    }
	/**
	 * Does nothing for a view without other tables. Otherwise it creates the relation table, with
	 * a key and a column for the main table, when it is not cached. It adds a column for each
	 * other table that lacks one, then adds missing default fields.
	 */
	private void createViewRelationTable(MetaView view, MetaDBTables tables)
			throws WCMException {
		if ((tables == null) || (tables.isEmpty())) {
			return;
		}
		boolean flag = false;
		String tablename = "WCMMetaRelation" + view.getId();
		TableInfo info = m_oDBMgr.getTableInfo(tablename);
	
		if (info == null) {
			String rel = m_oDBMgr.getDBType().sqlCreateTableWithPrimary(
					tablename, tablename + "ID");
			m_oDBMgr.sqlExecuteUpdate(rel);
			String s = MetaDataConstants.makeTrueTableName(view
					.getMainTableName())
					+ "ID";
			String sql = m_oDBMgr.getDBType().sqlAddField(tablename, s, 4, 0,
					false, "0", 0);
			m_oDBMgr.sqlExecuteUpdate(sql);
			m_oDBMgr.reloadTableInfo(tablename);
		}
		int size = tables.size();
		for (int i = 0; i < size; ++i) {
			MetaDBTable table = (MetaDBTable) tables.getAt(i);
			String s = MetaDataConstants.makeTrueTableName(table.getName())
					+ "ID";
			// info is the snapshot taken before any creation, so for a new relation table it is
			// null and every other-table column is added without a check.
			if ((info != null) && (info.getFieldInfo(s) != null))
				continue;
			flag = true;
			String ddl = m_oDBMgr.getDBType().sqlAddField(tablename, s, 4, 0,
					false, "0", 0);
			m_oDBMgr.sqlExecuteUpdate(ddl);
		}
		appendDefaultFields(tablename);
		if (flag)
			this.m_oDBMgr.reloadTableInfo(tablename);
	}

	/**
	 * Renders each regular file of folder tn and writes the result to ds plus the view id plus the
	 * file name. Each file is read with its detected charset and its tags are parsed with the view
	 * as the publish element. Subfolders are skipped. It returns false for a missing folder, and
	 * true once any file was processed.
	 */
	public boolean createViewApplication(MetaView view, String tn, String ds)throws WCMException 
	{
		File in = new File(tn);
		if (!in.exists()) {
			return false;
		}
		boolean flag = false;
		// The order of files from listFiles is not defined, so output must not depend on
		// processing order.
		File[] files = in.listFiles();
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isDirectory()) {
				continue;
			}
			flag = true;
			String s;
			String abName = null;
			try {
				abName = files[i].getAbsolutePath();
				String charsets = CharsetDetector.detect(abName);
				s = CMyFile.readFile(abName, charsets);
				abName = null;
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label14", "读取文件[")
						+
						files[i].getAbsolutePath()
						+
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label15", "]出现异常！"), e);
			}
			try {
				TagDocument td = TagDocumentReader.read(s);
				if (td == null) {
					throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label16", "解析模板文件[")
							+ files[i].getAbsolutePath()
							+
							I18NMessage.get(MetaDataDefMgr.class,
									"MetaDataDefMgr.label17", "]失败！"));
				}
				PublishTaskContext taskCtx = new PublishTaskContext(null, null);
				IPublishElement entity = PublishElementFactory.makeElementFrom(view);
				PublishPageContext pageCtx = new PublishPageContext(entity, taskCtx);
				PublishTagContext context = new PublishTagContext(pageCtx);
				// Only the first parsed output string is written to disk.
				String[] output = TagParseHelper.parseItems(td.getItems(), context);
				s = output[0];
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label16", "解析模板文件[") +
						files[i].getAbsolutePath() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label15", "]出现异常！"), e);
			}
			// JSP files use the METADATA_JSP_FILEENCODING setting, which defaults to GB2312; every
			// other file is written as UTF-8.
			String charset = "UTF-8";
			String jspCharset = ConfigServer.getServer().getSysConfigValue(
					"METADATA_JSP_FILEENCODING",
					"GB2312");
			String filename = files[i].getName();
			if (filename.endsWith(".jsp")) {
				charset = jspCharset;
			}
			try {
				CMyFile.writeFile(ds
						+ view.getId() + File.separatorChar + filename, s,
						charset);
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label18", "写文件[") +
						ds +
						files[i].getName() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label15", "]出现异常！"), e);
			}
		}
		return flag;
	}

	/**
	 * Returns the view's fields ordered by FIELDORDER descending, with the caller's filter merged
	 * in.
	 */
	public MetaViewFields getViewFields(User user, MetaView view, WCMFilter filter) throws WCMException {
		WCMFilter f = new WCMFilter("", "ViewId=?", "");
		f.addSearchValues(view.getId());
		f.setOrder("FIELDORDER desc");
		f.mergeWith(filter);
		return MetaViewFields.openWCMObjs(user, f);
	}

	public void appendDefaultFields(User user, MetaDBTable table)
			throws WCMException {
		appendDefaultFields(MetaDataConstants.makeTrueTableName(table.getName()));
	}

	/**
	 * Adds each default field that the cached table info lacks as a nullable column with its
	 * maximum length, and logs the ones that already exist. A table missing from the cache is only
	 * logged. The cache is reloaded only when a column was added.
	 */
	private void appendDefaultFields(String tablename)throws WCMException {
		TableInfo info = this.m_oDBMgr.getTableInfo(tablename);
		if (info == null) {
			logger.info(I18NMessage.get(MetaDataDefMgr.class,
					"MetaDataDefMgr.label19", "指定的表[") + tablename +
					I18NMessage.get(MetaDataDefMgr.class,
							"MetaDataDefMgr.label20", "]不存在！"));
			return;
		}

		boolean flag = false;

		for (int i = 0; i < MetaDataConstants.DEFAULT_FIELDS
				.getDataTypesCount(); ++i) {
			MetaDataType dt = MetaDataConstants.DEFAULT_FIELDS.getDataTypeAt(i);
			String field = dt.getKey();
			if (info.getFieldInfo(field) != null) {
				logger.info(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label19", "指定的表[") + tablename +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label21", "]的字段[") + field +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label2", "]已经存在！"));
			} else {
				flag = true;
				String ddl = m_oDBMgr.getDBType().sqlAddField(tablename, field,
						dt.getSqlDataType(), dt.getMaxLength(), true, null, 0);
				m_oDBMgr.sqlExecuteUpdate(ddl);
			}
		}
		if (flag)
			this.m_oDBMgr.reloadTableInfo(tablename);
	}

	/**
	 * Finds or creates the DB field behind a new view field. If the main table already has a
	 * column with that name, its definition record is returned, and an error is raised when no
	 * record describes it. Otherwise a new DB field is built from the view field and saved, which
	 * adds the column.
	 */
	private MetaDBField createDBFieldFromViewField(User user, MetaView view, MetaViewField field) throws WCMException {
		String sName = field.getName();
		if (m_oDBMgr.getFieldInfo(MetaDataConstants.makeTrueTableName(view
				.getMainTableName()), sName) != null) {
			WCMFilter filter = new WCMFilter("",
					"TableName=? and FieldName=?", "");
			filter.addSearchValues(view.getMainTableName());
			filter.addSearchValues(sName);
			MetaDBFields fields = MetaDBFields.openWCMObjs(user, filter);
			if (fields.isEmpty()) {
				throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label22", "数据有误，字段[") +
						sName +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label23", "]在数据表[") +
						view.getMainTableName() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label24", "]结构中没有描述"));
			}

			return (MetaDBField) fields.getAt(0);
		}
		MetaDBField newField = MetaDBField.createNewInstance();
		TableInfo tdef = DBManager.getDBManager().getTableInfo("XWCMDBFIELDINFO");
		Hashtable vatts = field.getProperties();
		Enumeration names = vatts.keys();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			// Only view field properties that are also columns of XWCMDBFIELDINFO are copied, so
			// view-only settings do not reach the DB field.
			if (tdef.getFieldInfo(key) == null) {
				continue;
			}
			newField.setProperty(key, vatts.get(key));
		}

		newField.setTableId(view.getMainTableId());
		newField.setTableName(view.getMainTableName());
		newField.setName(field.getName());
		newField.setAnotherName(field.getAnotherName());
		return save(user, view.getMainTable(), newField);
	}

	/**
	 * Creates a view field for a DB field, copying the properties that XWCMVIEWFIELDINFO has as
	 * columns. It returns null without changes when the query gives a positive result, meaning the
	 * view already has a field bound to that DB field.
	 */
	private MetaViewField createViewFieldFromDBField(User user, MetaView view,
			MetaDBField field) throws WCMException {
		int count = m_oDBMgr
				.sqlExecuteIntQuery(
						"select VIEWFIELDINFOID from XWCMVIEWFIELDINFO where ViewId=? and DBFIELD=?",
						new int[] { view.getId(), field.getId() });

		if (count > 0)
			return null;
		MetaViewField newField = MetaViewField.createNewInstance();
		TableInfo tdef = DBManager.getDBManager().getTableInfo(
				"XWCMVIEWFIELDINFO");
		Hashtable vatts = field.getProperties();
		Enumeration names = vatts.keys();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			if (tdef.getFieldInfo(key) == null) {
				continue;
			}
			newField.setProperty(key, vatts.get(key));
		}

		newField.setView(view.getId());
		newField.setDBField(field.getId());
		newField.setDBName(field.getName());
		newField.save(user);
		return newField;
	}

	/**
	 * Makes the view's fields match the given DB fields exactly. Missing ones are created, and
	 * view fields bound to DB fields outside the list are deleted. An empty list deletes all of
	 * them. The view's cache entry is reloaded afterwards.
	 */
	public void setViewFields(User user, MetaView view, MetaDBFields fields) throws WCMException {
		if (fields.isEmpty()) {
			String sql = "delete from XWCMVIEWFIELDINFO where ViewId="
					+ view.getId();
			m_oDBMgr.sqlExecuteUpdate(sql);
		} else {
			int size = fields.size();
			for (int i = 0; i < size; ++i) {
				MetaDBField field = (MetaDBField) fields.getAt(i);
				if (field == null) {
					continue;
				}
				createViewFieldFromDBField(user, view, field);
			}
			String sql = "delete from XWCMVIEWFIELDINFO where ViewId="
					+ view.getId() + " and DBFIELD not in("
					+ fields.getIdListAsString() + ")";
			m_oDBMgr.sqlExecuteUpdate(sql);
		}
		m_oDataDefCacheMgr.reloadViewCache(view.getId());
	}

	public void delete(User user, MetaViewField field) throws WCMException {
		field.delete(user);
	}



	/**
	 * For a multi-table view it drops the database view and the relation table, logging each
	 * failure so the rest continues. It then removes the generated application folder, the view
	 * field rows, the view record and the view's employer links.
	 */
	public void delete(User user, MetaView view) throws WCMException {
		if (view.isMultiTable()) {
			try {
				String sql = "drop view WCMMetaView" + view.getId();
				m_oDBMgr.sqlExecuteUpdate(sql);
			} catch (Exception e) {
				logger.error(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label25", "删除多表视图的关联视图失败！"),
						e);
			}
			try {
				String sStatement = "drop table WCMMetaRelation"
						+ view.getId();
				m_oDBMgr.sqlExecuteUpdate(sStatement);
			} catch (Exception e) {
				logger.error(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label26", "删除多表视图的关联表失败！"),
						e);
			}
		}
		CMyFile.deleteDir(MetaDataDefHelper.getViewApplicationRootPath()+ view.getId());
		String where = "ViewId=" + view.getId();
		String sql = "delete from XWCMVIEWFIELDINFO where " + where;
		m_oDBMgr.sqlExecuteUpdate(sql);

		view.delete(user);

		((IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr")).clearEmployer(user,
				view);
	}

	/**
	 * Views that use the table either as main table or among their other tables.
	 */
	public MetaViews getViewsUsingTable(MetaDBTable table)
			throws WCMException {
		WCMFilter filter = new WCMFilter(
				"",
				"MainTableId=? or ViewInfoId in(select XWCMViewOtherTables.ViewId from XWCMViewOtherTables where XWCMViewOtherTables.TableId=?)",
				"");
		filter.addSearchValues(table.getId());
		filter.addSearchValues(table.getId());
		return MetaViews.openWCMObjs(null, filter);
	}

	/**
	 * Views that use the table only among their other tables.
	 */
	public MetaViews getViewsContainsTable(MetaDBTable table)
			throws WCMException {
		WCMFilter filter = new WCMFilter(
				"",
				"ViewInfoId in(select XWCMViewOtherTables.ViewId from XWCMViewOtherTables where XWCMViewOtherTables.TableId=?)",
				"");
		filter.addSearchValues(table.getId());
		return MetaViews.openWCMObjs(null, filter);
	}

	private void createViewRelationsOfDBField(User user, MetaDBField dbfield)
			throws WCMException {
		MetaViews views = getViewsUsingField(user, dbfield);
		recreateViewRelations(user, views);
	}

	/**
	 * For each view it reloads the cache entry and then rebuilds relations and the application.
	 * Any Throwable is logged with the view's description and id, so one failing view does not
	 * stop the rest.
	 */
	private void recreateViewRelations(User user, MetaViews views)
			throws WCMException {
		int size = views.size();
		for (int i = 0; i < size; ++i) {
			MetaView view = (MetaView) views.getAt(i);
			this.m_oDataDefCacheMgr.reloadViewCache(view.getId());
			try {
				createViewRelations(user, view);
			} catch (Throwable e) {
				logger.error(I18NMessage.get(MetaDataDefMgr.class,
						"MetaDataDefMgr.label27", "产生视图[Name=") +
						view.getDesc() +
						"][Id=" + view.getId() +
						I18NMessage.get(MetaDataDefMgr.class,
								"MetaDataDefMgr.label28", "]的相关内容失败！"), e);
			}

		}

	}

	public MetaViews getViewsUsingField(User user, MetaDBField field)
			throws WCMException {
		WCMFilter filter = new WCMFilter(
				"",
				"exists(select XWCMVIEWFIELDINFO.ViewId from XWCMVIEWFIELDINFO where XWCMVIEWFIELDINFO.DBField=? and XWCMVIEWFIELDINFO.ViewId=XWCMVIEWINFO.VIEWINFOID)",
				"");
		filter.addSearchValues(field.getId());
		return MetaViews.openWCMObjs(user, filter);
	}

	

	/**
	 * Rebuilds the physical schema from the definitions. For each table it creates the table if
	 * absent, adds each defined column that is missing, reloads the cached info, and rebuilds
	 * every view that uses the table.
	 */
	public void recreateAll(User user, MetaDBTables tables) throws WCMException {
		int size = tables.size();
		for (int i = 0; i < size; ++i) {
			MetaDBTable table = (MetaDBTable) tables.getAt(i);
			if (table != null) {
				String tablename = MetaDataConstants
						.makeTrueTableName(table.getName());
				this.createTableInDB(user, table, tablename);
				MetaDBFields fields = this.getDFieldInfos(user, table, null);
				int fieldsize = fields.size();
				for (int j = 0; j < fieldsize; ++j) {
					MetaDBField field = (MetaDBField) fields.getAt(j);
					// createFieldInDB does not check whether the column already exists, so a column
					// that is already there is skipped.
					if (field != null && m_oDBMgr.getFieldInfo(tablename, field.getName()) == null)
						createFieldInDB(user, field, tablename);
				}
				m_oDBMgr.reloadTableInfo(tablename);
				MetaViews views1 = getViewsUsingTable(table);
				int viewSize = views1.size();
				for (int i2 = 0; i2 < viewSize; ++i2) {
					MetaView view = (MetaView) views1.getAt(i2);
					if (view != null) {
						createViewRelations(user, view, true);
					}
				}
			}
		}
	}
	
	/**
	 * 获取使用MetaView的ClassInfo列表
	 * @param user
	 * @param mv
	 * @return
	 * @throws WCMException
	 */
	public ClassInfos getClassInfosUsingMetaView(User user, MetaView mv) throws WCMException {
		// Selects ClassInfo rows referenced by a view field with fieldType 10, either in the given
		// view or, when mv is null, in any view that still exists.
		StringBuffer whereBuffer = new StringBuffer(200);
		
		whereBuffer.append("exists(select 1 from XWCMViewFieldInfo");
		whereBuffer.append(" where fieldType=").append(10);
		if(mv != null)
			whereBuffer.append(" and ViewId=").append(mv.getId());
		else {
			whereBuffer.append(" and exists(select 1 from XWCMViewInfo")
				.append(" where ViewInfoId=XWCMViewFieldInfo.ViewId)");
		}
			
		whereBuffer.append(" and ClassId = XWCMCLASSINFO.ClassInfoId)");
		WCMFilter filter = new WCMFilter();
		filter.setWhere(whereBuffer.toString());

		return ClassInfos.openWCMObjs(user, filter);
	}
	
	/**
	 * Selects views that have a view field with fieldType 10 pointing at the given ClassInfo, or,
	 * when classInfo is null, at any ClassInfo that still exists.
	 */
	public MetaViews getMetaViewsUsingClassInfo(User user, ClassInfo classInfo) throws WCMException {
		StringBuffer whereBuffer = new StringBuffer(200);
		
		whereBuffer.append("exists(select 1 from XWCMViewFieldInfo");
		whereBuffer.append(" where fieldType=").append(10);
		if(classInfo != null) {
			whereBuffer.append(" and ClassId=").append(classInfo.getId());
		}
		else {
			whereBuffer.append(" and exists(select 1 from XWCMClassInfo")
				.append(" where ClassInfoId=XWCMViewFieldInfo.ClassId)");
		}
		whereBuffer.append(" and viewId = XWCMVIEWINFO.viewInfoId)");
		
		WCMFilter filter = new WCMFilter();
		filter.setWhere(whereBuffer.toString());

		return MetaViews.openWCMObjs(user, filter);
	}
	

	/**
	 * 以一张表为主表创建视图（描述取表的显示名），表的所有字段成为视图字段，并生成视图应用
	 */
	public MetaView createViewFromDBTable(MetaDBTable dbTable) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		MetaView view = MetaView.createNewInstance();
		view.setMainTable(dbTable);
		// The description falls back to the table name when the table has no display name.
		view.setDesc(CMyString.isEmpty(dbTable.getAnotherName()) ? dbTable.getName() : dbTable.getAnotherName());
		// Saving a new view names it after its main table and gives it the id used below.
		save(loginUser, view);
		MetaDBFields dbFields = getDFieldInfos(null, dbTable, null);
		for (int i = 0, size = dbFields.size(); i < size; i++) {
			MetaDBField dbField = (MetaDBField) dbFields.getAt(i);
			if (dbField == null) {
				continue;
			}
			MetaViewField viewField = MetaViewField.createNewInstance();
			viewField.setView(view.getId());
			// Each view field copies its settings from one DB field, so the view lists every field
			// of the table.
			viewField.inheritDBFieldInfo(dbField);
			viewField.save(loginUser);
		}
		createViewApplication(view);
		return view;
	}

}
