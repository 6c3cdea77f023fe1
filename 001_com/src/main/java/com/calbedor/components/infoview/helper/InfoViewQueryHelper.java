/*
 * Builds dom4j XML datasets for info view query results: a document with a "dataset" root, a
 * "dataheader" of field name/description pairs, and one "dataitem" per record whose child elements
 * hold the field values as CDATA. Output field names come from the request's SelectFields, then
 * from the info view's outline fields, then from a built-in default list. Display names come from
 * the text after a colon in the field spec or from a map of localized labels for system columns.
 * It also reads a document's status number from the database and turns it into a status name. The
 * shared document factory and label map are static and built on first use.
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

public class InfoViewQueryHelper
{
	private static final String DEFAULT_TIMERANGE_FIELD = "CRTIME";
	/**
	 * 所属类的Log对象
	 */
	protected static Logger logger = Logger.getLogger(InfoViewQueryHelper.class);

	/**
	 * Status column name; it is the first default output column and also a key in the system label
	 * map.
	 */
	private static final String FIELD_OPERATIONMARK = "FLOWOPERATIONMARK"; // 流程处理标识字段名

	/**
	 * 系统字段的显示名称
	 */
	private static HashMap<String, String> m_oSystemFieldMap = null;

	/**
	 * XML文档对象工厂类
	 */
	private static DocumentFactory m_oDocFactory = null;

	/**
	 * 获取XML文档对象工厂类
	 *
	 * @return
	 */
	private static DocumentFactory getDocumentFactory()
	{
		// Built once and then reused by every element and document this helper creates.
		if (m_oDocFactory == null)
		{
			m_oDocFactory = new DocumentFactory();
		}
		return m_oDocFactory;
	}

	/**
	 * 默认显示的字段名列表。
	 */
	private static String[] m_aDefaultOutlineFields =
	{
		FIELD_OPERATIONMARK, "_DOCID", "DOCTITLE", "CRTIME", "DOCSTATUS",
		"ARCHIVESERIAL", "POSTUSER", "POSITIONCODE", "POSTUSER", "DOCPUBTIME",
		"DOCPUBURL"
	};

	/**
	 * 获取系统字段名和显示名称的哈希表。
	 *
	 * @return系统字段名和显示名称的哈希表。
	 */
	private static HashMap<String, String> getSystemFieldMap()
	{
		//1、编辑　2、预览　3、文档状态　4、文档编号　5、表单编号　
		//6、文档标题　7、创建时间　8、发稿人　9、外网发稿人
		//10.存档编号　11.查询编号　12.状态　13.发布时间　14、发布地址　
		if (m_oSystemFieldMap == null)
		{
			// Keys are column names and values are localized labels; the Chinese text is the
			// fallback I18NMessage uses when no translation is found.
			m_oSystemFieldMap = new HashMap<String, String>();
			m_oSystemFieldMap.put("_EDIT", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label1",
					"编辑"));
			m_oSystemFieldMap.put("_PREVIEW", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label2",
					"预览"));
			m_oSystemFieldMap.put("_DOCSTATUS",
					I18NMessage.get(InfoViewQueryHelper.class,
							"InfoViewQueryHelper.label3", "文档状态"));
			m_oSystemFieldMap.put("_DOCID", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label4",
					"文档编号"));
			m_oSystemFieldMap.put("INFOVIEWID", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label5",
					"表单编号"));
			m_oSystemFieldMap.put("DOCTITLE", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label6",
					"文档标题"));
			m_oSystemFieldMap.put("CRTIME", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label7",
					"创建时间"));
			m_oSystemFieldMap.put("CRUSER", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label8",
					"发稿人"));
			m_oSystemFieldMap.put("POSTUSER", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label9",
					"发稿人(外网)"));
			m_oSystemFieldMap.put("ARCHIVESERIAL", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label10",
					"存档编号"));
			m_oSystemFieldMap.put("POSITIONCODE", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label11",
					"查询编号"));
			m_oSystemFieldMap.put("FLOWOPERATIONMARK", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label12",
					"状态"));
			m_oSystemFieldMap.put("DOCPUBTIME", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label13",
					"发布时间"));
			m_oSystemFieldMap.put("DOCPUBURL", I18NMessage.get(
					InfoViewQueryHelper.class, "InfoViewQueryHelper.label14",
					"发布地址"));
		}
		return m_oSystemFieldMap;
	}

	/**
	 * 根据字段名列表获取字段中文显示名称。
	 *
	 * @param sFieldName
	 * @return
	 */
	public static String[] getFieldDisplay(String[] sFieldName)
	{
		// 获取显示字段
		String[] sFieldDisp = new String[sFieldName.length];
		for (int i = 0; i < sFieldName.length; i++)
		{
			String name = sFieldName[i];
			// A name such as "AUTHOR:Writer" is shown as "Writer". The index must be above 0, so
			// ":X" is looked up whole and, having no label, is shown as ":X".
			int index = name.lastIndexOf(':');
			if (index > 0)
			{
				sFieldDisp[i] = name.substring(index + 1);
			}
			else
			{
				// Names without a colon use the system label, e.g. "CRTIME" gets the label7 text;
				// unknown names such as "MYFIELD" are shown unchanged.
				String disp = getSystemFieldMap().get(name);
				if (disp == null)
				{
					disp = name;
				}
				sFieldDisp[i] = disp;
			}
		}
		return sFieldDisp;
	}

	/**
	 * 将属性值转换为布尔值。
	 *
	 * @param _sAttrVal，待转换的属性值。
	 * @param _bDefaultValue，无法转换时的默认值。
	 * @return
	 */
	private static boolean getBooleanValue(String _sAttrVal,
			boolean _bDefaultValue)
	{
		String sValue = _sAttrVal;
		if (CMyString.isEmpty(sValue))
		{
			return _bDefaultValue;
		}
		// Case and surrounding spaces are ignored, so " TRUE " gives true.
		sValue = sValue.trim().toLowerCase();
		// 1.1.检查true和false两字符串。
		if ("true".equals(sValue))
		{
			return true;
		}
		if ("false".equals(sValue))
		{
			return false;
		}
		// 1.2.尝试转换为int
		try
		{
			// Any nonzero integer counts as true, e.g. "-3" gives true and "0" gives false; text
			// such as "yes" falls through to the default.
			int nValue = Integer.parseInt(sValue);
			return (nValue != 0);
		}
		catch (NumberFormatException e)
		{
			;
		}
		return _bDefaultValue;
	}

	/**
	 * 获取文档当前状态的状态值。
	 *
	 * @param sLuceneId
	 * @return状态值
	 * @throws WCMException
	 */
	public static int getDocumentStatus(String sLuceneId) throws WCMException
	{
		// A non-numeric id throws NumberFormatException here rather than WCMException.
		int id = Integer.parseInt(sLuceneId);
		// Reads only the row whose Modal is 1 for the given DocId.
		return DBManager.getDBManager().sqlExecuteIntQuery(
				"select DocStatus from WCMChnlDoc where DocId=? and Modal=1",
				new int[]
				{ id });
	}

	/**
	 * 获取文档状态值对应的状态名称。
	 *
	 * @param status
	 * @return状态名称
	 * @throws WCMException
	 */
	public static String getStatusName(int status) throws WCMException
	{
		// A negative status is named like its positive value, e.g. -10 and 10 give the same name.
		status = (status < 0) ? (-status) : status;
		Status docStatus = Status.findById(status);
		if (docStatus == null)
		{
			// Status numbers that Status does not know get the localized "unknown" label instead
			// of null.
			return I18NMessage.get(InfoViewQueryHelper.class,
					"InfoViewQueryHelper.label15", "未知");
		}
		return docStatus.getDisp();
	}

	/**
	 * 获取输出字段名。
	 *
	 * @param _context
	 *            --方法上下文环境对象。
	 * @return
	 * @throws WCMException
	 */
	private static String[] getFieldNames(MethodContext _context)
			throws WCMException
	{
		// 1.获取表单定义对象。
		int nInfoviewId = _context.getValue("InfoviewId", 0);
		// With InfoviewId missing the id is 0; a null info view just skips the outline-fields
		// fallback.
		InfoView infoview = InfoView.findById(nInfoviewId);
		String sSelectedFields = _context.getValue("SelectFields");
		// An explicit SelectFields in the request takes priority over the info view's stored
		// outline fields.
		if (CMyString.isEmpty(sSelectedFields) && (infoview != null))
		{
			sSelectedFields = infoview.getOutlineFields();
		}
		sSelectedFields = CMyString.showNull(sSelectedFields);
		String[] aFieldNames = null;
		if (CMyString.isEmpty(sSelectedFields))
		{
			aFieldNames = m_aDefaultOutlineFields;
		}
		else
		{
			// Split on commas with no trimming, so "A, B" yields "A" and " B".
			aFieldNames = sSelectedFields.split(",");
		}
		return aFieldNames;
	}

	/**
	 * 生成一条记录，以XML格式返回。
	 *
	 * @param _aFieldNames
	 * @param _hsValues
	 * @return
	 */
	static Element createDataItem(String[] _aFieldNames, HashMap _hsValues)
	{
		// 1.创建返回结果的XML文档对象。
		DocumentFactory oDocFactory = getDocumentFactory();
		// One element per listed field is always added, so every record has the same child order
		// as the header.
		Element oItemElement = oDocFactory.createElement("dataitem");
		// 2.遍历所有字段名称，通过哈希表获取对应的字段值。
		for (int i = 0; i < _aFieldNames.length; i++)
		{
			String sFieldName = _aFieldNames[i];
			Element oElement = oDocFactory.createElement(sFieldName);
			oItemElement.add(oElement);

			// Values must be Strings; a missing value becomes an empty CDATA, not a missing
			// element.
			String sFieldValue = (String) _hsValues.get(sFieldName);
			if (sFieldValue == null)
			{
				sFieldValue = "";
			}
			oElement.add(oDocFactory.createCDATA(sFieldValue));
		}
		// DOCEDITURL is appended after the listed fields whenever the map has it, even if it is
		// not in the field list; if it is listed as well, it appears twice.
		if (_hsValues.get("DOCEDITURL") != null)
		{
			Element oElement = oDocFactory.createElement("DOCEDITURL");
			oItemElement.add(oElement);
			oElement.add(oDocFactory.createCDATA((String) _hsValues
					.get("DOCEDITURL")));
		}
		return oItemElement;
	}

	/**
	 * 创建一个XML文档对象，并创建根元素dataset。
	 *
	 * @return
	 */
	static Document createDataSetDocument()
	{
		DocumentFactory oDocFactory = getDocumentFactory();
		// Only the root is created here; callers add the header and data items to it.
		Document oDocument = oDocFactory.createDocument("utf-8");
		Element oRootElement = oDocFactory.createElement("dataset");
		oDocument.setRootElement(oRootElement);
		return oDocument;
	}

	/**
	 * 生成一个字段定义的XML元素。
	 *
	 * @param _sFieldName
	 * @param _sFieldDisplay
	 * @return
	 */
	private static Element createHeaderItem(String _sFieldName,
			String _sFieldDisplay)
	{
		DocumentFactory oDocFactory = getDocumentFactory();
		Element oElement = oDocFactory.createElement("field");

		// The column name goes in "name" and the display label in "desc".
		oElement.add(oDocFactory.createAttribute(oElement, "name",
				_sFieldName));
		oElement.add(oDocFactory.createAttribute(oElement, "desc",
				_sFieldDisplay));

		return oElement;
	}

	/**
	 * 生成所有字段定义的表头元素。
	 *
	 * @param _aFieldNames
	 * @param _aFieldDisplays
	 * @return
	 */
	static Element createDataHeader(String[] _aFieldNames,
			String[] _aFieldDisplays)
	{
		DocumentFactory oDocFactory = getDocumentFactory();
		Element oHeadElement = oDocFactory.createElement("dataheader");

		// The display array must be at least as long as the name array; getFieldDisplay returns
		// one of matching length.
		for (int i = 0; i < _aFieldNames.length; i++)
		{
			oHeadElement.add(createHeaderItem(_aFieldNames[i],
					_aFieldDisplays[i]));
		}
		return oHeadElement;
	}

	/**
	 * 检验函数createDataSetDocument生成的XML文档是否合法。
	 */
	public static void testCase1()
	{
		Document oDocument = createDataSetDocument();
		Element oRootElement = oDocument.getRootElement();

		// 生成表头。
		String[] aFields =
		{ "field1", "field2", "field3" };
		String[] aFieldDisplays =
		{
				I18NMessage.get(InfoViewQueryHelper.class,
						"InfoViewQueryHelper.label16", "姓名"),
				I18NMessage.get(InfoViewQueryHelper.class,
						"InfoViewQueryHelper.label17", "年龄"),
				I18NMessage.get(InfoViewQueryHelper.class,
						"InfoViewQueryHelper.label18", "性别") };
		Element oHeaderElement = createDataHeader(aFields, aFieldDisplays);
		oRootElement.add(oHeaderElement);

		// 生成每条记录信息
		HashMap hsValues = new HashMap();
		Element oDataItemElement = null;

		hsValues.put("field1", "sampleuser1");
		hsValues.put("field2", "24");
		hsValues.put("field3", "1");
		oDataItemElement = createDataItem(aFields, hsValues);
		oRootElement.add(oDataItemElement);

		// Each record clears the map first, so the second record's field3 and the third record's
		// field2 come out as empty CDATA.
		hsValues.clear();
		hsValues.put("field1", "sampleuser2");
		hsValues.put("field2", "25");
		oDataItemElement = createDataItem(aFields, hsValues);
		oRootElement.add(oDataItemElement);

		hsValues.clear();
		hsValues.put("field1", "sampleuser3");
		hsValues.put("field3", "1");
		oDataItemElement = createDataItem(aFields, hsValues);
		oRootElement.add(oDataItemElement);

		hsValues.clear();
		hsValues.put("field1", "sampleuser4");
		hsValues.put("field2", "27");
		hsValues.put("field3", "1");
		oDataItemElement = createDataItem(aFields, hsValues);
		oRootElement.add(oDataItemElement);

		System.out.println(oDocument.asXML());
		// The content is dropped only after it has been printed.
		oDocument.clearContent();

	}

	public static void main(String[] args)
	{
		testCase1();
	}
}
