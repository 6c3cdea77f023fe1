package com.calbedor.cms.process;

/**
 * 标记接口：实现它的持久对象可以在工作流中流转，
 * 其修改、删除由FlowableLCListenerAfterModify、FlowableLCListenerBeforeDelete同步到流转记录（FlowDoc）
 */
public interface Flowable
{
}
