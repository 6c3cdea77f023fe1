/*
 * Shared constants for the web framework: method-type codes, parameter data-type names with paired
 * int codes, reserved and keyworded request parameter names, converter types and reserved
 * attribute names. Two lookups test parameter names. isReserveParameterName checks a fixed list
 * and ignores case. isKeyWordedParam checks a map from name to expected data type that is filled
 * once at class load.
 */
package com.calbedor.webframework;

import java.util.HashMap;
import java.util.Map;

/*
 * 定义一些常量
 */
public class FrameworkConstants {
	
	public final static int METHOD_TYPE_QUERY = 107944136;
	public final static int METHOD_TYPE_DELETE = -1335458389;
	public final static int METHOD_TYPE_SAVE = 3522941;
	public final static int METHOD_TYPE_FINDBYIDS = 433016040;
	public final static int METHOD_TYPE_FINDBYID = -678768405;
	public final static int METHOD_TYPE_ALL = 96673;
	/**
	 * Method-type codes gathered into one array for callers that iterate over them.
	 */
	public static final int[]  METHOD_TYPES =
        {
         METHOD_TYPE_QUERY ,
         METHOD_TYPE_DELETE,
         METHOD_TYPE_SAVE,
         METHOD_TYPE_FINDBYIDS, 
         METHOD_TYPE_FINDBYIDS, 
         METHOD_TYPE_FINDBYID}; 
	
	
	 public static final String DATA_TYPE_STRING="string";
	 public static final String DATA_TYPE_INT="int";
	 public static final String DATA_TYPE_LONG="long";
	 public static final String DATA_TYPE_FLOAT="float";
	 public static final String DATA_TYPE_DOUBLE="double";
	 public static final String DATA_TYPE_DATE="date";
	 public static final String DATA_TYPE_TIME="time";
	 public static final String DATA_TYPE_DATETIME="datetime";
	 public static final String DATA_TYPE_BOOLEAN="boolean";
	 
	 public final static String DATA_TYPE_PINT = "pint";
	 
	 
	 /**
	  * Int codes paired by name with each data-type string, including pint.
	  */
	 public static final int DATA_TYPE_PINT_HASHCODE=3441023;
	 public final static int DATA_TYPE_STRING_HASHCODE = -891985903;
	 public final static int DATA_TYPE_INT_HASHCODE = 104431;
	 public final static int DATA_TYPE_LONG_HASHCODE = 3327612;
	 public final static int DATA_TYPE_FLOAT_HASHCODE = 97526364;
	 public final static int DATA_TYPE_DOUBLE_HASHCODE = -1325958191;
	 public final static int DATA_TYPE_DATE_HASHCODE = 3076014;
	 public final static int DATA_TYPE_TIME_HASHCODE = 3560141;
	 public final static int DATA_TYPE_DATETIME_HASHCODE = 1793702779;
	 public final static int DATA_TYPE_BOOLEAN_HASHCODE = 64711720;
	 /**
	  * Nine type names; pint is defined above but is not in this list.
	  */
	 public final static String[] DATA_TYPES_SUPPORTED=
	        {
	        DATA_TYPE_STRING,
	        DATA_TYPE_INT,
	        DATA_TYPE_LONG,
	        DATA_TYPE_FLOAT,
	        DATA_TYPE_DOUBLE,
	        DATA_TYPE_DATE,
	        DATA_TYPE_TIME, 
	        DATA_TYPE_DATETIME, 
	        DATA_TYPE_BOOLEAN
	        };
	 
	 
	 /**
	  * Request parameter names; ObjectIds and ObjectId are the ones DefaultDeleteLogger reads,
	  * trying ObjectIds first.
	  */
	 public static final String NAME_PARAMETER_SERVICE_ID="ServiceId"; 
	 public static final String NAME_PARAMETER_METHOD_NAME="MethodName";
	 public static final String NAME_PARAMETER_OBJECT_IDS="ObjectIds";
	 public static final String NAME_PARAMETER_OBJECT_ID="ObjectId";
	 public static final String NAME_PARAMETER_SELECTED_FIELDS="SelectFields";
	 public static final String NAME_PARAMETER_ORDERBY_FIELD="OrderBy";
	 public static final String NAME_PARAMETER_ORDERBY_TYPE="OrderType";
	 public static final String NAME_PARAMETER_FROM_TABLE="FromTable";
	 /**
	  * Extra where text that the metadata and document queries put into their SQL as given: only
	  * callers inside the server (JSPRequestProcessor with a parameter map) set it, never a request.
	  */
	 public static final String NAME_PARAMETER_SQL_WHERE="_sqlWhere_";
	 
