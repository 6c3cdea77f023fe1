/*
 * Holds the web framework's shared names and codes: method and data type constants, request
 * parameter names, converter kinds and page attribute names. It also keeps two lookups. One is a
 * reserved-name list that isReserveParameterName checks without regard to case. The other is the
 * KeywordedParams map, filled by static blocks, which maps keyword parameter names to data type
 * names for isKeyWordedParam.
 */
package com.calbedor.webframework;

import java.util.HashMap;
import java.util.Map;

public class FrameworkConstants {
  
  /*
   * 判断是否是关键字属性名称
   */
  public static boolean isKeyWordedParam(String name){
    // Exact, case-sensitive key match, so "CURRPAGE" is a keyword and "currpage" is not; a null
    // name returns false because no null key is ever put.
    return KeywordedParams.containsKey(name);
  }
  /**方法类型**/
  public static final int METHOD_TYPE_QUERY = 107944136;//query 
  public static final int METHOD_TYPE_DELETE = -1335458389;//delete 
  public static final int METHOD_TYPE_SAVE = 3522941;//save 
  public static final int METHOD_TYPE_FINDBYIDS = 433016040;//findByIds 
  public static final int METHOD_TYPE_FINDBYID = -678768405;//findById 
  public static final int METHOD_TYPE_ALL = 96673;//all
  public static final int[] METHOD_TYPES = {
    METHOD_TYPE_QUERY,
    METHOD_TYPE_DELETE,
    METHOD_TYPE_SAVE,
    METHOD_TYPE_FINDBYIDS,
    METHOD_TYPE_FINDBYIDS,
    METHOD_TYPE_FINDBYID,
  };

  /**数据类型**/
public static final String DATA_TYPE_STRING = "string";
public static final String DATA_TYPE_INT = "int";
public static final String DATA_TYPE_LONG = "long";
public static final String DATA_TYPE_FLOAT = "float";
public static final String DATA_TYPE_DOUBLE = "double";
public static final String DATA_TYPE_DATE = "date";
public static final String DATA_TYPE_TIME = "time";
public static final String DATA_TYPE_DATETIME = "datetime";
public static final String DATA_TYPE_BOOLEAN = "boolean";
public static final String DATA_TYPE_PINT = "pint";
  
  /**
   * Integer keys for the data type names, paired with them only by the trailing comments.
   */
  public static final int DATA_TYPE_PINT_HASHCODE = 3441023;//pint
  public static final int DATA_TYPE_STRING_HASHCODE = -891985903;//string
  public static final int DATA_TYPE_INT_HASHCODE = 104431;//int
  public static final int DATA_TYPE_LONG_HASHCODE = 3327612;//long
  public static final int DATA_TYPE_FLOAT_HASHCODE = 97526364;//float
  public static final int DATA_TYPE_DOUBLE_HASHCODE = -1325958191;//double 
  public static final int DATA_TYPE_DATE_HASHCODE = 3076014;//date
  public static final int DATA_TYPE_TIME_HASHCODE = 3560141;//time
  public static final int DATA_TYPE_DATETIME_HASHCODE = 1793702779;//datetime
  public static final int DATA_TYPE_BOOLEAN_HASHCODE = 64711720;//boolean
/**
 * Lists nine names, and the pint type is not among them.
 */
public static final String DATA_TYPES_SUPPORTED[] = new String[] { DATA_TYPE_STRING, DATA_TYPE_INT, DATA_TYPE_LONG, DATA_TYPE_FLOAT, DATA_TYPE_DOUBLE, DATA_TYPE_DATE, DATA_TYPE_TIME, DATA_TYPE_DATETIME, DATA_TYPE_BOOLEAN };

