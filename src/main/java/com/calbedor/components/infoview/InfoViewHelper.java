/*
 * Static helpers for custom forms, with four groups of work. The first loads, parses and writes
 * form definitions as UTF-8 XML through dom4j. The second turns nested List/Map/String data into
 * JSON text by mutual recursion. The third maps InfoPath field paths to real table column names
 * and sorts selected fields into document and form groups. The fourth builds complex-field rows,
 * numbers them and saves them. In field mapping, default and system fields pass through unchanged.
 * Other paths are reduced by infoPathToFieldName, matched against the form's fields, and then
 * named either by field id or by first letters, depending on the NEWRULE_FROM_INFOVIEWID setting
 * read by getNewRuleFromInfoViewId.
 */
package com.calbedor.components.infoview;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.db.InfoViewDataType;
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
import com.calbedor.infra.util.store.FileService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 *  描述：自定义表单内容的辅助类。（Helper Class）
 *
 */
public class InfoViewHelper {
	/**
	 * 系统记录对应的日志记录器对象
	 */
	private static Logger logger = Logger.getLogger(InfoViewHelper.class);
	 
	/**
	 *  描述：构造方法，被设计为私有的。
	 * 
	 */
	private InfoViewHelper() {
	}

	/**
	 *  描述：从文件中载入，构造成一个DOM4J的Document对象!
	 *  
	 *  <br> 参数：sFilePath - 具体文件的路径地址（绝对物理路径）!
	 *  
	 *  <br> 返回：返回生成的DOM4J Document对象!
	 *  
	 *  <br> 修改：无
	 *  
	 * @param sFilePath - 具体文件的路径地址（绝对物理路径）!
	 * @return -返回生成的DOM4J Document对象!
	 * @throws WCMException - 在操作过程中抛出的异常!
	 */
	public static Document buildDOM4JDocument(String sFilePath)
			throws WCMException {
		// The exception is held until after finally has closed the reader, and only the message is
		// kept, not the cause.
		WCMException _ex_ = null;
		Document document = null;
		InputStreamReader reader = null;

		try {
			// The stream is decoded as UTF-8 by the reader, so the encoding named in the XML
			// prolog is not used to read the bytes.
			InputStream fis = (new FileService(sFilePath)).getInputStream();
			reader = new InputStreamReader(fis, "utf-8");

			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(reader);

		} catch (Exception e) {
			_ex_ = new WCMException(e.getMessage());

		} finally {
			if (reader != null) {
				try {
					// Closing the reader also closes the underlying file stream, and a failure to
					// close is ignored.
					reader.close();
				} catch (Exception ex) {
				}
			}
		}

		if (_ex_ != null) {
			throw _ex_;
		}

		return document;
	}

	/**
	 *  描述：利用传入的XML文本内容，将其解析为一个DOM4J的Document对象!
	 * 
	 *  <br> 参数：sXmlContent - Xml文本内容对应的字符串!
	 *  
	 *  <br> 返回：解析后的DOM4J Document对象!
	 *  
	 * @param sXmlContent - Xml文本内容对应的字符串!
	 * @return - 解析后的DOM4J Document对象!
	 */
	public static Document parseToDocument(String sXmlContent)
			throws WCMException {
		// A null input returns null without throwing. An empty string still goes to the parser,
		// whose failure is rethrown as WCMException.
		if (sXmlContent == null)
			return null;

		WCMException _ex_ = null;
		Document document = null;
		InputStreamReader reader = null;

		ByteArrayInputStream bis = null;

		try {
			// The text goes through UTF-8 bytes and back, which gives the SAX reader a stream
			// while keeping the characters as they were.
			bis = new ByteArrayInputStream(sXmlContent.getBytes("utf-8"));
			reader = new InputStreamReader(bis, "utf-8");

			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(reader);

		} catch (Exception e) {
			_ex_ = new WCMException(e.getMessage());

		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}

		if (_ex_ != null) {
			throw _ex_;
		}

		return document;
	}

