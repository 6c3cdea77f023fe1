/*
 * Resolves a tag field on the context's upper host by reusing the base class's field handling. It
 * registers no special fields, so every field except _RECURL goes down the normal-property path.
 * The auto-link URL is the upper host's HTTP URL.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.common.WCMException;

public class TagParserCMSObj extends TagParserCMSObjBase
{
	
    /**
     * {@inheritDoc}.
     *
     * @return 始终返回null, 本类目前为非独立使用的对象!
     */
	@Override
    public TagBeanInfo getBeanInfo()
    {
        return null;   //对象不独立使用
    }

    /**
     * 不注册任何特殊属性.
     *
     */
	@Override
    protected void registerHostSpecialProperties()
    {}

    /**
     * 不提供任何特殊属性.
     *
     * @return 始终返回null.
     * @throws WCMException 本函数不会发生什么异常
     */
	@Override
    protected String[] parseHostSpecialProperty(int _nPropertyId,
            PublishTagContext _context) throws WCMException
    {
    	//do nothing - 无特殊需要处理的属性
        return null;
    }
	
	/**
	 * 将上层对象地址作为自动链接地址.
	 */
    @Override
    protected String getAutoLinkUrl(PublishTagContext _context) throws WCMException
    {
        // The upper host must be an IPublishContent for this cast to succeed. This URL feeds both
        // the _RECURL field and AUTOLINK links.
        return _context.getPathCompass().getHttpUrl((IPublishContent) _context.getUpperHost(),0);
    }
}
