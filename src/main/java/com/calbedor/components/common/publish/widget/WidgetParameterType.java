/*
 * Holds one parameter type as a triple of numeric type, description and key, set once in the
 * constructor and read only through getters; WidgetParameterTypes builds and searches arrays of
 * these.
 */
package com.calbedor.components.common.publish.widget;

public class WidgetParameterType {

	/** 资源变量的类型 */
	private int m_nWidgetParameterType;

	/** 资源变量类型描述 */
	private String m_sWidgetParameterTypeDesc;

	/** 资源变量key */
	private String m_sKey;
	
	public WidgetParameterType(int nWidgetParameterType,
			String sWidgetParameterTypeDesc,String sKey) {
		super();
		this.m_nWidgetParameterType = nWidgetParameterType;
		this.m_sWidgetParameterTypeDesc = sWidgetParameterTypeDesc;
		this.m_sKey = sKey;
	}

	/**
	 * 取得资源变量的类型
	 * @return
	 */
	public int getWidgetParameterType() {
		return m_nWidgetParameterType;
	}

	/**
	 * 取得资源变量类型描述
	 * @return
	 */
	public String getWidgetParameterTypeDesc() {
		return m_sWidgetParameterTypeDesc;
	}

	/**
	 * 取得资源变量key
	 * @return
	 */
	public String getKey() {
		return m_sKey ;
	}
	
}
