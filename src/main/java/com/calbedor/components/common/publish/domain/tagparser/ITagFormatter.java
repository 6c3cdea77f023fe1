package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.infra.common.WCMException;

/**
 * 标签格式化类接口。
 */
public interface ITagFormatter {

    /**
     * 标准化标签。
     * 
     * @param item
     *            TagItem 原始标签属性项
     * @throws WCMException
     */
    public void standardize(TagItem item) throws WCMException;
}
