/*
 * Defines the fixed vocabulary of the metadata component: column names, template folders, three
 * MetaDataTypes registries filled by static blocks, and small helpers that build table names,
 * collapse choice-like field types and grow or shrink column lengths. DEFAULT_FIELDS holds the
 * four columns every view table carries, DATA_TYPES the field kinds offered to view designers, and
 * DB_DATA_TYPES the database column kinds. The FIELD_TYPE_* values are compile-time constants, so
 * the static blocks and the switch can use them even though they are declared further down.
 */
package com.calbedor.components.metadata;

import java.sql.Types;

import com.calbedor.components.metadata.definition.MetaDataTypes;
import com.calbedor.infra.I18NMessage;

/**
 * The three static blocks run once, in textual order, the first time a non-constant member such as
 * DEFAULT_FIELDS is used. Each registration passes a key, a label looked up through I18NMessage
 * with a Chinese fallback text, a name, a java.sql.Types code, and a number that is 0 for every
 * INTEGER, TIMESTAMP and CLOB entry.
 */
public class MetaDataConstants {
    /**
     * This key column is the one the channel listener matches when it moves a row. The class
     * queries join on it and sort by it in descending order.
     */
    public final static String FIELDNAME_METADATA_ID = "MetaDataId"; // 唯一

    // 主键。
    public final static String FIELDNAME_CHANNEL_ID = "ChannelId"; // 栏目Id。

    // 文档定义自定义模板所在的 template 下的子目录。
    public final static String CUSTOM_TEMPLATE_PATH = "customtemplates";

    // 文档定义默认模板所在的子目录。
    public final static String DEFAULT_TEMPLATE_PATH = "template";

    // 字段长度超过此值时不再扩大
    public final static int INCREASE_FIELD_LENGTH_LIMIT = 1000;

    /**
     * 视图数据输入界面模板文件名
     */
    public final static String METAVIEWDATA_ADD_EDIT_FILE_NAME = "metaviewdata_addedit.jsp";

    public final static String METAVIEWDATA_ADD_EDIT_TEMP_FILE_NAME = "metaviewdata_addedit_temp.jsp";

    /**
     * 视图数据输入界面html设计文件名
     */
    public final static String METAVIEWDATA_ADDEDIT_DESIGNFILE_NAME = "metaviewdata_addedit_design.html";

    // 元数据中，字符字段长度增大的倍数
    public static final float INCREASE_FIELD_LENGTH_FACTOR = 1.5f;

    /**
     * 视图中默认存在的字段。
     */
    public final static MetaDataTypes DEFAULT_FIELDS = new MetaDataTypes();

