package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 由CSS模板和风格项（StyleItem）生成风格的CSS内容<br>
 * 模板中用"$CssFlag$"表示风格的CSS标识，用"$类名$"（风格项的ClassName）表示风格项的值（ClassValue）
 */
public class StyleHelper
{
	/**
	 * CSS标识的占位符
	 */
	public static final String CSSFLAG = "$CssFlag$";

	/**
	 * CSS模板文件所在的目录
	 */
	public static String getCssTemplateFilePath() throws WCMException
	{
		return StylePathHelper.getCssTemplateFilePath();
	}

	/**
	 * 用风格项的值替换模板中的占位符，生成CSS内容
	 * 
	 * @param _sCssFlag 风格的CSS标识（页面风格为空串）
	 * @param _sTemplateContent CSS模板的内容
	 * @param _oStyleItems 风格项，可以为null
	 */
	public static String makeCSSContent(String _sCssFlag, String _sTemplateContent, StyleItems _oStyleItems)
			throws WCMException
	{
		// A null template gives an empty string, not null, so callers can write the result
		// directly.
		if (_sTemplateContent == null)
		{
			return "";
		}
		String sContent = _sTemplateContent;
		if (_oStyleItems != null)
		{
			for (int i = 0, nSize = _oStyleItems.size(); i < nSize; i++)
			{
				StyleItem oItem = (StyleItem) _oStyleItems.getAt(i);
				// Items with no class name are skipped, so "$$" is never searched for.
				if (oItem == null || CMyString.isEmpty(oItem.getClassName()))
				{
					continue;
				}
				// Example: class name "color" with value "red" turns "$color$" into "red". Items
				// are applied in list order.
				sContent = CMyString.replaceStr(sContent, "$" + oItem.getClassName() + "$",
						CMyString.showNull(oItem.getClassValue()));
			}
		}
		// The CSS flag is replaced after the item values, so a "$CssFlag$" that comes in through
		// an item value is replaced as well.
		return makeCustomCssContent(_sCssFlag, sContent);
	}

	/**
	 * 自定义的CSS内容：替换其中的CSS标识占位符
	 */
	public static String makeCustomCssContent(String _sCssFlag, String _sCustomStyle)
	{
		if (_sCustomStyle == null)
		{
			return "";
		}
		return CMyString.replaceStr(_sCustomStyle, CSSFLAG, CMyString.showNull(_sCssFlag));
	}
}
