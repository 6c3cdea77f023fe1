/*
 * Holds the integer codes for widget field and parameter types, the modes for carrying template
 * changes into widgets, a table of fixed parameters, and a registry of supported parameter types.
 * The registry WidgetParameter_TYPES is filled in a static initializer, so it is complete as soon
 * as the class is first loaded. isFixedParameter checks a name against the first column of the
 * fixed parameter table.
 */
package com.calbedor.components.common.publish.widget;

/**
 * 
 * 此对象保存一些系统中资源块允许用到的一些常量
 * 
 */
public class WidgetConstants {

    /* 模板更新到资源块模式定义 开始 */
    /**
     * 更新，即生成模板备份文件
     */
    public static final int WIDGET_DEAL_MODE_UPDATE = 1;
    /**
     * 忽略，只更新页面标识，不生成模板备份文件
     */
    public static final int WIDGET_DEAL_MODE_IGNORE = 2;
    /**
     * 变更，忽略掉前台模板中指定的标签，如head、body
     */
    public static final int WIDGET_DEAL_MODE_CHANGE = 3;
    /* 模板更新到资源块模式定义 结束 */

    /* 不同标签方式的字段类型的定义 开始 */
    public static final int FIELD_TYPE_ENUMVALUE = -1; // 枚举类型

    /**
     * The codes in this group and in the parameter group below share one number space, from -1 to
     * 22. No value repeats, and 0 and 13 are unused. A new code must not reuse a taken number, or
     * two field kinds become indistinguishable.
     */
    public static final int FIELD_TYPE_APPENDIX = 8; // 附件
    public static final int FIELD_TYPE_CLASS = 10; // 分类法
    public static final int FIELD_TYPE_HTML = 12; // 大文本类型, HTML方式处理
    public static final int FIELD_TYPE_RELDOC = 14; // 相关文档类型
    public static final int FIELD_TYPE_INPUT_SELECT = 15; // 可输入的下拉列表
    public static final int FIELD_TYPE_HTML_CHAR = 16; // HTMLChar类型的(编辑器)
    public static final int FIELD_TYPE_SUGGESTION = 17; // 添加可输入提示列表
    /* 不同标签方式的字段类型的定义 结束 */

    /* 资源块参数相关定义 开始 */
    public static final int FIELD_TYPE_SELFDEFINE = 1;// 自定义类型
    public static final int FIELD_TYPE_PASSWORD = 2;// 普通密文类型
    public static final int FIELD_TYPE_NORMALTEXT = 3;// 普通文本类型
    public static final int FIELD_TYPE_MULTITEXT = 4;// 多行文本
    public static final int FIELD_TYPE_TRUEORFALSE = 5;// 是非框
    public static final int FIELD_TYPE_RADIO = 6;// 单选钮
    public static final int FIELD_TYPE_SELECT = 7;// 选择项
    public static final int FIELD_TYPE_CHECKBOX = 9;//多选项
    public static final int FIELD_TYPE_TIMESTAMP = 11; //时间戳
    public static final int FIELD_TYPE_SELCHANNEL = 18;//栏目选择树
    public static final int FIELD_TYPE_INT = 19;//整型
    public static final int FIELD_TYPE_METAVIEWFIELD = 22;//视图字段
    public static final int FIELD_TYPE_SELDOCUMENT = 21; // 文档选择
    public static final int FIELD_TYPE_SELMETAVIEW = 20; // 视图选择
    
    /* 资源块参数相关定义 结束 */

    //-- 资源块预设的参数 --
    public static final String WIDGET_STYLE_PARAMETER = "WSTYLEID";//资源风格
    public static final String CONTENT_STYLE_PARAMETER = "CSTYLEID";//内容风格
    /**
     * Each row begins with the parameter name, its label and its type code as a decimal string, so
     * FIELD_TYPE_INT becomes "19". isFixedParameter compares only the first column, against an
     * upper-cased input. A name added here in lower case would therefore never match.
     */
    public static final String[][] FIEXED_PARAMETERS ={
    	{ WIDGET_STYLE_PARAMETER, "资源风格"	, String.valueOf(FIELD_TYPE_INT), "0", "", "WDEFAULTSTYLE"},
    	{ CONTENT_STYLE_PARAMETER, "内容风格"	, String.valueOf(FIELD_TYPE_INT), "0", "", "CDEFAULTSTYLE"},
    	{ "HEADDISPLAY"		   , "显示资源头部"	, String.valueOf(FIELD_TYPE_TRUEORFALSE), "1", "1", ""},
    	{ "BACKGROUND"		   , "资源背景图片", String.valueOf(FIELD_TYPE_NORMALTEXT), "0", "", ""}
    };
    
    /**
     * 支持的WidgetParameter参数类型
     */
    public final static WidgetParameterTypes WidgetParameter_TYPES;

    static {
        // Only the fifteen codes registered below are known to the registry. Codes such as
        // FIELD_TYPE_PASSWORD, FIELD_TYPE_MULTITEXT, FIELD_TYPE_TIMESTAMP and FIELD_TYPE_HTML are
        // not registered.
        WidgetParameter_TYPES = new WidgetParameterTypes();

        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_INT, "整数", "int");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_NORMALTEXT, "普通文本", "normalText");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_TRUEORFALSE, "是非框", "trueOrFalse");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_RADIO, "单选钮", "radio");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_CHECKBOX, "多选", "checkbox");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_SELECT, "下拉列表", "select");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_INPUT_SELECT, "可输入下拉列表", "inputselect");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_SUGGESTION, "可输入提示列表", "suggestion");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_CLASS, "分类法", "classInfo");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_HTML_CHAR, "编辑器", "editorChar");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_APPENDIX, "附件", "appendix");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_SELCHANNEL, "栏目选择树", "selchannel");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_SELDOCUMENT, "文档选择", "seldocument");
        WidgetParameter_TYPES.registerWidgetParameterType(WidgetConstants.FIELD_TYPE_SELMETAVIEW, "视图选择","selectMetaView");
        // The literal 22 has the same value as FIELD_TYPE_METAVIEWFIELD.
        WidgetParameter_TYPES.registerWidgetParameterType(22, "视图字段", "selMetaViewField");
    }
    
    /**
     * 是否是固定参数(只读参数)
     */
    public static boolean isFixedParameter(String sParamName){
    	// Upper-casing makes the check case-insensitive. For example, "wstyleid" and "HeadDisplay"
    	// both return true, while "TITLE" returns false after all four rows are scanned. A null
    	// name throws NullPointerException here.
    	String sParamNameUpper = sParamName.toUpperCase();
    	for(int i=0;i<WidgetConstants.FIEXED_PARAMETERS.length;i++){
    		if(WidgetConstants.FIEXED_PARAMETERS[i][0].equals(sParamNameUpper))
    			return true;
    	}
    	// Reached only when no row's first column equals the upper-cased name.
    	return false;
    }
    
}
