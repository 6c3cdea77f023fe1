/*
 * Builds the XML that form data queries return and answers related lookups. A result is a UTF-8
 * dom4j document with a dataset root. Callers add to it a dataheader of field name and desc
 * attributes, then one dataitem per row whose children are named after the fields and hold CDATA
 * values; testCase1 shows the sequence. Column lists come from the request, from the form's
 * outline fields or from a default list, and getFieldDisplay turns names into display labels.
 * getDocumentStatus and getStatusName read a document's status from the database and name it.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * 这是查询所依赖的一些方法的集合.
 */
public class InfoViewQueryHelper {
	/**
	 * Creation time column, listed among the default outline fields.
	 */
	private static final String DEFAULT_TIMERANGE_FIELD = "CRTIME";
	protected static Logger logger = Logger
			.getLogger(InfoViewQueryHelper.class);

	/**
	 * FlowOperationMark.
	 */
	private static final String FIELD_OPERATIONMARK = "FLOWOPERATIONMARK";
	/**
	 * Both are created on first use and then shared by every later call.
	 */
	private static HashMap m_oSystemFieldMap = null;
	private static DocumentFactory m_oDocFactory = null;

	private static DocumentFactory getDocumentFactory() {
		if (m_oDocFactory == null) {
			m_oDocFactory = new DocumentFactory();
		}
		return m_oDocFactory;
	}

	/**
	 * 默认的列表显示字段
	 */
	private static String[] m_aDefaultOutlineFields = new String[] { "FLOWOPERATIONMARK",
			"_DOCID", "DOCTITLE", DEFAULT_TIMERANGE_FIELD, 
			"DOCSTATUS", "ARCHIVESERIAL", 
			"POSTUSER","POSITIONCODE","POSTUSER",
			"DOCPUBTIME","DOCPUBURL"};

