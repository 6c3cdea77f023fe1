package com.calbedor.cms.process;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 按字段查询待处理的流转内容：查询条件为字段名到查询值的映射，流转内容的每个字段值都包含
 * 对应的查询值（不区分大小写）时满足条件；查询值为空的字段不参与比较。
 */
public class FilterForFlowContentFactory
{
	private static Logger logger = Logger.getLogger(FilterForFlowContentFactory.class);

	public static FilterForFlowContentFactory newInstance()
	{
		return new FilterForFlowContentFactory();
	}

	/**
	 * @param _oValueMap 字段名到查询值的映射，为null或空时都满足
	 * @param _oFlowContent 流转内容
	 * @return 是否满足查询条件
	 */
	public boolean doFilter(Map _oValueMap, IFlowContent _oFlowContent)
	{
		// A null content never matches, even when the conditions are empty.
		if (_oFlowContent == null)
			return false;
		if (_oValueMap == null || _oValueMap.isEmpty())
			return true;
		for (Iterator it = _oValueMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry oEntry = (Map.Entry) it.next();
			// Null keys, null values and blank search values are skipped, so a map holding only
			// these matches everything.
			if (oEntry.getKey() == null || oEntry.getValue() == null)
				continue;
			String sSearchValue = oEntry.getValue().toString().trim();
			if (sSearchValue.length() == 0)
				continue;
			String sValue = null;
			// A property that cannot be read is logged and treated as empty, which makes the
			// content fail the condition.
			try
			{
				sValue = _oFlowContent.getProperty(oEntry.getKey().toString());
			}
			catch (WCMException e)
			{
				logger.warn("Fail to get property [" + oEntry.getKey() + "] of " + _oFlowContent.getInfo(), e);
			}
			// The match is a case-insensitive substring test: "abc" matches the value "xABCy".
			if (CMyString.isEmpty(sValue)
					|| sValue.toUpperCase().indexOf(sSearchValue.toUpperCase()) < 0)
				return false;
		}
		return true;
	}
}
