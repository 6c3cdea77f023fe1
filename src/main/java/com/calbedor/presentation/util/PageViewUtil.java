/*
 * Formats values for JSP pages: turning objects into escaped display text or form-field values,
 * dates into date strings, and building sortable column headers with an order arrow. ObjectToHtml
 * and ObjectToHtmlValue choose a formatter by runtime type and delegate to the toHtml overloads,
 * which call CMyString helpers. getHeadTitle uses showOrdImg for the arrow and emits markup that
 * calls the page's CTRSAction_doOrderBy script with the field and the next sort direction.
 */
package com.calbedor.presentation.util;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

/**
 * 页面显示操作的工具类 用于页面显示所需要的共用函数
 * 
 * 
 */
public class PageViewUtil
{
	public static String ORDERBY_TYPE_DESC = "desc";

	public static String ORDERBY_TYPE_ASC = "asc";

	/**
	 * 将Object值转化为页面显示的内容
	 * 
	 * @param _obj
	 * @return
	 */
	public static String ObjectToHtml(Object _obj)
	{
		// Strings and CDBText are escaped for display, dates render as yyyy-MM-dd, and every other
		// type falls through to toString without escaping.
		if (_obj == null)
			return "";
		if ((_obj instanceof String))
		{
			return toHtml((String) _obj);
		}
		else if ((_obj instanceof CMyDateTime))
			return toHtml((CMyDateTime) _obj);
		else if ((_obj instanceof CDBText))
		{
			return toHtml(_obj.toString());
		}
		else
			return _obj.toString();
	}

	/**
	 * 将Object值转化为页面表单中使用的值
	 * 
	 * @param _obj
	 * @return
	 */
	public static String ObjectToHtmlValue(Object _obj)
	{
		// Same dispatch as ObjectToHtml, except strings and CDBText use the form-value filter;
		// dates still use display formatting.
		if (_obj == null)
			return "";
		if ((_obj instanceof String))
		{
			return toHtmlValue((String) _obj);
		}
		else if ((_obj instanceof CMyDateTime))
			return toHtml((CMyDateTime) _obj);
		else if ((_obj instanceof CDBText))
		{
			return toHtmlValue(_obj.toString());
		}
		else
			return _obj.toString();
	}

	public static String toHtmlValue(String _sValue)
	{
		return toHtml(_sValue, false, false);
	}

	public static String toHtml(String _sValue)
	{
		return toHtml(_sValue, true, false);
	}

	/**
	 * 以页面上使用的格式输出
	 * 
	 * @param _sValue
	 *            字符串值
	 * @param _bDisplay
	 *            是否用于页面显示,否则作为表单值输出
	 * @param _bMultiLanguage
	 *            是否为多语种页面
	 * @return
	 */
	public static String toHtml(String _sValue, boolean _bDisplay,
			boolean _bMultiLanguage)
	{
		// For form values the multi-language flag is ignored.
		if (_bDisplay == false)
		{
			return CMyString.filterForHTMLValue(CMyString
					.showNull(_sValue));
		}
		if (_bMultiLanguage == false)
		{
			return CMyString.transDisplay(CMyString.showNull(_sValue));
		}
		// Multi-language display text is wrapped in a span that forces the arial font.
		StringBuffer sb = new StringBuffer("<SPAN style='font-family:arial'>");
		sb.append(CMyString.transDisplay(CMyString.showNull(_sValue)));
		sb.append("</SPAN>");
		return sb.toString();
	}

	/**
	 * 以页面上使用的格式输出
	 * 
	 * @param _date
	 *            日期
	 * @return
	 */
	public static String toHtml(CMyDateTime _date)
	{
		if (_date == null)
			return "";
		return toHtml(_date, "yyyy-MM-dd");
	}

	/**
	 * 以页面上使用的格式输出
	 * 
	 * @param _date
	 *            日期
	 * @param _dateFormat
	 *            日期格式
	 * @return
	 */
	public static String toHtml(CMyDateTime _date, String _dateFormat)
	{
		if (_date == null)
			return "";
		// A blank format falls back to yy-MM-dd with a two-digit year, unlike the yyyy-MM-dd used
		// by the one-argument overload.
		if (_dateFormat == null || _dateFormat.trim().length() == 0)
			return _date.toString("yy-MM-dd");
		return _date.toString(_dateFormat);
	}

	public static String showOrdImg(String _sCurrOrderType)
	{
		// Comparison ignores case; a null argument throws NullPointerException, and any other
		// value gives no arrow.
		if (_sCurrOrderType.equalsIgnoreCase(ORDERBY_TYPE_ASC))
			return "▲";
		else if (_sCurrOrderType.equalsIgnoreCase(ORDERBY_TYPE_DESC))
			return "▼";
		else
			return "";
	}

	/**
	 * 以带有排序符的字段名称抬头显示，所有用到页面排序的地方统一处理格式
	 * 
	 * @param _sField
	 *            字段名称
	 * @param _sFieldDesc
	 *            字段描述
	 * @param _sCurrOrderField
	 *            已经排序的字段名称
	 * @param _sCurrOrderType
	 *            已经排序的排序类型
	 * @return
	 */
	public static String getHeadTitle(String _sField, String _sFieldDesc,
			String _sCurrOrderField, String _sCurrOrderType)
	{
		// _sField must not be null; a null current field simply counts as not sorted.
		boolean bIsOrderField = _sField
				.equalsIgnoreCase(_sCurrOrderField);

		// Example: a column already sorted desc gets asc on the next click, one sorted asc or with
		// any other type gets desc, and a column that is not the current sort field always starts
		// with desc.
		String sOrderType = ORDERBY_TYPE_DESC;
		if (bIsOrderField == true)
		{
			// _sCurrOrderType is read only for the current sort field, so a null type throws only
			// in that case.
			if (_sCurrOrderType.equalsIgnoreCase(ORDERBY_TYPE_DESC))
				sOrderType = ORDERBY_TYPE_ASC;
			else
				sOrderType = ORDERBY_TYPE_DESC;
		}

		String sz = "";
		sz += "<span onclick=\"CTRSAction_doOrderBy('"+_sField+"', '"+sOrderType+"');\" style=\"cursor:hand\">\n";
		// The arrow shows the current direction, while the onclick above carries the next one.
		sz += "    <u><font color=\"#000000\">" + _sFieldDesc
				+ "</font></u>"
				+ (bIsOrderField ? showOrdImg(_sCurrOrderType) : "")
				+ "\n   </span>\n";
		return sz;
	}
}
