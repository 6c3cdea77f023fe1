package com.calbedor.cms.process;

/**
 * 按流转内容选择流程消息：视图数据、供稿内容有各自的消息，其他内容用缺省消息。
 */
public class FlowContentNotifyFactory
{
	private static final FlowContentNotifyFactory INSTANCE = new FlowContentNotifyFactory();

	private FlowContentNotifyFactory()
	{
	}

	public static FlowContentNotifyFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @param _oFlowContent 流转内容
	 * @param _nFlowDocId 流转记录ID
	 * @return 接受该内容的流程消息
	 */
	public IFlowNotify getFlowNotify(IFlowContent _oFlowContent, int _nFlowDocId)
	{
		// The first notifier whose accept() returns true wins. The default one accepts everything,
		// so it must stay last. New instances are built on every call.
		IFlowNotify[] pNotifies = {
				new MetaViewDataFlowNotify(_oFlowContent, _nFlowDocId),
				new SCMFlowNotify(_oFlowContent, _nFlowDocId) };
		for (int i = 0; i < pNotifies.length; i++)
		{
			if (pNotifies[i].accept())
				return pNotifies[i];
		}
		return new DefaultFlowNotify(_oFlowContent, _nFlowDocId);
	}
}
