package com.calbedor.infra.util;

/**
 * 分页：给定每页条数、总条数与当前页（从 1 开始），计算页数和当前页的首、末条序号（从 1 开始，含两端）。
 * 每页条数不大于 0 时全部记录为一页。
 */
public class CPager {

	private int m_nPageSize;

	private int m_nItemCount = 0;

	private int m_nCurrentPageIndex = 1;

	/**
	 * 每页条数未定（全部为一页），由 setPageSize 设置
	 */
	public CPager() {
		this(0);
	}

	public CPager(int _nPageSize) {
		m_nPageSize = _nPageSize;
	}

	public int getPageSize() {
		return m_nPageSize;
	}

	public void setPageSize(int _nPageSize) {
		m_nPageSize = _nPageSize;
	}

	public int getItemCount() {
		return m_nItemCount;
	}

	public void setItemCount(int _nItemCount) {
		m_nItemCount = Math.max(0, _nItemCount);
	}

	/**
	 * 总页数；没有记录时为 0
	 */
	public int getPageCount() {
		if (m_nItemCount == 0) {
			return 0;
		}
		if (m_nPageSize <= 0) {
			return 1;
		}
		// This rounds up: 25 items at 10 per page give 3 pages.
		return (m_nItemCount + m_nPageSize - 1) / m_nPageSize;
	}

	/**
	 * 当前页，限制在 1 到总页数之间
	 */
	public int getCurrentPageIndex() {
		int nPageCount = getPageCount();
		// A page past the end shows the last one, e.g. page 5 of 3 gives 3. With no items the
		// index is 1.
		if (m_nCurrentPageIndex > nPageCount) {
			return Math.max(1, nPageCount);
		}
		return Math.max(1, m_nCurrentPageIndex);
	}

	public void setCurrentPageIndex(int _nCurrentPageIndex) {
		m_nCurrentPageIndex = _nCurrentPageIndex;
	}

	public int getPrePageIndex() {
		return Math.max(1, getCurrentPageIndex() - 1);
	}

	public int getNextPageIndex() {
		// On the last page, the next page is the last page itself.
		return Math.min(Math.max(1, getPageCount()), getCurrentPageIndex() + 1);
	}

	/**
	 * 当前页第一条的序号（从 1 开始）
	 */
	public int getFirstItemIndex() {
		if (m_nPageSize <= 0) {
			return 1;
		}
		return (getCurrentPageIndex() - 1) * m_nPageSize + 1;
	}

	/**
	 * 当前页最后一条的序号（从 1 开始，含）；没有记录时为 0
	 */
	public int getLastItemIndex() {
		if (m_nPageSize <= 0) {
			return m_nItemCount;
		}
		// On the last page the total bounds the index: page 3 of 25 items at 10 per page runs from
		// 21 to 25.
		return Math.min(getCurrentPageIndex() * m_nPageSize, m_nItemCount);
	}
}
