package com.calbedor.mlf.simplelog;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志查询的结果：日志记录的列表（服务返回时由WCMJsonUtil整体转为JSON）
 */
public class LogBodys {
	/**
	 * Untyped list. It holds whatever records the query adds.
	 */
	private List m_lstData = new ArrayList();

	public List getData() {
		return m_lstData;
	}

	private Pager m_oPager = new Pager();

	/**
	 * 分页信息：当前页、总页数、记录总数、每页条数
	 */
	public Pager getPager() {
		return m_oPager;
	}

	public static class Pager {
		/**
		 * Page 1 with zero counts until set. Nothing here keeps the four values consistent with
		 * each other or with the data list.
		 */
		private int m_nCurrPage = 1;

		private int m_nPageCount = 0;

		private int m_nItemCount = 0;

		private int m_nPageSize = 0;

		public int getCurrPage() {
			return m_nCurrPage;
		}

		public void setCurrPage(int _nCurrPage) {
			m_nCurrPage = _nCurrPage;
		}

		public int getPageCount() {
			return m_nPageCount;
		}

		public void setPageCount(int _nPageCount) {
			m_nPageCount = _nPageCount;
		}

		public int getItemCount() {
			return m_nItemCount;
		}

		public void setItemCount(int _nItemCount) {
			m_nItemCount = _nItemCount;
		}

		public int getPageSize() {
			return m_nPageSize;
		}

		public void setPageSize(int _nPageSize) {
			m_nPageSize = _nPageSize;
		}
	}
}
