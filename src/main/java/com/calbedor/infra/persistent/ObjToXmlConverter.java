package com.calbedor.infra.persistent;

import org.dom4j.Element;

/**
 * Adds no child elements; every object converts with the base class behavior.
 */
public class ObjToXmlConverter extends BaseObjToXmlConverter
{

    /**
     * 转换{@link BaseObj}的子类的实例时，需要为其做一些额外处理的方法。
     * 如：将该对象的二进制字段作为附件放到一个子节点中，返回子节点的数组。
     * 默认无需实现该方法。
     * @param obj  要转换为xml的obj
     * @return Element[]
     */
    protected Element[] getChildElement(BaseObj obj)
    {
        // Returning null means no extra child nodes are attached.
        return null;
    }
}
