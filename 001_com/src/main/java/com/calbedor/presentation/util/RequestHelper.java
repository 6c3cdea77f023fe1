/*
 * Collects an HTTP request's parameters into a case-insensitive lookup, checks them against a
 * per-page parameter list loaded from an XML file beside the JSP, and fills in declared defaults.
 * The typed getters, the renderers (query string, hidden fields, script) and the SQL builders for
 * WCMFilter all read the same value map. getValue and the renderers call doValid themselves while
 * m_bParsed is still false. Values added through setValue join that map, so later rendering and
 * filtering see them. handleOpReports and forward hand the request on to another JSP once its URL
 * passes validURL.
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

/**
 * 实现对页面请求参数的校验和解析的功能
 */
public class RequestHelper {
	// 用户接收页面请求参数的容器
	private Hashtable m_hParameterValue;

	//页面请求
	private HttpServletRequest m_oRequest;

	//响应对象
	private HttpServletResponse m_oResponse;

	//ServletContext对象
	private ServletContext m_oServletContext;

	//是否已经解析和校验了Request参数
	private boolean m_bParsed = false;

	// 分页最大个数
	private static final int MAX_ROW_NUM = 1000;

	//是否为POST提交方式
	private boolean m_bPostMethod = false;
	//以下为默认的检索参数
	public static final String PARAM_NAME_SEARCH_KEY = "SearchKey";
	/**
	 * Parameter names read by the search and order accessors; getDefaultWhereSQL,
	 * DefaultWhereSQLMaker and getOrderSQL build SQL text from the values stored under them.
	 */
	public static final String PARAM_NAME_SEARCH_TABLE = "SearchTable";
	public static final String PARAM_NAME_SEARCH_VALUE = "SearchValue";
	public static final String PARAM_NAME_ORDER_FIELD = "OrderField";
	public static final String PARAM_NAME_ORDER_TYPE = "OrderType";

	/**
	 * Declared parameter list of the current page, set by doValid only when the page's XML file
	 * exists and left null otherwise.
	 */
	private PageParameters m_oPageParameters = null;

	// 保持请求参数名称的原始形式
	private HashMap m_hNameMap = null;

	/**
	 * Builds a helper with no request; m_bParsed is set true so getValue never calls doValid,
	 * which needs a request, and values come only from setValue.
	 */
	public RequestHelper() {
		m_hParameterValue = new Hashtable();
		m_hNameMap = new HashMap();
		m_bParsed = true;
	}

	/**
	 * 构造一个RequestHelper，用于处理页面请求
	 * 
	 * @param _request
	 *            --页面请求
	 * @param _response
	 *            --页面请求结果返回对象
	 */
	public RequestHelper(HttpServletRequest _request,
			HttpServletResponse _response, ServletContext _servletContext) {
		setRequest(_request);
		setResponse(_response);
		// Default for the POST flag, which decides whether getValueFromRequest always passes
		// values through CMyString.getStr and is also handed to that call.
		m_bPostMethod = "POST".equalsIgnoreCase(_request.getMethod());
		m_oServletContext = _servletContext;
		m_hParameterValue = new Hashtable();
		m_hNameMap = new HashMap();
	}
	
	/*
	 * 可显式指定是否按POST方式处理请求参数
	 */
	public RequestHelper(HttpServletRequest _request,
			HttpServletResponse _response, ServletContext _servletContext,boolean _bPostMehthod) {
		// Runs the three-argument constructor first, then replaces the flag derived from the
		// request method with the caller's choice, so a GET request can be read as if it were
		// POST.
		this(_request,_response,_servletContext);
		m_bPostMethod = _bPostMehthod;
		m_hParameterValue = new Hashtable();
		m_hNameMap = new HashMap();
	}


	/**
	 * 获取页面请求对象
	 * 
	 * @return HttpServletRequest 页面请求
	 */
	public HttpServletRequest getRequest() {
		return m_oRequest;
	}

	/**
	 * 设置页面请求
	 * 
	 * @param request
	 *            新的页面请求
	 */
	public void setRequest(HttpServletRequest request) {
		this.m_oRequest = request;
	}

	public HttpServletResponse getResponse() {
		return m_oResponse;
	}

	public void setResponse(HttpServletResponse response) {
		this.m_oResponse = response;
	}

	/**
	 * 解析并校验该页面属性
	 * 
	 * @throws WCMException
	 *             如果出错
	 */
	public void doValid() throws WCMException {
		// A missing page XML is not an error here: doValid(false) just marks the request parsed
		// with no parameters stored.
		doValid(false);
	}

