package com.calbedor.presentation.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.FieldInfo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * 根据请求中的SearchTable、SearchKey（逗号分隔的字段）和SearchValue组装检索条件：
 * 每个字段在其所在的表中按字段类型比较（字符类型用like，数值类型用=，日期类型不参加），各条件用or连接。
 * 条件中的值都以参数（?）给出。
 */
@SuppressWarnings("rawtypes")
public class DefaultWhereSQLMaker {

	private String m_sTableNames;

	private String m_sSearchKeys;

	private String m_sSearchValue;

	private String m_sWhereSQL = "";

	private WCMFilter m_oValues = new WCMFilter();

	public DefaultWhereSQLMaker(String _sTableNames, String _sSearchKeys, String _sSearchValue) {
		m_sTableNames = _sTableNames;
		m_sSearchKeys = _sSearchKeys;
		m_sSearchValue = _sSearchValue;
	}

	public void makeWhereSQL() throws WCMException {
		// Both results are reset first. Any empty input yields an empty condition and no values.
		m_sWhereSQL = "";
		m_oValues = new WCMFilter();
		if (CMyString.isEmpty(m_sTableNames) || CMyString.isEmpty(m_sSearchKeys) || CMyString.isEmpty(m_sSearchValue)) {
			return;
		}
		DBManager oDBManager = DBManager.getDBManager();
		String[] arKeys = CMyString.split(m_sSearchKeys, ",");
		String[] arTables = CMyString.split(m_sTableNames, ",");
		StringBuffer sbWhere = new StringBuffer();
		for (int i = 0; i < arKeys.length; i++) {
			String sKey = arKeys[i].trim();
			// The key is pasted into the SQL text, so only word characters are accepted; any other
			// key is dropped without error.
			if (!sKey.matches("\\w+")) {
				continue;
			}
			for (int j = 0; j < arTables.length; j++) {
				String sTable = arTables[j].trim();
				if (sTable.length() == 0) {
					continue;
				}
				FieldInfo oField = oDBManager.getFieldInfo(sTable, sKey);
				if (oField == null) {
					continue;
				}
				String sCondition = makeCondition(sKey, oField.getDataType().getType());
				if (sCondition == null) {
					continue;
				}
				if (sbWhere.length() > 0) {
					sbWhere.append(" or ");
				}
				sbWhere.append(sCondition);
				// 同一个字段只比较一次
				break;
			}
		}
		m_sWhereSQL = sbWhere.toString();
	}

	private String makeCondition(String _sKey, int _nType) {
		String sValue = m_sSearchValue.trim();
		switch (_nType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			BigDecimal dValue;
			try {
				dValue = new BigDecimal(sValue);
			} catch (NumberFormatException e) {
				// A value that is not a number leaves numeric fields out, so "abc" is matched only
				// against character fields.
				return null;
			}
			// A value is added only when a condition is returned, which keeps the list in the same
			// order as the ? marks. Numbers are bound as double, so "12.50" binds 12.5.
			m_oValues.addSearchValues(dValue.doubleValue());
			return _sKey + "=?";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return null;
		default:
			// The value matches anywhere in the text: "ab" becomes "%ab%".
			m_oValues.addSearchValues("%" + sValue + "%");
			return _sKey + " like ?";
		}
	}

	public String getWhereSQL() {
		return m_sWhereSQL;
	}

	public List getSearchValues() {
		return m_oValues.getSearchValues();
	}
}
