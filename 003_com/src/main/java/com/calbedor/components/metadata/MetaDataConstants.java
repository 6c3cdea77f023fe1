/*
 * Holds the fixed names, type codes and lookup tables of the metadata component, plus small
 * helpers that derive table names and column lengths from them. Three MetaDataTypes registries are
 * filled in static blocks when the class loads. DEFAULT_FIELDS holds four built-in columns,
 * DATA_TYPES holds the form field types keyed by the FIELD_TYPE_ codes, and DB_DATA_TYPES is keyed
 * by java.sql.Types codes. The FIELD_TYPE_ and PREFIX_ fields are compile-time constants, so the
 * blocks and methods above their declarations already see their values. getExpandLength and
 * getCompressLength convert between a stored length and that length scaled by
 * INCREASE_FIELD_LENGTH_FACTOR.
 */
package com.calbedor.components.metadata;

import com.calbedor.components.metadata.definition.MetaDataTypes;
import com.calbedor.infra.I18NMessage;

import java.sql.Types;

public class MetaDataConstants {
    /**
     * Column name of the data id, also used as the name of entry 1 in DEFAULT_FIELDS.
     */
    public static final String FIELDNAME_METADATA_ID = "MetaDataId";

    /** 栏目ID 字段名 */
    public static final String FIELDNAME_CHANNEL_ID = "ChannelId";

    public static final String CUSTOM_TEMPLATE_PATH = "customtemplates";

    public static final String DEFAULT_TEMPLATE_PATH = "template";

    /**
     * Registry of four built-in columns, filled by the static block below with codes 1 to 4 in the
     * order MetaDataId, ChannelId, CrUser, CrTime.
     */
    public final static MetaDataTypes DEFAULT_FIELDS = new MetaDataTypes();