	/**
	 *  描述：新创建或者修改的文件回写，供新创建/修改自定义表单插入/修改数据库记录前，都会调用!
	 *  
	 *  <br> 参数：document - DOM4J Document对象!
	 *  
	 *  <br> 参数：sFilePath - 具体文件的路径地址（绝对物理路径）!
	 *  
	 * @param document - DOM4J Document对象!
	 * @param sFilePath - 具体文件的路径地址（绝对物理路径）!
	 * @throws WCMException - 在操作过程中抛出的异常!
	 */
	public static void writeDOM4JDocument(Document document, String sFilePath)
			throws WCMException {
		OutputStream fos = null;

		try {
			fos = (new FileService(sFilePath)).getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(fos, "utf-8");
			XMLWriter xmlWriter = new XMLWriter(writer);
			xmlWriter.write(document);
			// Closing the XMLWriter flushes the buffered output. The finally block then closes the
			// file stream again and ignores any error from that.
			xmlWriter.close();

		} catch (Exception e) {
			throw new WCMException(e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 *  描述：提供InfoViewUISupport中用来生成自定义表单相关内容的JSon字符串。解析得到一个字符串的数组集合!
	 *  
	 * @param lstData - List集合对象!
	 * @return JSon
	 */
	@SuppressWarnings("unchecked")
	private static StringBuffer parseList2Json(List lstData) {
		// Each element goes through parse2Json and elements are joined with commas and newlines.
		// For example, a list holding "a" and a map {k=v} gives [, "a", {, "k":"v", }, ] across
		// lines. An empty list gives "[" then an empty line then "]".
		StringBuffer sbJsonResult = new StringBuffer();

		sbJsonResult.append("[\n");
		boolean bFirst = true;
		for (Iterator iter = lstData.iterator(); iter.hasNext();) {
			Object dataItem = iter.next();

			if (!bFirst)
				sbJsonResult.append(",\n");

			bFirst = false;
			sbJsonResult.append(parse2Json(dataItem));
		}
		sbJsonResult.append("\n]");

		return sbJsonResult;
	}

	/**
	 *  描述：通用方法，对数据对象+（List/Map）进行解析，而成为JSON字符串!
	 *  
	 *  <br> 参数：object - Object对象!
	 *  
	 * @param object - Object对象!
	 * @return JSON
	 */
	@SuppressWarnings("unchecked")
	public static StringBuffer parse2Json(Object object) {
		// Anything that is not a List, Map or String is written through toString() as a quoted
		// string, so the number 5 becomes "5" in quotes. A null element or value reaches
		// object.toString() and throws NullPointerException.
		if (object instanceof List)
			return parseList2Json((List)object);
		else if (object instanceof Map)
			return parseMap2Json((Map)object);
		else if (object instanceof String)
			return parseString2Json((String) object);

		return parseString2Json(object.toString());
	}

	/**
	 *  描述：简单的字符串值，供parseMap2Json/parseList2Json等函数中调用!
	 *  
	 *  <br> 参数：strData - 字符串!
	 *  
	 * @param strData - 字符串!
	 * @return JSON
	 */
	private static StringBuffer parseString2Json(String strData) {
		StringBuffer sbJsonResult = new StringBuffer();

		sbJsonResult.append("\"");
		// Each value goes through CMyString.filterForJs before it is quoted.
		sbJsonResult.append(CMyString.filterForJs(strData));
		sbJsonResult.append("\"");

		return sbJsonResult;
	}

	/**
	 *  描述：提供InfoViewUISupport中用来生成自定义表单相关内容的JSon字符串。解析得到一个字符串的数组集合!
	 *  
	 *  <br> 参数：mapData - Map集合对象!
	 *  
	 * @param mapData - Map集合对象!
	 * @return JSON
	 */
	@SuppressWarnings("unchecked")
	private static StringBuffer parseMap2Json(Map mapData) {
		StringBuffer sbJsonResult = new StringBuffer();

		sbJsonResult.append("{\n");
		boolean bFirst = true;
		// Keys follow the map's own iteration order and are turned to strings with toString()
		// before filterForJs.
		for (Iterator iter = mapData.keySet().iterator(); iter.hasNext();) {
			Object oKey = iter.next();
			String sKey = oKey.toString();

			if (!bFirst)
				sbJsonResult.append(",\n");

			bFirst = false;
			sbJsonResult.append("\"");
			sbJsonResult.append(CMyString.filterForJs(sKey));
			sbJsonResult.append("\":");
			sbJsonResult.append(parse2Json(mapData.get(oKey)));
		}
		sbJsonResult.append("\n}");

		return sbJsonResult;
	}

	/**
	 *  描述：基于自定义表单的定义，将查询的字段还原为相应数据库记录可操作的字段名!
	 *  
	 *  <br> 参数：oInfoView - 自定义表单对象!
	 *  
	 *  <br> 参数：sInfoPathFields - InfoPath方式界面获取的字段名（逗号分隔）!
	 *  
	 *  <br> 参数：bAppendTable - 是否在字段名前加上实表名称作为前缀!
	 *  
	 *  <br> 返回：还原为实表操作字段名（供InfoView查询语句）![逗号分隔]
	 *  
	 * @param oInfoView - 自定义表单对象!
	 * @param sInfoPathFields - InfoPath方式界面获取的字段名（逗号分隔）!
	 * @param bAppendTable - 是否在字段名前加上实表名称作为前缀!
	 * @return -还原为实表操作字段名（供InfoView查询语句）![逗号分隔]
	 */
	public static String getDBFieldsByFields(InfoView oInfoView,
			String sInfoPathFields, boolean bAppendTable) {
		// 为空时原样返回
		if (!CMyString.isEmpty(sInfoPathFields)) {
			// Parts are split on commas without trimming, so " title" keeps its leading space and
			// will not match a field.
			String[] arrInfoPathFields = sInfoPathFields.split(",");
			String[] arrResult = getDBFieldsByFields(oInfoView,
					arrInfoPathFields, bAppendTable);

			return CMyString.join(arrResult, ",");
		}

		// Null or empty input is returned unchanged.
		return sInfoPathFields;
	}

	/**
	 *  描述：基于自定义表单的定义，将查询的字段还原为相应数据库记录可操作的字段名!
	 *  
	 *  <br> 参数：oInfoView - 自定义表单对象!
	 *  
	 *  <br> 参数：arrInfoPathFields - InfoPath方式界面获取的字段名数组形式!
	 *  
	 *  <br> 参数：bAppendTable - 是否在字段名前加上实表名称作为前缀!
	 *  
	 *  <br> 返回：还原为实表操作字段名（供InfoView查询语句）![数组形式]，出错时返回null
	 *  
	 * @param oInfoView - 自定义表单对象!
	 * @param arrInfoPathFields - InfoPath方式界面获取的字段名数组形式!
	 * @param bAppendTable - 是否在字段名前加上实表名称作为前缀!
	 * @return - 还原为实表操作字段名（供InfoView查询语句）![数组形式]
	 */
	public static String[] getDBFieldsByFields(InfoView oInfoView,
			String[] arrInfoPathFields, boolean bAppendTable) {
		// 获取自定义表单的实表名称
		String sTrueTableName = oInfoView.getTrueTableName();

		// A null or empty array is returned unchanged; it is not converted to null.
		if( arrInfoPathFields!= null && arrInfoPathFields.length > 0 ) {
			ArrayList oDBFields = new ArrayList();
			try {
				oInfoView.allFields();

				for (int i = 0; i < arrInfoPathFields.length; i++) {
					String sFieldName = arrInfoPathFields[i];

					// 如果是Infoview的默认字段，直接返回，而不进行解析
					if(isInfoViewDefaultField(sFieldName)) {
						// Default fields get the table prefix when bAppendTable is true. System
						// fields below never get the prefix.
						oDBFields.add(bAppendTable ? sTrueTableName + "." + sFieldName : sFieldName);
						continue;
					}
					
					// 系统字段无需转换
					if( isSystemField(sFieldName) ) {
						oDBFields.add(sFieldName);
						continue;
					}

					// 将InfoPath的字段名字转换成WCM中的字段名字
					sFieldName = InfoViewHelper.infoPathToFieldName(sFieldName);

					InfoViewField oField = oInfoView.getField(sFieldName);

					//此自定义表单中含有该字段
					if (oField != null) {
						String sTrueFieldName = null;
						// 起始ID之后的表单，字段才按照首字母作为字段名称
						int nFromInfoViewId = getNewRuleFromInfoViewId();
						// Forms with an id below the configured start use id-based names from
						// makeTrueFieldName. All other forms use first letters of the field name.
						// With the default of -1, no form id of 0 or more is below it, so the
						// first-letter rule applies.
						if (oField.getInfoViewID() < nFromInfoViewId) {
							sTrueFieldName = InfoViewConstants.makeTrueFieldName(oField.getId());
						} else {
							sTrueFieldName = oField.getName();
							sTrueFieldName = LetterConvertor.convertToFirstLetter(sTrueFieldName);
						}

						// A name is kept only if the real table has that column. Otherwise the
						// field is dropped silently, so the result can be shorter than the input.
						if( DBManager.getDBManager().getFieldInfo(sTrueTableName, sTrueFieldName) != null ) 
							oDBFields.add(bAppendTable ? sTrueTableName + "."
									+ sTrueFieldName : sTrueFieldName);
					} else {
						// 表单中没有的字段视为数据库字段，原样保留
						oDBFields.add(arrInfoPathFields[i]);
					}
				}

				// 将数组进行相应的转换，以便进行相应的拼装操作！
				String[] arrResult = new String[oDBFields.size()];
				oDBFields.toArray(arrResult);
				return arrResult;
				
			} catch( WCMException e ) {
				// Any lookup error makes the whole result null rather than a partial array.
				return null;
			}
		}

		return arrInfoPathFields;
	}

	/**
	 *  描述：基于自定义表单的定义，将查询的字段还原为相应数据库记录可操作的字段名!
	 *  
	 *  <br> 返回：还原为实表操作字段名（供InfoView查询语句）!
	 *  
	 * @param _nInfoViewId - 自定义表单对象的Id!
	 * @param sInfoPathField - InfoPath方式界面获取的字段名（单个情况）!
	 * @param bAppendTable - 是否在字段名前加上实表名称作为前缀!
	 * @return - 返回还原后的原义查询字段（比如从Infopath还原信息），出错时返回null!
	 */
	public static String getDBFieldByField(int _nInfoViewId, String sInfoPathField, boolean bAppendTable) {
		// 获取自定义表单的实表名称
		String sTrueTableName = InfoViewConstants.makeTrueTableName(_nInfoViewId);

		if( !CMyString.isEmpty(sInfoPathField) ) {
			if( isInfoViewDefaultField(sInfoPathField) ) return bAppendTable ? sTrueTableName + "." + sInfoPathField : sInfoPathField; 
			
			// 系统字段无需转换
			if( isSystemField(sInfoPathField) ) return sInfoPathField;

			try {
				// 将InfoPath的字段名字转换成WCM中的字段名字，再从表单的字段集合中查找
				Map oMapFields = loadFieldsMap(_nInfoViewId);
				String oldField = sInfoPathField;
				sInfoPathField = InfoViewHelper.infoPathToFieldName(sInfoPathField);
				InfoViewField oField = (InfoViewField) oMapFields.get(sInfoPathField.toLowerCase());
				
				if( oField != null ) {
					String sTrueFieldName = null;
					int nFromInfoViewId = getNewRuleFromInfoViewId();
					if( oField.getInfoViewID() < nFromInfoViewId ) {
						sTrueFieldName = InfoViewConstants.makeTrueFieldName(oField.getId());
					}else{
						sTrueFieldName = oField.getName();
						sTrueFieldName = LetterConvertor.convertToFirstLetter(sTrueFieldName);
					}
					// Unlike the array version, this path does not check that the column exists
					// before returning it.
					return bAppendTable ? sTrueTableName + "." + sTrueFieldName : sTrueFieldName;
				}else{
					// When no field matches, the original text is returned before any conversion.
					return oldField;
				}
				
			} catch (WCMException e) {
				return null;
			}
		}
		
		return sInfoPathField;
	}
	
	/**
	* 描述：将InfoPath的字段名字转换成WCM中的字段名字!
	* 按'/'拆分路径，去掉各段的命名空间前缀，再用'_'连接。
	* 
	* @param infoPathField
	* @return
	*/
	public static String infoPathToFieldName(String infoPathField) {
		// For example, "/my:document/my:block/my:down" splits with an empty first part, which is
		// skipped. The regex strips everything up to each colon, giving "document_block_down".
		String[] parts = infoPathField.split("/");
		
		ArrayList lstParts = new ArrayList();
		for(int i = 0; i < parts.length; i++) {
			// /document/block/down：解析出来的是一个空值字段！
			if( !CMyString.isEmpty(parts[i]) ){
				lstParts.add(parts[i].replaceAll("[^:]*:",""));
			}
		}
		
		return CMyString.join(lstParts, "_");
	}
	
	/**
	 * 描述：获取自定义表单的数据项集合形成的Map集合对象!
	 * 
	 * @param _nInfoViewId
	 * @return Map集合
	 * @throws WCMException
	 */
	private static Map loadFieldsMap(int _nInfoViewId) throws WCMException {
		Map oMapFields = new HashMap();
		// The id is an int joined into the condition, so the filter text holds only digits after
		// the equals sign.
		WCMFilter filter = new WCMFilter("", "INFOVIEWID=" + _nInfoViewId, "");

		try {
			InfoViewFields fields = new InfoViewFields(ContextHelper.getLoginUser());
			fields.open(filter);

			//单独一层
			for (int i = 0; i < fields.size(); i++) {
				InfoViewField field = (InfoViewField) fields.getAt(i);
				// Field names that differ only in case share one key, and the later one wins.
				oMapFields.put(field.getName().toLowerCase(), field);
			}

		} catch (WCMException e) {
			// Load errors are rewrapped as code 1100, with the original kept as the cause.
			throw new WCMException(1100, I18NMessage.get( InfoViewHelper.class, "InfoViewHelper.label1", "获取自定义表单的数据项集合出错"),e);
		}

		return oMapFields;
	}

	/**
	 *  描述：判断InfoPath的字段名是否位于系统字段中（系统字段不参与到与InfoPath字段的映射关系）!
	 *  
	 * @param fieldName - InfoPath字段名
	 * @return true表示是系统字段，false表示为扩展字段!
	 * 
	 * @see InfoViewConstants#SYSTEM_FIELD_NAMES
	 */
	public static boolean isSystemField(String fieldName) {
		// The comparison ignores case. A null name matches nothing, because equalsIgnoreCase(null)
		// returns false.
		for(int i = 0; i < InfoViewConstants.SYSTEM_FIELD_NAMES.length; i++) {
			if(InfoViewConstants.SYSTEM_FIELD_NAMES[i].equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  描述：判断InfoPath的字段名是否位于默认字段中（默认字段不参与到与InfoPath字段的映射关系）!
	 * 
	 *  
	 * @param fieldName - InfoPath字段名
	 * @return true表示是默认字段，false表示为扩展字段!
	 * 
	 * @see InfoViewConstants#DEFAULT_FIELDS
	 */
	public static boolean isInfoViewDefaultField(String fieldName) {
		// The check compares the keys of DEFAULT_FIELDS, ignoring case, in the same way as
		// isSystemField.
		for(int i = 0; i < InfoViewConstants.DEFAULT_FIELDS.getDataTypesCount(); i++) {
			InfoViewDataType fieldType = InfoViewConstants.DEFAULT_FIELDS.getDataTypeAt(i);
			String sFieldName = fieldType.getKey();
			if( sFieldName.equalsIgnoreCase(fieldName) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Created through DreamFactory on the first call and cached for all later calls.
	 */
	private static InfoViewEmployMgr m_oIVEmployMgr = null;
	public static InfoViewEmployMgr getInfoViewEmployMgr() {
		if( m_oIVEmployMgr == null ) {
			m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr");
		}

		return m_oIVEmployMgr;
	}
	
	/**
	 *  描述：获取频道所使用的第一个自定义表单，非表单频道返回null！
	 * 
	 * @param _oChannel - Channel对象
	 * @return 返回InfoView对象
	 * @throws WCMException - WCM核心引擎异常
	 * 
	 */
	public static InfoView getInfoView(Channel _oChannel) throws WCMException {
		// Only channels of type 13 are looked up. Any other channel returns null without querying.
		if( _oChannel.getType() != 13 ) return null;

		List list = getInfoViewEmployMgr().getEmployedInfoViews(_oChannel);
		// When a channel uses several forms, only the first in the returned list is used.
		if( list != null && list.size() > 0 ) return (InfoView) list.get(0);

		return null;
	}
	
	/**
	 *  描述：针对大纲发布时传入的数据字段，对其字段进行匹配，分为主体元数据与自定义表单两部分!
	 * 
	 * @param sOutlineDBFields - 数据字段，以逗号分隔!
	 * @param sTrueTableName - 对应的实表名称，以判断字段的类别!
	 * @return 拆分后的字段集合对象，首个为主体元数据，第二个为自定义表单!
	 * 
	 * @throws WCMException - WCM Exception  - 核心引擎异常类!
	 */
	public static String[] splitSelectFields(String sOutlineDBFields,
			String sTrueTableName) throws WCMException {
		// A field goes into index 1 if it starts with the table name plus a dot, ignoring case, or
		// if it is a column of that table. Otherwise it goes into index 0 only if WCMDOCUMENT or
		// WCMCHNLDOC has it, and any other field is dropped. For example, with "a, T.b, _c" and
		// table t, T.b goes into index 1, _c is skipped, and a goes into index 0 only if one of
		// those two tables has it.
		logger.debug("sOutlineDBFields:" + sOutlineDBFields);
		// 输出两个选项的结果集合，第一个元数据，第二个自定义表单
		String[] arrSelectFields = { "", "" };

		// 传入的几个字段：没有区分主体与自定义表单
		sTrueTableName = sTrueTableName.toUpperCase();
		if (!CMyString.isEmpty(sOutlineDBFields)) {
			String[] selectFields = sOutlineDBFields.split(",");
			
			DBManager dbManager = DBManager.getDBManager();
			for (int i = 0; i < selectFields.length; i++) {
				// Unlike getDBFieldsByFields, each name is trimmed here, so spaces after commas do
				// not matter.
				String sFieldName = selectFields[i].trim();

				// 忽略以字符'_'开始的字段
				if (!CMyString.isEmpty(sFieldName) && !sFieldName.startsWith("_") ) {
					logger.debug(sTrueTableName + ".FieldName[" + i + "]:" + sFieldName);
					boolean bIsInfoViewField = sFieldName.toUpperCase().startsWith(sTrueTableName + ".")
							|| dbManager.getFieldInfo(sTrueTableName, sFieldName) != null;
					if (bIsInfoViewField) {
						if (!CMyString.isEmpty(arrSelectFields[1])) arrSelectFields[1] += ',';
						arrSelectFields[1] += sFieldName;
					} else{
						// 位于文档表或频道文档关系表中的字段归入主体元数据
						if (dbManager.getFieldInfo("WCMDOCUMENT", sFieldName) != null || dbManager.getFieldInfo("WCMCHNLDOC", sFieldName) != null) {
							if (!CMyString.isEmpty(arrSelectFields[0])) arrSelectFields[0] += ',';
							arrSelectFields[0] += sFieldName;
						}
					}
				}
			}
		}

		return arrSelectFields;
	}

	/**
	 *  描述：构建ComplexFieldData，对象不允许为null，当出现null的时候返回null!
	 *  
	 *  <br> 参数：_sFieldId - 字段对应的唯一标识值!
	 *  
	 *  <br> 参数：_sFieldName - 字段的名称值!
	 *  
	 *  <br> 参数：_sVal - 字段对应的内容值!
	 *  
	 *  <br> 参数：_sParentFlag - 代表的是id(值)-在基类中对应的就是UUID!
	 *  
	 *  <br> 参数：_docData - 数据实例对象!
	 *  
	 * @param _sFieldId - 字段对应的唯一标识值!
	 * @param _sFieldName - 字段的名称值!
	 * @param _sVal - 字段对应的内容值!
	 * @param _sParentFlag - 代表的是id(值)-在基类中对应的就是UUID!
	 * @param _docData - 数据实例对象!
	 * @return 构建好的复杂数据对象!
	 */
	public static ComplexFieldData makeComplexFieldData(
			String _sFieldId,
			String _sFieldName,
			String _sVal,
			String _sParentFlag,
			InfoViewData _docData) {

		// Only the id, the name and the data object are required; _sVal and _sParentFlag may be
		// null.
		if ( CMyString.isEmpty(_sFieldId) || CMyString.isEmpty(_sFieldName) || _docData == null ) return null;
		
		ComplexFieldData result = new ComplexFieldData();
		try {
			result.setFieldId(_sFieldId);
			result.setFieldName(_sFieldName);
			result.setFieldValue(_sVal);
			result.setParentFlag(_sParentFlag);
			
			// Any WCMException from these getters or setters is logged as a warning and makes the
			// method return null.
			result.setInfoviewId(_docData.getInfoViewId());
			result.setInfoviewDataId(_docData.getId());
			result.setDocumentId(_docData.getDocumentId());
			result.setPostTime(_docData.getCrTime()); //发表时间取自定义表单数据的创建时间

		} catch (WCMException ex) {
			logger.warn( I18NMessage.get(InfoViewHelper.class, "InfoViewHelper.label2", "由于以下原因导致创建[ComplexFieldData]对象失败：") + ex.getMessage());
			return null;
		}

		return result;
	}
	
	/**
	 *  描述：恢复复杂数据，先清除已有数据再重新存储!
	 *  
	 * @param _datas - 复杂数据!
	 * @param _nInfoviewDataId - 自定义表单专用数据表的主键Id!
	 * @param _nDocumentId - 文档Id!
	 * 
	 * @throws WCMException - WCM Exception - 核心引擎对象!
	 */
	public static void restoreComplexFields(List _datas, int _nInfoviewDataId, int _nDocumentId) throws WCMException {
		buildComplexFields(_datas, _nInfoviewDataId, _nDocumentId, true);
	}

	/**
	 *  描述：将复杂数据进行处理，将其加入到数据库进行存储!
	 *  
	 * @param _datas - 复杂数据!
	 * @param _nInfoviewDataId - Infoview数据表的主键值!
	 * @param _nDocumentId - 文档主键值!
	 * 
	 * @throws WCMException - WCM Exception - 核心引擎对象!
	 */
	public static void buildComplexFields(List _datas, int _nInfoviewDataId, int _nDocumentId) throws WCMException {
		buildComplexFields(_datas, _nInfoviewDataId, _nDocumentId, false);
	}

	/**
	 *  描述：具体的实现方式，_bIsRestore为true时，表示需要进行恢复，此时不会进行相应的加工编码处理!
	 *  
	 * @param _datas - 复杂数据!
	 * @param _nInfoviewDataId - Infoview数据表的主键值!
	 * @param _nDocumentId - 文档主键值!
	 * @param _bIsRestore - 是否为恢复，true时先清除已有数据，且不再设置数据Id与文档Id！
	 * 
	 * @throws WCMException - WCM Exception - 核心引擎对象!
	 */
	public static void buildComplexFields(List _datas, int _nInfoviewDataId, int _nDocumentId, boolean _bIsRestore) throws WCMException {
		// A non-positive id does nothing at all, not even the clearing step on restore.
		if( _nInfoviewDataId <= 0 ) return;
		
		// 先将ComplexFieldData全部删除掉，然后利用最新的来进行相应的处理！
		if (_bIsRestore) clearComplexFieldDatas(_nInfoviewDataId);

		// On restore the old rows are deleted before this check, so restoring an empty or null
		// list removes every row for that data id.
		if (_datas == null || _datas.isEmpty()) return;

		ComplexFieldData data;
		String sLastParentFlag = null;
		int nFieldOrder = 0;
		for (int i = 0; i < _datas.size(); i++) {
			data = (ComplexFieldData) _datas.get(i);
			if (data == null) continue;

			// On restore each item keeps the ids already set on it, and the passed ids are used
			// only for a fresh build.
			if (!_bIsRestore) {
				data.setInfoviewDataId(_nInfoviewDataId);
				data.setDocumentId(_nDocumentId);
			}

			// 同一行是有相同的ParentFlag的，ParentFlag变化时行序号递增
			String sParentFlag = CMyString.showEmpty(data.getParentFlag());
			// Row order goes up whenever the parent flag differs from the previous item's flag.
			// For example, flags A, A, B, A give orders 1, 1, 2, 3, so a flag that repeats but is
			// not adjacent starts a new row. Null flags are passed through CMyString.showEmpty
			// before they are compared.
			if (!sParentFlag.equals(sLastParentFlag)) {
				nFieldOrder++;
				sLastParentFlag = sParentFlag;
			}
			data.setFieldOrder(nFieldOrder);
			
			// Each item is saved on its own with the login user taken from the current context.
			data.save(getLoginUser());
		}
	}

	/**
	 *  描述：清除指定自定义表单数据对应的全部复杂字段数据！
	 *  
	 * @param _nInfoviewDataId - Infoview数据表的主键值!
	 * 
	 * @throws WCMException - WCM Exception - 核心引擎对象!
	 */
	public static void clearComplexFieldDatas(int _nInfoviewDataId) throws WCMException {
		if( _nInfoviewDataId <= 0 ) return;
		
		// The id is an int, so the delete statement holds only digits after the equals sign.
		DBManager.getDBManager().sqlExecuteUpdate("delete from XWCMCOMPLEXFIELDDATA where InfoviewDataId=" + _nInfoviewDataId);
	}
	
	/**
	 *  描述：当前允许的登录用户，从登陆环境中获取!
	 *  
	 * @return model中使用的User对象!
	 */
	private static User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 *  描述：从系统参数中获取新规则起始的表单ID，此ID之后的表单字段才按照首字母作为字段名称!
	 *  
	 * @return 从系统参数中获取计算出的值，配置错误时为-1!
	 * @throws WCMException 核心引擎异常类
	 */
	private static int getNewRuleFromInfoViewId() throws WCMException {
		int nFromInfoViewId = -1;
		// An unset value defaults to "-1". A value that is not a number is logged and also gives
		// -1.
		String sConfigValue = ConfigServer.getServer().getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
		try {
			nFromInfoViewId = Integer.parseInt(sConfigValue);
		}catch(NumberFormatException e) {
			logger.error(I18NMessage.get( InfoViewHelper.class, "InfoViewHelper.label3", "新规则起始的ID配置错误![") + sConfigValue + "]", e);
			nFromInfoViewId = -1;
		}
		return nFromInfoViewId;
	}
}
