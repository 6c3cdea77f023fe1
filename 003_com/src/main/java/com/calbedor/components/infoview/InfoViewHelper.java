/*
 * Static helpers for custom forms (InfoView): they parse XML from a file or a string into dom4j
 * Documents with external entities turned off, write Documents back as UTF-8, and render nested
 * Lists, Maps and scalars as JSON-like text. The field-name helpers map form field names or slash
 * paths to database column names. They pick an ID-based or a name-based column rule by comparing
 * the form's ID with a system config threshold, which is read again on each lookup. Other methods
 * split a comma-separated select list between the form table and the document tables, find the
 * form a channel uses, and save complex field rows, giving each run of equal parent flags its own
 * order number.
 */
package com.calbedor.components.infoview;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.components.infoview.helper.ComplexFieldData;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 自定义表单辅助类
 */
public class InfoViewHelper {
	private static Logger logger = Logger.getLogger(InfoViewHelper.class);

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private InfoViewHelper() {}

	/**
	 * 通过xml文件转换为Document
	 *
	 * @param strXMLPath
	 * @return
	 * @throws WCMException
	 */
	public static Document buildDOM4JDocument(String strXMLPath) throws WCMException {
		// Any parse or I/O failure is held here and rethrown only after the finally block has
		// closed the reader, so callers get a WCMException carrying just the original message.
		WCMException e = null;
		Document doc = null;
		InputStreamReader reader = null;
		try {
			InputStream is = new FileInputStream(strXMLPath);
			reader = new InputStreamReader(is, "UTF-8");
			SAXReader saxreader = new SAXReader();
			// 禁止解析外部实体
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = saxreader.read(reader);
		} catch (Exception ex) {
			e = new WCMException(ex.getMessage());
		} finally {
			if(reader != null) {
				try{
					reader.close();
				}catch(Exception ex2){}
			}
		}
		if (e != null)
			throw e;
		return doc;
	}

