package com.calbedor.components.wcm.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * INameGenerator的实现：名称已被表中其他记录使用时依次尝试"名称1"、"名称2"……
 */
public class NameGenerator implements INameGenerator {
	private static final Logger logger = Logger.getLogger(NameGenerator.class);

	/** 最多尝试的序号 */
	private static final int MAX_TRIES = 10000;

	public String generate(BaseObj _obj, String _sFieldName, String _sName) throws WCMException {
		return generate(_obj, _sFieldName, _sName, null);
	}

	public String generate(BaseObj _obj, String _sFieldName, String _sName, WCMFilter _filter) throws WCMException {
		// A null object, an empty field name or a null name is returned unchanged, and no query is
		// made.
		if (_obj == null || CMyString.isEmpty(_sFieldName) || _sName == null) {
			return _sName;
		}
		String sName = _sName;
		// The bare name is tried first, then "name1", "name2" and so on. If "News" and "News1" are
		// taken, the result is "News2".
		for (int i = 1; i < MAX_TRIES; i++) {
			if (!exists(_obj, _sFieldName, sName, _filter)) {
				return sName;
			}
			sName = _sName + i;
		}
		// After all tries, the returned candidate is the name with 9999 appended, and that
		// candidate was never checked.
		logger.warn("no free name for [" + _sName + "] in " + _obj.getDbTableName() + "." + _sFieldName);
		return sName;
	}

	private boolean exists(BaseObj _obj, String _sFieldName, String _sName, WCMFilter _filter) throws WCMException {
		List arParams = new ArrayList(4);
		StringBuffer sbSQL = new StringBuffer(128);
		sbSQL.append("SELECT COUNT(*) FROM ").append(_obj.getDbTableName());
		sbSQL.append(" WHERE ").append(_sFieldName).append("=?");
		// The name is bound as the first parameter.
		arParams.add(_sName);
		if (_filter != null && !CMyString.isEmpty(_filter.getWhere())) {
			// The filter's condition is wrapped in parentheses so an OR inside it stays under the
			// AND. Its parameters follow the name, in placeholder order.
			sbSQL.append(" AND (").append(_filter.getWhere()).append(")");
			if (_filter.getSearchValues() != null) {
				arParams.addAll(_filter.getSearchValues());
			}
		}
		// 修改已有对象时排除自身
		if (_obj.getId() > 0) {
			// The object's own ID is the last parameter, matching the last placeholder. Unsaved
			// objects are compared against every row.
			sbSQL.append(" AND ").append(_obj.getIdFieldName()).append("<>?");
			arParams.add(new Integer(_obj.getId()));
		}
		// Any matching row means the name is taken.
		return DBManager.getDBManager().sqlExecuteIntQuery(sbSQL.toString(), arParams) > 0;
	}
}
