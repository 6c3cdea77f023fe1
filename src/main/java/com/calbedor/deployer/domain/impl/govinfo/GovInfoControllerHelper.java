package com.calbedor.deployer.domain.impl.govinfo;

import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;

/**
 * 政府信息公开相关部署步骤的判断
 */
public class GovInfoControllerHelper
{
	/** 部署参数中表示需要建立政府信息公开的参数名（不区分大小写），值为true或1时需要 */
	public static final String PARAM_NEED_BUILD_GOVINFO = "NEEDBUILDGOVINFO";

	/**
	 * 判断部署参数是否要求建立政府信息公开
	 * @param _params 部署参数
	 * @return 需要建立时返回true
	 */
	public static boolean checkNeedBuildGovInfo(Map _params)
	{
		// A null or empty parameter map means the govinfo step is not needed.
		if (_params == null || _params.isEmpty())
			return false;
		// The exact key is tried first, then a case-insensitive scan where the first matching
		// entry wins.
		Object oValue = _params.get(PARAM_NEED_BUILD_GOVINFO);
		if (oValue == null)
		{
			for (Iterator iter = _params.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry oEntry = (Map.Entry) iter.next();
				if (oEntry.getKey() != null && PARAM_NEED_BUILD_GOVINFO.equalsIgnoreCase(oEntry.getKey().toString()))
				{
					oValue = oEntry.getValue();
					break;
				}
			}
		}
		if (oValue == null)
			return false;
		// A Boolean value is used as it is. Text is trimmed, so " 1 " and "TRUE" give true and
		// "yes" gives false.
		if (oValue instanceof Boolean)
			return ((Boolean) oValue).booleanValue();
		String sValue = CMyString.showNull(oValue.toString()).trim();
		return "true".equalsIgnoreCase(sValue) || "1".equals(sValue);
	}
}
