package com.calbedor.ajaxservice.jsonconvertors;

/**
 * 转换结果中当前页对象的ID（逗号分隔），保存在上下文中供后续使用
 */
public class WCMJsonTemp {
	/**
	 * Null until set. For example, a page of three objects gives "3,5,8".
	 */
	private String m_sObjectIdsOfCurrPage = null;

	public String getObjectIdsOfCurrPage() {
		return m_sObjectIdsOfCurrPage;
	}

	public void setObjectIdsOfCurrPage(String _sObjectIds) {
		m_sObjectIdsOfCurrPage = _sObjectIds;
	}
}
