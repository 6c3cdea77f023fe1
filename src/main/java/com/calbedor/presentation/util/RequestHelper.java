/*
 * Wraps one servlet request and response to read the request's parameters against an XML
 * configuration kept beside the requested page. It type-checks those parameters and turns them
 * into query strings, hidden form fields, script blocks and SQL filter parts. doValid copies the
 * request parameters into an internal table, fills in configured defaults and validates each
 * configured parameter. Reads and serializers call doValid lazily the first time they need values.
 * Names are matched case-insensitively through a second map from the upper-cased name to the first
 * spelling stored. The search, order and page-size values feed getPageFilter and getWhereSQL.
 * forward and sendRedirect dispatch only to JSP targets outside WEB-INF.
 */
package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUrl;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.database.FieldInfo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestHelper{
	
	   /**
	    * HttpServletRequest
	    */
       private HttpServletRequest m_oRequest;

       /**
        * HttpServletResponse
        */
       private HttpServletResponse m_oResponse;
       
       /**
        * Used by doValid and reloadPageConfig to map request paths to real directories, where the
        * page XML files are looked up.
        */
       private ServletContext m_oServletContext;
       
       /**
        * 参数名称对列表
        */
       private Hashtable m_hParameterValue;
       
       /**
        * Once true, getValue and the serializers stop calling doValid. doValid sets it before it
        * validates the configured parameters, because that validation reads values through
        * getValue.
        */
       private boolean m_bParsed = false;
       
       /**
        * Chooses how getValueFromRequest decodes values: POST values always go through
        * CMyString.getStr, while GET values depend on a system setting.
        */
       private boolean m_bPostMethod = false;
       
       /**
        * Page size used when the PageMaxCount parameter is missing or not an integer.
        */
       private static final int MAX_ROW_NUM = 1000;
       
       public static final String PARAM_NAME_SEARCH_KEY = "SearchKey";
       
       public static final String PARAM_NAME_SEARCH_TABLE = "SearchTable";
       
       public static final String PARAM_NAME_SEARCH_VALUE = "SearchValue";
       
       public static final String PARAM_NAME_ORDER_FIELD = "OrderField";
       
       public static final String PARAM_NAME_ORDER_TYPE = "OrderType";

       /**
        * Stays null until doValid finds the page's XML file. The search script builder and the
        * where-clause makers read it.
        */
       private PageParameters m_oPageParameters = null;
       
       
       /**
        * Maps an upper-cased parameter name to the first spelling passed to setValue, so a later
        * lookup like "pageno" finds a value stored as "PageNo".
        */
       private HashMap m_hNameMap = null;
       
       
       /**
        * Builds a detached helper with no request. m_bParsed starts true, so getValue never calls
        * doValid, and only values put in through setValue are visible.
        */
       public RequestHelper() {
           m_hParameterValue = new Hashtable();
           m_hNameMap = new HashMap();
           m_bParsed = true;
       }


       
       /**
        * @param request
        * @param response
        */
       public RequestHelper(HttpServletRequest request, HttpServletResponse response,ServletContext oServletContext) {
    	   setRequest(request);
    	   setResponse(response);
    	   // Detects the method from the request itself. The four-argument constructor can
    	   // override this result.
    	   m_bPostMethod= "POST".equalsIgnoreCase(request.getMethod());
    	   m_oServletContext = oServletContext;
    	   m_hParameterValue = new Hashtable();
           m_hNameMap = new HashMap();
       }
       
       /**
        * @param request
        * @param response
        */
       public RequestHelper(HttpServletRequest request, HttpServletResponse response,ServletContext oServletContext,boolean bPostMethod) {
    	   // Runs the three-argument constructor and then replaces the detected method flag with
    	   // the caller's choice, starting from empty tables.
    	   this(request, response,oServletContext);
           m_bPostMethod=bPostMethod;
           m_hParameterValue = new Hashtable();
           m_hNameMap = new HashMap();
       }

       public HttpServletRequest getRequest() {
           return m_oRequest;
       }

       public void setRequest(HttpServletRequest request) {
    	   m_oRequest = request;
       }

       public HttpServletResponse getResponse() {
           return m_oResponse;
       }

       public void setResponse(HttpServletResponse response) {
    	   m_oResponse = response;
       }
       
       /**
        *  解析URL，初始化参数值，并进行有效性验证
        * 
        * @throws WCMException
        */
       public void doValid() throws WCMException {
           // Tolerates a page with no XML file: it then leaves the parameter table empty. A lazy
           // call from getValue passes true and throws instead.
           doValid(false);
       }
       
       
       public void doValid(boolean bLikeCoral6XConfigFilePath)throws WCMException{
               if(m_oRequest == null){
                   throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label1", "指定的HttpServletRequest对象无效!"));
               }
               String sHttpFileName = m_oRequest.getRequestURI();
               String sFileName = CMyFile.extractHttpFileName(sHttpFileName);
               // Strips the context path so that getRealPath receives a path inside the web
               // application.
               sHttpFileName = sHttpFileName.substring(m_oRequest.getContextPath().length());
               // 得到页面所在的目录
               String sFilePath = CMyFile.extractFilePath(m_oServletContext.getRealPath(sHttpFileName));
               
               // Takes the name up to the first dot, so list.jsp looks for list.xml. A name with
               // no dot, or one that starts with a dot, is used whole.
               int iPos = sFileName.indexOf(".");
               String sSimpleFileName = "";
               if(iPos > 0){
                   sSimpleFileName = sFileName.substring(0,iPos);
               }else{
                   sSimpleFileName = sFileName;
               }
               // Without a configuration file no request parameter is copied. With
               // bLikeCoral6XConfigFilePath false, getters then see only values added later
               // through setValue.
               if (!CMyFile.fileExists(sFilePath + sSimpleFileName + ".xml")){
            	   if (bLikeCoral6XConfigFilePath)
                       throw new WCMException(55,I18NMessage.get(RequestHelper.class, "RequestHelper.label2", "页面配置文件[") + sSimpleFileName 
                                          + ".xml" + I18NMessage.get(RequestHelper.class, "RequestHelper.label3", "]没有找到！"));
            	   m_bParsed = true;
            	   return;
               }
               m_oPageParameters = PageParameters.getParametersOfPage(sFileName,sFilePath);
               Enumeration em = this.m_oRequest.getParameterNames();
               String sValue = null;
               String sParamName = null;
               // 将请求对象中的参数值放到本对象中
               while(em.hasMoreElements()){
                   sParamName = (String)em.nextElement();
                   // 根据参数名在页面配置信息中找到该参数的配置
                   PageParameter parm = null;
                   int iSize = m_oPageParameters.size();
                   for (int i = 0; i < iSize; i++) {
                       PageParameter pp = (PageParameter) m_oPageParameters.get(i);
                       // Configured names are matched to request names without regard to case, and
                       // the first matching entry wins.
                       if (pp.getName().equalsIgnoreCase(sParamName)) {
                           parm = pp;
                           break;
                       }
                   }
                   //设置参数值
                   sValue = getValueFromRequest(sParamName);
                   // A blank or all-space value is replaced by the configured default, if any.
                   // Otherwise it stays as the trimmed empty string.
                   if (sValue == null || (sValue = sValue.trim()).length() == 0){ 
                       // 如果设定了默认值，则使用默认值 
                       if (parm != null){
                           sValue = CMyString.showNull(parm.getDefault());
                       }
                   }
                   if (sValue != null) { 
                       // An empty value is kept only for unconfigured parameters or "string" ones.
                       // For example, an empty value for an "int" parameter with no default is
                       // dropped, so it counts as absent instead of failing the number check.
                       if ((!CMyString.isEmpty(sValue)) || (parm == null || "string".equalsIgnoreCase(parm.getType())))
                           setValue(sParamName, sValue);
                   }
               }
               // Must be set before the loop below: doValidAndSaveParamValue reads through
               // getValue, which would otherwise call doValid again and recurse.
               m_bParsed = true;
               for(int i=0 ; i < m_oPageParameters.size();i++){
                   PageParameter PageParam = (PageParameter)m_oPageParameters.get(i);
                   if(PageParam!=null){
                      doValidAndSaveParamValue(PageParam);
                   }
               }
               // Runs last, so that an explicit PageMaxCount from the request or from its
               // configured default takes priority over MAX_ROW_NUM.
               putPageMaxCount();
       }
       
       private void putPageMaxCount()throws WCMException{
              // If the parameter is absent or empty, it stores MAX_ROW_NUM as the string "1000".
              String sMaxRownum = (String)getValue(RequestHelper.PAGE_MAX_PAGE_COUNT);
              if(CMyString.isEmpty(sMaxRownum)){
                  setValue(RequestHelper.PAGE_MAX_PAGE_COUNT, RequestHelper.MAX_ROW_NUM+"");
              }
       }
       
       private boolean existPageMaxCount()throws WCMException{
           Object oPageMax = getValue(RequestHelper.PAGE_MAX_PAGE_COUNT);
           return (oPageMax!=null);
       }
       
       
       /**
        * 按照配置文件中定义的参数类型验证参数值
        */
       private void validTypeOfParamValue(PageParameter p,String value)throws WCMException{
               // Type names are compared in lower case. "string" and any type not listed below
               // accept every value. A value that does not fit its type throws code 10 with the
               // description, the name and the bad value.
               String sParamType = p.getType().toLowerCase();
               if(sParamType.equals("string")){
                   return;
               }
               if (sParamType.equals("int")) {
                   try {
                       Integer.parseInt(value);
                   } catch (Exception e) {
                       throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label4", "页面所需参数[") 
                               + p.getDesc() + "][" + p.getName()
                               + I18NMessage.get(RequestHelper.class, "RequestHelper.label5", "]类型不对![")
                               + value + I18NMessage.get(RequestHelper.class, "RequestHelper.label6", "]不是整型数"),e);
                   }
               }
               if (sParamType.equals("long")) {
                   try {
                       Long.parseLong(value);
                   } catch (Exception e) {
                       throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
                               + p.getDesc() + "][" + p.getName()
                               + I18NMessage.get(RequestHelper.class, "RequestHelper.label5", "]类型不对![") 
                               + value + I18NMessage.get(RequestHelper.class, "RequestHelper.label7", "]不是长整型"));
                   }
               }
               if(sParamType.equals("boolean")){
                   try {
                       // A boolean must be the integer 0 or 1. For example, "true" or "2" is
                       // rejected.
                       int iValue = Integer.parseInt(value);
                       if (iValue != 1 && iValue != 0) {
                           throw new Exception();
                       }
                   } catch(Exception e) {
                       throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
                               + p.getDesc() + "][" + p.getName()
                               + I18NMessage.get(RequestHelper.class, "RequestHelper.label5", "]类型不对![")
                               + value + I18NMessage.get(RequestHelper.class, "RequestHelper.label8", "]不是布尔型"));                }
               }
               if (sParamType.equals("float")) {
                   try {
                       Float.parseFloat(value);
                   } catch (Exception e) {
                       throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
                               + p.getDesc() + "][" + p.getName()
                               + I18NMessage.get(RequestHelper.class, "RequestHelper.label5", "]类型不对![")
                               + value + I18NMessage.get(RequestHelper.class, "RequestHelper.label9", "]不是浮点数"));
                   }
               }
       }
       
       /**
        * 获取表单中指定的参数值，对于get方法传递的请求将对解码处理。
        * 对于同名参数（如在页面上有多个同名选择表单)，可能传入多个值。将多个值的
        * 使用“，”分割
        * @param sParamName
        * @return
        */
       private String getValueFromRequest(String sParamName) {
           // Returns null when the parameter is missing, so doValid can tell an absent value from
           // an empty one.
           String[] sParamValues = m_oRequest.getParameterValues(sParamName);
           if(sParamValues==null || sParamValues.length==0) return null;
           boolean bFettle = true;
           try{
               // POST values are always passed through CMyString.getStr. GET values are passed
               // through only when REQUEST_ENCODING_ENABLE is "true", which is also the default.
               // If the config lookup fails, the flag stays true.
               bFettle = (m_bPostMethod) ? true 
                         : ConfigServer.getServer().getSysConfigValue("REQUEST_ENCODING_ENABLE", "true").trim().equalsIgnoreCase("true");
           }catch (WCMException e) {
           }
           if(sParamValues.length == 1){
        	   return (bFettle) ? (CMyString.getStr(sParamValues[0], m_bPostMethod)) 
                       : (sParamValues[0]);
           }
           // Repeated parameters are joined with commas in request order. For example, ?id=3&id=7
           // gives "3,7".
           String strValue = null;
           for (int i = 0; i < sParamValues.length; i++) {
               if(i==0) 
                  strValue= ((bFettle) ? CMyString.getStr(sParamValues[i], m_bPostMethod)
                            : sParamValues[i]);
               else
                   strValue+= ","+((bFettle) ? CMyString.getStr(sParamValues[i], m_bPostMethod)
                               : sParamValues[i]);
           }
           return strValue;
       }
 
            
       /**
        * 获取参数值
        * @return
        */
       private Object getValue(String sParamName) throws WCMException {
            // The first read on a request-backed helper parses with bLikeCoral6XConfigFilePath
            // set, so a page without an XML file makes every getter throw code 55.
            if(!m_bParsed) doValid(true);
            
            // Falls back to the name as given when no spelling was recorded, which still finds
            // values stored before the name map existed for them.
            String sRealParamName = (String)m_hNameMap.get(sParamName.toUpperCase());
            if(sRealParamName==null) sRealParamName = sParamName;
            
            return m_hParameterValue.get(sRealParamName);
       }
       
       /**
        * 以字符串类型获取参数值
        * @return
        */
       public String getString(String sParamName)throws WCMException {
              Object oValue = getValue(sParamName);
              if(oValue == null) return null;
              return (String)oValue;
       }
       
       /**
        * 以日期类型获取参数值
        */
       public CMyDateTime getDateTime(String sParamName) throws WCMException {
           Object oValue = getValue(sParamName);
           if(oValue == null) return null;
           CMyDateTime sdtValue = new CMyDateTime();
           try {
        	   // Uses CMyDateTime's default string parsing. Any failure is rethrown as code 2 and
        	   // carries the raw value.
        	   sdtValue.setDateTimeWithString((String) oValue);
               return sdtValue;
           } catch (Exception e) {
               throw new WCMException(2,I18NMessage.get(RequestHelper.class, "RequestHelper.label10", "属性格式不是日期型！[") + oValue + "]");
           }
       }
       
       /**
        * 以日期类型获取参数值
        */
       public CMyDateTime getDateTime(String sParamName,String sFormat) throws WCMException {
           Object oValue = getValue(sParamName);
           if(oValue == null) return null;
           
           CMyDateTime sdtValue = new CMyDateTime();
           try {
        	   sdtValue.setDateTimeWithString((String) oValue, sFormat);
               return sdtValue;
           } catch (Exception e) {
               throw new WCMException(2,I18NMessage.get(RequestHelper.class, "RequestHelper.label10", "属性格式不是日期型！[")
                                         + oValue + "]");
           }
       }
       
       /**
        * 以长整型类型获取参数值，不存在返回默认值
        */
       public long getLong(String sParamName,long defaultValue) throws WCMException {
           // The default applies only when the parameter is absent. A present value that is not a
           // long, such as "" or "12a", throws code 2.
           Object oValue = getValue(sParamName);
           if(oValue == null) return defaultValue;
           try {
               long iValue = Long.parseLong(oValue.toString());
               return iValue;
           } catch (Exception e) {
               throw new WCMException(2,I18NMessage.get(RequestHelper.class, "RequestHelper.label11", "属性格式不是长整型！[")
                                         + oValue + "]");
           }
       }
       
       /**
        * 以整型类型获取参数值，不存在时返回默认值
        */
       public int getInt(String sParamName,int defaultValue) throws WCMException {
           Object oValue = getValue(sParamName);
           if(oValue == null) return defaultValue;
           try {
               int iValue = Integer.parseInt(oValue.toString());
               return iValue;
           } catch (Exception e) {
               throw new WCMException(2,I18NMessage.get(RequestHelper.class, "RequestHelper.label12", "属性格式不是整型！[")
                                         + oValue + "]");
           }
       }

       /**
        * 以布尔类型获取参数值，不存在时返回默认值
        */
       public boolean getBoolean(String sParamName,boolean defaultValue) throws WCMException {
           // Reuses getInt, so the default becomes 1 or 0. Any nonzero integer counts as true (for
           // example "2"), and a non-integer throws.
           return (getInt(sParamName,(defaultValue?1:0))!=0);
       }
       
       public String toString(){
           String sResult = "";
           // Entries come out in Hashtable enumeration order, which does not follow insertion
           // order.
           Enumeration em = m_hParameterValue.keys();
           Object oKey = null;
           Object oValue = null;
           while(em.hasMoreElements()){
             oKey = em.nextElement();
             oValue = m_hParameterValue.get(oKey);
             if(oValue==null) continue;
             sResult += "Parameter Name:"+oKey.toString()+"     Parameter Value:"+oValue+"\n";
           }
           return sResult;
       }

       /**
        * 转换为URL字符串，用于页面转向
        * @return
        * @throws WCMException 
        */
       public String toURL()throws WCMException{
           if(!m_bParsed)doValid();
           // Joins the request URI without its query and every stored value, including defaults
           // and values set through setValue.
           return m_oRequest.getRequestURI()+"?"+toURLParameters();
       }
       
       public String toURLParameters()throws WCMException{
           if(!m_bParsed)doValid();
           String sResult = "";
           Enumeration em = m_hParameterValue.keys();
           Object oKey = null;
           Object oValue = null;
           boolean bSign = false;
           while(em.hasMoreElements()){
               oKey = em.nextElement();
               // The PageMaxCount entry is skipped only when getValue cannot resolve it, that is,
               // when its spelling in the name map points to no stored value.
               if(oKey.equals(RequestHelper.PAGE_MAX_PAGE_COUNT)&&(!existPageMaxCount()))
                   continue;
             oValue = m_hParameterValue.get(oKey);
             if(oValue==null) continue;
             if(bSign){
                 sResult+= "&";
             }else{
                 bSign = true;
             }
             // Only values are URL-encoded. Names are written as stored.
             sResult+= oKey.toString()+"="+CMyString.URLEncode(oValue.toString());
           }
           return sResult;
       }
       
       public String toHTMLHidden()throws WCMException{
           if(!m_bParsed)doValid();
           String sResult = "";
           Enumeration em = m_hParameterValue.keys();
           Object oKey = null;
           Object oValue = null;
           while(em.hasMoreElements()){
               oKey = em.nextElement();
               if(oKey.equals(RequestHelper.PAGE_MAX_PAGE_COUNT)&&(!existPageMaxCount()))
                   continue;
             oValue = m_hParameterValue.get(oKey);
             if(oValue==null) continue;
             // Names and values are both escaped for use inside an HTML attribute. Each field ends
             // with a newline.
             sResult+= "<input type=hidden name=\""+CMyString.filterForHTMLValue(oKey.toString())+"\" value=\""+CMyString.filterForHTMLValue(oValue.toString())+"\">\n";
           }
           return sResult;
       }
       
       public String toTRSRequestParam()throws WCMException{
           if(!m_bParsed)doValid();
           String sResult = "<script>\n";
           Enumeration em = m_hParameterValue.keys();
           Object oKey = null;
           Object oValue = null;
           while(em.hasMoreElements()){
             oKey = em.nextElement();
             if(oKey.equals(RequestHelper.PAGE_MAX_PAGE_COUNT)&&(!existPageMaxCount()))
                    continue;
             oValue = m_hParameterValue.get(oKey);
             if(oValue==null) continue;
             // The emitted script calls setParameter on a client-side TRSRequestParam object,
             // which must already be defined when this block runs. Names and values are escaped
             // for JavaScript string literals.
             sResult+= "TRSRequestParam.setParameter(\""+CMyString.filterForJs(oKey.toString())+"\", \""+CMyString.filterForJs(oValue.toString())+"\");\n";
           }
           sResult += "</script>";
           return sResult;
       }

       public String toInitSearchJavaScript()throws WCMException{
           if(!m_bParsed)doValid();
           // The script assumes a form named frmSearch that has one field for each configured
           // search parameter.
           String sResult = "<script>\n"
               + I18NMessage.get(RequestHelper.class, "RequestHelper.label13", "//初始化检索Form\n")
               + " var frmSearch = document.frmSearch;";
           PageParameter pp;
           int iSize = m_oPageParameters.size();
           for (int i = 0; i < iSize; i++) {
               pp = (PageParameter) m_oPageParameters.get(i);
               // Only configured parameters that are flagged for search are emitted. Values are
               // read from the table by the configured name exactly, without the case-insensitive
               // name map.
               if (pp != null && pp.isSearch()) {
                   String sName = pp.getName();
                   if (sName.equals(RequestHelper.PAGE_MAX_PAGE_COUNT)&& (!existPageMaxCount()))
                       continue;
                   String sValue = (String) m_hParameterValue.get(sName);
                   if (sValue == null)
                       continue;
                   sResult += "    //" + pp.getDesc() + "\n";
                   sResult += "    frmSearch." + sName + ".value="
                             + getInitSearchValue(pp, sValue) + ";\n";
               }
           }
           sResult += "</script>";
           return sResult;
       }
       
       private String getInitSearchValue(PageParameter pp, String sValue) {
              sValue = CMyString.filterForJs(sValue);

              // Switches on the hash code of the lower-cased type name. Each listed code gets its
              // value wrapped in double quotes as a JavaScript string literal, and every other
              // type is emitted bare, as a literal of its own.
              switch (pp.getType().toLowerCase().hashCode()) {
              case 3560141:
              case 3076014:
              case 1793702779:
              case -891985903:
                  return "\"" + sValue + "\"";

              default:
                  return sValue;
              }
       }

       public void reloadPageConfig() throws WCMException {
              // The configuration to reload is found from the Referer header, that is, from the
              // page that sent this request, not from the current URI.
              String sReferer = m_oRequest.getHeader("referer");
              if (sReferer == null) throw new WCMException(10, "Error Request:" + sReferer);
              String sFileName = CMyFile.extractHttpFileName(sReferer);
              int iPos = sFileName.indexOf("?");
              if (iPos > 0)
                  sFileName = sFileName.substring(0, iPos);
              String sServerName = m_oRequest.getScheme() + "://" + m_oRequest.getServerName();
              if (!("http".equalsIgnoreCase(m_oRequest.getScheme()) && m_oRequest.getServerPort() == 80)
                      && !("https".equalsIgnoreCase(m_oRequest.getScheme()) && m_oRequest.getServerPort() == 443)){
                  sServerName += ":" + m_oRequest.getServerPort();
              }
              sServerName += m_oRequest.getContextPath();
              // Matches without regard to case. A referer from another host or context throws code
              // 10 after it is printed to standard output.
              int iServerNameIndex = sReferer.toLowerCase().indexOf(sServerName.toLowerCase());
              if (iServerNameIndex < 0){
                  System.out.println("Error Request:"+sReferer);
                  throw new WCMException(10, "Error Request:" + sReferer);
              }
              // The rest after the server prefix is the page path inside the application, and it
              // is resolved to a real directory for the reload.
              sReferer = sReferer.substring(iServerNameIndex + sServerName.length());
              PageParameters.reloadParametersOfPageName(sFileName, CMyFile.extractFilePath(m_oServletContext.getRealPath(sReferer)));
       }
       
       public void removePageConfig(String sPageName){
              PageParameters.removeParametersOfPageName(sPageName);
       }
       
       /**
        * 缺省名称为SearchKey的参数为页面查询条件的字段名
        * 使用“,”分割表示多个字段
        * @return
        * @throws WCMException 
        */
       public String getSearchKey()throws WCMException{
              if(CMyString.isEmpty(getString(RequestHelper.PARAM_NAME_SEARCH_KEY))) return null;
              // Strips semicolons, quotes, CR, LF and hyphens, and the words delete, update and
              // insert in any case, then escapes the result for HTML. For example, "title;DELETE"
              // becomes "title". The result is a comma-separated list of column names.
              return CMyString.filterForHTMLValue(getString(RequestHelper.PARAM_NAME_SEARCH_KEY).replaceAll("(?i)[;'\n\r\\-]|delete|update|insert",""));
       }
       
       public void setSearchKey(String searchKey){
           setValue(RequestHelper.PARAM_NAME_SEARCH_KEY, searchKey);
       }
       
       public String getSearchValue() throws WCMException{
           return getString(RequestHelper.PARAM_NAME_SEARCH_VALUE);
       }
       
       public void setSearchValue(String searchValue){
           setValue(RequestHelper.PARAM_NAME_SEARCH_VALUE, searchValue);
       }
       
          
       /**
        * 参数有效性验证并赋值
        * @throws WCMException
        */
       private void doValidAndSaveParamValue(PageParameter p) throws WCMException {
            // Reads through getValue, so a request parameter named "pageno" satisfies a configured
            // "PageNo".
            String sValue = (String)getValue(p.getName());
            
            // Only a null value fails the required check. The empty string kept for a "string"
            // parameter counts as supplied.
            if (p.isRequired() && sValue == null){
               throw new WCMException(10,CMyString.format(I18NMessage.get(RequestHelper.class, "RequestHelper.label14", "页面所需参数[{0}]没有传入!"),
                                            new String[]{p.getName()}));
            }
            if (!CMyString.isEmpty(sValue))
              validTypeOfParamValue(p,sValue);
            // The default is stored under the configured spelling of the name. This replaces an
            // empty value or fills in one the request never sent.
            if (CMyString.isEmpty(sValue) && p.getDefault() != null) {
                setValue(p.getName(), p.getDefault());
            }
       }

       /**
        * 记录参数的名称和值，方法内部对参数名大小写无关
        * @param sParamName
        * @param sValue
        * @return 
        */
       public Object setValue(String sParamName,String sValue){
              String sParamNameUpCase = sParamName.toUpperCase();
              // Only the first spelling of a name is recorded. Later calls whose names differ only
              // in case do not change the mapping, but they still store under their own exact key.
              if(!m_hNameMap.containsKey(sParamNameUpCase))
                  m_hNameMap.put(sParamNameUpCase,sParamName);
              // Returns the value stored before under this exact key, or null if there was none.
              return m_hParameterValue.put(sParamName, sValue);
       }
       
       public String getSearchTableName()throws WCMException{
           return getString(RequestHelper.PARAM_NAME_SEARCH_TABLE);
       }
       
       /**
        * @param tableName
        */
       public void setSearchTableName(String tableName){
           setValue(RequestHelper.PARAM_NAME_SEARCH_TABLE, tableName);
       }
       
       public String getOrderField()throws WCMException{
           return getString(RequestHelper.PARAM_NAME_ORDER_FIELD);
       }
       
       public void setOrderField(String orderField){
           setValue(RequestHelper.PARAM_NAME_ORDER_FIELD,orderField);
       }
       
       public String getOrderType()throws WCMException{
           return getString(RequestHelper.PARAM_NAME_ORDER_TYPE);
       }
       
       public void setOrderType(String orderType){
           setValue(RequestHelper.PARAM_NAME_ORDER_TYPE,orderType);
       }
       public WCMFilter getPageFilter(WCMFilter filter) throws WCMException {
              // The configured-parameter conditions come first. The SearchTable, SearchKey and
              // SearchValue conditions are ANDed after them in parentheses, or used alone when the
              // first part is empty.
              WhereSQLMaker maker = new WhereSQLMaker(m_oPageParameters);
              maker.makeWhereSQL(this);
              String sWhereSQL = maker.getWhereSQL();
              

              DefaultWhereSQLMaker maker2 = new DefaultWhereSQLMaker(getSearchTableName(),getSearchKey(),getSearchValue());
              maker2.makeWhereSQL();
              String sWhereSQL2 = maker2.getWhereSQL();
              
              if (sWhereSQL == null||sWhereSQL.length() == 0) {
                  sWhereSQL = (sWhereSQL2 == null) ? "" : sWhereSQL2;
              }else{
                  if (sWhereSQL2 != null && sWhereSQL2.length() > 0) {
                      sWhereSQL += " and (" + sWhereSQL2 + ")";
                  }                  
              }
              
              // The second maker's bind values are appended to the first maker's list, in place,
              // so their order matches the placeholders in the combined clause.
              List lst = maker.getSearchValues();
              if(maker2.getSearchValues()!=null){
                  if(lst==null) lst=maker2.getSearchValues();
                  else
                  lst.addAll(maker2.getSearchValues());
              }
              WCMFilter oFilter = new WCMFilter("", sWhereSQL, getOrderSQL());
              oFilter.setSearchValues(lst);
              // Conditions from the caller's filter are merged into the page filter after the
              // page's own where clause and order are set.
              oFilter.mergeWith(filter);
              String sMaxRowNum = getString(RequestHelper.PAGE_MAX_PAGE_COUNT);
              int myMaxRows= MAX_ROW_NUM;      
              // Falls back to MAX_ROW_NUM when PageMaxCount is missing or not an integer.
              // Integer.parseInt(null) also throws NumberFormatException.
              try { 
            	  myMaxRows = Integer.parseInt(sMaxRowNum);
              } catch (NumberFormatException localNumberFormatException) {}             
              oFilter.setMaxRowNumber(myMaxRows);

              return oFilter;
       }
       
       /**
        * Unlike getPageFilter, the search-key conditions here are built as literal SQL by
        * getDefaultWhereSQL, not as bind values.
        */
       public String getWhereSQL() throws WCMException {
           
           WhereSQLMaker maker = new WhereSQLMaker(m_oPageParameters);
           maker.makeWhereSQL(this);
           String sWhereSQL = maker.getWhereSQL();
           String sDefaultWhereSQL = getDefaultWhereSQL();
           if (sWhereSQL == null||sWhereSQL.length() == 0) {
               sWhereSQL = sDefaultWhereSQL;
           }else{
               if (sDefaultWhereSQL != null && sDefaultWhereSQL.length() > 0) {
                   sWhereSQL += " and (" + sDefaultWhereSQL + ")";
               }
               
           }
           return sWhereSQL;
       }
       
       /**
        * Returns the empty string unless the table, the key and the value are all present.
        */
       private String getDefaultWhereSQL()throws WCMException{
           String sTableName = getSearchTableName();
           if(sTableName==null||sTableName.length()==0) return "";
           String sSearchKey = getSearchKey();
           if(sSearchKey==null||sSearchKey.length()==0) return "";
           String sSearchValue = getSearchValue();
           if(sSearchValue==null||sSearchValue.length()==0) return "";
           
           // Each comma-separated key is tried against each comma-separated table, and all
           // non-empty conditions are ORed. For example, with key "title,id", table "t" and value
           // "5" this gives "title like '%5%' or id=5", if both columns exist in t.
           StringTokenizer st = new StringTokenizer(sSearchKey,",");
           String sWhere = "";
           boolean bSignTable = true;
           String sKey = null;
           String sTempWhere = null;
           String[] sTableNames = CMyString.split(sTableName, ",");
           while(st.hasMoreTokens()){
              sKey = st.nextToken();          
              for(int i=0;i<sTableNames.length;i++){
                  // Until a non-empty condition is found, each attempt replaces sWhere. After
                  // that, new conditions are appended with " or ".
                  if(bSignTable){
                      sWhere = getSingleWhereSQL(sTableNames[i],sKey,sSearchValue);
                      if(sWhere.length()==0)bSignTable = true;
                      else bSignTable = false;
                  }else{ 
                      sTempWhere = getSingleWhereSQL(sTableNames[i],sKey,sSearchValue);
                      if(sTempWhere.length()>0)
                          sWhere+=" or "+sTempWhere;
                  }
              }
           }
           return sWhere;
       }
       
       private String getSingleWhereSQL(String sTableName,String sKey,String sSearchValue)throws WCMException{
              String sSQL = "";
              // After the SQL filtering, everything from the first semicolon, quote, CR, LF or
              // hyphen onward is cut off. For example, "abc-def" becomes "abc".
              sSQL = CMyString.filterForSQL(sSearchValue);
              sSQL = sSQL.replaceAll("(?i)([;'\n\r\\-]).*","");
              FieldInfo fld = DBManager.getDBManager().getFieldInfo(sTableName,sKey);
              // A column that the database metadata does not know about contributes no condition.
              if(fld==null) return "";
              switch(fld.getDataType().getType()){
                  case Types.CHAR:
                  case Types.VARCHAR:
                      sSQL= sKey + " like '%"+sSQL+"%'";
                      break;
                  case Types.CLOB:
                      // CLOB matching is delegated to the database type, through the
                      // started-checked DBManager.
                      sSQL = getDBManager().getDBType().sqlFilterForClob(sKey, sSQL);
                      break;
                  case Types.INTEGER:
                  case Types.FLOAT:
                      // Numeric columns are compared with equality, and only when the value parses
                      // as a number. Otherwise the column is skipped.
                      if(!isNumber(sSQL)) return "";
                      sSQL= sKey+"="+sSQL.trim();
                  break;
                  case Types.DATE:
                      // Date columns never take part in keyword search.
                      sSQL="";
                      break;
                  default:
                      sSQL= sKey + " like '%"+sSQL+"%'";
              }
              return sSQL;
       }
       
       private static boolean isNumber(String sValue){
           try {
               // Accepts any BigDecimal form after trimming, such as " 12 ", "-3.5" or "1e3".
               new BigDecimal(sValue.trim());
               return true;
           } catch (NumberFormatException e) {
               return false;
           }
       }
       
       private static boolean isOrderField(String sField){
           // The limit -1 keeps trailing empty items, so "name," fails. Each item must be word
           // characters or dots with an optional asc or desc, as in "t.name desc, id".
           String[] sItems = sField.split(",", -1);
           for (int i = 0; i < sItems.length; i++) {
               if (!sItems[i].trim().matches("[\\w.]+(\\s+(?i:asc|desc))?")) return false;
           }
           return true;
       }
       
       public String getOrderSQL()throws WCMException{
           // Both OrderField and OrderType must be present and well formed, or no ordering is
           // produced at all. For example, "name" with "DESC" gives "name DESC" after
           // filterForSQL.
           if(getOrderField()==null||getOrderField().length()==0) return "";
           if(getOrderType()==null||getOrderType().length()==0) return "";
           if(!isOrderField(getOrderField())) return "";
           if(!getOrderType().trim().matches("(?i:asc|desc)")) return "";
           
           return CMyString.filterForSQL(getOrderField() + " " + getOrderType())  ;
       }
       
       
       /**
        * 获取DBManager对象
        *
        * @return DBManager 对象
        * @throws WCMException
        */
       protected DBManager getDBManager() throws WCMException {
           DBManager oDBMgr = DBManager.getDBManager();
           // Throws code 10 when the manager is missing or not started.
           if (oDBMgr == null || !oDBMgr.isStarted())
               throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label15", "DBManaer配置不正确！"));
           if (!oDBMgr.isStarted())
               throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label16", "DBManaer没有启动！"));
           return oDBMgr;
       }
       
       /**
        * 执行成功并转向成功响应的URL
        * 
        * @param sSuccesURL
        * @throws Exception
        */
       public void handleOpReports(String sSuccesURL,Reports reports) throws Exception {
              // Validates the URL and the report before dispatching. The report is put in the
              // "OperReports" request attribute, where getReports on the target page reads it
              // back.
              if(sSuccesURL==null||sSuccesURL.trim().length()<=0)
               throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label17", "传入响应Reports的URL地址无效！"));
           if(reports==null)
               throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label18", "操作执行不成功，没有获取到操作执行结果报告！"));
           
           if(!validURL(sSuccesURL)){
               throw new WCMException(10,"传入响应Reports的URL["+sSuccesURL+"]地址不合法！");
           }         
           m_oRequest.setAttribute(RequestHelper.REQUEST_ATTR_REPORT, reports);
           RequestDispatcher rd =  m_oRequest.getRequestDispatcher(sSuccesURL);
           rd.forward(m_oRequest, m_oResponse);
       }
       
       public Reports getReports(){
           return (Reports)this.m_oRequest.getAttribute(RequestHelper.REQUEST_ATTR_REPORT);
       }
       
       public void forward(String sSuccesURL) throws Exception {
            if(sSuccesURL==null){
               throw new WCMException(10,I18NMessage.get(RequestHelper.class, "RequestHelper.label19", "操作执行不成功，传入空的URL字符串！"));
            }
            // Only JSP targets outside WEB-INF pass validURL. A null dispatcher is reported with
            // code 1100.
            if(!validURL(sSuccesURL)){
                throw new WCMException(10,"传入响应Reports的URL["+sSuccesURL+"]地址不合法！");
            }
            RequestDispatcher rd =  m_oRequest.getRequestDispatcher(sSuccesURL);
           if(rd==null) throw new WCMException(1100,I18NMessage.get(RequestHelper.class, "RequestHelper.label20", "操作执行不成功，没有找到跳转到[]的RequestDispatcher"));
           rd.forward(m_oRequest, m_oResponse);           
       }

       
       private static final String REQUEST_ATTR_REPORT = "OperReports";
       
       private static final String PAGE_MAX_PAGE_COUNT = "PageMaxCount";
       
       /**
        * 只允许转向WEB-INF之外的jsp页面
        */
       private static boolean validURL(String sURL){
           // Rejects any URL containing "web-inf" in any letter case. The file name's extension
           // must then be jsp, ignoring case.
           if(sURL.toLowerCase().indexOf("web-inf")!=-1) return false;
           if(!"jsp".equalsIgnoreCase(CMyFile.extractFileExt(CMyUrl.extractFileName(sURL)))) return false;
           return true;
       }

       public String getServerName() {
           return m_oRequest.getServerName();
       }

       public int getServerPort() {
           return m_oRequest.getServerPort();
       }
       
       
       /**
        *   redirect到sNewPage页面
        * @param sNewPage  目标页面(URI格式)
        * @throws Exception
        */
       public void sendRedirect(String sNewPage)throws Exception{
           // Only parameters that the current request actually carries are passed on. The target
           // URL goes into the "RedirectUrl" attribute, for the redirect JSP to read.
           sNewPage+="?"+this.realParameters2QueryString();
           m_oRequest.setAttribute(REQUEST_ATTR_REDIRECT_URL, sNewPage);
           forward(REDIRECT_PAGE);
       }
       
       private static final String REQUEST_ATTR_REDIRECT_URL = "RedirectUrl";
       
       /**
        * A relative path, so getRequestDispatcher resolves it against the current request's path.
        * It must keep a .jsp extension to pass validURL in forward.
        */
       private static final String REDIRECT_PAGE = "../tools/custom_page_redirect.jsp";
       
       public String realParameters2QueryString()throws WCMException{
           if(!m_bParsed)doValid();
           String sResult = "";
           Enumeration em = m_hParameterValue.keys();
           Object oKey = null;
           Object oValue = null;
           boolean bSign = false;
           while(em.hasMoreElements()){
               oKey = em.nextElement();
               if(oKey.toString().equalsIgnoreCase(RequestHelper.PAGE_MAX_PAGE_COUNT)&&(!existPageMaxCount()))
                   continue;
               // Leaves out configured defaults and values added through setValue, because
               // getParameter is asked for the exact stored name.
               if(m_oRequest.getParameter(oKey.toString())==null) continue;
             oValue = m_hParameterValue.get(oKey);
             if(oValue==null) continue;
             if(bSign){
                 sResult+= "&";
             }else{
                 bSign = true;
             }
             sResult+= oKey.toString()+"="+CMyString.URLEncode(oValue.toString());
           }
           return sResult;
       }
}