    static {
        // 正常字段
        DEFAULT_FIELDS.registerMetaDataType(1, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label1", "数据Id"), FIELDNAME_METADATA_ID,
                Types.INTEGER, 0);
        // ChannelId is the column the channel listener rewrites when a document's ChnlId changes.
        DEFAULT_FIELDS.registerMetaDataType(2, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label2", "所属频道"), FIELDNAME_CHANNEL_ID,
                Types.INTEGER, 0);
        DEFAULT_FIELDS.registerMetaDataType(3, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label3", "创建者"), "CrUser",Types.VARCHAR, 50);
        DEFAULT_FIELDS.registerMetaDataType(4, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label4", "创建时间"), "CrTime", Types.TIMESTAMP, 0);
    }

    /**
     * 元数据描述数据所支持的数据类型
     */
    public final static MetaDataTypes DATA_TYPES = new MetaDataTypes();

    static {
        // 注册类型
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_NORMALTEXT, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label6", "普通文本"), "normalText", Types.VARCHAR, 200);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_PASSWORD, I18NMessage
                .get(MetaDataConstants.class, "MetaDataConstants.label5", "密码文本"),"password",
                Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_MULTITEXT, I18NMessage
                .get(MetaDataConstants.class, "MetaDataConstants.label7", "多行文本"),"multiText",
                Types.VARCHAR, 1000);
        // The true-or-false kind is stored as an INTEGER with 0. The other choice kinds (radio,
        // checkbox, select, input select, suggestion) are all registered as VARCHAR with 50.
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_TRUEORFALSE,
                I18NMessage.get(MetaDataConstants.class,"MetaDataConstants.label8", "是非框"),
                "trueOrFalse",Types.INTEGER, 0);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_RADIO,
                I18NMessage.get(MetaDataConstants.class,"MetaDataConstants.label9", "单选钮"),
                "radio",Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_CHECKBOX,
                I18NMessage.get(MetaDataConstants.class,"MetaDataConstants.label12", "多选"),
                "checkbox",Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_SELECT, I18NMessage
                .get(MetaDataConstants.class, "MetaDataConstants.label10", "下拉列表"),"select",
                Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_INPUT_SELECT,
                I18NMessage.get(MetaDataConstants.class,"MetaDataConstants.label17", "可输入下拉列表"),
                "inputselect",Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_SUGGESTION, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label19", "可输入提示列表"),
                "suggestion",Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_TIMESTAMP, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label14", "日期"), "timeStamp",Types.TIMESTAMP, 0);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_CLASS, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label20", "分类法"), "classInfo",
                Types.VARCHAR, 200);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_HTML_CHAR, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label18", "简易编辑器"),"editorChar",
                Types.VARCHAR, 1000);
        // The complex editor is the only designer kind registered with CLOB; the simple editor
        // above it stays VARCHAR with 1000.
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_HTML, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label15", "复杂编辑器"), "editor",
                Types.CLOB, 0);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_APPENDIX, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label11", "附件"), "appendix",
                Types.VARCHAR, 50);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_RELDOC, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label16", "相关文档"),"relation",
                Types.VARCHAR, 200);
        // The self-defined kind is registered with -1 in the slot where every other entry has a
        // java.sql.Types constant.
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_SELFDEFINE, I18NMessage
                .get(MetaDataConstants.class,"MetaDataConstants.label21", "自定义类型"), "selfDefine", -1, 200);
        DATA_TYPES.registerMetaDataType(MetaDataConstants.FIELD_TYPE_LINK, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label27", "链接"), "link", Types.VARCHAR, 200);

    }

    /**
     * WCM支持的数据库字段类型
     */
    public final static MetaDataTypes DB_DATA_TYPES = new MetaDataTypes();

    static {
        // 注册类型
        DB_DATA_TYPES.registerMetaDataType(Types.VARCHAR, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label25", "字符串"), "char", Types.VARCHAR, 1000);
        // As with the VARCHAR entry above, the key here is the java.sql.Types code itself, not a
        // FIELD_TYPE_* number as in DATA_TYPES.
        DB_DATA_TYPES.registerMetaDataType(Types.INTEGER, I18NMessage.get(
                MetaDataConstants.class, "MetaDataConstants.label22", "整数"), "int", Types.INTEGER, 0);
        // FLOAT and DOUBLE are both registered as NUMERIC with 38, so here the key differs from
        // the type stored with it.
        DB_DATA_TYPES.registerMetaDataType(Types.FLOAT, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label23", "小数"), "float", Types.NUMERIC, 38);
        DB_DATA_TYPES.registerMetaDataType(Types.DOUBLE, I18NMessage.get(MetaDataConstants.class,
                "MetaDataConstants.label24", "双精度"), "double", Types.NUMERIC, 38);
        DB_DATA_TYPES.registerMetaDataType(Types.TIMESTAMP, I18NMessage.get(
                MetaDataConstants.class, "MetaDataConstants.label191", "时间"), "timeStamp", Types.TIMESTAMP, 0);
        DB_DATA_TYPES.registerMetaDataType(Types.CLOB, I18NMessage.get(
                MetaDataConstants.class, "MetaDataConstants.label26", "大文本"), "text", Types.CLOB, 0);
    }
    
    /**
     * 把主表名转换为视图表名
     */
    public static String makeTrueTableName(String mainTable) {        
        // This is plain concatenation with no separator: main table "Article" gives
        // "WCMMetaTableArticle", and a null argument gives "WCMMetaTablenull". The prefix is a
        // compile-time constant, so declaring it below the method does no harm.
        return PREFIX_DBTABLE_NAME + mainTable;
    }
    public static final String PREFIX_DBTABLE_NAME = "WCMMetaTable"; 

    public static final String PREFIX_DBVIEW_NAME = "WCMMetaView";

    /**
     * 根据类型，返回转换后的类型。比如：复选框类的类型，都变成-1了
     */
    public static int formatOfEnumValue(int type) {
        // Choice-like kinds collapse to FIELD_TYPE_ENUMVALUE, and every other value passes through
        // unchanged. For example, 9 (checkbox) gives -1, 3 (normal text) gives 3, and an
        // unregistered 13 gives 13.
        switch (type) {
        case FIELD_TYPE_RADIO:
        case FIELD_TYPE_SELECT:
        case FIELD_TYPE_CHECKBOX:   
        case FIELD_TYPE_INPUT_SELECT:
        case FIELD_TYPE_SUGGESTION:
            return -1;
        }
        return type;
    }

    /**
     * The length is multiplied by INCREASE_FIELD_LENGTH_FACTOR and rounded up, but lengths above
     * INCREASE_FIELD_LENGTH_LIMIT come back unchanged. So 200 gives 300, 33 gives ceil(49.5) = 50,
     * 1000 is not above the limit and gives 1500, and 1001 stays 1001.
     */
    public static int getExpandLength(int curlen) {
        if (curlen > MetaDataConstants.INCREASE_FIELD_LENGTH_LIMIT) {
            return curlen;
        }
        return (int) Math.ceil(curlen * MetaDataConstants.INCREASE_FIELD_LENGTH_FACTOR);
    }
    
    /**
     * This divides by the same factor and rounds down, with no limit check. So 300 gives 200, 50
     * gives floor(33.33) = 33, and 1500 gives 1000. Shrinking then growing is not always a round
     * trip: 49 shrinks to 32, and 32 grows to 48.
     */
    public static int getCompressLength(int curlen){
    	return (int)Math.floor(curlen/MetaDataConstants.INCREASE_FIELD_LENGTH_FACTOR);
    }
    
    /**
     * 视图缓冲参数实现的方式
     * 忽略缓冲参数
     */
    public static final int METAVIEW_DEAL_MODE_IGNORE = 0;
    
    /**
     * 视图缓冲参数实现的方式
     * 修改缓冲参数
     */
    public static final int METAVIEW_DEAL_MODE_UPDATE = 1;
    
    /**
     * 视图缓冲参数实现的方式
     * 新建缓冲参数
     */
    public static final int METAVIEW_DEAL_MODE_NEW = 2;
    
    /**
     * 数据关系表的前缀名称
     */
    public static final String PREFIX_DBRELATION_NAME = "WCMMetaRelation";
    
    
    /**
     * 视图字段类型：枚举值类型（单选、多选、下拉等转换后的类型）
     */
    public static final int FIELD_TYPE_ENUMVALUE = -1;
    
    /**
     * 视图字段类型： 自定义类型
     */
    public static final int FIELD_TYPE_SELFDEFINE = 1;
    /**
     * 视图字段类型： 密码文本
     */
    public static final int FIELD_TYPE_PASSWORD = 2;
    /**
     * 视图字段类型： 普通文本
     */
    public static final int FIELD_TYPE_NORMALTEXT = 3;
    /**
     * 视图字段类型： 多行文本
     */
    public static final int FIELD_TYPE_MULTITEXT = 4;
    /**
     * 视图字段类型： 是非框 
     */
    public static final int FIELD_TYPE_TRUEORFALSE = 5;
    /**
     * 视图字段类型： 单选钮 
     */
    public static final int FIELD_TYPE_RADIO = 6;
    /**
     * 视图字段类型： 下拉列表 
     */
    public static final int FIELD_TYPE_SELECT = 7;
    /**
     * 视图字段类型： 附件
     */
    public static final int FIELD_TYPE_APPENDIX = 8;
    /**
     * 视图字段类型： 多选
     */
    public static final int FIELD_TYPE_CHECKBOX = 9;
    /**
     * 视图字段类型： 分类法
     */
    public static final int FIELD_TYPE_CLASS = 10;
    /**
     * 视图字段类型： 日期类型
     */
    public static final int FIELD_TYPE_TIMESTAMP = 11;
    /**
     * 视图字段类型： 复杂编辑器
     */
    public static final int FIELD_TYPE_HTML = 12;
    /**
     * 视图字段类型： 相关文档
     */
    public static final int FIELD_TYPE_RELDOC = 14;
    /**
     * 视图字段类型： 可输入下拉列表
     */
    public static final int FIELD_TYPE_INPUT_SELECT = 15;
    /**
     * 视图字段类型： 简易编辑器
     */
    public static final int FIELD_TYPE_HTML_CHAR = 16;
    /**
     * 视图字段类型： 可输入提示列表
     */
    public static final int FIELD_TYPE_SUGGESTION = 17;
    /**
     * 视图字段类型： 链接
     */
    public static final int FIELD_TYPE_LINK = 18;
    
}
