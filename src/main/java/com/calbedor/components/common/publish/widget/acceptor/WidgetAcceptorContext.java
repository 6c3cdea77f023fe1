/*
 * Carries one page slot's host object, position and width to the acceptors. It also holds two
 * maps: properties that fall back to the request's MethodContext, and widget parameters that the
 * acceptors write for the chosen widget.
 */
package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WidgetAcceptorContext implements IWidgetAcceptorContext {
	
	private static Logger logger = Logger.getLogger(WidgetAcceptorContext.class);

	private CMSObj mHost;
	private Map mProperties = new HashMap();
	private Map mWidgetParameters = new HashMap();
	private MethodContext mMethodContext;
	private float mWidth;
	private float mLeft;
	private float mTop;

	public WidgetAcceptorContext(MethodContext context){
		this.mMethodContext = context;
	}
	
	public void setHost(CMSObj obj) {
		mHost = obj;
	}
	
	public CMSObj getHost() {
		return mHost;
	}
	
	public void setWidth(float width) {
		mWidth = width;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getTop() {
		return mTop;
	}

	public void setTop(float pTop) {
		mTop = pTop;
	}

	public float getLeft() {
		return mLeft;
	}

	public void setLeft(float pLeft) {
		mLeft = pLeft;
	}

	/**
	 * Local values win. A missing or null entry falls through to the MethodContext, so setting a
	 * property to null cannot hide a value held there.
	 */
	public Object getProperty(String pName) {
		Object obj =  mProperties.get(pName);
		if(obj == null) {
			obj = mMethodContext.getObjectValue(pName);
		}
		return obj;
	}

	public void setProperty(String pName, Object pValue) {
		mProperties.put(pName, pValue);
	}

	/**
	 * Replaces the map instead of clearing it, so a map obtained earlier from getWidgetParameters
	 * keeps its old entries.
	 */
	public void resetWidgetParameter() {
		mWidgetParameters = new HashMap();
	}

	public void setWidgetParameter(String name, Object value) {
		// Keys are stored upper-cased, so lookups in the returned map need upper-case names;
		// Chinese names are left unchanged.
		name = name.toUpperCase();
		mWidgetParameters.put(name, value);

		if (logger.isDebugEnabled()) {
			logger.debug("设置资源变量[" + name + "]的值为[" + value + "]");
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getWidgetParameters() {
		return mWidgetParameters;
	}
}
