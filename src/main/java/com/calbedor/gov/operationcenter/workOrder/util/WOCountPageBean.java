package com.calbedor.gov.operationcenter.workOrder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 工单统计的分页结果：当前页、每页条数、总条数、总页数，以及当前页的数据行（字段名到值）
 */
public class WOCountPageBean {

	private int m_nCurrPage;

	private int m_nItemCount;

	private int m_nPageSize;

	private List<Map<String, Object>> m_listData = new ArrayList<Map<String, Object>>();

	/**
	 * @param _nCurrPage 当前页，从1开始，小于1时按1计
	 * @param _nItemCount 结果总数
	 * @param _nPageSize 每页条数，小于1时整个结果为一页
	 */
	public WOCountPageBean(int _nCurrPage, int _nItemCount, int _nPageSize) {
		m_nItemCount = _nItemCount < 0 ? 0 : _nItemCount;
		// A page size below 1 puts all items on one page. Math.max keeps the divisor above zero
		// when there are no items.
		m_nPageSize = _nPageSize < 1 ? Math.max(m_nItemCount, 1) : _nPageSize;
		m_nCurrPage = _nCurrPage < 1 ? 1 : _nCurrPage;
	}

	public int getCurrPage() {
		return m_nCurrPage;
	}

	public int getPageSize() {
		return m_nPageSize;
	}

	public int getItemCount() {
		return m_nItemCount;
	}

	public int getPageCount() {
		// Ceiling division: 25 items at 10 per page give (25+9)/10 = 3, and 0 items give 0.
		return (m_nItemCount + m_nPageSize - 1) / m_nPageSize;
	}

	/** 当前页第一条在结果中的下标（从0开始），用于 limit start,size */
	public int getStartIndex() {
		// Page 3 at 10 per page starts at index 20. The current page is not limited to
		// getPageCount().
		return (m_nCurrPage - 1) * m_nPageSize;
	}

	public List<Map<String, Object>> getData() {
		return m_listData;
	}

	public void setData(List<Map<String, Object>> _listData) {
		m_listData = _listData == null ? new ArrayList<Map<String, Object>>() : _listData;
	}
}
