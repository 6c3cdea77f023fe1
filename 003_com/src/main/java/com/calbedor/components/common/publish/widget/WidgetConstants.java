/*
 * Holds the constants for widgets: deal-mode codes, numeric codes for parameter field types, the
 * URL parameter names for widget and content style, and a table of predefined widget parameters. A
 * static block registers a display name and key for most field types in a shared
 * WidgetParameterTypes registry. Two helpers read parameter names from column 0 of the predefined
 * table.
 */
package com.calbedor.components.common.publish.widget;

/**
 * 资源相关的常量定义
 */

public class WidgetConstants {

	
	//根据客户化定制编码，处理业务规则
	public static final int WIDGET_DEAL_MODE_UPDATE	          = 1;	//更新
	public static final int WIDGET_DEAL_MODE_IGNORE		  = 2;  //忽略
	public static final int WIDGET_DEAL_MODE_CHANGE	          = 3;	//改变
	
	
	/*
	 * 定义参数的类型
	 */
	public static final int FIELD_TYPE_ENUMVALUE       = -1;//枚举值
	/**
	 * Type codes are listed out of numeric order; they run from -1 to 22, with 0 and 13 unused.
	 */
	public static final int FIELD_TYPE_APPENDIX        = 8; //附件选择窗口
	public static final int FIELD_TYPE_CLASS           = 10;//分类法
	public static final int FIELD_TYPE_HTML            = 12;//编辑器
	public static final int FIELD_TYPE_RELDOC          = 14;//文档选择
	public static final int FIELD_TYPE_INPUT_SELECT    = 15;//可输入下拉列表
	public static final int FIELD_TYPE_HTML_CHAR       = 16;
	public static final int FIELD_TYPE_SUGGESTION      = 17;//支持动态提示的可输入下拉列表
	public static final int FIELD_TYPE_RADIO           = 6;//单选钮
	public static final int FIELD_TYPE_SELECT           = 7;//选择
	public static final int FIELD_TYPE_CHECKBOX           = 9;//多选
	
	public static final int FIELD_TYPE_NORMALTEXT          = 3; //普通文本
	public static final int FIELD_TYPE_PASSWORD            = 2; //密码
	public static final int FIELD_TYPE_MULTITEXT           = 4; //备注(多行文本)
	public static final int FIELD_TYPE_TRUEORFALSE         = 5; //是非框

	
	public static final int FIELD_TYPE_SELFDEFINE          = 1;  //自定义参数
	
	public static final int FIELD_TYPE_TIMESTAMP = 11;//时间戳，自定义类型

	public static final int FIELD_TYPE_SELCHANNEL = 18;//栏目选择树

	public static final int FIELD_TYPE_INT = 19;
	public static final int FIELD_TYPE_SELDOCUMENT = 21;
	public static final int FIELD_TYPE_SELMETAVIEW = 20;
	public static final int FIELD_TYPE_METAVIEWFIELD = 22;
	


	/*
	 * 资源定义部分
	 */
	//资源URL中关于资源样式的参数名称
	public static final String WIDGET_STYLE_PARAMETER = "WSTYLEID";
	//资源URL中关于内容样式的参数名称
	public static final String CONTENT_STYLE_PARAMETER = "CSTYLEID";
	//资源自动填充“资源实例内码”的参数名称
	public static final String WIDGET_PARAM_WIDGET_INSTANCE_ID = "#WIDGETINSTID";
	//资源自定义字段，是否显示头部
	public static final String WIDGET_PARAM_HEADDISPLAY = "HEADDISPLAY";
	

	/**
	 * 定义系统预定义资源参数
	 */
	public static final String[][] FIEXED_PARAMETERS = {
		//参数名称    参数描述    参数类型     是否允许为空，默认不允许	　默认值    绑定字段
		{WIDGET_STYLE_PARAMETER, "资源风格", String.valueOf(FIELD_TYPE_INT), "0","","WDEFAULTSTYLE"},		
		{CONTENT_STYLE_PARAMETER, "内容风格", String.valueOf(FIELD_TYPE_INT), "0","","CDEFAULTSTYLE" },
		{WIDGET_PARAM_HEADDISPLAY, "显示资源头部", String.valueOf(FIELD_TYPE_TRUEORFALSE),"1","1",""},
		{"BACKGROUND", "资源背景图片", String.valueOf(WidgetConstants.FIELD_TYPE_NORMALTEXT),"0","","" },
		{"WHEIGHT", "资源内容的高度", String.valueOf(WidgetConstants.FIELD_TYPE_NORMALTEXT),"0","auto","" },
		{"WCSSTEXT", "资源块样式", String.valueOf(WidgetConstants.FIELD_TYPE_NORMALTEXT),"0","","" },
	};
	
	
	/**
	 * Each FIEXED_PARAMETERS row holds: name, description, type code as a string, allow-empty flag
	 * ("0" or "1"), default value and bound field. The two style rows bind to WDEFAULTSTYLE and
	 * CDEFAULTSTYLE, the names Widget uses for those columns. This registry is built before the
	 * static block below because it is declared above it.
	 */
	public static final WidgetParameterTypes WidgetParameter_TYPES=new WidgetParameterTypes();
	/*
	 * 注册资源参数类型
	 */
	static{
		// Registers 15 types; ENUMVALUE, PASSWORD, MULTITEXT, HTML, RELDOC, SELFDEFINE and
		// TIMESTAMP have codes but no entry here.
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_INT, "整数", "int");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_NORMALTEXT, "普通文本", "normalText");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_TRUEORFALSE, "是非框", "trueOrFalse");		
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_RADIO, "单选钮", "radio");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_CHECKBOX, "多选", "checkbox");		
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_SELECT, "下拉列表", "select");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_INPUT_SELECT, "可输入下拉列表", "inputselect");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_SUGGESTION, "可输入提示列表", "suggestion");//支持下拉建议的可输入下拉列表
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_CLASS, "分类法", "classInfo");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_HTML_CHAR, "编辑器", "editorChar");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_APPENDIX, "附件", "appendix");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_SELCHANNEL, "栏目选择树", "selchannel");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_SELDOCUMENT, "文档选择", "seldocument");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_SELMETAVIEW, "视图选择", "selectMetaView");
		WidgetParameter_TYPES.registerWidgetParameterType(FIELD_TYPE_METAVIEWFIELD, "视图字段", "selMetaViewField");
	}
	
	/**
	 * 是否是系统预定义资源参数
	 * @param parameter，字段名称
	 * @return
	 */
	public static boolean isFixedParameter(String parameter){

		// The input is upper-cased and matched exactly against column 0, whose names are all upper
		// case, so "wheight" matches WHEIGHT. A null argument throws NullPointerException.
		String sWidgetParamName=parameter.toUpperCase();
		for (int i=0;i<FIEXED_PARAMETERS.length;i++){
			if (FIEXED_PARAMETERS[i][0].equals(sWidgetParamName)) return true;
		}	
		return false;
	}	
	
	/**
	 * 获取系统预定义的参数名称
	 * @return
	 */
	public static String[] getFixedParameters(){
		// A new array is built on each call, holding column 0 in table order from WSTYLEID to
		// WCSSTEXT, so changing it leaves the table untouched.
		String[] sFixedParams = new String[FIEXED_PARAMETERS.length];
		for (int i=0;i<FIEXED_PARAMETERS.length;i++){
			sFixedParams[i] = FIEXED_PARAMETERS[i][0];
		}	
		return sFixedParams;
	}
	
	
}
