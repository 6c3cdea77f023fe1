package com.calbedor.service;

import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 当前登录用户的工作流服务。由ServiceHelper.createWCMProcessService()创建（实现类WCMProcessService）
 */
public interface IWCMProcessService {
	/** 全部流转给我的文档 */
	public static final int FLOWDOC_ALL = 0;

	/** 流转给我、还没有处理的文档 */
	public static final int FLOWDOC_TODO = 1;

	/** 流转给我、已经处理的文档 */
	public static final int FLOWDOC_DONE = 2;

	/**
	 * 流转给当前用户的文档，按收到的时间倒序
	 * @param _nType FLOWDOC_ALL、FLOWDOC_TODO或FLOWDOC_DONE
	 * @param _filter 查询条件
	 */
	public FlowDocs getFlowDocs(int _nType, WCMFilter _filter) throws WCMException;
}
