/*
 * Serializes resource styles to XML by extending the base converter. It adds one child element
 * that holds the style's items, loaded from the database by the style's type and id. Style items
 * get no child elements, and any other object type gets null.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;

import org.dom4j.Element;

/**
 * 资源风格XML转换器
 */
public class ResourceStyleXmlConverter extends BaseObjToXmlConverter
{
    /**
     * A StyleItem returns null, so serializing an item does not recurse. A ResourceStyle returns a
     * single element built from its items.
     */
    @Override
    protected Element[] getChildElement(BaseObj objBaseObj) throws WCMException
    {
        if(objBaseObj == null)
        {
            throw new WCMException(10,"无效的对象[null]!");
        }
        if(objBaseObj instanceof StyleItem)
        {
            return null;
        }
        Element[] elements = null;     
        if(objBaseObj instanceof ResourceStyle)
        {
        	StyleItems objStyleItems = getBaseStyleItems((ResourceStyle) objBaseObj);
            Element styleitems = toXmlElement(objStyleItems, null);

            elements = new Element[1];
            elements[0] = styleitems;
        }
        return elements;
    }
    /**
     * 获取指定风格下的风格项
     * @param objBaseStyle BaseStyle 风格对象
     * @return StyleItems 返回风格项列表
     * @throws WCMException
     */
    private StyleItems getBaseStyleItems(BaseStyle objBaseStyle) throws WCMException
    {
        if(objBaseStyle == null)
        {
            throw new WCMException("传入的BaseStyle对象为null！");
        }
        // Only ResourceStyle is accepted, even though the parameter type is BaseStyle, so any
        // other subtype throws.
        if(!(objBaseStyle instanceof ResourceStyle))
        {
            throw new WCMException("对象["+objBaseStyle.getClass().getName()+"]不是ResourceStyle对象！");
        }
        String sSQL = "StyleObjType=? and StyleObjId=?";
        WCMFilter objFilter = new WCMFilter("", sSQL, "");
        
        ResourceStyle objResourceStyle = (ResourceStyle)objBaseStyle;
        // Items are matched on two values: the owner's WCM type at position 0 and its id at
        // position 1. This ties them to this one style.
        objFilter.addSearchValues(0,objResourceStyle.getWCMType());
        objFilter.addSearchValues(1,objResourceStyle.getId());
        return StyleItems.openWCMObjs(getLoginUser(), objFilter);
    }
    
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }  
}
