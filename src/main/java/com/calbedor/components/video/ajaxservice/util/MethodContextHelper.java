/*
 * Reads document fields from a MethodContext's parameter map as strings. Each getter passes a
 * fixed key to getParamAsStr, which returns null when the key is absent and throws when the value
 * is not a String.
 */
package com.calbedor.components.video.ajaxservice.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.context.MethodContext;

import java.util.Map;

/**
 * @Description 方法上下文提供类的辅助类
 */
public class MethodContextHelper
{
	private MethodContext methodContext;
	private Map params;

	public MethodContextHelper(MethodContext methodContext)
	{
		this.methodContext = methodContext;
		// The map is fetched once here, so a null methodContext throws NullPointerException at
		// construction.
		this.params = methodContext.getParams();
	}

	/**
	 * @return String
	 */
	public String getDocHTMLContent()
	{
		// 向前端获取的文档正文为params的DOCHTMLCON属性值
		return getParamAsStr("DOCHTMLCON");
	}

	/**
	 * @return String
	 */
	public String getDocTitle()
	{
		return getParamAsStr("DOCTITLE");
	}

	/**
	 * @return String
	 */
	public String getDocTextContent()
	{
		return getParamAsStr("DOCCONTENT");
	}

	/**
	 * @param propKey
	 *            属性Key
	 * @return String
	 */
	private String getParamAsStr(String propKey)
	{
		Object objHtmlContent = params.get(propKey);
		if(objHtmlContent == null)
			return null;
		if(objHtmlContent instanceof String)
			return (String)objHtmlContent;
		// For example, an Integer value gives a message ending in [java.lang.Integer]!, with the
		// localized text, or the default text, in front of it.
		throw new RuntimeException(new StringBuffer(String.valueOf(I18NMessage.get(MethodContextHelper.class, "MethodContextHelper.label1", "类型不匹配! 期望String，实际是[")))
				.append(objHtmlContent.getClass().getName()).append("]!").toString());
	}

	/**
	 * @return String
	 */
	public String dumpMethodContext()
	{
		return AjaxServiceUtil.dumpContext(methodContext);
	}
}
