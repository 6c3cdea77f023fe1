/*
 * Holds the fixed names and lookup tables for custom form data: field names the system reserves,
 * display labels for system fields, naming rules for per-form tables and columns, and two
 * InfoViewDataTypes registries. Three static blocks fill SYSTEM_FIELD_NAMESMAP, DEFAULT_FIELDS and
 * DB_DATA_TYPES once, in source order, when the class is first loaded. Each label comes from
 * I18NMessage.get with a message key and Chinese text. Table and column names are built by
 * appending a numeric id to a fixed prefix.
 */
package com.calbedor.components.infoview;

import com.calbedor.components.infoview.db.InfoViewDataTypes;
import com.calbedor.infra.I18NMessage;

import java.sql.Types;
import java.util.HashMap;

public class InfoViewConstants
{
	/**
	 * 需要进行同步的表单字段
	 */
	public static final String[] SYNC_FIELD_NAMES = new String[]{"CRTIME"
			, "CRUSER", "DOCNO", "POSTUSER", "RANDOMSERIAL", "DOCTITLE"};

	/**
	 * 表单数据表中，主数据ID对应的字段名称
	 */
	public static final String FIELDNAME_INFOVIEWDATA_ID = "DocumentId";

	/**
	 * 表单数据表中，数据所属频道对应的字段名称
	 */
	public static final String FIELDNAME_CHANNEL_ID = "ChannelId";
	/**
	 * 表单数据表中，表单编号对应的字段名称
	 */
	public static final String FIELDNAME_INFOVIEW_ID = "InfoViewId";

	/**
	 * 表单根节点名称
	 */
	public static final String FIELD_ROOTELEMENT = "ROOTELEMENT";

	/**
	 * 系统保留的字段名称
	 */
	public static final String[] SYSTEM_FIELD_NAMES = new String[]{
			"_EDIT", "DOCTITLE", "_PREVIEW", "CRTIME", "CRUSER",
			"_DOCSTATUS", "DOCNO", "POSTUSER", "RANDOMSERIAL", "ROOTELEMENT", FIELDNAME_CHANNEL_ID,
			FIELDNAME_INFOVIEW_ID, FIELDNAME_INFOVIEWDATA_ID
	};

