/*
 * Exposes style item lookups as service methods. Each method reads a style id and an ObjectType
 * from the method context, loads the matching page, resource or content style, and hands it to the
 * style item manager created at construction. Type 1 goes to the manager's page-other queries on a
 * page style. A style that cannot be found, or a type that no case handles, raises a WCMException
 * naming both values. The two methods differ only in returning the item set or a map keyed by
 * class name.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;

public class StyleItemServiceProvider implements ISelfDefinedServiceProvider{

	private IStyleItemMgr m_oStyleItemMgr = null;

	public StyleItemServiceProvider() {
		// 通过IOC的方式加载StyleItemMgr
		m_oStyleItemMgr = ((IStyleItemMgr) DreamFactory
				.createObjectById("IStyleItemMgr"));
	}

	/**
	 * 根据风格获取风格项集合
	 *
	 * @return StyleItems - （相应风格的）风格项对象集合
	 * @throws WCMException
	 */
	public Object queryStyleItems(MethodContext context)
			throws WCMException {
		int styleId = context.getObjectId();
		// ObjectType defaults to 0 when the context does not supply it.
		int styleType = context.getValue("ObjectType", 0);
		//指定的风格对象
		BaseStyle baseStyle = null;
		// Types without a case leave baseStyle null and are rejected by the check after the
		// switch.
		switch(styleType){
		case PageStyle.OBJ_TYPE:
			baseStyle = PageStyle.findById(styleId);
			if (baseStyle == null) {
				throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
			}
			break;
		// Type 1 returns early with the items stored under type 1 for the page style, bypassing
		// the shared query below.
		case 1:
			PageStyle pageStyle = PageStyle.findById(styleId);
			if (pageStyle == null) {
				throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
			}
			return m_oStyleItemMgr.queryPageOtherStyleItems(pageStyle, null);
		case ResourceStyle.OBJ_TYPE:
			baseStyle = ResourceStyle.findById(styleId);
			if (baseStyle == null) {
				throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
			}
			break;
		case ContentStyle.OBJ_TYPE:
			baseStyle = ContentStyle.findById(styleId);
			if (baseStyle == null) {
				throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
			}
			break;
		}
		//防止baseStyle为空
		if(baseStyle==null){
			throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
		}
		//取出相应风格项集合
		return m_oStyleItemMgr.queryStyleItems(baseStyle, null);
	}

	/**
	 * 根据风格获取风格项Map
	 *
	 * @return StyleItemMap - （相应风格的）风格项HashMap
	 * @throws WCMException
	 */
	public HashMap queryStyleItemMap(MethodContext context)
	throws WCMException {
		int styleId = context.getObjectId();
		int styleType = context.getValue("ObjectType", 0);
		//指定的风格对象
		BaseStyle baseStyle = null;
		switch(styleType){
	    	case PageStyle.OBJ_TYPE:
	    		baseStyle = PageStyle.findById(styleId);
				if (baseStyle == null) {
					throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
				}
				break;
	    	// Type 1 returns the map from the type 1 items, which are keyed by class name just
	    	// like the shared path.
	    	case 1:
	    	    PageStyle pageStyle = PageStyle.findById(styleId);
				if (pageStyle == null) {
					throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
				}
				return m_oStyleItemMgr.queryPageOtherStyleItemMap(pageStyle, null);
	    	case ResourceStyle.OBJ_TYPE:
				baseStyle = ResourceStyle.findById(styleId);
				if (baseStyle == null) {
					throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
				}
				break;
	    	case ContentStyle.OBJ_TYPE:
				baseStyle = ContentStyle.findById(styleId);
				if (baseStyle == null) {
					throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
				}
				break;
		}
		//防止baseStyle为空
		if(baseStyle==null){
			throw new WCMException("获取指定的风格出错:ObjctId=["+styleId+"],ObjectType=["+styleType+"]");
		}
		//取出相应风格项集合
		return m_oStyleItemMgr.queryStyleItemMap(baseStyle, null);
	}
}