	/**
	 * 维护了一个map,gets a system field map.
	 * 
	 * @return 系统字段及字段显示名称映射
	 */
	private static HashMap getSystemFieldMap() {
		// The map is filled once, on the first call, and reused after that; each label comes from
		// I18NMessage under its own key.
		if (m_oSystemFieldMap == null) {
			m_oSystemFieldMap = new HashMap();

			m_oSystemFieldMap.put("_EDIT", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label1","编辑"));
			m_oSystemFieldMap.put("_PREVIEW", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label2","预览"));
			m_oSystemFieldMap.put("_DOCSTATUS", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label3","文档状态"));
			m_oSystemFieldMap.put("_DOCID", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label4","文档编号"));

			m_oSystemFieldMap.put("INFOVIEWID", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label5","表单编号"));
			m_oSystemFieldMap.put("DOCTITLE",I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label6","文档标题"));
			m_oSystemFieldMap.put("CRTIME",I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label7","创建时间"));
			m_oSystemFieldMap.put("CRUSER", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label8","发稿人"));
			m_oSystemFieldMap
					.put("POSTUSER",I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label9","发稿人(外网)"));
			m_oSystemFieldMap.put("ARCHIVESERIAL",I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label10","存档编号"));
			m_oSystemFieldMap.put("POSITIONCODE", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label11","查询编号"));

			m_oSystemFieldMap.put("FLOWOPERATIONMARK", I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label12","状态"));
			m_oSystemFieldMap.put("DOCPUBTIME",I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label13","发布时间"));
			m_oSystemFieldMap.put("DOCPUBURL",I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label14","发布地址"));
			
		}
		return m_oSystemFieldMap;
	}

	/**
	 * 取字段的显示名称：带":"的取其后的部分，否则先判断是否是系统字段，如果都不是则返回名称本身
	 * 
	 * @param aFields
	 *            字段名称
	 * @return 字段显示名称
	 */
	public static String[] getFieldDisplay(String[] aFields) {
		String[] displays = new String[aFields.length];
		for (int i = 0; i < aFields.length; i++) {
			String column = aFields[i];
			// Only a colon after the first character counts. "TITLE:Title" shows "Title" and
			// "a:b:c" shows "c", while ":X" (idx 0) goes on to the map lookup as a whole.
			int idx = column.lastIndexOf(':');
			if (idx > 0) {
				displays[i] = column.substring(idx + 1);
			} else {
				// A name with no label here, e.g. "AGE", shows as itself, while "CRTIME" shows the
				// localized creation-time label.
				String display = (String) getSystemFieldMap().get(column);
				if (display == null)
					display = column;
				displays[i] = display;
			}
		}
		return displays;
	}

	/**
	 * Gets boolean value.
	 * 
	 * @param sValue
	 *            a boolean string value.
	 * @param defValue
	 *            default value.
	 * @return 字符串为true则返回true,为false则返回false,否则返回默认值.
	 */
	private static boolean getBooleanValue(String sValue, boolean defValue) {
		// Empty input keeps the default. Otherwise the trimmed, lower-cased text decides, so "
		// TRUE " gives true and "False" gives false.
		boolean selValue = defValue;
		if (!CMyString.isEmpty(sValue)) {
			sValue = sValue.trim().toLowerCase();
			if ("true".equals(sValue)) {
				selValue = true;
			} else if ("false".equals(sValue)) {
				selValue = false;
			} else {
				// Any other text, numeric like "1" or not, keeps the default.
				try {
					Integer.parseInt(sValue);
				} catch (NumberFormatException nfex) {
				}
			}
		}
		return selValue;
	}

	/**
	 * 根据文档idGets status value.
	 * 
	 * @param docId
	 *            docId
	 * @return int
	 * @throws WCMException
	 */
	public static int getDocumentStatus(String docId)
			throws WCMException {
		// The id string is parsed only to get an int bind parameter, so a non-numeric docId throws
		// NumberFormatException. The variable is then reused for the queried status: "13" binds 13
		// and returns that document's DocStatus.
		int docStatus = Integer.parseInt(docId);
		DBManager dbManager = DBManager.getDBManager();
		// Only the row with Modal=1 is read.
		docStatus = dbManager.sqlExecuteIntQuery(
				"select DocStatus from WCMChnlDoc " + "where DocId=? and Modal=1",
				new int[] { docStatus });
		return docStatus;
	}

	public static String getStatusName(int ndocStatus) throws WCMException {
		String sDocStatusDesc = null;
		// Negative codes are looked up by their absolute value, so -10 and 10 give the same name.
		if(ndocStatus<0)
			ndocStatus = -ndocStatus;
		Status status = Status.findById(ndocStatus);
		// An id with no Status record yields the localized unknown label instead of null.
		if(status == null)
			sDocStatusDesc = I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label15","未知");
		else
			sDocStatusDesc = status.getDisp();
		return sDocStatusDesc;
	}

	private static String[] getFieldNames(MethodContext ctx)
			throws WCMException {
		// A missing InfoviewId parameter falls back to 0, and a form that is not found gives null,
		// which skips the outline-field step.
		InfoView formV = InfoView.findById(ctx.getValue(
				"InfoviewId", 0));
		String fieldBuf = ctx.getValue("SelectFields");
		// Precedence is an explicit SelectFields value first, then the form's outline fields, then
		// the default list.
		if (CMyString.isEmpty(fieldBuf) && (formV != null)) {
			fieldBuf = formV.getOutlineFields();
		}
		String strBuf = CMyString.showNull(fieldBuf);
		String[] aFieldNames = null;
		if (CMyString.isEmpty(strBuf)) {
			// The shared static array itself is returned, so a caller that changes an element
			// changes the default for every later call.
			aFieldNames = m_aDefaultOutlineFields;
		} else {
			// The comma list is not trimmed, so "A, B" yields "A" and " B".
			aFieldNames = strBuf.split(",");
		}
		return aFieldNames;
	}

	/**
	 * Creates a dataitem. <dataitem> <fieldname>content</fieldname> ... </dataitem>
	 * 
	 * @param aFieldNames
	 *            field names
	 * @param dataRow
	 *            row data
	 * @return Element
	 */
	static Element createDataItem(String[] aFieldNames, HashMap dataRow) {
		DocumentFactory df = getDocumentFactory();
		// Each field becomes a child element named after it, so field names must be usable as XML
		// element names.
		Element dataItem = df.createElement("dataitem");
		// Add custom fields.
		for (int i = 0; i < aFieldNames.length; i++) {
			String fieldName = aFieldNames[i];
			Element column = df.createElement(fieldName);
			dataItem.add(column);
			String fieldValue = (String) dataRow.get(fieldName);
			// A field absent from the row still gets an element, holding empty CDATA, so every
			// item has the same children in field order.
			if (fieldValue == null) {
				fieldValue = "";
			}
			column.add(df.createCDATA(fieldValue));
		}
		// DOCEDITURL is appended after the listed fields whenever the row has it, whether or not
		// it is in aFieldNames; if it is also listed, it appears twice.
		Object oFieldValue = dataRow.get("DOCEDITURL");
		if (oFieldValue != null) {
			Element column = df.createElement("DOCEDITURL");
			dataItem.add(column);
			column.add(df.createCDATA((String) dataRow.get("DOCEDITURL")));
		}
		return dataItem;
	}

	/**
	 * Creates a dataset document. <?xml version="1.0" encoding="utf-8"?>
	 * <dataset />
	 */
	static Document createDataSetDocument() {
		DocumentFactory df = getDocumentFactory();
		// Only the empty dataset root is created here; the caller appends the header and the
		// items.
		Document document = df.createDocument("UTF-8");
		Element dataSet = df.createElement("dataset");
		document.setRootElement(dataSet);
		return document;
	}

	private static Element createHeaderItem(String field, String desc) {
		DocumentFactory df = getDocumentFactory();
		Element column = df.createElement("field");
		// Produces a field element with both values as attributes, name and desc.
		column.add(df.createAttribute(column, "name", field));
		column.add(df.createAttribute(column, "desc", desc));
		return column;
	}

	/**
	 * Creates a data header. <dataheader> <field name="" desc="" />
	 * </dataheader>
	 */
	static Element createDataHeader(String aFields[], String aDesc[]) {
		DocumentFactory df = getDocumentFactory();
		Element header = df.createElement("dataheader");
		// aDesc is indexed in step with aFields, so it must be at least as long. getFieldDisplay
		// output fits, since it holds one label per field.
		for (int i = 0; i < aFields.length; i++) {
			String field = aFields[i];
			String desc = aDesc[i];
			header.add(createHeaderItem(field, desc));
		}
		return header;
	}

	/**
	 * 构造一个示例数据集并输出到控制台
	 */
	public static void testCase1() {
		Document document = createDataSetDocument();
		Element dataSet = document.getRootElement();
		String[] basicFields = new String[] { "field1", "field2", "field3" };
		String[] basicDesc = new String[] { I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label16","姓名"), I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label17","年龄"),
				I18NMessage.get(InfoViewQueryHelper.class,"InfoViewQueryHelper.label18","性别") };
		dataSet.add(createDataHeader(basicFields, basicDesc));
		// One map is reused for every row; this works because createDataItem copies each value
		// into its elements before the map is cleared.
		HashMap dataRow = new HashMap();
		dataRow.put("field1", "tester1");
		dataRow.put("field2", "24");
		dataRow.put("field3", "1");
		dataSet.add(createDataItem(basicFields, dataRow));
		dataRow.clear();
		// This row has no field3 and the next has no field2, so those columns come out as empty
		// CDATA.
		dataRow.put("field1", "tester2");
		dataRow.put("field2", "25");
		dataSet.add(createDataItem(basicFields, dataRow));
		dataRow.clear();
		dataRow.put("field1", "tester3");
		dataRow.put("field3", "1");
		dataSet.add(createDataItem(basicFields, dataRow));

		dataRow.clear();
		dataRow.put("field1", "tester4");
		dataRow.put("field2", "27");
		dataRow.put("field3", "1");
		dataSet.add(createDataItem(basicFields, dataRow));
		System.out.println(document.asXML());
		// The content is cleared after printing, leaving an empty document.
		document.clearContent();
	}

	/**
	 * main
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String args[]) {
		// Runs the sample, printing the dataset XML to standard output.
		testCase1();
	}
}
