/*
 * Persists a billing rule as a CMSObj row in XWCMBONUSRULE, keyed by BONUSRULEID, holding a bonus
 * type (ISSUEDAMOUNT_BONUS or HITS_BONUS), a range string and a per-unit price. Getters read the
 * properties with defaults, and setters stage values through setProperty. insert fills in
 * whichever of the three is still unset and then calls the inherited insert. createInsertSQL and
 * createUpdateSQL build parameterised statements from the staged properties. They quote names and
 * put empty large-text literals in place of parameters according to the database type, and record
 * those large-text columns in the inherited sClobFields_toUpdate, which each builder clears first.
 * The static finders wrap the BaseObj lookups with a cast.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.database.FieldInfo;

import java.sql.Types;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class BonusRule extends CMSObj {
	private static Logger slogger = Logger.getLogger(BonusRule.class);
	/**
	 * 对象的WCMType
	 */
	public static final int OBJ_TYPE = 631000141;

	/**
	 * 数据表的名称
	 */
	public static final String DB_TABLE_NAME = "XWCMBONUSRULE";

	/**
	 * 数据表主键的名称
	 */
	public static final String DB_ID_NAME = "BONUSRULEID";
	
	/**
	 * 按下载量计费
	 */
	public static final int ISSUEDAMOUNT_BONUS = 1;

	/**
	 * 按点击量计费
	 */
	public static final int HITS_BONUS = 2;

	public BonusRule() {
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 取得计费类型，下载量 / 点击量等
	 * 
	 * @return
	 */
	public int getBonusType() {
		// Falls back to ISSUEDAMOUNT_BONUS (1) when BONUSTYPE has never been set.
		return getPropertyAsInt("BONUSTYPE", ISSUEDAMOUNT_BONUS);
	}

	/**
	 * 设置计费类型
	 * 
	 * @param iBonusType
	 * @return
	 * @throws WCMException
	 */
	public boolean setBonusType(int iBonusType) throws WCMException {
		return setProperty("BONUSTYPE", iBonusType);
	}

	/**
	 * 取得适用区间,以逗号分割的字符串,例如:0,500 or 501,1000 or ...
	 * 
	 * @return
	 */
	public String getRange() {
		// The range is kept and returned as the raw comma-separated string; nothing here parses or
		// checks it.
		return getPropertyAsString("RANGE");
	}

	/**
	 * 设置适用区间
	 * 
	 * @param sRange
	 * @return
	 * @throws WCMException
	 */
	public boolean setRange(String sRange) throws WCMException {
		return setProperty("RANGE", sRange);
	}

	/**
	 * 同一个区间内单位价格
	 * 
	 * @return
	 */
	public float getPricePerUnit() {
		// Stored as a double property and narrowed to float; 0.0 when unset.
		return (float) getPropertyAsDouble("PRICEPERUNIT", 0.0);
	}

	/**
	 * 设置同一个区间内单位价格
	 * 
	 * @param fPrice
	 * @return
	 * @throws WCMException
	 */
	public boolean setPricePerUnit(float fPrice) throws WCMException {
		return setProperty("PRICEPERUNIT", fPrice);
	}

	/**
	 * 该对像是否有效。
	 * 
	 * @return 新创建的对象返回true;已经存在时只要属性有更新就返回true,否则抛错误出。
	 * @throws WCMException
	 *             已存在的对象属性没有更改时抛错误。
	 */
	public boolean isValid() throws WCMException {
		// A new object always passes, and an existing one passes only when a property changed
		// since it was loaded; an unchanged object fails with error code 1107 instead of returning
		// false.
		if (isAddMode()) {
			// 对新对象没有任何属性也认为是可以的。
			return true;
		} else if (isModified()) {
			// 对被修改了的对象
			return true;
		}
		String message = "对象属性没有更改(BonusRule.isValid)";
		throw new WCMException(1107, message);
	}

	public void insert(User oLoginUser) throws WCMException{
		// Does nothing, without error, unless the object is new and has at least one property set.
		// Missing BONUSTYPE, RANGE and PRICEPERUNIT become 1, "0,500" and 0.0 before the inherited
		// insert runs. Example: a new rule with only RANGE="501,1000" is inserted with BONUSTYPE 1
		// and PRICEPERUNIT 0.0.
		if (isAddMode() && isModified()){
			if (getProperty("BONUSTYPE") == null){
				this.setBonusType(ISSUEDAMOUNT_BONUS);
			}
			if (getProperty("RANGE") == null){
				this.setRange("0,500");
			}
			if (getProperty("PRICEPERUNIT") == null){
				this.setPricePerUnit(0.0f);
			}
			super.insert(oLoginUser);
		}
	}
	/**
	 * 创建插入对象的SQL。
	 * 
	 * @return 创建插入对象的SQL，没有可插入的属性时返回null
	 * @throws WCMException
	 */
	protected String createInsertSQL() throws WCMException {
		String sTableName = getDbTableName();
		StringBuffer oFields = null;
		StringBuffer oValues = null;

		Enumeration oEnum = getProperties().keys();
		// Cleared so that columns collected while building an earlier statement are not carried
		// into this one.
		sClobFields_toUpdate = null;

		boolean bHasProperty = false;
		int nDbType = -1;
		while (oEnum.hasMoreElements()) {
			String sFieldName = (String) oEnum.nextElement();
			// The database type is read again for each field and decides both the quoting and the
			// placeholder below.
			nDbType = getDBManager().getDBTypeAsInt();
			FieldInfo oFieldInfo = getDBManager().getFieldInfo(sTableName, sFieldName);
			// A property with no matching column is logged and left out, so the statement is still
			// built from the rest.
			if (oFieldInfo == null) {
				slogger.warn("The field[" + sTableName + "." + sFieldName + "] not exists! Ignore to insert!");
				continue;
			}
			// 不同数据库类型的字段名引用方式不同
			if (nDbType == 7) {
				sFieldName = "`" + sFieldName + "`";
			}else if (nDbType == 9) {
    			sFieldName = "\"" + sFieldName + "\"";
    		}
			String sPlaceHolder = "?";
			switch (oFieldInfo.getDataType().getType()) {
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				sPlaceHolder = "?";
				break;
			case Types.LONGVARCHAR:
				// On types 3, 5 and 7 long-text columns get an empty literal and are recorded in
				// sClobFields_toUpdate; on other types they stay a "?" parameter.
				if (nDbType == 3 || nDbType == 5 || nDbType == 7) {
					// 不是临时对象, 需要重新读取
					sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sFieldName : (sClobFields_toUpdate + "," + sFieldName);
					sPlaceHolder = (nDbType == 7) ? "' '" : "clob('')";
				}
				break;
			case Types.CLOB:
				// CLOB columns are always recorded and never bound as "?": they get empty_clob()
				// by default, clob('') on types 6, 3 and 5, and ' ' on types 7 and 10.
				sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sFieldName : (sClobFields_toUpdate + "," + sFieldName);
				sPlaceHolder = "empty_clob()";
				if (nDbType == 6 || nDbType == 3 || nDbType == 5) {
					sPlaceHolder = "clob('')";
				} else if (nDbType == 7 || nDbType == 10) {
					sPlaceHolder = "' '";
				}
				break;
			default:
				sPlaceHolder = "?";
				break;
			}

			// The first known field opens both buffers and later ones are appended after a comma,
			// so the column list and value list stay aligned in enumeration order.
			if (!bHasProperty) {
				// First property
				bHasProperty = true;
				oFields = new StringBuffer(80).append("INSERT INTO ").append(sTableName).append("(")
						.append(sFieldName);
				oValues = new StringBuffer(80).append(" VALUES(").append(sPlaceHolder);
			} else {
				oFields.append(',').append(sFieldName);
				oValues.append(',').append(sPlaceHolder);
			}
		}

		// Null when no property maps to a column, e.g. a new object with no properties.
		if (!bHasProperty)
			return null;

		// Example: on type 9, with BONUSTYPE and RANGE set as numeric and text columns, this gives
		// INSERT INTO XWCMBONUSRULE("BONUSTYPE","RANGE") VALUES(?,?), in the order the properties
		// are enumerated.
		return oFields.append(") ").append(oValues).append(")").toString();
	}

	/**
	 * 根据变动的属性，创建修改对象内容的SQL。
	 * 
	 * @return 修改对象内容的SQL，没有变动的属性时返回null
	 * @throws WCMException
	 */
	protected synchronized String createUpdateSQL() throws WCMException {
		boolean bHasUpdateProperty = false;
		StringBuffer oBuffer = null;
		int nDbType = -1;

		String sTableName = getDbTableName();
		sClobFields_toUpdate = null;

		// Unlike createInsertSQL, only the properties changed since loading, from
		// getNewProperties, are written.
		Enumeration oEnum = getNewProperties().keys();

		while (oEnum.hasMoreElements()) {
			String sFieldName = (String) oEnum.nextElement();
			nDbType = getDBManager().getDBTypeAsInt();
			FieldInfo oFieldInfo = getDBManager().getFieldInfo(sTableName, sFieldName);
			if (oFieldInfo == null) {
				slogger.warn("The field[" + sTableName + "." + sFieldName + "] not exists! Ignore to update!");
				continue;
			}
			
			if (nDbType == 7) {
				sFieldName = "`" + sFieldName + "`";
			}else if (nDbType == 9) {
    			sFieldName = "\"" + sFieldName + "\"";
    		}
			// The SET clause opens on the first known field, so a change set that holds only
			// unknown fields returns null.
			if (!bHasUpdateProperty) {
				bHasUpdateProperty = true;
				oBuffer = new StringBuffer(125);
				oBuffer.append("UPDATE ").append(sTableName).append(" SET  ");
			} else {
				oBuffer.append(",");
			}

			switch (oFieldInfo.getDataType().getType()) {
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				oBuffer.append(sFieldName).append("=?");
				break;
			case Types.CLOB:
				sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sFieldName : (sClobFields_toUpdate + "," + sFieldName);
				if (nDbType == 6 || nDbType == 3 || nDbType == 5) {
					oBuffer.append(sFieldName).append("=clob('')");
				} else if (nDbType == 7 || nDbType == 10) {
					oBuffer.append(sFieldName).append("=' '");
				} else {
					oBuffer.append(sFieldName).append("=empty_clob()");
				}
				break;
			case Types.LONGVARCHAR:
				// Long text is written as a literal and recorded only on types 7, 3 and 5; on
				// other types it is bound as "?".
				if (nDbType == 7) {
					sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sFieldName : (sClobFields_toUpdate + "," + sFieldName);
					oBuffer.append(sFieldName).append("=' '");
				} else if (nDbType == 3 || nDbType == 5) {
					sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sFieldName : (sClobFields_toUpdate + "," + sFieldName);
					oBuffer.append(sFieldName).append("=clob('')");
				} else {
					oBuffer.append(sFieldName).append("=?");
				}
				break;
			default:
				oBuffer.append(sFieldName).append("=?");
			}
		}

		if (!bHasUpdateProperty) {// 未有更新属性
			return null;
		}
		// Example: a changed numeric PRICEPERUNIT on an unquoted database type gives UPDATE
		// XWCMBONUSRULE SET  PRICEPERUNIT=? where BONUSRULEID=?, with the id as the last
		// parameter.
		return oBuffer.append(" where ").append(getIdFieldName()).append("=?").toString();
	}

	public static final BonusRule findById(final int id) throws WCMException {
		// Ids of zero or below return null without a database lookup.
		if (id <= 0)
			return null;
		return (BonusRule) BaseObj.findById(BonusRule.class, id);
	}

	public static final BonusRule createNewInstance() throws WCMException {
		return (BonusRule) BaseObj.createNewInstance(BonusRule.class);
	}

	public static final BonusRule findByKey(final Object key)
			throws WCMException {
		return (BonusRule) BaseObj.findByKey(BonusRule.class, key);
	}

}
