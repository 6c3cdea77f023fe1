/*
 * Reads and writes dom4j documents as UTF-8, turns nested lists, maps and other values into
 * indented JSON text, and maps form field names onto the database columns that hold them. The
 * column mapping uses a form's field list and a configured InfoView ID threshold that picks one of
 * two naming rules. It also checks database metadata, so the array mapper and splitSelectFields
 * drop names that match no column. It also saves complex field rows with a group order derived
 * from their parent flags.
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

public class InfoViewHelper {
	private static Logger logger = Logger.getLogger(InfoViewHelper.class);
	
	private InfoViewHelper(){
		
	}
	
	/**
	 * Reads the file as UTF-8. Any failure, including a missing file, becomes a WCMException that
	 * carries only the original message, and it is thrown after the reader is closed.
	 */
	public static Document buildDOM4JDocument(String fullXMLName) throws WCMException {
		WCMException error = null;
		Document oNewDocument = null;
		InputStreamReader isr = null;
		try {
			FileInputStream fis = new FileInputStream(fullXMLName);
			isr = new InputStreamReader(fis, "UTF-8");
			SAXReader oReader = new SAXReader();
			oNewDocument = oReader.read(isr);
		} catch(Exception err){
			error = new WCMException(err.getMessage());
		} finally{
			if(isr != null){
				try {
					isr.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		if(error != null){
			throw error;
		}
		return oNewDocument;
	}
	
	/**
	 * A null string gives null rather than an exception. The string is encoded to UTF-8 bytes and
	 * decoded back, and parse errors become a WCMException thrown after both streams are closed.
	 */
	public static Document parseToDocument(String sXMLString) throws WCMException {
		if(sXMLString == null){
			return null;
		}
		WCMException error = null;
		Document oNewDocument = null;
		ByteArrayInputStream bais = null;
		InputStreamReader isr = null;
		try {
			bais = new ByteArrayInputStream(sXMLString.getBytes("UTF-8"));
			isr = new InputStreamReader(bais, "UTF-8");
			SAXReader oReader = new SAXReader();
			// 禁止解析外部实体
			oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			oReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			oNewDocument = oReader.read(isr);
		} catch (Exception err) {
			error = new WCMException(err.getMessage());
		} finally {
			if(bais != null){
				try {
					bais.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			if(isr != null){
				try {
					isr.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		
		if(error != null){
			throw error;
		}
		
		return oNewDocument;
	}
	
	/**
	 * Overwrites the file with UTF-8 text. Closing the XMLWriter flushes the encoded output, and
	 * the finally block still closes the file stream when writing fails before that close is
	 * reached.
	 */
	public static void writeDOM4JDocument(Document oDoc, String fullFileName) throws WCMException{
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fullFileName);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			XMLWriter oWriter = new XMLWriter(osw);
			oWriter.write(oDoc);
			oWriter.close();
		} catch (Exception err){
			throw new WCMException(err.getMessage());
		} finally {
			if(fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}
	
	private static StringBuffer parseList2Json(List lstInfo) {
		StringBuffer sbJson = new StringBuffer();
		sbJson.append("[\n");
		boolean notFirst = false;
		for (Object oInfo : lstInfo) {
			if(notFirst){
				sbJson.append(",\n");
			}
			notFirst = true;
			sbJson.append(parse2Json(oInfo));
		}
		sbJson.append("\n]");
		return sbJson;
	}
	
	/**
	 * Dispatches on runtime type, so lists and maps recurse to any depth. Every other non-null
	 * value, numbers included, becomes its toString() passed through filterForJs and wrapped in
	 * quotes, so 5 turns into "5".
	 */
	public static StringBuffer parse2Json(Object oInfo) {
		if(oInfo instanceof List){
			return parseList2Json((List) oInfo);
		}
		if(oInfo instanceof Map){
			return parseMap2Json((Map) oInfo);
		}
		if(oInfo instanceof String){
			return parseString2Json((String) oInfo);
		}
		return parseString2Json(oInfo.toString());
	}

	private static StringBuffer parseString2Json(String sInfo) {
		StringBuffer sbJson = new StringBuffer();
		sbJson.append("\"");
		sbJson.append(CMyString.filterForJs(sInfo));
		sbJson.append("\"");
		return sbJson;
	}

	/**
	 * Entries come out in the map's own iteration order, each as "key":value. An empty map gives
	 * "{\n\n}", and an empty list likewise gives "[\n\n]".
	 */
	private static StringBuffer parseMap2Json(Map mapInfo){
		StringBuffer sbJson = new StringBuffer();
		sbJson.append("{\n");
		boolean notFirst = false;
		for (Object oKey : mapInfo.keySet()) {
			String sKey = oKey.toString();
			// The value is looked up by the original key; only the JSON name uses the key's string
			// form. A null value still fails in parse2Json.
			Object oValue = mapInfo.get(oKey);
			if(notFirst){
				sbJson.append(",\n");
			}
			notFirst = true;
			sbJson.append("\"");
			sbJson.append(CMyString.filterForJs(sKey));
			sbJson.append("\":");
			sbJson.append(parse2Json(oValue));
		}
		sbJson.append("\n}");
		return sbJson;
	}

	/**
	 * Splits on commas, maps the pieces with the array overload and rejoins them with commas.
	 * Empty input is returned unchanged.
	 */
	public static String getDBFieldsByFields(InfoView oInfoView,
			String sFields, boolean bWithTableName) {
		if(!CMyString.isEmpty(sFields)){
			String[] arrFields = sFields.split(",");
			return CMyString.join(getDBFieldsByFields(oInfoView, arrFields, bWithTableName), ",");
		}
		return sFields;
	}
	
	/**
	 * Keeps input order. Default form fields keep their name, prefixed with the table when
	 * bWithTableName is set. System fields are never prefixed, and names that are not form fields
	 * pass through unchanged. Form fields are renamed by the old or new rule and kept only if the
	 * database reports that column on the form's table, so the result can be shorter than the
	 * input. Any WCMException makes the whole call return null.
	 */
	public static String[] getDBFieldsByFields(InfoView oInfoView,
			String[] arrFields, boolean bWithTableName) {
		String sDBTableName = oInfoView.getTrueTableName();
		if(arrFields == null || arrFields.length <= 0){
			return arrFields;
		}
		ArrayList<String> lstDBFields = new ArrayList<String>();
		try {
			oInfoView.allFields();
			for (int i = 0; i < arrFields.length; i++) {
				String sFieldName = arrFields[i];
				if(InfoViewHelper.isInfoViewDefaultField(sFieldName)){
					String sTempName = sFieldName;
					if(bWithTableName){
						sTempName = sDBTableName + "." + sFieldName;
					}
					lstDBFields.add(sTempName);
					continue;
				}
				if(InfoViewHelper.isSystemField(sFieldName)){
					lstDBFields.add(sFieldName);
					continue;
				}
				
				// A path such as "/ns:a/b" is reduced to "a_b" before the lookup.
				InfoViewField oIVField = oInfoView.getField(InfoViewHelper.infoPathToFieldName(sFieldName));
				if(oIVField != null){
					// Forms whose ID is below the threshold use the ID-based column name; the rest
					// use the first-letter form of the field description. With a threshold of 100,
					// a field of form 50 uses makeTrueFieldName and a field of form 120 uses its
					// description. Unset or bad config gives -1, so any ID of -1 or more takes the
					// description rule.
					int ruleORder = InfoViewHelper.getNewRuleFromInfoViewId();
					String sDataBaseField = null;
					if(oIVField.getInfoViewID() < ruleORder){
						//老规则
						sDataBaseField = InfoViewConstants.makeTrueFieldName(oIVField.getId());
					}else{
						//新规则
						sDataBaseField = LetterConvertor.convertToFirstLetter(oIVField.getDesc());
					}
					Object oDBFieldInfo = DBManager.getDBManager()
												.getFieldInfo(sDBTableName, sDataBaseField);
					if(oDBFieldInfo != null){
						String sFullDataBaseField = sDataBaseField;
						if(bWithTableName){
							sFullDataBaseField = sDBTableName + "." + sDataBaseField;
						}
						lstDBFields.add( sFullDataBaseField);
					}
				}else{
					lstDBFields.add(arrFields[i]);
				}
			}
			String[] arrTarget = new String[lstDBFields.size()];
			lstDBFields.toArray(arrTarget);
			return arrTarget;
		} catch (WCMException error) {
			return null;
		}
	}
	
	/**
	 * Works from an InfoView ID alone. The table name comes from makeTrueTableName and the fields
	 * are read by loadFieldsMap, matched case-insensitively. Unlike the array version, it returns
	 * the mapped column without checking that the column exists. It returns the input when no
	 * field matches and null on a WCMException.
	 */
	public static String getDBFieldByField(int iInfoViewId, String sInfoViewField,
			boolean bWithTableName) {
		String sDBTableName = InfoViewConstants.makeTrueTableName(iInfoViewId);
		if(CMyString.isEmpty(sInfoViewField)){
			return sInfoViewField;
		}
		if(InfoViewHelper.isInfoViewDefaultField(sInfoViewField)){
			String sTempName = sInfoViewField;
			if(bWithTableName){
				sTempName = sDBTableName + "." + sInfoViewField;
			}
			return sTempName;
		}
		if(InfoViewHelper.isSystemField(sInfoViewField)){
			return sInfoViewField;
		}
		try {
			Map mapFields = InfoViewHelper.loadFieldsMap(iInfoViewId);
			
			String sMayBeRegista = sInfoViewField;
			String sFieldName = InfoViewHelper.infoPathToFieldName(sInfoViewField);
			InfoViewField oIVField = (InfoViewField) mapFields.get(sFieldName.toLowerCase());
			
			if(oIVField == null){
				return sMayBeRegista;
			}
			
			int ruleORder = InfoViewHelper.getNewRuleFromInfoViewId();
			String sDataBaseField = null;
			if(oIVField.getInfoViewID() < ruleORder){
				//老规则
				sDataBaseField = InfoViewConstants.makeTrueFieldName(oIVField.getId());
			}else{
				//新规则
				sDataBaseField = LetterConvertor.convertToFirstLetter(oIVField.getDesc());
			}
			String sFullDataBaseField = sDataBaseField;
			if(bWithTableName){
				sFullDataBaseField = sDBTableName + "." + sDataBaseField;
			}
			return sFullDataBaseField;
		} catch (WCMException error) {
			return null;
		}
	}
	
	/**
	 * Splits on "/" and skips empty segments, so leading or doubled slashes don't matter. It
	 * strips everything up to the last colon in each segment and joins with "_", so "/ns:a/b:c"
	 * gives "a_c" and "x:y:z" gives "z".
	 */
	public static String infoPathToFieldName(String sInfoPath){
		String[] arrInfos = sInfoPath.split("/");
		ArrayList<String> lstFieldNames = new ArrayList<String>();
		for (int i = 0; i < arrInfos.length; i++) {
			if(!CMyString.isEmpty(arrInfos[i])){
				lstFieldNames.add((arrInfos[i].replaceAll("[^:]*:", "")));
			}
		}
		return CMyString.join(lstFieldNames, "_");
	}
	
	/**
	 * Keys are lower-cased names, so of two names that differ only in case, the later one stays in
	 * the map. Load failures are rethrown with a localized message and the cause attached.
	 */
	private static Map loadFieldsMap(int iInfoViewId) throws WCMException {
		Map mapFields = new HashMap();
		WCMFilter oIVFilter = new WCMFilter("", "INFOVIEWID=" + iInfoViewId, "");
		try {
			InfoViewFields oIVFields = new InfoViewFields(ContextHelper.getLoginUser());
			oIVFields.open(oIVFilter);
			for (int i = 0; i < oIVFields.size(); i++) {
				InfoViewField oIVField = (InfoViewField) oIVFields.getAt(i);
				mapFields.put(oIVField.getName().toLowerCase(), oIVField);
			}
			return mapFields;
		} catch(WCMException err){
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label1",
							"获取自定义表单的数据项集合出错"), err);
		}
	}

	/**
	 * Case-insensitive match; a null name never matches, so it gives false here and in
	 * isInfoViewDefaultField.
	 */
	public static boolean isSystemField(String sName) {
		for (int i = 0; i < InfoViewConstants.SYSTEM_FIELD_NAMES.length; i++) {
			if(InfoViewConstants.SYSTEM_FIELD_NAMES[i].equalsIgnoreCase(sName)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isInfoViewDefaultField(String sName) {
		for (int i = 0; i < InfoViewConstants.DEFAULT_FIELDS.getDataTypesCount(); i++) {
			if(InfoViewConstants.DEFAULT_FIELDS.getDataTypeAt(i).getKey().equalsIgnoreCase(sName)){
				return true;
			}
		}
		return false;
	}
	
	private static InfoViewEmployMgr m_oIVEmployMgr = null;
	
	/**
	 * Created on the first call through DreamFactory under the ID "InfoViewEmployMgr", then
	 * reused.
	 */
	public static InfoViewEmployMgr getInfoViewEmployMgr() {
		if(m_oIVEmployMgr == null){
			m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr");
		}
		return m_oIVEmployMgr;
	}

	/**
	 *        @param oChannel
	 *            栏目信息对象
	 *        @return 获取栏目对应的InfoView对象， 如果栏目不是表单栏目， 返回null
	 */
	public static com.calbedor.components.infoview.persistent.InfoView getInfoView(Channel oChannel)
			throws WCMException {
		// Channels of any type other than 13 return null without asking the manager. Otherwise the
		// first employed form is returned, and a null or empty list also gives null.
		if (oChannel.getType() != 13) {
			return null;
		}
		List lstInfoView = getInfoViewEmployMgr().getEmployedInfoViews(oChannel);
		if(lstInfoView != null && lstInfoView.size() > 0){
			return (com.calbedor.components.infoview.persistent.InfoView) lstInfoView.get(0);
		}
		return null;
	}

	/**
	 * Index 0 collects WCMDOCUMENT or WCMCHNLDOC columns and index 1 the form table's columns,
	 * each comma-joined. A name already prefixed with the table name (compared in upper case) goes
	 * to index 1 without a lookup. Other names are tried against the form table, then WCMDOCUMENT,
	 * then WCMCHNLDOC, and names found in none are dropped. Both entries are "" when nothing
	 * matches.
	 */
	public static String[] splitSelectFields(String sOutlineDBFields, String sInfoviewTableName) throws WCMException {
		logger.debug("sOutlineDBFields:" + sOutlineDBFields);
		String[] arrSelectFields = new String[]{"", ""};
		sInfoviewTableName = sInfoviewTableName.toUpperCase();
		if (!CMyString.isEmpty(sOutlineDBFields)) {
			String[] arrFields = sOutlineDBFields.split(",");

			DBManager oDBManager = DBManager.getDBManager();

			for (int i = 0; i < arrFields.length; i++) {
				String fieldName = arrFields[i].trim();
				if(CMyString.isEmpty(fieldName)){
					continue;
				}
				// 过滤默认字段
				if (fieldName.startsWith("_")) {
					continue;
				}
				logger.debug(sInfoviewTableName + ".FieldName[" + i + "]:" + fieldName);
				boolean bIfinfoviewField = fieldName.toUpperCase().startsWith(sInfoviewTableName + ".");
				if(!bIfinfoviewField){
					Object oDBFieldInfo = oDBManager.getFieldInfo(sInfoviewTableName, fieldName);
					if(oDBFieldInfo != null){
						bIfinfoviewField = true;
					}
				}
				if(bIfinfoviewField){
					// The comma is added only once the entry is non-empty, so "a" then "b" builds
					// "a,b" with no leading comma.
					if(!CMyString.isEmpty(arrSelectFields[1])){
						arrSelectFields[1] += ',';
					}
					arrSelectFields[1] += fieldName;
				}else{
					Object oDocFieldInfo = oDBManager.getFieldInfo("WCMDOCUMENT", fieldName);
					if(oDocFieldInfo != null){
						if(!CMyString.isEmpty(arrSelectFields[0])){
							arrSelectFields[0] += ',';
						}
						arrSelectFields[0] += fieldName;
					} else {
						oDocFieldInfo = oDBManager.getFieldInfo("WCMCHNLDOC", fieldName);
						if(oDocFieldInfo != null){
							if(!CMyString.isEmpty(arrSelectFields[0])){
								arrSelectFields[0] += ',';
							}
							arrSelectFields[0] += fieldName;
						}
					}
				}
			}
		}
		return arrSelectFields;
	}

	/**
	 * Returns null when the ID or name is empty or no form data is given; the value and the parent
	 * flag are not checked. A WCMException from any getter or setter is logged and also yields
	 * null.
	 */
	public static ComplexFieldData makeComplexFieldData(
			String sFieldId, String sFieldName, String sFieldValue, String sParentFlag,	InfoViewData oInfoViewData) {
		if(CMyString.isEmpty(sFieldId) || CMyString.isEmpty(sFieldName) || oInfoViewData == null){
			return null;
		}
		ComplexFieldData oComplexFieldData = new ComplexFieldData();
		try {
			oComplexFieldData.setFieldId(sFieldId);
			oComplexFieldData.setFieldName(sFieldName);
			oComplexFieldData.setFieldValue(sFieldValue);
			oComplexFieldData.setParentFlag(sParentFlag);
			oComplexFieldData.setInfoviewId(oInfoViewData.getInfoViewId());
			oComplexFieldData.setInfoviewDataId(oInfoViewData.getId());
			oComplexFieldData.setDocumentId(oInfoViewData.getDocumentId());
			oComplexFieldData.setPostTime(oInfoViewData.getCrTime());
			return oComplexFieldData;
		} catch (WCMException error) {
			logger.warn(I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label2",
							"由于以下原因导致创建[ComplexFieldData]对象失败：") + error.getMessage());
		}
		return null;
	}

	public static void restoreComplexFields(List lstComplexDatas, int iInfoviewDataId, int iDocumentId) throws WCMException {
		buildComplexFields(lstComplexDatas, iInfoviewDataId, iDocumentId, true);
	}

	public static void buildComplexFields(List lstComplexDatas, int iInfoviewDataId, int iDocumentId) throws WCMException {
		buildComplexFields(lstComplexDatas, iInfoviewDataId, iDocumentId, false);
	}

	/**
	 * Nonpositive data IDs do nothing. In restore mode, all stored rows for the data ID are
	 * deleted first, even when the list is empty, and each item keeps its own data and document
	 * IDs. Otherwise each item is stamped with the given IDs. Null items are skipped.
	 */
	public static void buildComplexFields(List lstComplexDatas, int iInfoviewDataId, int iDocumentId, boolean bRestoreChildInfos)
			throws WCMException {
		if(iInfoviewDataId <= 0){
			return;
		}
		if(bRestoreChildInfos){
			clearComplexFieldDatas(iInfoviewDataId);
		}
		if(lstComplexDatas == null || lstComplexDatas.isEmpty()){
			return;
		}
		String sPreParentFlag = null;
		int iOrderId = 0;
		for (int i = 0; i < lstComplexDatas.size(); i++) {
			ComplexFieldData oComplexFieldData = (ComplexFieldData) lstComplexDatas.get(i);
			if(oComplexFieldData == null){
				continue;
			}
			if(!bRestoreChildInfos){
				oComplexFieldData.setInfoviewDataId(iInfoviewDataId);
				oComplexFieldData.setDocumentId(iDocumentId);
			}
			// Order numbers start at 1 and rise whenever the parent flag differs from the previous
			// item's. Flags A, A, B, A give orders 1, 1, 2, 3, so items must be adjacent to share
			// a number.
			String sParentFlag = CMyString.showEmpty(oComplexFieldData.getParentFlag());
			if(!sParentFlag.equals(sPreParentFlag)){
				iOrderId++;
				sPreParentFlag = sParentFlag;
			}
			oComplexFieldData.setFieldOrder(iOrderId);
			oComplexFieldData.save(getLoginUser());
		}
	}

	public static void clearComplexFieldDatas(int iInfoviewDataId) throws WCMException {
		if(iInfoviewDataId <= 0){
			return;
		}
		String sSql = "delete from XWCMCOMPLEXFIELDDATA" + 
						" where InfoviewDataId=" + iInfoviewDataId;
		DBManager.getDBManager().sqlExecuteUpdate(sSql);
	}

	private static User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 获得新规则起始的启的ID
	 */
	private static int getNewRuleFromInfoViewId() throws WCMException {
		String sId = null;
		// 保持常量的预定义值
		final String defaultValue = "-1";
		sId = ConfigServer.getServer().getSysConfigValue("NEWRULE_FROM_INFOVIEWID", defaultValue);
		try{
			return Integer.parseInt(sId);
		}catch(NumberFormatException e){
			logger.error(I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label3",
					"新规则起始的ID配置错误![") + sId + "]", e);
			return Integer.parseInt(defaultValue);
		}
	}
}