	/**
	 * 解析并校验该页面属性
	 * 
	 * @param _bCheckFileExists
	 *            --指定找不到配置文件的时候是否抛出异常,true--需要找到配置文件，false不需要找到页面配置文件
	 * @throws WCMException
	 *             如果出错
	 */
	public void doValid(boolean _bCheckFileExists) throws WCMException {
		// Every later step reads the request, so a null one is rejected up front with code 10.
		if (m_oRequest == null) {
			throw new WCMException(10, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label1", "指定的HttpServletRequest对象无效!"));
		}
		//获取当前要访问的Web页面的名称，比如：List.jsp
		String sRequestURI = m_oRequest.getRequestURI();
		String sPageName = CMyFile.extractHttpFileName(sRequestURI);
		//获取当前服务的Web上下文路径，比如：/wcm
		String sContextPath = m_oRequest.getContextPath();

		//获取当前要访问的Web页面在HttpServerRequest服务请求，比如：/wcm/jsp/demo/List.jsp
		String sServletPath = sRequestURI.substring(sContextPath.length());

		//获得当前页面的绝对路径，比如：D:\intelliJ IDEA Workspace\wcm\web\WCM_WEB\jsp\demo
		String sAbsolutePagePath = CMyFile.extractFilePath(m_oServletContext
				.getRealPath(sServletPath));

		// Only the part before the first dot is kept, so a.b.jsp looks for a.xml; a name with no
		// dot, or one whose first dot is at index 0, is used whole.
		int nPose = sPageName.indexOf("."); //Page.jsp
		String sFilePrefix = "";
		if (nPose > 0)
			sFilePrefix = sPageName.substring(0, nPose); //Page
		else
			sFilePrefix = sPageName;
		//页面属性配置文件名称，比如：D:\intelliJ IDEA Workspace\wcm\web\WCM_WEB\jsp\demo\Page.xml
		String sAbsolutInfoFile = sAbsolutePagePath + sFilePrefix + ".xml";
		//当该配置文件不存在。。。不执行任何解析和校验动作
		if (!CMyFile.fileExists(sAbsolutInfoFile)) {

			//当没有找到该页面属性的配置文档时，指定是否抛异常。
			if (_bCheckFileExists) {
				//抛出异常
				throw new WCMException(55, I18NMessage.get(
						RequestHelper.class, "RequestHelper.label2", "页面配置文件[")
						+ sFilePrefix
						+ ".xml"
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label3", "]没有找到！"));
			}

			//不需要校验
			m_bParsed = true;
			// Returning here leaves m_oPageParameters null and stores no request parameters, so
			// the getters find only values added later through setValue.
			return;
		}
		// 取得该页面的属性
		m_oPageParameters = PageParameters.getParametersOfPage(sPageName,
				sAbsolutePagePath);
		// Every request parameter, declared or not, is copied into the map; its declaration is
		// found by a case-insensitive linear scan of the page list, and the first match wins.
		Enumeration enNames = m_oRequest.getParameterNames();
		String sParamName = null;
		String sValue = null;
		PageParameter currPageParameter = null;
		while (enNames.hasMoreElements()) {
			sParamName = (String) enNames.nextElement();
			currPageParameter = null;

			int nSize = m_oPageParameters.size();
			for (int i = 0; i < nSize; i++) {
				PageParameter parameter = (PageParameter) m_oPageParameters
						.get(i);
				if (parameter.getName().equalsIgnoreCase(sParamName)) {
					currPageParameter = parameter;
					break;
				}
			}

			// The assignment inside the condition trims every non-null value, so stored values
			// carry no surrounding spaces; a blank or missing value is replaced by the declared
			// default through CMyString.showNull.
			sValue = getValueFromRequest(sParamName);
			if (sValue == null || (sValue = sValue.trim()).length() == 0) {
				if (currPageParameter != null) {
					sValue = CMyString.showNull(currPageParameter.getDefault());
				}
			}
			// 空字符串传入整型及Long型参数，需要转成对应的缺省值
			if (sValue != null) {
				// An empty value is kept only for undeclared parameters or those declared string;
				// a parameter declared int that arrives as an empty string is not stored here, so
				// doValidAndSaveParamValue later puts its default in place.
				if (!CMyString.isEmpty(sValue)
						|| currPageParameter == null
						|| "string".equalsIgnoreCase(currPageParameter
								.getType())) {
					setValue(sParamName, sValue);
				}
			}
		}
		// Set before validation because doValidAndSaveParamValue reads through getValue, which
		// would otherwise call doValid(true) again and recurse.
		m_bParsed = true;
		// 校验各个参数项
		for (int i = 0; i < m_oPageParameters.size(); i++) {
			currPageParameter = (PageParameter) m_oPageParameters.get(i);
			if (currPageParameter == null)
				continue;
			doValidAndSaveParamValue(currPageParameter);
		}
		// Runs last, so PageMaxCount gets MAX_ROW_NUM only when neither the request nor a page
		// default supplied one.
		putPageMaxCount();
	}

	/**
	 * 分页控制参数放入容器
	 */
	private void putPageMaxCount() throws WCMException {
		// An empty stored value is replaced as well as an absent one, so PageMaxCount= ends up as
		// 1000.
		String sValue = (String) getValue("PageMaxCount");
		if (CMyString.isEmpty(sValue)) {
			setValue("PageMaxCount", String.valueOf(MAX_ROW_NUM));
		}
	}

	/**
	 * 检查是否存在分页的参数
	 */
	private boolean existPageMaxCount() throws WCMException {
		// True for any stored value, even an empty string.
		String sValue = (String) getValue("PageMaxCount");
		return sValue != null;
	}

	/**
	 * 校验页面所带参数类型
	 * 
	 * @param _currPageParameter--页面的一个参数
	 * @param _sValue--字符串类型的参数值
	 * @throws WCMException
	 *             --如果出错
	 */
	private void validTypeOfParamValue(PageParameter _currPageParameter,
			String _sValue) throws WCMException {
		// The type name is lower-cased before comparison, so INT and Int both match; a type not
		// listed below, such as date, passes with no check.
		String sType = _currPageParameter.getType().toLowerCase();
		//字符串校验方式None
		if (sType.equals("string")) {
			return;
		}
		//整型校验
		if (sType.equals("int")) {
			try {
				// The parse is done only to see whether it throws; the value stays a string in the
				// map. Example: 12a fails with code 10, and the NumberFormatException is chained.
				Integer.parseInt(_sValue);
			} catch (Exception ex) {
				throw new WCMException(10, I18NMessage.get(
						RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
						+ _currPageParameter.getDesc()
						+ "]["
						+ _currPageParameter.getName()
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label5", "]类型不对![")
						+ _sValue
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label6", "]不是整型数"),
						ex);
			}
		}
		// 长整型校验
		if (sType.equals("long")) {
			try {
				Long.parseLong(_sValue);
			} catch (Exception ex) {
				throw new WCMException(10, I18NMessage.get(
						RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
						+ _currPageParameter.getDesc()
						+ "]["
						+ _currPageParameter.getName()
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label5", "]类型不对![")
						+ _sValue
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label7", "]不是长整型")
				);
			}
		}
		// 布尔类型校验
		if (sType.equals("boolean")) {
			try {
				// Booleans are written as the integers 0 or 1; true, yes and 2 all fail, and the
				// explicit throw sends 2 into the same catch as a parse failure.
				int nValue = Integer.parseInt(_sValue);
				if (nValue != 1 && nValue != 0) {
					throw new Exception();
				}
			} catch (Exception ex) {
				throw new WCMException(10, I18NMessage.get(
						RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
						+ _currPageParameter.getDesc()
						+ "]["
						+ _currPageParameter.getName()
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label5", "]类型不对![")
						+ _sValue
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label8", "]不是布尔型")
				);
			}
		}
		//浮点类型校验
		if (sType.equals("float")) {
			try {
				// Float.parseFloat also accepts forms such as 1e3 or NaN, so those pass as float.
				Float.parseFloat(_sValue);
			} catch (Exception ex) {
				throw new WCMException(10, I18NMessage.get(
						RequestHelper.class, "RequestHelper.label4", "页面所需参数[")
						+ _currPageParameter.getDesc()
						+ "]["
						+ _currPageParameter.getName()
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label5", "]类型不对![")
						+ _sValue
						+ I18NMessage.get(RequestHelper.class,
								"RequestHelper.label9", "]不是浮点数")
				);
			}
		}
	}

	/**
	 * Returns null when the parameter has no values; a multi-valued parameter is joined with
	 * commas in request order, so id=3&id=5 gives 3,5.
	 */
	private String getValueFromRequest(String _sParamName) {
		String[] pValues = m_oRequest.getParameterValues(_sParamName);
		if (pValues == null || pValues.length == 0) {
			return null;
		}
		boolean encodingEnable = true;
		try {
			// POST values are always passed through getStr; for GET the REQUEST_ENCODING_ENABLE
			// system setting decides, defaulting to true, and a config error leaves it true.
			encodingEnable=m_bPostMethod?true:ConfigServer.getServer().getSysConfigValue("REQUEST_ENCODING_ENABLE","true").trim().equalsIgnoreCase("true");
		}catch (WCMException ex){}
		if (pValues.length == 1) {
			return encodingEnable ?CMyString.getStr(pValues[0], m_bPostMethod):pValues[0];
		} else {
			String sValue = null;
			for (int i = 0; i < pValues.length; i++) {
				if (i == 0) {
					sValue = encodingEnable ?CMyString.getStr(pValues[i], m_bPostMethod):pValues[i];
				} else {
					sValue += ","+ (encodingEnable ?CMyString.getStr(pValues[i], m_bPostMethod):pValues[i]);
				}
			}
			return sValue;
		}
	}

	/**
	 * Calling this before parsing runs doValid(true), which throws when the page XML is missing.
	 */
	private Object getValue(String _sName) throws WCMException {
		if (!m_bParsed) {
			doValid(true);
		}
		// The upper-cased name maps to the spelling first stored by setValue, so
		// getString("searchkey") finds a value stored as SearchKey; a name never stored falls back
		// to itself and yields null.
		String sNameKey = (String) m_hNameMap.get(_sName.toUpperCase());
		if (sNameKey == null)
			sNameKey = _sName;

		return m_hParameterValue.get(sNameKey);
	}

	/**
	 * 获取指定属性的值，并转换成字符串类型
	 * 
	 * @param _sName
	 *            --请求参数的名称
	 * @return String 属性的值
	 */
	public String getString(String _sName) throws WCMException {
		// setValue stores only strings, so the cast below holds for every stored value.
		Object objValue = getValue(_sName);
		if (objValue == null){
			return null;
		}
		{
			return (String) objValue;
		}
	}

	/**
	 * 获取指定属性的值，并转换成时间型
	 * 
	 * @param _sName
	 *            --请求参数的名称
	 * @return CMyDateTime 属性的值
	 */
	public CMyDateTime getDateTime(String _sName) throws WCMException {
		Object oValue = getValue(_sName);
		if (oValue == null)
			return null;
		// Any parse failure is reported as code 2 carrying the raw value; the cause is not
		// chained.
		CMyDateTime dtValue = new CMyDateTime();
		try {
			dtValue.setDateTimeWithString((String) oValue);
		} catch (Exception ex) {
			throw new WCMException(2, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label10", "属性格式不是日期型！[")
					+ oValue + "]");
		}
		return dtValue;
	}

	/**
	 * 获取指定属性的值，并转换成时间型
	 * 
	 * @param _sName
	 *            --请求参数的名称
	 * @return CMyDateTime 属性的值
	 */
	public CMyDateTime getDateTime(String _sName, String _sDateFormate)
			throws WCMException {
		Object oValue = getValue(_sName);
		if (oValue == null)
			return null;
		CMyDateTime dtValue = new CMyDateTime();
		try {
			// Same as the one-argument form, but parses with the caller's format.
			dtValue.setDateTimeWithString((String) oValue, _sDateFormate);
		} catch (Exception ex) {
			throw new WCMException(2, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label10", "属性格式不是日期型！[")
					+ oValue + "]");
		}
		return dtValue;
	}

	/**
	 * 获取指定属性的值，并转换为长整型
	 * 
	 * @param _sName
	 *            --请求参数的名称
	 * @param _lDefault
	 *            --转成长整型时的缺省值
	 * @return long 属性的值
	 */
	public long getLong(String _sName, long _lDefault) throws WCMException {
		// The default is used only when nothing is stored; a stored value that does not parse
		// throws code 2 rather than falling back.
		Object oValue = getValue(_sName);
		if (oValue == null)
			return _lDefault;
		try {
			long lValue = Long.parseLong(oValue.toString());
			return lValue;
		} catch (Exception ex) {
			throw new WCMException(2, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label11", "属性格式不是长整型！[")
					+ oValue + "]");
		}
	}

	/**
	 * 获取指定属性的值，并转换为整型
	 * 
	 * @param _sName
	 *            --请求参数的名称
	 * @param _nDefault
	 *            --转成整型时的缺省值
	 * @return int 属性的值
	 */
	public int getInt(String _sName, int _nDefault) throws WCMException {
		Object oValue = getValue(_sName);
		if (oValue == null)
			return _nDefault;
		try {
			int nValue = Integer.parseInt(oValue.toString());
			return nValue;
		} catch (Exception ex) {
			throw new WCMException(2, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label12", "属性格式不是整型！[")
					+ oValue + "]");
		}
	}

	/**
	 * 获取指定属性的值，并转换为布尔型
	 * 
	 * @param _sName
	 *            --请求参数的名称
	 * @param _bDefault
	 *            --转成布尔型时的缺省值
	 * @throws WCMException
	 *             如果出错
	 */
	public boolean getBoolean(String _sName, boolean _bDefault)
			throws WCMException {
		// The default becomes 1 or 0, and any non-zero integer reads as true, so 5 gives true
		// while a non-numeric value throws from getInt.
		int nValue = getInt(_sName, _bDefault ? 1 : 0);
		return nValue != 0;
	}

	/**
	 * 将Hashtable中的内容列表成字符串
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// Unlike the other renderers it never triggers doValid; the order follows Hashtable
		// enumeration, not insertion.
		String sResult = "";
		Enumeration enKeys = m_hParameterValue.keys();
		Object oKey = null;
		Object oValue = null;
		while (enKeys.hasMoreElements()) {
			oKey = enKeys.nextElement();
			oValue = m_hParameterValue.get(oKey);

			if (oValue == null) {
				continue;
			}
			sResult += "Parameter Name:" + oKey.toString() + "     Parameter Value:"
					+ oValue + "\n";
		}
		return sResult;
	}

	/**
	 * 将当前的属性转换成URL形式的字符串
	 * 
	 * @return String 转换后的URL
	 */
	public String toURL() throws WCMException {
		if (!m_bParsed) {
			doValid();
		}
		// The request URI is kept as the base, so the result points back at the same page with the
		// current values.
		return m_oRequest.getRequestURI() + "?" + toURLParameters();
	}

	/**
	 * 将当前的属性转换成URL形式的字符串(不包括文件名部分)
	 * 
	 * @return String 转换后的URL
	 */
	public String toURLParameters() throws WCMException {
		if (!m_bParsed) {
			doValid();
		}
		// bNotFirst puts & only between pairs; keys are written raw and only values are
		// URL-encoded, so stored A=1 and B=2 render as A=1&B=2 in enumeration order.
		String sResult = "";
		Enumeration enKeys = m_hParameterValue.keys();
		Object oKey = null;
		Object oValue = null;
		boolean bNotFirst = false;
		while (enKeys.hasMoreElements()) {
			oKey = enKeys.nextElement();
			// existPageMaxCount is false only when no value is stored under PageMaxCount, so such
			// a key is left out.
			if (oKey.equals("PageMaxCount") && !existPageMaxCount()) {
				continue;
			}
			oValue = m_hParameterValue.get(oKey);

			if (oValue == null) {
				continue;
			}
			if (bNotFirst) {
				sResult += "&";
			} else {
				bNotFirst = true;
				sResult = "";
			}
			sResult += oKey.toString() + "="
					+ CMyString.URLEncode(oValue.toString());
		}
		return sResult;
	}

	/**
	 * 将当前的属性转换成HTML的隐藏域形式
	 * 
	 * @return String 转换后的HTML的隐藏域形式
	 */
	public String toHTMLHidden() throws WCMException {
		if (!m_bParsed) {
			doValid();
		}
		String sResult = "";
		Enumeration enKeys = m_hParameterValue.keys();
		Object oKey = null;
		Object oValue = null;
		while (enKeys.hasMoreElements()) {
			oKey = enKeys.nextElement();
			if (oKey.equals("PageMaxCount") && !existPageMaxCount()) {
				continue;
			}
			oValue = m_hParameterValue.get(oKey);
			if (oValue == null) {
				continue;
			}
			// Name and value both pass through filterForHTMLValue before going inside the quoted
			// attributes.
			sResult += "<input type=hidden name=\""
					+ CMyString.filterForHTMLValue(oKey.toString())
					+ "\" value=\""
					+ CMyString.filterForHTMLValue(oValue.toString()) + "\">\n";
		}
		return sResult;
	}

	/**
	 * 将当前的属性转换成Javascript的设置式
	 * 
	 * @return String 转换后的JS
	 */
	public String toTRSRequestParam() throws WCMException {
		if (!m_bParsed) {
			doValid();
		}
		String sResult = "<script>\n";
		Enumeration enKeys = m_hParameterValue.keys();
		Object oKey = null;
		Object oValue = null;
		while (enKeys.hasMoreElements()) {
			oKey = enKeys.nextElement();
			if (oKey.equals("PageMaxCount") && !existPageMaxCount()) {
				continue;
			}
			oValue = m_hParameterValue.get(oKey);
			if (oValue == null) {
				continue;
			}
			// One TRSRequestParam.setParameter call per stored value, with filterForJs applied to
			// both strings, so the page must define TRSRequestParam before this script runs.
			sResult += "TRSRequestParam.setParameter(\"" + CMyString
					.filterForJs(oKey.toString()) + "\", \"" + CMyString
					.filterForJs(oValue.toString()) + "\");\n";
		}
		sResult += "</script>";
		return sResult;
	}

	/**
	 * 将当前的检索参数转换成初始化检索Form的Javascript
	 * 
	 * @return String 转换后的JS
	 */
	public String toInitSearchJavaScript() throws WCMException {
		if (!m_bParsed) {
			doValid();
		}
		// Unlike the other renderers it walks the page's declared parameters, not the stored map,
		// and keeps only those flagged isSearch.
		String sResult = "<script>\n"
				+ I18NMessage.get(RequestHelper.class, "RequestHelper.label13",
						"//初始化检索Form\n") + " var frmSearch = document.frmSearch;";

		String sName = null;
		String sValue = null;
		PageParameter pageParameter = null;
		int nSize = m_oPageParameters.size();
		for (int i = 0; i < nSize; i++) {
			pageParameter = (PageParameter) m_oPageParameters.get(i);
			if (pageParameter == null || !pageParameter.isSearch())
				continue;

			sName = pageParameter.getName();
			if (sName.equals("PageMaxCount") && !existPageMaxCount()) {
				continue;
			}
			// The value is read under the exact declared spelling, not through getValue, so a
			// value stored under another case of the name is not found.
			sValue = (String) m_hParameterValue.get(sName);
			if (sValue == null) {
				continue;
			}
			sResult += "    //" + pageParameter.getDesc() + "\n";
			// Emits, for a string parameter Title holding abc, frmSearch.Title.value="abc"; the
			// page needs a form named frmSearch.
			sResult += "    frmSearch."
					+ sName
					+ ".value="
					+ getInitSearchValue(pageParameter, sValue) + ";\n";
		}
		sResult += "</script>";
		return sResult;
	}

	private String getInitSearchValue(PageParameter _pageParameter,
			String _sValue) {
		// The value is escaped for JavaScript first; string, date, time and datetime types are
		// wrapped in double quotes, and every other type is written bare, so an int 5 becomes
		// value=5.
		String sValue = CMyString.filterForJs(_sValue);
		// The hashCode switch only preselects a branch; each case confirms the type name with
		// equalsIgnoreCase, and a mismatch breaks out to the unquoted return.
		switch (_pageParameter.getType().toLowerCase().hashCode()) {
		case -891985903:
			if ("string".equalsIgnoreCase(_pageParameter.getType())) {
				return "\"" + sValue + "\"";
			}
			break;
		case 3076014:
			if ("date".equalsIgnoreCase(_pageParameter.getType())) {
				return "\"" + sValue + "\"";
			}
			break;
		case 3560141:
			if ("time".equalsIgnoreCase(_pageParameter.getType())) {
				return "\"" + sValue + "\"";
			}
			break;
		case 1793702779:
			if ("datetime".equalsIgnoreCase(_pageParameter.getType())) {
				return "\"" + sValue + "\"";
			}
			break;
		default:
			break;
		}
		return sValue;
	}

	/**
	 * 重新装载当前页面的页面属性描述信息
	 */
	public void reloadPageConfig() throws WCMException {
		//获取来源请求
		String sReferer = m_oRequest.getHeader("referer");
		// Works from the referring page, not this request, so a request with no Referer header
		// fails with code 10.
		if (sReferer == null) {
			throw new WCMException(10, "Error Request:" + sReferer);
		}
		String sPageName = CMyFile.extractHttpFileName(sReferer);

		//去掉其中的增加的参数信息
		int nTemp = sPageName.indexOf("?");
		// Cuts the query off the page name: List.jsp?a=1 becomes List.jsp.
		if (nTemp > 0) {
			sPageName = sPageName.substring(0, nTemp);
		}

		//获取请求的应用服务器名称
		String sWebAppPath = m_oRequest.getScheme() + "://"
				+ m_oRequest.getServerName();
		int nPort = m_oRequest.getServerPort();
		// The port is appended unless it is the default for the scheme, so http on 80 and https on
		// 443 omit it while https on 8443 keeps :8443.
		if (!("http".equalsIgnoreCase(m_oRequest.getScheme()) && nPort == 80)
				&& !("https".equalsIgnoreCase(m_oRequest.getScheme()) && nPort == 443))
			sWebAppPath += ":" + nPort;

		//添加Web应用路径
		sWebAppPath += m_oRequest.getContextPath();


		//寻找开始位置
		int nStartPose = sReferer.toLowerCase().indexOf(
				sWebAppPath.toLowerCase());
		// A Referer from another host, port or context path lacks this prefix and is rejected.
		if (nStartPose < 0) {
			System.out.println("Error Request:" + sReferer);
			throw new WCMException(10, "Error Request:" + sReferer);
		}

		//获取当前页面请求的ServletPath
		String sServletPath = sReferer.substring(nStartPose
				+ sWebAppPath.length());

		//获取绝对路径
		String sAbsolutePagePath = CMyFile
				.extractFilePath(m_oServletContext.getRealPath(sServletPath));
		// Reloads the cached parameter list kept under the page name, for the directory of the
		// referring page on disk.
		PageParameters.reloadParametersOfPageName(sPageName,
				sAbsolutePagePath);
	}

	public void removePageConfig(String _sPageName) {
		PageParameters.removeParametersOfPageName(_sPageName);
	}

	/**
	 * 得到页面检索的关键字
	 * 
	 * @return String 检索的关键字
	 */
	public String getSearchKey() throws WCMException {
		// Strips semicolons, quotes, CR, LF, hyphens and the words delete, update and insert in
		// any case, then HTML-escapes the rest; Title;-- becomes Title.
		if (CMyString.isEmpty(getString(PARAM_NAME_SEARCH_KEY))) {
			return null;
		}
		return CMyString.filterForHTMLValue(getString(PARAM_NAME_SEARCH_KEY)
				.replaceAll("(?i)[;'\n\r\\-]|delete|update|insert", ""));
	}

	/**
	 * 设置页面检索的关键字
	 * 
	 * @param searchKey
	 *            检索的关键字
	 */
	public void setSearchKey(String searchKey) {
		setValue(PARAM_NAME_SEARCH_KEY, searchKey);
	}

	/**
	 * 得到页面检索的关键字值
	 * 
	 * @return String 检索的关键字值
	 */
	public String getSearchValue() throws WCMException {
		return getString(PARAM_NAME_SEARCH_VALUE);
	}

	/**
	 * 设置页面检索的关键字值
	 * 
	 * @param searchValue
	 *            检索的关键字值
	 */
	public void setSearchValue(String searchValue) {
		setValue(PARAM_NAME_SEARCH_VALUE, searchValue);
	}

	/**
	 * 校验并处理参数项
	 * 
	 * @param _currPageParameter
	 *            PageParameter 某页面的属性
	 * @throws WCMException
	 *             如果校验失败
	 */
	private void doValidAndSaveParamValue(PageParameter _currPageParameter)
			throws WCMException {
		//某参数项的值
		String sValue = (String) getValue(_currPageParameter.getName());

		// Required means only that some value is stored, so an empty string stored for a
		// string-typed parameter passes.
		if (_currPageParameter.isRequired() && sValue == null) {
			throw new WCMException(10, CMyString.format(
					I18NMessage.get(RequestHelper.class,
							"RequestHelper.label14", "页面所需参数[{0}]没有传入!"),
					new String[] { _currPageParameter.getName() }));
		}
		// Type checks run only on non-empty values, so an empty int parameter never fails here and
		// gets its default below.
		if (!CMyString.isEmpty(sValue)) {
			validTypeOfParamValue(_currPageParameter, sValue);
		}

		if (CMyString.isEmpty(sValue)) {
			// 如果有缺省值放入容器
			if (_currPageParameter.getDefault() != null) {
				// The default is stored under the declared spelling and is not type-checked.
				setValue(_currPageParameter.getName(), _currPageParameter
						.getDefault());
			}
		}
	}

	/**
	 * 动态设置请求的属性
	 * 
	 * @param _sName
	 *            --请求属性的名称
	 * @param _sValue
	 *            --请求需要设置的属性值
	 */
	public Object setValue(String _sName, String _sValue) {
		// The first spelling seen wins in the name map, but values are keyed by the exact spelling
		// passed, so setting searchkey after SearchKey adds a second entry that getValue never
		// reaches. Hashtable rejects null, so a null value throws.
		String sNameKey = _sName.toUpperCase();
		if (!m_hNameMap.containsKey(sNameKey)) {
			m_hNameMap.put(sNameKey, _sName);
		}
		return m_hParameterValue.put(_sName, _sValue);
	}

	/**
	 * 获取检索的表名
	 */
	public String getSearchTableName() throws WCMException {
		return getString(PARAM_NAME_SEARCH_TABLE);
	}

	/**
	 * 设置检索的表名
	 * 
	 * @param searchTableName
	 */
	public void setSearchTableName(String searchTableName) {
		setValue(PARAM_NAME_SEARCH_TABLE, searchTableName);
	}

	public String getOrderField() throws WCMException {
		return getString(PARAM_NAME_ORDER_FIELD);
	}

	public void setOrderField(String orderField) {
		setValue(PARAM_NAME_ORDER_FIELD, orderField);
	}

	public String getOrderType() throws WCMException {
		return getString(PARAM_NAME_ORDER_TYPE);
	}

	public void setOrderType(String orderType) {
		setValue(PARAM_NAME_ORDER_TYPE, orderType);
	}

	/**
	 * 获取页面对应的过滤器，包括了检索条件
	 * 
	 * @param _extraFilter
	 *            --额外的过滤条件，如果没有，传入null
	 * @return WCMFilter 过滤条件器
	 * @throws WCMException
	 *             --如果出错
	 */
	public WCMFilter getPageFilter(WCMFilter _extraFilter) throws WCMException {

		// 组装所有检索条件
		WhereSQLMaker whereSQLMaker = new WhereSQLMaker(m_oPageParameters);
		// WhereSQLMaker builds the clause for the page's declared parameters from this helper's
		// values.
		whereSQLMaker.makeWhereSQL(this);

		String sWhereSQL = whereSQLMaker.getWhereSQL();
		// 组装 SearchKey,SearchValue条件
		DefaultWhereSQLMaker defaultSQLMaker = new DefaultWhereSQLMaker(
				this.getSearchTableName(), this.getSearchKey(), this
						.getSearchValue());
		defaultSQLMaker.makeWhereSQL();
		String sDefaultWhereSQL = defaultSQLMaker.getWhereSQL();

		// The page clause X and the search clause Y combine as X and (Y); when only one exists it
		// is used alone.
		if (sWhereSQL == null || sWhereSQL.length() == 0) {
			sWhereSQL = sDefaultWhereSQL == null ? "" : sDefaultWhereSQL;
		} else {
			if (sDefaultWhereSQL != null && sDefaultWhereSQL.length() > 0) {
				sWhereSQL += " and (" + sDefaultWhereSQL + ")";
			}
		}

		// 组装参数值

		List searchValues = whereSQLMaker.getSearchValues();
		// Bind values keep the clause order: the page clause's values first, then the search
		// clause's, appended to the page list.
		if (defaultSQLMaker.getSearchValues() != null) {
			if (searchValues == null) {
				searchValues = defaultSQLMaker.getSearchValues();
			} else {
				searchValues.addAll(defaultSQLMaker.getSearchValues());
			}
		}

		WCMFilter filter = new WCMFilter("", sWhereSQL, this.getOrderSQL());

		filter.setSearchValues(searchValues);

		filter.mergeWith(_extraFilter);

		// A missing or non-numeric PageMaxCount falls back to 1000; Integer.parseInt(null) also
		// throws NumberFormatException, so null is covered.
		String sValue = getString("PageMaxCount");
		int nValue;
		try {
			nValue = Integer.parseInt(sValue);
		} catch (NumberFormatException ex) {
			nValue = MAX_ROW_NUM;
		}
		filter.setMaxRowNumber(nValue);
		return filter;
	}

	/**
	 * Same combination as getPageFilter, but the search part comes from getDefaultWhereSQL, which
	 * writes values into the SQL text; no bind values or ordering are returned.
	 */
	public String getWhereSQL() throws WCMException {
		// 组装所有检索条件
		WhereSQLMaker whereSQLMaker = new WhereSQLMaker(m_oPageParameters);
		whereSQLMaker.makeWhereSQL(this);

		String sWhereSQL = whereSQLMaker.getWhereSQL();
		// 组装 SearchKey,SearchValue条件
		String sDefaultWhereSQL = getDefaultWhereSQL();
		if (sWhereSQL == null || sWhereSQL.length() == 0) {
			sWhereSQL = sDefaultWhereSQL;
		} else {
			if (sDefaultWhereSQL != null && sDefaultWhereSQL.length() > 0)
				sWhereSQL += " and (" + sDefaultWhereSQL + ")";
		}
		return sWhereSQL;
	}

	/**
	 * Empty unless table, key and value are all non-empty. Each comma-separated key is tried on
	 * each table and non-empty clauses are joined with or; keys Title,Author on table Doc with
	 * value x give Title like '%x%' or Author like '%x%' when both are text fields.
	 */
	private String getDefaultWhereSQL() throws WCMException {
		String sSearchTable = this.getSearchTableName();
		if (sSearchTable == null || sSearchTable.length() == 0) {
			return "";
		} else {
			String sSearchKey = this.getSearchKey();
			if (sSearchKey == null || sSearchKey.length() == 0) {
				return "";
			} else {
				String sSearchValue = this.getSearchValue();
				if (sSearchValue == null || sSearchValue.length() == 0) {
					return "";
				} else {
					StringTokenizer stKeys = new StringTokenizer(sSearchKey,
							",");
					String sWhere = "";
					boolean bFirst = true;
					String[] searchTables = CMyString.split(sSearchTable, ",");
					while (stKeys.hasMoreTokens()) {
						String sKey = (String) stKeys.nextToken();
						for (int i = 0; i < searchTables.length; i++) {
							if (bFirst) {
								sWhere = getSingleWhereSQL(searchTables[i],
										sKey, sSearchValue);
								// bFirst stays true until a non-empty clause appears, so unknown
								// fields never leave a leading or.
								bFirst = sWhere.length() == 0;
							} else {
								String temp = getSingleWhereSQL(searchTables[i],
										sKey, sSearchValue);
								if (temp.length() > 0) {
									sWhere += " or " + temp;
								}
							}
						}
					}
					return sWhere;
				}
			}
		}
	}

	private String getSingleWhereSQL(String _sDBTableName, String _sFieldName,
			String _sSearchValue) throws WCMException {
		// After filterForSQL, everything from the first semicolon, quote, CR, LF or hyphen is cut,
		// so a-b becomes a. A field unknown to DBManager gives no clause.
		String sSearchValue = CMyString.filterForSQL(_sSearchValue);
		sSearchValue = sSearchValue.replaceAll("(?i)([;'\n\r\\-]).*", "");
		DBManager dbManager = DBManager.getDBManager();
		FieldInfo currFieldInfo = dbManager.getFieldInfo(_sDBTableName,
				_sFieldName);
		if (currFieldInfo == null) {
			return "";
		}

		// INTEGER and FLOAT columns get an equality only when the value parses as a double
		// (Size=12); DATE gives no clause; CLOB uses the database type's own filter; any other
		// type gets a like '%value%' match.
		switch (currFieldInfo.getDataType().getType()) {
		case Types.INTEGER:
		case Types.FLOAT:
			// 数值字段只接受数字，避免拼接任意SQL
			try {
				Double.parseDouble(sSearchValue);
			} catch (Exception ex) {
				return "";
			}
			return _sFieldName + "=" + sSearchValue;
		case Types.DATE:
			return "";
		case Types.CLOB:
			// getDBManager throws when the manager is null or not started.
			return getDBManager().getDBType().sqlFilterForClob(_sFieldName,
					sSearchValue);
		}
		return _sFieldName + " like '%" + sSearchValue + "%'";
	}

	/**
	 * 组装Sql排序语句
	 */
	public String getOrderSQL() throws WCMException {
		// Ordering needs a field and a type of asc or desc after trimming; anything else drops it
		// entirely. OrderField=name with OrderType=DESC gives name DESC before filterForSQL.
		if (getOrderField() == null || getOrderField().length() == 0) {
			return "";
		}

		if (getOrderType() == null || getOrderType().length() == 0) {
			return "";
		}
		String sOrderType = getOrderType().trim();
		if (!"asc".equalsIgnoreCase(sOrderType)
				&& !"desc".equalsIgnoreCase(sOrderType)) {
			return "";
		}
		if (!isOrderFieldList(getOrderField())) {
			return "";
		}
		String sOrderSQL = getOrderField() + " " + sOrderType;
		return CMyString.filterForSQL(sOrderSQL);
	}

	/**
	 * 判断排序字段是否为以逗号分隔的字段名列表，字段名后可带asc或desc
	 */
	private static boolean isOrderFieldList(String _sOrderField) {
		// The split with -1 keeps empty items, so a trailing comma gives an empty name and fails.
		// Each item must be a dotted name of letters, digits or underscores with an optional asc
		// or desc: t.col desc passes, while col; drop fails.
		String[] pItems = _sOrderField.split(",", -1);
		for (int i = 0; i < pItems.length; i++) {
			String[] pParts = pItems[i].trim().split("\\s+");
			if (pParts.length == 2) {
				if (!"asc".equalsIgnoreCase(pParts[1])
						&& !"desc".equalsIgnoreCase(pParts[1])) {
					return false;
				}
			} else if (pParts.length != 1) {
				return false;
			}
			String[] pNames = pParts[0].split("\\.", -1);
			for (int j = 0; j < pNames.length; j++) {
				if (pNames[j].length() == 0) {
					return false;
				}
				for (int k = 0; k < pNames[j].length(); k++) {
					char c = pNames[j].charAt(k);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 获取已启动的DBManager
	 */
	protected DBManager getDBManager() throws WCMException {
		// A null manager or one not yet started fails with code 10.
		DBManager currDBManager = DBManager.getDBManager();
		if (currDBManager == null || !currDBManager.isStarted()) {
			throw new WCMException(10, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label15", "DBManaer配置不正确！"));
		}

		if (!currDBManager.isStarted()) {
			throw new WCMException(10, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label16", "DBManaer没有启动！"));
		}
		return currDBManager;
	}

	/**
	 * 操作结果处理，将信息设置到request中，并转到操作结果提示页面
	 * 
	 * @param _sResponseUrl
	 *            响应后续页面
	 * @param _currReports
	 *            --操作执行后的结果报告
	 */
	public void handleOpReports(String _sResponseUrl, Reports _currReports)
			throws Exception {
		//如果地址无效，抛出异常
		if (_sResponseUrl == null || _sResponseUrl.trim().length() <= 0) {
			// The URL must be non-blank, the report non-null and the URL must pass validURL before
			// anything is forwarded.
			throw new WCMException(10, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label17",
					"传入响应Reports的URL地址无效！"));
		}

		if (_currReports == null) {
			throw new WCMException(10, I18NMessage
					.get(RequestHelper.class, "RequestHelper.label18",
							"操作执行不成功，没有获取到操作执行结果报告！"));
		}
		if (!validURL(_sResponseUrl)) {
			throw new WCMException(10, "传入响应Reports的URL["
					+ _sResponseUrl + "]地址不合法！");
		}
		// The report reaches the target JSP as request attribute OperReports, which getReports
		// reads back.
		m_oRequest.setAttribute("OperReports", _currReports);
		m_oRequest.getRequestDispatcher(_sResponseUrl).forward(m_oRequest,
				m_oResponse);
	}

	/**
	 * 获取操作结果对象
	 */
	public Reports getReports() {
		return (Reports) m_oRequest.getAttribute("OperReports");
	}

	/**
	 * 页面转向
	 * 
	 * @param _sURL
	 *            --转向URL
	 * @throws Exception
	 */
	public void forward(String _sURL) throws Exception {
		if (_sURL == null) {
			throw new WCMException(10, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label19",
					"操作执行不成功，传入空的URL字符串！"));
		}
		// The same validURL rule as handleOpReports applies, so only JSP targets outside WEB-INF
		// are forwarded.
		if (!validURL(_sURL)) {
			throw new WCMException(10, "传入响应Reports的URL["
					+ _sURL + "]地址不合法！");
		}
		RequestDispatcher rd = m_oRequest.getRequestDispatcher(_sURL);
		if (rd == null) {
			throw new WCMException(1100, I18NMessage.get(
					RequestHelper.class, "RequestHelper.label20",
					"操作执行不成功，没有找到跳转到[]的RequestDispatcher"));
		}
		rd.forward(m_oRequest, m_oResponse);
	}

	/**
	 * Rejects any URL containing web-inf in any case and any whose file extension is not jsp in
	 * any case; ../WEB-INF/a.jsp and report.html both fail.
	 */
	private static boolean validURL(String sUrl) {
		//如果含有WEB-INF关键字，则认为不合法
		if (sUrl.toLowerCase().indexOf("web-inf") != -1) {
			return false;
		}
		String sURLFileName = CMyUrl.extractFileName(sUrl);
		String sFileExt = CMyFile.extractFileExt(sURLFileName);
		//如果不是以JSP扩展名的文件，也认为不合法
		if (!"jsp".equalsIgnoreCase(sFileExt)) {
			return false;
		}
		return true;
	}

	/**
	 * 获取服务器名称
	 */
	public String getServerName() {
		return m_oRequest.getServerName();
	}

	/**
	 * 获取服务器端口
	 */
	public int getServerPort() {
		return m_oRequest.getServerPort();
	}

	/**
	 * 通过跳转页面重定向到指定地址，并携带实际传入的请求参数
	 * 
	 * @param url
	 */
	public void sendRedirect(String url) throws Exception {
		// The target URL goes to the redirect JSP as request attribute RedirectUrl; when no real
		// parameters exist the URL still ends with a bare ?.
		String urlWithPara = url + "?" + realParameters2QueryString();
		m_oRequest.setAttribute("RedirectUrl", urlWithPara);
		// The relative path resolves against the current request's path, so callers must sit one
		// directory below the tools folder's parent.
		forward("../tools/custom_page_redirect.jsp");
	}

	/*
	 * 将请求中实际传入的参数转换成查询字符串
	 */
	public String realParameters2QueryString() throws WCMException {
		if (!m_bParsed) {
			doValid();
		}
		String sResult = "";
		Enumeration enKeys = m_hParameterValue.keys();
		Object oKey = null;
		Object oValue = null;
		boolean bNotFirst = false;
		while (enKeys.hasMoreElements()) {
			oKey = enKeys.nextElement();
			// Unlike the other renderers this check ignores case in the key.
			if (oKey.toString().equalsIgnoreCase("PageMaxCount")
					&& !existPageMaxCount()) {
				continue;
			}
			// Keeps only keys the client actually sent, so defaults and values added by setValue
			// are left out of the query.
			if (m_oRequest.getParameter(oKey.toString()) == null) {
				continue;
			}
			oValue = m_hParameterValue.get(oKey);
			if (oValue == null) {
				continue;
			}
			if (bNotFirst) {
				sResult += "&";
			} else {
				bNotFirst = true;
				sResult = "";
			}
			sResult += oKey.toString() + "="
					+ CMyString.URLEncode(oValue.toString());
		}
		return sResult;
	}
}