  public static final String NAME_PARAMETER_SERVICE_ID = "ServiceId";//serviceId
  public static final String NAME_PARAMETER_METHOD_NAME = "MethodName";//methodName
  public static final String NAME_PARAMETER_OBJECT_IDS = "ObjectIds";//objectIds
  public static final String NAME_PARAMETER_OBJECT_ID = "ObjectId";//objectId
  public static final String NAME_PARAMETER_SELECTED_FIELDS = "SelectFields";//SelectFields
  public static final String NAME_PARAMETER_ORDERBY_FIELD = "OrderBy";//OrderBy
  public static final String NAME_PARAMETER_ORDERBY_TYPE = "OrderType";//OrderType
  public static final String NAME_PARAMETER_FROM_TABLE = "FromTable";//FromTable
  /**
   * Extra where text that the metadata and document queries put into their SQL as given: only
   * callers inside the server (JSPRequestProcessor with a parameter map) set it, never a request.
   */
  public static final String NAME_PARAMETER_SQL_WHERE = "_sqlWhere_";//_sqlWhere_
  /**
   * Names checked by isReserveParameterName; the field is public and not final, so its contents
   * are whatever other code leaves in it.
   */
  public static String NAME_PARAMETER_RESERVE[] = new String[] {NAME_PARAMETER_SERVICE_ID, NAME_PARAMETER_METHOD_NAME, NAME_PARAMETER_SQL_WHERE};
  
  /*转换器类型*/
  public static final int CONVERTOR_TYPE_DEFAULT = 0;
  /**
   * Converter kinds are numbered 0 to 4, and 0 is the default.
   */
  public static final int CONVERTOR_TYPE_URI = 1;
  public static final int CONVERTOR_TYPE_URL = 2;
  public static final int CONVERTOR_TYPE_XML = 3;
  public static final int CONVERTOR_TYPE_JSON = 4;

  /**
   * The match ignores case, so "serviceid" or "_SQLWHERE_" count as reserved; a null name throws
   * NullPointerException from equalsIgnoreCase.
   */
  public static boolean isReserveParameterName(String name) {
    for (int i = 0; i < NAME_PARAMETER_RESERVE.length; i++) {
      if (name.equalsIgnoreCase(NAME_PARAMETER_RESERVE[i]))
        return true;
    }
    return false;
  }
 
  /**
   * Maps a keyword parameter name to its data type name; the map is raw and mutable and is filled
   * by the static blocks below, which run in textual order after this field is set.
   */
  public static Map KeywordedParams = new HashMap();
  /**
   * 页面属性定义
   */
  
  public static final String ATTR_NAME_CURRPAGE = "CURRPAGE";//CURRPAGE
  static {
    KeywordedParams.put(ATTR_NAME_CURRPAGE, DATA_TYPE_INT);
  }
  public static final String ATTR_NAME_PAGESIZE = "PAGESIZE";//PAGESIZE
  static {
    KeywordedParams.put(ATTR_NAME_PAGESIZE, DATA_TYPE_INT);
  }
  static {
    // ObjectIds carries a list as one string, while ObjectId is typed int.
    KeywordedParams.put(NAME_PARAMETER_OBJECT_IDS, DATA_TYPE_STRING);
  }
  static {
    KeywordedParams.put(NAME_PARAMETER_OBJECT_ID, DATA_TYPE_INT);
  }
  static {
    KeywordedParams.put(NAME_PARAMETER_SELECTED_FIELDS, DATA_TYPE_STRING);
  }
  public static final String ATTR_NAME_NUM = "NUM";
  public static final String ATTR_NAME_RESULT = "RESULT";
  public static final String ATTR_NAME_PAGER = "PAGER";
  /**
   * Page numbering starts at 1, not 0.
   */
  public static final int ATTR_VALUE_FIRST_PAGE_INDEX = 1;
  
  /*类的属性*/
  public static final String ATTR_NAME_METHODCONTEXT = "MethodContext";
  
  /*常用FLAG*/
  public static final String FLAG_SELF_DEFINED_CONTENT_TYPE="SelfDefinedContentType";
  public static final String FLAG_UPLOAD_FILE_EXT="FileExt";
}
