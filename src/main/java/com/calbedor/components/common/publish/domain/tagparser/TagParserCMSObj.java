package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.common.WCMException;

public class TagParserCMSObj extends TagParserCMSObjBase
{
	public TagParserCMSObj()
	{
	}

	public TagBeanInfo getBeanInfo()
	{
		// No bean info is supplied for this parser.
		return null;
	}

	/**
	 * 注册有宿主主键引用的属性.比如ChnlDoc的定义:
	 * this.registerProperty(WCMTags.KEY_CHNLDOCID,true);
	 * 这里我们假设用标准的InfoView来写的TagParser类:
	 * InfoView:64--XXXX--主站--XXXX--数据
	 * 则ChannelId对应的属性的名字应该是64
	 */
	@Override
	protected void registerHostSpecialProperties()
	{
	}

	/**
	 * 用于解析附加属性的子方法. - <BR>
	 * 用户无需关心pubContext中的几个参数(例如PropertyHandler, ErrorHandler, UpperHost等)如何设置, 也无需处理返回的视图刷新操作. 只有对于特殊的需求, 可以针对
	 * pubContext用pushStatus和popStatus先处理好才行.
	 * @param nSpecailProperty - 附加属性Key号码
	 * @param publishContext - 发布上下文, 可以取到IPublishContent或者IDocument等对象.
	 * @return String[]: 默认的返回
	 * @throws WCMException - 异常在TagParser内统一处理.
	 */
	@Override
	protected String[] parseHostSpecialProperty(int nSpecailProperty, PublishTagContext publishContext) throws WCMException
	{
		// Returns null for every special property number.
		return null;
	}

	@Override
	protected String getAutoLinkUrl(PublishTagContext publishContext) throws WCMException
	{
		//使用缺省的模板方法 - 
		return publishContext.getPathCompass().getHttpUrl((IPublishContent)publishContext.getUpperHost(), 0);
	}
}