	/**
	 * 将字符串转换为Document
	 *
	 * @param contentInfo
	 * @return
	 * @throws WCMException
	 */
	public static Document parseToDocument(String contentInfo) throws WCMException {
		// A null string returns null without parsing.
		if(contentInfo == null) {
			return null;
		}
		WCMException e = null;
		Document doc = null;
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			is = new ByteArrayInputStream(contentInfo.getBytes("UTF-8"));
			reader = new InputStreamReader(is, "UTF-8");
			SAXReader saxreader = new SAXReader();
			// 禁止解析外部实体
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = saxreader.read(reader);
		} catch (Exception ex) {
			e = new WCMException(ex.getMessage());
		} finally {
			if(is != null) {
				try{
					is.close();
				}catch(Exception ex2){}
			}
			if(reader != null) {
				try{
					reader.close();
				}catch(Exception ex2){}
			}
		}
		if (e != null)
			throw e;
		return doc;
	}

	/**
	 * 输出XML文档到制定的文件
	 *
	 * @param doc dom4j的文档对象
	 * @param strXMLPath 指定文件的路径
	 * @throws WCMException
	 */
	public static void writeDOM4JDocument(Document doc, String strXMLPath) throws WCMException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strXMLPath);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			XMLWriter writer = new XMLWriter(osw);
			writer.write(doc);
			// Closing the XMLWriter flushes the buffered UTF-8 writer into fos; the finally block
			// closes fos again for the case where an exception skipped this line.
			writer.close();
		} catch (Exception e) {
			throw new WCMException(e.getMessage());
		} finally {
			if(fos != null) {
				try{
					fos.close();
				}catch(Exception ex){}
			}
		}
	}

	/**
	 * 将List格式的数据转换成类Json格式的字符串
	 * @param list
	 * @return
	 */
	private static StringBuffer parseList2Json(List list) {
		StringBuffer jsonSb = new StringBuffer();
		jsonSb.append("[\n");
		// firstFlag suppresses the separator before the first element, so a list of "a" and "b"
		// becomes [\n"a",\n"b"\n] and an empty list becomes [\n\n].
		boolean firstFlag = true;
		for (Object obj : list) {
			if (!firstFlag) {
				jsonSb.append(",\n");
			} else {
				firstFlag = false;
			}
			jsonSb.append(parse2Json(obj));
		}

		jsonSb.append("\n]");
		return jsonSb;
	}

	/**
	 * 将对象解析成类Json格式的字符串
	 * @param obj
	 * @return
	 */
	public static StringBuffer parse2Json(Object obj) {
		// Lists and Maps recurse and everything else becomes a quoted string through toString, so
		// numbers and booleans come out as strings, e.g. 5 becomes "5"; no branch handles a null
		// value, which reaches obj.toString().
		if (obj instanceof List) {
			return parseList2Json((List) obj);
		}
		if (obj instanceof Map) {
			return parseMap2Json((Map) obj);
		}
		if (obj instanceof String) {
			return parseString2Json((String) obj);
		}
		return parseString2Json(obj.toString());
	}

	private static StringBuffer parseString2Json(String srcString) {
		StringBuffer jsonSb = new StringBuffer();
		jsonSb.append("\"");
		// Escaping is done by CMyString.filterForJs; only the surrounding quotes are added here.
		jsonSb.append(CMyString.filterForJs(srcString));
		jsonSb.append("\"");
		return jsonSb;
	}

	/**
	 * 将Map格式的数据转换为类Json格式的字符串
	 * @param srcMap
	 * @return
	 */
	private static StringBuffer parseMap2Json(Map srcMap) {
		StringBuffer jsonSb = new StringBuffer();
		jsonSb.append("{\n");
		boolean firstFlag = true;
		// Keys follow the map's iteration order, are stringified with toString and escaped, and
		// values recurse, e.g. {a=1} gives {\n"a":"1"\n}.
		for (Object keyObj : srcMap.keySet()) {
			String key = keyObj.toString();
			if (!firstFlag) {
				jsonSb.append(",\n");
			} else {
				firstFlag = false;
			}
			jsonSb.append("\"");
			jsonSb.append(CMyString.filterForJs(key));
			jsonSb.append("\":");
			jsonSb.append(parse2Json(srcMap.get(keyObj)));
		}

		jsonSb.append("\n}");
		return jsonSb;
	}

	/**
	 * 将字段名集合以逗号分隔，转换为对应的数据库字段名
	 * @param infoView
	 * @param table_fields 以逗号分隔的字段名称
	 * @param needTable
	 * 	true : 需要表名前缀
	 *  false: 不需要表名前缀
	 * @return
	 */
	public static String getDBFieldsByFields(InfoView infoView, String table_fields, boolean needTable) {
		// A null or empty string is returned unchanged; otherwise the names are split on commas
		// without trimming, converted by the array overload and joined again with commas.
		if (!CMyString.isEmpty(table_fields)) {
			String fields[] = table_fields.split(",");
			return CMyString.join(getDBFieldsByFields(infoView, fields, needTable), ",");
		} else {
			return table_fields;
		}
	}

	/**
	 * 将字段名数组转换为对应的数据库字段名数组
	 * @param infoView
	 * @param fields
	 * @param needTable
	 * 	true : 需要表名前缀
	 *  false: 不需要表名前缀
	 * @return
	 */
	public static String[] getDBFieldsByFields(InfoView infoView, String[] fields, boolean needTable) {
		// The table name is read before the null check, so infoView must be non-null even when
		// fields is empty.
		String tableName = infoView.getTrueTableName();
		if (fields != null && fields.length > 0) {
			List fieldList = new ArrayList();
			try {
				int nNewRuleFromInfoViewId = -1;
				infoView.allFields();
				for (int i = 0; i < fields.length; i++) {
					final String field = fields[i];
					//基本信息类字段
					if(isInfoViewDefaultField(field)) {
						// Default form fields get the table prefix when needTable is set; system
						// fields never do, and names that match no form field pass through
						// unchanged and unprefixed.
						fieldList.add(needTable ? tableName + "." + field : field);
					} else if (isSystemField(field)) {// 如果是系统字段
						fieldList.add(field);
					} else {
						// Field names may be slash paths, which are flattened first, e.g. "/a:B/C"
						// becomes "B_C".
						InfoViewField iField = infoView.getField(InfoViewHelper.infoPathToFieldName(field));
						if (iField != null) {
							String ivField = null;
							// The threshold is re-read for every matched field. Forms whose ID is
							// below it use the ID-based column name, and all others use a column
							// built from the field name by LetterConvertor; with the default -1,
							// any non-negative ID takes the name-based branch.
							nNewRuleFromInfoViewId = getNewRuleFromInfoViewId();
							if (iField.getInfoViewID() < nNewRuleFromInfoViewId) {
								ivField = InfoViewConstants.makeTrueFieldName(iField.getId());
							} else {
								ivField = LetterConvertor.convertToFirstLetter(iField.getName());
							}
							// A mapped field is kept only if that column exists in the table, so
							// the result can be shorter than the input.
							if (DBManager.getDBManager().getFieldInfo(tableName, ivField) != null) {
								fieldList.add(needTable ? tableName + "." + ivField : ivField);
							}
						} else {
							fieldList.add(fields[i]);
						}
					}
				}
				String[] dbFields = new String[fieldList.size()];
				fieldList.toArray(dbFields);
				return dbFields;
			} catch (WCMException e) {
				// Any WCMException discards the whole conversion and yields null, not a partial
				// array.
				return null;
			}
		} else {
			return fields;
		}
	}

	/**
	 * 将字段名转换为对应的数据库字段名
	 * @param infoviewId
	 * @param field
	 * @param needTable
	 * 	true : 需要表名前缀
	 *  false: 不需要表名前缀
	 * @return
	 */
	public static String getDBFieldByField(int infoviewId, String field, boolean needTable) {
		// Unlike the array overload, the table name is built from the ID alone, and fields come
		// from a fresh query keyed by lowercase name, so matching here ignores case.
		String tableName = InfoViewConstants.makeTrueTableName(infoviewId);
		if (!CMyString.isEmpty(field)) {
			//基本信息类字段
			if(isInfoViewDefaultField(field)) {
				return needTable ? tableName + "." + field :  field;
			} else if (isSystemField(field)) {// 如果是系统字段
				return field;
			}
			try{
				Map infoViewMap = loadFieldsMap(infoviewId);
				String dbField = field;
				InfoViewField iField = (InfoViewField) infoViewMap.get(InfoViewHelper.infoPathToFieldName(field).toLowerCase());
				if (iField != null) {
					int nNewRuleFromInfoViewId = -1;
					nNewRuleFromInfoViewId = getNewRuleFromInfoViewId();
					if (iField.getInfoViewID() < nNewRuleFromInfoViewId) {
						dbField = InfoViewConstants.makeTrueFieldName(iField.getId());
					} else {
						dbField  = LetterConvertor.convertToFirstLetter(iField.getName());
					}
					// There is no column-existence check here: a matched field always yields a
					// column name, while unmatched names come back unchanged and unprefixed.
					dbField = needTable ? tableName + "." + dbField :  dbField;
				}
				return dbField;
			} catch (WCMException e){
				return null;
			}
		} else {
			return field;
		}
	}

	/**
	 * 将数组形式的数据转为以'_'分隔的字符串
	 * @param infoPath "/A/B/C"之类的路径
	 * @return 返回"A_B_C"之类自定义表单字段名的字符串
	 */
	public static String infoPathToFieldName(String infoPath){
		// Splitting "/A/B" gives an empty leading segment, which is skipped, as are the empty
		// segments from doubled slashes.
		String fieldPaths[] = infoPath.split("/");
		List pathList = new ArrayList();
		for (int index = 0; index < fieldPaths.length; index++) {
			if (CMyString.isEmpty(fieldPaths[index])) {
				continue;
			}
			// Every run ending in a colon is removed, so "ns:A" gives "A" and "x:y:Z" gives "Z";
			// "/ns:A/B" therefore becomes "A_B".
			String tmpName = fieldPaths[index].replaceAll("[^:]*:","");
			pathList.add(tmpName);
		}
		return CMyString.join(pathList, "_");
	}

	/**
	 * Maps each lowercase field name to its InfoViewField for all rows with the given INFOVIEWID,
	 * opened as the current login user; when two names differ only by case, the later row wins.
	 */
	private static Map loadFieldsMap(int irInfoViewId)throws WCMException{
		Map infoViewMap = new HashMap();
		WCMFilter wcmfilter = new WCMFilter("", "INFOVIEWID=" + irInfoViewId,
				"");
		try {
			InfoViewFields fields = new InfoViewFields(ContextHelper.getLoginUser());
			fields.open(wcmfilter);
			for (int index = 0; index < fields.size(); index++) {
				InfoViewField element = (InfoViewField) fields.getAt(index);
				InfoViewField field = element;
				infoViewMap.put(field.getName().toLowerCase(), field);
			}
			return infoViewMap;
		} catch (WCMException e) {
			// The failure is rewrapped with code 1100 and a localized message, and the original
			// exception is kept as the cause.
			throw new WCMException(1100,
					I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label1", "获取自定义表单的数据项集合出错"), e);
		}
	}
	/**
	 * 判断是否为系统数据项
	 * @param field
	 * @return
	 */
	public static boolean isSystemField(String field){
		// Matching ignores case, and a null field returns false because equalsIgnoreCase(null) is
		// false.
		for(int idx=0;idx<InfoViewConstants.SYSTEM_FIELD_NAMES.length;idx++){
			if(InfoViewConstants.SYSTEM_FIELD_NAMES[idx].equalsIgnoreCase(field)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 是否为基本信息类字段
	 * @param field
	 * @return
	 */
	public static boolean isInfoViewDefaultField(String field){
		// The same case-insensitive test runs against the keys of DEFAULT_FIELDS.
		for (int index = 0; index < InfoViewConstants.DEFAULT_FIELDS.getDataTypesCount(); index++) {
			if(InfoViewConstants.DEFAULT_FIELDS.getDataTypeAt(index).getKey().equalsIgnoreCase(field)){
				return true;
			}
		}
		return false;
	}

	private static InfoViewEmployMgr m_oIVEmployMgr = null;

	public static InfoViewEmployMgr getInfoViewEmployMgr() {
		// The manager is created through DreamFactory on the first call and reused afterwards.
		if (m_oIVEmployMgr == null) {
			m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory
					.createObjectById("InfoViewEmployMgr");
		}
		return m_oIVEmployMgr;
	}

	/**
	 * 获取栏目使用的自定义表单
	 * 
	 * @param channel 栏目对象 
	 * @return 自定义表单对象
	 * @throws WCMException
	 */
	public static InfoView getInfoView(Channel channel) throws WCMException {
		// Channels of any type other than 13 return null without querying.
		if (channel.getType() != 13) {
			return null;
		}
		List list = getInfoViewEmployMgr().getEmployedInfoViews(channel);
		if (list != null && list.size() > 0) {
			// When several forms are employed, only the first one in the returned list is used.
			return (InfoView) list.get(0);
		}
		return null;
	}

	/**
	 * 根据输入的字符串和指定的表名，拆分为WCMDocument和WCMChnlDoc以及InfoView(自定义表单)的字段组合
	 *
	 * @param source	逗号分隔的待拆分字段
	 * @param tableName 要参考的表名
	 * @return 字符串数组[WCMDocument所有字段，infoView的字段]
	 * @throws WCMException
	 */
	public static String[] splitSelectFields(String source, String tableName)
			throws WCMException {
		logger.debug("sOutlineDBFields:" + source);
		// Slot 0 collects WCMDOCUMENT or WCMCHNLDOC columns and slot 1 collects form-table
		// columns; both start empty, so callers get "" rather than null.
		String fields[] = { "", "" };
		String tableNameTmp = tableName.toUpperCase();
		if (!CMyString.isEmpty(source)) {
			String arys[] = source.split(",");
			DBManager dbManager = DBManager.getDBManager();
			for (int i = 0; i < arys.length; i++) {
				// Entries are trimmed, and blank names and names starting with "_" are skipped.
				String s = arys[i].trim();
				if (!CMyString.isEmpty(s)) {
					if (!s.startsWith("_")) {
						logger.debug(tableNameTmp + ".FieldName[" + i + "]:"
								+ s);
						boolean bInInfoView = false;
						// The form-table test runs first, so a column present in both the form and
						// the document tables goes only to slot 1. For example, if T1 has column A
						// and WCMDOCUMENT has B, then "A, B,_c,t1.D" with table "t1" yields ["B",
						// "A,t1.D"].
						if (s.toUpperCase().startsWith(tableNameTmp + ".")
								|| dbManager.getFieldInfo(tableNameTmp, s) != null) {
							bInInfoView = true;
						}
						if (bInInfoView) {
							if (!CMyString.isEmpty(fields[1])) {
								fields[1] += ',';
							}
							fields[1] += s;
						} else {
							// A name found in neither the form table nor the document tables is
							// dropped.
							if (dbManager.getFieldInfo("WCMDOCUMENT", s) != null
									|| dbManager.getFieldInfo("WCMCHNLDOC", s) != null) {
								if (!CMyString.isEmpty(fields[0])) {
									fields[0] += ',';
								}
								fields[0] += s;
							}
						}
					}
				}
			}
		}
		return fields;
	}

	/**
	 * 创建一个复合字段数据
	 * @param sFieldId 字段ID
	 * @param sFieldName 字段名称
	 * @param sFieldValue 字段值
	 * @param sParentFlag 复合父字段标记
	 * @param oInfoViewData 自定义表单数据
	 * @return 返回构造好的[ComplexFieldData]对象
	 */
	public static ComplexFieldData makeComplexFieldData(String sFieldId,
			String sFieldName, String sFieldValue, String sParentFlag, InfoViewData oInfoViewData){
		// Null is returned when the ID, the name or the form data is missing; the value and the
		// parent flag may be empty.
		if (CMyString.isEmpty(sFieldId) || CMyString.isEmpty(sFieldName) || oInfoViewData == null) {
			return null;
		}
		ComplexFieldData oFieldData = new ComplexFieldData();
		try {
			oFieldData.setFieldId(sFieldId);
			oFieldData.setFieldName(sFieldName);
			oFieldData.setFieldValue(sFieldValue);
			oFieldData.setParentFlag(sParentFlag);
			// The form, data-row and document IDs and the post time are copied from oInfoViewData;
			// a WCMException from these calls is logged and the method returns null.
			oFieldData.setInfoviewId(oInfoViewData.getInfoViewId());
			oFieldData.setInfoviewDataId(oInfoViewData.getId());
			oFieldData.setDocumentId(oInfoViewData.getDocumentId());
			oFieldData.setPostTime(oInfoViewData.getCrTime());
			return oFieldData;
		} catch (WCMException e) {
			logger.warn(I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label2", "由于以下原因导致创建[ComplexFieldData]对象失败：")
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * 恢复复杂字段
	 *
	 * @param arrList 复杂字段数据恢复到数据库中
	 * @param nInfoViewDataId infoViewData ID
	 * @param nDocumentId 文档ID
	 * @throws WCMException
	 */
	public static void restoreComplexFields(List arrList, int nInfoViewDataId, int nDocumentId) throws WCMException {
		// Restore mode deletes the existing rows for the data ID first and keeps the IDs already
		// set on each item.
		buildComplexFields(arrList, nInfoViewDataId, nDocumentId, true);
	}

	/**
	 * 保存复杂的字段
	 * @param arrList 复杂字段数据保存到数据库中
	 * @param nInfoViewDataId 表单数据ID
	 * @param nDocumentId
	 * @throws WCMException
	 */
	public static void buildComplexFields(List arrList, int nInfoViewDataId, int nDocumentId) throws WCMException {
		buildComplexFields(arrList, nInfoViewDataId, nDocumentId, false);
	}

	/*
	 * 保存复杂的字段
	 * @param arrList 复杂字段数据保存到数据库中
	 * @param nInfoViewDataId 表单数据ID
	 * @param nDocumentId
	 * @throws WCMException
	 */
	public static void buildComplexFields(List arrList, int nInfoViewDataId, int nDocumentId, boolean bRestoreMode) throws WCMException {
		// A non-positive data ID means nothing is cleared or saved.
		if (nInfoViewDataId <= 0) {
			return;
		}
		if (bRestoreMode) {
			// The clear runs before the empty-list check, so restoring an empty list removes all
			// complex rows for that data ID.
			clearComplexFieldDatas(nInfoViewDataId);
		}
		if (arrList == null || arrList.isEmpty()) {
			return;
		}
		String sParentFlag = null;
		int nFieldOrder = 0;
		ComplexFieldData oFieldData = null;
		for (int i = 0; i < arrList.size(); i++) {
			oFieldData = (ComplexFieldData) arrList.get(i);
			if (oFieldData == null) {
				continue;
			}		
			if (!bRestoreMode) {
				// A normal save stamps each item with the given data and document IDs.
				oFieldData.setInfoviewDataId(nInfoViewDataId);
				oFieldData.setDocumentId(nDocumentId);
			}
			String sTmp = CMyString.showEmpty(oFieldData.getParentFlag());
			// Consecutive items with the same parent flag share an order number, and each change
			// starts a new one: flags A, A, B, A give orders 1, 1, 2, 3. sParentFlag starts as
			// null, so the first item gets order 1.
			if (!sTmp.equals(sParentFlag)) {				
				nFieldOrder++;
				sParentFlag = sTmp;
			}
			oFieldData.setFieldOrder(nFieldOrder);			
			// Each item is saved as the current login user, and an exception stops the loop at
			// that item.
			oFieldData.save(getLoginUser());
		}
	}
	
	/**
	 * 清除复杂字段数据
	 *
	 * @param nInfoViewDataId infoViewData ID
	 * @throws WCMException
	 */
	public static void clearComplexFieldDatas(int nInfoViewDataId) throws WCMException {
		if (nInfoViewDataId <= 0) {
			return;
		}
		// All XWCMCOMPLEXFIELDDATA rows for this data ID are deleted.
		DBManager.getDBManager().sqlExecuteUpdate("delete from XWCMCOMPLEXFIELDDATA where InfoviewDataId=" + nInfoViewDataId);
	}
	
	private static User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	private static int getNewRuleFromInfoViewId() throws WCMException {
		int nNewRuleFromInfoViewId = -1;
		// NEWRULE_FROM_INFOVIEWID defaults to "-1"; if the value cannot be parsed, it is logged
		// and -1 is used.
		String strNewRuleFromInfoViewId = ConfigServer.getServer().getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
		try {
			nNewRuleFromInfoViewId = Integer.parseInt(strNewRuleFromInfoViewId);
		} catch (NumberFormatException e) {
			logger.error(I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label3", "新规则起始的ID配置错误![") + strNewRuleFromInfoViewId + ']', e);
		}
		return nNewRuleFromInfoViewId;
	}
}
