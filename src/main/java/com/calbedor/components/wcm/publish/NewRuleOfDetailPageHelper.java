package com.calbedor.components.wcm.publish;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

/**
 * 细览页面命名的新规则：启用后，文档的细览页面以文档自己的"PublishFileName"字段作为文件名规则。<br>
 * 系统配置DETAILPAGE_NEWRULE_SITEIDS列出启用新规则的站点ID（逗号分隔），"*"表示全部站点，
 * 空（默认）表示不启用。
 */
public class NewRuleOfDetailPageHelper
{
	/** 启用细览页面命名新规则的站点ID列表的系统配置名 */
	public static final String CONFIG_SITEIDS = "DETAILPAGE_NEWRULE_SITEIDS";

	/** 文件名中不允许出现的路径特殊字符 */
	private static final String SPECIAL_CHARS = "!%&*()<>?{}\\/`";

	private NewRuleOfDetailPageHelper()
	{
	}

	/**
	 * 判断指定站点是否启用了细览页面命名的新规则
	 * 
	 * @param _nSiteId
	 *            站点ID
	 * @return 启用返回true
	 * @throws WCMException
	 */
	public static boolean enableNewRule(int _nSiteId) throws WCMException
	{
		// The default is "", so an unset, empty or whitespace-only value disables the new rule for
		// every site.
		String sSiteIds = ConfigServer.getServer().getSysConfigValue(CONFIG_SITEIDS, "");
		if (sSiteIds == null || (sSiteIds = sSiteIds.trim()).length() == 0)
			return false;
		// "*" must be the entire trimmed value; a list such as "1,*" does not enable all sites.
		if ("*".equals(sSiteIds))
			return true;

		// For example, "3,7" enables only sites 3 and 7.
		int[] pSiteIds = CMyString.splitToInt(sSiteIds, ",");
		for (int i = 0; pSiteIds != null && i < pSiteIds.length; i++)
		{
			if (pSiteIds[i] == _nSiteId)
				return true;
		}
		return false;
	}

	/**
	 * 将文件名规则中的路径特殊字符 !%&*()<>?{}\/` 替换为下划线
	 * 
	 * @param _sFileName
	 *            文件名规则
	 * @return 替换后的文件名规则，null时返回null
	 */
	public static String filterSpecialChar(String _sFileName)
	{
		if (_sFileName == null)
			return null;

		StringBuffer sbResult = new StringBuffer(_sFileName.length());
		for (int i = 0; i < _sFileName.length(); i++)
		{
			char c = _sFileName.charAt(i);
			// Each character listed in SPECIAL_CHARS becomes '_', so the length is kept. For
			// example, "a/b?c" becomes "a_b_c".
			sbResult.append(SPECIAL_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		return sbResult.toString();
	}
}
