package com.calbedor.components.web;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 字段HTML片段的解析：片段文件放在子类给出的模板目录（getTemplatePath）下，片段中的${属性名}
 * 以属性Map（如BasePropertiesBuilder.build的结果，键为大写属性名）中的值替换，Map中没有的置为空
 */
public abstract class BaseFieldHTMLParser
{
	private static Logger logger = Logger.getLogger(BaseFieldHTMLParser.class);

	/**
	 * Captures everything from "${" up to the first "}", so a name can't contain "}" and
	 * placeholders can't nest.
	 */
	private static final Pattern s_placeHolder = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * @return 片段文件所在的目录，以分隔符结尾
	 * @throws WCMException
	 */
	public abstract String getTemplatePath() throws WCMException;

	/**
	 * 读取片段文件并替换其中的属性
	 * @param _sFragmentName 片段文件名（相对getTemplatePath）
	 * @param _mProperties 属性，键为大写属性名
	 * @return 替换后的HTML
	 * @throws WCMException 片段文件不存在或读取失败
	 */
	public String parse(String _sFragmentName, Map _mProperties) throws WCMException
	{
		// The fragment name is appended directly, so getTemplatePath must end with a separator.
		String sFile = getTemplatePath() + _sFragmentName;
		if (!CMyFile.fileExists(sFile))
			throw new WCMException(I18NMessage.get(BaseFieldHTMLParser.class, "BaseFieldHTMLParser.label1", "字段HTML片段文件不存在！") + "[" + sFile + "]");
		String sContent;
		try
		{
			sContent = CMyFile.readFile(sFile, "UTF-8");
		}
		catch (Exception ex)
		{
			throw new WCMException(I18NMessage.get(BaseFieldHTMLParser.class, "BaseFieldHTMLParser.label2", "读取字段HTML片段文件失败！") + "[" + sFile + "]", ex);
		}
		Matcher oMatcher = s_placeHolder.matcher(sContent);
		StringBuffer sbResult = new StringBuffer(sContent.length());
		while (oMatcher.find())
		{
			// Trimmed and upper-cased to match the map's keys, so "${ docTitle }" looks up
			// "DOCTITLE".
			String sName = oMatcher.group(1).trim().toUpperCase();
			Object oValue = _mProperties == null ? null : _mProperties.get(sName);
			if (oValue == null && logger.isDebugEnabled())
				logger.debug("片段[" + _sFragmentName + "]中的属性[" + sName + "]没有值");
			// quoteReplacement keeps "$" and "\" in values literal; appendReplacement would
			// otherwise read them as group references.
			oMatcher.appendReplacement(sbResult, Matcher.quoteReplacement(oValue == null ? "" : oValue.toString()));
		}
		oMatcher.appendTail(sbResult);
		return sbResult.toString();
	}
}