	 /**
	  * Names that callers may not use as ordinary parameters; the array is public and not final,
	  * so its contents are shared by every caller.
	  */
	 public static String[] NAME_PARAMETER_RESERVE= 
	    { 
	      NAME_PARAMETER_SERVICE_ID
	      ,NAME_PARAMETER_METHOD_NAME
	      ,NAME_PARAMETER_SQL_WHERE
	     };
	 /**
	  * Comparison ignores case, so servicEid matches; a null name throws NullPointerException on
	  * the first comparison.
	  */
	 public static boolean isReserveParameterName(String _sParameterName)
	 {
	     for(int i=0;i<NAME_PARAMETER_RESERVE.length;i++)
	     {
	         if(_sParameterName.equalsIgnoreCase(NAME_PARAMETER_RESERVE[i])) return true;
	     }    
	     return false;
	 }
	
	 /**
	  * Converter type codes numbered from 0, the default, to 4.
	  */
	 public static final int CONVERTOR_TYPE_DEFAULT=0;
     public static final int CONVERTOR_TYPE_URI= 1;
     public static final int CONVERTOR_TYPE_URL=2;
     public static final int CONVERTOR_TYPE_XML=3;
     public static final int CONVERTOR_TYPE_JSON=4;
	 
    /**
     * Maps a keyworded parameter name to its expected data-type string; it is public and not
     * final, so entries added by other code are seen by isKeyWordedParam.
     */
    public static Map KeywordedParams=new HashMap();
    
    //系统保留属性名的定义 
    //当前页
    public static final String ATTR_NAME_CURRPAGE="CURRPAGE";
    //每页页数
    public static final String ATTR_NAME_PAGESIZE="PAGESIZE";
    //每页数量
    public static final String ATTR_NAME_NUM="NUM";
    //记录结果集属性名称
    public static final String ATTR_NAME_RESULT="RESULT";
    
    public static final String ATTR_NAME_PAGER="PAGER";
    
    //属性值起始页参考值
    public static final int ATTR_VALUE_FIRST_PAGE_INDEX=1;
    
    //方法上下文属性名
    public static final String ATTR_NAME_METHODCONTEXT="MethodContext";
    static{
        // Static initializers run in textual order, so the map declared above already exists when
        // this block fills it; ObjectId is typed int while ObjectIds is a string.
        KeywordedParams.put("CURRPAGE", DATA_TYPE_INT);
        KeywordedParams.put("PAGESIZE", DATA_TYPE_INT);
        KeywordedParams.put("ObjectIds", DATA_TYPE_STRING);
        KeywordedParams.put("ObjectId", DATA_TYPE_INT);
        KeywordedParams.put("SelectFields", DATA_TYPE_STRING);
    }
    
    /**
     * Lookup is case-sensitive, unlike isReserveParameterName: CURRPAGE matches but currpage does
     * not.
     */
    public static boolean isKeyWordedParam(String _sParamName){
        return KeywordedParams.containsKey(_sParamName);
    }
    
    //当前请求的内容一起是服务器扩展
    public static final String FLAG_SELF_DEFINED_CONTENT_TYPE="SelfDefinedContentType";
    //对于文件上传，上传文件的扩展名
    public static final String FLAG_UPLOAD_FILE_EXT="FileExt";

}
