package com.calbedor.mlf.simplelog;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志查询的结果：日志记录的列表（服务返回时由WCMJsonUtil整体转为JSON）
 */
public class LogBodys {
	private List m_lstData = new ArrayList();

	public List getData() {
		return m_lstData;
	}
}
