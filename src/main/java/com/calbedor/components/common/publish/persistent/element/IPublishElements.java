package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.infra.common.WCMException;

/**
 * <p>抽象发布对象列表。
 * </p>
 *
 */
public interface IPublishElements {
    /**
     * Abstract list of publish elements, addressed by index from zero.
     */
    public int size();

    public boolean isEmpty();

    public void clear();

    /**
     * 获取一个元素
     * @param nIdx int
     * @return IPublishElement
     * @throws WCMException
     */
    public IPublishElement get(int nIdx) throws WCMException;

    /**
     * 添加一个元素
     * @param ele Object
     */
    public void add(Object ele) throws Exception;

    /**
     * 删除一个元素
     * @param nIdx int
     * @throws WCMException
     */
    public void remove(int nIdx) throws WCMException;

}
