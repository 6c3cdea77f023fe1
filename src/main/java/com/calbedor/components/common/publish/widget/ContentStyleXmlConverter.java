/*
 * Turns a ContentStyle into XML through the BaseObjToXmlConverter base class, supplying as its
 * single child element the StyleItems stored for that style. getChildElement loads those items
 * with a filter on the style's type and id and converts them with toXmlElement; a StyleItem yields
 * no children.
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
 * <p>Title: 内容风格转换器</p>
 * <p>Description: 将ContentStyle转换成XML</p>
 */
public class ContentStyleXmlConverter extends BaseObjToXmlConverter
{
	
	/**
	 * 空的构造函数
	 */
	public ContentStyleXmlConverter()
	{		
	}
	
	/*
	 * 获取其子对象
	 * */
	@Override
	protected Element[] getChildElement(BaseObj obj) throws WCMException{
		Element eles[] = null;
		Element temp;
		
		// A null object is rejected with code 10; any type other than StyleItem or ContentStyle
		// falls through and gets null, like StyleItem.
		if(obj==null){
			throw new WCMException(10,"无效的对象[null]!");
		}
		
		if(obj instanceof StyleItem){
			return null;
		}else if(obj instanceof ContentStyle){
			ContentStyle resourceStyle = (ContentStyle)obj;
			StyleItems items = getBaseStyleItems(resourceStyle); 
			temp = toXmlElement(items, null);
			eles = new Element[1];
			eles[0] = temp;
		}
		
		return eles;
	}
	
	
   /**
	 * <p>Discription:[获取BaseStyle的对应样式信息对象列表]</p>
	 * 
	 * @param oBaseStyle
	 *            BaseStyle对象
	 * @return 样式信息对象列表
	 * @throws WCMException
	 */
	private StyleItems getBaseStyleItems
	(
		BaseStyle oBaseStyle
	) throws WCMException
	{
		if (oBaseStyle == null )
		{
			throw new WCMException("传入的BaseStyle对象为null！");			
		}
		if (oBaseStyle instanceof ContentStyle == false)
		{
			throw new WCMException("对象[" + oBaseStyle.getClass().getName() + "]不是ContentStyle对象！");
		}
		int nObjType = oBaseStyle.getWCMType();
		int nObjId = oBaseStyle.getId();

		// Both placeholders are bound by position, 0 to the style's WCM type and 1 to its id, so
		// only items owned by this exact style match.
		WCMFilter filter = new WCMFilter("","StyleObjType=? and StyleObjId=?", "");
		filter.addSearchValues(0, nObjType);
		filter.addSearchValues(1, nObjId);
		return StyleItems.openWCMObjs(getLoginUser(), filter);
	}
   
    /**
     * Description:[获取当前登录用户]
     * 
     * @return 当前登录用户
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }
}
