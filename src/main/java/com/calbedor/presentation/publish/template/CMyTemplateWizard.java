/*
 * Generates tag markup from XML-described templates. Template elements are read once from the
 * TRS_Tag_Template.xml resource and cached. A template is found by its TempID attribute, and its
 * Body attribute is scanned for $[name] placeholders. The caller's parameters arrive as an XML
 * string and become a name-to-value map. Each placeholder is replaced by name="value" when a value
 * exists and is dropped when not. getParameters returns a template's declared Parameters children,
 * and every lookup failure surfaces as WCMException.
 */
package com.calbedor.presentation.publish.template;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyXMLElement;
import com.calbedor.infra.util.CMyXMLParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMyTemplateWizard
{

	// 全局定义区
	private static final String RES_FILE = "TRS_Tag_Template.xml";

	/**
	 * $[ opens a placeholder and ] closes it; a '$' not directly followed by '[' is copied as
	 * ordinary text.
	 */
	private static final char FIRST_CHAR = '$';

	private static final char SECOND_CHAR = '[';

	private static final char LAST_CHAR = ']';

	/** 静态属性定义 */

	/**
	 * 参数的类型
	 * 
	 * @undocumented
	 */
	public static final int PARAM_TYPE_ENUMER = 10;

	/** 参数类型为枚举的扩展表达式 */
	public static final int PARAM_TYPE_ENUMER_EXT = 15;

	/** 参数类型为布尔 */
	public static final int PARAM_TYPE_BOOLEAN = 20;

	/** 参数类型为数字 */
	public static final int PARAM_TYPE_INT = 30;

	/** 参数类型为文本 */
	public static final int PARAM_TYPE_TEXT = 40;

	/** 参数类型为长文本 */
	public static final int PARAM_TYPE_LONGTEXT = 50;

	/** 模板列表 */
	private static List LIST_TEMPLATE = null;

	/**
	 * 将XML数据信息转化为标签
	 * 
	 * @param nTemplateID,
	 *            模板的ID
	 * @param sParams,
	 *            参数列表的XML
	 *            <Parameters><Parameter name='name' value='value'/></Parameters>
	 * @return String 返回模板生成的置标
	 */
	public static String toTemplateCode(int nTemplateID, String sParams)
			throws WCMException
	{
		// Looks up the template's Body by ID and then runs the same substitution as the string
		// overload; an unknown ID, or a template without Body, throws code 152 before sParams is
		// parsed.
		return toTemplateCode(getTemplateContent(nTemplateID), sParams);
	}

	/**
	 * 将XML数据信息转化为标签
	 * 
	 * @param sTemplateSample
	 *            模板样例
	 * @param sParams
	 *            参数列表的XML
	 * @return String 返回模板生成的置标
	 */
	public static String toTemplateCode(String sTemplateSample, String sParams)
			throws WCMException
	{
		return createTemplateCoding(sTemplateSample,
				convertToParametersMap(sParams));
	}

	/**
	 * 获得参数列表
	 * 
	 * @param nTemplateID,
	 *            模板的ID
	 * @return List 参数列表
	 */
	public static List getParameters(int nTemplateID) throws Exception
	{
		CMyXMLElement element = getElement(nTemplateID);
        if(element==null)
        {
            throw new WCMException(152,
				I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label1", "没有找到ID为[") + nTemplateID	+ I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label2", "]模板配置信息！"));
        }
		// The template element must have a Parameters child, whose children are returned one per
		// declared parameter.
		CMyXMLElement parametersEle = element.getChild("Parameters");

		if (null == parametersEle)
		{
			throw new WCMException(152,I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label3", "获取ID为[")
					+ nTemplateID + I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label4", "]模板的参数信息失败！"));
		}

		return parametersEle.getChildren();
	}

	/**
	 * 获得模板列表
	 */
	private static List getTemplateList() throws WCMException
	{
		// The template list is parsed on first use and reused afterwards, so later edits to the
		// resource file are not seen. If the parse yields no Template list, the field stays null
		// and the next call parses again.
		if (LIST_TEMPLATE != null)
		{
			return LIST_TEMPLATE;
		}

		CMyXMLElement xmlTemplates = CMyXMLParser.fileToElement(RES_FILE);

		LIST_TEMPLATE = xmlTemplates.getChildren("Template");

		return LIST_TEMPLATE;
	}

	/**
	 * 获得指定模板的元素
	 */
	private static CMyXMLElement getElement(int nTemplateID)
			throws WCMException
	{
		if (getTemplateList() == null)
		{
			// 从资源文件中获取模板样例代码失败，无法生成置标代码！
			throw new WCMException(152,I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label5", "从资源文件中获取模板样例代码失败，无法生成置标代码！"));
		}

		CMyXMLElement pReturn = null;

		int nregion = getTemplateList().size();
		CMyXMLElement pTempElement;

		for (int i = 0; i < nregion; i++)
		{
			pTempElement = (CMyXMLElement) getTemplateList().get(i);

			if (pTempElement != null)
			{
				// IDs are compared as text, so a TempID of "007" does not match ID 7. The first
				// matching element wins, and null is returned when none matches.
				if (String.valueOf(nTemplateID).equals(
						pTempElement.getProperty("TempID")))
				{
					pReturn = pTempElement;
					break;
				}
			}
		}

		return pReturn;
	}

	/** 将参数的XML字符串转为Map */
	private static Map convertToParametersMap(String sParams)
			throws WCMException
	{
		try
		{
			CMyXMLElement parametersEle = CMyXMLParser.strToElement(sParams);

			if (parametersEle == null)
			{
				throw new WCMException(154,I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label6", "对传入的模板参数XML数据解析失败！"));
			}

      	// The attributes of the root element and the child Parameter elements become
      	// parameters; child parameters are keyed by their lower-case name attribute.
      	Map mParams = new HashMap();
      	Map mProps = parametersEle.getProperties();
      	if (mProps != null)
      	{
      		mParams.putAll(mProps);
      	}
      	List listParams = parametersEle.getChildren("Parameter");
      	for (int i = 0; listParams != null && i < listParams.size(); i++)
      	{
      		CMyXMLElement paramEle = (CMyXMLElement) listParams.get(i);
      		String sName = paramEle.getProperty("name");
      		if (sName != null)
      		{
      			// Child names are lower-cased to match the lower-case lookup in
      			// createTemplateCoding. A child with the same key as a root attribute overwrites
      			// it, and a child without a name attribute is skipped.
      			mParams.put(sName.toLowerCase(), paramEle.getProperty("value"));
      		}
      	}
      	return mParams;
		}
		catch(Exception ex)
		{
			// Any failure in parsing or mapping ends here and is reported as this single
			// conversion message, including the code 154 thrown above.
			throw new WCMException(I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label7", "转换XML失败！"));
		}
	}

	/**
	 * 对模板进行置标的转换
	 */
	private static String createTemplateCoding(String sTemplateSample,
			Map validItemsMap) throws WCMException
	{	
		StringBuffer sbContent = null; // 包含替换的结果
		StringBuffer tempbuf=null; 

		try
		{
			char[] contentChars = sTemplateSample.toCharArray(); // 模板的字符数组

			int pos = 0; // 当前位置
			int last = contentChars.length; // 字符数组长度

			char ch;
			// 当前字段的字符缓冲区
			sbContent = new StringBuffer();
			// 分离模板中的变量

			while (pos < contentChars.length)
			{
				// Worked example: template <X $[Id] $[Num]> with parameters {id=3} gives <X id="3"
				// >. Id is matched case-insensitively, and Num has no value, so its placeholder
				// produces nothing.
				ch = contentChars[pos++];
				if (ch == FIRST_CHAR && pos < last
						&& contentChars[pos] == SECOND_CHAR)
				{
					// 开始新的变量
					tempbuf = new StringBuffer(16);
					pos++; // 越过第二个字符
					// 收集一个变量的字符
					while ((ch = contentChars[pos++]) != LAST_CHAR)
					{
						tempbuf.append(ch);
					}
					String sItemName = tempbuf.toString().toUpperCase();
					tempbuf.setLength(0);

					String sLowerItemName = sItemName.toLowerCase();

					String value = (String) validItemsMap.get(sLowerItemName);
					if (value != null)
					{
						// Double quotes become single quotes so the value stays inside the quoted
						// attribute; for example a"b is written as a'b.
						value = value.replaceAll("\"", "'");

						sbContent.append(sLowerItemName);
						sbContent.append("=\"");
						sbContent.append(value);
						sbContent.append("\"");
					}
				}
				else
				{
					sbContent.append(ch);
				}
			}

			return sbContent.toString();
		}
		catch (Exception ex)
		{
			// 添加异常出处
			throw new WCMException(
					1100,
					"Failed to parse the variables in content!", ex);
		}
		finally
		{
			// The returned string was already built before this runs, so clearing the buffers does
			// not change the result.
			if (sbContent != null)
			{
				sbContent.setLength(0);
			}
			if (tempbuf != null)
			{
				tempbuf.setLength(0);
			}
		}
	}

	/**
	 * 获取模板内容
	 */
	private static String getTemplateContent(int nTemplateID)
			throws WCMException
	{
		CMyXMLElement ele = getElement(nTemplateID);
        if(ele==null)
        {
            throw new WCMException(152,I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label1", "没有找到ID为[") + nTemplateID	+ I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label2", "]模板配置信息！"));
        }
		String sBody = ele.getProperty("Body");
        if(sBody==null)
        {
            throw new WCMException(152,I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label3", "获取ID为[") + nTemplateID	+ I18NMessage.get(CMyTemplateWizard.class,"CMyTemplateWizard.label8", "]模板的主体信息失败！"));
        }
		
		return sBody;
	}
}
