package com.calbedor.components.metadata.center;

/**
 * 把站点、视图或栏目下的文档同步为视图数据的后台工作者：开始同步并报告进度。
 */
public interface ISynDocumentWorker
{
	/** 同步站点（ID逗号分隔）下的文档 */
	public void synWebsiteDocs(String sWebsiteIds) throws Throwable;

	/** 同步使用视图（ID逗号分隔）的栏目下的文档 */
	public void synMetaviewDocs(String sMetaviewIds) throws Throwable;

	/** 同步栏目（ID逗号分隔）下的文档 */
	public void synChannelDocs(String sColumnIds) throws Throwable;

	/**
	 * Polled while a sync runs, together with isFinished, which reports completion separately from
	 * the running flag.
	 */
	public boolean isRunning();

	public boolean isFinished();

	/** @return 已处理的文档数 */
	public int getHandledCount();

	/** @return 没有权限而跳过的文档数 */
	public int getNoRightCount();

	/** @return 正在处理的栏目 */
	public String getHandingChannelInfo();

	/** @return 错误信息 */
	public String getErrorInfo();

	/** 设置是否允许中断 */
	public void setEnableInterrupt(boolean bFlag);
}
