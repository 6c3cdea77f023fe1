package com.calbedor.ajaxservice.jsonconvertors;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 将客户端提交的JSON（对象数组，如[{"APPENDIXID":12,"APPFILE":"...","APPDESC":"..."},...]）
 * 转为与样例对象同类的对象列表：ID（"ID"或对象的ID字段）大于0的对象从库中读出并锁定，
 * 其他为新对象；表中存在的字段作为属性设置，其他键忽略。与XMLToCMSObj的规则相同。
 */
public class JSONToCMSObj {
	private static Logger s_logger = Logger.getLogger(JSONToCMSObj.class);

	/**
	 * @param _sJSONText JSON对象数组（也接受单个对象），为空时返回空列表
	 * @param _oSrcInstance 样例对象，决定生成对象的类和表
	 * @return 对象列表，按JSON中的顺序
	 */
	public static List<CMSObj> makeCMSOjbsList(String _sJSONText, CMSObj _oSrcInstance) throws WCMException {
		List<CMSObj> arResult = new ArrayList<CMSObj>();
		// The trimmed text is kept and used for the parse below.
		if (_sJSONText == null || (_sJSONText = _sJSONText.trim()).length() == 0)
			return arResult;

		JSONArray arJSON = null;
		try {
			// A single object "{...}" is wrapped in a one-element array so both forms go through
			// the same loop.
			if (_sJSONText.startsWith("{")) {
				arJSON = new JSONArray();
				arJSON.add(JSONObject.fromObject(_sJSONText));
			} else {
				arJSON = JSONArray.fromObject(_sJSONText);
			}
		} catch (Exception e) {
			s_logger.error("Invalid JSON for objects: " + _sJSONText, e);
			throw new WCMException(I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label1", "提交的转换成对象的JSON格式有误！"), e);
		}

		User oCurrUser = ContextHelper.getLoginUser();
		TableInfo oTableInfo = DBManager.getDBManager().getTableInfo(_oSrcInstance.getDbTableName());
		// Set only after every item has converted. Any exception, unchecked ones included, leaves
		// it false so the finally block releases the locks.
		boolean bSucc = false;
		try {
			for (int i = 0, nSize = arJSON.size(); i < nSize; i++) {
				Object oItem = arJSON.get(i);
				// Non-object elements such as numbers or strings are skipped silently. i still
				// counts them, so error positions refer to the JSON array.
				if (!(oItem instanceof JSONObject))
					continue;
				try {
					arResult.add(toCMSObj((JSONObject) oItem, _oSrcInstance, oTableInfo, oCurrUser));
				} catch (WCMException e) {
					// The position is 1-based; for example, a failure in the third element reports
					// 3.
					throw new WCMException(I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label2", "处理第[") + (i + 1)
							+ I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label3", "]个对象发生异常！"), e);
				}
			}
			bSucc = true;
		} finally {
			// 失败时释放已锁定的对象
			if (!bSucc) {
				for (int i = 0; i < arResult.size(); i++) {
					// Called on every collected object, new ones included. The object that failed
					// is not in the list; toCMSObj releases it itself.
					arResult.get(i).cancelUpdate(oCurrUser);
				}
			}
		}
		return arResult;
	}

	private static CMSObj toCMSObj(JSONObject _oJSON, CMSObj _oSrcInstance, TableInfo _oTableInfo, User _oCurrUser) throws WCMException {
		String sIdFieldName = _oSrcInstance.getIdFieldName();
		int nObjId = 0;
		// "ID" takes precedence over the class's own ID field name. Both are matched
		// case-insensitively.
		String sId = getValue(_oJSON, "ID");
		if (sId == null && sIdFieldName != null)
			sId = getValue(_oJSON, sIdFieldName);
		// A blank, zero or negative ID yields a new object; a non-numeric ID throws.
		if (sId != null && (sId = sId.trim()).length() > 0) {
			try {
				nObjId = Integer.parseInt(sId);
			} catch (NumberFormatException e) {
				throw new WCMException("ID[" + sId + I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label4", "]不是整型数！"), e);
			}
		}

		CMSObj oCMSObj = null;
		if (nObjId > 0) {
			oCMSObj = (CMSObj) BaseObj.findById(_oSrcInstance.getClass(), nObjId);
			if (oCMSObj == null)
				throw new WCMException(I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label5", "没有找到对象[ID=") + nObjId + "]");
			// Locks the loaded object. The lock must be released with cancelUpdate if a later step
			// fails.
			oCMSObj.validCanEditAndLock(_oCurrUser);
		} else {
			try {
				oCMSObj = (CMSObj) _oSrcInstance.getClass().newInstance();
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label6", "对象初始化失败！"), e);
			}
		}

		for (Iterator it = _oJSON.keys(); it.hasNext();) {
			String sName = (String) it.next();
			// ID keys are never copied as properties, so a new object's id never comes from the
			// JSON.
			if ("ID".equalsIgnoreCase(sName) || sName.equalsIgnoreCase(sIdFieldName))
				continue;
			// Without table info, every key is tried as a property.
			if (_oTableInfo != null && _oTableInfo.getFieldInfo(sName) == null) {
				s_logger.warn("Field [" + sName + "] is not in table [" + _oSrcInstance.getDbTableName() + "], ignored");
				continue;
			}
			Object oValue = _oJSON.get(sName);
			// A JSON null leaves the property unchanged rather than clearing it.
			if (oValue == null || oValue instanceof JSONNull)
				continue;
			try {
				oCMSObj.setPropertyWithString(sName, String.valueOf(oValue));
			} catch (Exception e) {
				// Only loaded objects were locked, so only they are released here.
				if (nObjId > 0)
					oCMSObj.cancelUpdate(_oCurrUser);
				throw new WCMException(I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label7", "处理属性[Name=") + sName
						+ I18NMessage.get(JSONToCMSObj.class, "JSONToCMSObj.label8", "]发生异常！[Value=") + oValue + "]", e);
			}
		}
		return oCMSObj;
	}

	/**
	 * 按键名（不区分大小写）取值，没有或为null时返回null
	 */
	private static String getValue(JSONObject _oJSON, String _sKey) {
		for (Iterator it = _oJSON.keys(); it.hasNext();) {
			String sName = (String) it.next();
			if (sName.equalsIgnoreCase(_sKey)) {
				Object oValue = _oJSON.get(sName);
				if (oValue == null || oValue instanceof JSONNull)
					return null;
				return String.valueOf(oValue);
			}
		}
		return null;
	}
}
