/*
 * Links an owning object, identified by OBJID and OBJTYPE, to an ExtendedField definition through
 * EXTFIELDID, and passes most of the field's schema reads and writes (name, table, type, length,
 * default, attribute) on to an ExtendedField cached in m_extfield. While the object is in add
 * mode, setTableName, setName and setType check their input and write onto a new, unsaved
 * ExtendedField. insert then reuses a stored definition with the same name and table, or saves the
 * new one. It records that id, rejects a second link of the same field to the same owner, and only
 * then persists the row. Once the row exists, the definition is loaded from EXTFIELDID and the
 * schema setters refuse changes. getHost resolves the owner to a channel, site or system object.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DataType;

/**
 * 内容实例与扩展字段的关连.即"物理字段"
 * 
 */
public class ContentExtField extends CMSObj {
	/**
	 * 对象的类型
	 */
	public static final int OBJ_TYPE = 1319922479;
	/**
	 * 该对象在数据库中的表名
	 */
	public static final String DB_TABLE_NAME = "WCMCONTENTEXTFIELD";
	/**
	 * 该对象的ID字段在数据库中的字段名
	 */
	public static final String DB_ID_NAME = "CONTENTEXTFIELDID";

	/**
	 * 获得该对象在数据库中的表名.
	 * 
	 * @return 数据库表名
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 获得该对象的ID字段在数据库中的字段名.
	 * 
	 * @return ID字段在数据库中的字段名
	 */
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 获得该对象的类型.
	 * 
	 * @return 对象的类型
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取所属对象的ID值.
	 * 
	 * @return 所属对象的ID值
	 */
	public int getObjId() {
		return this.getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 设置所属对象的ID值.
	 * 
	 * @param p_objId
	 *            所属对象的ID值
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setObjId(int p_objId) throws WCMException {
		return this.setProperty("OBJID", p_objId);
	}

	/**
	 * 获取对象所有者的类型.
	 * 
	 * @return 对象所有者的类型
	 */
	public int getObjType() {
		return this.getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 设置对象所有者的类型.
	 * 
	 * @param p_objType
	 *            对象所有者的类型
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setObjType(int p_objType) throws WCMException {
		return this.setProperty("OBJTYPE", p_objType);
	}

	/**
	 * 获取指定的关联描述.
	 * 
	 * @return 指定的关联描述
	 */
	public String getDesc() {
		return this.getPropertyAsString("LOGICFIELDDESC");
	}

	/**
	 * 设置指定的关联描述.
	 * 
	 * @param p_desc
	 *            指定的关联描述
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setDesc(String p_desc) throws WCMException {
		return this.setProperty("LOGICFIELDDESC", p_desc);
	}

	/**
	 * 检查该扩展基本字段对象是否有效.
	 * 
	 * @return 如果有效返回true,否则抛出异常
	 */
	@Override
	public boolean isValid() throws WCMException {
		// In add mode only the presence of OBJID, OBJTYPE and EXTFIELDID is checked, so a value of
		// 0 that was set explicitly passes. For an existing row, at least one property must have
		// changed or error 1107 is thrown. insert fills EXTFIELDID when it is missing, before
		// calling super.insert.
		if (isAddMode()) {
			if (getProperty("OBJID") == null)
				throw new WCMException(1106, I18NMessage.get(ContentExtField.class,"ContentExtField.label1","属性ObjId没有设置(ContentExtField.isValid)"));
			if (getProperty("OBJTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(ContentExtField.class,"ContentExtField.label2","属性ObjType没有设置(ContentExtField.isValid)"));
			if (getProperty("EXTFIELDID") == null)
				throw new WCMException(1106, I18NMessage.get(ContentExtField.class,"ContentExtField.label3","属性ExtFieldId没有设置(ContentExtField.isValid)"));
		}else if (!isModified())
			throw new WCMException(1107, I18NMessage.get(ContentExtField.class,"ContentExtField.label4","对象属性没有更改(ContentExtField.isValid)"));
		return true;
	}

	/**
	 * 保存对象信息至数据库中.当ExtFldId属性未设置时,将把关联的扩展字段也保存
	 * 到数据库.
	 * 
	 * @param p_loginUser
	 *            保存对象的用户
	 * @throws WCMException
	 *             如果在保存时出现异常
	 */
	@Override
	public void insert(User p_loginUser) throws WCMException {
		// Calling insert on an already stored object, or on a new one with no properties set, does
		// nothing and raises no error.
		if (isAddMode() && isModified()) {
			// findExtfield reads m_extfield directly rather than through getExtendedField, so when
			// EXTFIELDID is not given, setName and setTableName must already have been called to
			// create that instance.
			if (getProperty("EXTFIELDID") == null) {
				ExtendedField aEF = findExtfield(p_loginUser);
				if (aEF == null) {
					// The new definition is saved first so that its generated id exists and can be
					// stored in EXTFIELDID before the duplicate check and the row insert.
					m_extfield.save(p_loginUser);
					setExtFieldId(m_extfield.getId());
				} else
					setExtFieldId(aEF.getId());
			}

			// The duplicate check must run after EXTFIELDID is resolved, because the query filters
			// on it. If getHost fails for any reason, the message falls back to the raw id and
			// type of the owner instead of its description.
			if (logicFieldExists()) {
				String sResult = "";
				try {
					CMSObj obj = getHost();
					sResult += obj.toString();
				} catch (Exception e) {
					sResult += I18NMessage.get(ContentExtField.class,"ContentExtField.label5","对象[Id=") + getObjId() + ",Type="+ getObjType() + "]";
				}
				sResult += I18NMessage.get(ContentExtField.class,"ContentExtField.label6","下已经存在[") + getExtendedField() + "]!";
				throw new WCMException(1100,sResult);
			}
			// The row is persisted only after the definition id is known and no duplicate link
			// exists.
			super.insert(p_loginUser);
		}
	}

	/**
	 * 判断指定的扩展字段是否已经在对象上有关联
	 * 
	 * @return 如果存在返回true,否则false
	 */
	private boolean logicFieldExists() throws WCMException {
		// All three values are ints, so the clause is concatenated without quoting; for example
		// ObjId 5, ObjType 101 and ExtFieldId 12 give " ObjId=5 AND ObjType=101 AND
		// ExtFieldId=12".
		String sqlwhere = " ObjId=" + getObjId() + " AND ObjType="
				+ getObjType() + " AND ExtFieldId=" + getExtFieldId();

		return checkExists(sqlwhere);
	}

	/**
	 * 查找指定的扩展字段定义是否存在,如果不存在,则返回null
	 * 
	 * @return 如果不存在,则返回null
	 */
	private ExtendedField findExtfield(User p_loginUser) throws WCMException {
		// Matches on FieldName and TableName only, with both values passed through
		// CMyString.filterForSQL before quoting. A stored definition with the same name and table
		// is reused even if its type or length differs from what setType put on m_extfield.
		String aSql = "FieldName='"
				+ CMyString.filterForSQL(m_extfield.getName())
				+ "' AND TableName='"
				+ CMyString.filterForSQL(m_extfield.getTableName()) + "'";
		WCMFilter aWCMFilter = new WCMFilter("", aSql, "");
		// At most one row is read, so if several definitions match, whichever the query returns
		// first is used.
		aWCMFilter.setMaxRowNumber(1);
		ExtendedFields oExts = new ExtendedFields(p_loginUser);
		oExts.open(aWCMFilter);
		if (oExts.isEmpty() == true)
			return null;
		return (ExtendedField) oExts.getAt(0);
	}

	/**
	 * 获取指定的扩展字段所在的关联表名.
	 * 
	 * @return 指定的扩展字段所在的关联表名
	 */
	public String getTableName() {
		return getExtendedField().getTableName();
	}

	/**
	 * 设置指定的扩展字段所在的关联表名.
	 * 
	 * @param p_tableName
	 *            指定的扩展字段所在的关联表名
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setTableName(String p_tableName) throws WCMException {
		// Allowed only before insert. The name is upper-cased before both the existence check and
		// storage, so "wcmdocument" is looked up and stored as "WCMDOCUMENT"; a null or unknown
		// table raises error 10.
		if (!isAddMode())
			throw new WCMException(1102, I18NMessage.get(ContentExtField.class,"ContentExtField.label7","属性TableName不允许修改"));
		if (p_tableName == null)
			throw new WCMException(10, I18NMessage.get(ContentExtField.class,"ContentExtField.label8","指定的表名称为空"));
		p_tableName = p_tableName.toUpperCase();
		if (getDBManager().getTableInfo(p_tableName) == null)
			throw new WCMException(10, I18NMessage.get(ContentExtField.class,"ContentExtField.label9","指定的数据表") + p_tableName + I18NMessage.get(ContentExtField.class,"ContentExtField.label10","不存在!"));
		return getExtendedField().setTableName(p_tableName);
	}

	/**
	 * 获取扩展字段名称.
	 * 
	 * @return 扩展字段名称
	 */
	public String getName() {
		return getExtendedField().getName();
	}

	/**
	 * 设置扩展字段名称.
	 * 
	 * @param p_name
	 *            扩展字段名称
	 * @return 是否成功
	 */
	public boolean setName(String p_name) throws WCMException {
		// Only the add-mode rule is enforced here; the name is passed unchecked to the
		// ExtendedField.
		if (!isAddMode()) {
			throw new WCMException(1102, I18NMessage.get(ContentExtField.class,"ContentExtField.label11","属性Name不允许修改（ExtendedField.setName）"));
		}
		return getExtendedField().setName(p_name);
	}

	/**
	 * 获取扩展字段的类型名称.
	 * 
	 * @return 扩展字段的类型名称
	 */
	public String getTypeName() {
		return getExtendedField().getTypeName();
	}

	/**
	 * 获取扩展字段的类型解释(包括具体范围).
	 * 
	 * @return 扩展字段的类型解释(包括具体范围)
	 */
	public String getTypeDesc() throws WCMException {
		return getExtendedField().getTypeDesc();
	}

	/**
	 * 获取扩展字段对应的数据类型.
	 * 
	 * @return 扩展字段对应的数据类型
	 */
	public DataType getType() throws WCMException {
		return getExtendedField().getType();
	}

	/**
	 * 获取扩展字段的最大长度.
	 * 
	 * @return 扩展字段的最大长度
	 */
	public int getMaxLength() {
		return getExtendedField().getMaxLength();
	}

	/**
	 * 返回扩展字段的数值位数
	 * 
	 * @return 扩展字段的数值位数
	 */
	public int getScale() {
		return getExtendedField().getScale();
	}

	/**
	 * 获取该扩展字段是否允许为空.
	 * 
	 * @return 是否允许为空
	 */
	public boolean isNullable() {
		return getExtendedField().isNullable();
	}

	/**
	 * 获取该扩展字段的字段默认值.
	 * 
	 * @return 该扩展字段的字段默认值.
	 */
	public String getDefaultValue() {
		return getExtendedField().getDefaultValue();
	}

	/**
	 * 获取该扩展字段的字段默认值(对于数值类型的扩展字段有效).
	 * 
	 * @param p_defaultValue
	 *            默认值,如果该扩展字段不是数值类型或者发生转换异常,则将返回此值.
	 * @return 该扩展字段的字段默认值.
	 */
	public int getDefaultValueAsInt(int p_defaultValue) throws WCMException {
		return getExtendedField().getDefaultValueAsInt(p_defaultValue);
	}

	/**
	 * 设置指定的扩展字段类型.
	 * 
	 * @param p_typeName
	 *            类型名称
	 * @param p_length
	 *            类型对应的最大长度(对于长度不由用户定义的类型来说,该设置无效)
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setType(String p_typeName, int p_length)
			throws WCMException {
		// Defaults to nullable, no default value and scale 0.
		return setType(p_typeName, p_length, true, null);
	}

	/**
	 * 设置指定的扩展字段类型.
	 * 
	 * @param p_typeName
	 *            数据类型名称
	 * @param p_length
	 *            类型对应的最大长度(对于长度不由用户定义的类型来说,该设置无效)
	 * @param p_nullable
	 *            是否允许为空
	 * @param p_defaultValue
	 *            默认值
	 * 
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setType(String p_typeName, int p_length,
			boolean p_nullable, String p_defaultValue) throws WCMException {
		// Fixes the scale at 0.
		return setType(p_typeName, p_length, p_nullable, p_defaultValue, 0);
	}

	/**
	 * 设置指定的扩展字段类型.
	 * 
	 * @param p_typeName
	 *            数据类型名称
	 * @param p_length
	 *            类型对应的最大长度(对于长度不由用户定义的类型来说,该设置无效)
	 * @param p_nullable
	 *            是否允许为空
	 * @param p_defaultValue
	 *            默认值
	 * @param p_scale
	 *            数值位数
	 * @return 是否成功
	 * @throws WCMException
	 *             如果在设置属性时出错
	 */
	public boolean setType(String p_typeName, int p_length,
			boolean p_nullable, String p_defaultValue, int p_scale)
			throws WCMException {
		// Checks run in order: mode, null type name, negative length, a non-nullable field without
		// a default, then a type name the database type does not know. A length of 0 passes the
		// check for negatives.
		if (!isAddMode()) {
			throw new WCMException(1102, I18NMessage.get(ContentExtField.class,"ContentExtField.label12","属性Name不允许修改"));
		}
		if (p_typeName == null)
			throw new WCMException(10, I18NMessage.get(ContentExtField.class,"ContentExtField.label13","指定字段类型为空"));
		if (p_length < 0)
			throw new WCMException(10, I18NMessage.get(ContentExtField.class,"ContentExtField.label14","指定最大长度小于0：") + p_length);
		if (p_nullable == false && p_defaultValue == null)
			throw new WCMException(10, I18NMessage.get(ContentExtField.class,"ContentExtField.label15","非空字段必须设置默认值"));
		DataType dataType = getDBManager().getDBType().getDataType(p_typeName);
		if (dataType == null)
			throw new WCMException(10,I18NMessage.get(ContentExtField.class,"ContentExtField.label16","无效的数据类型：") + p_typeName);
		int maxLength = dataType.getMaxLength();
		// For types whose length the user cannot define, any given length is replaced by the
		// type's maximum. Otherwise a length above the maximum is rejected; with a maximum of 255,
		// a length of 300 throws while 255 is kept. The scale is passed on without checks.
		if (!dataType.isLengthDefinedByUser()) {
			p_length = maxLength;
		} else if (p_length > maxLength) {
			throw new WCMException(10, I18NMessage.get(ContentExtField.class,"ContentExtField.label17","最大长度不能超过") + maxLength);
		}
		return getExtendedField().setType(p_typeName, p_length, p_nullable, p_defaultValue, p_scale);
	}

	/**
	 * 获取扩展字段的附加属性(保留属性).
	 * 
	 * @return 扩展字段的附加属性(保留属性)
	 */
	@Override
	public String getAttribute() {
		return getExtendedField().getAttribute();
	}

	/**
	 * 设置扩展字段的附加属性(保留属性)
	 * 
	 * @param p_attribute
	 *            扩展字段的附加属性(保留属性)
	 * @return 是否成功
	 */
	@Override
	public boolean setAttribute(String p_attribute) throws WCMException {
		return getExtendedField().setAttribute(p_attribute);
	}

	/**
	 * 根据指定的编号查找对应的显示字段对象.
	 * 
	 * @param p_id
	 *            指定的编号
	 * @return 对应的显示字段对象,如果编号小于等于0则返回null;如果不存在该对象，
	 *         则抛“该显示内容字段%1不存在”
	 * @throws WCMException
	 *             如果在查找时出现异常
	 */
	public static final ContentExtField findById(int p_id) throws WCMException {
		// Non-positive ids return null, but a positive id with no matching row throws error 200006
		// instead of returning null.
		if (p_id <= 0)
			return null;
		ContentExtField aContentExtField = (ContentExtField) findById(
				ContentExtField.class, p_id);
		if (aContentExtField == null) {
			throw new WCMException(200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(p_id),
							WCMTypes.getLowerObjName(OBJ_TYPE) }));
		}
		return aContentExtField;
	}

	/**
	 * 产生一个新的显示内容字段对象.
	 * 
	 * @return 新的显示内容字段对象
	 */
	public static final ContentExtField createNewInstance() {
		return new ContentExtField();
	}

	/**
	 * 根据指定的属性查找对应的显示内容字段对象
	 * 
	 * @param key
	 *            指定的属性
	 * @return 对应的显示内容字段对象
	 * @throws WCMException
	 *             如果在查找时出错
	 */
	public static final ContentExtField findByKey(Object key)
			throws WCMException {
		return (ContentExtField) findByKey(ContentExtField.class, key);
	}

	/**
	 * 获取物理扩展字段的ID.
	 * 
	 * @return 物理扩展字段的ID
	 */
	public int getExtFieldId() {
		// Returns 0 when EXTFIELDID is unset, which is the case for a new object until insert
		// resolves it.
		return getPropertyAsInt("EXTFIELDID", 0);
	}

	/**
	 * 获取该扩展字段所属的对象实例. 对于文档,返回其所属的栏目.
	 * 
	 * @return 该扩展字段所属的对象实例
	 */
	public CMSObj getHost() throws WCMException {
		// aChannel is declared in the channel case but stays in scope for the whole switch, so the
		// document case reuses it; putting the channel case in its own block would break the
		// document case. Type 1 wraps the id in a WCMSystemObject, and any other unlisted type
		// throws.
		int objId = getObjId();
		switch (getObjType()) {
		case Channel.OBJ_TYPE:// 栏目
			Channel aChannel = Channel.findById(objId);
			if (aChannel == null)
				throw new WCMException(I18NMessage.get(ContentExtField.class,"ContentExtField.label20","指定的栏目[ID=") + objId + I18NMessage.get(ContentExtField.class,"ContentExtField.label19","]不存在！"));
			return aChannel;
		case 1:// 系统级别
			return new WCMSystemObject(objId);
		case Document.OBJ_TYPE: {// 文档
			// A document owner resolves to its channel: DocChannel is read for the document id,
			// and if no channel has that id an error names the document.
			String sqlStr = "select DocChannel from WCMDocument where DocId=?";
			DBManager oDBManager = DBManager.getDBManager();
			int aChannelId = oDBManager.sqlExecuteIntQuery(sqlStr,new int[] { objId });
			aChannel = Channel.findById(aChannelId);
			if (aChannel == null)
				throw new WCMException(I18NMessage.get(ContentExtField.class,"ContentExtField.label21","指定的文档[ID=") + objId + I18NMessage.get(ContentExtField.class,"ContentExtField.label22","]的所属频道不存在！"));
			return aChannel;
		}
		case WebSite.OBJ_TYPE: {// 站点
			WebSite aWebSite = WebSite.findById(objId);
			if (aWebSite == null)
				throw new WCMException(I18NMessage.get(ContentExtField.class,"ContentExtField.label18","指定的站点[ID=") + objId + I18NMessage.get(ContentExtField.class,"ContentExtField.label19","]不存在！"));
			return aWebSite;
		}

		default:
			throw new WCMException(I18NMessage.get(ContentExtField.class,"ContentExtField.label23","未知对象类型[ObjType=") + getObjType() + "]");
		}
	}

	/**
	 * 设置扩展字段关联的扩展字段(物理字段)的ID
	 * 
	 * @param p_extFieldId
	 *            扩展字段关联的扩展字段(物理字段)的ID
	 * @return 是否成功
	 * @throws WCMException
	 *             如果设置失败
	 */
	private boolean setExtFieldId(int p_extFieldId) throws WCMException {
		// Private, so within this class EXTFIELDID is written only by insert.
		return setProperty("EXTFIELDID", p_extFieldId);
	}

	/**
	 * 获取该对象关联的物理扩展字段.
	 * 
	 * @return 关联的物理扩展字段
	 */
	private ExtendedField getExtendedField() {
		// Created once and cached, so repeated setter calls before insert all edit the same
		// instance. In add mode it starts blank; otherwise it is loaded by EXTFIELDID.
		if (m_extfield == null) {
			if (isAddMode())
				m_extfield = new ExtendedField();
			else {
				try {
					m_extfield = ExtendedField.findById(getExtFieldId());
				} catch (WCMException e) {
					// Wrapped in an unchecked exception because callers such as getName and
					// getTableName declare no checked exceptions; a missing definition is likewise
					// raised unchecked.
					throw new RuntimeException(e);
				}
				if (m_extfield == null) {
					throw new RuntimeException(I18NMessage.get(ContentExtField.class,"ContentExtField.label24","系统数据异常!"));
				}
			}
		}
		return m_extfield;
	}

	/**
	 * 返回该扩展基本字段的名称描述.
	 * 
	 * @return 该扩展基本字段的名称描述
	 */
	@Override
	public String toString() {
		// getName may load the definition, so for a stored row whose ExtendedField is missing,
		// toString throws a RuntimeException.
		if (IS_ENGVERSION)
			return getName();
		return getName() + I18NMessage.get(ContentExtField.class,"ContentExtField.label25","[扩展字段-") + getId() + "]";
	}

	/**
	 * 设置物理字段上的扩展属性
	 * 
	 * @param p_name
	 *            扩展属性的名称
	 * @param p_value
	 *            扩展属性的值
	 * @return 是否成功
	 */
	public boolean setExtFieldProperty(String p_name, String p_value)
			throws WCMException {
		// Writes onto the cached ExtendedField, not onto this row. Within this class that
		// definition is saved only by insert, and only when no matching name and table already
		// exist.
		return getExtendedField().setProperty(p_name, p_value);
	}

	/**
	 * 获得物理字段上的扩展属性.
	 * 
	 * @param p_name
	 *            扩展属性的名称
	 * @return p_name指定的扩展属性的值
	 */
	public String getExtFieldProperty(String p_name) throws WCMException {
		return getExtendedField().getPropertyAsString(p_name);
	}

	// 该对象关联的物理扩展字段.
	private ExtendedField m_extfield;
}
