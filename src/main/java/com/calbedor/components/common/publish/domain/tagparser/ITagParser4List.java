package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;

/**
 * 支持列表解析的标签类
 */
public interface ITagParser4List {

    /**
     * 该标签对应的元素集合大小
     * <p>
     * 
     * @return int
     */
    public int getRecordSize();

    /**
     * 设置该元素集合的起始遍历记录。
     * <p>
     */
    public void setStartPos(int pos);

    /**
     * 获取下一个记录所在的上下文环境。
     * <p>
     * 
     * @return PublishTagContext
     * @throws WCMException
     */
    public PublishTagContext getNextRecordContext() throws WCMException;
    
    /**
     * 获取下一个记录所在的代理上下文环境。
     * <p>
     * 
     * @return PublishTagContext
     */
    public PublishTagContext getDelegatedContext();

    /**
     * 以下一个记录填充传入的代理上下文环境。
     * <p>
     * 
     * @return PublishTagContext
     * @throws WCMException
     */
	public PublishTagContext substantiateContext(PublishTagContext delegator) throws WCMException;
}
