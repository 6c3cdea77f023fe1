package com.calbedor.cms.process;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 缺省的流程消息：消息模板（classpath中的properties文件，键为TITLE与DESC）中的${NAME}
 * 以流转内容的属性替换；属性有CONTENTDESC（内容描述）、CONTENTID、CONTENTTYPE、FLOWDOCID、DOWITHURL
 * （处理地址），子类可追加属性。没有模板时使用缺省文字。
 */
public class DefaultFlowNotify implements IFlowNotify
{
	private static Logger logger = Logger.getLogger(DefaultFlowNotify.class);

	/** 缺省模板 */
	public static final String DEFAULT_TEMPLATE = "/flowservertemplate/default.properties";

	protected IFlowContent m_oFlowContent = null;

	/** 流转记录ID */
	protected int m_nFlowDocId = 0;

	/** 已加载的模板 */
	protected Properties properties = null;

	/** 模板是否已经加载 */
	protected boolean bLoadedTemplate = false;

	/** 替换模板的属性，由getProperties填充 */
	protected Map propertiesMap = new HashMap();

	/**
	 * The second argument is stored as the trail ID. It ends up in FLOWDOCID and in the handling
	 * address.
	 */
	public DefaultFlowNotify(IFlowContent flowContent, int iFlag)
	{
		m_oFlowContent = flowContent;
		m_nFlowDocId = iFlag;
	}

	public boolean accept()
	{
		return true;
	}

	/**
	 * 读取classpath中的模板文件
	 * @param _sPath 模板路径
	 * @return 模板，不存在或读取失败时为null
	 */
	protected Properties loadTemplate(String _sPath)
	{
		InputStream is = DefaultFlowNotify.class.getResourceAsStream(_sPath);
		if (is == null)
			return null;
		try
		{
			Properties oTemplate = new Properties();
			oTemplate.load(new java.io.InputStreamReader(is, "UTF-8"));
			return oTemplate;
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(DefaultFlowNotify.class, "DefaultFlowNotify.label1",
					"读取流程消息模板失败！") + "[" + _sPath + "]", e);
			return null;
		}
		finally
		{
			// This runs on success and on failure. The stream cannot be null here because of the
			// early return above.
			try
			{
				is.close();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}

	/**
	 * @return 缺省模板（可能为null）
	 */
	protected synchronized Properties getTemplate()
	{
		if (bLoadedTemplate)
			return properties;
		// A missing or unreadable template is cached as null too, so this instance does not look
		// it up again.
		properties = loadTemplate(DEFAULT_TEMPLATE);
		bLoadedTemplate = true;
		return properties;
	}

	/**
	 * 填充替换模板的属性
	 */
	protected synchronized Map getProperties() throws WCMException
	{
		// The map is refilled on every format call. Because the map is shared, this method is
		// synchronized.
		propertiesMap.put("CONTENTDESC", CMyString.showNull(m_oFlowContent.getDesc()));
		propertiesMap.put("CONTENTID", String.valueOf(m_oFlowContent.getId()));
		propertiesMap.put("CONTENTTYPE", String.valueOf(m_oFlowContent.getContentType()));
		propertiesMap.put("FLOWDOCID", String.valueOf(m_nFlowDocId));
		propertiesMap.put("DOWITHURL", CMyString.showNull(getDoWithUrl()));
		return propertiesMap;
	}

	/**
	 * @return 处理地址：WCM_URL下的处理页面
	 */
	protected String getDoWithUrl()
	{
		try
		{
			String sWcmUrl = CMyString.setStrEndWith(ConfigServer.getServer().getSysConfigValue(
					"WCM_URL", "http://localhost/wcm/"), '/');
			return sWcmUrl + ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "app")
					+ "/flow/flowdoc_dowith.jsp?FlowDocId=" + m_nFlowDocId;
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(DefaultFlowNotify.class, "DefaultFlowNotify.label2",
					"获取系统配置信息失败！"), e);
			return null;
		}
	}

	public String getTitle()
	{
		String sDesc = getContentDesc();
		return format("TITLE", I18NMessage.get(DefaultFlowNotify.class, "DefaultFlowNotify.label3",
				"业务表单提醒-[") + sDesc + I18NMessage.get(DefaultFlowNotify.class,
				"DefaultFlowNotify.label4", "]需要您处理"));
	}

	public String getDesc()
	{
		String sDesc = getContentDesc();
		String sUrl = getDoWithUrl();
		// Only this fallback text escapes the description. A DESC template receives CONTENTDESC
		// without escaping.
		return format("DESC", "[" + escapeHtml(sDesc) + I18NMessage.get(DefaultFlowNotify.class,
				"DefaultFlowNotify.label5", "]需要您处理!")
				+ (sUrl == null ? "" : "\n<a href=\"" + sUrl + "\">" + I18NMessage.get(
						DefaultFlowNotify.class, "DefaultFlowNotify.label6", "处理地址") + "</a>"));
	}

	private String getContentDesc()
	{
		try
		{
			return CMyString.showNull(m_oFlowContent.getDesc());
		}
		catch (WCMException e)
		{
			logger.error("Fail to get desc of flow content", e);
			return "";
		}
	}

	/**
	 * 以模板中_sKey对应的文字（没有时用_sDefault）替换属性后返回
	 */
	private String format(String _sKey, String _sDefault)
	{
		Properties oTemplate = getTemplate();
		String sPattern = oTemplate == null ? null : oTemplate.getProperty(_sKey);
		// A missing template, a missing key and an empty pattern all fall back to the built-in
		// text.
		if (CMyString.isEmpty(sPattern))
			return _sDefault;
		Map oValues;
		try
		{
			oValues = getProperties();
		}
		catch (WCMException e)
		{
			logger.error("Fail to get properties of flow content", e);
			return _sDefault;
		}
		StringBuffer sbResult = new StringBuffer(sPattern);
		for (Iterator it = oValues.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry oEntry = (Map.Entry) it.next();
			// Keys are upper-cased and the buffer is searched in upper case, so "${contentId}" in
			// a template matches CONTENTID.
			String sName = "${" + String.valueOf(oEntry.getKey()).toUpperCase() + "}";
			String sValue = oEntry.getValue() == null ? "" : oEntry.getValue().toString();
			int nIndex = 0;
			while ((nIndex = indexOfIgnoreCase(sbResult, sName, nIndex)) >= 0)
			{
				sbResult.replace(nIndex, nIndex + sName.length(), sValue);
				// The search resumes after the inserted value, so a value that contains its own
				// placeholder is not replaced again and cannot loop.
				nIndex += sValue.length();
			}
		}
		return sbResult.toString();
	}

	private static int indexOfIgnoreCase(StringBuffer _sb, String _sName, int _nFrom)
	{
		// The whole buffer is upper-cased on every search, so _sName must already be upper case.
		return _sb.toString().toUpperCase().indexOf(_sName, _nFrom);
	}

	private static String escapeHtml(String _s)
	{
		StringBuffer sb = new StringBuffer(_s.length());
		for (int i = 0; i < _s.length(); i++)
		{
			char c = _s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