    static {

        // Each call passes a numeric code, a label from I18NMessage (a key plus a default text),
        // the column name, a java.sql.Types code and a length. The length is 0 for the INTEGER and
        // TIMESTAMP columns and 50 for CrUser.
        DEFAULT_FIELDS.registerMetaDataType(
                1,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label1", "数据Id"), FIELDNAME_METADATA_ID,
                Types.INTEGER, 0);
        DEFAULT_FIELDS.registerMetaDataType(
                2,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label2", "所属频道"), FIELDNAME_CHANNEL_ID,
                Types.INTEGER, 0);
        DEFAULT_FIELDS.registerMetaDataType(
                3,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label3", "创建者"), "CrUser", Types.VARCHAR, 50);
        DEFAULT_FIELDS.registerMetaDataType(
                4,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label4", "创建时间"), "CrTime", Types.TIMESTAMP, 0);
    }

    public static final String METAVIEWDATA_ADD_EDIT_FILE_NAME = "metaviewdata_addedit.jsp";

    /**
     * Has the same value as the 1000 threshold that getExpandLength writes as a literal.
     */
    public static final int INCREASE_FIELD_LENGTH_LIMIT = 1000;

    /**
     * Scale applied to column lengths: getExpandLength turns 200 into 300, and getCompressLength
     * turns 300 back into 200.
     */
    public static final float INCREASE_FIELD_LENGTH_FACTOR = 1.5f;

    /**
     * Form field types keyed by FIELD_TYPE_ codes; this blank final is assigned once, in the
     * second static block.
     */
    public static final MetaDataTypes DATA_TYPES;

    /**
     * Database column types keyed by their own java.sql.Types codes; assigned in the last static
     * block of the class.
     */
    public static final MetaDataTypes DB_DATA_TYPES;

    /**
     * Shared code that formatOfEnumValue returns for every choice-list type; -1 lies outside the
     * FIELD_TYPE_ range of 1 to 24, so it cannot clash with a field type.
     */
    public static final int FIELD_TYPE_ENUMVALUE = -1;

    static {
        // Text-like types get a VARCHAR length of 50, 200 or 1000, while the INTEGER, TIMESTAMP
        // and CLOB entries pass 0 as their length.
        DATA_TYPES = new MetaDataTypes();
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_NORMALTEXT,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label6", "普通文本"), "normalText",
                Types.VARCHAR, 200);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_PASSWORD,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label5", "密码文本"), "password",
                Types.VARCHAR, 50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_MULTITEXT,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label7", "多行文本"), "multiText",
                Types.VARCHAR, 1000);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_TRUEORFALSE,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label8", "是非框"), "trueOrFalse",
                Types.INTEGER, 0);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_RADIO,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label9", "单选钮"), "radio", Types.VARCHAR, 50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_CHECKBOX,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label12", "多选"), "checkbox", Types.VARCHAR,
                50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_SELECT,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label10", "下拉列表"), "select", Types.VARCHAR, 50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_INPUT_SELECT,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label17", "可输入下拉列表"), "inputselect",
                Types.VARCHAR, 50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_SUGGESTION,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label19", "可输入提示列表"), "suggestion",
                Types.VARCHAR, 50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_TIMESTAMP,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label14", "日期"), "timeStamp", Types.TIMESTAMP,
                0);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_CLASS,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label20", "分类法"), "classInfo", Types.VARCHAR,
                200);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_HTML_CHAR,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label18", "简易编辑器"), "editorChar",
                Types.VARCHAR, 1000);

        // The complex editor is the only entry in DATA_TYPES stored as CLOB; the simple editor
        // above stays VARCHAR with length 1000.
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_HTML,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label15", "复杂编辑器"), "editor", Types.CLOB, 0);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_APPENDIX,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label11", "附件"), "appendix", Types.VARCHAR, 50);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_RELDOC,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label16", "相关文档"), "relation", Types.VARCHAR,
                200);

        // The self-defined type passes -1 as its SQL type code rather than a named java.sql.Types
        // constant.
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_SELFDEFINE,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label21", "自定义类型"), "selfDefine", -1, 200);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_LINK,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label27", "链接"), "link", Types.VARCHAR, 200);

        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_BIGFILE,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label28", "大文件"), "bigfile", Types.VARCHAR,
                200);

        // MAS 视频
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_MASVIDEO,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label29", "视频"), "masvideo", Types.VARCHAR,
                200);

        // MAS 视频直播
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_MASLIVE,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label30", "视频直播"), "maslive", Types.VARCHAR,
                200);
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_GOOGLEMAP,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label31", "Google地图"), "googlemap",
                Types.VARCHAR, 200);

        // 栏目选择树
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_CHANNELTREE,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label32", "栏目选择树"), "channeltree",
                Types.VARCHAR, 200);
        
        DATA_TYPES.registerMetaDataType(
                MetaDataConstants.FIELD_TYPE_BAIDUMAP,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label33", "Baidu地图"), "baidumap",
                Types.VARCHAR, 200);
    }

    /**
     * Builds the physical table name by putting the prefix before the suffix, so "Person" gives
     * "WCMMetaTablePerson". A null suffix is appended as the text "null".
     */
    public static String makeTrueTableName(String sp_strMetaTableSuffix) {
        String result = PREFIX_DBTABLE_NAME + sp_strMetaTableSuffix;
        return result;
    }

    /**
     * Collapses the five choice types (radio, select, checkbox, input select, suggestion) to
     * FIELD_TYPE_ENUMVALUE and returns every other code unchanged: 7 (select) gives -1, and 3
     * (normal text) gives 3.
     */
    public static int formatOfEnumValue(int sp_nMdType) {
        switch (sp_nMdType) {
        case FIELD_TYPE_RADIO:
        case FIELD_TYPE_SELECT:
        case FIELD_TYPE_CHECKBOX:
        case FIELD_TYPE_INPUT_SELECT:
        case FIELD_TYPE_SUGGESTION:
            return MetaDataConstants.FIELD_TYPE_ENUMVALUE;
        default:
            return sp_nMdType;
        }
    }
    
    /**
     * 获取元数据扩展后的长度.
     * @param SourceLength 原数据长度
     * @return 扩展后的长度
     */
    public static int getExpandLength(int SourceLength) {
    	// Lengths above 1000 come back unchanged; 1000 itself is still scaled, to 1500.
    	if (SourceLength > 1000) {
			return SourceLength;
		}
    	// ceil rounds odd products up, so the result is at least 1.5 times the input: 7 gives
    	// ceil(10.5) = 11, and 50 gives 75.
    	return (int) Math.ceil(SourceLength * INCREASE_FIELD_LENGTH_FACTOR);
    }
    
    /**
     * 根据扩展后的长度计算原长度
     * @param expandedLength 
     * @return 原数据长度
     */
    public static int getCompressLength(int expandedLength) {
    	// floor undoes the ceil of getExpandLength for the lengths it scaled (up to 1000): 11
    	// gives floor(7.33) = 7, and 75 gives 50. Lengths above 1000 were never scaled, so 2000
    	// here gives 1333.
    	return (int) Math.floor(expandedLength / INCREASE_FIELD_LENGTH_FACTOR);
    }

    public static final String PREFIX_DBTABLE_NAME = "WCMMetaTable";

    public static final String PREFIX_DBVIEW_NAME = "WCMMetaView";

    /**
     * 冲突解决模式 - 忽略
     */
    public static final int METAVIEW_DEAL_MODE_IGNORE = 0;

    /**
     * 冲突解决模式 - 更新
     */
    public static final int METAVIEW_DEAL_MODE_UPDATE = 1;

    /**
     * 冲突解决模式 - 新建
     */
    public static final int METAVIEW_DEAL_MODE_NEW = 2;

    public static final String METAVIEWDATA_ADD_EDIT_TEMP_FILE_NAME = "metaviewdata_addedit_temp.jsp";

    public static final String METAVIEWDATA_ADDEDIT_DESIGNFILE_NAME = "metaviewdata_addedit_design.html";

    public static final String PREFIX_DBRELATION_NAME = "WCMMetaRelation";

    /**
     * Field type codes used as keys of DATA_TYPES and in switch statements; they run from 1 to 24,
     * with 13 absent.
     */
    public static final int FIELD_TYPE_SELFDEFINE = 1;

    public static final int FIELD_TYPE_PASSWORD = 2;

    public static final int FIELD_TYPE_NORMALTEXT = 3;

    public static final int FIELD_TYPE_MULTITEXT = 4;

    public static final int FIELD_TYPE_TRUEORFALSE = 5;

    public static final int FIELD_TYPE_RADIO = 6;

    public static final int FIELD_TYPE_SELECT = 7;

    public static final int FIELD_TYPE_APPENDIX = 8;

    public static final int FIELD_TYPE_CHECKBOX = 9;

    public static final int FIELD_TYPE_CLASS = 10;

    public static final int FIELD_TYPE_TIMESTAMP = 11;

    public static final int FIELD_TYPE_HTML = 12;

    public static final int FIELD_TYPE_RELDOC = 14;

    public static final int FIELD_TYPE_INPUT_SELECT = 15;

    public static final int FIELD_TYPE_HTML_CHAR = 16;

    public static final int FIELD_TYPE_SUGGESTION = 17;

    public static final int FIELD_TYPE_LINK = 18;
    public static final int FIELD_TYPE_BIGFILE = 19;

    // MAS
    public static final int FIELD_TYPE_MASVIDEO = 20;
    // 视频直播
    public static final int FIELD_TYPE_MASLIVE = 21;
    // Google地图
    public static final int FIELD_TYPE_GOOGLEMAP = 22;

    // 栏目选择树
    public static final int FIELD_TYPE_CHANNELTREE = 23;
    
    // Baidu地图
    public static final int FIELD_TYPE_BAIDUMAP = 24;

    static {
        // Each key here is a java.sql.Types code. FLOAT and DOUBLE both map to a NUMERIC column of
        // length 38, and strings map to VARCHAR of length 1000.
        DB_DATA_TYPES = new MetaDataTypes();
        DB_DATA_TYPES.registerMetaDataType(
                Types.VARCHAR,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label25", "字符串"), "char", Types.VARCHAR,
                1000);

        DB_DATA_TYPES.registerMetaDataType(
                Types.INTEGER,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label22", "整数"), "int", Types.INTEGER, 0);

        DB_DATA_TYPES.registerMetaDataType(
                Types.FLOAT,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label23", "小数"), "float", Types.NUMERIC, 38);

        DB_DATA_TYPES.registerMetaDataType(
                Types.DOUBLE,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label24", "双精度"), "double", Types.NUMERIC,
                38);

        DB_DATA_TYPES.registerMetaDataType(
                Types.TIMESTAMP,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label191", "时间"), "timeStamp",
                Types.TIMESTAMP, 0);

        DB_DATA_TYPES.registerMetaDataType(
                Types.CLOB,
                I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label26", "大文本"), "text", Types.CLOB, 0);
    }

}