	/**
	 * 系统字段名称与其显示名称的对应关系
	 */
	public static final HashMap SYSTEM_FIELD_NAMESMAP = new HashMap();
	/**
	 * Keys are upper case and HashMap lookups are case-sensitive, so a caller holding
	 * FIELDNAME_INFOVIEWDATA_ID ("DocumentId") reaches the DOCUMENTID entry only after
	 * upper-casing it.
	 */
	static
	{
		SYSTEM_FIELD_NAMESMAP.put("_EDIT",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label1", "编辑"));
		SYSTEM_FIELD_NAMESMAP.put("_PREVIEW",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label2", "预览"));
		// DOCID and DOCUMENTID both map to label3, so either spelling yields the same display
		// name.
		SYSTEM_FIELD_NAMESMAP.put("DOCID",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label3", "文档编号"));
		SYSTEM_FIELD_NAMESMAP.put("DOCUMENTID",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label3", "文档编号"));
		SYSTEM_FIELD_NAMESMAP.put("_DOCSTATUS",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label4", "文档状态"));
		// DOCCHANNEL, CHNLID and CHANNELID all map to label5.
		SYSTEM_FIELD_NAMESMAP.put("DOCCHANNEL",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label5", "所属频道"));
		SYSTEM_FIELD_NAMESMAP.put("CHNLID",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label5", "所属频道"));
		SYSTEM_FIELD_NAMESMAP.put("CHANNELID",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label5", "所属频道"));
		SYSTEM_FIELD_NAMESMAP.put("INFOVIEWID",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label6", "表单编号"));
		SYSTEM_FIELD_NAMESMAP.put("DOCTITLE",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label7", "文档标题"));
		SYSTEM_FIELD_NAMESMAP.put("CRTIME",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label8", "创建时间"));
		SYSTEM_FIELD_NAMESMAP.put("CRUSER",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label9", "发稿人"));
		SYSTEM_FIELD_NAMESMAP.put("POSTUSER",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label10", "发稿人(外网)"));
		SYSTEM_FIELD_NAMESMAP.put("DOCNO",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label11", "存档编号"));
		SYSTEM_FIELD_NAMESMAP.put("RANDOMSERIAL",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label12", "查询编号"));
		// These last three keys do not appear in SYSTEM_FIELD_NAMES, and ROOTELEMENT from that
		// array has no label in this map, so the array and the map do not hold the same names.
		SYSTEM_FIELD_NAMESMAP.put("FLOWOPERATIONMARK",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label13", "状态"));
		SYSTEM_FIELD_NAMESMAP.put("DOCPUBTIME",
				I18NMessage.get(InfoViewConstants.class,	"InfoViewConstants.label14", "发布时间"));
		SYSTEM_FIELD_NAMESMAP.put("DOCPUBURL",
				I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label15", "发布地址"));
	}
	public static final String PREFIX_DBTABLE_NAME = "WCMIVTable";
	/**
	 * Appends the id unchanged, with no range check: form 12 gives "WCMIVTable12".
	 */
	public static String makeTrueTableName( int infoViewId )
	{
		return PREFIX_DBTABLE_NAME + infoViewId;
	}

	/**
	 * 默认自定义表单定义字段
	 */
	public static final InfoViewDataTypes DEFAULT_FIELDS;
	/**
	 * Registers ids 1, 2, 3 and then 5 to 11, so 4 is skipped. The INTEGER and TIMESTAMP entries
	 * pass 0 as the last argument, while the VARCHAR entries pass 50, 100 or 1000.
	 */
	static
	{
		DEFAULT_FIELDS = new InfoViewDataTypes();

		DEFAULT_FIELDS.registerMetaDataType(
				1
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label16", "数据Id")
				, FIELDNAME_INFOVIEWDATA_ID
				, Types.INTEGER, 0);
		DEFAULT_FIELDS.registerMetaDataType(
				2
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label5", "所属频道")
				, FIELDNAME_CHANNEL_ID
				, Types.INTEGER, 0);
		DEFAULT_FIELDS.registerMetaDataType(
				3
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label17", "所属表单")
				, FIELDNAME_INFOVIEW_ID
				, Types.INTEGER, 0);
		// These column names are mixed case ("CrUser", "CrTime", "DocTitle"), while
		// SYSTEM_FIELD_NAMES spells the same fields in upper case.
		DEFAULT_FIELDS.registerMetaDataType(
				5
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label18", "创建者")
				, "CrUser"
				, Types.VARCHAR, 50);
		DEFAULT_FIELDS.registerMetaDataType(
				6
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label8", "创建时间")
				, "CrTime"
				, Types.TIMESTAMP, 0);
		DEFAULT_FIELDS.registerMetaDataType(
				7
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label10", "发稿人(外网)")
				, "POSTUSER"
				, Types.VARCHAR, 50);
		DEFAULT_FIELDS.registerMetaDataType(
				8
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label11", "存档编号")
				, "DOCNO"
				, Types.VARCHAR, 1000);
		DEFAULT_FIELDS.registerMetaDataType(
				9
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label12", "查询编号")
				, "RANDOMSERIAL"
				, Types.VARCHAR, 100);
		DEFAULT_FIELDS.registerMetaDataType(
				10
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label19", "根节点")
				, "ROOTELEMENT"
				, Types.VARCHAR, 50);
		DEFAULT_FIELDS.registerMetaDataType(
				11
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label7", "文档标题")
				, "DocTitle"
				, Types.VARCHAR, 1000);
	}
	/**
	 * Appends "ID" without changing case: "CHNL" gives "CHNLID" and "Chnl" gives "ChnlID".
	 */
	public static String getIdFieldName( String fieldName )
	{
		return fieldName + "ID";
	}
	public static final String PREFIX_DBFIELD_NAME = "IVField";
	/**
	 * Produces the same text as PREFIX_DBFIELD_NAME + fieldId, so field 7 gives "IVField7".
	 */
	public static String makeTrueFieldName( int fieldId )
	{
		return "IVField" + fieldId;
	}

	public static final InfoViewDataTypes DB_DATA_TYPES;
	/**
	 * Each entry uses the java.sql.Types code both as its id and as its type, so an id found here
	 * is also the JDBC type code. The third argument is a short lower-case type name such as
	 * "int", "string" or "text".
	 */
	static
	{
		DB_DATA_TYPES = new InfoViewDataTypes();
		// SMALLINT is the entry registered under the boolean label (label20).
		DB_DATA_TYPES.registerMetaDataType(
				Types.SMALLINT
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label20", "布尔型")
				, "smallint"
				, Types.SMALLINT, 0);
		DB_DATA_TYPES.registerMetaDataType(
				Types.INTEGER
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label21", "整数")
				, "int"
				, Types.INTEGER, 0);
		DB_DATA_TYPES.registerMetaDataType(
				Types.FLOAT
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label22", "小数")
				, "float"
				, Types.FLOAT, 0);
		DB_DATA_TYPES.registerMetaDataType(
				Types.DOUBLE
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label23", "双精度")
				, "double"
				, Types.DOUBLE, 0);
		// VARCHAR is the only entry here registered with a non-zero last argument (1000).
		DB_DATA_TYPES.registerMetaDataType(
				Types.VARCHAR
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label24", "字符串")
				, "string"
				, Types.VARCHAR, 1000);
		DB_DATA_TYPES.registerMetaDataType(
				Types.TIMESTAMP
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label25", "时间")
				, "datetime"
				, Types.TIMESTAMP, 0);
		DB_DATA_TYPES.registerMetaDataType(
				Types.DATE
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label26", "日期")
				, "date"
				, Types.DATE, 0);
		DB_DATA_TYPES.registerMetaDataType(
				Types.CLOB
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label27", "大文本")
				, "text"
				, Types.CLOB, 0);
		DB_DATA_TYPES.registerMetaDataType(
				Types.BLOB
				, I18NMessage.get(InfoViewConstants.class, "InfoViewConstants.label28", "二进制")
				, "blob"
				, Types.BLOB, 0);
	}
}
